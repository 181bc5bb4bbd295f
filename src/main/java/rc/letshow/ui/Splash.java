/*
 * Launch screen that works out an optional singer summary and hands it to LoginController. The
 * summary comes from a "singer" parcelable extra or from a base64 "enter" deep link. The screen
 * then shows a two-page ViewPager with an intro page and a login page. Each time the activity
 * starts, it polls every 100 ms until the application reports its service as started, then runs
 * gotoNext. gotoNext skips to the login page for returning users, restores or auto-logs in, and
 * two seconds later either reveals the pager or opens the login view. The handler callbacks are
 * removed in onStop and gc so they cannot fire after the screen goes away.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.Configure;
import rc.letshow.LifeCycle;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.base64.Base64;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.PhoneMisc;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.GoogleAnalyticsManager;
import rc.letshow.ui.component.CircleIndicator;
import rc.letshow.ui.dialog.AlertLoadingDialog;
import rc.letshow.util.Util;

public class Splash extends BaseActivity implements
        View.OnClickListener {

    public static final String TAG = "Splash";
    private ViewPager mShowPager;

    /**
     * Holds the pager's pages, built by getShowViews. gotoNext and the page listener read its
     * size, and gc sets it to null.
     */
    private List<View> mList;
    /**
     * The second (login) page, kept as a field once inflated.
     */
    View loginSplashView;

    public AlertLoadingDialog progressDialog;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        LifeCycle.Track(TAG, this);
        super.onActivityCreate(savedInstanceState);
        // 本Activity显示为全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);
        // Stores the display size in Util's static fields, where the rest of the app can read it.
        getScreenWH();
        LogUtil.c(TAG, "onCreate");

        Intent intent = getIntent();
        SingerSummary singerSummary = intent.getParcelableExtra("singer");
        // The parcelable extra takes priority, and the deep link is only consulted when the extra
        // is absent.
        if (singerSummary == null) {
            Uri targetUrl = intent.getData();
            if (targetUrl != null) {
                LogUtil.c(TAG, "targetUrl:%s", targetUrl);
                String host = targetUrl.getHost();
                String base64Singer = targetUrl.getPath();
                if ("enter".equals(host)
                        && !TextUtils.isEmpty(base64Singer)) {
                    LogUtil.c(TAG, "base64Singer:%s", base64Singer);
                    try {
                        SingerSummary tmpSummary = new SingerSummary();
                        // Any failure here (bad base64, bad JSON, or a missing field inside
                        // fromJson) falls back to a null summary, so the launch goes on as a
                        // normal start.
                        tmpSummary.fromJson(new JSONObject(Base64.decode(base64Singer.substring(1))));
                        singerSummary = tmpSummary;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        singerSummary = null;
                    }
                }
            }
        }
        // Both values are set even when the summary is null, so a summary left over from an
        // earlier launch in the singleton is overwritten.
        LoginController.getInstance().setSingerSummary(singerSummary);
        LoginController.getInstance().setHasSummary(singerSummary != null);

        initView();
        // The flag is cleared right after the broadcast, so the shortcut is requested only once
        // across launches.
        if (Configure.ins().isEnableCreateShortCut()) {
            addShortcut();
            Configure.ins().setEnableCreateShortCut(false);
        }
        WidgetApp.getInstance().getClientApi().resetState();

        // This only reports the first install; the flag is not cleared here.
        boolean isFirstInstall = Configure.ins().isFirstInstall();
        if (isFirstInstall) {
            LogUtil.d(TAG, "first install,report it...");
            GoogleAnalyticsManager.getInstance().gaSendViewHit(
                GoogleAnalyticsManager.TrackerName.REG_TRACKER, "安裝app");
        }
    }

    /**
     * Builds the launcher's INSTALL_SHORTCUT broadcast. "duplicate" set to false asks the launcher
     * not to add a second icon. The shortcut relaunches this activity as a new task, resetting the
     * task if needed.
     */
    private void addShortcut() {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        shortcut.putExtra("duplicate", false);
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, getClass().getName());
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
                this, R.drawable.ic_launcher);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        sendBroadcast(shortcut);
    }

    /**
     * Created during field initialisation on the UI thread, so the runnables posted to it run on
     * the main thread and may touch views.
     */
    Handler mHandler = new Handler();
    /**
     * Reposts itself every 100 ms until the service has started, then calls gotoNext once. It has
     * no timeout, and it stops only via onStop or gc.
     */
    protected Runnable checkServiceRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "waitForServiceStart");
            if (AppApplication.getContext().isServiceStart()) {
                gotoNext();
            } else {
                mHandler.postDelayed(this, 100);
            }
        }
    };

    protected void waitForServiceStart() {
        mHandler.postDelayed(checkServiceRunnable, 100);
    }

    /**
     * Runs after the service is up and decides which page to show and how to log in. Its final
     * step schedules the login-view check two seconds later.
     */
    protected void gotoNext() {
        String account = Configure.ins().getLastAccount();
        String password = Configure.ins().getLastPassword();
        LogUtil.d(TAG, "last account:%s", account);
        boolean isFristStart = Configure.ins().isFirstStart();
        boolean hasAccount = !TextUtils.isEmpty(account);
        boolean hasPwd = !TextUtils.isEmpty(password);
        // Returning users skip the intro: with two pages, mList.size() - 1 is 1, the login page.
        if (!isFristStart) {
            LogUtil.d(TAG, "goto last splash view");
            mShowPager.setCurrentItem(mList.size() - 1);
        }

        // A restored session wins. Only when restoring fails and both the account and the password
        // are stored does it log in again, with the account given the phone prefix first.
        if (!LoginController.getInstance().tryRestoreLogin()) {
            if (hasAccount && hasPwd) {
                LogUtil.d(TAG, "auto login...");
                account = PhoneMisc.addTwPhonePreFix(account);
                LoginController.getInstance().login(account, password);
            }
        } else {
            LogUtil.d(TAG, "restore login ...");
        }
        mHandler.postDelayed(mShowLoginViewRunnable, 2000);
    }

    /**
     * On return to this activity, the logo is hidden and the pager shown at once instead of
     * waiting for the delayed runnable.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        findViewById(R.id.icon).setVisibility(View.GONE);
        findViewById(R.id.ll_vp).setVisibility(View.VISIBLE);
    }

    /**
     * Case trace: if a login is in progress with a stored account and password, the login view
     * opens with true. If no login is in progress, only the pager is shown. If a login is in
     * progress but the credentials are missing (a restored session), the pager is shown along with
     * the loading view.
     */
    private Runnable mShowLoginViewRunnable = new Runnable() {
        @Override
        public void run() {
            String account = Configure.ins().getLastAccount();
            String password = Configure.ins().getLastPassword();
            boolean hasAccount = !TextUtils.isEmpty(account);
            boolean hasPwd = !TextUtils.isEmpty(password);
            if (!LoginController.getInstance().isLogining() || !hasAccount
                    || !hasPwd) {
                findViewById(R.id.icon).setVisibility(View.GONE);
                findViewById(R.id.ll_vp).setVisibility(View.VISIBLE);
                if (LoginController.getInstance().isLogining()) {
                    View v = findViewById(R.id.login_loading);
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                LoginController.getInstance().showLoginView(true);
            }
        }
    };

    /**
     * Back during a login cancels it through logout instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (LoginController.getInstance().isLogining()) {
            LoginController.getInstance().logout();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Wires the pager, its dot indicator and all the buttons. A click on the loading view is
     * handled in onClick as a cancel.
     */
    private void initView() {
        mList = getShowViews();
        VpAdapter mVpAdapter = new VpAdapter(mList);
        mShowPager = (ViewPager) findViewById(R.id.vp_splash);
        mShowPager.setAdapter(mVpAdapter);
        findViewById(R.id.btn_fb).setOnClickListener(this);
        findViewById(R.id.btn_reg).setOnClickListener(this);
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.btn_visitor).setOnClickListener(this);
        findViewById(R.id.login_loading).setOnClickListener(this);
        CircleIndicator dotBar = (CircleIndicator) findViewById(R.id.dotbar);
        dotBar.setViewPager(mShowPager);
        dotBar.setOnPageChangeListener(new BasePageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                mShowPager.setCurrentItem(i);
                // Reaching the last page clears the first-start flag, so the next gotoNext jumps
                // straight to the login page.
                if (i == mList.size() - 1) {
                    Configure.ins().setFirstStart(false);
                }
            }
        });
    }

    /**
     * The pages are the prebuilt views themselves. instantiateItem adds the view to the container
     * and returns the view as its key, which is why isViewFromObject compares by identity.
     * destroyItem removes the same view, so pages are reused rather than re-inflated.
     */
    class VpAdapter extends PagerAdapter {
        private List<View> _vpViews;

        public VpAdapter(List<View> views) {
            _vpViews = views;
        }

        @Override
        public int getCount() {
            return _vpViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(_vpViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(_vpViews.get(position), 0);
            return _vpViews.get(position);
        }
    }

    /**
     * A listener with empty callbacks, so subclasses override only the ones they need.
     */
    class BasePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }
    }

    /**
     * Inflates the intro page and then the login page, in the order the pager shows them. It also
     * assigns mList directly.
     */
    private List<View> getShowViews() {
        LayoutInflater inflater = LayoutInflater.from(this);
        mList = new ArrayList<View>();
        mList.add(inflater.inflate(R.layout.splash_vp_item, null));

        loginSplashView = inflater.inflate(R.layout.splash_vp_item_login, null);
        mList.add(loginSplashView);
        String historyAccount = Configure.ins().getLastAccount();
        if (!TextUtils.isEmpty(historyAccount)) {
        }
        return mList;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reads the screen size again if the reading in onActivityCreate gave a non-positive width
        // or height.
        if (Util.screenWidth <= 0 || Util.screenHeight <= 0) {
            getScreenWH();
        }
    }

    /**
     * Runs on every start, including after onRestart, so the login flow in gotoNext can run again
     * each time the screen comes back.
     */
    @Override
    protected void onStart() {
        super.onStart();
        boolean isStart = AppApplication.getContext().isServiceStart();
        if (isStart) {
            gotoNext();
        } else {
            waitForServiceStart();
        }
    }

    @Override
    protected void onStop() {
        // Only the polling runnable is removed here; a pending login-view runnable is removed in
        // gc.
        mHandler.removeCallbacks(checkServiceRunnable);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards results so that flows launched through LoginController receive their results.
        LoginController.getInstance().onActivityResult(requestCode,
                resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps each button to a LoginController action. The visitor and Facebook buttons also send an
     * analytics hit.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.login_loading:
                LoginController.getInstance().logout();
                break;
            case R.id.login:
                LoginController.getInstance().showLoginView(false);
                break;
            case R.id.btn_visitor:
                LoginController.getInstance().showLoginViewByVisitor(false);
                GoogleAnalyticsManager.getInstance().gaSendViewHit(
                    GoogleAnalyticsManager.TrackerName.REG_TRACKER, "遊客登錄");
                break;
            case R.id.btn_fb:
                LoginController.getInstance().fbLogin();
                GoogleAnalyticsManager.getInstance().gaSendViewHit(
                    GoogleAnalyticsManager.TrackerName.REG_TRACKER, "Facebook登錄");
                break;
            case R.id.btn_reg:
                LoginController.getInstance().showRegisterView();
                break;
        }

    }

    @Override
    protected void onActivityDestroy() {
        LifeCycle.UnTrack(this);
        // gc runs before the base class tears down, so no posted runnable reaches views after
        // destruction.
        gc();
        super.onActivityDestroy();
    }

    public void gc() {
        LogUtil.d(TAG, "gc");
        // Removes both runnables, then drops the page list. After this, mList is null.
        mHandler.removeCallbacks(mShowLoginViewRunnable);
        mHandler.removeCallbacks(checkServiceRunnable);
        if (mList != null) {
            mList.clear();
            mList = null;
        }
    }

    private void getScreenWH() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Util.screenWidth = dm.widthPixels;
        Util.screenHeight = dm.heightPixels;
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }
}
