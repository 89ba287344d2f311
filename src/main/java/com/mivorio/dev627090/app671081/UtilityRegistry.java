package com.mivorio.dev627090.app671081;

/**
 * The app's process-wide registry, created once at startup by MivorioApplication.
 */
public final class UtilityRegistry {
	private UtilityRegistry() {
	}

	public static final class Holder {
		public static final UtilityRegistry INSTANCE = new UtilityRegistry();
	}
}
