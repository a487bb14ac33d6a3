/*
 * Draws a background circle and a progress arc of the same radius, centred in the view. The
 * constructor fixes the radius, stroke and colours from the attributes once. setProgress stores a
 * clamped value and requests a redraw, and onDraw reads that value.
 */
package com.lannoria.platform.ttgame.update;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lannoria.plugin.R;

/**
 * 圆形进度条: 底圈用circleColor，进度环用ringColor，从顶部顺时针画
 */
public class CircleProgressBar extends View {

	private static final int MAX_PROGRESS = 100;

	private final float radius;
	private final float strokeWidth;
	private final int circleColor;
	private final int ringColor;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress;

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
		// When an attribute is absent, the fallbacks 40 and 6 are used as raw pixels and are not
		// scaled by density.
		radius = a.getDimension(R.styleable.CircleProgressBar_radius, 40);
		strokeWidth = a.getDimension(R.styleable.CircleProgressBar_cpbStrokeWidth, 6);
		circleColor = a.getColor(R.styleable.CircleProgressBar_circleColor, Color.GRAY);
		ringColor = a.getColor(R.styleable.CircleProgressBar_ringColor, Color.GREEN);
		a.recycle();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
	}

	public void setProgress(int progress) {
		// Clamped to 0..100, so 130 becomes 100 and -5 becomes 0, and the sweep never goes past a
		// full circle.
		this.progress = Math.max(0, Math.min(progress, MAX_PROGRESS));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		paint.setColor(circleColor);
		canvas.drawCircle(cx, cy, radius, paint);
		// The oval bounds the same circle that drawCircle just drew, so the arc lies exactly on
		// the background ring.
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setColor(ringColor);
		// Starts at -90 degrees, which is twelve o'clock, and sweeps 360*progress/100 degrees. For
		// example, progress 25 gives a 90 degree quarter ring that ends at three o'clock.
		canvas.drawArc(oval, -90, 360f * progress / MAX_PROGRESS, false, paint);
	}
}
