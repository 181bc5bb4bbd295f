/*
 * Records and logs the id of the thread that constructs it. Later it reports whether the caller is
 * running on that same thread.
 */
package rc.letshow.common.utils;

public class ThreadID {
    public static final String TAG = "ThreadID";
    protected String _threadName;

    private long _cid;

    public ThreadID(String threadName) {
        _threadName = threadName;
        _cid = Thread.currentThread().getId();
        LogUtil.d(TAG, "[%s] is in %d", threadName, _cid);
    }

    public boolean checkIsOwnerThread(String func) {
        long cid = Thread.currentThread().getId();
        return cid == _cid;
    }
}
