package rc.letshow.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import rc.letshow.api.WidgetApp;

/**
 * The "me" tab of MainFrame: its layout holds MainMenuFragment (profile header, coins and the
 * menu rows). As on the other tabs, Back asks to leave the app instead of closing the tab.
 */
public class ControlCentreActivity extends BaseActivity {
    public static final String TAG = "ControlCentreActivity";

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_control_centre);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            WidgetApp.getInstance().exitApp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
