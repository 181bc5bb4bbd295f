/*
 * Drives phone sign-up and phone binding by sending verify-code, register and bind requests as
 * HttpJsonTask POSTs through TaskManager, then routing the responses back by task id. Each request
 * is a parameter string built with HttpUtil.addParam, tagged with a random r value and
 * Base64-encoded as a whole. Verify-code requests also arm a 5-second timeout on handler, which
 * reports a failed request if the task is still pending. The isRegistering and isBinding flags
 * decide whether a late register or bind response is still wanted. Results reach the screen
 * through RegisterCallback, toast tips and a loading view in the current activity.
 */
package rc.letshow.controller;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.LifeCycle;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.Task;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.Utils;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.R;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

public class RegisterController extends BaseController implements HttpJsonTask.HttpResponseHandler {
    public static final String TAG = "RegisterController";

    /**
     * Set when a register request goes out. onRegister acts only while this is true, so
     * cancelRegister causes a late response to be ignored.
     */
    private boolean isRegistering = false;
    private boolean isBinding = false;
    private Button okBtn;
    private Button codeBtn;
    /**
     * Cleared by gc; the response handlers call it without a null check.
     */
    private RegisterCallback mCallback;

    public interface RegisterCallback {
        void onGetCaptcha(int retCode);
        void onRegisterFinished(int retCode);
        void onBindFinished(int retCode);
        void setCaptcha(String captcha);
    }

    public RegisterController(RegisterCallback cb) {
        LifeCycle.Track(TAG, this);
        this.mCallback = cb;
    }

    @Override
    public void onHttpTaskResponse(int taskName, int retCode, JSONObject object) {
        // Both getCode overloads use the GET_CHECK_CODE id, so responses to bind-mode code
        // requests also land in onGetVerifyCode.
        if (TaskConst.GET_CHECK_CODE == taskName) {
            onGetVerifyCode(object);
        } else if (TaskConst.REGISTER == taskName) {
            onRegister(object);
        } else if (TaskConst.BIND_MOBILE == taskName) {
            onBind(object);
        }
    }

    public boolean isRegistering() {
        return isRegistering;
    }

    public void cancelRegister() {
        isRegistering = false;
        showLoading(false);
    }

    public boolean isBinding() {
        return isBinding;
    }

    public void cancelBind() {
        isBinding = false;
        showLoading(false);
    }

    public void getCode(String phoneNum) {
        String url = "https://liveapp.example/mobile_api.php?param=";
        String params = "";
        params = HttpUtil.addParam(params, "cmd", "PGetPhoneVerifyCode");
        params = HttpUtil.addParam(params, "phoneNum", phoneNum);
        params = HttpUtil.addParam(params, "areaCode", "886");
        double rand = Math.random();
        params = HttpUtil.addParam(params, "r", rand + "");
        // auth is the MD5 of the phone number and the same r value sent alongside it, so both must
        // come from a single Math.random call.
        String auth = makeAuth(phoneNum, rand);
        params = HttpUtil.addParam(params, "auth", auth);
        params = HttpUtil.base64Encode(params);
        HttpJsonTask jsonTask = new HttpJsonTask(TaskConst.GET_CHECK_CODE, url, "POST", params);
        jsonTask.setHandler(this);
        TaskManager.getInstance().addTask(jsonTask);
        // If no response removes this runnable within 5 seconds, checkGetVerifyCodeTimeout drops
        // the task and reports a timeout.
        handler.postDelayed(checkGetVerifyCodeTimeout, 5 * 1000);
    }
    /**
     * 
     * @param phoneNum
     * @param bind_mode : request the verify code for binding
     */
    public void getCode(String phoneNum, boolean bind_mode) {
    	String url = "https://liveapp.example/mobile_api.php?param=";
        String params = "";
        // Only the cmd differs from the one-argument overload; the auth and the timeout work the
        // same way.
        params = HttpUtil.addParam(params, "cmd", bind_mode ? "PGetPhoneBindVerifyCode" : "PGetPhoneVerifyCode");
        params = HttpUtil.addParam(params, "phoneNum", phoneNum);
        params = HttpUtil.addParam(params, "areaCode", "886");
        double rand = Math.random();
        params = HttpUtil.addParam(params, "r", rand + "");
        String auth = makeAuth(phoneNum, rand);
        params = HttpUtil.addParam(params, "auth", auth);
        params = HttpUtil.base64Encode(params);
        HttpJsonTask jsonTask = new HttpJsonTask(TaskConst.GET_CHECK_CODE, url, "POST", params);
        jsonTask.setHandler(this);
        TaskManager.getInstance().addTask(jsonTask);
        handler.postDelayed(checkGetVerifyCodeTimeout, 5 * 1000);
    }

