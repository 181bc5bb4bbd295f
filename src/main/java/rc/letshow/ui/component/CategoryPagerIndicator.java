/*
 * Draws one dot per page of the pager's current category and picks out the dot of the shown page
 * within it. Each update asks the CategoryPagerAdapter which category a pager position falls in,
 * how many pages that category holds and which of them the position is, then rebuilds the dots
 * only if their count differs. Only a page selection reported by the pager notifies the
 * OnIndexChangeListener, and only when the category differs from the last one shown. setViewPager
 * must come before notifyDataSetChanged or setCurrentItem, since both read the pager.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import rc.letshow.ui.R;
import rc.letshow.ui.adapter.CategoryPagerAdapter;

/**
 * Dots for the pages of the current category of a pager whose adapter is a CategoryPagerAdapter.
 * When the pager moves into another category, the OnIndexChangeListener is told the new category.
 */
public class CategoryPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    public interface OnIndexChangeListener {
        void changed(int categoryIndex);
    }

    private ViewPager mViewPager;
    private OnIndexChangeListener mListener;
    private int mNormalIcon;
    private int mChosenIcon;
    /**
     * Category of the last update; -1 until the first one, so that first update always counts as a
     * change.
     */
    private int mIndex = -1;

    public CategoryPagerIndicator(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public CategoryPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setNormalIcon(int drawable) {
        mNormalIcon = drawable;
    }

    public void setChosenIcon(int drawable) {
        mChosenIcon = drawable;
    }

    public void setViewPager(ViewPager viewPager, int initial) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        update(initial, false);
    }

    public void setOnIndexChangeListener(OnIndexChangeListener listener) {
        mListener = listener;
    }

    /**
     * Redraws for the pager's current page, after the adapter's data changed.
     */
    public void notifyDataSetChanged() {
        update(mViewPager.getCurrentItem(), false);
    }

    /**
     * Shows the dots for the given pager position.
     */
    public void setCurrentItem(int position) {
        update(position, false);
    }

    private void update(int position, boolean notify) {
        CategoryPagerAdapter<?> adapter = (CategoryPagerAdapter<?>) mViewPager.getAdapter();
        int index = adapter.getIndexFromPosition(position);
        // A negative category index from the adapter leaves the dots and mIndex as they were.
        if (index < 0) {
            return;
        }
        int count = adapter.getItemCount(index);
        int current = adapter.getCurrentItem(position);

        // Dots are rebuilt only when the count changes, e.g. moving from a 3-page to a 5-page
        // category; between two 3-page categories the same views just get new icons.
        if (getChildCount() != count) {
            removeAllViews();
            for (int i = 0; i < count; i++) {
                LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dotLeftMargin);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dotRightMargin);
                addView(new ImageView(getContext()), params);
            }
        }
        for (int i = 0; i < count; i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == current ? mChosenIcon : mNormalIcon);
        }

        // mIndex is updated even when notify is false, so after setViewPager or setCurrentItem
        // moves into category 2, a later onPageSelected still inside category 2 reports nothing.
        boolean changed = index != mIndex;
        mIndex = index;
        if (notify && changed && mListener != null) {
            mListener.changed(index);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        update(position, true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
