package com.adview;

/**
 * Stand-in for the AdView ad SDK, which can't be had here: only what LuteMain calls. It fetches and
 * shows no ads.
 */
public class AdViewTargeting {

	public enum UpdateMode {
		EVERYTIME
	}

	public static void setUpdateMode(UpdateMode mode) {
	}
}
