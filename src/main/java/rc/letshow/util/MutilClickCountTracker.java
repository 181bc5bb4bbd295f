/*
 * Counts calls to onClick and returns true once the count reaches a threshold, 5 by default. The
 * count starts over when a click comes more than three seconds after the stored start time.
 */
package rc.letshow.util;

import rc.letshow.common.utils.LogUtil;

public class MutilClickCountTracker {
    private int _count;
    private long _lastTicket;
    private int _curCount;
    public static final String TAG = "LongClickCountTracker";

    public MutilClickCountTracker() {
        _count = 5;
    }

    public MutilClickCountTracker(int count) {
        _count = count;
    }

    public boolean onClick() {
        if (_lastTicket == 0) {
            _lastTicket = System.currentTimeMillis();
        } else {
            long t = System.currentTimeMillis();
            // A gap over 3000 ms clears the start time, so this click counts as 1 and the next
            // click starts a fresh window. Once the count reaches _count, every later click also
            // returns true until such a reset.
            if (t - _lastTicket > 3000) {
                _lastTicket = 0;
                _curCount = 0;
            }
        }

        LogUtil.d(TAG, "count:%d | %d", _curCount, _count);
        _curCount++;

        if (_curCount < _count) {
            return false;
        }
        return true;
    }
}
