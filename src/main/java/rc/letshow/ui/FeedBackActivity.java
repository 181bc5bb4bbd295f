/*
 * Feedback composer: loads a draft saved earlier in Configure, sends the text to the server
 * through ExceptionLogUtil with this activity as the response handler, and, when the user leaves
 * with unsent text, asks whether to keep it as a draft. The activity is the click listener for the
 * title buttons, the text field and the confirm and cancel buttons, so onClick dispatches on view
 * id. A blocking loading dialog covers the send. mSended marks a successful upload, so closing
 * afterwards no longer prompts.
 */
package rc.letshow.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import rc.letshow.Configure;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.dialog.AlertLoadingDialog;
import rc.letshow.util.Alert;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.TipHelper;

public class FeedBackActivity extends BaseActivity implements
        View.OnClickListener, HttpJsonTask.HttpResponseHandler {

    private Button mSendButton;
    private EditText mFeedbackField;

    private AlertDialog mSaveDialog;
    private AlertLoadingDialog mSendingDialog;

    /**
     * Set true only on a success reply; after that, hasUnSendContent returns false even if text
     * remains.
     */
    private boolean mSended = false;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreate(savedInstanceState);

        setContentView(R.layout.activity_feed_back);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.feed_back_title);
        initView();
    }

    private void initView() {
        findViewById(R.id.btn_title_left).setOnClickListener(this);

        mFeedbackField = (EditText) findViewById(R.id.feedback);
        mFeedbackField.setOnClickListener(this);
        String feedback = Configure.ins().getTempFeedbackSaved();
        mFeedbackField.setText(feedback);

        mSendButton = (Button) findViewById(R.id.btn_title_right);
        mSendButton.setVisibility(View.VISIBLE);
        mSendButton.setText(R.string.send);
        mSendButton.setBackgroundResource(R.drawable.title_bar_button_bg);
        // The cast assumes the title button sits in a LinearLayout; it is stretched to the bar's
        // height with no right margin.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mSendButton.getLayoutParams();
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        params.rightMargin = 0;
        mSendButton.setLayoutParams(params);
        mSendButton.setOnClickListener(this);

        inputMethodAction(true);
    }

    private void inputMethodAction(boolean isShow) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isShow) {
            mFeedbackField.requestFocus();
            // SHOW_FORCED opens the keyboard as soon as the screen appears, with the focus already
            // on the text field.
            manager.showSoftInput(mFeedbackField, InputMethodManager.SHOW_FORCED);
        } else {
            manager.hideSoftInputFromWindow(mFeedbackField.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Unsent text opens the save dialog instead of leaving; otherwise the keyboard is hidden
        // before the normal back handling.
        if (hasUnSendContent()) {
            showSaveDialog();
        } else {
            inputMethodAction(false);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with a pending draft is consumed here (returns true) after opening the save dialog;
        // every other key goes to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (hasUnSendContent()) {
                    showSaveDialog();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_title_left:
            onBackPressed();
            break;
        case R.id.btn_title_right:
            sendFeedBack();
            break;
        case R.id.feedback:
            inputMethodAction(true);
            break;
        // Cancel discards the draft and confirm stores it; both then close the screen through
        // hideSaveDialog.
        case R.id.btn_cancel:
            clearFeedBack();
            break;
        case R.id.btn_confirm:
            saveFeedBack();
            break;
        }
    }

    @Override
    protected void onActivityDestroy() {
        TaskManager.getInstance().delTask(TaskConst.UPLOAD_FEEDBACK_RESULT);
        super.onActivityDestroy();
    }

    @Override
    public void onHttpTaskResponse(int taskName, int retCode, JSONObject jsonObject) {
        // Replies under any other task id are ignored.
        if (TaskConst.UPLOAD_FEEDBACK_RESULT == taskName) {
            onPostFeedBack(jsonObject);
        }
    }

    private boolean hasUnSendContent() {
        if (!mSended) {
            if (!TextUtils.isEmpty(mFeedbackField.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    private void showSaveDialog() {
        // A new dialog is built only when none exists or the last one is not visible, so repeated
        // back presses do not stack dialogs.
        if (mSaveDialog == null || !mSaveDialog.isVisible()) {
            mSaveDialog = Alert.show(this, getString(R.string.app_name),
                    getString(R.string.save_feed_back),
                    getString(R.string.conform),
                    getString(R.string.cancel),
                    this, this);
        }
    }

    private void onPostFeedBack(Object response) {
        hideSendingDialog();
        // A null response shows the network error tip; a reply without "result" shows nothing and
        // leaves the screen open.
        if (response == null) {
            TipHelper.showNetErrortip();
        } else {
            JSONObject jsonObject = (JSONObject) response;
            if (jsonObject.has("result")) {
                // 0 means success; any other value, including a non-numeric one read as -1, shows
                // the failure tip and keeps the text.
                int result = jsonObject.optInt("result", -1);
                if (result == 0) {
                    TipHelper.showShort(R.string.send_feedback_succ);
                    // Set before clearFeedBack, so the close that follows does not prompt to save.
                    mSended = true;
                    clearFeedBack();
                    finish();
                } else {
                    TipHelper.showShort(R.string.send_feedback_fail);
                }
            }
        }
    }

    private void sendFeedBack() {
        String content = mFeedbackField.getText().toString();
        if (TextUtils.isEmpty(content)) {
            TipHelper.showShort(R.string.fill_feedback_first);
            return;
        }

        // The loading dialog cannot be cancelled, so the user waits for the reply; onPostFeedBack
        // dismisses it through hideSendingDialog.
        mSendingDialog = Alert.showNoCancelableLoading(this,
                getString(R.string.sending),
                null);
        // This activity is the handler; the reply is acted on only under UPLOAD_FEEDBACK_RESULT.
        ExceptionLogUtil.sendFeedbackToServer(content, this);
    }

    private void saveFeedBack() {
        String content = mFeedbackField.getText().toString();
        Configure.ins().saveTempFeedback(content);
        hideSaveDialog();
    }

    private void clearFeedBack() {
        // Storing an empty string overwrites the draft, so the next visit starts blank.
        Configure.ins().saveTempFeedback("");
        hideSaveDialog();
    }

    private void hideSaveDialog() {
        if (mSaveDialog != null) {
            mSaveDialog.dismiss();
            mSaveDialog = null;
        }
        // Finishes even when no dialog exists, so both saving and clearing end the screen.
        finish();
    }

    private void hideSendingDialog() {
        if (mSendingDialog != null) {
            mSendingDialog.dismiss();
            mSendingDialog = null;
        }
    }
}
