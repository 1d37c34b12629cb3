package com.adview;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the AdView ad SDK, which can't be had here: an empty view in the ad's place. It
 * fetches and shows no ads.
 */
public class AdViewLayout extends FrameLayout {

	public AdViewLayout(Context context, String key) {
		super(context);
	}
}
