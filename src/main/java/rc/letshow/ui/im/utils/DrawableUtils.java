/*
 * Builds a flat-colour background that shows pressedColor while the view is pressed and
 * normalColor in every other state.
 */
package rc.letshow.ui.im.utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableUtils {

    public static Drawable getStateListDrawable(int normalColor, int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        // The empty state set matches any state and the first matching entry wins, so it must come
        // after the pressed entry.
        drawable.addState(new int[]{}, new ColorDrawable(normalColor));
        return drawable;
    }
}
