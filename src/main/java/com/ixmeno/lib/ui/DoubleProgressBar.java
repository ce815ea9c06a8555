package com.ixmeno.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Two horizontal progress bars stacked (map file and data file of a region).
 */
public class DoubleProgressBar extends LinearLayout
{
	private final ProgressBar pb1;
	private final ProgressBar pb2;

	public DoubleProgressBar(Context context)
	{
		this(context, null);
	}

	public DoubleProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		pb1 = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		pb2 = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		pb1.setMax(100);
		pb2.setMax(100);
		addView(pb1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(pb2, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setIndeterminate1(boolean b)
	{
		pb1.setIndeterminate(b);
	}

	public void setIndeterminate2(boolean b)
	{
		pb2.setIndeterminate(b);
	}

	public void setProgress1(int nProgress, boolean bAnimate)
	{
		pb1.setIndeterminate(false);
		pb1.setProgress(nProgress, bAnimate);
	}

	public void setProgress2(int nProgress, boolean bAnimate)
	{
		pb2.setIndeterminate(false);
		pb2.setProgress(nProgress, bAnimate);
	}
}
