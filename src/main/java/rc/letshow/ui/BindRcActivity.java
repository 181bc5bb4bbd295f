/*
 * Links an existing account to the current session by account name and password, and can be used
 * before login. The bind request goes to LoginController, and its result comes back as an
 * EventData on the EventBus. The activity registers for those events when its layout is set and
 * unregisters in onActivityDestroy. On success it disables the return button, which also blocks
 * the back key, and after two seconds logs in again with the same credentials. On failure it hides
 * the spinner and shows a tip with the error code.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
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

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import rc.letshow.R;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.task.TaskManager;
import rc.letshow.controller.LoginController;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.dialog.AlertLoadingDialog;
import rc.letshow.util.TipHelper;

public class BindRcActivity extends CustomActionBarActivity implements TextWatcher {
    private Button bindBtn_;
    private EditText phoneEdit_;
    private EditText psdEdit_;
    public static final  String ACTION_BY_VISITOR   = "ACTION_BY_VISITOR";
    public static final  String ACTION_SHOW_LOADING = "ACTION_SHOW_LOADING";
    public AlertLoadingDialog progressDialog;
    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bind_rc);
        // isNeedLogin returns false, so BaseActivity never takes its restart path here.
        // onActivityDestroy therefore always runs, and this registration is always undone.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onActivityDestroy() {
        EventBus.getDefault().unregister(this);
        // Also drops the pending bind task, by its TaskConst name, when the screen is destroyed.
        TaskManager.getInstance().delTask(TaskConst.RB_BIND_RC);
        super.onActivityDestroy();
    }

    @Override
    protected void onAfterSetContentView(Bundle savedInstanceState) {
        getCustomActionBarTitleView().setText(R.string.bind_rc);
        bindBtn_ = (Button) findViewById(R.id.btn_bind);
        phoneEdit_ = (EditText) findViewById(R.id.phone);
        psdEdit_ = (EditText) findViewById(R.id.password);

        phoneEdit_.addTextChangedListener(this);
        psdEdit_.addTextChangedListener(this);
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routes to onRegister, which opens BindRegisterRcActivity.
                onRegister(findViewById(R.id.register));
            }
        });

        updateBindBtn();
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


    private void updateBindBtn() {
        // Needs a non-empty account and a password of at least 6 characters.
        bindBtn_.setEnabled(phoneEdit_.getText().length() > 0 &&
                psdEdit_.getText().length() >= 6);
    }


    public void onRegister(View v) {

        Intent intent = new Intent(this, BindRegisterRcActivity.class);
        startActivity(intent);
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

    public void onBindRC(View v) {
        String account = phoneEdit_.getText().toString();
        String pwd = psdEdit_.getText().toString();
        // The spinner stays visible until a failed result hides it; on success it stays up through
        // the relogin.
        findViewById(R.id.bind_loading).setVisibility(View.VISIBLE);
        LoginController.getInstance().fbBindRc(account, pwd);
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    /**
     * EventBus delivers every EventData here on the main thread. Only B_FB_BIND_RC is handled, and
     * other types fall through untouched.
     */
    public void onEventMainThread(EventData eventData) {
        if (ShowEvent.B_FB_BIND_RC == eventData.type) {
            JSONObject jsonObject = (JSONObject) eventData.data;
            // Defaults to -1 when the payload is null or has no result, so a missing field counts
            // as a failure.
            int errCode = -1;
            if(jsonObject != null && jsonObject.has("result")) {
                errCode = jsonObject.optInt("result");
            }
            if(errCode == 0) {
                ((TextView)findViewById(R.id.tv_bind_tips)).setText(getString(R.string.bind_rc_success_goto_login));
                // Disabling this button makes onKeyDown ignore the back key during the two-second
                // wait.
                findViewById(R.id.actionbar_return).setEnabled(false);
                getCustomActionBarTitleView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String account = phoneEdit_.getText().toString();
                        String pwd = psdEdit_.getText().toString();
                        // The fields are read when the delay ends, not when the result arrived.
                        LoginController.getInstance().reloginByAccount(getBaseContext(),account,pwd);
                    }
                },2000);
            } else {
                findViewById(R.id.bind_loading).setVisibility(View.GONE);
                // The message joins the tip for the code with the code itself, e.g. errCode 3
                // gives the tip text followed by (code:3).
                TipHelper.showShort(getString(TipHelper.getBindRcTip(errCode)) + "(code:" + errCode + ")", Gravity.CENTER);
            }

        }
    }


    /**
     * Back key closes the screen unless the return button is disabled.
     *
     * @param keyCode
     * @param event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bCanFinish = findViewById(R.id.actionbar_return).isEnabled();
        if (bCanFinish && keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }


}
