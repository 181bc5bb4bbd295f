/*
 * Gates each screen's creation on login and keeps a shared ActivityManager stack in step with the
 * activity lifecycle. onCreate and onDestroy are final, so subclasses hook in through
 * beforeActivityCreate, onActivityCreate and onActivityDestroy. When login is required but
 * missing, the activity restarts the app and finishes without ever being pushed. isNeedToReboot
 * then tells onDestroy to skip both the subclass hook and the pop.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import rc.letshow.AppApplication;
import rc.letshow.R;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.ActivityManager;

public abstract class BaseActivity extends FragmentActivity{
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Set only on the restart path. onDestroy reads it so that an activity that was never pushed
     * is never popped.
     */
    private boolean isNeedToReboot;

    protected final void onCreate(Bundle savedInstanceState) {
        if (isNeedLogin() && !AppApplication.getContext().isLogined()) {
            LogUtil.d(TAG, "onCreate:0");
            // Passing null restores no saved state into this short-lived instance. The saved
            // bundle is read only for the SingerSummary handed to restart.
            super.onCreate(null);
            SingerSummary singerInfo = null;
            String singerKey = SingerSummary.class.getSimpleName();
            if (savedInstanceState != null && savedInstanceState.containsKey(singerKey)) {
                singerInfo = (SingerSummary) savedInstanceState.getParcelable(singerKey);
            }
            LogUtil.d(TAG,"onCreate restart,isLogined = false,singerInfo="+singerInfo);
            isNeedToReboot = true;
            AppApplication.getContext().restart(this,singerInfo);
            finish();
        } else {
            LogUtil.d(TAG, "onCreate:1");
            // Lets a subclass swap or edit the bundle before the framework restores from it.
            super.onCreate(beforeActivityCreate(savedInstanceState));
            ActivityManager.getInstance().pushActivity(this);

            onActivityCreate(savedInstanceState);

            View btn_back = findViewById(R.id.btn_back);
            if (btn_back != null) {
                btn_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }
    }


    /**
     * Subclasses return false for screens that must work before login.
     */
    protected boolean isNeedLogin() {
        return true;
    }

    protected Bundle beforeActivityCreate(Bundle savedInstanceState) {
        return savedInstanceState;
    }

    protected void onActivityCreate(Bundle savedInstanceState) {

    }

    protected void onActivityDestroy() {

    }

    protected final void onDestroy() {
        if (isNeedToReboot) {
            LogUtil.d(TAG,"onDestroy:isNeedToReboot=true");
            super.onDestroy();
        } else {
            onActivityDestroy();
            ActivityManager.getInstance().popActivity(this);
            super.onDestroy();
        }
    }

}
