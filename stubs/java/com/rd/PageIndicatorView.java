// Stand-in for PageIndicatorView (com.romandanylyk:pageindicatorview, not served by the registry here).
// A small working view: one dot per page of the ViewPager beside it in the same parent, the selected dot filled.
package com.rd;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int radiusDp = 6;
    private int selection;
    private int count;
    private ViewPager pager;
    private PagerAdapter observedAdapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateCount();
        }
    };

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    /** Dot radius in dp. */
    public void setRadius(int radiusDp) {
        this.radiusDp = radiusDp;
        requestLayout();
        invalidate();
    }

    public void setSelection(int position) {
        selection = position;
        invalidate();
    }

    public int getSelection() {
        return selection;
    }

    public int getCount() {
        updateCount();
        return count;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        pager = null;
        if (getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            for (int i = 0; i < parent.getChildCount() && pager == null; i++)
                if (parent.getChildAt(i) instanceof ViewPager)
                    pager = (ViewPager) parent.getChildAt(i);
        }
        updateCount();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (observedAdapter != null)
            observedAdapter.unregisterDataSetObserver(observer);
        observedAdapter = null;
        super.onDetachedFromWindow();
    }

    private void updateCount() {
        PagerAdapter adapter = pager != null ? pager.getAdapter() : null;
        if (adapter != observedAdapter) {
            if (observedAdapter != null)
                observedAdapter.unregisterDataSetObserver(observer);
            if (adapter != null)
                adapter.registerDataSetObserver(observer);
            observedAdapter = adapter;
        }
        int newCount = adapter != null ? adapter.getCount() : 0;
        if (newCount != count) {
            count = newCount;
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float r = radiusDp * density;
        int w = (int) Math.ceil(Math.max(0, count) * 3 * r + getPaddingLeft() + getPaddingRight());
        int h = (int) Math.ceil(2 * r + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = radiusDp * density;
        float total = count * 3 * r;
        float x = (getWidth() - total) / 2f + 1.5f * r;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++, x += 3 * r) {
            paint.setStyle(i == selection ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(i == selection ? Color.DKGRAY : Color.GRAY);
            canvas.drawCircle(x, y, r, paint);
        }
    }
}
