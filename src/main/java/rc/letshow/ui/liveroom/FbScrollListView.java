/*
 * A ListView that takes every touch in the gesture itself and tells a listener when a press ends
 * inside its bounds. It tracks whether a press began here, so an up event without a matching down,
 * or one after a cancel, reports nothing. Because onTouchEvent never calls super, the list's
 * default touch handling is skipped.
 */
package rc.letshow.ui.liveroom;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class FbScrollListView extends ListView {
    private static final String TAG = "FbScrollListView";
    /**
     * Reused on each ACTION_UP to hold the view's local bounds for the hit test.
     */
    private final Rect mTemp = new Rect();
    private boolean mIsActionDown;
    private OnActionUpListener mListener;

    public FbScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FbScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FbScrollListView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                mIsActionDown = true;
                break;
            case MotionEvent.ACTION_UP:
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                mTemp.set(0, 0, getWidth(), getHeight());
                // Fires only for a press that began here and ended inside this view's own
                // bounds.
                if (mIsActionDown && mListener != null && mTemp.contains(x, y)) {
                    mListener.onUp();
                }
                mIsActionDown = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsActionDown = false;
                break;
        }
        // True only while a press is active. Returning it after ACTION_DOWN keeps the rest of the
        // gesture coming here; after up or cancel it is false.
        return mIsActionDown;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claims every touch event, so child rows never receive them and onTouchEvent handles the
        // whole gesture.
        return true;
    }

    public void setOnActionUpListener(OnActionUpListener listener) {
        this.mListener = listener;
    }

    public interface OnActionUpListener {
        void onUp();
    }
}
