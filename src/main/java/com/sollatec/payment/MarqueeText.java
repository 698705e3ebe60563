/*
 * Scrolling runs by the view reposting itself every 20 ms; startFromZero resets the offset and
 * starts that loop, which nothing here stops.
 */
package com.sollatec.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/* A single-line TextView whose text scrolls from right to left, over and over */
public class MarqueeText extends TextView implements Runnable {
	private int currentScrollX;

	public MarqueeText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void run() {
		currentScrollX += 2;
		int textWidth = (int) getPaint().measureText(getText().toString());
		// At 2 px per 20 ms the text moves 100 px a second; once past its width, the offset jumps
		// to minus the view width, so the text re-enters at the right edge.
		if (currentScrollX >= textWidth) {
			currentScrollX = -getWidth();
		}
		scrollTo(currentScrollX, 0);
		postDelayed(this, 20);
	}

	public void startFromZero() {
		removeCallbacks(this);
		currentScrollX = 0;
		scrollTo(0, 0);
		post(this);
	}
}
