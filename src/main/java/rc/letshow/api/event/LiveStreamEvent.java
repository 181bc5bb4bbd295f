/*
 * Pairs a live-stream code with a payload of any type. The constants are sparse, from 3002 to
 * 3016, and lie outside the ranges used by ClientEvent and ShowEvent.
 */
package rc.letshow.api.event;

public class LiveStreamEvent
{
    public static final int STREAM_BEGIN = 3002; // the stream has begun
    public static final int STREAM_URL = 3005;
    public static final int LIVE_CHANGE = 3007;

    public static final int LIVE_PREPERD = 3011;
    public static final int LIVE_DISCONNECTED = 3012;
    public static final int LIVE_ERROR = 3013;
    public static final int LIVE_STREAM_ENABLE = 3014;
    public static final int LIVE_BUFFER_EMPTY = 3015;
    public static final int LIVE_NETSPEED_UPDATE = 3016;

    public int type;
    public Object data;

    public LiveStreamEvent(int type, Object data)
    {
        this.type = type;
        this.data = data;
    }
}
