/*
 * Turns result codes into user-facing messages and shows them as toasts built from a custom
 * layout, plus one alert dialog and a singer-summary toast. Each showShort and showLong call
 * cancels the toast kept in the shared static field, then builds a new one through makeText and
 * stores it, so only one such toast is tracked at a time. Channel-join and login codes go through
 * getTxtByCode and then into showShort. The get*Tip methods only return string resource IDs, which
 * callers then display. showSingerInfo builds its own toast outside the shared field.
 */
package rc.letshow.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import rc.letshow.AppApplication;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;

public class TipHelper {

    /**
     * Dialog last opened by showAlert; it is dismissed and replaced on the next alert, and set to
     * null when its button is clicked.
     */
    private static AlertDialog alertDialog;
    /**
     * Toast last shown by a showShort or showLong overload; canclePre and clear cancel it and set
     * it to null before a replacement is stored.
     */
    private static Toast toast;

    /**
     * Code 200 returns without showing anything. Any other code becomes a short bottom toast
     * holding the code and the getTxtByCode text; for example, 408 shows 408 followed by the
     * login_time_out string.
     */
    public static void JoinChannelTip(int errorCode) {
        String msg;
        switch (errorCode) {
            case 200:
                return;

            default:
                msg = "频道进入失败，错误码：" + errorCode + " 原因:" + getTxtByCode(errorCode);
                break;
        }
        showShort(msg);
    }

    /**
     * Only 403, 404, 408 and 555 are resolved to string resources through the application context.
     * Any other code returns formatted text with no resource lookup; for example, 500 gives
     * "unknow(500)".
     */
    private static String getTxtByCode(int errorCode) {
        String msg;
        int resId;

        switch (errorCode) {
            case 403:
                //密码不正确
                resId = R.string.login_pwd_error;
                break;

            case 404:
                //账号不存在
                resId = R.string.login_account_error;
                break;

            case 408:
                //请求超时
                resId = R.string.login_time_out;
                break;

            case 555:
                //其他错误
                resId = R.string.login_other;
                break;
            default:
                msg = String.format("unknow(%d)", errorCode);
                return msg;
        }

        msg = AppApplication.getContext().getString(resId);
        return msg;
    }

    /**
     * Code 200 leaves the method before anything is displayed. Every other code is shown as a
     * short toast centred on screen, using the text from getTxtByCode.
     */
    public static void LoingTip(int errorCode) {
        String msg;

        if (errorCode == 200) {
            msg = AppApplication.getContext().getString(R.string.login_success);
            return;
        } else
            msg = getTxtByCode(errorCode);

        showShort(msg, Gravity.CENTER);
    }

    /**
     * 短时间显示Toast
     *
     * @param message 消息。
     */
    public static void showShort(int message) {
        showShort(message, Gravity.BOTTOM);
    }

