/*
 * Drives the home screen of MainActivity: init binds the activity and registers for EventBus, and
 * gc undoes that. initHomePageData asks a SingerListMgr to refresh every singer list, fetches the
 * banners, and moves _state from STATE_NONE through STATE_INITING to STATE_INITED. Once the full
 * load completes, it builds the grid and tab adapters, shows the main page, and fires the sign-in
 * and daily-gift requests. Their dialogs pass through a small queue so only one is on screen at a
 * time. The two onEventMainThread methods react to login, reconnect, version and live-room events,
 * and rely on init having set _mainActivity.
 */
package rc.letshow.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.LifeCycle;
import rc.letshow.UpdateDownloader;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.RewardGift;
import rc.letshow.api.model.RewardGiftInfo;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.GoogleAnalyticsManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.MainActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.WebViewActivity;
import rc.letshow.ui.adapter.SingerGridViewAdapter;
import rc.letshow.ui.adapter.SingerListAdapter;
import rc.letshow.ui.component.AdViewFlipper;
import rc.letshow.ui.component.ViewFlipperIndicator;
import rc.letshow.ui.fragments.GiftDialogFragment;
import rc.letshow.ui.liveroom.LiveRoomActivity;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

/**
 * 管理主页面
 */
public class MainActivityController extends  BaseController {
    public final static String TAG="MainActivityController";

    /**
     * Key shared by timingBegin in initHomePageData and timingEnd in its completion callback, so
     * both calls refer to the same measurement.
     */
    static final String TimingName = TAG + "initHomePageData";

    /**
     * One banner built by generateOneBanner; it is stored as the tag of its ImageView and read
     * back on click by showBanner.
     */
    public class BannerInfo {
        String img;
        String url;
        String title;
        SingerSummary singerInfo; // 横幅关联的主播，非空时直接进入直播间
        public int duration;
    }

    /**
     * _state is STATE_NONE after init or gc, STATE_INITING once refreshData accepts the first
     * load, and STATE_INITED after the full load; the list adapters exist only from STATE_INITED
     * on.
     */
    private final  static int	STATE_NONE = 0;
    private final  static int	STATE_INITING = 1;
    private final  static int	STATE_INITED = 2;

    /**
     * Set by init and cleared by gc; network and image callbacks check it for null before touching
     * views.
     */
    private MainActivity _mainActivity;

    private SingerListMgr _singerListMgr;
    private SingerGridViewAdapter _singerGridViewAdapter;
    private GridView _singerRecomGridView;

    /**
     * A single ListView whose adapter gotoPage swaps between the hot, auth and follow adapters.
     */
    private ListView 	_singerListView;
    private SingerListAdapter _singerListViewAdapterHot;
    private SingerListAdapter _singerListViewAdapterAuth;
    private SingerListAdapter _singerListViewAdapterFollow;

    private int _state = STATE_NONE;

    /**
     * Registers the instance with LifeCycle tracking; gc removes it again.
     */
    public MainActivityController() {
        super();
        LifeCycle.Track("MainActivityController",this);
    }

    /**
     * Must run before the other methods, and after the activity's layout is set, since the views
     * are looked up here; registering with EventBus is what routes events to the onEventMainThread
     * methods.
     */
    public void init(MainActivity mainActivity) {
        _state = STATE_NONE;
        _mainActivity = mainActivity;
        _singerListView = (ListView) _mainActivity.findViewById(R.id.sigerListHot);
        _singerRecomGridView = (GridView) _mainActivity.findViewById(R.id.singer_gridView);
        EventBus.getDefault().register(this);

    }

    /**
     * Clearing _mainActivity turns pending callbacks into no-ops, and unregistering stops event
     * delivery; call it once for each init.
     */
    public void gc() {
        _state = STATE_NONE;
        _mainActivity = null;
        EventBus.getDefault().unregister(this);
        LifeCycle.UnTrack(this);
    }

    /**
     * Records the chosen singer in the shared AppData channel data first, then requests the join
     * by the singer's sid and cid; the outcome arrives later as EventBus events.
     */
    public void joinChannel(SingerSummary info){
        AppData.getInstance().getCannData().singerSummary = info;
        _clientApi.PJoinChannel(info.sid,info.cid);
    }

