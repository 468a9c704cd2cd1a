/*
 * Mirrors a ViewPager as a row of tab views held in an inner TabStrip. setCustomTabView must
 * supply the tab layout first; setViewPager then inflates one tab per page and registers a page
 * listener. Swipes and tab clicks both end in selectTab, which records the position in TabStrip,
 * marks the child selected, redraws and scrolls. TabStrip reads that shared position and the
 * colorizer in dispatchDraw to paint dividers and the indicator, and onLayout repeats the scroll
 * once sizes are known.
 */
package dk.caldetor.android.ui;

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

import dk.caldetor.android.fragments.CustomSlidingTabsColorsFragment;

/**
 * Horizontal strip of tabs for a {@link ViewPager}, one tab per page. Tapping a tab selects its
 * page, and the strip follows the pager: the selected tab is marked selected, underlined in the
 * colorizer's indicator color and scrolled into view. Tabs share the width evenly when they fit
 * and scroll otherwise. Nothing is drawn until a {@link TabColorizer} is set.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies the colors the strip draws at each tab position.
     */
    public interface TabColorizer {

        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * Holds exactly one child per page, in page order, so a child's index is its page position.
     */
    private final TabStrip mTabStrip;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private ViewPager mViewPager;

    /**
     * Only page selection is handled, and scroll offsets are ignored, so the indicator jumps to a
     * tab rather than sliding to it.
     */
    private final ViewPager.OnPageChangeListener mPageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    selectTab(position);
                }
            };

    private final OnClickListener mTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tab's index among the strip's children is the page number, because setViewPager
            // adds tabs in page order.
            mViewPager.setCurrentItem(mTabStrip.indexOfChild(v));
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the full width, so weighted tabs share it when they fit.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Tabs are inflated from layoutResId, and the page title goes into its TextView textViewId.
     * Must be called before {@link #setViewPager(ViewPager)}.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.mColorizer = tabColorizer;
        // Invalidating the strip shows the new colours without waiting for another selection.
        mTabStrip.invalidate();
    }

    /**
     * Builds one tab per page of the pager's current adapter and starts following the pager.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            // Detaches from the previous pager so it no longer moves this strip's selection.
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        // Old tabs are cleared even when the new pager is null, which leaves an empty strip.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        viewPager.addOnPageChangeListener(mPageChangeListener);

        PagerAdapter adapter = viewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflating with the strip as parent but not attached lets the layout's own attributes
            // resolve. The tab is then added below with weighted params.
            View tabView = inflater.inflate(mTabViewLayoutId, mTabStrip, false);
            // setCustomTabView must have run first, and the layout must contain a TextView with
            // this id, or the lookup fails.
            TextView title = (TextView) tabView.findViewById(mTabViewTextViewId);
            title.setText(adapter.getPageTitle(i));
            if (adapter instanceof CustomSlidingTabsColorsFragment.SampleFragmentPagerAdapter) {
                // An icon id of 0 leaves the tab without a drawable.
                int icon = ((CustomSlidingTabsColorsFragment.SampleFragmentPagerAdapter) adapter).getIcon(i);
                // The icon goes in the top slot, above the title.
                title.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
            }
            tabView.setOnClickListener(mTabClickListener);
            // Width 0 with weight 1 splits the strip's width evenly. For example, four tabs in a
            // 400 px strip get 100 px each.
            mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Marks the pager's current page right away, because no page change event fires for it.
        selectTab(viewPager.getCurrentItem());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Tab positions are only known after layout, so a selection made before it is scrolled
        // to here.
        if (changed) {
            // The scroll is repeated only when the size or position changed.
            scrollToTab(mTabStrip.mSelectedPosition);
        }
    }

    private void selectTab(int position) {
        // TabStrip reads this field in dispatchDraw to place the indicator.
        mTabStrip.mSelectedPosition = position;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
        // Needed because the indicator is drawn by the strip, not by the tab views.
        mTabStrip.invalidate();
        scrollToTab(position);
    }

    /**
     * Scrolls so the tab at position is centred, as far as the strip allows.
     */
    private void scrollToTab(int position) {
        View tab = mTabStrip.getChildAt(position);
        // Null when the position is out of range or there are no tabs; nothing scrolls then.
        if (tab != null) {
            // Example: a 100 px tab whose left edge is at 500 px, in a 400 px wide view, gives
            // scrollTo(500 - 150) = 350. That puts the tab at 150 to 250 on screen, centred.
            // HorizontalScrollView clamps offsets past either end.
            scrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    /**
     * The row of tabs. Draws the indicator under the selected tab and a divider between tabs on
     * top of its children.
     */
    private static class TabStrip extends LinearLayout {

        private static final int INDICATOR_HEIGHT_DP = 3;
        private static final int DIVIDER_WIDTH_DP = 1;

        private final Paint mPaint = new Paint();
        private final int mIndicatorHeight;
        private final int mDividerWidth;
        /**
         * Set from the outer class. While it is null, dispatchDraw draws nothing.
         */
        private TabColorizer mColorizer;
        private int mSelectedPosition;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            float density = getResources().getDisplayMetrics().density;
            // Converts dp to pixels; at density 2.0 the indicator is 6 px tall.
            mIndicatorHeight = Math.round(INDICATOR_HEIGHT_DP * density);
            // The rounded width is kept at least 1 px, so the divider never vanishes on
            // low-density screens.
            mDividerWidth = Math.max(1, Math.round(DIVIDER_WIDTH_DP * density));
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Children are drawn first, so the dividers and the indicator paint on top of them.
            super.dispatchDraw(canvas);
            int count = getChildCount();
            if (mColorizer == null || count == 0) {
                return;
            }
            int height = getHeight();
            // Dividers run over the middle half of the height, right of every tab but the last.
            for (int i = 0; i < count - 1; i++) {
                View tab = getChildAt(i);
                mPaint.setColor(mColorizer.getDividerColor(i));
                // Example: a 48 px strip gives dividers from y 12 to y 36, each drawn just inside
                // the right edge of its tab.
                canvas.drawRect(tab.getRight() - mDividerWidth, height / 4,
                        tab.getRight(), height - height / 4, mPaint);
            }
            View selected = getChildAt(mSelectedPosition);
            if (selected != null) {
                mPaint.setColor(mColorizer.getIndicatorColor(mSelectedPosition));
                // The indicator spans the selected tab's full width along the bottom
                // mIndicatorHeight pixels.
                canvas.drawRect(selected.getLeft(), height - mIndicatorHeight,
                        selected.getRight(), height, mPaint);
            }
        }
    }
}
