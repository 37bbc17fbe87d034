/*
 * A base click listener that passes a click on to onDebouncedClick only if more than 1000 ms have
 * passed since the last accepted click.
 */
package com.talmelia.hospital.wedgit;

import android.view.View;

import java.util.Calendar;

/**
 * debounced点击事件
 * 
 *
 */

public abstract class DebouncedClickListener implements View.OnClickListener {

	private long lastClickTime = 0;

	@Override
	public void onClick(View v) {
		long currentTimeInMill = Calendar.getInstance().getTimeInMillis();
		// Rejected clicks do not move lastClickTime, so the window counts from the last accepted
		// click.
		if (currentTimeInMill - lastClickTime > 1000) {
			lastClickTime = currentTimeInMill;
			onDebouncedClick(v);
		}

	}

	public abstract void onDebouncedClick(View v);

}