    public void register(String phoneNum, String password, String verifyCode) {
        isRegistering = true;
        showLoading(true);
        String url = "https://liveapp.example/mobile_api.php?param=";
        String params = "";
        params = HttpUtil.addParam(params, "cmd", "PRegister");
        params = HttpUtil.addParam(params, "phoneNum", phoneNum);
        // The password and the verify code are both passed through Utils.authCrypto, keyed by the
        // verify code. Unlike getCode, this request adds no auth parameter.
        params = HttpUtil.addParam(params, "password", Utils.authCrypto(password, true, verifyCode, 0));
        params = HttpUtil.addParam(params, "verifyCode", Utils.authCrypto(verifyCode, true, verifyCode, 0));
        params = HttpUtil.addParam(params, "areaCode", "886");
        double rand = Math.random();
        // r is appended last, and the whole string is Base64-encoded in one step.
        params = HttpUtil.base64Encode(HttpUtil.addParam(params, "r", rand + ""));
        HttpJsonTask jsonTask = new HttpJsonTask(TaskConst.REGISTER, url, "POST", params);
        jsonTask.setHandler(this);
        TaskManager.getInstance().addTask(jsonTask);
    }

    public void bind(String phoneNum, String password, String verifyCode) {
        TokenInfo tInfo = AppData.getInstance().getClientData().tokenInfo;
        // Without token info, the method returns before the flag or loading view is touched, and
        // no callback fires.
        if (tInfo == null)
            return;
        isBinding = true;
        showLoading(true);
        String url = "https://liveapp.example/mobile_api.php?param=";
        String params = "";
        params = HttpUtil.addParam(params, "cmd", "PPlatformBind");
        params = HttpUtil.addParam(params, "token", "" + tInfo.token);
        params = HttpUtil.addParam(params, "uid", "" + tInfo.uid);
        params = HttpUtil.addParam(params, "type", "" + tInfo.type);
        params = HttpUtil.addParam(params, "kind", "" + tInfo.kind);
        params = HttpUtil.addParam(params, "platform", "mn");
        params = HttpUtil.addParam(params, "phoneNum", phoneNum);
        // The verify code is not passed through authCrypto here, unlike in register.
        params = HttpUtil.addParam(params, "verifyCode", verifyCode);
        params = HttpUtil.addParam(params, "areaCode", "886");
        double rand = Math.random();
        params = HttpUtil.base64Encode(HttpUtil.addParam(params, "r", rand + ""));
        HttpJsonTask jsonTask = new HttpJsonTask(TaskConst.BIND_MOBILE, url, "POST", params);
        jsonTask.setHandler(this);
        TaskManager.getInstance().addTask(jsonTask);
    }

    public void gc() {
        LifeCycle.UnTrack(this);
        // The timeout runnable and the pending tasks are removed before mCallback is nulled,
        // because both paths end in callback calls.
        handler.removeCallbacks(checkGetVerifyCodeTimeout);
        TaskManager.getInstance().delTask(TaskConst.GET_CHECK_CODE);
        TaskManager.getInstance().delTask(TaskConst.REGISTER);
        TaskManager.getInstance().delTask(TaskConst.BIND_MOBILE);
        mCallback = null;
    }

