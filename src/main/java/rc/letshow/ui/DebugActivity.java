/*
 * Builds a screen of two checkboxes in code and mirrors each box into DebugManager. Each box
 * starts from DebugManager's current value. The activity is the one listener for both boxes and
 * tells them apart in onCheckedChanged.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import rc.letshow.manager.DebugManager;

/**
 * Debug switches kept in DebugManager (memory only). Opened from the settings title.
 */
public class DebugActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private CheckBox mSingerDebugInfo;
    private CheckBox mLiveNetSpeedInfo;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        mSingerDebugInfo = new CheckBox(this);
        mSingerDebugInfo.setText("Show singer debug info");
        // The initial state is set before the listener is attached, so setting it does not write
        // back into DebugManager.
        mSingerDebugInfo.setChecked(DebugManager.getInstance().isShowSingerDebugInfo());
        mSingerDebugInfo.setOnCheckedChangeListener(this);
        root.addView(mSingerDebugInfo, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mLiveNetSpeedInfo = new CheckBox(this);
        mLiveNetSpeedInfo.setText("Show live net speed info");
        mLiveNetSpeedInfo.setChecked(DebugManager.getInstance().isShowLiveNetSpeedInfo());
        mLiveNetSpeedInfo.setOnCheckedChangeListener(this);
        root.addView(mLiveNetSpeedInfo, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The boxes are compared by reference because they are created in code without view ids.
        if (buttonView == mSingerDebugInfo) {
            DebugManager.getInstance().setShowSingerDebugInfo(isChecked);
        } else if (buttonView == mLiveNetSpeedInfo) {
            DebugManager.getInstance().setShowLiveNetSpeedInfo(isChecked);
        }
    }
}
