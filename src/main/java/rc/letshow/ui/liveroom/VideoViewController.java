/*
 * Drives the live-room video panel: it wires the panel's views, follows the stream through a small
 * state machine and keeps the on-screen overlays in step with it. Stream events arrive on the
 * EventBus as LiveStreamEvent codes, move mState through setState, and updateDisplay chooses
 * between the loading text, the video view and the offline message. Failures stop playback and
 * start a repeating stream request on mHandler until a stream-enable event arrives. Phone, room
 * and follow events adjust audio, the online count and the follow buttons. The inner helper runs a
 * flower countdown and send animation. gc must be called to unregister and cancel pending work.
 */
package rc.letshow.ui.liveroom;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONObject;

import rc.letshow.AnimationHelper.Spirit;
import rc.letshow.AnimationHelper.SpiritView;
import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.LifeCycle;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.LiveStreamEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.Singer;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.model.StreamInfo;
import rc.letshow.api.widget.ShowPlugin;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.BaseController;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.DebugManager;
import rc.letshow.manager.GoogleAnalyticsManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.UserInfoActivity;
import rc.letshow.ui.anim.LiveSingerBarAnimation;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.component.ProgressPieView;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.event.UIEvent;
import rc.letshow.util.Alert;
import rc.letshow.util.SingerCalculator;
import rc.letshow.util.TipHelper;

/**
 * Needs initView before any other call, because it creates mMiraVideo, sets mContext and registers
 * for events; gc ends that lifetime.
 */
public class VideoViewController extends BaseController {
    public static final String TAG = "VideoViewController";

    /**
     * Timer keys are prefixed with TAG so each begin and end pair in this class uses the same key.
     */
    static final String TIMING_LIVE_STREAM_URL = TAG + "TIMING_LIVE_STREAM_URL";
    static final String TIMING_LIVE_STREAM_ENABLE = TAG + "TIMING_LIVE_STREAM_ENABLE";
    static final String TIMING_VIDEO = TAG + "TIMING_VIDEO";


    /**
     * Each flag makes its timer end, and the next one begin, at most once per controller, even
     * though the matching events can arrive many times across retries.
     */
    private boolean TIMING_LIVE_STREAM_URL_REPORT;
    private boolean TIMING_LIVE_STREAM_ENABLE_REPORT;


    private Context mContext;
    private MiraVideoController mMiraVideo;

    private TextView mTimeTxt = null;
    private TextView mAddressTxt = null;
    private View mTopBar, mBottomBar, mVideoView, mLoadingLayout;
    private View mVideoLayout;
    private TextView mLoadTipsText;
    private TextView mNetSpeedTracker;
    private ProgressBar mVideoConnecttingProgressBar;

    private View mFollowSinger, mUnFollowSinger;
    private TextView mOnlineCount, mFollowCount, mSinger_nick, mSinger_level;
    private ImageView mSinger_level_iocn;

    private View mExitRoomBtn;

    /**
     * Set while an online-count refresh is pending, so a burst of join or leave events within one
     * second leads to a single recount.
     */
    private boolean mOnlineCountUpdating = false;

    /**
     * The states are ordered by how far setup has got; updateDisplay prints the loading states'
     * number into the loading text, so values 0 to 3 show up to the user.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_REQUEST_STEAM_ENABLE = 1;
    private static final int STATE_REQUEST_STEAM_URL = 2;
    private static final int STATE_LIVE_LOADING = 3;

    private static final int STATE_LIVE = 4;
    private static final int STATE_NO_LIVE = 5;
    private static final int STATE_LIVE_ERROR = 6;

    /**
     * Changed only through setState, so every change also refreshes the display.
     */
    private int mState = STATE_IDLE;
    private long mSid;
    private long mSingerUid;

    private Handler mHandler = new Handler();
    /**
     * Counts stream requests made by mGetStreamRunnable; it is reset to 0 when the stream reaches
     * STATE_LIVE or the room reconnects without playback.
     */
    private int mRetryCount = 0;

    /**
     * Lets only the first URL event put the view into the loading state; later URL events after a
     * failure keep STATE_LIVE_ERROR until playback starts.
     */
    private boolean _bFirtTimeShow = true;

