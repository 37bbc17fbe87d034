/*
 * A dialog button listener that forwards a click, with its button index, to onDebouncedClick only
 * when more than 1000 ms have passed since the last forwarded click.
 */
package com.talmelia.hospital.wedgit;

import android.content.DialogInterface;

import java.util.Calendar;

/**
 * debounced点击事件
 * 
 *
 */

public abstract class DebouncedDialogClickListener implements DialogInterface.OnClickListener {

	private long lastClickTime = 0;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		long currentTimeInMill = Calendar.getInstance().getTimeInMillis();
		// One instance shares lastClickTime across every button it is set on, so a click on any of
		// them blocks the others for that time.
		if (currentTimeInMill - lastClickTime > 1000) {
			lastClickTime = currentTimeInMill;
			onDebouncedClick(dialog, which);
		}

	}

	public abstract void onDebouncedClick(DialogInterface dialog, int which);

}
