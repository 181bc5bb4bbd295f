/*
 * Builds one dot per child of an AdViewFlipper and checks the dot of the shown child.
 * createIndicators takes the child count at call time, so it must be called again after banners
 * are added or removed. The class does not register itself, so the dots follow flips only once it
 * is set as the flipper's OnPageChangeListener.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import rc.letshow.ui.R;

/**
 * One dot per banner of an AdViewFlipper, the shown banner's dot checked.
 */
public class ViewFlipperIndicator extends LinearLayout implements AdViewFlipper.OnPageChangeListener {

    public ViewFlipperIndicator(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public ViewFlipperIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void createIndicators(AdViewFlipper flipper) {
        removeAllViews();
        for (int i = 0; i < flipper.getChildCount(); i++) {
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dotLeftMargin);
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dotRightMargin);
            addView(new ImageView(getContext()), params);
        }
        // Checks the dot of the currently shown child right away instead of waiting for the next
        // flip.
        onPageChanged(flipper.getDisplayedChild());
    }

    @Override
    public void onPageChanged(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // A position beyond the dot count leaves all dots unchecked.
            getChildAt(i).setBackgroundResource(i == position
                    ? R.drawable.common_indicator_checked : R.drawable.common_indicator_nor);
        }
    }
}
