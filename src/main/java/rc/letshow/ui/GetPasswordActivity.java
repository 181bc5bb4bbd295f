/*
 * Resets an account password in two server steps driven by the screen's buttons. onSendCaptcha
 * starts a 60-second countdown on handler_ and calls getCode, which posts a verify-code request
 * and, on success, fills the captcha field. onGetPassword locks the inputs and calls
 * doGetPassword, which posts the reset request and hands its result to onGetPasswordFinished.
 * leftCaptchaTime is shared by the countdown runnable, the phone watcher and the result handlers,
 * and it decides whether the send-code button may be enabled. Text watchers keep the submit button
 * enabled only while the phone, password and code fields meet their length rules.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.http.HttpJsonResponse;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.Utils;
import rc.letshow.controller.RegisterController;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.dialog.AlertLoadingDialog;
import rc.letshow.util.Alert;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

// 這是找回密码Activity
public class GetPasswordActivity extends CustomActionBarActivity implements TextWatcher {
    private Button		registerBtn_;
    private EditText 	phoneEdit_;
    private EditText 	psdEdit_;
    private EditText	captchaEdit_;
    private TextView	sendCaptchaBtn_;
    private RegisterController controller_;
    private AlertLoadingDialog loadingDialog;
    /**
     * Seconds left before another code may be requested; -1 means no countdown is running.
     * onSendCaptcha sets it to CAPTCHA_INTERVAL and runnable_ counts it down.
     */
    private int leftCaptchaTime = -1;
    private Handler handler_ = new Handler();
    private static final int CAPTCHA_INTERVAL = 60;  //获取Captcha要求的时间间隔(单位秒)
    /**
     * Ticks once a second. Starting from 60, the label shows 59 after the first second, and so on.
     * At 0 the label is reset and the value goes back to -1, so the phone watcher may re-enable
     * the button. It reposts itself only while time remains.
     */
    private Runnable runnable_ = new Runnable() {
        @Override
        public void run() {
            leftCaptchaTime--;
            GetPasswordActivity.this.updateSendCaptchaBtn(leftCaptchaTime);
            if (leftCaptchaTime <= 0) {
                leftCaptchaTime = -1;
            } else {
                handler_.postDelayed(this, 1000);
            }
        }
    };

    private static final String  CAPT_QUEST = "點擊獲取手機驗證碼";
    private static final String REG_QUEST = "點擊註冊按鈕";

    @Override
    protected void onSetContentView( Bundle savedInstanceState ) {
        setContentView( R.layout.activity_get_password );
    }

    @Override
    protected void onAfterSetContentView( Bundle savedInstanceState ) {
        getCustomActionBarTitleView().setText( R.string.reset_password );
        registerBtn_ 	= (Button) findViewById( R.id.register );
        phoneEdit_ 		= (EditText) findViewById( R.id.phone );
        psdEdit_ 		= (EditText) findViewById( R.id.password );
        captchaEdit_ 	= (EditText) findViewById( R.id.captcha );
        sendCaptchaBtn_ = (TextView) findViewById( R.id.send_captcha );

        phoneEdit_.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateRegisterBtn();
                // The send-code button needs exactly 10 phone characters and no running countdown.
                // Without the leftCaptchaTime check, an edit to the phone field during a countdown
                // would re-enable it.
                sendCaptchaBtn_.setEnabled(phoneEdit_.getText().length() == 10 && leftCaptchaTime < 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        psdEdit_.addTextChangedListener( this );
        captchaEdit_.addTextChangedListener( this );

        // Applies the length rules once so the submit button starts in the right state. The
        // send-code button starts disabled until the phone watcher sees 10 characters.
        updateRegisterBtn();
        sendCaptchaBtn_.setEnabled( false );
    }

    @Override
    protected void onActivityDestroy() {
        // Removes the tasks queued under ids 4051 and 4052 from TaskManager before the base class
        // teardown runs.
        TaskManager.getInstance().delTask( 4051 );
        TaskManager.getInstance().delTask( 4052 );
        super.onActivityDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();

        if ( id == R.id.action_settings ) {
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    //PGetPassword
    public void onGetPassword( View v ) {
        // Inputs stay disabled while the request is pending; onGetPasswordFinished turns them back
        // on whatever the result.
        phoneEdit_.setEnabled( false );
        psdEdit_.setEnabled( false );
        captchaEdit_.setEnabled( false );
        sendCaptchaBtn_.setEnabled( false );
        doGetPassword( phoneEdit_.getText().toString(),
                psdEdit_.getText().toString(),
                captchaEdit_.getText().toString() );
    }

    /**
     * Builds the reset request as a parameter string via HttpUtil.addParam, base64-encodes it and
     * queues it on TaskManager together with the URL ending in param=. Both the password and the
     * verify code go through Utils.authCrypto with the verify code as the third argument. areaCode
     * is always the fixed string 886.
     */
    public void doGetPassword( String phoneNum, String password, String verifyCode ) {
        showLoading( true );
        TokenInfo tokenInfo = AppData.getInstance().getClientData().tokenInfo;
        String paramStr = "";
        paramStr = HttpUtil.addParam( paramStr, "cmd", "PGetPassword" );
        paramStr = HttpUtil.addParam( paramStr, "phoneNum", phoneNum );
        paramStr = HttpUtil.addParam( paramStr, "password", Utils.authCrypto( password, true, verifyCode, 0 ) );
        paramStr = HttpUtil.addParam( paramStr, "verifyCode", Utils.authCrypto( verifyCode, true, verifyCode, 0 ) );
        paramStr = HttpUtil.addParam( paramStr, "areaCode", "886" );
        // A fresh random value for each request, sent as r.
        double random = Math.random();
        paramStr = HttpUtil.addParam( paramStr, "r", "" + random );
        paramStr = HttpUtil.base64Encode( paramStr );
        HttpJsonTask task = new HttpJsonTask( TaskConst.RESET_PASSWORD, "https://api.example/mobile_api.php?param=", "POST", paramStr );

        task.setHandler( new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse( int taskName, int retCode, JSONObject object ) {
                // -1 stands for a missing response or one without a result field.
                // onGetPasswordFinished treats it as a failure and shows it as code -1.
                int result = -1;
                if( object != null && object.has( "result" ) ) {
                    result = object.optInt( "result" );
                }
                onGetPasswordFinished( result );
            }
        } );
        TaskManager.getInstance().addTask( task );
    }

    /**
     * The countdown starts and the phone field locks before the request is sent.
     * updateSendCaptchaBtn(60) disables the button, so a second tap cannot request another code
     * for 60 seconds.
     */
    public void onSendCaptcha( View v ) {
        phoneEdit_.setEnabled( false );
        leftCaptchaTime = CAPTCHA_INTERVAL;
        updateSendCaptchaBtn( leftCaptchaTime );
        handler_.postDelayed( runnable_, 1000 );
        getCode( phoneEdit_.getText().toString() );
    }


    public void getCode( String phoneNum ) {
        String paramStr = "";
        paramStr = HttpUtil.addParam( paramStr, "cmd", "PGetPasswordVerifyCode" );
        paramStr = HttpUtil.addParam( paramStr, "phoneNum", phoneNum );
        paramStr = HttpUtil.addParam( paramStr, "areaCode", "886" );
        double random = Math.random();
        paramStr = HttpUtil.addParam( paramStr, "r", "" + random );
        // The same random value feeds both r and makeAuth, so the auth value matches the r this
        // request carries.
        paramStr = HttpUtil.addParam( paramStr, "auth", RegisterController.makeAuth(phoneNum, random) );
        paramStr = HttpUtil.base64Encode( paramStr );
        HttpJsonTask task = new HttpJsonTask( TaskConst.GET_PASSWORD_VERIFY, "https://api.example/mobile_api.php?param=", "POST", paramStr );

        task.setHandler( new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse( int taskName, int retCode, JSONObject object ) {
                HttpJsonResponse resp = new HttpJsonResponse( object );
                // On success the code from data (empty if absent) is written into the captcha
                // field, which fires its text watcher; updateRegisterBtn is also called directly.
                if( resp.isSuccess() ) {
                    String verifyCode = resp.getString( "data", "" );
                    setCaptcha( verifyCode );
                    updateRegisterBtn();
                } else {
                    // On failure the phone field is re-enabled and, unless the result is 0 or
                    // 1027, the countdown stops. A long tip is then shown with the numeric code
                    // appended.
                    onGetCaptcha(resp.result);
                    // check if error code in message string ID list
                    TipHelper.showLong(getString(TipHelper.getVerifyCodeTip(resp.result)) + "(code:" + resp.result + ")", Gravity.CENTER );
                }
            }
        } );
        TaskManager.getInstance().addTask( task );
    }

    /**
     * true opens a non-cancelable loading dialog and keeps it in loadingDialog. false dismisses it
     * if present and clears the field, so a second false call does nothing.
     */
    public void showLoading( boolean bShow ) {
        if( bShow ) {
            loadingDialog = Alert.showNoCancelableLoading( this, getString( R.string.reset_password_loading ), null );
        } else {
            if( loadingDialog != null ) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    private void updateRegisterBtn() {
        // The submit button needs exactly 10 phone characters, at least 6 for the password and at
        // least 5 for the code; for example, a 4-character code keeps it disabled.
        if( phoneEdit_.getText().length() == 10 &&
                psdEdit_.getText().length() >= 6 &&
                captchaEdit_.getText().length() >= 5 ) {
            registerBtn_.setEnabled( true );
        } else {
            registerBtn_.setEnabled( false );
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateRegisterBtn();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
    @Override
    public void afterTextChanged(Editable s) {

    }

    // leftTime 为0时，为初始状态
    private void updateSendCaptchaBtn( int leftTime ) {
        // With leftTime above 0 the label reads the resend text plus the count in brackets, for
        // example (42), and the button is disabled. With 0 or -1 the plain label returns and the
        // button is enabled only for a 10-character phone number.
        if( leftTime > 0 ) {
            sendCaptchaBtn_.setText( getResources().getText( R.string.resend_captcha ) + "(" + String.valueOf( leftTime ) + ")" );
            sendCaptchaBtn_.setEnabled( false );
        } else {
            sendCaptchaBtn_.setText( R.string.resend_captcha );
            sendCaptchaBtn_.setEnabled( phoneEdit_.getText().length() == 10 );
        }
    }

    public void onGetCaptcha(int result) {
        phoneEdit_.setEnabled(true);
        // Results 0 and 1027 leave the countdown running. Any other result ends it at once so the
        // user can ask for a new code.
        if (result != 0 && result != 1027 ) {
            updateSendCaptchaBtn( 0 );
            leftCaptchaTime = -1;
        }
    }

    public void setCaptcha(String captcha) {
        captchaEdit_.setText(captcha);
    }

    /**
     * Restores inputs and buttons before showing the outcome. Passing the current leftCaptchaTime
     * keeps the countdown label if one is still running; otherwise send-code is re-enabled for a
     * 10-character number.
     */
    public void onGetPasswordFinished(  int result ) {
        showLoading( false );
        updateRegisterBtn();
        phoneEdit_.setEnabled( true );
        psdEdit_.setEnabled( true );
        captchaEdit_.setEnabled( true );
        updateSendCaptchaBtn( leftCaptchaTime );
        // 0 means success: an alert is shown whose button finishes this activity. Any other value,
        // including -1 from a missing result, gets a short tip with the code appended.
        if (result == 0){
                String tips = getString( R.string.tips_reset_password_success);
                Alert.show( GetPasswordActivity.this, "提示", tips, "立即登入",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GetPasswordActivity.this.finish();
                            }
                        });
        } else {
            // check if error code in message string ID list
            TipHelper.showShort(getString(TipHelper.getResetPasswordTip(result)) + "(code:" + result + ")", Gravity.CENTER );
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes here only when the action bar return view is enabled. The key is passed to
        // the base class either way.
        boolean bCanFinish = findViewById( R.id.actionbar_return ).isEnabled();
        if( bCanFinish && keyCode == KeyEvent.KEYCODE_BACK ){
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }
}
