package com.talmelia.hospital.wedgit;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 消息界面的ViewPager（今日消息、所有消息两页）
 */
public class MyViewPager extends ViewPager {

	/**
	 * Only the XML constructor exists, so this pager is inflated from layouts and not built in
	 * code.
	 */
	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
