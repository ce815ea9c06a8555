/*
 * Shows a loyalty button in a frame layout as a square wait icon at the end edge, with a hidden
 * circus animation layered beneath it, and reacts to LoyaltyManager events. On attach it registers
 * as a listener and loads the wait icon, retrying while the manager has none; on detach it
 * unregisters. A circus event sets showCircus, which makes onMeasure widen the view from one icon
 * to four, shows the circus animation and hides the wait icon, and when that animation ends the
 * wait icon comes back and the flag is cleared. VIP users get neither the attend nor the circus
 * animation.
 */
package com.ixmeno.lib.exchange.loyalty;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieDrawable;
import com.ixmeno.lib.exchange.gui.ViewUtils;

public class LoyaltyMenuView extends FrameLayout implements LoyaltyManager.LoyaltyEventsListener
{

	private final static boolean ATTEND_ON_VIP  = false;

	private ImageView         imLottieWait;
	private ImageView         imLottieCircus;

	private LottieDrawable    imDrawableWait;
	private LottieDrawable imDrawableCircus;

	/**
	 * Read by onMeasure to choose between the one-icon and four-icon width; true only from a
	 * circus event until its animation ends or no circus drawable is found.
	 */
	private boolean    showCircus = false;

	/**
	 * Given in dp here and turned into pixels once by initView, so they must not be scaled again
	 * elsewhere.
	 */
	private int MARGIN_HORIS = 8;
	private int MARGIN_VERT = 10;

	public LoyaltyMenuView(Context context)
	{
		super(context);
		initView(context);
	}

	public LoyaltyMenuView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public LoyaltyMenuView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public LoyaltyMenuView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(context);
	}

	private void initView(Context context)
	{
		// Example: with density 2, the 8 and 10 dp margins become 16 and 20 pixels.
		float density	= getResources().getDisplayMetrics().density;
		MARGIN_HORIS	= (int)(MARGIN_HORIS*density);
		MARGIN_VERT		= (int)(MARGIN_VERT*density);

		// Added before the wait icon, so the wait icon is drawn on top where the two overlap.
		addView(imLottieCircus = new ImageView(context));
		imLottieCircus.setVisibility(GONE);
		imLottieCircus.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
		imLottieCircus.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		addView(imLottieWait = new ImageView(context));

		imLottieWait.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
		imLottieWait.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		// The wait icon is a square whose side is the height minus both vertical margins, anchored
		// at the right edge; the circus fills the width between the horizontal margins.
		int heightForIconAndAnim = (bottom-top)-MARGIN_VERT*2;
		int widthForIconAndAnim = right-left;
		
		imLottieWait.layout(widthForIconAndAnim - heightForIconAndAnim - MARGIN_HORIS, MARGIN_VERT, widthForIconAndAnim- MARGIN_HORIS, MARGIN_VERT + heightForIconAndAnim);

		imLottieCircus.layout(MARGIN_HORIS, MARGIN_VERT, widthForIconAndAnim- MARGIN_HORIS, MARGIN_VERT + heightForIconAndAnim);
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// while the circus animation is shown the view is four icons wide
		int k = showCircus ? 4:1;
		
		// Example at density 1 with a 60 px height: icon side 40, width 1*40+16 = 56, or 4*40+16 =
		// 176 while the circus shows; the width spec is ignored.
		int heightForIconAndAnim = MeasureSpec.getSize(heightMeasureSpec)-MARGIN_VERT*2;
		setMeasuredDimension(k*(heightForIconAndAnim) + 2 * MARGIN_HORIS, heightForIconAndAnim + MARGIN_VERT*2);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		LoyaltyManager.getInstance(getContext()).addListener(this);
		getAndSetWaitDrawable(0);
	}
	
	/**
	 * Asks the manager for the wait icon up to three times, 500 ms apart, and gives up early once
	 * the view has no parent.
	 */
	private void getAndSetWaitDrawable(int tryCnt)
	{
		// the icon may not be loaded yet, so retry a few times
		if(getParent() != null &&  tryCnt < 3) {
			imDrawableWait = LoyaltyManager.getInstance(getContext()).getIcon();
			if(imDrawableWait != null) {
				imLottieWait.setImageDrawable(imDrawableWait);
			} else {
				// tryCnt runs 0, 1, 2, so the last attempt comes about one second after the first.
				postDelayed(()-> getAndSetWaitDrawable(tryCnt + 1), 500);
			}
		}
		
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		LoyaltyManager.getInstance(getContext()).removeListener(this);
	}

	@Override
	public boolean canLoyaltyShow()
	{
		return false;
	}

	@Override
	public void onLoyaltyShow(DialogFragment dialog)
	{
	}

	@Override
	public void onTimeToAttend()
	{
		// Plays the wait drawable once, and does not start it while the circus is showing.
		if(!showCircus && imDrawableWait != null && !LoyaltyManager.getInstance(getContext()).isVIP()){
			imDrawableWait.setRepeatCount(0);
			imDrawableWait.playAnimation();
		}
	}

	@Override
	public void onTimeToCircus()	
	{
		if(LoyaltyManager.getInstance(getContext()).isVIP()) {
			return;
		}
		// Set before requestLayout so the next onMeasure already uses the four-icon width.
		showCircus = true;
		requestLayout();
		
		ViewUtils.showView(imLottieCircus, 200);
		imLottieCircus.requestLayout();
		// Kept in a field so the listener below can be attached to it; a null result takes the
		// else branch, which shrinks the view back to one icon.
		imLottieCircus.setImageDrawable(imDrawableCircus = LoyaltyManager.getInstance(getContext()).getCircus());
		if(imDrawableCircus != null) {
			imDrawableCircus.setRepeatCount(0);
			imDrawableCircus.playAnimation();
			imDrawableCircus.addAnimatorListener(new Animator.AnimatorListener()
			{
				
				@Override
				public void onAnimationStart(Animator animation)
				{
				}
				
				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}
				
				// Reverses the circus: hides it, reloads the wait icon with a fresh set of
				// attempts, shows it again and clears showCircus.
				@Override
				public void onAnimationEnd(Animator animation)
				{
					ViewUtils.hideView(imLottieCircus, 200);
					getAndSetWaitDrawable(0);
					imLottieWait.setVisibility(VISIBLE);
					showCircus = false;
				}
				
				@Override
				public void onAnimationCancel(Animator animation)
				{
				}
			});
			// The wait icon is hidden only when a circus drawable exists to replace it.
			ViewUtils.hideView(imLottieWait, 200);
		} else {
			showCircus = false;
			requestLayout();
		}		
	}

	/**
	 * Reloads the wait icon, starting a fresh set of three attempts.
	 */
	@Override
	public void onTimeToVIP()
	{
		getAndSetWaitDrawable(0);
	}
	
	/**
	 * Clicks are taken only by the wait icon, not by the whole view.
	 */
	public void setOnButtonClickListener(View.OnClickListener oListener)
	{
		imLottieWait.setOnClickListener(oListener);
	}
}
