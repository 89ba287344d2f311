package com.mivorio.dev627090.app671081;

/**
 * Where a playlist manager stands with its playlist; each manager keeps it in its shared
 * preferences and sends it with its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
