/*
 * Horizontal layout that spreads adapter views over a set of vertical columns. setAdapter builds
 * the columns the first time (addViewOnce starts true), then appends each item round-robin. It
 * starts after the views already placed, so repeated calls keep the rotation: with 3 columns and 7
 * existing views the offset is 1, so items go to columns 1, 2, 0, 1. count totals the items added
 * across calls.
 */
package cn.melraro.nb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class UserInfoLinearLayout extends LinearLayout {

	public BaseAdapter adapter;
	private Context context;
	private int linearLayoutCount = 1;
	private LinearLayout[] mLinearLayouts;
	private boolean addViewOnce = false;
	public UserInfoLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.setOrientation(LinearLayout.HORIZONTAL);
		addViewOnce = true;
	}
	
	public void setAddViewOnce(boolean addViewOnce)
	{
		this.addViewOnce = addViewOnce;
	}
	/**
	 * Takes effect only when columns are created, so it must come before the first setAdapter.
	 */
	public void setChildLinearLayoutCount(int count)
	{
		linearLayoutCount = count;
		mLinearLayouts = new LinearLayout[count];
	}
	public void setAdapter(BaseAdapter aAdapter) {
		if(mLinearLayouts == null)
		{
			mLinearLayouts = new LinearLayout[linearLayoutCount];
		}
		if(addViewOnce)
		{
			LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			for( int i=0;i< linearLayoutCount; i++)
			{
				mLinearLayouts[i] = new LinearLayout(context);
				mLinearLayouts[i].setOrientation(LinearLayout.VERTICAL);
				mLinearLayouts[i].setLayoutParams(leftParams);
				this.addView(mLinearLayouts[i]);
			}
			addViewOnce = false;
		}
		int childViewCount = 0;
		for( int i=0;i< this.getChildCount(); i++)
		{
			childViewCount = childViewCount + ((LinearLayout)this.getChildAt(i)).getChildCount();
		}
		int remainder = childViewCount % linearLayoutCount;
		this.adapter = aAdapter;
		for (int i = 0; i < adapter.getCount(); i++) {
			count++;
			View view = this.adapter.getView(i, null, null);
			final int lineId = (i+remainder) % linearLayoutCount;
			((LinearLayout)(this.getChildAt(lineId))).addView(view);
		}
	}
	public void clearData()
	{
		// Columns are rebuilt only if setAddViewOnce(true) is called before the next setAdapter.
		this.removeAllViews();
	}
	public int getCount() {
		return count;
	}

	public  int count;
	
}
