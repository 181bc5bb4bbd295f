/*
 * Shows one dot per page of a ViewPager and checks the dot of the selected page. setViewPager
 * registers the indicator with the pager, builds the dots from the adapter's count at that moment
 * and checks the current page; after that each page selection re-checks the dots. All three pager
 * callbacks are forwarded to the single listener from setOnPageChangeListener, which a later call
 * replaces.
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

/**
 * One dot per page of a ViewPager, the current page's dot checked. It listens to the pager and
 * passes the pager's events on to the listener given with setOnPageChangeListener.
 */
public class CircleIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;

    public CircleIndicator(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        // The dot count is taken once here; if the adapter's count changes, setViewPager must be
        // called again for the dots to match.
        createDots();
        selectDot(viewPager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private void createDots() {
        removeAllViews();
        // A pager without an adapter gets no dots.
        int count = mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dotLeftMargin);
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dotRightMargin);
            addView(dot, params);
        }
    }

    private void selectDot(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Dots are drawn as view backgrounds; a position outside 0..count-1 leaves every dot
            // unchecked.
            getChildAt(i).setBackgroundResource(i == position
                    ? R.drawable.common_indicator_checked : R.drawable.common_indicator_nor);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Passed on unchanged, since the indicator itself needs no scroll progress.
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The dots are updated before the forwarded listener runs.
        selectDot(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
