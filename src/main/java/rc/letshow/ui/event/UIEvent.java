/*
 * Pairs an integer event code with an untyped payload; the constants are codes from 5001 to 5010,
 * and a receiver must check type before casting data.
 */
package rc.letshow.ui.event;

public class UIEvent {

    public static final int LEAVE_ROOM = 5001;
    public static final int KICK_OFF_CHANNEL = 5002;
    public static final int ACTION_PICK = 5003;
    public static final int ACTION_CAMERA = 5004;
    public static final int ACTION_DELETE = 5005;
    public static final int SOFT_KEYBORAD_STATE_CHANGED = 5006;
    public static final int USER_TOUCH_VIDEO_RECT = 5007;
    public static final int USER_CLICK_EXIT_ROOM = 5008;
    public static final int USER_CLICK_GIFT_BUTTON = 5009;
    public static final int FRESH_FRIEND_REQ_LIST    = 5010;

    public int  type;
    /**
     * Payload whose runtime type depends on type; it may be null.
     */
    public Object data;

    public UIEvent(int type, Object data){
        this.type = type;
        this.data = data;
    }
}
