/*
 * Hosts a live room screen: a video area sized from the screen width, a three-tab pager (chat,
 * audience, more) with a sliding underline, an input bar tied to the chat tab, and a top tip strip
 * for connection notices. onActivityCreate wires these in a fixed order: views and tab fragments
 * come first, then the video, room and input controllers, and then tab 0 is applied, because tab
 * selection drives the input controller and the input controller needs the chat fragment. Tab
 * state flows one way: button clicks move the pager, and page changes call doSelectTab. Event bus
 * messages close the input bar, re-enable the more tab, refresh the follow state or open the exit
 * dialog.
 */
package rc.letshow.ui.liveroom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import de.greenrobot.event.EventBus;

import rc.letshow.AnimationHelper.SpiritView;
import rc.letshow.AppData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.DebugManager;
import rc.letshow.manager.GoogleAnalyticsManager;
import rc.letshow.ui.BaseActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.ShareActivity;
import rc.letshow.ui.adapter.LiveRoomTabPageAdapter;
import rc.letshow.ui.anim.LiveSingerBarAnimation;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.event.UIEvent;
import rc.letshow.ui.fragments.AudienceFragment;
import rc.letshow.ui.fragments.GroupChatFragment;
import rc.letshow.ui.fragments.SingerMoreFragment;
import rc.letshow.ui.liveroom.mount.MountEntranceMgr;
import rc.letshow.util.Alert;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;

public class LiveRoomActivity extends BaseActivity
{
    public static final String TAG = "LiveRoomActivity";
    private VideoViewController mVideoController;

    /**
     * Each row is one tab: its button view id, its image when not chosen and its image when
     * chosen. Row order is also the pager's page order, since initTab adds the fragments in this
     * order and tags each button with its row index.
     */
    static final int[][] ROOM_TAB_MAP = {
            {R.id.live_nav_chat_1, R.drawable.room_tab_chat_normal, R.drawable.room_tab_chat_press},
            {R.id.live_nav_audience_1, R.drawable.room_tab_audience_normal, R.drawable.room_tab_audience_press},
            {R.id.live_nav_more_1, R.drawable.room_tab_more_normal, R.drawable.room_tab_more_press
            },
    };
    // ui views
    private ViewPager mTabViewPager;
    private LiveRoomTabPageAdapter mTabPagerAdapter;

    private View miniTip;

    private GroupChatFragment _groupChatFragment;
    private SingerMoreFragment _moreFragment;

    private AlertDialog exitAlert;

    private LiveRoomController mLiveRoomController;

    private InputViewController mInputViewController;

    private View mLiveTab;
    private ImageView share_;

    @Override
    protected Bundle beforeActivityCreate(Bundle saveInstanceState)
    {
        return null;
    }

    @Override
    public void onActivityCreate(Bundle saveInstanceState)
    {
        super.onActivityCreate(saveInstanceState);
        LogUtil.d(TAG, "onCreate start");

        // Keeps the display lit while the room is open, so the screen timeout does not blank the
        // video.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.singer_live_room);
        GoogleAnalyticsManager.getInstance().gaSendViewHit("直播间");
        EventBus.getDefault().register(this);

        bindView();
        bindListener();
        initTab();
        SingerSummary cur = null;
        // A restored instance carries the singer summary that onSaveInstanceState stored under the
        // class's simple name; a fresh launch reads the current one from AppData instead.
        if(null != saveInstanceState && saveInstanceState.containsKey(SingerSummary.class.getSimpleName())){
           cur = saveInstanceState.getParcelable(SingerSummary.class.getSimpleName());
        }else{
            cur = AppData.getInstance().getCannData().singerSummary;
        }
        // video.
        mVideoController = new VideoViewController();
        // The video height is three quarters of the width, a 4:3 box; for example, a width of 1080
        // px gives 810 px.
        mVideoController.initView(this,
                findViewById(R.id.video_layout),
                (SpiritView)findViewById(R.id.giftSpiritView),
                cur,
                Util.screenWidth,
                Util.screenWidth * 3/4);

        // live room.
        mLiveRoomController = new LiveRoomController();
        mLiveRoomController.init(this, mVideoController);

        // doSelectTab(0) just below calls into this controller, so the controller must exist
        // before the first tab is applied.
        mInputViewController = new InputViewController();
        mInputViewController.init(this, findViewById(R.id.input_layout), findViewById(R.id.chat_layout));
        // The chat fragment both receives messages sent from the input bar and holds a reference
        // back to the input controller; _groupChatFragment is non-null here only because initTab
        // ran earlier.
        mInputViewController.setOnSendMsgListener(_groupChatFragment);
        _groupChatFragment.setInputViewController(mInputViewController);

        //set default tab
        doSelectTab(0);

        if(DebugManager.getInstance().isShowSingerDebugInfo()){
            TipHelper.showSingerInfo("CurrentSinger", cur, Gravity.BOTTOM);
        }
        LoginController.getInstance().setHasSummary(false);
        LogUtil.d(TAG, "onCreate end");
    }

