/*
 * Drives the settings screen: notification switches saved to Configure, the version row, cache
 * size and clearing, phone, Facebook and RC binding rows, and account reset. onAfterSetContentView
 * registers with EventBus, creates SettingController, looks up views before attaching listeners,
 * and posts INIT_BD to ask for the current bind state. The Facebook row follows ctrl.isBind, and
 * onEventMainThread, onBindFbError and initBindView change it later. onStart refreshes the phone
 * row and bindData each time the screen is shown, and onActivityDestroy releases the controller
 * and unregisters from EventBus.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;

import rc.letshow.AppApplication;
import rc.letshow.AppCacheDir;
import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.UpdateDownloader;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.utils.FileUtils;
import rc.letshow.controller.LoginController;
import rc.letshow.controller.SettingController;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.Alert;
import rc.letshow.util.TipHelper;

public class SettingsActivity extends CustomActionBarActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Message codes for mHandler; only CLEAN_CACHE is acted on there.
     */
    private static final int CLOSE = 1;

    private static final int CLEAN_CACHE = 2;

    private static final int UPDATE = 3;

    /**
     * Request code for BindPhoneActivity. onActivityResult handles it here and forwards every
     * other code to LoginController.
     */
    private static final int REQUEST_BIND_PHONE = 1;

    private Switch msg_vibrate;

    private Switch msg_ring;

    private Switch msg_push;

    private View update_version;

    private TextView text_version;

    private View clear_cache;

    private TextView cache_size;

    private View bind_phone;

    private ImageView phone_tip_image;

    private TextView phone_tip;

    private View bind_facebook;

    private ImageView facebook_tip_image;

    private TextView facebook_tip;

    /**
     * Kept in a field so the dialog's button listeners can dismiss it and drop the reference.
     */
    private AlertDialog warnDialog;

    private View quit_account;

    private View bind_rc;

    /**
     * Created in onAfterSetContentView; its isBind flag decides how the Facebook row is shown.
     */
    private SettingController ctrl;

    /**
     * Created while the activity is constructed on the main thread, so messages are handled on
     * that thread. CLEAN_CACHE sets the label to the same "0M" text that onClick compares against,
     * so the next tap shows the "already clean" tip instead of clearing again.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CLEAN_CACHE:
                cache_size.setTextColor(getResources().getColor(
                        R.color.default_text_gray));
                cache_size.setText("0M");
                TipHelper.showShort(R.string.cache_clean_over);
                break;
            default:
                /* do nothing */
                break;
            }
        }
    };

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);
    }

    @Override
    protected void onAfterSetContentView(Bundle savedInstanceState) {
        // Must stay paired with the unregister in onActivityDestroy; once registered,
        // onEventMainThread receives EventData posts.
        EventBus.getDefault().register(this);

        getCustomActionBarTitleView().setText(R.string.settings);

        ctrl = new SettingController(this);

        // bindView must run first, because bindListener and the view updates below use the fields
        // it fills.
        bindView();
        bindListener();

        // Makes the Facebook SDK's logging include access tokens.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

        updateFacebookView();

        // A Facebook-login user sees the RC bind row instead of the Facebook one. With a temporary
        // Facebook login the row shows the orange warning and stays clickable; otherwise it reads
        // as bound, in gray, and is disabled.
        boolean bFbLogin = LoginController.getInstance().isFbLogin();
        bind_facebook.setVisibility(bFbLogin ? View.GONE : View.VISIBLE);
        bind_rc.setVisibility(bFbLogin ? View.VISIBLE : View.GONE);
        if (bFbLogin) {
            TextView rc_tip = (TextView) findViewById(R.id.rc_tip);
            if (LoginController.getInstance().isFbTempLogin()) {
                findViewById(R.id.exclamation_icon_rc).setVisibility(View.VISIBLE);
                bind_rc.setEnabled(true);
                rc_tip.setText(R.string.not_bind_phone);
                rc_tip.setTextColor(getResources().getColor(
                        R.color.default_text_orange));
            } else {
                findViewById(R.id.exclamation_icon_rc).setVisibility(View.GONE);
                bind_rc.setEnabled(false);
                rc_tip.setText(R.string.have_binded);
                rc_tip.setTextColor(getResources().getColor(
                        R.color.default_text_gray));
            }
        }

        // request the current bind state
        EventBus.getDefault().post(
                new EventData(ShowEvent.INIT_BD));
    }

    @Override
    public void onActivityDestroy() {
        // Checked because ctrl is only assigned in onAfterSetContentView.
        if (ctrl != null) {
            ctrl.gc();
        }
        EventBus.getDefault().unregister(this);
        super.onActivityDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home finishes the screen and still passes the item on to the base class.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every return to the screen, so a number bound elsewhere shows up. A user who is
        // no longer logged in triggers a restart, and bindData still runs after it.
        if (AppApplication.getContext().isLogined()) {
            updatePhoneView(UserInfoManager.getInstance().getMyInfo()
                    .getMobileNum());
        } else {
            AppApplication.getContext().restart(this, null);
        }
        bindData();
    }

    private void updatePhoneView(String phone_num) {
        // Null, empty and "0" all count as no bound phone; for example "0" shows the orange
        // not-bound text with the warning icon.
        if (phone_num == null || phone_num.isEmpty() || phone_num.equals("0")) {
            // 未绑定手机
            phone_tip.setText(R.string.not_bind_phone);
            phone_tip.setTextColor(getResources().getColor(
                    R.color.default_text_orange));
            phone_tip_image.setVisibility(View.VISIBLE);
        } else {
            // 已绑定
            phone_tip.setText((String.valueOf(phone_num)));
            phone_tip.setTextColor(getResources().getColor(
                    R.color.default_text_gray));
            phone_tip_image.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful bind refreshes the phone row; results for other request codes, such as
        // the Facebook login flow, go to LoginController.
        if (requestCode == REQUEST_BIND_PHONE) {
            if (resultCode == RESULT_OK) {
                updatePhoneView(UserInfoManager.getInstance().getMyInfo()
                        .getMobileNum());
            }
        } else {
            LoginController.getInstance().onActivityResult(requestCode,
                    resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Any type above zero counts as Facebook bound; 0 shows the row as unbound.
     */
    public void initBindView(int type, String phone_number) {
        updateFacebookView(type > 0);
        updatePhoneView(phone_number);
    }

    /**
     * A bound row is disabled so it cannot be tapped to bind again; an unbound row is enabled with
     * the orange warning.
     */
    public void updateFacebookView(boolean isBind) {
        if (isBind) {
            facebook_tip.setText(R.string.have_binded);
            facebook_tip.setTextColor(getResources().getColor(
                    R.color.default_text_gray));
            facebook_tip_image.setVisibility(View.GONE);
            bind_facebook.setEnabled(false);
        } else {
            facebook_tip.setText(R.string.not_bind_phone);
            facebook_tip.setTextColor(getResources().getColor(
                    R.color.default_text_orange));
            facebook_tip_image.setVisibility(View.VISIBLE);
            bind_facebook.setEnabled(true);
        }
    }

    public void updateFacebookView() {
        updateFacebookView(isFacebookBinded());
    }

    /**
     * Resets the row to unbound so the user can try again, and shows a short fixed tip.
     */
    public void onBindFbError() {
        updateFacebookView(false);
        TipHelper.showShort("FB綁定失敗");
    }

    /**
     * FB_CANCEL restores the row from ctrl.isBind, replacing the in-progress text that
     * onClickBindFB set; other event types are ignored.
     */
    public void onEventMainThread(EventData data) {
        switch (data.type) {
        case ShowEvent.FB_CANCEL:
            updateFacebookView(ctrl.isBind);
            break;
        }
    }

    private boolean isFacebookBinded() {
        return ctrl.isBind;
    }

    public void showWarn() {
        // Each of the two buttons dismisses the dialog and clears warnDialog.
        warnDialog = Alert.show(this,
                getString(R.string.warn_title_text),
                getString(R.string.warn_unbind_content_text),
                getString(R.string.unbind_text), getString(R.string.cancel),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        warnDialog.dismiss();
                        warnDialog = null;
                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        warnDialog.dismiss();
                        warnDialog = null;
                    }
                });
    }

    public void bindListener() {

        msg_vibrate.setOnCheckedChangeListener(this);
        msg_ring.setOnCheckedChangeListener(this);
        msg_push.setOnCheckedChangeListener(this);
        update_version.setOnClickListener(this);
        clear_cache.setOnClickListener(this);
        bind_phone.setOnClickListener(this);
        bind_facebook.setOnClickListener(this);
        quit_account.setOnClickListener(this);
        bind_rc.setOnClickListener(this);
    }

    @Override
    protected void onTitleMutilClick(TextView title) {
        Intent i = new Intent(this, DebugActivity.class);
        startActivity(i);
    }

    public void bindData() {

        // When the installed build is the newest, shows the current version in gray; otherwise
        // shows the online version in orange, each prefixed with "V".
        if (UpdateDownloader.inst().isNewVersion()) {
            text_version.setText(getString(R.string.is_new_version) + "V"
                    + UpdateDownloader.inst().getCurApkVersion());

            text_version.setTextColor(getResources().getColor(
                    R.color.default_text_gray));
        } else {
            text_version
                    .setTextColor(getResources().getColor(R.color.list_text_orange_color));
            text_version.setText(getString(R.string.have_new_version) + "V"
                    + UpdateDownloader.inst().getOnlineApkVersion());

        }

        // Adds the sizes of the image cache directory and the avatar cache directory. A formatted
        // total of "0.00M" is shown as "0M", the text that the clear-cache click compares against.
        String c_size = FileUtils.formatDirUnitSize(FileUtils.getDirSize(new File(
                AppCacheDir.getImageCacheDir(getApplicationContext())))
                + FileUtils.getDirSize(new File(AppCacheDir.getAvatarCacheDir())));
        if (c_size.equalsIgnoreCase("0.00M")) {
            cache_size.setTextColor(getResources().getColor(
                    R.color.default_text_gray));
            cache_size.setText("0M");
        } else {
            cache_size.setText(c_size);
            cache_size.setTextColor(getResources().getColor(
                    R.color.list_text_orange_color));
        }

        // The check listeners are already attached, so these calls can fire onCheckedChanged and
        // write the same values back to Configure.
        msg_vibrate.setChecked(Configure.ins().getSettingMsgShake());
        msg_ring.setChecked(Configure.ins().getSettingMsgBell());
        msg_push.setChecked(Configure.ins().getSettingMsgPush());

        // bind name
        RelativeLayout bind_username = (RelativeLayout) findViewById(R.id.bind_username);
        // The account-name row is shown only for a temporary account and is hidden when there is
        // no user info.
        final PersonInfo myInfo = UserInfoManager.getInstance().getMyInfo();
        if (myInfo != null) {
            TextView tv_account = (TextView) findViewById(R.id.tv_account);
            tv_account.setText(myInfo.getAccount());
            // 如果是临时用户则显示修改， 否则隐藏
            bind_username.setVisibility(myInfo.isAccountTemp() ? View.VISIBLE
                    : View.GONE);
        } else {
            bind_username.setVisibility(View.GONE);
        }
    }

    private void bindView() {
        facebook_tip = (TextView) findViewById(R.id.facebook_tip);
        msg_vibrate = (Switch) findViewById(R.id.msg_vibrate);
        msg_ring = (Switch) findViewById(R.id.msg_ring);
        msg_push = (Switch) findViewById(R.id.msg_push);
        update_version = findViewById(R.id.update_version);
        text_version = (TextView) findViewById(R.id.text_version);

        clear_cache = findViewById(R.id.clear_cache);
        cache_size = (TextView) findViewById(R.id.cache_size);
        bind_phone = findViewById(R.id.bind_phone);
        phone_tip_image = (ImageView) findViewById(R.id.exclamation_icon_phone);
        phone_tip = (TextView) findViewById(R.id.bind_phone_tip);

        bind_facebook = findViewById(R.id.bind_facebook);
        facebook_tip_image = (ImageView) findViewById(R.id.exclamation_icon_facebook);
        facebook_tip = (TextView) findViewById(R.id.facebook_tip);

        quit_account = findViewById(R.id.quit_account);
        bind_rc = findViewById(R.id.bind_rc);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
        case R.id.msg_vibrate:
            msg_vibrate.toggle();
            break;
        case R.id.msg_ring:
            msg_ring.toggle();
            break;
        case R.id.msg_push:
            msg_push.toggle();
            break;
        case R.id.update_version:
            if (UpdateDownloader.inst().isNewVersion()) {
                TipHelper.showShort(R.string.is_new_version);
            } else {
                UpdateDownloader.inst().tryDownlaodNewVersion();
            }

            break;
        // When the label reads "0M", only the tip is shown. Otherwise the image loader's disk
        // cache, the avatar directory and each directory from getUnUseDirs are deleted, and
        // mHandler then updates the label.
        case R.id.clear_cache:
            if (cache_size.getText().toString().equalsIgnoreCase("0M")) {
                TipHelper.showShort(R.string.cache_clean_over);
            } else {
                // 清缓存
                ImageLoader.getInstance().getDiskCache().clear();
                FileUtils.deleteFile(AppCacheDir.getAvatarCacheDir());
                // 删除不使用文件夹
                String[] unUseDirs = AppCacheDir.getUnUseDirs();
                for (String dir : unUseDirs) {
                    FileUtils.deleteFile(dir);
                }

                mHandler.sendEmptyMessage(CLEAN_CACHE);
            }

            break;
        case R.id.bind_phone:
            // A true result from checkFbOrGuestLogin stops the action. BindPhoneActivity opens
            // only when no number is bound (empty or "0"), and its result comes back under
            // REQUEST_BIND_PHONE.
            if (!LoginController.getInstance().checkFbOrGuestLogin(true, this)) {
                final String mobileNum = UserInfoManager.getInstance()
                        .getMyInfo().getMobileNum();
                if (TextUtils.isEmpty(mobileNum) || mobileNum.equals("0")) {
                    // 直接跳转绑定手机窗口
                    Intent i = new Intent(this, BindPhoneActivity.class);
                    startActivityForResult(i, REQUEST_BIND_PHONE);
                }
            }
            break;
        case R.id.bind_facebook:
            // Binding starts only for a user who is neither a Facebook nor a guest login, and only
            // while Facebook is not yet bound.
            if (!LoginController.getInstance().checkFbOrGuestLogin(true, this)) {
                if (!isFacebookBinded()) {
                    onClickBindFB();
                }
            }
            break;
        case R.id.bind_rc:
            Intent i = new Intent(this, BindRcActivity.class);
            startActivity(i);
            break;
        case R.id.quit_account:
            resetAccount();
            break;
        default:
            /* do nothing */
            break;

        }
    }

    /**
     * Clears the saved configuration, including the stored settings, and closes every activity. It
     * then resets the account flag and phone number, logs out of both the client API and Facebook,
     * and relaunches the app's launch activity with CLEAR_TOP.
     */
    private void resetAccount() {
        /* 清除本地保存的配置 */
        Configure.ins().clear();

        ActivityManager.getInstance().popAllActivity();
        AppData.getInstance().getClientData().bGetAccount = false;
        UserInfoManager.getInstance().getMyInfo().setMobileNum("");

        // 登出
        WidgetApp.getInstance().getClientApi().logout();
        LoginController.getInstance().fbLogout();

        // 重启app
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
            boolean is_checked) {
        int id = buttonView.getId();
        switch (id) {
        case R.id.msg_vibrate:
            Configure.ins().setSettingMsgShake(is_checked);
            break;
        case R.id.msg_ring:
            Configure.ins().setSettingMsgBell(is_checked);
            break;
        case R.id.msg_push:
            Configure.ins().setSettingMsgPush(is_checked);
            break;
        default:
            /* do nothing */
            break;
        }
    }


    /**
     * Shows fixed in-progress text and disables the row until an FB_CANCEL event or onBindFbError
     * resets it.
     */
    private void onClickBindFB() {
        LoginController.getInstance().fbBind();
        facebook_tip.setText("正在綁定...");
        bind_facebook.setEnabled(false);
    }

    /**
     * Logs out of Facebook and then redraws the row from ctrl.isBind.
     */
    private void onClickLogout() {
        LoginController.getInstance().fbLogout();
        updateFacebookView();
    }

    /**
     * Shows a fixed short toast and does nothing else.
     */
    public void onUpdate(View v) {
        Toast.makeText(this, "已经是最新版本", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a fixed short toast only; the actual clearing happens in onClick.
     */
    public void onClearCache(View v) {
        Toast.makeText(this, "成功清除缓存", Toast.LENGTH_SHORT).show();

    }

    /**
     * Unlike the private resetAccount(), this overload opens EditAccountActivity, unless
     * checkFbOrGuestLogin blocks the action.
     */
    public void resetAccount(View view) {
        if (!LoginController.getInstance().checkFbOrGuestLogin(true, this)) {
            startActivity(new Intent(this, EditAccountActivity.class));
        }
    }

}
