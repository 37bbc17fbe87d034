/*
 * An ImageView that spins endlessly about its vertical axis whenever it is attached, laid out and
 * visible. Attach, size and visibility callbacks all route to startFlip or stopFlip. The flipping
 * flag keeps repeated calls from building a second animation and lets stopFlip clear only a
 * running one.
 */
package com.talmelia.hospital.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class FlippingImageView extends ImageView {
	private boolean flipping;
	private FlipAnimation flipAnimation;

	public FlippingImageView(Context context) {
		super(context);
	}

	public FlippingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlippingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void startFlip() {
		// A width greater than zero is required because the pivot is taken from the current size.
		// Before layout, onSizeChanged calls this again. For example, a 200×100 view pivots at
		// (100, 50).
		if (!flipping && getWidth() > 0 && getVisibility() == View.VISIBLE) {
			flipping = true;
			final float centerX = getWidth() / 2.0f;
			final float centerY = getHeight() / 2.0f;
			flipAnimation = new FlipAnimation(centerX, centerY, FlipAnimation.Axis.Y);
			// One full turn per second at constant speed, restarting from zero forever.
			flipAnimation.setDuration(1000);
			flipAnimation.setInterpolator(new LinearInterpolator());
			flipAnimation.setRepeatCount(Animation.INFINITE);
			flipAnimation.setRepeatMode(Animation.RESTART);
			setAnimation(flipAnimation);
		}
	}

	private void stopFlip() {
		if (flipping) {
			flipping = false;
			setAnimation(null);
			flipAnimation = null;
		}
	}

    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	startFlip();
    }

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopFlip();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0)
			startFlip();
	}

	/**
	 * Restarts the existing animation through the superclass only while flipping is set. Otherwise
	 * nothing happens.
	 */
	public void resumeFlip() {
		if (flipping)
			super.startAnimation(flipAnimation); // call super
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// changedView may be an ancestor, so the else branch still depends on startFlip checking
		// this view's own visibility before it starts.
		if (visibility == View.INVISIBLE || visibility == View.GONE)
			stopFlip();
		else
			startFlip();
	}
}
