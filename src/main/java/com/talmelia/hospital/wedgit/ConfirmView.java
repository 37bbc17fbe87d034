package com.talmelia.hospital.wedgit;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 支付成功动画：先画圆，再画对勾
 */
public class ConfirmView extends View {

	public enum AnimState {
		Success
	}

	private AnimState state;
	// 动画进度 0~1：前一半画圆，后一半画对勾
	private float progress;
	private Paint paint;
	private RectF circleRect = new RectF();
	private Path tickPath = new Path();
	private Path drawPath = new Path();

	public ConfirmView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(0xFF2BB673);
	}

	/**
	 * 播放指定状态的动画
	 */
	public void animateTo(AnimState state) {
		this.state = state;
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(800);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (state == null) {
			return;
		}
		// The circle takes the shorter side and is inset by a full stroke on each edge. For a 200
		// x 300 view: size 200, stroke 10, left 10, top 60, inner 180.
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 20f;
		paint.setStrokeWidth(stroke);
		float left = (getWidth() - size) / 2f + stroke;
		float top = (getHeight() - size) / 2f + stroke;
		float inner = size - stroke * 2;
		circleRect.set(left, top, left + inner, top + inner);
		// The sweep reaches 360 at progress 0.5 and stays full for the rest of the run.
		canvas.drawArc(circleRect, -90, 360 * Math.min(1f, progress * 2), false, paint);

		if (progress > 0.5f) {
			tickPath.reset();
			tickPath.moveTo(left + inner * 0.27f, top + inner * 0.52f);
			tickPath.lineTo(left + inner * 0.44f, top + inner * 0.68f);
			tickPath.lineTo(left + inner * 0.74f, top + inner * 0.36f);
			PathMeasure measure = new PathMeasure(tickPath, false);
			drawPath.reset();
			drawPath.rLineTo(0, 0);
			// The tick grows over the second half. At progress 0.75 it shows half its length.
			measure.getSegment(0, measure.getLength() * (progress - 0.5f) * 2, drawPath, true);
			canvas.drawPath(drawPath, paint);
		}
	}
}
