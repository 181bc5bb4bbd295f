/*
 * Offers the fixed COUNTS values as gift counts, each row labelled with its plain number, e.g.
 * index 3 shows "66".
 */
package rc.letshow.ui.component;

import android.content.Context;

/**
 * How many gifts to send at once.
 */
public class ChooseGiftCountView extends ChooseCountView {
    private static final int[] COUNTS = {1, 10, 30, 66, 188, 520, 1314};

    public ChooseGiftCountView(Context context) {
        super(context, COUNTS);
    }

    @Override
    public String getDisplayName(int idx) {
        return String.valueOf(COUNTS[idx]);
    }
}
