package com.mivorio.dev627090.app671081;

/**
 * How the player plays remote tracks.
 */
public enum PlayerType {
	STREAM
}
