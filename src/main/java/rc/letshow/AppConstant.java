/*
 * Shared constants for the UI: the splash delay, length limits for phone login and profile fields,
 * gender codes, and string keys for intent actions and extras. These include the keys that pass a
 * URL, title, return page and bundle to the web view screen.
 */
package rc.letshow;

public class AppConstant {
    public static final int SPLASH_DISPLAY_LENGHT = 2000; // 延迟2秒
    public static final int MIN_PHONE_NUMBER_LEN = 11; // 手机号码最小长度
    public static final int MIN_PHONE_PASSWORD_LEN = 6; // 手机号码密码最小长度
    public static final int MIN_PHONE_VERIFY_LEN = 5; // 手机号码校验码最小长度
    public static final int TIME_COUNT = 60; //重新获取验证码的时间60s
    public static final int ACCOUNT_MAX_LENGTH = 100; //账号数
    public static final int NICK_MAX_LENGTH = 24;   //昵称
    public static final int SIGN_MAX_LENGTH = 30; //个性签名长度
    public static final int DEFAULT_NEWS_COUNT = 50; //默认动态请求信息数
    public static final int GENDER_FEMALE = 0; //性别
    public static final int GENDER_MALE = 1; //性别

    /**
     * Each key's value equals its constant name except AREA_INFO_SAVED, which is lower-case.
     */
    public static final String ACTION = "ACTION";
    public static final String LOGIN = "LOGIN";
    public static final String AREA_INFO_SAVED = "area_info_saved"; //区域信息保存了
    public static final String REGISTER = "REGISTER";
    public static final String CHANGE_GENDER = "CHANGE_GENDER";
    public static final String LIVE_SINGER_SHOW_CASE = "LIVE_SINGER_SHOW_CASE";

    public static final String ACTION_WEBVIEW_URL="ACTION_WEBVIEW_URL";//跳转到webview中，传递url的值
    public static final String ACTION_WEBVIEW_TITLE="ACTION_WEBVIEW_TITLE";//跳转到webview中，传递title的名称
    public static final String ACTION_WEBVIEW_BACK_TYPE="ACTION_WEBVIEW_BACK_TYPE"; //返回到哪个页面
    public static final String ACTION_WEBVIEW_BUNDLE = "ACTION_WEBVIEW_BUNDLE"; //在webview的时候传递的bundle。[{"常播歌手",0,"http://www.baidu.com"}]
    public static final String ACTION_WEBVIEW_BUNDLE_JSOBJECT = "ACTION_WEBVIEW_BUNDLE_JSOBJECT"; //在webview的时候传递的bundle 传递的是jsobject的值，这个值webview可以解析.

}
