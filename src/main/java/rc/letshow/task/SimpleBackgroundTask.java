/*
 * Runs onRun on AsyncTask's background thread and passes the result to onSuccess on the UI thread
 * only while the Fragment, held weakly so the task doesn't keep it alive, still exists and is not
 * detached.
 */
package rc.letshow.task;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public abstract class SimpleBackgroundTask<T> extends AsyncTask<Void, Void, T> {
    WeakReference<Fragment> weakActivity;

    public SimpleBackgroundTask(Fragment activity) {
        weakActivity = new WeakReference<Fragment>(activity);
    }

    @Override
    protected final T doInBackground(Void... params) {
        return onRun();
    }

    private boolean canContinue() {
        Fragment fragment = weakActivity.get();
        return (fragment != null && !fragment.isDetached());
    }

    @Override
    protected void onPostExecute(T t) {
        if (canContinue()) {
            onSuccess(t);
        }
    }

    protected abstract T onRun();

    protected abstract void onSuccess(T result);
}
