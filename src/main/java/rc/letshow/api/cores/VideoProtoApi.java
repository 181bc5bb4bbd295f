/*
 * Sends live-video stream commands to the server. Each method builds a map with a "cmd" name and
 * its arguments. callServer turns the map into a JSONObject and passes it to
 * IClientApi.PCallServer under plugin ID 7 with the flag false. RoomEventListener routes replies
 * tagged 7 to the video plugin.
 */
package rc.letshow.api.cores;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.interfaces.IVideoProtoApi;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.ExceptionLogUtil;

public class VideoProtoApi implements IVideoProtoApi {

    public static final String TAG = "VideoProtoApi";

    private IClientApi _client;


    public VideoProtoApi(IClientApi client) {
        _client = client;
    }

    @Override
    public void PLiveHandshake() {
        LogUtil.d(TAG, "PLiveHandshake");
        Map obj = new HashMap();
        obj.put("cmd", "PLiveHandshake");
        callServer(obj, false);
    }

    @Override
    public void PCreateStream(int type) {
        Map obj = new HashMap();
        obj.put("cmd", "PCreateStream");
        // The int argument is sent under the key "region".
        obj.put("region", type);
        callServer(obj, false);
    }

    @Override
    public void PPlayStream(JSONArray protocols, int schedule) {
        LogUtil.d(TAG, "PPlayStream");
        Map obj = new HashMap();
        obj.put("cmd", "PPlayStream");
        // The JSONArray is stored as a map value, and schedule goes under "region" as in
        // PCreateStream.
        obj.put("protocols", protocols);
        obj.put("region", schedule);
        callServer(obj, false);
    }

    @Override
    public void PGetStream() {
        LogUtil.d(TAG, "PGetStream");
        Map obj = new HashMap();
        obj.put("cmd", "PGetStream");
        callServer(obj, false);
    }

    @Override
    public void PDeleteStream() {
        Map obj = new HashMap();
        obj.put("cmd", "PDeleteStream");
        callServer(obj, false);
    }

    /**
     * Exceptions from building the JSON or from sending are logged and swallowed, so callers
     * cannot tell that a send failed.
     */
    private void callServer(Map data, Boolean bShowTip) {
        try {
            JSONObject obj = new JSONObject(data);
            _client.PCallServer(7, obj, bShowTip);
        } catch (Exception e) {
            ExceptionLogUtil.logException(e);
        }
    }

}
