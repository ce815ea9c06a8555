/*
 * Draws a circular speed gauge as a square custom view: a background and button image, four
 * coloured scale labels around them, a needle rotated by the current speed, and an overlay image
 * on top. Callers feed speeds through setSpeed, which clamps them to the scale and triggers a
 * redraw. onDraw then derives one inset square from the view size and hands it to every drawing
 * step. setPushed shrinks the overlay to a single pixel once the button counts as pressed, and the
 * speed and pressed flag are kept across state saving in a Bundle. Two static helpers format bit
 * rates and millisecond values as text.
 */
package com.ixmeno.lib.wifi.speedtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.nineoldandroids.animation.ValueAnimator;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.R;

public class Speedometer extends View{

	private final static float MAX_SPEED 			= 10f;

	private Bitmap mutableFakeButton;
	private Bitmap mTestButton;
	private Bitmap mFakeButton;
	private Paint mBitmapPaint;
	private Bitmap mGrip;
	private Bitmap mBackground;
	/**
	 * Held between 0 and MAX_SPEED by setSpeed; the needle angle is derived from it on every draw.
	 */
	private float mSpeed 			= 0;
	private TextPaint mTextPaint;

	private ValueAnimator animator;
	private boolean pushed;

	public Speedometer(Context context) {
		super(context);
		init();
	}

	public Speedometer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Scales the raw value down by one million before clamping, so 5,000,000 becomes 5.0 and
	 * anything from 10,000,000 up pins the needle at the end of the scale.
	 */
	public void setSpeed(long speed) {
		float kBs = ((float)speed)/1000000;
		setSpeed(kBs);
	}		

	public float getSpeed(){
		return mSpeed;
	}

	/**
	 * Negative values are rejected rather than clamped; invalidate schedules onDraw so the needle
	 * follows the new value.
	 */
	public void setSpeed(float speed) {
		if (speed < 0){
			throw new IllegalArgumentException("Speed < 0");
		}
		this.mSpeed = speed >= MAX_SPEED ? MAX_SPEED : speed;
		invalidate();
	}

	/**
	 * Only a true value changes the overlay, and passing false afterwards keeps the one-pixel
	 * overlay. Because the parameter is a Boolean object, a null argument throws when it is
	 * unboxed.
	 */
	public void setPushed(Boolean pushed) {
		this.pushed = pushed;
		if (pushed) {
			clearFakeButton();
		}
	}

	private void init() {
		setBackgroundColor(Color.TRANSPARENT);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		// Scale labels are 16 density-independent pixels, e.g. 32 px at density 2.
		int labelTextSize = Math.round(16 * density);

		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(getResources().getColor(R.color.standard_text));
		mTextPaint.setTextSize(labelTextSize);
		mTextPaint.setFakeBoldText(true);
		mTextPaint.setTextAlign(Align.CENTER);

		mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setFilterBitmap(true);


		mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.speedtest_btn_bg);	
		mGrip = BitmapFactory.decodeResource(getResources(), R.drawable.speedtest_arrow);
		mTestButton = BitmapFactory.decodeResource(getResources(), R.drawable.speedtest_btn);
		mFakeButton = BitmapFactory.decodeResource(getResources(), R.drawable.speedtest_btn_no_shadow);

		Matrix rotateMatrix = new Matrix();
		rotateMatrix.postRotate(0);

		Matrix nrotate = new Matrix();
		nrotate.postRotate(0);