    private void bindView()
    {
        miniTip = findViewById(R.id.miniTip);

        mLiveTab = findViewById(R.id.live_tab);

        share_ = (ImageView)findViewById(R.id.btn_live_room_share);
        share_.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the share screen only when the login check returns false; otherwise the
                // click does nothing more here.
                if (!LoginController.getInstance().checkFbOrGuestLogin(true, LiveRoomActivity.this)) {
                    startActivity(new Intent(LiveRoomActivity.this, ShareActivity.class));
                }
            }
        });
    }

    private void bindListener()
    {
    }

    /**
     * Applies the tab visuals for one page index, and indexes at or past the table length do
     * nothing. Each other tab that is unclickable, or is the more tab flagged by mIsMoreClickable,
     * gets its normal image, background and clickability back. The chosen tab gets its chosen
     * image and becomes unclickable, so tapping it again is ignored. The input bar is shown only
     * for the chat tab, the mount entrance is forbidden on every tab but the first, and the
     * underline slides in 300 ms.
     */
    public void doSelectTab(int index)
    {
        LogUtil.d(TAG, "select tab,index: " + index);
        if(index < ROOM_TAB_MAP.length){
            int padding = (int)getResources().getDimension(R.dimen.live_room_tab_padding);
            for(int i = 0; i < ROOM_TAB_MAP.length; ++i){
                if(i == index)continue;
                ImageView tmp = ((ImageView)findViewById(ROOM_TAB_MAP[i][0]));
                // The more tab can be clickable while still drawn as chosen, because
                // FLOAT_LAYER_SHOW re-enables it. The flag makes this loop reset its look anyway,
                // and the flag clears itself once used.
                if(!tmp.isClickable() || (mIsMoreClickable && i==mMoreIndex)){
                    tmp.setImageResource(ROOM_TAB_MAP[i][1]);
                    tmp.setBackgroundResource(R.drawable.live_room_bg_drawable);
                    // Padding is set again after each background change, because a new background
                    // drawable can replace the view's padding.
                    tmp.setPadding(padding,padding,padding,padding);
                    tmp.setClickable(true);
                    if (mIsMoreClickable && i==mMoreIndex) {
                        mIsMoreClickable = false;
                    }
                }
            }

            mInputViewController.showInputView(ROOM_TAB_MAP[index][0] == R.id.live_nav_chat_1);

            ImageView cur = ((ImageView)findViewById(ROOM_TAB_MAP[index][0]));
            cur.setImageResource(ROOM_TAB_MAP[index][2]);
            cur.setBackgroundResource(R.drawable.live_room_bg_chosen_drawable);
            cur.setPadding(padding,padding,padding,padding);
            cur.setClickable(false);
            //执行tab下面的移动动画
            View line = findViewById(R.id.tab_border);
            final int x = line.getLeft();
            final int paddingLeft = line.getPaddingLeft();
            LogUtil.d(TAG, "tab animation,x:%d,paddingLeft:%d,to X:%d", x, paddingLeft, cur.getLeft());

            int offset  =  cur.getLeft() - x;

            float ofsetF = ViewHelper.getTranslationX(line);
            // The underline's translationX animates from its current offset to the chosen tab's
            // left edge. For example, if the tabs are 360 px wide, choosing the third tab moves it
            // to 720 px.
            Animator anim = ObjectAnimator.ofFloat(line,"translationX",ofsetF, cur.getLeft());
            anim.setDuration(300);
            anim.start();

            MountEntranceMgr.getInstance().setForbid(index != 0);
        }
    }

    /**
     * Row of the more tab in ROOM_TAB_MAP, set while initTab builds the fragments; the event
     * handler and the click listener use it to find the more button.
     */
    private int mMoreIndex;
    /**
     * Set when the more page reports that its float layer is shown. It tells doSelectTab to
     * restore the more tab's normal look once another tab is chosen.
     */
    private boolean mIsMoreClickable;
    
    private void initTab()
    {
        // Buttons carry their row index as a tag, which is set below. While the more page's float
        // layer is shown, tapping the more tab again disables it, asks the more page to hide the
        // layer with animation, and stops there. Tapping any other tab asks the more page to hide
        // the layer and then goes on. The pager moves only when the index differs from the current
        // page, and its page-change callback then runs doSelectTab.
        View.OnClickListener tabBtnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int id = v.getId();
                Object tag = v.getTag();

                if(null != tag) {
                    int idx = (Integer)tag;
                    if (_moreFragment.isFloatShow()) {
                        if (mMoreIndex == idx) {
                            // 已点击，禁用
                            View moreView = findViewById(ROOM_TAB_MAP[mMoreIndex][0]);
                            moreView.setClickable(false);
                            mIsMoreClickable = false;
                            // 向更多页面发送设置成发歌状态事件
                            EventBus.getDefault().post(new ShowEvent(ShowEvent.HIDE_FLOAT_LAYER_ANI, null));
                            return;
                        } else {
                            // 发送隐藏点歌/发歌事件
                            EventBus.getDefault().post(new ShowEvent(ShowEvent.HIDE_FLOAT_LAYER, null));
                        }
                    }
                    if(idx != mTabViewPager.getCurrentItem()){
                        mTabViewPager.setCurrentItem(idx, true);
                    }
                }
            }
        };

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        // The underline is one tab wide: the screen width split evenly over the table's rows, for
        // example 1080 px / 3 = 360 px.
        int borderWidth = screenWidth / ROOM_TAB_MAP.length;
        View tabBorder = findViewById(R.id.tab_border);
        ViewGroup.LayoutParams params = tabBorder.getLayoutParams();
        params.width = borderWidth;
        tabBorder.setLayoutParams(params);
        

        mTabViewPager = (ViewPager)findViewById(R.id.vp_content);
        mTabViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i2)
            {
            }

            @Override
            public void onPageSelected(int i)
            {
                // Every page change, whether from a swipe or a tab click, goes through
                // doSelectTab, so tab visuals are updated in that one place.
                doSelectTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
            }
        });

        // A limit of 3 keeps all three tab fragments alive instead of recreating pages as the user
        // swipes.
        mTabViewPager.setOffscreenPageLimit(3);
        mTabPagerAdapter = new LiveRoomTabPageAdapter(getSupportFragmentManager());
        SpiritView spiritView = (SpiritView)findViewById(R.id.giftSpiritView);
        for(int i = 0; i < ROOM_TAB_MAP.length; ++i){
            int id = ROOM_TAB_MAP[i][0];
            View tmp = findViewById(ROOM_TAB_MAP[i][0]);
            // Only rows whose button exists in the layout get a page, a tag and the click
            // listener.
            if(null != tmp){
                Fragment fragment = null;
                switch (id){
                    case R.id.live_nav_chat_1:
                        _groupChatFragment = new GroupChatFragment();
                        // The chat fragment shares the same gift sprite view that onActivityCreate
                        // also hands to the video controller.
                        _groupChatFragment.setSpiritView(spiritView);
                        _groupChatFragment.setOutView((OuterView)findViewById(R.id.live_room_out_view));
                            fragment = _groupChatFragment;
                        break;
                    case R.id.live_nav_audience_1:
                        fragment = new AudienceFragment();
                        break;
                    case R.id.live_nav_more_1:
                        mMoreIndex = i;
                        _moreFragment = new SingerMoreFragment();
                        fragment = _moreFragment;
                        break;
                    default:
                        break;

                }
                if(null != fragment){
                    mTabPagerAdapter.addPager(fragment);
                    tmp.setTag(i);
                    tmp.setOnClickListener(tabBtnClickListener);
                }
            }
        }

        mTabViewPager.setAdapter(mTabPagerAdapter);
        mTabViewPager.setCurrentItem(0);
    }

    void exitRoom(){
        // Shows a confirm/cancel dialog. Confirm dismisses it and asks the room controller to
        // leave the channel, which also finishes this activity. Both buttons clear exitAlert, so a
        // later call starts with a fresh dialog.
        exitAlert = Alert.show(this,
            getString(R.string.alert_title_text),
            getString(R.string.exit_channel_text),
            getString(R.string.conform),
            getString(R.string.cancel),
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // ok
                    if (exitAlert != null) {
                        exitAlert.dismiss();
                        exitAlert = null;
                    }
                    if (mLiveRoomController != null)
                        mLiveRoomController.exitLiveroom();
                }
            },
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // cancel
                    if (exitAlert != null) {
                        exitAlert.dismiss();
                        exitAlert = null;
                    }
                }
            }
        );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is always consumed. The input bar, then the chat fragment, then the more fragment
        // get a chance in that order, and the first one that handles it stops the rest. Only when
        // none of them handles it is the exit dialog shown; other keys get the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(mInputViewController.handleKeyBack()
                    || _groupChatFragment.handleKeyBack()
                    || _moreFragment.handleBack())
            {
                //fragment消耗掉了back事件
            }
            else {
                exitRoom();
            }
            ret = true;
        }else{
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onResume() {
        LogUtil.d(TAG, "onResume");
        super.onResume();

        if (mLiveRoomController != null)
        {
            mLiveRoomController.resume();
        }
    }

    @Override
    protected void onPause() {
        LogUtil.d(TAG, "onPause");
        super.onPause();
        if (mLiveRoomController != null)
        {
            mLiveRoomController.onPause();
        }
    }

    @Override
    public void onStop() {
        LogUtil.d(TAG, "onStop");
        // The gift sprite animation is stopped each time the activity is no longer visible.
        SpiritView spiritView = (SpiritView)findViewById(R.id.giftSpiritView);
        spiritView.stop();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the current singer summary under the key that onActivityCreate looks for, so a
        // recreated room restores the same singer.
        outState.putParcelable(
                SingerSummary.class.getSimpleName(),
                AppData.getInstance().getCannData().singerSummary);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityDestroy() {
        LogUtil.d(TAG, "onDestroy");
        // Tear-down releases the video first, then the input bar, the singer bar animation and
        // this activity's bus subscription, and last the room controller, which also clears the
        // in-channel flag.
        if (mVideoController != null) {
            mVideoController.stop();
            mVideoController.gc();
            mVideoController = null;
        }
        if (mInputViewController != null) {
            mInputViewController.gc();
            mInputViewController = null;
        }
        LiveSingerBarAnimation.getInstance().gc();
        EventBus.getDefault().unregister(this);
        if (mLiveRoomController != null) {
            mLiveRoomController.gc();
            mLiveRoomController = null;
        }
        super.onActivityDestroy();
    }

    public void onEventMainThread(UIEvent data){
        // Some UI event types only leave input mode; one type also opens the exit dialog after
        // leaving input mode; all other types are ignored.
        switch (data.type) {
            case 5006:
                break;
            case 5007:
            case 5009:
                if (mInputViewController.isInInputMode()) {
                    mInputViewController.exitInputMode();
                }
                break;
            case 5008:
                if (mInputViewController.isInInputMode()) {
                    mInputViewController.exitInputMode();
                }
                exitRoom();
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(ShowEvent data) {
        if (data.type == ShowEvent.B_FLOOW_CHANGE) {
            boolean isShow = (Boolean) data.data;
            if (mVideoController != null) {
                mVideoController.updateFollowState();
            }
        } else if (data.type == ShowEvent.FLOAT_LAYER_SHOW) {
            // The more page reports that its float layer is shown. The more tab is made tappable
            // again so that a second tap hides the layer through initTab's click listener.
            View moreView = findViewById(ROOM_TAB_MAP[mMoreIndex][0]);
            moreView.setClickable(true);
            mIsMoreClickable = true;
        }
    }

    /**
     * Each call replaces the text and the click action. A null action leaves the strip visible
     * with taps doing nothing; LiveRoomController uses this strip for connection-state notices.
     */
    public void showMiniTopTips(String tips, final Runnable onClick)
    {
        TextView tipText = (TextView) miniTip.findViewById(R.id.mini_tip_text);
        tipText.setText(tips);
        miniTip.setVisibility(View.VISIBLE);
        miniTip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (onClick != null)
                {
                    onClick.run();
                }
            }
        });
    }

    public void hideMiniTopTips()
    {
        miniTip.setVisibility(View.GONE);
    }
}