    private void onGetVerifyCode(JSONObject object) {
        // Every outcome, including a timeout that passes null, cancels the pending timeout first.
        handler.removeCallbacks(checkGetVerifyCodeTimeout);
        // retCode stays -1 for a null object, while a body without a result field reads as 1.
        int retCode = -1;
        String captcha = "";
        if(object != null) {
	        retCode = object.optInt("result", 1);
	        captcha = object.optString("data");
        }
        mCallback.setCaptcha(captcha);
        mCallback.onGetCaptcha(retCode);
        // A negative code shows the timeout tip and 1 shows the server-error tip. Codes above 1,
        // except 1027, show a code-specific text with the code appended; for example, 2 becomes
        // "<text>(code:2)". Codes 0 and 1027 show nothing.
        if (retCode < 0) {
            TipHelper.showShort(R.string.tip_request_timeout, Gravity.CENTER);
        } else if (retCode == 1) {
            TipHelper.showShort(R.string.tip_server_error_retry, Gravity.CENTER);
        } else if (retCode > 1 && retCode != 1027) {
            // code 1027 shows no tip
        	String tips = ActivityManager.getInstance().currentActivity().getString(TipHelper.getVerifyCodeTip(retCode));
            TipHelper.showShort(tips + "(code:" + retCode + ")", Gravity.CENTER);
        }
    }

    private void onRegister(JSONObject object) {
        // The flag is cleared just below, so responses after cancelRegister and duplicates after
        // the first one are dropped.
        if (!isRegistering) {
            return;
        }
        isRegistering = false;
        showLoading(false);
        if (object == null) {
            TipHelper.showShort(R.string.network_bad_tip, Gravity.CENTER);
            mCallback.onRegisterFinished(-1);
        } else {
            int retCode = object.optInt("result", -1);
            if (retCode == 0) {
                TipHelper.showLong(R.string.register_success_goto_login, Gravity.CENTER);
                // A missing "data" object throws JSONException, which is caught. In that case the
                // uid and token are not stored, yet the callback still receives 0.
                try {
                    long uid = object.getJSONObject("data").optLong("uid");
                    String token = object.getJSONObject("data").optString("token");
                    UserInfoManager.getInstance().setMyUid(uid);
                    TokenInfo tokenInfo = WidgetApp.getInstance().getApiCore().getLoginApi().getTokenInfo();
                    // The new uid and token are written into the TokenInfo instance held by the
                    // login API.
                    tokenInfo .uid = uid;
                    tokenInfo .token = token;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                TipHelper.showShort(TipHelper.getRegisterTip(retCode), Gravity.CENTER);
            }
            // Called for every non-null body, success or failure, with the server result, or -1 if
            // the result is absent.
            mCallback.onRegisterFinished(retCode);
        }
    }

    private void onBind(JSONObject object) {
        if (!isBinding) {
            return;
        }
        showLoading(false);
        // A null body is reported as -1 together with the bad-network tip.
        if (object == null) {
            TipHelper.showShort(R.string.network_bad_tip, Gravity.CENTER);
            mCallback.onBindFinished(-1);

        } else {
            int retCode = object.optInt("result", -1);
            if (0 == retCode) {
                TipHelper.showShort(R.string.bind_mobile_success, Gravity.CENTER);

            } else {
                TipHelper.showShort(TipHelper.getBindPhoneTip(retCode), Gravity.CENTER);
            }
            mCallback.onBindFinished(retCode);
        }
    }

    /**
     * Has no message handling of its own; it only runs the delayed timeout runnable on the Looper
     * of the constructing thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private Runnable checkGetVerifyCodeTimeout = new Runnable() {
        @Override
        public void run() {
            // If the lookup finds a pending task, that task is dropped and onGetVerifyCode(null)
            // reports retCode -1 with the timeout tip. If the lookup returns null, nothing is
            // done.
            Task task = TaskManager.getInstance().findTask(4015);
            if (task != null) {
                TaskManager.getInstance().delTask(TaskConst.GET_CHECK_CODE);
                onGetVerifyCode(null);
            }
        }
    };

    /**
     * Hashes "<phone>_<rand>"; for example, phone 123 with rand 0.5 hashes the string "123_0.5".
     */
    public static String makeAuth(String phoneNum, double rand) {
        String code = phoneNum + "_" + rand;
        return Utils.md5hash(code);
    }

    public void showLoading(boolean bShow) {
        // Looks up login_loading in whichever activity is current, and changes nothing if that
        // activity has no such view. Hiding uses INVISIBLE, so the view keeps its layout space.
        View loadingView = ActivityManager.getInstance().currentActivity().findViewById(R.id.login_loading);
        if (loadingView != null) {
            loadingView.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
