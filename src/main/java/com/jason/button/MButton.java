package com.jason.button;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose background shows one drawable in its normal state and others while it is pressed
 * or focused.
 */
public class MButton extends Button {

	public MButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the art of the normal, pressed and focused states; the button then shows the art of its
	 * state.
	 */
	public void setPressedBg(int normal, int pressed, int focused) {
		Resources res = getResources();
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_pressed }, res.getDrawable(pressed));
		bg.addState(new int[] { android.R.attr.state_focused }, res.getDrawable(focused));
		// The first entry whose states match wins and the empty set matches every state, so this
		// entry must stay last or pressed and focused art never shows.
		bg.addState(new int[] {}, res.getDrawable(normal));
		setBackgroundDrawable(bg);
	}
}
