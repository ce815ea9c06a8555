package com.ixmeno.wifi.gui.material.materialdialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off; setCurrentItem still moves it.
 */
public class CustomViewPager extends ViewPager {

    private boolean bPagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean bEnabled) {
        bPagingEnabled = bEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return bPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return bPagingEnabled && super.onInterceptTouchEvent(event);
    }
}
