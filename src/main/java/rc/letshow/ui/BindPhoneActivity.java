/*
 * Links a phone number to the account with an SMS captcha, driving a RegisterController and
 * receiving its results through the RegisterCallback methods. Two text watchers keep the bind and
 * send-captcha buttons in step with input length. leftCaptchaTime, a Handler and a one-second
 * Runnable together run the resend countdown. onBind sends the phone, the password stored in
 * Configure and the captcha. onBindFinished re-enables input, then either finishes with RESULT_OK
 * or restarts the app when nobody is logged in.
 */
package rc.letshow.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import rc.letshow.AppApplication;
import rc.letshow.Configure;
import rc.letshow.R;
import rc.letshow.controller.RegisterController;
import rc.letshow.manager.UserInfoManager;

public class BindPhoneActivity extends CustomActionBarActivity implements TextWatcher, RegisterController.RegisterCallback {

    private RegisterController controller_;
    private static final int CAPTCHA_INTERVAL = 60;
    private Button bindBtn_;
    private TextView sendCaptchaBtn_;
    private EditText phoneEdit_;
    private EditText captchaEdit_;
    /**
     * Seconds left before a new captcha may be requested. -1 means no countdown is running, and
     * the phone watcher checks for that before enabling the send button.
     */
    private int leftCaptchaTime = -1;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bind_phone);
    }

    @Override
    protected void onAfterSetContentView(Bundle savedInstanceState) {
        getCustomActionBarTitleView().setText(R.string.bind_phone);
        controller_ = new RegisterController(this);
        bindBtn_ = (Button) findViewById(R.id.bind);
        phoneEdit_ = (EditText) findViewById(R.id.phone);
        captchaEdit_ = (EditText) findViewById(R.id.captcha);
        sendCaptchaBtn_ = (TextView) findViewById(R.id.send_captcha);
        phoneEdit_.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                updateBindBtn();
                // Sending needs a phone of exactly 10 characters and no countdown in progress.
                sendCaptchaBtn_.setEnabled(phoneEdit_.getText().length() == 10 &&
                        leftCaptchaTime < 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        captchaEdit_.addTextChangedListener(this);
        updateBindBtn();
        // Starts disabled because the phone field is still empty here.
        sendCaptchaBtn_.setEnabled(false);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu for this screen.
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


    public void onBind(View v) {
        // The inputs stay locked until onBindFinished re-enables them.
        phoneEdit_.setEnabled(false);
        captchaEdit_.setEnabled(false);
        sendCaptchaBtn_.setEnabled(false);
        controller_.bind(phoneEdit_.getText().toString(), Configure.ins().getLastPassword(), captchaEdit_.getText().toString());
    }

    public void onSendCaptcha(View v) {
        phoneEdit_.setEnabled(false);
        // The countdown starts before the request is sent, so a second tap is blocked at once. The
        // first tick runs one second later.
        leftCaptchaTime = CAPTCHA_INTERVAL;
        updateSendCaptchaBtn(leftCaptchaTime);
        handler_.postDelayed(runnable_, 1000);
        controller_.getCode(phoneEdit_.getText().toString(), true);
    }

    private void updateBindBtn() {
        bindBtn_.setEnabled(phoneEdit_.getText().length() == 10 &&
                captchaEdit_.getText().length() >= 5);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        updateBindBtn();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * While leftTime is positive the button stays off and shows the seconds, e.g. 42 gives the
     * resend text followed by (42). At zero or below it shows the plain text and is enabled only
     * for a 10-character phone.
     */
    private void updateSendCaptchaBtn(int leftTime) {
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
        // A nonzero result ends the countdown at once. The tick already scheduled then decrements
        // -1 to -2, takes the else branch, resets to -1 and stops reposting.
        if (result != 0) {
            updateSendCaptchaBtn(0);
            leftCaptchaTime = -1;
        }
    }

    @Override
    public void setCaptcha(String captcha) {
        // Setting the text fires this activity's TextWatcher, so the bind button is re-evaluated.
        captchaEdit_.setText(captcha);
    }

    @Override
    public void onRegisterFinished(int result) {

    }

    @Override
    public void onBindFinished(int result) {
        updateBindBtn();
        phoneEdit_.setEnabled(true);
        captchaEdit_.setEnabled(true);
        // Restores the send button for the current countdown state: disabled while seconds remain,
        // otherwise enabled by phone length.
        updateSendCaptchaBtn(leftCaptchaTime);
        if (result == 0) {

            // With no logged-in user the cached profile is left alone and the app is restarted
            // instead.
            if (AppApplication.getContext().isLogined()) {
                UserInfoManager.getInstance().getMyInfo().setMobileNum(phoneEdit_.getText().toString());
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                AppApplication.getContext().restart(this, null);
            }
        }
    }

    /**
     * Created along with the activity, so the countdown posts to the main thread's Looper.
     */
    private Handler handler_ = new Handler();
    private Runnable runnable_ = new Runnable() {
        @Override
        public void run() {
            // Traced from 60, ticks show 59 down to 1. The tick that reaches 0 resets the label,
            // enables the button if the phone is valid, and sets -1 without reposting.
            updateSendCaptchaBtn(--leftCaptchaTime);
            if (leftCaptchaTime <= 0) {
                leftCaptchaTime = -1;
            } else {
                handler_.postDelayed(this, 1000);
            }

        }
    };


    /**
     * Back key cancels a running bind, otherwise closes with RESULT_CANCELED.
     *
     * @param keyCode
     * @param event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (controller_.isBinding()) {
                controller_.cancelBind();
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }


}
