package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The home banner flipper. It tells its OnPageChangeListener whenever the shown child changes,
 * whether by auto flipping or by code.
 */
public class AdViewFlipper extends ViewFlipper {

    public interface OnPageChangeListener {
        void onPageChanged(int position);
    }

    private OnPageChangeListener mListener;

    public AdViewFlipper(Context context) {
        super(context);
    }

    public AdViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        super.setDisplayedChild(whichChild);
        if (mListener != null) {
            mListener.onPageChanged(getDisplayedChild());
        }
    }
}
