/*
 * Ties the live room's lifetime to channel state: init marks the app as in a channel, gc clears
 * that mark, and exitLiveroom leaves the channel and finishes the activity. The constructor
 * already registers on the event bus, so init must run before any event arrives, or the handlers
 * would use a null activity. Connection events drive the activity's top tip strip.
 */
package rc.letshow.ui.liveroom;

import de.greenrobot.event.EventBus;

import rc.letshow.AppData;
import rc.letshow.LifeCycle;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.controller.BaseController;
import rc.letshow.ui.R;
import rc.letshow.ui.event.UIEvent;

public class LiveRoomController extends BaseController
{
    public static final String TAG = "LiveRoomController";
    private VideoViewController mVideoController;
    private LiveRoomActivity mLiveRoomActivity;

    public LiveRoomController() {
        LifeCycle.Track(TAG, this);
        EventBus.getDefault().register(this);
    }

    public void init(
            LiveRoomActivity liveRoomActivity,
            VideoViewController videoController)
    {
        AppData.getInstance().getCannData().bInChannl = true;
        mVideoController = videoController;
        mLiveRoomActivity = liveRoomActivity;
    }

    public void exitLiveroom()
    {
        _clientApi.PLeaveChannel();
        mLiveRoomActivity.finish();
    }

    public void onEventMainThread(UIEvent event) {
        // This UI event type leaves the room directly, without the activity's confirm dialog.
        if (5001 == event.type) {
            exitLiveroom();
        }
    }

    public void onEventMainThread(ClientEvent event)
    {
        // A broken connection shows a tip whose tap leaves the room, reconnecting shows a tip with
        // no action, and a completed reconnect hides the tip.
        if (ClientEvent.B_ROOM_CONNECT_BROKEN == event.type)
        {
            String tips = mLiveRoomActivity.getResources().getString(R.string.room_try_connect_error);
            mLiveRoomActivity.showMiniTopTips(tips, new Runnable()
            {
                @Override
                public void run()
                {
                    exitLiveroom();
                }
            });
        }
        else if (ClientEvent.B_ROOM_RECONNECTING == event.type)
        {
            String tips = mLiveRoomActivity.getResources().getString(R.string.room_try_connect);
            mLiveRoomActivity.showMiniTopTips(tips, null);
        }
        else if (ClientEvent.B_ROOM_RECONNECTED == event.type)
        {
            mLiveRoomActivity.hideMiniTopTips();
        }
    }

    public void resume()
    {
        if (mVideoController != null)
        {
            mVideoController.onResume();
        }
        // _showPlugin and _clientApi are inherited from BaseController; user info is requested
        // only when the plugin exists.
        if(null != _showPlugin) {
            _showPlugin.protoApi.PGetUserInfo();
        }
    }

    public void onPause()
    {
        if (mVideoController != null)
        {
            mVideoController.onPause();
        }
    }

    /**
     * After this runs, exitLiveroom or a connection event would hit a null activity, so gc is
     * called last in the activity's tear-down.
     */
    public void gc()
    {
        LifeCycle.UnTrack(this);
        AppData.getInstance().getCannData().bInChannl = false;
        EventBus.getDefault().unregister(this);
        mVideoController.gc();
        mLiveRoomActivity = null;
    }
}
