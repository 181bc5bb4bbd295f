/*
 * Keeps a ListView from scrolling on its own: it measures to the full height of its rows and turns
 * any drag that leaves the pressed row into a cancel. dispatchTouchEvent records the row under
 * ACTION_DOWN in mPosition, and later MOVE, UP and CANCEL events compare the row under them with
 * it.
 */
package rc.letshow.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ScrollDisabledListView extends ListView {

    private int mPosition;
    private float x;
    private float y;
    

    public ScrollDisabledListView(Context context) {
        super(context);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Inside a scroll view the list is as tall as all its rows, as it never scrolls itself.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is shifted right by two because MeasureSpec keeps the mode in the top two bits,
        // so a size must fit in the remaining 30.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = true;
        int action = ev.getActionMasked() & MotionEvent.ACTION_MASK;
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            x = ev.getX();
            y = ev.getY();
            // pointToPosition gives INVALID_POSITION when the touch is off every row, and later
            // events that are also off every row then match it.
            mPosition = pointToPosition((int)ev.getX(), (int)ev.getY());
            handled = super.dispatchTouchEvent(ev);
            break;
        // A move that stays on the pressed row is not passed to the list at all, so the list never
        // sees a drag to scroll by.
        case MotionEvent.ACTION_MOVE:
            int curPos = pointToPosition((int)ev.getX(), (int)ev.getY());
            // Leaving the pressed item cancels the gesture instead of scrolling
            if (curPos != mPosition) {
                ev.setLocation(ev.getX(), -10000);
                ev.setAction(MotionEvent.ACTION_CANCEL);
                handled = super.dispatchTouchEvent(ev);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            // Lifting off a row other than the pressed one is sent on as a cancel at y -10000, far
            // above every row, so no click fires for either row.
            if (pointToPosition((int)ev.getX(), (int)ev.getY()) != mPosition) {
                ev.setLocation(ev.getX(), -10000);
                ev.setAction(MotionEvent.ACTION_CANCEL);
                return super.dispatchTouchEvent(ev);
            }
            handled = super.dispatchTouchEvent(ev);
            break;
        default:
            handled = super.dispatchTouchEvent(ev);
        }
        return handled;
    }
    
}
