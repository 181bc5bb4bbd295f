/*
 * Offers 1, 3, 6 or 12 months, labelled in words.
 */
package rc.letshow.ui.component;

import android.content.Context;

/**
 * How many months of a mount to buy.
 */
public class ChooseMountCountView extends ChooseCountView {
    private static final int[] COUNTS = {1, 3, 6, 12};

    public ChooseMountCountView(Context context) {
        super(context, COUNTS);
    }

    @Override
    public String getDisplayName(int idx) {
        int count = COUNTS[idx];
        // Only a count of 1 takes the singular, so index 0 shows "1 month" and index 3 shows "12
        // months".
        return count == 1 ? "1 month" : count + " months";
    }
}
