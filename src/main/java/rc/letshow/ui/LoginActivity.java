/*
 * Handles account login. The user types an account and password, prefilled from the last saved
 * values, and LoginController does the actual login, guest login, register and logout work. The
 * activity stays registered on the default EventBus for its lifetime, so it can close the
 * guest-login progress dialog when a B_GET_AUTO_ACCOUNT event arrives. Intent extras can ask it to
 * show LoginController's loading state or to start a guest login right away.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import rc.letshow.Configure;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.utils.PhoneMisc;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.GoogleAnalyticsManager;
import rc.letshow.ui.dialog.AlertLoadingDialog;
import rc.letshow.util.Alert;

public class LoginActivity extends CustomActionBarActivity implements TextWatcher {

    private Button 	loginBtn_;
    private EditText phoneEdit_;
    private EditText psdEdit_;
    public AlertLoadingDialog progressDialog;

    public final static String ACTION_BY_VISITOR = "ACTION_BY_VISITOR";
    public final static String ACTION_SHOW_LOADING = "ACTION_SHOW_LOADING";

    @Override
    protected void onSetContentView( Bundle savedInstanceState ) {
        setContentView( R.layout.activity_login );
        // Registered here and unregistered in onActivityDestroy, so events arrive only while the
        // activity exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onActivityDestroy() {
        EventBus.getDefault().unregister(this);
        super.onActivityDestroy();
    }

    @Override
    protected void onAfterSetContentView( Bundle savedInstanceState ) {
        TextView actionbarTitle =(TextView) findViewById( R.id.actionbar_title );
        actionbarTitle.setText( R.string.login_to );

        loginBtn_ 	= (Button) findViewById( R.id.login );
        phoneEdit_ 	= (EditText) findViewById( R.id.phone );
        // Caps the account field at 100 characters.
        phoneEdit_.setFilters( new InputFilter[]{ new InputFilter.LengthFilter( 100 ) } );
        psdEdit_ 	= (EditText) findViewById( R.id.password );

        // Watchers are added before the saved values are filled in, so the prefill below also runs
        // updateLoginBtn.
        phoneEdit_.addTextChangedListener( this );
        psdEdit_.addTextChangedListener( this );

        String account = Configure.ins().getLastAccount();
        if (!TextUtils.isEmpty(account) ) {
            phoneEdit_.setText(account);
        }

        String psd = Configure.ins().getLastPassword();
        if ( !TextUtils.isEmpty(psd) ) {
            psdEdit_.setText(psd);
        }

        // Covers the case where nothing was prefilled and the watchers never fired.
        updateLoginBtn();

        Intent intent = getIntent();
        boolean bShowLoading = intent.getBooleanExtra( ACTION_SHOW_LOADING, false );
        // ACTION_SHOW_LOADING defaults to false, so without the extra the controller is told to
        // hide loading.
        LoginController.getInstance().showLoading( bShowLoading );

        boolean bByVisitor = intent.getBooleanExtra( ACTION_BY_VISITOR, false );
        // With ACTION_BY_VISITOR set, the guest login starts as if the visitor button had been
        // pressed.
        if( bByVisitor ) {
            //直接按下游客登陆按鈕
            onVisitor( findViewById( R.id.btn_visitor ) );
        }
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

    private void updateLoginBtn() {
        // Login is allowed with any non-empty account and a password of at least 6 characters; for
        // example, a 5-character password keeps the button disabled.
        if( phoneEdit_.getText().length() > 0 && psdEdit_.getText().length() >= 6 ) {
            loginBtn_.setEnabled( true );
        } else {
            loginBtn_.setEnabled( false );
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateLoginBtn();
    }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

    }

    @Override
    public void afterTextChanged( Editable s ) {

    }

    public void onLogin( View v ) {

        String userName = phoneEdit_.getText().toString();
        // The typed name goes through PhoneMisc.addTwPhonePreFix before login, while the password
        // is sent as typed.
        userName = PhoneMisc.addTwPhonePreFix( userName );
        LoginController.getInstance().login( userName, psdEdit_.getText().toString() );
    }

    public void onRegister( View v ) {
        LoginController.getInstance().showRegisterView();
    }

    public void onVisitor( View v ) {
        LoginController.getInstance().startGuestLogin();
        // The user cannot cancel this dialog; it is closed only from onEventMainThread on a
        // B_GET_AUTO_ACCOUNT event.
        progressDialog = Alert.showNoCancelableLoading(this, getString(R.string.generate_visitor_account),null);
        GoogleAnalyticsManager.getInstance().gaSendViewHit(GoogleAnalyticsManager.TrackerName.REG_TRACKER, "遊客登錄");
    }

    /**
     * EventBus calls onEventMainThread on the main thread, so the dialog can be touched here. The
     * dialog is dismissed whatever integer the event data holds.
     */
    public void onEventMainThread(EventData eventData) {
        if (ShowEvent.B_GET_AUTO_ACCOUNT == eventData.type) {
            if ((int) eventData.data == 1) {
                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back during a login in progress calls logout instead of finishing; otherwise the
        // activity finishes. The key still goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if( LoginController.getInstance().isLogining() ) {
                LoginController.getInstance().logout();
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    public void onGetPwd(View v) {
        // Opens the password reset screen on top of this one.
        startActivity(new Intent(this, GetPasswordActivity.class));
    }
}
