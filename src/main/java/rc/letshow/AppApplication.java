/*
 * Process-wide startup for the app. onCreate stores the static instance, installs the crash
 * handler and sets up the home directory, then initApp initialises analytics, the Facebook SDK,
 * the image loader, the task manager and its background tasks, and the chat, gift and search
 * singletons. initApp then binds RCShowService and registers a call-state listener. The service
 * connection passes the bound ApiCore to WidgetApp and announces connect and disconnect on the
 * EventBus, and call states are broadcast there too. stopApp tears down managers and activities,
 * and restart relaunches Splash in a fresh task.
 */
package rc.letshow;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import rc.letshow.AnimationHelper.GiftShapDataHelper;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.services.ApiCore;
import rc.letshow.api.services.RCShowService;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.FileUtils;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.Utils;
import rc.letshow.controller.LoginController;
import rc.letshow.gift.GiftManager;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.GoogleAnalyticsManager;
import rc.letshow.manager.PersonInfoManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.LoadFaceInfoTask;
import rc.letshow.task.SaveAreaInfoTask;
import rc.letshow.ui.R;
import rc.letshow.ui.Splash;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.ChatRecordHelper;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.ui.search.HistoryRecorder;
import rc.letshow.util.CrashHandler;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.RCImageDownloader;
import rc.letshow.util.TipHelper;

public class AppApplication extends Application {
    private static String TAG = AppApplication.class.getSimpleName();
    /**
     * Assigned in onCreate; getContext returns null before that.
     */
    private static AppApplication mApplication;
    /**
     * Becomes true once the service connects; onServiceDisconnected leaves it as it is.
     */
    protected boolean mServiceStart = false;

    @Override
    public void onCreate() {
        LogUtil.d(TAG, "onCreate,in...");
        super.onCreate();
        LifeCycle.Track(TAG, this);

        // Assigned before any other setup, because initApp calls bindService(getContext()) and
        // would otherwise pass null.
        mApplication = (AppApplication) getApplicationContext();

        String SDPath = FileUtils.getSDCardDir();
        Log.d(TAG, SDPath);
        final CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

        // Caches the home path that AppCacheDir's getters build on, so it must come before
        // anything that asks for those paths.
        AppCacheDir.initAppHome(this);
        openLog();
        initApp();
        LogUtil.d(TAG, "onCreate,out...");
    }

    @Override
    public void onLowMemory() {
        LogUtil.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int i) {
        LogUtil.d(TAG, "onTrimMemory:%d", i);
        super.onTrimMemory(i);
    }

    @Override
    public void onTerminate() {
        LogUtil.d(TAG, "onTerminate");
        LifeCycle.UnTrack(this);
        LifeCycle.ListTrackObject();
        super.onTerminate();
    }

