/*
 * Collects runtime log text in one static buffer and sends device details plus either that buffer
 * or user feedback to the server's PUploadException command. log appends to the buffer.
 * uploadLogToServer and sendFeedbackToServer build the same Base64-encoded parameter set with
 * different logType values and queue an HttpJsonTask through TaskManager; the caller's handler
 * receives the response. The string constants are the logType values, and CrashHandler sends
 * CRASH.
 */
package rc.letshow.util;

import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import rc.letshow.AppData;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.TaskConst;

public class ExceptionLogUtil {
	public static final String TAG = "ExceptionLogUtil";
	public static final String CRASH = "crash";
	public static final String RUNTIME = "log";
	public static final String FEEDBACK = "feedback";
	public static final String REPORT = "report";

	/**
	 * Shared by all callers for the life of the process. Entries are joined with no separator, and
	 * nothing in this class clears the buffer, so each upload sends everything logged so far.
	 */
	private static String mContent = "";

	public static void log(String content) {
		mContent += content;
	}
	
	public static void logException(Throwable e) {
	}

	/**
	 * Queued under TaskConst.UPLOAD_RUNTIME_RESULT. Version data comes from AppData, so AppData
	 * must hold its version info before this is called.
	 */
	public static void uploadLogToServer(HttpJsonTask.HttpResponseHandler handler) {
        LogUtil.d(TAG, "uploadLogToServer:%s" + mContent);
		String baseUrl = "http://show-api.example/mobile_api.php";
		long current = System.currentTimeMillis();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
		String param = HttpUtil.addParam("", "cmd", "PUploadException");

		param = HttpUtil.addParam(param, "versionName", AppData.getInstance().getVersionInfo().getVersionName());
		param = HttpUtil.addParam(param, "versionCode", "" + AppData.getInstance().getVersionInfo().getVersionCode());
		param = HttpUtil.addParam(param, "os", Build.VERSION.RELEASE+"_"+Build.VERSION.SDK_INT);
		param = HttpUtil.addParam(param, "vendor", Build.MANUFACTURER);
		param = HttpUtil.addParam(param, "model", Build.MODEL);
		param = HttpUtil.addParam(param, "cpu", Build.CPU_ABI);
		param = HttpUtil.addParam(param, "logTime", time);
		param = HttpUtil.addParam(param, "logContent", mContent);
		param = HttpUtil.addParam(param, "logType", RUNTIME);

		// The random r value makes each encoded parameter string differ from the previous one
		// before Base64 encoding.
		param = HttpUtil.base64Encode(HttpUtil.addParam(param, "r", "" + Math.random()));

		HttpJsonTask task = new HttpJsonTask(TaskConst.UPLOAD_RUNTIME_RESULT, baseUrl, "POST", param);
		task.setHandler(handler);
		TaskManager.getInstance().addTask(task);
	}

	public static void sendToServer(String data, String tag) {
		Log.i(TAG, "sendToServer:" + data);
	}

    /**
     * Sends the same parameters as uploadLogToServer, except that logContent is the feedback text,
     * logType is FEEDBACK, and the user's uid and account are added. UserInfoManager must
     * therefore already hold the current user's info.
     */
    public static void sendFeedbackToServer(String feedback, HttpJsonTask.HttpResponseHandler handler) {
        String baseUrl = "http://show-api.example/mobile_api.php";
        long current = System.currentTimeMillis();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
        String param = HttpUtil.addParam("", "cmd", "PUploadException");

        param = HttpUtil.addParam(param, "versionName", AppData.getInstance().getVersionInfo().getVersionName());
        param = HttpUtil.addParam(param, "versionCode", "" + AppData.getInstance().getVersionInfo().getVersionCode());
        param = HttpUtil.addParam(param, "os", Build.VERSION.RELEASE+"_"+Build.VERSION.SDK_INT);
        param = HttpUtil.addParam(param, "vendor", Build.MANUFACTURER);
        param = HttpUtil.addParam(param, "model", Build.MODEL);
        param = HttpUtil.addParam(param, "cpu", Build.CPU_ABI);
        param = HttpUtil.addParam(param, "logTime", time);
        param = HttpUtil.addParam(param, "logContent", feedback);
        param = HttpUtil.addParam(param, "logType", FEEDBACK);
        param = HttpUtil.addParam(param, "uid", "" + UserInfoManager.getInstance().getMyInfo().getUid());
        param = HttpUtil.addParam(param, "account", UserInfoManager.getInstance().getMyInfo().getAccount());
        param = HttpUtil.base64Encode(HttpUtil.addParam(param, "r", "" + Math.random()));

        HttpJsonTask task = new HttpJsonTask(TaskConst.UPLOAD_FEEDBACK_RESULT, baseUrl, "POST", param);
        task.setHandler(handler);
        TaskManager.getInstance().addTask(task);
    }
}
