/*
 * The home screen. It builds a MainActivityController and asks it for home-page data. It then
 * shows one of three views that sit on top of each other: a loading view with an animated image,
 * an error view, or a pull-to-refresh scroll view with the content. The radio buttons pick which
 * singer list is passed to the controller's gotoPage and loadMore, and pulling down calls refresh.
 * The _loadingLiveRoom flag is set by showLoadingDialog and cleared by dismissLoadingDialog or the
 * back key; while it is set, no update dialog opens and the back key behaves differently.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.greenrobot.event.EventBus;

import rc.letshow.AppApplication;
import rc.letshow.R;
import rc.letshow.UpdateDownloader;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.LoginController;
import rc.letshow.controller.MainActivityController;
import rc.letshow.controller.SingerListMgr;
import rc.letshow.manager.GoogleAnalyticsManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.ui.component.pulltorefresh.PullToRefreshBase;
import rc.letshow.ui.component.pulltorefresh.PullToRefreshScrollView;
import rc.letshow.ui.dialog.AlertUpdateDialog;
import rc.letshow.ui.search.SearchActivity;

/**
 * 主页
 *
 */
public class MainActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
    /**
     * Serves both as the log tag and as the screen name sent with every UserActionTracker action.
     */
    public static final String TAG = "MainActivity";
    /**
     * True from showLoadingDialog until dismissLoadingDialog or a back press. While it is true,
     * back calls leaveChannel instead of exiting, and showNewVersionNotify opens no dialog.
     */
    private boolean _loadingLiveRoom = false;

    private PullToRefreshScrollView _mainContentScrollView;
    private View _loadingView;
    private View _errorView;
    private ViewFlipper mFlipper;
    private View _miniTip;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate,Bundle:%s", savedInstanceState == null ? "null" : "true");
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.main);
        GoogleAnalyticsManager.getInstance().gaSendViewHit("首页");

        SingerSummary singerSummary = null;
        if (getIntent().getExtras() != null && getIntent().hasExtra("singer")) {
            singerSummary = (SingerSummary)getIntent().getExtras().get("singer");
        }
        // The controller is built only when the field is still null, so each instance creates it
        // once. init(this) gives it this activity to call back into.
        if (_mainActivityController == null) {
        	_mainActivityController = new MainActivityController();
        	_mainActivityController.init(this);
        }
        // After the controller is registered, which receives the check's answer (1028).
        if (!LoginController.getInstance().hasSummary()) {
            UpdateDownloader.inst().checkVersion(this);
        }
        // initView must run first, because initListener and the display methods use the fields it
        // sets. Loading data comes last, once the views exist.
        initView();
        initListener();
        initHomePageData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.d(TAG, "onSaveInstanceState,Bundle");
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Shows only the loading view. The animation is loaded on first use and reused afterwards,
     * with a linear interpolator so it plays at an even speed.
     */
    public void displayLoading() {
        LogUtil.d(TAG, "displayLoading");
        _loadingView.setVisibility(View.VISIBLE);
        _mainContentScrollView.setVisibility(View.INVISIBLE);
        _errorView.setVisibility(View.INVISIBLE);
        if (_loaingAnim == null) {
            _loaingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
            _loaingAnim.setInterpolator(new LinearInterpolator());
        }
        _loadingImg.startAnimation(_loaingAnim);
    }
    
    /**
     * Stops the loading animation before hiding its view. The code errone is only appended to the
     * tracked action text, so a code of 3 is sent as "首頁數據加載失敗:3".
     */
    public void displayErrorPage(int errone){
        LogUtil.d(TAG, "displayErrorPage");
        _loadingImg.clearAnimation();
        _mainContentScrollView.setVisibility(View.INVISIBLE);
        _loadingView.setVisibility(View.INVISIBLE);
        _errorView.setVisibility(View.VISIBLE);
        UserActionTracker.sendAction("首頁數據加載失敗:"+errone,TAG);
    }

    /**
     * The third of the three view states: only the content is visible, and the loading animation
     * is stopped.
     */
    public void displayMainPage(){
        LogUtil.d(TAG, "displayMainPage");
        _loadingImg.clearAnimation();
        _loadingView.setVisibility(View.INVISIBLE);
        _errorView.setVisibility(View.INVISIBLE);
        _mainContentScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Each call replaces both the text and the click handler. A tap runs onClick when it is
     * non-null and then hides the tip, so passing null gives a tip that simply closes when tapped.
     */
    public void showMiniTopTip(String msg, final Runnable onClick) {
        ((TextView)_miniTip.findViewById(R.id.mini_tip_text)).setText(msg);
        _miniTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClick != null)
                    onClick.run();
                _miniTip.setVisibility(View.GONE);
            }
        });
        _miniTip.setVisibility(View.VISIBLE);
    }

    public void hideMiniTopTips() {
        _miniTip.setVisibility(View.GONE);
    }

    /**
     * Ends the refresh indicator of the scroll view, whichever direction started it.
     */
    public void resetListViewLoadingState(boolean everyPageHasLoaded) {
        _mainContentScrollView.onRefreshComplete();
    }
    
    /**
     * Posts B_UI_SHOW_MAINFRAME_LOADING with true on the default EventBus. The overlay itself is
     * shown by whichever subscriber handles that event.
     */
    public void showLoadingDialog() {
        _loadingLiveRoom = true;
        EventBus.getDefault().post(new ClientEvent(ClientEvent.B_UI_SHOW_MAINFRAME_LOADING, true));
    }
    
    public void dismissLoadingDialog() {
        _loadingLiveRoom = false;
        EventBus.getDefault().post(new ClientEvent(ClientEvent.B_UI_SHOW_MAINFRAME_LOADING, false));
    }

    protected AlertUpdateDialog _updateDialog;
    protected UpdateDownloader.UpdateInfo _updateInfo;
    /**
     * _updateInfo is always replaced, so the download button uses the newest info. A dialog opens
     * only when none is open and no live room is loading. A call made while loading stores the
     * info but shows nothing.
     */
    public void showNewVersionNotify(UpdateDownloader.UpdateInfo updateInfo) {
        _updateInfo = updateInfo;
        if (_updateDialog == null && !_loadingLiveRoom) {
            _updateDialog = new AlertUpdateDialog();
            _updateDialog.setVersion(updateInfo.version);
            _updateDialog.setPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing with state loss avoids failing after the state has been saved.
                    // Nulling the field lets a later notification open a new dialog.
                    _updateDialog.dismissAllowingStateLoss();
                    _updateDialog = null;
                    UpdateDownloader.inst().downloadApk(_updateInfo.apkUrl, _updateInfo.title, _updateInfo.desc);
                }
            });

            _updateDialog.setNegativeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nulling the field here too means a declined update can be offered again on
                    // the next notification.
                    _updateDialog.dismissAllowingStateLoss();
                    _updateDialog = null;
                    UserActionTracker.sendAction("放棄更新",TAG);
                }
            });
            _updateDialog.show(getSupportFragmentManager(), "update");
        }
    }

    private ImageView _loadingImg,_loadErrImg;

    private void initView() {
        _loadingView = findViewById(R.id.loading_page);
        _loadingImg = (ImageView)findViewById(R.id.loadingImg);
        _errorView = findViewById(R.id.error_page);
        _loadErrImg = (ImageView)findViewById(R.id.loadErrImg);
        _mainContentScrollView = (PullToRefreshScrollView)findViewById(R.id.main_content);
        // Lets the user keep scrolling the content while a refresh is running.
        _mainContentScrollView.setScrollingWhileRefreshingEnabled(true);
        _miniTip = findViewById(R.id.miniTip);
        mFlipper = (ViewFlipper)findViewById(R.id.ad_banner_flipper);
    }

    private long mRefreshTime;
    private void initHomePageData() {
        // Setting the time here means onResume's ten-minute check counts from the last full load,
        // including retries from the error image.
        mRefreshTime = System.currentTimeMillis();
        _mainActivityController.initHomePageData();
    }

    private void initListener() {
        findViewById(R.id.feedback).setOnClickListener(this);
        _loadErrImg.setOnClickListener(this);
        ((RadioButton)findViewById(R.id.radio_hot)).setOnCheckedChangeListener(this);
        ((RadioButton)findViewById(R.id.radio_v)).setOnCheckedChangeListener(this);
        ((RadioButton)findViewById(R.id.radio_follow)).setOnCheckedChangeListener(this);
        findViewById(R.id.home_search_layout).setOnClickListener(this);

        // Set a listener to be invoked when the list should be refreshed.
        _mainContentScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>(){
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                _mainActivityController.refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // The list type comes from whichever radio button is checked.
                SingerListMgr.LIST_TYPE displayType;
                if (((RadioButton)findViewById(R.id.radio_hot)).isChecked())
                    displayType = SingerListMgr.LIST_TYPE.LIST_TYPE_HOT;
                else if (((RadioButton)findViewById(R.id.radio_v)).isChecked())
                    displayType = SingerListMgr.LIST_TYPE.LIST_TYPE_AUTH;
                else if (((RadioButton)findViewById(R.id.radio_follow)).isChecked())
                    displayType = SingerListMgr.LIST_TYPE.LIST_TYPE_FOLLOW;
                else {
                    // When no button is checked, nothing is loaded and the refresh is ended at
                    // once, so the bottom indicator does not keep spinning.
                    _mainContentScrollView.onRefreshComplete();
                    return;
                }

                _mainActivityController.loadMore(displayType);
            }
        });

        _mainContentScrollView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ScrollView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ScrollView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // Only pulls from the top touch the slogan. It is visible once releasing will
                // refresh, GONE while refreshing, and INVISIBLE otherwise, so it still keeps its
                // space.
                if (direction != PullToRefreshBase.Mode.PULL_FROM_END) {
                    View sloganView = refreshView.findViewById(R.id.pull_slogan);
                    switch (state) {
                        case RELEASE_TO_REFRESH:
                            sloganView.setVisibility(View.VISIBLE);
                            break;
                        case REFRESHING:
                            sloganView.setVisibility(View.GONE);
                            break;
                        default:
                            sloganView.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            }
        });
    }

    protected void onPause() {
        LogUtil.d(TAG, "onPause");
        super.onPause();
    }

    protected void onStop() {
        LogUtil.d(TAG, "onStop");
        super.onStop();
    }

    protected void onResume() {
        LogUtil.d(TAG, "onResume");
        super.onResume();
        long now = System.currentTimeMillis();
        // 10*60*1000 = 600000 ms. Resuming 11 minutes after the last load refreshes and restarts
        // the timer; resuming after 9 minutes does nothing. On the first resume after
        // onActivityCreate the gap is close to zero, so no second load starts.
        if (now - mRefreshTime > 10*60*1000) {
            mRefreshTime = now;
            _mainActivityController.refresh();
        }
        // Flipping restarts on every resume. setAutoStart also makes the flipper start by itself
        // when it is attached.
        if (mFlipper != null) {
            mFlipper.setAutoStart(true);
            mFlipper.startFlipping();
        }
    }

    @Override
    protected void onActivityDestroy() {
        LogUtil.d(TAG, "onDestroy");
        super.onActivityDestroy();
        // Lets the controller release its resources, then drops the reference. dispatchKeyEvent
        // checks for null before using it.
        if (_mainActivityController != null) {
            _mainActivityController.gc();
            _mainActivityController = null;
        }
    }

    private long exitTime = 0;
    /**
     * The back key is always consumed, on both down and up, so the default back handling never
     * runs. Other keys go to the superclass.
     */
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean handled = false;
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                // A back press during a live-room load cancels it: the controller leaves the
                // channel, the flag is cleared and the hide event is posted.
                if (_loadingLiveRoom) {
                    if (_mainActivityController != null) {
                        _mainActivityController.leaveChannel();
                    }
                    _loadingLiveRoom = false;
                    EventBus.getDefault().post(new ClientEvent(ClientEvent.B_UI_SHOW_MAINFRAME_LOADING, false));
                } else {
                    // Only the first down event exits. Holding back produces repeats with a count
                    // above zero, and those are ignored.
                    if (keyEvent.getRepeatCount() == 0) {
                        WidgetApp.getInstance().exitApp();
                    }
                }
            }
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(keyEvent);
        }
        return handled;
    }


    /**
     * Stops the app through the application context, then finishes this activity.
     */
    public void gc() {
        AppApplication.getContext().stopApp();
        finish();
    }
    
    
    Animation _loaingAnim;

    private MainActivityController     _mainActivityController;
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Events for a button being unchecked are ignored, so only the newly selected list is
        // loaded and tracked.
        if (isChecked) {
            ListView sigerListHot = (ListView) findViewById(R.id.sigerListHot);
            ListView sigerListRecent = (ListView) findViewById(R.id.sigerListRecent);
            ListView sigerListAuth = (ListView) findViewById(R.id.sigerListAuth);
            switch (compoundButton.getId()) {
                case R.id.radio_hot:
                    _mainActivityController.gotoPage(SingerListMgr.LIST_TYPE.LIST_TYPE_HOT);
                    UserActionTracker.sendAction("首頁數據_熱門", TAG);
                    break;
                case R.id.radio_v:
                    _mainActivityController.gotoPage(SingerListMgr.LIST_TYPE.LIST_TYPE_AUTH);
                    UserActionTracker.sendAction("首頁數據_認證",TAG);
                    break;
                case R.id.radio_follow:
                    _mainActivityController.gotoPage(SingerListMgr.LIST_TYPE.LIST_TYPE_FOLLOW);
                    UserActionTracker.sendAction("首頁數據_關注", TAG);
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.feedback:
                startActivity(new Intent(MainActivity.this, FeedBackActivity.class));
                UserActionTracker.sendAction("意見反饋",TAG);
                break;
            // Tapping the error image retries the full load, which also resets mRefreshTime.
            case R.id.loadErrImg:
                initHomePageData();
                break;
            case R.id.home_search_layout:
                startActivity(new Intent(MainActivity.this, SearchActivity.class));
                UserActionTracker.sendAction("搜索",TAG);
                break;
        }
    }
}
