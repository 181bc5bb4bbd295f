/*
 * Defines integer codes from 2001 to 2071, named for gifts, flowers, mounts, guards, the phone,
 * Facebook and chat, plus a mutable holder that pairs a code with a payload of any type. Every
 * value is distinct, and none overlaps ClientEvent or LiveStreamEvent, so the number alone shows
 * which class a code belongs to. The values 2004 and 2054 are not used.
 */
package rc.letshow.api.event;

public class ShowEvent
{
    public static final int R_SEND_GIFT = 2001;
    public static final int R_GETF_LOWERS = 2002;
    public static final int R_SEND_FLOWER = 2003;
    public static final int R_FOLLOW_SINGER = 2005;
    public static final int R_GET_RANKING = 2006;
    public static final int R_UNFOLLOW_SINGER = 2007;
    public static final int R_INIT_USER = 2008;
    public static final int R_GET_VIDEO_SINGER = 2009;
    public static final int R_GET_SINGER_INFO = 2010;
    public static final int R_LOG_ACTIVE_USER = 2011;
    public static final int R_GET_GUARD_APPLY_INFO = 2012;
    public static final int R_GET_SINGER_GUARD = 2013;
    public static final int R_GET_GUARD_APPLY_LIST = 2014;
    public static final int R_APPLY_SINGER_GUARD = 2015;
    public static final int R_ACCEPT_GUARD_APPLY = 2016;
    public static final int R_GETF_ACEBOOK_SHARE_PACKET = 2017;
    public static final int R_GET_LUCKYDAIL = 2018;
    public static final int R_DRAW_LUCKYDAIL = 2019;
    public static final int R_GET_LUCKY_SINGER = 2020;
    public static final int R_GET_EGGINFO = 2021;
    public static final int R_SMASH_EGG = 2022;
    public static final int R_REFRESH_EGG = 2023;
    public static final int R_GET_WEB_SPREAD_PACKET = 2024;
    /**
     * B_SEND_GIFT and B_SEND_FLOWER are codes separate from R_SEND_GIFT and R_SEND_FLOWER, so a
     * handler that tests only one of each pair never sees the other.
     */
    public static final int B_SEND_GIFT = 2025;
    public static final int B_SEND_FLOWER = 2026;
    public static final int R_SEND_GIFT_ERROR = 2027;
    public static final int B_BROADCAST = 2028;
    public static final int R_GET_SINGER = 2029;
    public static final int B_PACKET_CHANGE = 2030;
    public static final int B_MY_FLOWER_CHANGE = 2031;
    public static final int R_FLOWER_HANDSHAKE = 2032;
    public static final int B_MOUNT_ENTRANCE = 2033;
    public static final int B_FB_BIND_RC = 2034;
    public static final int B_GET_AUTO_ACCOUNT = 2038;

    /**
     * These three are declared out of numeric order: R_RInitMount is declared last but holds 2035,
     * the lowest of them. B_GET_AUTO_ACCOUNT, declared above them, holds 2038, which is higher
     * than all three.
     */
    public static final int R_RChooseMount = 2036;
    public static final int R_RBuyMount = 2037;
    public static final int R_RInitMount = 2035;

    public static final int GO_HOME = 2039;
    public static final int FORWARD_LIVE_ROOM = 2040;
    public static final int JOINED_LIVE_ROOM = 2041;

    public static final int UPDATE_USER_INFO = 2042;
    public static final int UPDATE_ALL_USER_INFO = 2043;
    public static final int R_USER_INFO = 2044;
    public static final int B_FLOOW_CHANGE = 2045;

    public static final int ON_BALANCE_CHANGE = 2046;
    public static final int PHONE_COME = 2047;
    public static final int PHONE_GO = 2048;
    public static final int PHONE_IDLE = 2049;
    public static final int PHONE_ACCEPT = 2050;
    public static final int PHONE_RING = 2051;
    public static final int INIT_BD = 2052;


    /**
     * 2054 is skipped between BIND_FB and FB_LOGIN, so FB_LOGIN through GET_FB_MY_INFO run from
     * 2055 to 2058.
     */
    public static final int BIND_FB = 2053;
    public static final int FB_LOGIN = 2055;
    public static final int FB_LOGIN_SUCCESS = 2056;
    public static final int FB_LOGIN_FAIL = 2057;
    public static final int GET_FB_MY_INFO = 2058;

    public static final int SHOW_GIFT = 2059;
    public static final int HIDE_FLOAT_LAYER_ANI = 2060;
    public static final int HIDE_FLOAT_LAYER = 2061;
    public static final int FLOAT_LAYER_SHOW = 2062;
    public static final int MOUNT_TAB_SWITCH  = 2063;

    public static final int CHOOSE_MOUNT = 2064;
    public static final int FB_CANCEL = 2065;
    public static final int B_FRIEND_REQUEST_CHANGE = 2066;
    public static final int B_FRIEND_REQUEST_INVALIDATED = 2067;

    //chat
    public static final int B_CHAT_LIST_CHANGED = 2068;
    public static final int B_CHAT_LIST_VALIDATE = 2069;
    public static final int B_LOAD_CHAT_HIS_OVER = 2070;
    public static final int B_CHAT_COME = 2071;


    /**
     * Both fields are public and not final. The no-argument constructor leaves type at 0, which
     * matches no constant here, and leaves data null, so a code must be assigned before the event
     * means anything.
     */
    public int type;
    public Object data;

    public ShowEvent()
    {
        ;
    }

    /**
     * Stores both arguments without checking that type is one of the constants above.
     */
    public ShowEvent(int type, Object data)
    {
        this.type = type;
        this.data = data;
    }
}
