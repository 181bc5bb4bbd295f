/*
 * A touch-catching view that closes the gift content when the user taps outside the gift region.
 * While a controller is set and reports the gift as shown, touches whose raw screen coordinates
 * fall outside the gift region go to the default View handling, which turns a tap into onClick and
 * so into closeGiftContent. Every other touch returns false and is not consumed.
 */
package rc.letshow.ui.liveroom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import rc.letshow.controller.LoadGiftController;

public class OuterView extends View implements View.OnClickListener {
    private static final String TAG = "OuterView";

    private LoadGiftController mController;
    public OuterView(Context context) {
        this(context, null);
    }

    public OuterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OuterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
    }

    public void setLoadGiftController(LoadGiftController controller) {
        mController = controller;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no controller, or the gift not shown, the touch falls through to return false and
        // is left for views underneath.
        if (mController != null && mController.isGiftShow()) {
            // Raw coordinates are screen-relative, which is what inGiftRegion is given here
            // instead of this view's local coordinates.
            int x = (int)event.getRawX();
            int y = (int)event.getRawY();
            if(!mController.inGiftRegion(x, y))
                return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (mController != null) {
            mController.closeGiftContent();
        }
    }
}
