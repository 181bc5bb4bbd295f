/*
 * Creates a new phone account and binds it to the current session, and can be used before login.
 * It uses the same captcha countdown scheme as the phone-binding screen, with RegisterController
 * used only to request the code. Registration itself goes out as a base64-encoded HTTP POST
 * through TaskManager. The response handler extracts the result code and passes it to
 * onRegisterFinished(int, int). That method re-enables input, then either schedules a relogin with
 * the new credentials after two seconds or hides the spinner and shows a tip.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.R;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.Utils;
import rc.letshow.controller.LoginController;
import rc.letshow.controller.RegisterController;
import rc.letshow.task.TaskConst;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

public class BindRegisterRcActivity extends CustomActionBarActivity implements TextWatcher, RegisterController.RegisterCallback {

    private RegisterController controller_;
    private static final int CAPTCHA_INTERVAL = 60;
    private Button registerBtn_;
    private TextView sendCaptchaBtn_;
    private EditText phoneEdit_;
    private EditText psdEdit_;
    private EditText captchaEdit_;
    private static final String REG_QUEST = "點擊註冊按鈕";
    private static final String CAPT_QUEST = "點擊獲取手機驗證碼";
    /**
     * -1 marks that no countdown is running. Positive values are the seconds left before a new
     * captcha may be requested.
     */
    private int leftCaptchaTime = -1;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bind_register_rc);
    }

    @Override
    protected void onAfterSetContentView(Bundle savedInstanceState) {
        getCustomActionBarTitleView().setText(R.string.register_rcshow_account);
        controller_ = new RegisterController(this);
        registerBtn_ = (Button) findViewById(R.id.register);
        phoneEdit_ = (EditText) findViewById(R.id.phone);
        psdEdit_ = (EditText) findViewById(R.id.password);
        captchaEdit_ = (EditText) findViewById(R.id.captcha);
        sendCaptchaBtn_ = (TextView) findViewById(R.id.send_captcha);
        phoneEdit_.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                updateRegisterBtn();
                // The captcha may be requested only for a 10-character phone while no countdown is
                // running.
                sendCaptchaBtn_.setEnabled(phoneEdit_.getText().length() == 10 &&
                        leftCaptchaTime < 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        psdEdit_.addTextChangedListener(this);
        captchaEdit_.addTextChangedListener(this);
        updateRegisterBtn();
        // Starts disabled because the phone field is still empty.
        sendCaptchaBtn_.setEnabled(false);
    }

    @Override
    protected void onActivityDestroy() {
        // Removes the outstanding register task by its TaskConst name. Because isNeedLogin returns
        // false, this hook always runs on destroy.
        TaskManager.getInstance().delTask(TaskConst.FB_BIND_REGISTER_RC);
        super.onActivityDestroy();
    }

    /**
     * Builds a top-aligned toast from the register_toast layout showing the phone-registered
     * message. The text's minimum width is set to the screen width in pixels, so it spans the
     * display.
     */
    private void showToast() {
        Toast toast = new Toast(this);
        View toastView = getLayoutInflater().inflate(R.layout.register_toast, null);
        TextView textView = (TextView) toastView.findViewById(R.id.textView);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        textView.setText(R.string.phone_has_registered);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setView(toastView);
        textView.setMinWidth(dm.widthPixels);
        toast.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens LoginActivity without finishing this screen.
     */
    public void onLogin(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    public void onRegister(View v) {
        // The inputs remain locked until onRegisterFinished(int, int) re-enables them.
        phoneEdit_.setEnabled(false);
        psdEdit_.setEnabled(false);
        captchaEdit_.setEnabled(false);
        sendCaptchaBtn_.setEnabled(false);
        doRegister(phoneEdit_.getText().toString(), psdEdit_.getText().toString(), captchaEdit_.getText().toString());
    }

    /**
     * Requires the client data to hold a TokenInfo; its uid, token, type and kind are sent along
     * with the fbToken.
     */
    public void doRegister(String phoneNum, String password, String verifyCode) {

        showLoading(true);
        TokenInfo tokenInfo = AppData.getInstance().getClientData().tokenInfo;
        // Each addParam call returns the string with one more parameter, starting from an empty
        // one. The whole string is base64-encoded once all parameters are added.
        String param = HttpUtil.addParam("", "cmd", "PMnRegisterNew");
        param = HttpUtil.addParam(param, "fbToken", AppData.getInstance().getClientData().fbToken);
        param = HttpUtil.addParam(param, "uid", "" + tokenInfo.uid);
        param = HttpUtil.addParam(param, "token", tokenInfo.token);
        param = HttpUtil.addParam(param, "type", "" + tokenInfo.type);
        param = HttpUtil.addParam(param, "kind", "" + tokenInfo.kind);
        param = HttpUtil.addParam(param, "platform", "mn");
        param = HttpUtil.addParam(param, "phoneNum", phoneNum);
        // The password and the verification code both go through Utils.authCrypto, each call
        // passing the verification code as its third argument.
        param = HttpUtil.addParam(param, "password", Utils.authCrypto(password, true, verifyCode, 0));
        param = HttpUtil.addParam(param, "verifyCode", Utils.authCrypto(verifyCode, true, verifyCode, 0));
        param = HttpUtil.addParam(param, "areaCode", "886");
        // A random value is appended, so repeated requests with the same input still differ.
        double r = Math.random();
        param = HttpUtil.addParam(param, "r", "" + r);
        param = HttpUtil.base64Encode(param);

        // The base64 string is the POST payload. Naming the task FB_BIND_REGISTER_RC lets
        // onActivityDestroy delete it.
        HttpJsonTask task = new HttpJsonTask(TaskConst.FB_BIND_REGISTER_RC, "https://api.example/mobile_api.php?param=", "POST", param);
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {

            @Override
            public void onHttpTaskResponse(int taskName, int what, JSONObject jsonData) {
                // Both codes stay -1 when the response, its data object or the nested bindFbInfo
                // lacks the field.
                int errCode = -1;
                int bindCode = -1;
                if (jsonData != null && jsonData.has("result")) {
                    errCode = jsonData.optInt("result");
                }
                if (jsonData != null && jsonData.has("data")) {
                    JSONObject jdata = jsonData.optJSONObject("data");
                    if(jdata != null && jdata.has("bindFbInfo")) {
                        JSONObject jBindFbInfo = jdata.optJSONObject("bindFbInfo");
                        if(jBindFbInfo != null && jBindFbInfo.has("result")) {
                            bindCode = jBindFbInfo.optInt("result");
                        }
                    }
                }
                onRegisterFinished(errCode,bindCode);
            }
        });

        TaskManager.getInstance().addTask(task);
    }

    public void onSendCaptcha(View v) {
        phoneEdit_.setEnabled(false);
        leftCaptchaTime = CAPTCHA_INTERVAL;
        updateSendCaptchaBtn(leftCaptchaTime);
        handler_.postDelayed(runnable_, 1000);
        // Requests the code without the extra flag that the phone-binding screen passes.
        controller_.getCode(phoneEdit_.getText().toString());
    }

    public void showLoading(boolean bShow) {
        View bind_loading = findViewById(R.id.bind_loading);
        // Shown when registration starts and hidden again only on failure.
        bind_loading.setVisibility(bShow ? View.VISIBLE : View.GONE);

    }

    private void updateRegisterBtn() {
        // Enabled only for a 10-character phone, a password of at least 6 and a captcha of at
        // least 5 characters. For example, lengths 10, 6 and 4 keep it disabled.
        registerBtn_.setEnabled(phoneEdit_.getText().length() == 10 &&
                psdEdit_.getText().length() >= 6 &&
                captchaEdit_.getText().length() >= 5);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        updateRegisterBtn();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    private void updateSendCaptchaBtn(int leftTime) {
        // A positive value shows the seconds after the resend text and keeps the button off. Zero
        // or below restores the plain text and enables the button by phone length.
        if (leftTime > 0) {
            sendCaptchaBtn_.setText(getResources().getText(R.string.resend_captcha) + "(" +
                    String.valueOf(leftTime) + ")");
            sendCaptchaBtn_.setEnabled(false);
        } else {
            sendCaptchaBtn_.setText(R.string.resend_captcha);
            sendCaptchaBtn_.setEnabled(phoneEdit_.getText().length() == 10 ? true : false);
        }
    }

    @Override
    public void onGetCaptcha(int result) {
        phoneEdit_.setEnabled(true);
        // A result of 0 or 1027 keeps the countdown running. Any other value ends it at once, and
        // the next pending tick then stops the loop by going from -1 to -2 and back to -1.
        if (result != 0 &&
                result != 1027) {
            updateSendCaptchaBtn(0);
            leftCaptchaTime = -1;
        }
    }

    @Override
    public void setCaptcha(String captcha) {
        // setText fires this activity's TextWatcher, so the register button is re-evaluated.
        captchaEdit_.setText(captcha);
    }

    /**
     * Registration results arrive instead through the two-argument overload below, called from the
     * HTTP response handler.
     */
    @Override
    public void onRegisterFinished(int result) {

    }

    public void onRegisterFinished(int result, int bindCode) {
        updateRegisterBtn();
        phoneEdit_.setEnabled(true);
        psdEdit_.setEnabled(true);
        captchaEdit_.setEnabled(true);
        // Keeps the send button disabled while seconds remain, otherwise enables it by phone
        // length.
        updateSendCaptchaBtn(leftCaptchaTime);

        // Success disables the return button, which makes onKeyDown ignore back. The spinner stays
        // visible until the relogin runs after 2000 ms.
        if (result == 0) {
            ((TextView)findViewById(R.id.tv_bind_tips)).setText("註冊帳號成功,即將重新登入..");
            findViewById(R.id.actionbar_return).setEnabled(false);
            getCustomActionBarTitleView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String account = phoneEdit_.getText().toString();
                    String pwd = psdEdit_.getText().toString();
                    LoginController.getInstance().reloginByAccount(getBaseContext(),account,pwd);
                }
            },2000);
        } else {
            findViewById(R.id.bind_loading).setVisibility(View.GONE);
            // The tip text comes from TipHelper.getRegisterTip for the result code.
            TipHelper.showShort(TipHelper.getRegisterTip(result), Gravity.CENTER);
        }
    }

    @Override
    public void onBindFinished(int result) {

    }

    private Handler handler_ = new Handler();
    /**
     * Works like the phone-binding countdown: from 60 it shows 59 down to 1. At 0 it resets the
     * label, enables the button by phone length, and sets -1 without reposting.
     */
    private Runnable runnable_ = new Runnable() {
        @Override
        public void run() {
            updateSendCaptchaBtn(--leftCaptchaTime);
            if (leftCaptchaTime <= 0) {
                leftCaptchaTime = -1;
            } else {
                handler_.postDelayed(this, 1000);
            }

        }
    };

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen only while actionbar_return is enabled, which stops being true
        // after a successful registration.
        boolean bCanFinish = findViewById(R.id.actionbar_return).isEnabled();

        if (bCanFinish && keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

}
