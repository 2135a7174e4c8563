/*
 * Extends the platform ScrollView so that one optional registered listener hears of every scroll
 * position change, receiving the view itself with the new and old horizontal and vertical offsets.
 * With no listener set, scrolling behaves exactly as in ScrollView.
 */
package com.ixlanor.helpdesk.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

	private OnScrollViewListener mOnScrollViewListener;

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView(Context context) {
		super(context);
	}

	public void setOnScrollViewListener(
			OnScrollViewListener mOnScrollViewListener) {
		this.mOnScrollViewListener = mOnScrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The listener is called before the base class handles the change, so it sees each offset
		// pair first.
		if (mOnScrollViewListener != null) {
			mOnScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public interface OnScrollViewListener {
		public void onScrollChanged(CustomScrollView v, int l, int t, int oldl, int oldt);
	}

}
