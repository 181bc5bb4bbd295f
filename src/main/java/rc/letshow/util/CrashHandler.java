/*
 * Installs itself as the process-wide uncaught-exception handler. For each crash it builds an
 * AppErrorInfo report, tries to upload it, and shows a non-cancelable restart dialog, then passes
 * the crash on to the handler that was installed before it. init must run first: it starts
 * Crashlytics, stores the Context that dumpPhoneInfo reads, and saves the previous default
 * handler. The single instance registers with EventBus in its constructor, so onEventMainThread
 * receives events of type 4011 and logs their result.
 */
package rc.letshow.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.api.event.EventData;
import rc.letshow.common.http.HttpJsonClient;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.Utils;
import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.model.AppErrorInfo;

/**
 * 捕捉UncaughtException异常，收集并上报异常信息
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static final boolean DEBUG = true;

	private static final String PATH = Environment.getExternalStorageDirectory().getPath() + "/show/log/";
	private static final String FILE_NAME = "crash";
	private static final String FILE_NAME_SUFFIX = ".trace";

	/**
	 * Created when the class loads, so the EventBus registration in the constructor happens once,
	 * before getInstance or init can be called.
	 */
	private static CrashHandler sInstance = new CrashHandler();
	private Context mContext;
	/**
	 * Replaced on every handled crash. dumpExceptionToSDCard and dumpPhoneInfo write into it, so
	 * they only work after handleException has assigned it.
	 */
	private AppErrorInfo info;

	// 系统默认的 UncaughtException 处理类
	private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
	/**
	 * Non-null while the crash dialog is up. handleException checks it so that a second crash does
	 * not stack another dialog, and the button handler resets it.
	 */
	private AlertDialog d;

	/** 保证只有一个 CrashHandler 实例 */
	private CrashHandler() {
		EventBus.getDefault().register(this);
	}

	/** 获取 CrashHandler 实例 ,单例模式 */
	public static synchronized CrashHandler getInstance() {
		return sInstance;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void init(Context context) {
		Fabric fabric = Fabric.with(context, new Crashlytics());
		LogUtil.initCrashlytics(fabric);
		mContext = context;
		// Without this check, a second init would save this handler as its own predecessor, and
		// uncaughtException would then call itself endlessly.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			// 获取系统默认的 UncaughtException 处理器
			mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
			// 设置该 CrashHandler 为程序的默认处理器
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	/**
	 * 当 UncaughtException 发生时会转入该重写的方法来处理
	 */
	public void uncaughtException(Thread thread, Throwable ex) {
        System.out.println("CrashHandler uncaughtException");
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>1111111111111111111111//////////////<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		// An IOException from the report step is swallowed so the crash still reaches the previous
		// handler below.
		try {
			handleException(ex);
		} catch (IOException e) {
		}
		if (mDefaultCrashHandler != null) {
			// 交给系统默认的异常处理器来处理
			mDefaultCrashHandler.uncaughtException(thread, ex);
		} else {
            System.out.println("应该自己来处理了");
		}
	}

	/**
	 * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
	 * 
	 * @param ex
	 * @return 总是返回 true
	 */
	private boolean handleException(Throwable ex) throws IOException {
        System.out.println("CrashHandler handleException");
		// A null throwable produces no report, upload or dialog; every path returns true.
		if (ex == null) {
			return true;
		}
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>///////////////////////////////////////<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		info = new AppErrorInfo();
		// 收集异常信息

		dumpExceptionToSDCard(ex);
		// Sends only if dumpExceptionToSDCard set both the OS and the log content; see the guard
		// in uploadExceptionToServer.
		uploadExceptionToServer(info);

        if(d == null) {
            // The dialog is attached to whichever activity ActivityManager reports as current; if
            // there is none, no dialog is shown.
            Activity activity = ActivityManager.getInstance().currentActivity();
            if(activity != null) {
                System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>22222222222222222222222222222//////////////////<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                d = Alert.show(activity, "警告", "啾咪出现错误，请重新开启", "退出并重启", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        d.dismiss();
                        d = null;
                        // Kills this process and exits. setCancelable(false) below stops back
                        // presses or outside touches from dismissing the dialog instead.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });
                d.setCancelable(false);
            }
        }
		return true;
	}

	private void showExceptionDialog() {
	
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 本线程需要进行Loopper.prepare和Loop，否则弹不出来对话框
				Looper.prepare();
				Activity activity = ActivityManager.getInstance().currentActivity();
    			if(activity != null) {
	    			d = Alert.show(activity,"警告","啾咪出现错误，请重新开启","确定",new View.OnClickListener() {
					   @Override
					   public void onClick(View view) {
						   d.dismiss();
						   d = null;
						   android.os.Process.killProcess(android.os.Process.myPid());
						   System.exit(0);
					   }
					});
				   d.setCancelable(false);
    			}
				Looper.loop();
			}
		}).start();
	}

	/**
	 * 收集异常信息、发生时间和手机信息
	 */
	private void dumpExceptionToSDCard(Throwable ex) {
		String errorMsg = Utils.getError(ex);
		System.out.println(errorMsg);

		long current = System.currentTimeMillis();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
		info.setLogTime(time);


		// If dumpPhoneInfo throws, for example because init never set mContext, setLogContent is
		// skipped and the failure goes to ExceptionLogUtil instead.
		try {
			dumpPhoneInfo();
			info.setLogContent(errorMsg);
		} catch (Exception e) {
			 Log.e(TAG, "dump crash info failed");
			ExceptionLogUtil.logException(e);
		}
	}

	public void onEventMainThread(EventData data) {
        System.out.println(data.type);
		// Only type 4011 is handled. A non-null payload is cast to JSONObject without a check; a
		// null payload appends a failure message to ExceptionLogUtil.
		switch(data.type) {
			case 4011:
				if(data.data != null){
					onGetUploadResult((JSONObject)data.data);
				} else {
					ExceptionLogUtil.log("无法获取服务器数据，请检查网络后重试！ 数据上报失败！");
				}
				break;
		}
	}

	private void onGetUploadResult(JSONObject data) {
		try {
			// Only result 0 is logged. Other values are ignored, and a missing or non-integer
			// result key throws JSONException, which goes to logException.
			if(data.getInt("result") == 0) {
				ExceptionLogUtil.log("数据上报成功");
			}
		} catch (JSONException e) {
			ExceptionLogUtil.logException(e);
		}
	}

	private void dumpPhoneInfo(PrintWriter pw) throws PackageManager.NameNotFoundException {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(),
				PackageManager.GET_ACTIVITIES);
		pw.print("App Version: ");
		pw.print(pi.versionName);
		pw.print('_');
		pw.println(pi.versionCode);
	
		// Android 版本号
		pw.print("OS Version: ");
		pw.print(Build.VERSION.RELEASE);
		pw.print("_");
		pw.println(Build.VERSION.SDK_INT);
	
		// 手机制造商
		pw.print("Vendor: ");
		pw.println(Build.MANUFACTURER);
	
		// 手机型号
		pw.print("Model: ");
		pw.println(Build.MODEL);
	
		// cpu架构
		pw.print("CPU ABI: ");
		pw.println(Build.CPU_ABI);

		info.setVersionName(pi.versionName);
		info.setVersionCode(pi.versionCode);
		info.setOs(Build.VERSION.RELEASE+"_"+Build.VERSION.SDK_INT);
		info.setVendor(Build.MANUFACTURER);
		info.setModel(Build.MODEL);
		info.setCpu(Build.CPU_ABI);

	}

    /**
     * Needs mContext from init. The OS field joins the release and SDK level with an underscore,
     * e.g. release 9 and SDK 28 give "9_28".
     */
    private void dumpPhoneInfo() throws PackageManager.NameNotFoundException {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(),
                PackageManager.GET_ACTIVITIES);

        info.setVersionName(pi.versionName);
        info.setVersionCode(pi.versionCode);
        info.setOs(Build.VERSION.RELEASE+"_"+Build.VERSION.SDK_INT);
        info.setVendor(Build.MANUFACTURER);
        info.setModel(Build.MODEL);
        info.setCpu(Build.CPU_ABI);

    }

    public void uploadExceptionToServer(final AppErrorInfo info) {
        // Nothing is sent unless info carries both an OS value and a log content value, which
        // dumpExceptionToSDCard sets only when it succeeds.
        if(info != null && info.getOs() != null && info.getLogContent() != null) {
            // The request runs on a new thread because the crash may have happened on the main
            // thread, where Android forbids network calls.
            new Thread(new Runnable() {
                public void run() {
                    HttpJsonClient hc = new HttpJsonClient();
                    String baseUrl = "http://show-api.example/mobile_api.php";
                    String param = HttpUtil.addParam("", "cmd", "PUploadException");

                    param = HttpUtil.addParam(param, "versionName", info.getVersionName());
                    param = HttpUtil.addParam(param, "versionCode", "" + info.getVersionCode());
                    param = HttpUtil.addParam(param, "os", info.getOs());
                    param = HttpUtil.addParam(param, "vendor", info.getVendor());
                    param = HttpUtil.addParam(param, "model", info.getModel());
                    param = HttpUtil.addParam(param, "cpu", info.getCpu());
                    param = HttpUtil.addParam(param, "logTime", info.getLogTime());
                    param = HttpUtil.addParam(param, "logContent", info.getLogContent());
                    param = HttpUtil.addParam(param, "logType", ExceptionLogUtil.CRASH);

                    // A random r value is added last so each encoded string differs; then the
                    // whole string is Base64-encoded.
                    param = HttpUtil.base64Encode(HttpUtil.addParam(param, "r", "" + Math.random()));

                    hc.rqJsonData(baseUrl, "POST", param);


                    try {
                        HttpUtil.readContentFromPost(baseUrl, param);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    }
}
