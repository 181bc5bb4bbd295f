/*
 * Maps a guard level to one of three drawable ids through a lazily created shared instance; levels
 * of zero or below give -1.
 */
package rc.letshow.util;

import rc.letshow.ui.R;

public class GuardUtils {
    public static GuardUtils getInstance() {
        if (instance == null) {
            instance = new GuardUtils();
        }
        return instance;
    }

    private int[] mGuardRes = new int[]{
            R.drawable.guard1,
            R.drawable.guard2,
            R.drawable.guard3
    };

    public int getGuradIconRes(int guardLevel) {
        int guardRes = -1;
        if (guardLevel > 0) {
            // Level 1 gives index 0 and level 12 gives index 1; level 5 gives (5-1)%10 = 4, which
            // is clamped to the last icon.
            int index = (guardLevel - 1) % 10;
            if (index >= mGuardRes.length) {
                index = mGuardRes.length - 1;
            }
            guardRes = mGuardRes[index];
        }
        return guardRes;
    }


    private static GuardUtils instance;
}
