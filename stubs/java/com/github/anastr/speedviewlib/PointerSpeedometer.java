// Stand-in for com.github.anastr.speedviewlib.PointerSpeedometer (the SpeedView library, not served):
// a small working dial: an arc from 0 to the maximum speed and a pointer at the current speed.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PointerSpeedometer extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private float maxSpeed = 100f;
	private float speed;

	public PointerSpeedometer(Context context) {
		this(context, null);
	}

	public PointerSpeedometer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// app:sv_maxSpeed, as the library reads it
		int attr = context.getResources().getIdentifier("sv_maxSpeed", "attr", context.getPackageName());
		if (attrs != null && attr != 0) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
			maxSpeed = a.getFloat(0, maxSpeed);
			a.recycle();
		}
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setWithTremble(boolean withTremble) {
		// the stand-in never trembles
	}

	public float getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
		invalidate();
	}

	public float getSpeed() {
		return speed;
	}

	/** Moves the pointer to the speed, limited to 0..max. */
	public void speedTo(float speed) {
		this.speed = Math.max(0f, Math.min(speed, maxSpeed));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2f - 8f;
		if (r <= 0) return;
		float cx = w / 2f, cy = h / 2f;
		paint.setStrokeWidth(r / 8f);
		paint.setColor(Color.LTGRAY);
		oval.set(cx - r, cy - r, cx + r, cy + r);
		canvas.drawArc(oval, 135f, 270f, false, paint);
		float sweep = maxSpeed > 0 ? 270f * speed / maxSpeed : 0f;
		paint.setColor(Color.rgb(0, 137, 123));
		canvas.drawArc(oval, 135f, sweep, false, paint);
		double angle = Math.toRadians(135f + sweep);
		paint.setStrokeWidth(r / 20f);
		paint.setColor(Color.DKGRAY);
		canvas.drawLine(cx, cy, cx + (float) (Math.cos(angle) * r * 0.8), cy + (float) (Math.sin(angle) * r * 0.8), paint);
	}
}
