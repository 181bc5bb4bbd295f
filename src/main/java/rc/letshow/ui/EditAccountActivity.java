/*
 * Lets the user replace their account name: a text watcher enables the done button only for 6 to
 * 20 characters, and a click sends a reset-account request through the task manager. The response
 * handler then updates the cached profile and the saved login. While a request is in flight, the
 * input is disabled, the button is swapped for a progress bar, and the back key no longer closes
 * the screen. Destroying the activity removes the task registered under the reset-account id.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

public class EditAccountActivity extends BaseActivity {
    /**
     * Read both when sending and after the reply; it stays disabled in between, so both reads see
     * the same text.
     */
    private EditText accountEdit_;
    private Button btn_done;
    private ProgressBar pb_loading;

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_account);

        accountEdit_ = (EditText) findViewById(R.id.et_account_input);
        btn_done = (Button) findViewById(R.id.btn_done);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);

        accountEdit_.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // account must be 6 to 20 characters long
                int len;
                len = accountEdit_.getText().length();
                // Length comes from the field: "abcde" (5) keeps the button disabled, "abcdef" (6)
                // enables it, and 21 characters disable it again.
                btn_done.setEnabled(len >= 6 && len <= 20);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onActivityDestroy() {
        // Removes any task still queued under the reset-account id, whose handler calls back into
        // this activity's views.
        TaskManager.getInstance().delTask(TaskConst.RESET_ACCOUNT);
        super.onActivityDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    public void onEditAccount(View v){
        // Re-enabled in onEditFinished on both success and failure.
        accountEdit_.setEnabled(false);
        doEditAccount(accountEdit_.getText().toString());
    }

    public void doEditAccount(String account){
        showLoading(true);
        // tokenInfo is dereferenced without a check, so this needs client data that already holds
        // token info.
        TokenInfo ti =  AppData.getInstance().getClientData().tokenInfo;
        String param = "";
        param = HttpUtil.addParam(param, "cmd", "PResetAccount");
        param = HttpUtil.addParam(param, "fbToken", AppData.getInstance().getClientData().fbToken);
        param = HttpUtil.addParam(param, "uid", "" + ti.uid);
        param = HttpUtil.addParam(param, "token", ti.token);
        param = HttpUtil.addParam(param, "type", "" + ti.type);
        param = HttpUtil.addParam(param, "kind", "" + ti.kind);
        param = HttpUtil.addParam(param, "new_account", account);
        // The random value makes every encoded payload different, even for the same account.
        double r = Math.random();
        param = HttpUtil.addParam(param, "r", r + "");
        // The whole query string is Base64-encoded, not each value, and sent as the single param
        // value.
        param = HttpUtil.base64Encode(param);

        HttpJsonTask task = new HttpJsonTask(TaskConst.RESET_ACCOUNT,
                "https://liveapp.example/mobile_api.php?param=",
                "POST",
                param
        );
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskName, int retCode, JSONObject resp) {
                // -1 stands for no reply or a reply without "result"; only 0 counts as success in
                // onEditFinished, and any other code is turned into a tip text.
                int result = -1;
                if (resp != null && resp.has("result"))
                    result = resp.optInt("result");
                EditAccountActivity.this.onEditFinished(result);
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    public void showLoading(boolean bShow){
        btn_done.setVisibility(bShow ? View.GONE : View.VISIBLE);
        pb_loading.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    public void onEditFinished(int result){
        accountEdit_.setEnabled(true);
        showLoading(false);
        if (result == 0){
            // Reads the field instead of taking the account as an argument, relying on it having
            // been disabled while the request ran.
            String new_account = accountEdit_.getText().toString();

            //ok
            PersonInfo pi = UserInfoManager.getInstance().getMyInfo();
            if (pi != null) {
                pi.setAccount(new_account);
                pi.setAccountTemp(false);
            }
            // Keeps the stored password and replaces only the account name.
            Configure.ins().saveLastAccount(new_account, Configure.ins().getLastPassword());
            finish();
            TipHelper.showShort(R.string.tips_reset_account_success);
        } else {
            //fail
            TipHelper.showShort(TipHelper.getResetAccountTip(result));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // pb_loading is visible only between showLoading(true) and onEditFinished, so back closes
        // the screen only when no request is pending; the event still reaches super in every case.
        if (findViewById(R.id.pb_loading).getVisibility() == View.GONE) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }
}