    public void leaveChannel(){
        _clientApi.PLeaveChannel();
    }


    /**
     * Type codes held in mLeftDialogList and dispatched by showFragmentDialog.
     */
    private static final int SHOW_CHECKIN_DIALOG = 0x1001;
    private static final int SHOW_GIFT_DIALOG = 0x1002;
    private GiftDialogFragment mGiftFragment;
    private GiftDialogFragment mCheckInFragment;
    /**
     * True from the moment a dialog is shown until mDialogListener sees it dismissed; while true,
     * new dialog requests are queued instead of shown.
     */
    private volatile boolean mHasDialogShow = false;

    /**
     * Parallel queues: the same index holds a dialog type and its payload, so entries are always
     * added and removed in pairs to stay aligned.
     */
    private List<Integer> mLeftDialogList = new ArrayList<Integer>();
    private List<Object> mLeftObjectList = new ArrayList<Object>();

    /**
     * Used only to post the next queued dialog after a delay; it is bound to the thread that
     * creates the controller.
     */
    private Handler mHandler = new Handler();

    /**
     * Requests the daily packet and shows the gift dialog only when checkGiftDataInvalid returns a
     * gift, i.e. result 0, type 1 and a non-empty giftList.
     */
    private void hasGetGift() {
        String cmd = "PGetActivityDailyPacket";

        requestData(cmd, 4040, new HttpJsonTask.HttpResponseHandler() {

            @Override
            public void onHttpTaskResponse(int nTaskType, int nErrorCode, JSONObject object) {

                RewardGift giftData = checkGiftDataInvalid(object);
                if (giftData != null) {
                    showFragmentDialog(SHOW_GIFT_DIALOG, giftData);
                }
            }
        });
    }

