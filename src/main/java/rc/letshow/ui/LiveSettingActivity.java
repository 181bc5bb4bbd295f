/*
 * Lets the user toggle four live-room options, each a Switch bound to one Configure flag. The
 * switches are filled from Configure when the screen is created. Each later change is written
 * straight back through onCheckedChanged.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import rc.letshow.Configure;

public class LiveSettingActivity extends BaseActivity implements View.OnClickListener,
        Switch.OnCheckedChangeListener {

    private Switch sw_enable_gift_animation;
    private Switch sw_show_gift_tips;
    private Switch sw_live_in_bkgrd;
    private Switch sw_enable_mount_animation;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView( R.layout.activity_live_setting );

        findViewById(R.id.actionbar_return).setOnClickListener(this);
        TextView title = (TextView)findViewById(R.id.actionbar_title);
        title.setText("直播設定");

        sw_enable_gift_animation = (Switch)findViewById(R.id.sw_enable_gift_animation);
        sw_show_gift_tips = (Switch)findViewById(R.id.sw_show_gift_tips);
        sw_live_in_bkgrd = (Switch)findViewById(R.id.sw_live_in_bkgrd);
        sw_enable_mount_animation = (Switch)findViewById(R.id.sw_enable_mount_animation);

        // States are loaded before the listeners are attached, so this initial setChecked does not
        // call onCheckedChanged and write the same values back.
        sw_enable_gift_animation.setChecked(Configure.ins().isEnableLiveGiftAnimation());
        sw_show_gift_tips.setChecked(Configure.ins().isEnableLiveGiftChatTips());
        sw_live_in_bkgrd.setChecked(Configure.ins().isLiveInBackgroundEnable());
        sw_enable_mount_animation.setChecked(Configure.ins().isEnableLiveMountAnimation());

        sw_enable_gift_animation.setOnCheckedChangeListener(this);
        sw_show_gift_tips.setOnCheckedChangeListener(this);
        sw_live_in_bkgrd.setOnCheckedChangeListener(this);
        sw_enable_mount_animation.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the action bar return view is handled; it closes the screen through exit().
        int id = view.getId();
        switch (id){
            case R.id.actionbar_return:
                exit();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Routes by view id: each switch id maps to exactly one Configure setter, and the new
        // checked state is saved at once with no confirm step.
        int id = buttonView.getId();
        switch (id){
            case R.id.sw_enable_gift_animation:
                Configure.ins().setLiveGiftAnimationEnable(isChecked);
                break;
            case R.id.sw_show_gift_tips:
                Configure.ins().setLiveGiftChatTipsEnable(isChecked);
                break;
            case R.id.sw_live_in_bkgrd:
                Configure.ins().setLiveInBackgroundEnable(isChecked);
                break;
            case R.id.sw_enable_mount_animation:
                Configure.ins().setLiveMountAnimationEnable(isChecked);
                break;
        }
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
    }

    private void exit() {
        finish();
    }
}
