/*
 * Collects the server endpoint base and the command names sent as the cmd parameter, grouped by
 * feature. A caller puts a command name and its other parameters into one string, base64-encodes
 * it and appends it to BASE, as GiftListGetter.start does for PGetGiftList.
 */
package rc.letshow.http;

public class URL_API {


	/**
	 * Same value as URLConst.API. It ends in "param=", so the encoded parameter string is appended
	 * directly with no separator.
	 */
	public final static String BASE = "http://liveapp.example/mobile_api.php?param=";

	/*------------ 账号相关-------------*/
	public final static String PGetUsersInfo = "PGetUsersInfo";
	public final static String PLoadMoreData = "PLoadMoreData";
	public final static String PGetBaseInfo = "PGetBaseInfo";
	public final static String PSetBaseInfo = "PSetBaseInfo";
	public final static String PUpdateHeadPhoto = "PUpdateHeadPhoto";
	public final static String PSearchSinger = "PSearchSinger";
	public final static String PFollowSinger = "PFollowSinger";
	public final static String PSetFocus = "PSetFocus";
	public final static String PCancelFocus = "PCancelFocus";
	public final static String PGetFocusList = "PGetFocusList";
	public final static String PRegister = "PRegister";
	public final static String PGetAutoRegister = "PGetAutoRegister";
	public final static String PGetPhoneVerifyCode = "PGetPhoneVerifyCode";
	public final static String PGetBaseInfoByAccount = "PGetBaseInfoByAccount";

	public final static String PPlatformBind		= "PPlatformBind";
	public final static String PGetPlatformBindInfo	= "PGetPlatformBindInfo";
	public final static String PBindPlatformLogin	= "PBindPlatformLogin";

	public final static String PFBBindRcAccount		= "PFBBindRcAccount";
	public final static String PGetPluginInfo		= "PGetPluginInfo";
	public final static String PGetPhoneBindVerifyCode = "PGetPhoneBindVerifyCode";

	/*------------ 坐骑相关-------------*/
	public final static String PInitMount = "PInitMount";
	public final static String PBuyMount = "PBuyMount";
	public final static String PChooseMount = "PChooseMount";

	/*------------ 性质资料相关-------------*/
	public final static String PGetGiftList = "PGetGiftList";
	public final static String PGetAppVersion = "PGetAppVersion";
	public final static String PGetAppVersionNew = "PGetAppVersionNew";
	public final static String PGetTaskInfo = "PGetTaskInfo";   //任务中心

	/*---------------首页数据------------------*/
	public final static String PGetHomePageData = "PGetHomePageData";
	public final static String PGetRankingData = "PGetRankingData";

	/*---------------广告资源消息-----------------*/
	public final static String PGetNotice = "PGetNotice";
	public final static String PGetBanner = "PGetBanner";

	/*---------------签到领礼物------------------*/
	public final static String PSignInReward = "PSignInReward";

	/*---------------日常任务------------------*/
	public final static String PGetActivityDailyPacket = "PGetActivityDailyPacket";

	/*---------------小秀卡------------------*/
	public final static String PBuyShowCard = "PBuyShowCard";
	public final static String PGetDailyShowCardGift = "PGetDailyShowCardGift";
	public final static String PQueryShowCard	= "PBuyShowCard";
	public final static String PQueryDailyShowCardGift = "PGetDailyShowCardGift";



}
