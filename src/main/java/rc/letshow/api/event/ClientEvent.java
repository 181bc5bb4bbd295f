/*
 * Defines integer codes for client events from 1000 to 1035, and a mutable holder that pairs one
 * code with a payload of any type. Every value is distinct, and no constant uses 1021. The data
 * field is a plain Object, so a receiver has to know from the code what type to expect in it.
 */
package rc.letshow.api.event;

public class ClientEvent
{
    public static final int R_LOGIN_SUCESS = 1000;
    public static final int R_LOGIN_FAILED = 1001;

    public static final int B_TEXT_CHART = 1002;
    public static final int B_JOIN_CHANNEL = 1003;
    public static final int B_GEET_GIFT_LIST = 1004;
    public static final int B_USER_JOIN = 1005;
    public static final int B_USER_LEAVE = 1006;
    public static final int B_JOIN_CHANN_FAILED = 1007;

    public static final int B_ENABLE_TEXT = 1008;
    public static final int B_DISABLE_TEXT = 1009;
    public static final int B_ADD_MINAGER = 1010;
    public static final int B_REMOVE_MANAGER = 1011;
    public static final int B_NOTIFY_TEXT = 1012;

    public static final int B_ROOM_CONNECT_BROKEN = 1013;
    public static final int B_LINK_CLOSE = 1014;
    public static final int B_NETWORK_CHANGE = 1015;
    public static final int B_NET_STATE_CHANGE = 1016;
    public static final int B_KICK_OFF_CHANNEL = 1017;

    public static final int R_MY_AVATAR_UPLOADED = 1018;
    public static final int B_MY_INFO_UPDATE = 1019;
    public static final int R_SET_USER_INFO = 1020;

    // kicked off the login, not the room
    public static final int B_KICKOFF = 1022;

    public static final int B_LOGIN_BROKEN = 1023;
    public static final int B_ROOM_RECONNECTING = 1024;
    public static final int B_ROOM_RECONNECTED = 1025;
    public static final int B_LOGIN_TRY_RECONNECT = 1026;
    public static final int B_LOGIN_RECONNECTED = 1027;

    public static final int B_NEW_VERSION_FOUND = 1028;

    public static final int B_UI_SHOW_MAINFRAME_LOADING = 1029;
    public static final int B_MAINFRAME_LOADING_CANCEL = 1030;
    public static final int B_SERVICES_CONNECTED = 1031;

    public static final int B_ENTER_CHAT = 1032;
    public static final int B_EXIT_CHAT = 1033;
    public static final int B_EXIT_GIFT_CHAT = 1034;

    public static final int B_MY_INFO_UPDATE_ERROR = 1035;


    /**
     * Both fields are public and not final, so any holder can change the code or the payload after
     * construction. The constructor does not check that type is one of the constants above.
     */
    public int type;
    public Object data;

    /**
     * Stores both arguments as given, with no null check on data.
     */
    public ClientEvent(int type, Object data)
    {
        this.type = type;
        this.data = data;
    }

    public void chatChanged()
    {

    }
}
