/*
 * Draws a ring gauge: a light gray full circle, then a teal arc that starts at the top and sweeps
 * clockwise by progress divided by max, then the value text plus unit in the centre and the state
 * text below it. Setters only store progress, text and state in volatile fields and call
 * postInvalidate, so they can run off the UI thread, and onDraw reads the fields on the next
 * redraw.
 */
package com.cyvono.cloudgateway;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring gauge for temperature (hundredths of °C, full ring 50 °C) with the value text in the middle.
 * The other gauges extend it with their own maximum and unit.
 */
public class CircleProgressBar extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private final float max;
	private final String unit;
	volatile float progress = 0;
	volatile String text = "";
	volatile String state = "";

	public CircleProgressBar(Context context, AttributeSet attrs){
		this(context, attrs, 5000, "°C");
	}

	CircleProgressBar(Context context, AttributeSet attrs, float max, String unit){
		super(context, attrs);
		this.max = max;
		this.unit = unit;
	}

	public void setProgressNotInUiThread(int progress){
		// Keeps the current text, so only the arc moves; in this class the centre text changes
		// only through setProgressStr.
		show(progress, text);
	}

	public void setProgressStr(String str){
		// Keeps the current progress, so only the centre text changes.
		show(progress, str);
	}

	void show(float progress, String text){
		this.progress = progress;
		this.text = text;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas){
		// The radius is 85% of the shorter half-side, which leaves room for the stroke (r / 8
		// wide) inside the view bounds.
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * 0.85f;
		oval.set(cx - r, cy - r, cx + r, cy + r);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(r / 8);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.rgb(0, 150, 136));
		// The fraction is clamped to 0..1: with max 5000, progress 2500 sweeps 180 degrees, a
		// negative value sweeps nothing and 6000 draws a full ring.
		canvas.drawArc(oval, -90, 360 * Math.max(0, Math.min(1, progress / max)), false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(r / 3);
		// An empty text draws nothing, not a lone unit.
		canvas.drawText(text.isEmpty() ? "" : text + unit, cx, cy, paint);
		paint.setTextSize(r / 5);
		canvas.drawText(state, cx, cy + r / 3, paint);
	}
}
