/*
 * Draws a light-grey full ring and, over it, an arc in the progress colour that starts at the top
 * and runs clockwise through progress × 360 degrees. Progress is clamped to 0..1 when drawing.
 * Each setter stores its value and calls invalidate(), so the next onDraw picks it up. The stroke
 * width is not read from XML and starts at 10.
 */
package com.ld.standard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ld.standard.R;

/**
 * A ring whose arc shows the progress, a fraction from 0 to 1 ("progress" for ObjectAnimator).
 */
public class CircularProgressBar extends View {
	/**
	 * One paint is shared by both arcs, so onDraw sets its width and colour before each arc.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private float progress;
	private int strokeWidth = 10;
	private int progressColor = Color.rgb(0x3d, 0xa5, 0xf4);

	public CircularProgressBar(Context context) {
		this(context, null);
	}

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		// With a null attribute set, from the one-argument constructor, the default colour is
		// kept.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar);
		progressColor = a.getColor(R.styleable.CircularProgressBar_progress_color, progressColor);
		a.recycle();
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	public void setCircleStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
		invalidate();
	}

	public void setProgressColor(int progressColor) {
		this.progressColor = progressColor;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The oval is inset by half the stroke so the ring stays inside the view: a stroke of 10
		// on a 100×100 view gives an oval from 5 to 95.
		float half = strokeWidth / 2f;
		oval.set(half, half, getWidth() - half, getHeight() - half);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(progressColor);
		// A start of -90 degrees is twelve o'clock. For example, 0.25 sweeps 90 degrees to three
		// o'clock, -0.2 draws nothing, and 1.5 draws the full ring.
		canvas.drawArc(oval, -90, 360 * Math.max(0, Math.min(progress, 1)), false, paint);
	}
}
