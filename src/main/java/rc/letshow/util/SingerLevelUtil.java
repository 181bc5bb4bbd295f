/*
 * Maps a singer level to one of six icons by tens, clamped to the last icon.
 */
package rc.letshow.util;

import rc.letshow.ui.R;

public class SingerLevelUtil {
    private static int[] icons = {
            R.drawable.ic_singer_level_1,
            R.drawable.ic_singer_level_2,
            R.drawable.ic_singer_level_3,
            R.drawable.ic_singer_level_4,
            R.drawable.ic_singer_level_5,
            R.drawable.ic_singer_level_6
    };

    public static int getIconIndex(int level) {
        int index = 0;
        if (level > 0) {
            // Level 25 gives index 2, and level 75 gives 7, which is clamped to 5; levels of zero
            // or below keep index 0.
            index = level / 10;
            if (index >= icons.length) {
                index = icons.length - 1;
            }
        }

        return index;
    }

    /**
     * Uses the same index rule as getIconIndex but returns the drawable; levels of zero or below
     * give the first icon.
     */
    public static int getIcon(int level) {
        int iconRes = R.drawable.ic_singer_level_1;
        if (level > 0) {
            int index = level / 10;
            if (index >= icons.length) {
                index = icons.length - 1;
            }
            iconRes = icons[index];
        }
        return iconRes;
    }
}
