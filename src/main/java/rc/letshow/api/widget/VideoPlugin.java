/*
 * Tracks whether the current channel is streaming live and passes stream replies on as
 * LiveStreamEvent posts on the default EventBus. init sends PGetStream and starts a Handler loop
 * that re-sends it until an RGetStream reply is accepted. That reply sets the live flag, and
 * set_isLive posts a change event only when the flag flips. A BStreamBegin that arrives while not
 * live requests an rtmp play stream, and a successful RPlayStream reply posts its URL, token and
 * stream name.
 */
package rc.letshow.api.widget;

import android.os.Handler;
import android.os.Message;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.cores.VideoProtoApi;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.LiveStreamEvent;
import rc.letshow.api.interfaces.IVideoProtoApi;
import rc.letshow.api.interfaces.IVideoProtoCB;
import rc.letshow.api.model.StreamInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.ExceptionLogUtil;

public class VideoPlugin implements IVideoProtoCB {
    public static final String TAG = "VideoPlugin";
    private static final int MSG_GETSTREAM = 1;
    private IVideoProtoApi m_protoApi;
    private Boolean _isLive = false;
    private Boolean _bGetStream = false;
    /**
     * Lets only the first RLiveHandshake after init act; unInit leaves it set.
     */
    private Boolean _bWidgetInit = false;
    /**
     * Sets the retry delay: 1 s after the first resend, one more second for each attempt after
     * that, and 5 s from the fifth attempt on.
     */
    private int _tryGetStreamCount = 0;
    // Keeps requesting the stream until a reply arrives, backing off up to 5 seconds
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage,msg:%d", msg.what);
            switch (msg.what) {
                case MSG_GETSTREAM:
                    if(!_bGetStream) {
                        ++_tryGetStreamCount;
                        getStream();
                        mHandler.sendEmptyMessageDelayed(MSG_GETSTREAM, _tryGetStreamCount > 5 ? 5000 : _tryGetStreamCount * 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private EventBus eventBus = EventBus.getDefault();

    public VideoPlugin(ClientApi aApi) {
        m_protoApi = new VideoProtoApi(aApi);
    }

    public void init() {
        _bWidgetInit = false;
        _bGetStream = false;
        getStream();
        // The first retry comes 1.5 s after the initial request, and the loop then backs off on
        // its own.
        mHandler.sendEmptyMessageDelayed(MSG_GETSTREAM,1500);
    }

    public void unInit(){
        _bGetStream = false;
        _isLive = false;
        _tryGetStreamCount = 0;
        // Removing the queued message ends the loop; without this the handler would keep
        // resending.
        mHandler.removeMessages(MSG_GETSTREAM);
    }

    @Override
    public void RLiveHandshake(JSONObject aData) {
        try {
            if (!_bWidgetInit) {
                _bWidgetInit = true;
                if (aData.getInt("result") == 0){
                    set_isLive(true);
                    // getStream clears _bGetStream, so the next RGetStream reply is accepted
                    // again; the retry loop is not restarted here.
                    getStream();
                }
            }
        } catch (Exception ex) {
            ExceptionLogUtil.logException(ex);
        }
    }

    public void getStream() {
        // The Handler loop resends only while this flag stays false, and RGetStream acts only when
        // it is false.
        _bGetStream = false;
        m_protoApi.PGetStream();
    }

    @Override
    public void RCreateStream(JSONObject aData) {

    }

    @Override
    public void BStreamBegin(JSONObject aData) {
        if (!_isLive) {
            set_isLive(true);
            requestPlayStream();
            // set_isLive has already posted 3007 by this point, so 3002 follows it and carries the
            // begin broadcast.
            dispatchStreamEvent(3002, aData);
        }
    }

    @Override
    public void BStreamEnd(JSONObject aData) {
        set_isLive(false);
    }

    @Override
    public void RPlayStream(JSONObject aData) {
        LogUtil.d(TAG, "RPlayStream");
        try {
            if (aData.getInt("result") == 0) {
                StreamInfo info = new StreamInfo();
                info.url = aData.getString("url");
                info.token = aData.getString("token");
                info.stream = aData.getString("stream");
                dispatchStreamEvent(3005, info);
            }
        } catch (JSONException e) {
            ExceptionLogUtil.logException(e);
        }
    }

    @Override
    public void RGetStream(JSONObject aData) {
        LogUtil.d(TAG, "RGetStream");
        // Only the first reply after getStream counts; the try count is reset so the next loop
        // starts the backoff again.
        if(!_bGetStream) {
            _bGetStream = true;
            _tryGetStreamCount = 0;
            try {
                if (aData.getInt("result") == 0) {
                    set_isLive(true);
                } else {
                    set_isLive(false);
                }
            } catch (Exception ex) {
                ExceptionLogUtil.logException(ex);
            }
            // Posted even when result could not be read, in which case the live flag stays
            // unchanged.
            dispatchStreamEvent(3014, null);
        }
    }

    @Override
    public void BVideoEnableChange(JSONObject aData) {

    }

    public Boolean get_isLive() {
        return _isLive;
    }

    public void set_isLive(Boolean _isLive) {
        // Posts only on a change: repeated calls with the same value post nothing.
        if (this._isLive != _isLive) {
            this._isLive = _isLive;
            dispatchStreamEvent(3007, _isLive);
        }
    }

    public void requestPlayStream(){
        JSONArray types = new JSONArray();
        // Requests rtmp only, together with the client's region.
        types.put("rtmp");
        m_protoApi.PPlayStream(types, AppData.getInstance().getClientData().region);
    }

    private void dispatchEvent(int aEventId, Object aObj) {
        eventBus.post(new EventData(aEventId, aObj));
    }

    private void dispatchStreamEvent(int aEventId, Object aObj) {
        eventBus.post(new LiveStreamEvent(aEventId, aObj));
    }

    public Boolean get_isGetStream(){
        return _bGetStream;
    }
}
