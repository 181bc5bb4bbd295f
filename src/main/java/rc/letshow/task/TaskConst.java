/*
 * Integer ids that name tasks, passed to the Task super constructor as SaveAreaInfoTask and
 * UserInfoTask do. Every value lies in the 4xxx range and each is distinct, but they are not
 * declared in numeric order, so check the whole list before adding a new id.
 */
package rc.letshow.task;

public class TaskConst {

	// 4xxx base
	public static final int GET_GIFT_LIST = 4001;
	public static final int GET_AUTO_ACCOUNT = 4002;
	public static final int GET_HOME_LIST = 4003;
	public static final int GET_USER_INFO = 4004;
	public static final int SET_USER_INFO = 4005;
	public static final int UPLOAD_USER_ICON = 4006;
	public static final int DELETE_USER_ICON = 4007;
	public static final int P_GET_MY_INFO = 4008;
	public static final int R_GET_MY_INFO = 4009;
	public static final int GET_APP_NEW_VERSION = 4010;
	public static final int UPLOAD_ERR_RESULT = 4011;
	public static final int UPLOAD_RUNTIME_RESULT = 4012;
	public static final int UPLOAD_FEEDBACK_RESULT = 4013;
	public static final int GET_USER_INFO_EX = 4014;
	public static final int GET_CHECK_CODE = 4015;
	public static final int REGISTER = 4016;
	public static final int BIND_MOBILE = 4017;
	public static final int DO_BIND_FB = 4018;
	public static final int GET_INIT_BIND_FB = 4019;
	public static final int GET_FB_LOGIN = 4020;
	public static final int GET_MY_FOLLOW_LIST = 4021;
	public static final int POST_UNFOLLOW_SINGER = 4022;
	public static final int FETCH_NEWS_INFOS = 4023;
	public static final int GET_REGION = 4024;
	public static final int GET_CAN_UPLOAD_LOG = 4025;
	public static final int LOAD_FACEINFO_TASK = 4026;
	public static final int SORT_OK = 4027;
	public static final int DELETE_OK = 4028;
	/**
	 * Used by SaveAreaInfoTask; the mixed-case name stays as it is.
	 */
	public static final int SaveAreaInfoTask = 4029;
	public static final int FORCE_LEAVE = 4030;
	/**
	 * Used by UserInfoTask.
	 */
	public static final int USER_INFO_TASK = 4031;
	public static final int GET_AUTH_SINGER_LIST_MORE = 4032;
	/**
	 * 4053 sits among the 403x ids, and the constants after it resume counting from 4033.
	 */
	public static final int GET_HOT_SINGER_LIST_MORE = 4053;
	public static final int UPLOAD_USER_AVATAR = 4033;
	public static final int BUY_SHOW_CARD = 4034;
	public static final int QUERY_SHOW_CARD = 4035;
	public static final int GET_DAILY_SHOW_CARD_GIFT = 4036;
	public static final int QUERY_DAILY_SHOW_CARD_GIFT = 4037;
	public static final int POST_FOLLOW_SINGER = 4038;
	/**
	 * 4054 is likewise placed out of sequence, between 4038 and 4039.
	 */
	public static final int QUERY_SINGER_TASK = 4054;
	public static final int GET_HOME_BANNER = 4039;
	public static final int GET_REWARD_INFO = 4040;
	public static final int GET_SIGN_INFO = 4041;
	public static final int GET_LENOVO_WORD = 4042;
	public static final int GET_SEARCH_WORD = 4043;
	public static final int GET_MOUNT_INFO = 4044;
	public static final int CHOOSE_MOUNT = 4045;
	public static final int BUY_MOUNT = 4046;
	public static final int RB_BIND_RC = 4047;
	public static final int FB_BIND_REGISTER_RC = 4048;
	public static final int GET_PLUGIN_INFO = 4049;
	/**
	 * 4051 is declared before 4050, with 4052 after both.
	 */
	public static final int GET_PASSWORD_VERIFY = 4051;
	public static final int RESET_ACCOUNT = 4050;
	public static final int RESET_PASSWORD = 4052;
	/**
	 * 4066 comes before the 4058 to 4065 block below.
	 */
	public static final int GET_CONTACTS_INFO = 4066;

	/**
	 * This group covers 4058 to 4066 in mixed order; for example SEND_MSG (4059) follows
	 * GET_USERS_INFO (4060), and SAVE_CHAT_RECORD (4062) follows LOAD_CHAT_RECORD (4063).
	 */
	public static final int GET_SEARCH_FRIENDS = 4058;
	public static final int GET_USERS_INFO = 4060;
	public static final int SEND_MSG = 4059;
	public static final int PARSE_FRIEND_REQUEST = 4061;
	public static final int LOAD_CHAT_RECORD = 4063;
    public static final int SAVE_CHAT_RECORD = 4062;
    public static final int SAVE_CHAT_LIST = 4064;
    public static final int LOAD_CHAT_LIST = 4065;
}