    /**
     * 短时间显示Toast
     *
     * @param message 消息。
     * @param gravity toast位置
     */
    public static void showShort(int message, int gravity) {
        // The old toast is cancelled while the field still refers to it; once the field is
        // overwritten, that toast could no longer be cleared through clear.
        canclePre();
        // This int overload treats message as a string resource ID, which the TextView resolves in
        // makeText.
        toast = makeText(AppApplication.getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * 短时间显示Toast
     *
     * @param message 消息。
     */
    public static void showShort(String message) {
        showShort(message, Gravity.BOTTOM);
    }

    /**
     * 短时间显示Toast
     *
     * @param message 消息。
     * @param gravity toast位置
     */
    public static void showShort(String message, int gravity) {
        canclePre();
        toast = makeText(AppApplication.getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * 长时间显示Toast
     *
     * @param message 消息。
     */
    public static void showLong(int message) {
        showLong(message, Gravity.BOTTOM);
    }

    /**
     * 长时间显示Toast
     *
     * @param message 消息。
     * @param gravity toast位置
     */
    public static void showLong(int message, int gravity) {
        canclePre();
        toast = makeText(AppApplication.getContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * 长时间显示Toast
     *
     * @param message 消息。
     */
    public static void showLong(String message) {
        showLong(message, Gravity.BOTTOM);
    }

    /**
     * 长时间显示Toast
     *
     * @param message 消息。
     * @param gravity toast位置
     */
    public static void showLong(String message, int gravity) {
        canclePre();
        toast = makeText(AppApplication.getContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * Delegates to clear, so show calls and outside callers share the same cancel-and-forget step.
     */
    private static void canclePre() {
        clear();
    }

    /**
     * 清除toast
     */
    public static void clear() {
        // The null check lets clear run when no toast is tracked. Nulling the field makes a second
        // call do nothing.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public static void showNetErrortip() {
        showShort("网络异常，请稍后再试");
    }

    /**
     * Builds the toast from the R.layout.toast view instead of the default toast look, putting the
     * text in its R.id.message TextView. The view is inflated with no parent, so it is not
     * attached to any view hierarchy.
     */
    private static Toast makeText(Context context, CharSequence text, int duration) {
        Toast result = new Toast(context);
        LayoutInflater inflate = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflate.inflate(R.layout.toast, null);
        TextView tv = (TextView)v.findViewById(R.id.message);
        tv.setText(text);
        result.setView(v);

        result.setDuration(duration);

        return result;
    }

    /**
     * Same as the CharSequence variant, except the TextView looks up the text from the resource
     * ID.
     */
    private static Toast makeText(Context context, int resourceId, int duration) {
        Toast result = new Toast(context);
        LayoutInflater inflate = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflate.inflate(R.layout.toast, null);

        TextView tv = (TextView)v.findViewById(R.id.message);
        tv.setText(resourceId);
        result.setView(v);

        result.setDuration(duration);
        return result;
    }

    /**
     * Does nothing when ActivityManager reports no current activity, and in that case nothing is
     * logged either. Otherwise any earlier dialog is dismissed first, and a one-button dialog is
     * shown whose title comes from the warn_title_text resource.
     */
    private static void showAlert(String title, String msg) {
        Activity topActivity = ActivityManager.getInstance().currentActivity();
        if (topActivity != null) {
            if (alertDialog != null && !alertDialog.isDetached()) {
                alertDialog.dismiss();
                alertDialog = null;
            }
            alertDialog = Alert.show(topActivity, AppApplication.getContext().getString(R.string.warn_title_text),
                    msg, "确定",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing the reference on click stops the next showAlert from
                            // dismissing a dialog that is already gone.
                            alertDialog.dismiss();
                            alertDialog = null;
                        }
                    });
            Log.i("showAlert", msg);
        }
    }


    /**
     * Codes not listed keep the get_verify_code_fail default. Both 1021 and 2051 map to
     * phone_be_register.
     */
    public static int getVerifyCodeTip(int result) {
        int tip = R.string.get_verify_code_fail;
        switch (result) {
            //手机号码错误
            case 1015:
                tip = R.string.phone_num_wrong;
                break;
            //该手机号不合法 用户不存在
            case 1018:
                tip = R.string.phone_invalid_or_be_register;
                break;
            //该手机号无绑定用户
            case 1019:
                tip = R.string.phone_invalid;
                break;

            case 1021:
                tip = R.string.phone_be_register;
                break;

            //获取验证码太快
            case 1020:
                tip = R.string.get_verifycode_too_fast;
                break;

            //该手机号已被绑定
            case 2051:
                tip = R.string.phone_be_register;
                break;
        }
        return tip;
    }

    /**
     * Unlisted codes return register_fail. Codes 1021 and 2051 share phone_be_register, the same
     * as in getVerifyCodeTip.
     */
    public static int getRegisterTip(int result) {
        int tip = R.string.register_fail;
        switch (result) {
            //验证码错误
            case 1014:
                tip = R.string.captcha_is_error;
                break;
                //手机号码错误
            case 1015:
                tip = R.string.phone_num_wrong;
                break;
            //密码格式错误
            case 1016:
                tip = R.string.password_format_error;
                break;
                //验证码为空
            case 1017:
                tip = R.string.captcha_is_empty;
                break;
                //该手机号不合法 用户不存在
            case 1018:
                tip = R.string.phone_invalid_or_be_register;
                break;
                //该手机号无绑定用户
            case 1019:
                tip = R.string.phone_invalid;
                break;
            case 1021:
                tip = R.string.phone_be_register;
                break;
                //验证码错误或验证码已经超时
            case 1026:
                tip = R.string.verify_error_or_timeout;
                break;
                //验证码过期
            case 1028:
                tip = R.string.captcha_expired;
                break;
                //该手机号已被绑定
            case 2051:
                tip = R.string.phone_be_register;
                break;
        }
        return tip;
    }

    /**
     * 1023, the explicit default and the initial value all give tips_reset_account_error, so any
     * code other than 1044 to 1046 gets that resource.
     */
    public static int getResetAccountTip(int result) {
        int tip = R.string.tips_reset_account_error;
        switch (result) {
            case 1044:
                tip = R.string.tips_cant_reset_account;
                break;
            case 1045:
                tip = R.string.tips_new_account_empty;
                break;
            case 1046:
                tip = R.string.tips_new_account_exists;
                break;
            case 1023:
            default:
                tip = R.string.tips_reset_account_error;
                break;
        }

        return tip;

    }

    /**
     * Codes outside 1047 to 1051 and 1054 keep the tips_reset_password_error default.
     */
    public static int getResetPasswordTip(int result) {
        int tip = R.string.tips_reset_password_error;
        switch (result) {
            case 1051:
                tip = R.string.phone_no_bind;
                break;
            case 1047:
                tip = R.string.tips_reset_password_empty;
                break;
            case 1048:
                tip = R.string.captcha_is_empty;
                break;
            case 1049:
                tip = R.string.captcha_expired;
                break;
            case 1054:
                tip = R.string.captcha_is_error;
                break;
            case 1050:
                tip = R.string.tips_reset_password_format_error;
                break;

        }
        return tip;
    }

    /**
     * Returns bind_rc_error whatever result is passed.
     */
    public static int getBindRcTip(int result) {
        int tip = R.string.bind_rc_error;
        return tip;
    }

    /**
     * 1018 and 1034 both give phone_had_binded. Any code not listed keeps bind_phone_fail.
     */
    public static int getBindPhoneTip(int result) {
        int tip = R.string.bind_phone_fail;
        switch (result) {
            //手机号码错误
            case 1015:
                tip = R.string.phone_num_wrong;
                break;
            //密码格式错误
            case 1016:
                tip = R.string.password_format_error;
                break;
            //验证码为空
            case 1017:
                tip = R.string.captcha_is_empty;
                break;
            //验证码过期
            case 1028:
                tip = R.string.captcha_expired;
                break;
            //该手机号已被绑定
            case 1018:
            case 1034:
                tip = R.string.phone_had_binded;
                break;
        }
        return tip;
    }

    /**
     * Defaults the toast position to the top of the screen.
     */
    public static void showSingerInfo(String title, SingerSummary info) {
        showSingerInfo(title, info, Gravity.TOP);
    }

    /**
     * The toast is a local variable and is never stored in the shared field, so clear and later
     * showShort or showLong calls do not cancel it. The content text is info.toString(), so info
     * must not be null.
     */
    public static void showSingerInfo(String title, SingerSummary info, int gravity) {
        View layout = View.inflate(AppApplication.getContext(), R.layout.toast_singer_summary, null);
        TextView tvTitle = (TextView) layout.findViewById(R.id.toast_singer_summary_title);
        TextView tvCtent = (TextView) layout.findViewById(R.id.toast_singer_summary_content);
        tvTitle.setText(title);
        tvCtent.setText(info.toString());
        Toast toast = new Toast(AppApplication.getContext());
        toast.setGravity(gravity, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