    /**
     * Built with the controller, and its constructor registers it on the EventBus, so it receives
     * flower events even before initView runs.
     */
    private MyFlowerCountHelper mMyFlowerCountHelper = new MyFlowerCountHelper();

    public VideoViewController() {
        LifeCycle.Track(TAG, this);
    }

    /**
     * mContext, mSid and mSingerUid must be set before init and updateDisplay, which read them.
     * The two delayed posts show the top and bottom bars after one second and hide them again at
     * six seconds, giving about five seconds of visibility. singerInfo is dereferenced here, so it
     * must not be null, although init also checks it.
     */
    public void initView(Context mContext, View factoryView, SpiritView spiritView, SingerSummary singerInfo, int width, int height) {


        this.mContext = mContext;
        this.mVideoLayout = factoryView;
        mAddressTxt = (TextView) factoryView.findViewById(R.id.address);
        mTimeTxt = (TextView) factoryView.findViewById(R.id.time);
        mVideoView = factoryView.findViewById(R.id.videoView);
        mLoadingLayout = factoryView.findViewById(R.id.load_layout);
        mLoadTipsText = (TextView) factoryView.findViewById(R.id.tv_load);
        mNetSpeedTracker = (TextView) factoryView.findViewById(R.id.net_speed_tracker);


        mTopBar = factoryView.findViewById(R.id.video_top_bar);
        mBottomBar = factoryView.findViewById(R.id.video_bottom_bar);

        mFollowSinger = mVideoLayout.findViewById(R.id.lb_like);
        mUnFollowSinger = mVideoLayout.findViewById(R.id.lb_unlike);

        mOnlineCount = (TextView) mVideoLayout.findViewById(R.id.online_people_count);
        mFollowCount = (TextView) mVideoLayout.findViewById(R.id.singer_follow_count);
        mSinger_nick = (TextView) mVideoLayout.findViewById(R.id.singer_nick);
        mSinger_level = (TextView) mVideoLayout.findViewById(R.id.singer_level);
        mSinger_level_iocn = (ImageView) mVideoLayout.findViewById(R.id.singer_level_icon);

        mExitRoomBtn = (View) mVideoLayout.findViewById(R.id.btn_live_room_return);
        mVideoConnecttingProgressBar = (ProgressBar) mVideoLayout.findViewById(R.id.video_connecting);

        mMyFlowerCountHelper.init(mVideoLayout,
                (ProgressPieView) mVideoLayout.findViewById(R.id.flower_time),
                (TextView)mVideoLayout.findViewById(R.id.gift_number),
                spiritView);

        _bFirtTimeShow = true;

        mSid = singerInfo.sid;
        mSingerUid = singerInfo.uid;
        init(width, height, singerInfo);
        updateDisplay();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showVideoBar(View.VISIBLE);
            }
        }, 1000);//1sec



        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showVideoBar(View.INVISIBLE);
            }
        }, 6000);


        GoogleAnalyticsManager.timingBegin(TIMING_LIVE_STREAM_ENABLE);

    }

    /**
     * Polls once a second while the app is in the foreground and mutes audio once another package
     * is on top. onResume cancels the polling, and clearing mContext in gc stops it at the next
     * run.
     */
    Runnable mCheckAppIsInBackground = new Runnable() {

        @Override
        public void run() {
            if(mContext != null && mMiraVideo != null) {
                if (isAppOnBackground()) {
                    mMiraVideo.enableAudio(false);
                } else {
                    mHandler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Requests the stream, then reposts itself every two seconds. It keeps going until a
     * stream-enable event (3014) removes it, retry restarts it, gc cancels it, or mContext becomes
     * null.
     */
    private Runnable mGetStreamRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "retry,%d", mRetryCount);
            if (mContext != null) {
                mRetryCount++;
                getVideoStream();
                mHandler.postDelayed(this, 2000L);
            }
        }
    };

    /**
     * Guards the stream-enable handling so only the first such event after start, or after a
     * failure, is acted on; stopAndGetStreamRetry clears it so the next one counts again.
     */
    protected boolean stream_enable_msg_recv = false;

    /**
     * Asks the inherited video plugin for the stream; the answer comes back as a LiveStreamEvent
     * handled below.
     */
    public void getVideoStream() {
        this._videoPlugin.getStream();
    }

    /**
     * The address text shows the URL being played before playback is handed to the video
     * controller.
     */
    public void playVideo(StreamInfo streamInfo) {
        mAddressTxt.setText(streamInfo.url);
        mMiraVideo.playVideo(streamInfo);
    }

    public void stop() {
        mMiraVideo.stop();
    }

    /**
     * After an error the stream is requested again at once rather than waiting for the retry loop.
     * Audio is turned back on every time, which undoes a mute from the background poll or from a
     * phone call.
     */
    public void onResume() {
        if (mState == STATE_LIVE_ERROR) {
            getVideoStream();
        }
        mHandler.removeCallbacks(mCheckAppIsInBackground);
        mMiraVideo.enableAudio(true);
    }

    /**
     * When live audio in the background is allowed nothing is scheduled, so audio keeps playing;
     * otherwise polling starts after half a second.
     */
    public void onPause() {
        if (!Configure.ins().isLiveInBackgroundEnable()) {
            mHandler.postDelayed(mCheckAppIsInBackground, 500);
        }
    }

    /**
     * Compares the package of the most recent task's top activity with this app's package. An
     * empty task list or any exception leaves the result false, so the app is treated as being in
     * the foreground.
     */
    public boolean isAppOnBackground() {
        boolean background = false;
        try {
            ActivityManager am = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            String packageName = mContext.getPackageName();

            List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
            if (tasksInfo.size() > 0) {
                String top = tasksInfo.get(0).topActivity.getPackageName();
                LogUtil.d(TAG, "top Activity:%s ", top);
                if (!packageName.equals(top)) {
                    background = true;
                }
            }
        } catch (Exception e) {

        }
        return background;
    }

/**
 * Runs teardown in order: stops tracking, cancels the count and stream runnables, unregisters from
 * the bus, closes a visible unfollow dialog, tears down the flower helper and stops playback.
 * mContext is cleared last among these, which makes any runnable still queued do nothing. The
 * video timer is then ended, labelled with the singer uid and the nick text still on screen.
 */
public void gc() {
    LifeCycle.UnTrack(this);
    mHandler.removeCallbacks(mUpdateOnlineCount);
    mHandler.removeCallbacks(mGetStreamRunnable);
    EventBus.getDefault().unregister(this);
    if(mUnfollowDialog != null && mUnfollowDialog.isVisible())
    {
        mUnfollowDialog.dismiss();
        mUnfollowDialog = null;
    }

    mMyFlowerCountHelper.gc();

    stop();
    mContext = null;

    GoogleAnalyticsManager.timingEnd(TIMING_VIDEO,"直播间",
            ""+mSingerUid,mSinger_nick.getText().toString());
}

    /**
     * Any value other than VISIBLE hides the bars, including GONE.
     */
    private void showVideoBar(int visibility) {
        if (visibility == View.VISIBLE) {
            LiveSingerBarAnimation.getInstance().showBar(mTopBar, mBottomBar);
        } else {
            LiveSingerBarAnimation.getInstance().hideBar(mTopBar, mBottomBar);
        }
    }

    /**
     * Registers this controller on the EventBus first, so the event handlers below can run from
     * here on. The video container is resized to the given size before the video controller is
     * attached to its child view.
     */
    private void init(int video_widgth, int video_height, final SingerSummary singerInfo) {
        EventBus.getDefault().register(this);

        Log.d(TAG, "video size: " + video_widgth + "," + video_height);

        final ViewGroup.LayoutParams p = mVideoLayout.getLayoutParams();
        p.height = video_height;
        p.width = video_widgth;
        this.mVideoLayout.setLayoutParams(p);

        mMiraVideo = new MiraVideoController();

        View miraVideoView = mVideoLayout.findViewById(R.id.miraVideo);
        mMiraVideo.init(miraVideoView);

        // The same listener is used for the video and the loading overlay, so tapping either one
        // toggles the bars. It returns false so the touch still reaches the views' own handling.
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "video onTouch" + event.toString());
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int visibility = mTopBar.getVisibility();
                    if (visibility == View.VISIBLE) {
                        LiveSingerBarAnimation.getInstance().hideBar(mTopBar,mBottomBar);
                    } else {
                        LiveSingerBarAnimation.getInstance().showBar(mTopBar,mBottomBar);
                    }
                    // A bus event with code 5007 is posted on every press, together with the
                    // toggle.
                    bus.post(new UIEvent(5007, null));
                }
                return false;
            }
        };

        miraVideoView.setOnTouchListener(listener);
        mLoadingLayout.setOnTouchListener(listener);


        mFollowSinger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followSinger();
                UserActionTracker.sendAction("關注主播","LiveRoomActivity");
            }
        });

        mUnFollowSinger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unFollowSinger();
            }
        });

        mExitRoomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the room is not handled here; code 5008 is posted on the bus for the
                // receiver to act on.
                bus.post(new UIEvent(5008, null));
            }
        });

        // The avatar, nick and online count come from the summary only when it is given; the count
        // is then replaced by the user-list size on later join or leave events.
        if (singerInfo != null) {
            AvatarView civ = (AvatarView) mVideoLayout.findViewById(R.id.singer_avatar);
            civ.loadAvatar(singerInfo.uid);

            civ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext, UserInfoActivity.class);
                    i.putExtra("uid", String.valueOf(singerInfo.uid));
                    mContext.startActivity(i);
                }
            });

            mSinger_nick.setText(singerInfo.nick);
            String text = String.format(mContext.getString(R.string.online), singerInfo.people);
            mOnlineCount.setText(text);
        }

        mMyFlowerCountHelper.updateFlowerInfo();

        updateFollowState();
        // The network-speed line is shown only when the debug manager enables it; its text is
        // filled by event 3016.
        mNetSpeedTracker.setVisibility(DebugManager.getInstance().isShowLiveNetSpeedInfo() ? View.VISIBLE : View.GONE);
    }

    /**
     * Exactly one of the two buttons is visible: unfollow while following, follow otherwise. When
     * no show plugin exists, isFollowing returns false and the follow button shows.
     */
    public void updateFollowState() {
        if (isFollowing()) {
            mUnFollowSinger.setVisibility(View.VISIBLE);
            mFollowSinger.setVisibility(View.GONE);
        } else {
            mFollowSinger.setVisibility(View.VISIBLE);
            mUnFollowSinger.setVisibility(View.GONE);
        }
    }

    /**
     * Removing before posting keeps a single loop running, and the first request goes out at once
     * instead of after the two-second delay. It does nothing once gc has cleared mContext.
     */
    private void retry() {
        if (mContext != null) {
            mHandler.removeCallbacks(mGetStreamRunnable);
            mHandler.post(mGetStreamRunnable);
        }
    }

    /**
     * 3014 stops the retry loop and decides whether to request the play stream. 3011 means
     * playback started. 3005 carries the StreamInfo to play. 3012 and 3013 always restart the
     * stream. 3015 restarts it unless a restart is already under way. 3016 carries the speed
     * figure.
     */
    public void onEventMainThread(LiveStreamEvent e) {
        LogUtil.d(TAG, "onEventMainThread,LiveStreamEvent:%d,cur-state:%d", e.type, mState);
        if (3014 == e.type) {
            mHandler.removeCallbacks(mGetStreamRunnable);
            if (!stream_enable_msg_recv) {

                if(!TIMING_LIVE_STREAM_ENABLE_REPORT) {
                    TIMING_LIVE_STREAM_ENABLE_REPORT = true;
                    GoogleAnalyticsManager.timingEnd(TIMING_LIVE_STREAM_ENABLE, "查詢是否开播", "" + mSid, null);

                    GoogleAnalyticsManager.timingBegin(TIMING_LIVE_STREAM_URL);
                }
                stream_enable_msg_recv = true;

                // A singer who is offline ends in STATE_NO_LIVE. After an error the play stream is
                // requested again while the state stays STATE_LIVE_ERROR, and from idle the state
                // first moves to STATE_REQUEST_STEAM_URL. In any other state the event is only
                // recorded.
                if (!_videoPlugin.get_isLive()) {
                    setState(STATE_NO_LIVE);
                } else if (mState == STATE_LIVE_ERROR) {
                    _videoPlugin.requestPlayStream();
                } else if (mState == STATE_IDLE) {
                    setState(STATE_REQUEST_STEAM_URL);
                    _videoPlugin.requestPlayStream();
                }
            }
        } else if (3011 == e.type)//PLAY
        {
            mVideoConnecttingProgressBar.setVisibility(View.INVISIBLE);
            mVideoConnecttingProgressBar.setIndeterminate(false);

            setState(STATE_LIVE);

            // Playback may start while the app is already hidden, and the background poll may have
            // finished by then, so the check is repeated here.
            if( !Configure.ins().isLiveInBackgroundEnable()) {
                if (isAppOnBackground()) {
                    mMiraVideo.enableAudio(false);
                }
            }
        } else if (3005 == e.type)//URL
        {
            if(!TIMING_LIVE_STREAM_URL_REPORT) {
                TIMING_LIVE_STREAM_URL_REPORT = true;

                GoogleAnalyticsManager.timingEnd(TIMING_LIVE_STREAM_URL, "獲取直播URL", "" + mSid, null);
                GoogleAnalyticsManager.timingBegin(TIMING_VIDEO);
            }
            playVideo((StreamInfo) e.data);


            if (_bFirtTimeShow)
            {
                setState(STATE_LIVE_LOADING);
                _bFirtTimeShow = false;
            }
        } else if ((3012 == e.type)
                || (3013 == e.type)) {
            stopAndGetStreamRetry();
        } else if(3015 == e.type)
        {
            // Skipping this while in STATE_LIVE_ERROR keeps repeated buffer events from restarting
            // a retry that is already running.
            if(mState != STATE_LIVE_ERROR) {
                LogUtil.d(TAG, "live buffer emtpy,stop and retry!");
                stopAndGetStreamRetry();
            }
        }
        else if(3016 == e.type)
        {
           // The payload is parsed as an integer before display, so a value of 256 shows as
           // 256kb/s; text that is not a number throws here.
           mNetSpeedTracker.setText(Integer.parseInt(e.data.toString())+"kb/s");
        }
    }

    public void onEventMainThread(EventData e) {
        switch (e.type) {
            // Idle turns audio back on only when background live audio is allowed; a ring or an
            // accepted call mutes it in either case. A hang-up event is only logged.
            case ShowEvent.PHONE_IDLE:
                if(Configure.ins().isLiveInBackgroundEnable()) {
                    mMiraVideo.enableAudio(true);
                }
                break;
            case ShowEvent.PHONE_ACCEPT:
            case ShowEvent.PHONE_RING:
                mMiraVideo.enableAudio(false);
                break;
        }
        if(ShowEvent.PHONE_RING == e.type || ShowEvent.PHONE_GO == e.type || ShowEvent.PHONE_IDLE == e.type){
            LogUtil.d(TAG, "%d,PHONE_RING or PHONE_GO or PHONE_IDLE", e.type);
        }
    }

    /**
     * Stops playback, re-arms the stream-enable handling and enters STATE_LIVE_ERROR.
     * updateDisplay has no case for that state, so the last display stays up and the indeterminate
     * progress bar shown here marks the reconnect until event 3011 hides it.
     */
    protected void stopAndGetStreamRetry() {
        stop();
        stream_enable_msg_recv = false;
        setState(STATE_LIVE_ERROR);
        retry();
        mVideoConnecttingProgressBar.setIndeterminate(true);
        mVideoConnecttingProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * A follow change always refreshes the buttons. The toast shows only when the change came from
     * a user action and the result is now following, so an unfollow gets no toast.
     */
    public void onEventMainThread(ShowEvent e) {
        if (e.type == ShowEvent.B_FLOOW_CHANGE) {
            Boolean bFromAction = (Boolean) e.data;
            updateFollowState();
            if (bFromAction) {
                if (isFollowing()) {
                    TipHelper.showShort(R.string.follow_singer_success, Gravity.CENTER);
                }
            }
        } else if (e.type == ShowEvent.R_GET_SINGER) {
            Singer singer = (Singer) e.data;
            updateSingerInfo(singer);
        }
    }

    /**
     * On reconnect the retry loop restarts with a fresh count, but only if nothing is playing, so
     * a stream that survived the reconnect is not interrupted.
     */
    public void onEventMainThread(ClientEvent e) {
        if (ClientEvent.B_USER_JOIN == e.type
                || ClientEvent.B_USER_LEAVE == e.type) {
            updateOnlineCount();
        } else if (ClientEvent.B_ROOM_RECONNECTED == e.type) {
            if (!mMiraVideo.isPlaying()) {
                mRetryCount = 0;
                retry();
            }
        }

    }

    /**
     * The level drives both the number text and the small badge picked by SingerCalculator; a null
     * singer leaves the view unchanged.
     */
    private void updateSingerInfo(Singer singer) {
        if (singer != null) {
            mSinger_level.setText("" + singer.singerLevel);
            mFollowCount.setText("" + singer.fansCount);
            SingerCalculator sc = new SingerCalculator(singer.singerLevel);
           mSinger_level_iocn.setImageResource(sc.getSmallDrawableId());
        }
    }

   /**
    * The first call schedules one recount a second later; calls made before it runs are dropped,
    * because the recount reads the full user list and covers them all.
    */
   public void updateOnlineCount() {
        if (!mOnlineCountUpdating) {
            mOnlineCountUpdating = true;
            mHandler.postDelayed(mUpdateOnlineCount, 1000L);
        }
    }

    private Runnable mUpdateOnlineCount = new Runnable() {

        @Override
        public void run() {
            if (mContext != null) {
                // The count is the size of the channel's user list when the recount runs, not the
                // number of events received.
                int count = AppData.getInstance().getCannData().getUserList().size();
                String text = String.format(mContext.getString(R.string.online),
                    count);
                mOnlineCount.setText(text);
                mOnlineCountUpdating = false;
            }
        }
    };

    /**
     * Setting the same state again is ignored, so the display is not redrawn and nothing is
     * logged.
     */
    private void setState(int state) {
        if (mState != state) {
            mState = state;
            updateDisplay();
            LogUtil.d(TAG, "setState:" + state);
        }
    }

    /**
     * Visibility is changed only when it differs from the wanted value, which avoids extra layout
     * passes when this is called repeatedly.
     */
    protected void displayLoadingMsg(String msg) {
        if (mLoadingLayout.getVisibility() != View.VISIBLE) {
            mLoadingLayout.setVisibility(View.VISIBLE);
        }
        if (mLoadTipsText.getVisibility() != View.VISIBLE) {
            mLoadTipsText.setVisibility(View.VISIBLE);
        }
        if (mVideoView.getVisibility() == View.VISIBLE) {
            mVideoView.setVisibility(View.INVISIBLE);
        }

        mLoadTipsText.setText(msg);
    }

    protected void displayVideoView() {
        if (mLoadingLayout.getVisibility() == View.VISIBLE) {
            mLoadingLayout.setVisibility(View.GONE);
        }
        if (mVideoView.getVisibility() != View.VISIBLE) {
            mVideoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same layout as the loading message, but the tips text is made visible without first checking
     * its visibility.
     */
    protected void displayNoVideo(String txt) {
        mLoadTipsText.setVisibility(View.VISIBLE);
        mLoadTipsText.setText(txt);
        if (mLoadingLayout.getVisibility() != View.VISIBLE) {
            mLoadingLayout.setVisibility(View.VISIBLE);
        }
        if (mVideoView.getVisibility() == View.VISIBLE) {
            mVideoView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateDisplay() {
        switch (mState) {
            case STATE_IDLE:
            case STATE_REQUEST_STEAM_ENABLE:
            case STATE_REQUEST_STEAM_URL:
            case STATE_LIVE_LOADING:
                // The state number fills the loading string's placeholder, so from
                // STATE_REQUEST_STEAM_URL the value 2 is formatted into the text.
                String text = String.format(mContext.getString(R.string.live_loading), mState);
                displayLoadingMsg(text);
                break;
            case STATE_LIVE:
                // Reaching live playback resets the retry count so a later failure starts counting
                // from zero.
                mRetryCount = 0;
                displayVideoView();
                break;
            case STATE_NO_LIVE:
                String nolive = mContext.getString(R.string.singer_offline);
                displayNoVideo(nolive);
                break;
        }
    }

    private boolean isFollowing() {
        ShowPlugin sp = WidgetApp.getInstance().getShowPlugin();
        if (sp == null) {
            LogUtil.c(TAG, "isFollowing,showPlugin == null!!!");
            return false;
        }
        return sp.isFollowSinger();
    }

    /**
     * The follow request is sent only when the login check returns false. Both uids are cast to
     * int before being passed to the protocol call.
     */
    private void followSinger() {
        if (!LoginController.getInstance().checkFbOrGuestLogin(true,mContext)) {
            int uid = (int) UserInfoManager.getInstance().getMyInfo().getUid();
            int singerUid = AppData.getInstance().getCannData().singerSummary.uid;
            _showPlugin.protoApi.PFollowSinger(uid, singerUid);
        }
    }

    /**
     * The dialog is stored in a field so its listeners, and gc, can dismiss it. The first listener
     * only closes it. The second sends the unfollow and closes it, but only when the login check
     * returns false; otherwise the dialog stays open.
     */
    private void unFollowSinger() {
        mUnfollowDialog = Alert.show(mContext,
                "",
                mContext.getString(R.string.cancel_follow_tips),
                mContext.getString(R.string.unfollow_confirm),
                mContext.getString(R.string.unfollow_cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUnfollowDialog.dismiss();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!LoginController.getInstance().checkFbOrGuestLogin(true,mContext)) {
                            int uid = (int) UserInfoManager.getInstance().getMyInfo().getUid();
                            int singerUid = AppData.getInstance().getCannData().singerSummary.uid;
                            _showPlugin.protoApi.PUnfollowSinger(uid, singerUid);
                            mUnfollowDialog.dismiss();
                        }
                    }
                });
    }

    private AlertDialog mUnfollowDialog;

    ///////////////////////////////////////////////////////////////////////////////////////////
    public class MyFlowerCountHelper
    {
        /**
         * Runs the periodic flower counter. A handshake event gives the period and the cap, a
         * flower-change event gives the current count and the seconds left, and the tick runnable
         * counts down locally before asking the server again.
         */
        private Handler _handler = new Handler();

        /**
         * Length of one flower period in seconds, from the handshake; while it is 0 or less,
         * change events trigger a new handshake instead of updating the views.
         */
        private int _total_second;
        private int _max_flower;

        private int _remain_second;
        private int _count;

        /**
         * True while a tick is queued, so a change event cannot start a second countdown next to
         * the running one.
         */
        private boolean _waittingRunnable = false;


        public MyFlowerCountHelper()
        {
            EventBus.getDefault().register(this);
        }

        /**
         * Each run takes one second off. For example, with a timer of 180 and 60 seconds
         * remaining, the progress set by the change event is 120; the first tick, 10 ms later,
         * moves it to 59 and 121, and later ticks follow at one-second intervals. At zero it
         * requests fresh flower data instead of reposting.
         */
        private Runnable _tickRunnable = new Runnable() {
            @Override
            public void run() {
                _waittingRunnable = false;

                --_remain_second;
                if(_remain_second <= 0)
                {
                    updateFlowerInfo();
                }
                else
                {
                    _waittingRunnable = true;

                    _flowerTips.setProgress(_total_second - _remain_second);

                    _handler.postDelayed(this, 1000L);
                }
            }
        };

        private View _rootView;
        private ProgressPieView _flowerTips;//flower time
        private SpiritView _spiritView;
        private TextView _flowerCount; //总花数

        /**
         * Removes the pending tick only when one is queued, then unregisters the helper from the
         * bus.
         */
        public void gc()
        {
            if(_waittingRunnable)
                _handler.removeCallbacks(_tickRunnable);

            EventBus.getDefault().unregister(this);
        }

        /**
         * The click handler sends a flower, then asks for fresh counts. The fly animation plays
         * only when the count cached before this click was above zero.
         */
        public void init(View rootView,ProgressPieView v,TextView tv,SpiritView spiritView) {
            _rootView = rootView;
            _flowerTips = v;
            _flowerCount = tv;
            _spiritView = spiritView;


            _flowerTips.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!LoginController.getInstance().checkFbOrGuestLogin(true,mContext)) {//check是否登入

                        //发送
                        _showPlugin.protoApi.PSendFlower(AppData.getInstance().getCannData().singerSummary.uid);

                        //update
                        updateFlowerInfo();

                        if (_count > 0) {//有空闲的花朵，播放飞花动画
                            playFlowerAnimation();
                        }


                        UserActionTracker.sendAction("送花","LiveRoomActivity");
                    }
                }
            });

            //分量为0时提示条不显示；
            _flowerCount.setVisibility(View.INVISIBLE);
            // Both widgets stay hidden until the first valid flower-change event makes them
            // visible.
            _flowerTips.setVisibility(View.INVISIBLE);
        }

        /**
         * The uid, channel id and session id are cast to int. The request is skipped when the
         * plugin or its protocol API is missing, and the answer comes back as a flower-change
         * event.
         */
        private void updateFlowerInfo()
        {
            int uid = (int) UserInfoManager.getInstance().getMyInfo().getUid();
            int cid =  (int) AppData.getInstance().getCannData().cid;
            int sid =  (int) AppData.getInstance().getCannData().sid;
            if(_showPlugin != null && _showPlugin.protoApi != null) {
                _showPlugin.protoApi.PGetFlowers(uid, cid, sid);
            }
        }

        /**
         * Any JSON or cast error is logged and the event is dropped, leaving the counters as they
         * were.
         */
        public void onEventMainThread(ShowEvent e) {
            try {
                if (e.type == ShowEvent.R_FLOWER_HANDSHAKE) {
                    JSONObject jsonObject = (JSONObject) e.data;
                    _total_second = jsonObject.getInt("timer");
                    _max_flower = jsonObject.getInt("maxflower");

                    updateFlowerInfo();
                }
                else if(e.type == ShowEvent.B_MY_FLOWER_CHANGE)
                {
                    //出问题了？！！
                    if(_total_second <= 0) {
                        LogUtil.e(TAG,"PHandshake maybe lost!");
                        //伪发送HandShake
                        _showPlugin.protoApi.PFlowerHandshake();
                    }
                    else {
                        // The pie's maximum is the full period and its progress is the time
                        // already passed, so it fills as the next flower nears.
                        JSONObject jsonObject = (JSONObject) e.data;
                        _count = jsonObject.getInt("number");
                        _remain_second = jsonObject.getInt("remain_second");

                        _flowerTips.setMax(_total_second);
                        _flowerTips.setProgress(_total_second - _remain_second);
                        _flowerCount.setText("" + _count);

                        //初次显示
                        if(_flowerTips.getVisibility() != View.VISIBLE)
                        {
                            _flowerTips.setVisibility(View.VISIBLE);
                            _flowerCount.setVisibility(View.VISIBLE);
                        }

                        //开始倒计时
                        if(_count < _max_flower && !_waittingRunnable) {
                            _waittingRunnable = true;
                            _handler.postDelayed(_tickRunnable, 10L);
                        }
                    }
                }
                else if(e.type == ShowEvent.R_SEND_FLOWER){
                    JSONObject data = (JSONObject) e.data;
                }
            }catch (Exception ex)
            {
                LogUtil.e(TAG,ex.toString());
            }
        }

        //送花飞行动画
        private void playFlowerAnimation() {

            int[] buttonLoc = new int[] {
                    0, 0
            };
            int[] animLoc = new int[] {
                    0, 0
            };
            // The button's window position minus the sprite view's window position gives the
            // button in the sprite view's own coordinates. For example, a button at (600, 1200)
            // over a sprite view at (0, 300) gives (600, 900).
            _flowerTips.getLocationInWindow(buttonLoc);
            _spiritView.getLocationInWindow(animLoc);
            float x2 = buttonLoc[0] - animLoc[0];
            float y2 = buttonLoc[1] - animLoc[1];

            // The other point is near the middle of the root view with up to 50 pixels of random
            // offset on each axis, and its y is shifted by the sprite view's top. For a 720 by
            // 1280 root over that same sprite view, x falls in 360 to 410 and y in 340 to 390.
            float x0 = (float)(_rootView.getWidth()/2) + (float)(Math.random() * 50);
            float y0 = (float)(_rootView.getHeight()/2) + (float)(Math.random() * 50) - animLoc[1];

            // A new bitmap is decoded and a new sprite made on every send, then added to the
            // sprite view for a 500 ms move between the two points.
            Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.gift_flower);
            Spirit spirit = new Spirit();
            spirit.setBitmap(bm);
            spirit.translate(new PointF(x2, y2), new PointF(x0, y0));
            spirit.setDuration(500);
            _spiritView.addSpirit(spirit);

            _spiritView.start();
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////////

}
