/*
 * Wraps a MiraVideo view as a player with three states (idle, playing, error) and turns its player
 * callbacks into LiveStreamEvent posts on the event bus, each callback with its own numeric type.
 * init must be called with the view before playVideo or stop, because it stores the view and
 * attaches the listeners. Buffering at zero percent starts a six-second timer on a Handler, and if
 * no nonzero update cancels it first, a stall event is posted. Net speed updates are wired only
 * when the debug manager enables them.
 */
package rc.letshow.ui.liveroom;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.example.miravideo.MiraPlayer;
import com.example.miravideo.MiraVideo;

import de.greenrobot.event.EventBus;

import rc.letshow.api.event.LiveStreamEvent;
import rc.letshow.api.model.StreamInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.DebugManager;

public class MiraVideoController {
    public static final String TAG = "MiraVideoController";
    /**
     * The states are 0, 1 and 2; isPlaying is the only public reader of the current state.
     */
    public static final int STATE_IDLE         = 0x0;
    public static final int STATE_PLAYING       = STATE_IDLE + 1;
    public static final int STATE_ERROR         = STATE_IDLE + 2;

    private MiraVideo miraVideo;

    private int mState = STATE_IDLE;

    private StreamInfo mStreamInfo;

    public MiraVideoController() {
    }

    public void init(View v) {
        miraVideo = (MiraVideo)v;
        initListener();
    }

    public void playVideo(StreamInfo streamInfo) {
        LogUtil.d(TAG, "playVideo:%s,steam:%s,token:%s", streamInfo.url,streamInfo.stream,streamInfo.token);
        mStreamInfo = streamInfo;
        try {
            mState = STATE_PLAYING;
            miraVideo.setVideoPath(streamInfo.url,streamInfo.stream,streamInfo.token);
            miraVideo.start();

        } catch (Exception x) {
            LogUtil.e(TAG, x.getMessage());
        }
    }

    public boolean isPlaying()
    {
        return mState == STATE_PLAYING;
    }

    /**
     * Also cancels a pending buffer-stall timer, so no stall event fires after stopping.
     */
    public void stop() {
        LogUtil.d(TAG, "stop()");
        miraVideo.close();
        if(mTrackingBuffer){
            mTrackingBuffer = false;
            mHandle.removeMessages(MSG_TRACKING_BUFFER);
        }

        mState = STATE_IDLE;
    }

    public void enableAudio(boolean enable)
    {
        if (miraVideo != null) {
            LogUtil.d(TAG, "enableAudio:%b", enable);
            miraVideo.enableAudio(enable);
        }
    }

    public void onResume() {
        LogUtil.d(TAG, "onResume()");
    }

    MiraPlayer.OnPreparedListener mPreparedListener = new MiraPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MiraPlayer mp) {
            LogUtil.d(TAG, "onPrepared()");
            dispatchStreamEvent(3011,null);
        }
    };

    MiraPlayer.OnCompletionListener mCompleteListener = new MiraPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MiraPlayer mp) {
            LogUtil.d(TAG, "onCompletion()");
            // When playback completes, the state returns to idle before the completion event is
            // posted.
            mState = STATE_IDLE;
            dispatchStreamEvent(3012,null);
        }
    };
    MiraPlayer.OnErrorListaner mErrorListener = new MiraPlayer.OnErrorListaner() {
        @Override
        public boolean onError(MiraPlayer mp, int layer, int errorCode) {
            LogUtil.d(TAG, "Error: " + layer + "," + errorCode);

            // On any error the player is closed through stop, which sets idle, and then the state
            // is overwritten with error before the event is posted.
            stop();
            mState = STATE_ERROR;
            dispatchStreamEvent(3013,null);
            return true;
        }
    };

    static final int TRACK_TIME = 6000;
    private boolean mTrackingBuffer = false;
    MiraPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MiraPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MiraPlayer mp, int percent) {
            LogUtil.d(TAG,"onBufferingUpdate,%d",percent);
            // Example: an update of 0 at time 0 schedules the stall message for 6000 ms, and
            // further zero updates do not reschedule it. An update of 20 at 3000 ms removes the
            // message, so no event is posted.
            if(percent == 0){
                if(!mTrackingBuffer){
                    mTrackingBuffer = true;
                    mHandle.sendEmptyMessageDelayed(MSG_TRACKING_BUFFER, TRACK_TIME);
                }
            }else{
                if(mTrackingBuffer){
                    mTrackingBuffer = false;
                    mHandle.removeMessages(MSG_TRACKING_BUFFER);
                }
            }
        }
    };

    MiraPlayer.OnNetSpeedUpdateListener mOnNetSpeedUpdateListener = new MiraPlayer.OnNetSpeedUpdateListener() {
        @Override
        public void onNetSpeedUpdate(MiraPlayer mp, int speed) {
            LogUtil.d(TAG, "Speed: " + speed + "kb/s");
            dispatchStreamEvent(3016,speed);
        }
    };

    private int MSG_TRACKING_BUFFER = 0;

    /**
     * A Handler built with no looper argument binds to the looper of the thread that creates this
     * controller, so the stall event is posted from that thread. It handles only the stall
     * message.
     */
    private Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //实时性音视频缓存超过6s
            LogUtil.d(TAG,"LIVE_BUFFER_EMPTY,%sms",TRACK_TIME);
            dispatchStreamEvent(3015,null);
        }
    };

    private void initListener() {
        miraVideo.setOnPreparedListener(mPreparedListener);
        miraVideo.setOnCompletionListener(mCompleteListener);
        miraVideo.setOnErrorListener(mErrorListener);
        miraVideo.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
        if(DebugManager.getInstance().isShowLiveNetSpeedInfo()){
            miraVideo.setOnNetSpeedUpdateListener(mOnNetSpeedUpdateListener);
        }
    }

    private void dispatchStreamEvent(int type,Object data){
        EventBus.getDefault().post(new LiveStreamEvent(type,data));
    }
}
