/*
 * Draws a row of tabs for a ViewPager and keeps tab and page in step both ways. setViewPager
 * registers a page listener that moves the selection, then builds one tab per adapter page from
 * the custom tab layout; each tab's click sets the pager's page. The inner TabStrip holds the
 * tabs, marks the selected child and paints the indicator under it. setCustomTabView must come
 * before setViewPager, because the tabs are inflated from those ids.
 */
package com.ixlanor.helpdesk.view.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab strip over a ViewPager: one tab per page title; a tap selects its page, and a line in
 * the indicator colour marks the selected tab.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Raw pixels, not dp: onDraw uses the value directly, so the line is 6 px tall at every
     * density.
     */
    private static final int INDICATOR_HEIGHT = 6;

    private final TabStrip mTabStrip;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private boolean mDistributeEvenly;
    private ViewPager mViewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the full width when the tabs are narrower than the view, which
        // evenly distributed tabs rely on.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only the first colour is used, so at least one must be passed.
        mTabStrip.mPaint.setColor(colors[0]);
        mTabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
        // Rebuilds the existing tabs so the new width rule applies; before setViewPager there is
        // nothing to rebuild.
        if (mViewPager != null) {
            populateTabStrip();
        }
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mTabStrip.select(position);
            }
        });
        populateTabStrip();
    }

    private void populateTabStrip() {
        // Clears the old tabs so a rebuild never leaves duplicates; a pager without an adapter
        // ends up with no tabs.
        mTabStrip.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View tab = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            ((TextView) tab.findViewById(mTabViewTextViewId)).setText(adapter.getPageTitle(i));
            // Inflating with mTabStrip as parent, without attaching, yields LinearLayout params,
            // which is what lets this cast hold.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.getLayoutParams();
            if (mDistributeEvenly) {
                // Zero width with weight 1 shares the strip equally; for example, three tabs on a
                // 720 px strip get 240 px each.
                params.width = 0;
                params.weight = 1;
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tab, params);
        }
        // Syncs the selection with the page the pager already shows, since no page-change event
        // fires for it.
        mTabStrip.select(mViewPager.getCurrentItem());
    }

    private static class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private int mSelected;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this call the indicator would never be
            // painted.
            setWillNotDraw(false);
        }

        void select(int position) {
            mSelected = position;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // getChildAt returns null for a position with no tab, for example when there are no
            // tabs yet, and then no line is drawn.
            View tab = getChildAt(mSelected);
            if (tab != null) {
                canvas.drawRect(tab.getLeft(), getHeight() - INDICATOR_HEIGHT, tab.getRight(), getHeight(), mPaint);
            }
        }
    }
}