    /**
     * Computes a Base64 SHA digest of each signing certificate of the rc.letshow.ui package and
     * logs it. With several signatures the last one is returned, and a failed lookup or digest
     * returns the empty string.
     */
    public String checkSignature() {
        String signKeyHash = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo("rc.letshow.ui", PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                signKeyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                LogUtil.s("AppSignKeyHash", signKeyHash);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        return signKeyHash;
    }

    public void initApp() {
        // The first call to getDeviceId_2 here computes and caches the encoded device id at
        // startup.
        LogUtil.c(TAG, "initApp,os.sdk.level:%d,dev:%s", Build.VERSION.SDK_INT, getDeviceId_2());
        AppData.getInstance().init(this);
        GoogleAnalyticsManager.getInstance().init(this);

        WidgetApp.create_instance();

        FacebookSdk.sdkInitialize(getApplicationContext());

        //初始化图片加载器
		initImageLoader(getApplicationContext());

        //启动默认任务处理器
        TaskManager.getInstance().init(0);

        //启动任务加载人脸数据
        TaskManager.getInstance().addTask(new LoadFaceInfoTask());

        //获得设备密度信息
        Resources mResources = getResources();
        Configuration mConfiguration = mResources.getConfiguration();
        DisplayMetrics mDisplayMetrics = mResources.getDisplayMetrics();
        // Re-applies the current configuration with the current metrics, and GiftShapDataHelper is
        // then initialised with those metrics.
        mResources.updateConfiguration(mConfiguration, mDisplayMetrics);
        GiftShapDataHelper.init(mDisplayMetrics);
        LogUtil.d(TAG, "device displayMetrices:%s", new Object[]{mDisplayMetrics.toString()});
        // 初始化消息事件

        ChatRecordHelper.createInstance();
        // 初始化礼物信息
        GiftManager.getInstance();
        ChatMsgHelper.createInstance();
        IMMsgManager.createInstance();

        //初始搜索记录
        HistoryRecorder.createInstance(this);

        //android 生成签名
        checkSignature();
        // Area info is saved by a background task only while Configure reports it as not yet
        // initialised.
        if (!Configure.ins().isAreaInfoInit()) {
            TaskManager.getInstance().addTask(new SaveAreaInfoTask());
        }
        bindService(getContext());
        initPhoneStateListener();
    }

    /**
     * Releases analytics, login, tips, tasks, activities and user managers, in that order, and
     * detaches the log file last so the earlier steps can still write to it.
     */
    public void stopApp() {
        LogUtil.c(TAG, "stopApp");
        GoogleAnalyticsManager.getInstance().gc();
        LoginController.getInstance().gc();
        TipHelper.clear();
        //清理任务
        TaskManager.getInstance().delAllTask();
        //清理所有的Activity
        ActivityManager.getInstance().popAllActivity();
        //控制器
        PersonInfoManager.getInstance().gc();
        UserInfoManager.getInstance().gc();

        unbindService(getContext());

        closeLog();
    }

    public void restart(Context context, SingerSummary singerSummary) {
        LogUtil.c(TAG, "restart,SingerSummary:%s", (singerSummary != null ? singerSummary.nick : "null"));

        // CLEAR_TASK with NEW_TASK removes every activity in the task and starts Splash as its
        // only one; a non-null singer summary is passed as the extra singer.
        final Intent intent = new Intent(AppApplication.this, Splash.class);
        //清除任务中所有的activity 开启一个新的Splash
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (singerSummary != null) {

            intent.putExtra("singer", singerSummary);
        }
        // With no caller context the activity is started from the application context, which
        // Android allows only with NEW_TASK.
        if (context == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            context.startActivity(intent);
        }
    }

    void openLog() {
    }

    void closeLog() {
        LogUtil.deatchLogFile();
    }

    public static AppApplication getContext() {
        return mApplication;
    }

    /**
     * Key passed to Utils.authCrypto when encoding the Android id in getDeviceId_2.
     */
    static final String CRYPTO_KEY = "android-device";
    /**
     * Cached encoded device id; empty until getDeviceId_2 succeeds, after which it is returned
     * without recomputing.
     */
    static String g_dev = "";

    public boolean isLogined() {
        // True only when the user's own info is loaded, WidgetApp holds an ApiCore from the
        // service connection, and the login API reports state 5.
        return UserInfoManager.getInstance().getMyInfo() != null && WidgetApp.getInstance().getApiCore() != null
                && WidgetApp.getInstance().getApiCore().getLoginApi().getLoginState() == 5;
    }

    public boolean isServiceStart() {
        return mServiceStart;
    }

    /**
     * 绑定Service
     */
    private ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            LogUtil.c(TAG, "onServiceConnected");
            // The binder is cast straight to ApiCore, so RCShowService must run in this process
            // and return its ApiCore as the binder.
            ApiCore apiCore = (ApiCore) service;
            WidgetApp.getInstance().init(apiCore);
            mServiceStart = true; // 服务已经启动
            EventBus.getDefault().post(new ClientEvent(ClientEvent.B_SERVICES_CONNECTED, true));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.c(TAG, "onServiceDisconnected");
            // WidgetApp drops its ApiCore, and listeners get B_SERVICES_CONNECTED with false.
            WidgetApp.getInstance().onApiCoreFree();
            EventBus.getDefault().post(new ClientEvent(ClientEvent.B_SERVICES_CONNECTED, false));
        }
    };

    public void bindService(Context context) {
        LogUtil.c(TAG, "startShowService,in....");
        Intent i = new Intent(context, RCShowService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; a false result is only logged.
        boolean ret = context.bindService(i, _serviceConnection, Context.BIND_AUTO_CREATE);
        LogUtil.c(TAG, "startShowService,%b,out..", ret);
    }

    public void unbindService(Context context) {
    }

    /**
     * 初始化image 加载器
     *
     * @param context
     */
    public void initImageLoader(Context context) {
        File cacheDir = new File(AppCacheDir.getImageCacheDir(context));
        Log.d("image cacheDir", cacheDir.getPath());
        // A given disk cache overrides the builder's size and file names, so they go to it here.
        DiskCache diskCache;
        try {
            // The preferred cache is an LRU disk cache of 50 MB (50 * 1024 * 1024 = 52,428,800
            // bytes) with MD5 file names. If that constructor throws IOException, an unbounded
            // cache in the same directory is used instead.
            diskCache = new LruDiscCache(cacheDir, new Md5FileNameGenerator(), 50 * 1024 * 1024);
        } catch (IOException e) {
            ExceptionLogUtil.logException(e);
            diskCache = new UnlimitedDiscCache(cacheDir);
        }
        // Three loader threads run below normal priority, and LIFO handles the newest requests
        // first. The memory cache keeps one size per image, decoded to at most 200 by 200, within
        // 2 MB.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .imageDownloader(new RCImageDownloader(context))
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheExtraOptions(200, 200)
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(diskCache)
                .defaultDisplayImageOptions(defaultDisplayOption())
                .build();
        ImageLoader.getInstance().init(config);
    }

    private DisplayImageOptions defaultDisplayOption() {
        // Defaults for every display call: cache in memory and on disk, show default_audience for
        // an empty URI, and decode with power-of-two sampling in RGB_565 at 2 bytes per pixel. new
        // Handler() binds to the calling thread, which is the main thread when reached from
        // onCreate.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.default_audience)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();
        return options;
    }

    public String getDeviceId_2() {
        // Computed only while g_dev is empty: the Android id is encoded with CRYPTO_KEY through
        // Utils.authCrypto and then URL-encoded. Any exception leaves g_dev empty, so a later call
        // tries again.
        if (g_dev.isEmpty()) {
            try {
                String ald = Settings.Secure.getString(
                        getContentResolver(), Settings.Secure.ANDROID_ID);
                String encrytDev = Utils.authCrypto(ald, true, CRYPTO_KEY, 0);
                String device_id = URLEncoder.encode(encrytDev);
                g_dev = device_id;
                LogUtil.d(TAG, "getDeviceId:%s,%s", g_dev, ald);
            } catch (Exception e) {
            }
        }
        return g_dev;
    }

    /**
     * 电话监听
     */
    private void initPhoneStateListener() {
        PhoneStateListener listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                Log.i("PhoneReceiver", "" + state);
                ExceptionLogUtil.log("PhoneReceiver:" + state + " number:" + incomingNumber);
                super.onCallStateChanged(state, incomingNumber);
                // Each call state maps to one EventBus event: idle posts PHONE_IDLE, ringing posts
                // PHONE_RING, and off-hook (dialling or in a call) posts PHONE_ACCEPT. Other
                // states post nothing.
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        LogUtil.d(TAG, "PhoneStateListener:空闲");
                        EventData event = new EventData(ShowEvent.PHONE_IDLE);
                        EventBus.getDefault().post(event);
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        LogUtil.d(TAG, "PhoneStateListener:响铃,来电号码(%s)", incomingNumber);
                        EventData event2 = new EventData(ShowEvent.PHONE_RING);
                        EventBus.getDefault().post(event2);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        LogUtil.d(TAG, "PhoneStateListener:挂起(拨号或接听)");
                        EventData event3 = new EventData(ShowEvent.PHONE_ACCEPT);
                        EventBus.getDefault().post(event3);
                        break;
                    default:
                        break;
                }
            }
        };
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is registered for call-state changes only.
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

}
