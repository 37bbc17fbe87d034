/*
 * Rotates the animated view through a full 360 degrees about one axis (X, Y or Z) as the animation
 * progresses, centred on the pivot given at construction. The Camera is created in initialize,
 * which the framework calls before any frame is applied.
 */
package com.talmelia.hospital.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 3D动画示例
 */
public class FlipAnimation extends Animation {
	public enum Axis {
		X, Y, Z
	}

	private Camera camera;
	private float pivotX;
	private float pivotY;
	private FlipAnimation.Axis axis;

	public FlipAnimation(float pivotX, float pivotY, Axis axis) {
		super();
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.axis = axis;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	/**
	 * Apply a 3D rotation around the configured axis for the given
	 * interpolated time.
	 */
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The angle grows linearly with progress: an interpolated time of 0.5 gives 180 degrees.
		float degrees = 360f * interpolatedTime;

		final Matrix matrix = t.getMatrix();
		// The save and restore pair keeps each frame's rotation from adding onto the previous one.
		camera.save();
		if (axis == Axis.X)
			camera.rotateX(degrees);
		if (axis == Axis.Y)
			camera.rotateY(degrees);
		if (axis == Axis.Z)
			camera.rotateZ(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// The pre-translate moves the pivot to the origin before the camera rotation, and the
		// post-translate moves it back. Without them the view would turn about its top-left
		// corner.
		matrix.preTranslate(-pivotX, -pivotY);
		matrix.postTranslate(pivotX, pivotY);
	}
}
