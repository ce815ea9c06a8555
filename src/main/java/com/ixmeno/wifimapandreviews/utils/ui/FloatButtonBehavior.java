/*
 * Positions a floating action button above or below the view it depends on in a CoordinatorLayout,
 * keeping a fixed gap. The code constructor sets the side and the gap; the XML constructor reads
 * both gaps and leaves the side at -1 until checkInit derives it from the anchor gravity on the
 * first dependency change. Each later change of the dependency then moves the button's Y.
 */
package com.ixmeno.wifimapandreviews.utils.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.utils.Utils;

/**
 * Кастомное поведение для плавающей кнопки -
 * настраиваемый отступ (сверху или снизу);
 * расположение зависит от анкора
 */
public class FloatButtonBehavior extends FloatingActionButton.Behavior {

	public static final int GRAVITY_TOP		= 0x01;
	public static final int GRAVITY_BOTTOM	= 0x02;

	private float marginTop;
	private float marginBottom;
	/**
	 * -1 means the side is not yet decided; only the XML constructor leaves it so.
	 */
	private int gravity = -1;

	private void checkInit(FloatingActionButton child) {
		if (gravity == -1) {
			CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
			// True only when anchorGravity sets no bits outside Gravity.TOP: TOP or no gravity
			// gives GRAVITY_TOP, while TOP|END gives GRAVITY_BOTTOM.
			if ((Gravity.TOP | params.anchorGravity) == Gravity.TOP)
				gravity = GRAVITY_TOP;
			else
				gravity = GRAVITY_BOTTOM;
		}
	}

	public  FloatButtonBehavior(int gravity, float margin) {
		this.gravity = gravity;
		// Only the gap on the dependency's side is set, after truncating to int, so 8.7 acts as 8.
		if (gravity == GRAVITY_TOP)
			marginBottom = Utils.dp2px((int) margin);
		else
			marginTop = Utils.dp2px((int) margin);
	}

	public FloatButtonBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatButtonBehavior);
			marginBottom = a.getDimensionPixelSize(0, 0);
			marginTop = a.getDimensionPixelSize(1, 0);
			a.recycle();
		} else {
			marginBottom = 0;
			marginTop = 0;
		}
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
		checkInit(child);
		// E.g. a dependency at y=500 with marginBottom 16 and button height 56 places the button
		// at 428.
		if (gravity == GRAVITY_TOP)
			child.setY(dependency.getY() - marginBottom - child.getHeight());
		else
			child.setY(dependency.getY() + dependency.getHeight() + marginTop);
		return true;
	}

}