		mBackground = Bitmap.createBitmap(mBackground, 0, 0, mBackground.getWidth(),
				mBackground.getHeight(), nrotate, true);
		mGrip = Bitmap.createBitmap(mGrip, 0, 0, mGrip.getWidth(), mGrip.getHeight(), rotateMatrix,
				true);
		mTestButton = Bitmap.createBitmap(mTestButton, 0, 0, mTestButton.getWidth(),
				mTestButton.getHeight(), nrotate, true);
		mFakeButton = Bitmap.createBitmap(mFakeButton, 0, 0, mFakeButton.getWidth(),
				mFakeButton.getHeight(), nrotate, true);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		Rect innerOval = createInnerOval();
		drawBackground(canvas, innerOval);
		drawTextMarkers(canvas, innerOval);
		drawGrip(canvas, innerOval);
		drawFakeButton(canvas, innerOval);
	}

	private void drawFakeButton(Canvas canvas, Rect innerOval) {
		canvas.drawBitmap(mFakeButton, null, innerOval, mBitmapPaint);
	}

	/**
	 * Replaces the overlay with a 1×1 crop from its top-left corner, which drawFakeButton then
	 * stretches over the whole inset square.
	 */
	private void clearFakeButton(){
		mFakeButton = Bitmap.createBitmap(mFakeButton, 0, 0, 1,
				1, (Matrix)null, false);
	}

	public boolean scaleFakeButton(boolean b){
		return b;

	}

	private void drawGrip(Canvas canvas, Rect innerOval) {
		int angle = convertSpeedIntoAngle(mSpeed);
		canvas.rotate(angle, innerOval.exactCenterX(), innerOval.exactCenterY());

		canvas.drawBitmap(mGrip, null, innerOval, mBitmapPaint);
	}
	
	
	/**
	 * Rotates the supplied canvas and leaves it rotated, as the private overload does.
	 */
	public void drawGrip(Canvas canvas){
		Rect innerOval = createInnerOval();
		drawGrip(canvas, innerOval);
	}

	/**
	 * Each speed band starts a quarter-turn later, matching the labels 0, 1, 2 and 5 drawn at
	 * bottom, left, top and right. 0.5 gives 45°, 1.5 gives 135°, 3 gives 210°, and
	 * 10 gives 18*10+180 = 360°.
	 */
	private int convertSpeedIntoAngle(float speed) {
		long coeficient = 18; //correction coeficient
		long shift = 0;
		if (speed <= 1){
			coeficient = 90;
		}
		else if (speed <= 2){
			coeficient = 90;
		}
		else if (speed <= 5){
			coeficient = 30;
			shift = 120;
		}
		else {
			shift = 180;
		}
		// The bands meet without jumps: 1 gives 90° from both sides, 2 gives 180° (90×2 and
		// 30×2+120), and 5 gives 270° (30×5+120 and 18×5+180).
		long angle = Math.round(coeficient * speed + shift);
		Log.d("marten speed = " + speed + " angle " + angle + " coeficient = " + coeficient);
		return (int)angle;
	}

	private void drawTextMarkers(Canvas canvas, Rect innerOval) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		// Labels sit 10 dp outside the square's half-height; with a 720 px square at density 2 the
		// radius is 360+20 = 380 px. The bottom and right labels are moved a further 10 dp
		// outward.
		float interval = 10f * density;

		float textMagicShift = interval;

		float radius = innerOval.height() / 2f + interval;
		float centerX = innerOval.exactCenterX();
		float centerY = innerOval.exactCenterY();
		canvas.rotate(0, centerX, centerY);

		int[] dig = {0,1,2,5};

		mTextPaint.setColor(getResources().getColor(R.color.speedtest_digit_zero));
		canvas.drawText(
				String.valueOf(dig[0]),
				centerX,
				centerY + radius + textMagicShift,
				mTextPaint);

		mTextPaint.setColor(getResources().getColor(R.color.speedtest_digit_one));
		canvas.drawText(
				String.valueOf(dig[1]),
				centerX - radius,
				centerY,
				mTextPaint);		

		mTextPaint.setColor(getResources().getColor(R.color.speedtest_digit_ten));
		canvas.drawText(
				String.valueOf(dig[2]),
				centerX,
				centerY - radius,
				mTextPaint);

		mTextPaint.setColor(getResources().getColor(R.color.speedtest_digit_fifty));
		canvas.drawText(
				String.valueOf(dig[3]),
				centerX + radius + textMagicShift,
				centerY,
				mTextPaint);
		
		canvas.rotate(0, centerX, centerY);
	}

	private void drawBackground(Canvas canvas, Rect innerOval) {
		canvas.drawBitmap(mBackground, null, innerOval, mBitmapPaint);
		canvas.drawBitmap(mTestButton, null, innerOval, mBitmapPaint);
	}

	/**
	 * The inset is a fifth of the visible height on every side: a 1200 px square gives padding 240
	 * and a 720×720 square running from 240 to 960.
	 */
	private Rect createInnerOval() {
		Rect rect = new Rect();
		getLocalVisibleRect(rect);
		int padding = rect.height() / 5;
		return new Rect(padding, padding, getWidth() - padding, getHeight() - padding);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredHeight = 1200;

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int height;

		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(desiredHeight, heightSize);
		} else {
			height = desiredHeight;
		}

		int width = height;

		setMeasuredDimension(width, height);
	}

	/**
	 * Rounds to the nearest pixel, e.g. 3 dp at density 1.5 is 4.5 + 0.5 = 5 px.
	 */
	private int dpToPix(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Expects the Bundle built by onSaveInstanceState, with the framework state nested under
		// its key and passed on to the superclass. The saved speed was already clamped by
		// setSpeed, so it is assigned directly. setPushed shrinks the overlay again when the flag
		// was saved as true.
		Bundle bundle = (Bundle) state;
		Parcelable superState = bundle.getParcelable("speedometerSavedState");
		super.onRestoreInstanceState(superState);

		mSpeed = bundle.getFloat("speed");
		setPushed(bundle.getBoolean("pushed"));
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle state = new Bundle();
		state.putParcelable("speedometerSavedState", superState);

		state.putFloat("speed", mSpeed);
		state.putBoolean("pushed", pushed);
		return state;
	}

	@SuppressLint("DefaultLocale") public static String humanReadableByteCount(long bytes, boolean si) {
		// The exponent is the floor of the logarithm in the chosen base and selects the prefix
		// letter. For example, 1,500,000 with si gives exp 2, prefix "M" and "1.5 Mbps". With base
		// 1024 the prefix gains "i", so 2,097,152 gives "2.0 Mibps". Values below one unit are
		// returned unscaled. String.format uses the default locale, so the decimal separator may
		// be a comma.
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " bps";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		return String.format("%.1f %sbps", bytes / Math.pow(unit, exp), pre);
	}
	
	/**
	 * Appends the unit to the raw count without any scaling.
	 */
	public static String humanReadableMS(long milliseconds){
		return String.valueOf(milliseconds) + " ms";
	}
}