    /**
     * 签到功能
     */
    private void sign() {
        // Shows the check-in dialog only when the server reports result 0 and isFbOrGuestLogin
        // returns false.
        String cmd = "PSignInReward";
        requestData(cmd, 4041, new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int nTaskType, int nErrorCode, JSONObject object) {

                boolean isInvalid = checkSignDataInvalid(object);
                if (!isInvalid && !LoginController.getInstance().isFbOrGuestLogin()) {
                    showFragmentDialog(SHOW_CHECKIN_DIALOG, null);
                }

            }
        });

    }

    /**
     * Builds the query as cmd plus the token tail from ClientApi.addUrlTokenTail, then
     * base64-encodes the whole string into one param, so the token travels inside the encoded
     * payload; taskType comes back to the handler as nTaskType.
     */
    private void requestData(String cmd, int taskType, HttpJsonTask.HttpResponseHandler responseHandler) {
        String param = "";
        param = HttpUtil.addParam(param, "cmd", cmd);
        param = ClientApi.addUrlTokenTail(param);
        param = HttpUtil.base64Encode(param);
        HttpJsonTask task = new HttpJsonTask(taskType, "https://app.example/mobile_api.php?param=" + param);
        task.setHandler(responseHandler);
        TaskManager.getInstance().addTask(task);
    }

    /**
     * Appends to useList without clearing it; entries that are not JSON objects are skipped, so
     * the result can be shorter than dataList.
     */
    private void jsonArrayToGiftInfoList(JSONArray dataList, List<RewardGiftInfo> useList) {
        if (dataList == null || useList == null) {
            return;
        }
        int len = dataList.length();

        for (int i = 0; i < len; i++) {
            JSONObject tmpJsObject = dataList.optJSONObject(i);
            if (tmpJsObject != null) {
                RewardGiftInfo tmpGiftInfo = new RewardGiftInfo();
                tmpGiftInfo.setData(tmpJsObject);
                useList.add(tmpGiftInfo);
            }
        }
    }

    /**
     * Returns null on a null response, a detached controller, a non-zero result, a missing data
     * object, a type other than 1, or a missing or empty giftList; optInt yields 0 for a missing
     * result, so that case passes as success. Example:
     * {"result":0,"data":{"type":1,"giftList":[{...}]}} gives a RewardGift holding one
     * RewardGiftInfo.
     */
    private RewardGift checkGiftDataInvalid(JSONObject data) {
        RewardGift rewardGift = null;

        if (data == null || _mainActivity == null) {
            return rewardGift;
        }

        //Code 0表示成功
        if (data.optInt("result") != 0) {
            return rewardGift;
        }


        JSONObject js = data.optJSONObject("data");
        if (js != null) {
            //type 1表示得到礼物
            int mRewardType = js.optInt("type");
            LogUtil.d(TAG, "request data successfully, type:" + mRewardType);
            if (mRewardType == 1) {
                JSONArray dataList = js.optJSONArray("giftList");
                if (dataList != null && dataList.length() != 0) {

                    rewardGift = new RewardGift();
                    rewardGift.title = js.optString("title");
                    rewardGift.subTitle = js.optString("subTitle");
                    rewardGift.description = js.optString("description");
                    ArrayList<RewardGiftInfo> mRewardList = new ArrayList<RewardGiftInfo>();
                    jsonArrayToGiftInfoList(dataList, mRewardList);
                    rewardGift.mInfos = mRewardList;
                }
            }
        }
        return rewardGift;
    }

    /**
     * 检查签到返回status，判断是否已经签过到
     *
     * @param data 服务器返回的数据
     *
     * @return true 表示已经签过到，不需要展示签到界面，否则是没有签过到
     *
     */
    private boolean checkSignDataInvalid(JSONObject data) {

        // A detached controller or null response returns true, so no dialog is shown.
        if (data == null || _mainActivity == null) {
            return true;
        }

        int result = 0;
        //0表示未签到
        result = data.optInt("result", -1);
        LogUtil.d(TAG, "sign status:" + result);
        boolean bInvalid = result == 0 ? false : true;
        return bInvalid;
    }

    /**
     * Shows at most one dialog at a time. Example: if the sign-in and gift responses both succeed,
     * whichever arrives first is shown, the other is queued, and it appears 350 ms after the first
     * is dismissed.
     */
    private void showFragmentDialog(int type, Object obj) {
        if (mHasDialogShow) {
            mLeftDialogList.add(type);
            mLeftObjectList.add(obj);
        } else {
            mHasDialogShow = true;
            switch (type) {
                case SHOW_CHECKIN_DIALOG:
                    showCheckInDialog();
                    break;
                case SHOW_GIFT_DIALOG:
                    showGiftDialogIfInNead((RewardGift) obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shared by both fragments: it clears the showing flag and, if anything is queued, schedules
     * the oldest entry after a 350 ms delay.
     */
    private DialogInterface.OnDismissListener mDialogListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            mHasDialogShow = false;
            if (!mLeftDialogList.isEmpty()) {
                //延迟展示下个窗口
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again at run time because two dismissals within the delay each
                        // post a runnable, while the queue may hold fewer entries.
                        if (!mLeftDialogList.isEmpty()) {
                            // Removing index 0 from both lists keeps first-in, first-out order and
                            // the type/payload pairing.
                            showFragmentDialog(mLeftDialogList.remove(0), mLeftObjectList.remove(0));
                        }
                    }
                }, 350);
            }
        }
    };

    /**
     * The check-in fragment is created once with null data and reused; on later calls it is
     * removed and re-added in one transaction so it shows again. commitAllowingStateLoss avoids
     * the exception commit throws after the activity has saved its state.
     */
    private void showCheckInDialog() {
        if (_mainActivity == null) {
            return;
        }
        FragmentManager fm = _mainActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();


        if (mCheckInFragment == null) {
            mCheckInFragment = GiftDialogFragment.createGiftDialogFragment(null);
            mCheckInFragment.setOnDismissListener(mDialogListener);
            ft.add(mCheckInFragment, "checkInDialog");
            ft.commitAllowingStateLoss();
        } else {
            ft.remove(mCheckInFragment);
            ft.add(mCheckInFragment, "checkInDialog");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Works like showCheckInDialog, but the fragment keeps the RewardGift it was created with:
     * data is used only on the first call, and later calls re-add the existing fragment.
     */
    private void showGiftDialogIfInNead(RewardGift data) {
        FragmentManager fm = _mainActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();


        if (mGiftFragment == null) {
            mGiftFragment = GiftDialogFragment.createGiftDialogFragment(data);
            mGiftFragment.setOnDismissListener(mDialogListener);
            ft.add(mGiftFragment, "giftDialog");
            ft.commitAllowingStateLoss();
        } else {
            ft.remove(mGiftFragment);
            ft.add(mGiftFragment, "giftDialog");
            ft.commitAllowingStateLoss();
        }
    }



    /**
     * 拉取首页数据
     */
    public void initHomePageData() {
        // Runs for the first load and again after a reconnect while _state is STATE_NONE; the
        // SingerListMgr is created lazily and kept for refresh and loadMore.
        LogUtil.d(TAG, "initHomePageData");
        if (_singerListMgr == null) {
            _singerListMgr = new SingerListMgr();
        }
        _mainActivity.displayLoading();

        GoogleAnalyticsManager.timingBegin(TimingName);

        // 首次全部刷新
        boolean refreshSuc = _singerListMgr.refreshData(new SingerListMgr.onSingerListLoadHandler() {
            @Override
            public void onSingerListLoadCompleted(SingerListMgr.LIST_TYPE type) {
                LogUtil.d(TAG, "onSingerListLoadCompleted");
                if (_mainActivity != null) {
                    // The callback treats LIST_TYPE_UNKNOW as completion of the whole refresh,
                    // which is when the adapters can be built from the loaded lists.
                    if (type == SingerListMgr.LIST_TYPE.LIST_TYPE_UNKNOW) {
                        GoogleAnalyticsManager.timingEnd(TimingName, "加载首页数据", ""+ WidgetApp.getInstance().getApiCore().getLoginApi().getTokenInfo().uid,null);

                        // The state must be STATE_INITED before later follow-list completions
                        // reach the reload below, since that adapter only exists after
                        // initTabList.
                        _state = STATE_INITED;
                        initSingerGridView();
                        initTabList();
                        _mainActivity.displayMainPage();
                        // 调用签到
                        sign();
                        hasGetGift();
                    }
                    if (_state == STATE_INITED && type == SingerListMgr.LIST_TYPE.LIST_TYPE_FOLLOW) {
                        _singerListViewAdapterFollow.reload();
                    }
                }
            }

            // On failure the error page is shown and _state stays STATE_INITING, so a later
            // reconnect event, which only re-runs this at STATE_NONE, does not retry.
            @Override
            public void onSingerListLoadError(SingerListMgr.LIST_TYPE type, int err) {
                // 加载失败时显示错误页
                GoogleAnalyticsManager.getInstance().gaSendException("首页数据加载错误：" + err,false);
                LogUtil.d(TAG,"onSingerListLoadError");
                if (_mainActivity != null) {
                    _mainActivity.displayErrorPage(err);
                }
            }
        });
        // When refreshData returns false, _state keeps its previous value and no banner request is
        // made.
        if(refreshSuc) {
            _state = STATE_INITING;
            refreshBanner();
        }
    }

    /**
     * A banner with a singer posts FORWARD_LIVE_ROOM, which onEventMainThread(EventData) in this
     * class handles; a banner with a URL opens WebViewActivity with session parameters if logged
     * in; with neither, nothing happens.
     */
    public void showBanner(BannerInfo bannerInfo) {
        if(bannerInfo == null || _mainActivity == null) {
            return;
        }

        // 先判断是否在直播
        if(bannerInfo.singerInfo != null) {
            // 2040: 点击进入直播间
            EventBus.getDefault().post(new EventData(ShowEvent.FORWARD_LIVE_ROOM,bannerInfo.singerInfo));
        } else if(bannerInfo.url != null && !bannerInfo.url.isEmpty()) {
            if(!AppApplication.getContext().isLogined()) {
                TipHelper.showShort(R.string.exception_tip);
            }else {
                TokenInfo tokenInfo = WidgetApp.getInstance().getApiCore().getLoginApi().getTokenInfo();
                String url = bannerInfo.url;
                // A '?' after the first character means a query already exists. Example: "a/b?x=1"
                // becomes "a/b?x=1&token=...", while "a/b" becomes "a/b?token=...".
                if(url.indexOf('?') > 0) {
                    url += "&";
                } else {
                    url += "?";
                }
                // Only the token is URL-encoded; uid, type, kind and the device id are appended as
                // they are.
                url += "token=" + URLEncoder.encode(tokenInfo.token) + "&uid=" + tokenInfo.uid + "&type=" + tokenInfo.type + "&kind=" + tokenInfo.kind;
                url += "&dev="+AppApplication.getContext().getDeviceId_2();
                // Logs the URL as configured, without the appended session parameters.
                LogUtil.d(TAG, "showBanner,%s", bannerInfo.url);
                Intent intent = new Intent(_mainActivity.getBaseContext(), WebViewActivity.class);
                intent.putExtra("ACTION_WEBVIEW_URL", url);
                intent.putExtra("ACTION_WEBVIEW_TITLE", bannerInfo.title);
                intent.putExtra("ACTION_WEBVIEW_BACK_TYPE", 1);
                _mainActivity.startActivity(intent);
            }
        }
    }

    /**
     * Fetches the banner list without a token; the random r value makes every request URL
     * different. Both initHomePageData and refresh call this.
     */
    public void refreshBanner(){
        LogUtil.d(TAG,"refreshBanner");
        String param = "";
        param = HttpUtil.addParam(param, "cmd", "PGetBanner");
        param = HttpUtil.addParam(param,"r", "" + Math.random());
        param = HttpUtil.base64Encode(param);

        HttpJsonTask task = new HttpJsonTask(TaskConst.GET_HOME_BANNER,"http://app.example/mobile_api.php?param="+param);
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int nTaskType, int nErrorCode, JSONObject object) {
                if(_mainActivity != null) {
                    AdViewFlipper viewFlipper = (AdViewFlipper) _mainActivity.findViewById (R.id.ad_banner_flipper);
                    ViewFlipperIndicator viewFlipperIndicator = (ViewFlipperIndicator) _mainActivity.findViewById(R.id.view_flipper_indicator);

                    // A null response hides both the flipper and its indicator.
                    if(object == null)
                    {
                        viewFlipper.setVisibility(View.GONE);
                        viewFlipperIndicator.setVisibility(View.GONE);
                    }
                    else
                    {
                        try{
                            JSONObject data = object.getJSONObject("data");
                            JSONArray bannerList = data.getJSONArray("banner");
                            if (bannerList.length() > 0) {
                                int count = bannerList.length();

                                //扫尾,先清除之前
                                viewFlipper.removeAllViews();

                                viewFlipper.setVisibility(View.VISIBLE);
                                viewFlipperIndicator.setVisibility(View.VISIBLE);

                                for (int i=0; i<count; i++) {
                                    JSONObject banner = bannerList.getJSONObject(i);
                                    generateOneBanner(banner, viewFlipper);
                                }

                                // Auto-flipping starts only when there is more than one page; a
                                // single banner stays still.
                                if (viewFlipper.getChildCount() > 1) {
                                    viewFlipper.setAutoStart(true);
                                    viewFlipper.startFlipping();
                                }
                                // The indicator is wired up and its dots created only after all
                                // pages are added, so it can see every child.
                                viewFlipper.setOnPageChangeListener(viewFlipperIndicator);
                                viewFlipperIndicator.createIndicators(viewFlipper);
                            } else {
                                viewFlipper.setVisibility(View.GONE);
                                viewFlipperIndicator.setVisibility(View.GONE);
                            }
                        }catch (Exception ex) {
                        }
                    }
                }
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    /**
     * url, img and title are required and throw JSONException when absent; duration defaults to
     * 3000. singer is optional, but when present its uid, sid, cid and nick are required and it is
     * marked as living.
     */
    private void generateOneBanner(JSONObject banner, ViewFlipper viewFlipper) throws JSONException {
        BannerInfo bannerInfo = new BannerInfo();
        bannerInfo.url = banner.getString("url");
        bannerInfo.img = banner.getString("img");
        bannerInfo.title = banner.getString("title");
        bannerInfo.title = banner.getString("title");
        bannerInfo.duration = banner.optInt("duration",3000);

        JSONObject singer = banner.optJSONObject("singer");
        if(singer != null){
            SingerSummary singerInfo = new SingerSummary();
            singerInfo.uid = singer.getInt("uid");
            singerInfo.sid = singer.getInt("sid");
            singerInfo.cid = singer.getInt("cid");
            singerInfo.nick = singer.getString("nick");
            singerInfo.isLiving = true;
            singerInfo.people = "";
            bannerInfo.singerInfo = singerInfo;
        }

        // The ImageView is added at once with wrap-content height and gets its size and picture
        // only when the async image load finishes.
        final ImageView iv = new ImageView(_mainActivity);

        viewFlipper.addView(iv, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // The click listener reads the BannerInfo back from the tag rather than capturing it.
        iv.setTag(bannerInfo);
        iv.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BannerInfo bannerInfo = (BannerInfo) iv.getTag();
                    showBanner(bannerInfo);
                }
            }
        );

        // Memory and disk caching let later banner refreshes reuse images already downloaded.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // loadImage hands back a Bitmap instead of binding to a view, so onLoadingComplete applies
        // it as the view's background.
        ImageLoader.getInstance().loadImage(bannerInfo.img, options, new ImageLoadingListener() {

            @Override

            public void onLoadingStarted(String imageUri, View view) {



            }



            @Override

            public void onLoadingFailed(String imageUri, View view,

                                        FailReason failReason) {



            }



            @Override

            public void onLoadingComplete(String imageUri, View view,

                                          Bitmap loadedImage) {
                // Skipped once gc has cleared the activity.
                if(_mainActivity != null && iv != null) {
                    int width = _mainActivity.getResources().getDisplayMetrics().widthPixels;
                    // Scales the height to the screen width, keeping the aspect ratio: a 720x240
                    // image on a 1080-pixel-wide screen gives 240*1080/720 = 360. Multiplying
                    // before dividing keeps integer precision.
                    int height = loadedImage.getHeight() * width / loadedImage.getWidth();
                    iv.getLayoutParams().height = height;
                    // -1 is the value of MATCH_PARENT.
                    iv.getLayoutParams().width = -1;
                    iv.setBackground(new BitmapDrawable(_mainActivity.getResources(), loadedImage));
                    iv.setVisibility(View.VISIBLE);
                    iv.requestLayout();
                }
            }



            @Override

            public void onLoadingCancelled(String imageUri, View view) {



            }

        });
    }

    /**
     * Reloads banners and all lists; it needs the SingerListMgr that initHomePageData creates.
     * Adapters are reloaded only at STATE_INITED, and the loading state is reset with true on both
     * success and error.
     */
    public void refresh() {
        LogUtil.d(TAG, "refresh");
        refreshBanner();

        _singerListMgr.refreshData(new SingerListMgr.onSingerListLoadHandler() {
            @Override
            public void onSingerListLoadCompleted(SingerListMgr.LIST_TYPE type) {
                LogUtil.d(TAG, "onSingerListLoadCompleted");
                if(_mainActivity != null) {
                    if (_state == STATE_INITED) {
                        if (type == SingerListMgr.LIST_TYPE.LIST_TYPE_UNKNOW) {
                            _singerGridViewAdapter.reload();
                            _singerListViewAdapterHot.reload();
                            _singerListViewAdapterAuth.reload();
                            _singerListViewAdapterFollow.reload();
                        } else if(type == SingerListMgr.LIST_TYPE.LIST_TYPE_FOLLOW){
                            _singerListViewAdapterFollow.reload();
                        }
                    }
                    _mainActivity.resetListViewLoadingState(true);
                }
            }

            @Override
            public void onSingerListLoadError(SingerListMgr.LIST_TYPE type, int err) {
                LogUtil.d(TAG,"onSingerListLoadError");
                if(_mainActivity != null) {
                    String tips = _mainActivity.getResources().getString(R.string.refresh_singerlist_error);
                    tips = String.format(tips,err);
                    TipHelper.showShort(tips);
                    _mainActivity.resetListViewLoadingState(true);
                }
            }
        });
    }

    /**
     * Shared by every loadMore call: it reloads only the adapter of the completed list type and
     * resets the loading state with false. Other types return early without that reset.
     */
    private SingerListMgr.onSingerListLoadHandler _onLoadMoreSingerListHandler = new SingerListMgr.onSingerListLoadHandler() {
        @Override
        public void onSingerListLoadCompleted(SingerListMgr.LIST_TYPE type) {
            if(_mainActivity != null) {
                switch (type) {
                    case LIST_TYPE_HOT:
                        _singerListViewAdapterHot.reload();
                        break;
                    case LIST_TYPE_AUTH:
                        _singerListViewAdapterAuth.reload();
                        break;
                    case LIST_TYPE_FOLLOW:
                        _singerListViewAdapterFollow.reload();
                        break;
                    default:
                        return;
                }
                _mainActivity.resetListViewLoadingState(false);
            }
        }

        @Override
        public void onSingerListLoadError(SingerListMgr.LIST_TYPE type, int err) {
            if(_mainActivity != null) {
                String tips = _mainActivity.getResources().getString(R.string.load_more_singerlist_error);
                tips = String.format(tips,err);
                TipHelper.showShort(tips);
                _mainActivity.resetListViewLoadingState(false);
            }
        }
    };

    /**
     * Like refresh, this needs initHomePageData to have created the SingerListMgr.
     */
    public void loadMore(SingerListMgr.LIST_TYPE listType) {
        _singerListMgr.loadMoreData(listType, _onLoadMoreSingerListHandler);
    }

    public void cancelLoadMore() {

    }



    private void initSingerGridView() {
        LogUtil.d(TAG, "initSingerGridView");

        // The recommended grid is fed from the LIST_TYPE_RECOM list.
        _singerGridViewAdapter = new SingerGridViewAdapter(_mainActivity.getLayoutInflater());
        _singerGridViewAdapter.init(_singerListMgr,SingerListMgr.LIST_TYPE.LIST_TYPE_RECOM);
        _singerRecomGridView.setAdapter(_singerGridViewAdapter);
    }

    /**
     * Only the hot adapter is attached right away, to the same sigerListHot view held in
     * _singerListView; the auth and follow adapters wait for gotoPage. The hot radio button is
     * checked to match.
     */
    private void initTabList() {
        LogUtil.d(TAG, "initTabList");

        View v = _mainActivity.getWindow().getDecorView();
        LayoutInflater inflate = _mainActivity.getLayoutInflater();


        ListView singerListView;
        SingerListAdapter adapter = null;

        singerListView = (ListView) v.findViewById(R.id.sigerListHot);
        adapter = new SingerListAdapter(inflate);
        adapter.init(_singerListMgr,SingerListMgr.LIST_TYPE.LIST_TYPE_HOT);
        singerListView.setAdapter(adapter);
        _singerListViewAdapterHot = adapter;

        adapter = new SingerListAdapter(inflate);
        adapter.init(_singerListMgr,SingerListMgr.LIST_TYPE.LIST_TYPE_AUTH);
        _singerListViewAdapterAuth = adapter;

        adapter = new SingerListAdapter(inflate);
        adapter.init(_singerListMgr,SingerListMgr.LIST_TYPE.LIST_TYPE_FOLLOW);
        _singerListViewAdapterFollow = adapter;

        RadioButton rbtn = (RadioButton) v.findViewById(R.id.radio_hot);
        rbtn.setChecked(true);
    }

    /**
     * Swaps the adapter on the shared ListView; LIST_TYPE_RECNET and any unlisted type leave the
     * current adapter in place.
     */
    public void gotoPage(SingerListMgr.LIST_TYPE type) {
        if(type == SingerListMgr.LIST_TYPE.LIST_TYPE_HOT) {
            _singerListView.setAdapter(_singerListViewAdapterHot);
        } else if(type == SingerListMgr.LIST_TYPE.LIST_TYPE_AUTH) {
            _singerListView.setAdapter(_singerListViewAdapterAuth);
        } else if(type == SingerListMgr.LIST_TYPE.LIST_TYPE_RECNET) {
            // 最近列表不切换
        } else if(type == SingerListMgr.LIST_TYPE.LIST_TYPE_FOLLOW) {
            _singerListView.setAdapter(_singerListViewAdapterFollow);
        }
    }

    /*处理登录状态、版本更新等事件消息*/
    public void onEventMainThread(ClientEvent event) {
        // EventBus calls onEventMainThread methods on the main thread, so the views can be updated
        // directly here.
        LogUtil.d(TAG, "onEventMainThread,%d", event.type);
        // 1022: 账号被踢, 1023: 连接断开
        if(event.type == ClientEvent.B_LOGIN_BROKEN || event.type == ClientEvent.B_KICKOFF) {
            String tips;
            if(event.type == ClientEvent.B_LOGIN_BROKEN){
                tips = _mainActivity.getString(R.string.login_broken);
            } else {
                tips = _mainActivity.getString(R.string.account_kick_off);
            }
            // Runs when the user confirms the tip: it closes every activity, clears the account
            // flag and mobile number, logs out, and relaunches the launch activity with CLEAR_TOP.
            Runnable onConfirm = new Runnable() {
                @Override
                public void run() {
                     // 执行当前activity退出操作
                    ActivityManager.getInstance().popAllActivity();
                    AppData.getInstance().getClientData().bGetAccount = false;
                    UserInfoManager.getInstance().getMyInfo().setMobileNum("");
                    WidgetApp.getInstance().getClientApi().logout();
                    Intent i = _mainActivity.getPackageManager()
                                   .getLaunchIntentForPackage(_mainActivity.getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    _mainActivity.startActivity(i);
                }
            };
            _mainActivity.showMiniTopTip(tips, onConfirm);
        } else if(event.type == ClientEvent.B_LOGIN_TRY_RECONNECT) {
            // 开始重连
            int connectTime = ((Integer)event.data).intValue();
            String tips = _mainActivity.getString(R.string.login_try_connect);
            // A null action shows a tip with nothing to confirm.
            _mainActivity.showMiniTopTip(tips, null);
        } else if(event.type == ClientEvent.B_LOGIN_RECONNECTED) {
            // 重连成功
            _mainActivity.hideMiniTopTips();
            // The home data is re-requested only when no load has been accepted yet; an inited or
            // in-progress load is left alone.
            if(_state == STATE_NONE) {
                LogUtil.d(TAG, "B_LOGIN_RECONNECTED,should refresh again");
                initHomePageData();
            }
        } else if(event.type == ClientEvent.B_NEW_VERSION_FOUND) {
            // 有新版本
            UpdateDownloader.UpdateInfo ui = (UpdateDownloader.UpdateInfo) event.data;
            _mainActivity.showNewVersionNotify(ui);
        } else if(event.type == ClientEvent.B_MAINFRAME_LOADING_CANCEL) {
            // Leaves the channel whose join showed the loading dialog in the FORWARD_LIVE_ROOM
            // branch.
            leaveChannel();
        }
    }

    /**
     * Handles joining live rooms: FORWARD_LIVE_ROOM starts a join, JOINED_LIVE_ROOM opens the
     * room, and either join result closes the loading dialog.
     */
    public void onEventMainThread(EventData data) {
        if (data.type == ShowEvent.JOINED_LIVE_ROOM) {
            // 进入直播间成功
            SingerSummary info = (SingerSummary) data.data;
            onJoinLiveRoomSuc(info);
        } else if (data.type == ShowEvent.FORWARD_LIVE_ROOM) {
            // 点击进入直播间
            if(!AppApplication.getContext().isLogined()) {
                TipHelper.showShort(R.string.exception_tip);
            }else {
                SingerSummary item = (SingerSummary) data.data;
                // An sid of 0 is treated as a singer not currently live, so no join is attempted.
                if (item.sid != 0) {
                    joinChannel(item);
                    _mainActivity.showLoadingDialog();
                } else {
                    TipHelper.showShort(R.string.singer_not_living);
                }
            }
        } else if( (data.type == ClientEvent.B_JOIN_CHANNEL) || (data.type == ClientEvent.B_JOIN_CHANN_FAILED)) {
            _mainActivity.dismissLoadingDialog();
            if( data.type == ClientEvent.B_JOIN_CHANN_FAILED) {
            }
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing LiveRoomActivity forward instead of stacking a new one;
     * info is used only for the log line.
     */
    protected void onJoinLiveRoomSuc(SingerSummary info) {
        LogUtil.d(TAG, "onJoinLiveRoomSuc,cid:%d", info.cid);
        Intent intent = new Intent(_mainActivity,LiveRoomActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        _mainActivity.startActivity(intent);
    }
}
