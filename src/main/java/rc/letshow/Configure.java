/*
 * Wraps the app's private SharedPreferences, named after the package, as a singleton with typed
 * getters and setters for login, first-run, cached user profiles and per-user settings. Most
 * per-user settings go through USERKEY, which prefixes the key with the uid given to init. Until
 * init is called with a positive uid, those settings share the bare global key. Every setter
 * writes with a synchronous commit. The constructor also works out whether this run is the first
 * since install, using two stored flags.
 */
package rc.letshow;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.ui.model.PersonInfo;

public class Configure {

	private SharedPreferences _spf;
    private long uid=0;

	public final static String CONFIG_SHOW_SPLASH = "CONFIG_SHOW_SPLASH";

	public final static String CONFIG_LBS_ADDRESS = "CONFIG_LBS_ADDRESS";
	public final static String CONFIG_AREA_INFO_INIT = "CONFIG_AREA_INFO_INIT";
	public final static String USERINFO_UID_LIST = "USERINFO_UID_LIST";
	public final static String CONFIG_LAST_ACCOUNT="CONFIG_LAST_ACCOUNT";
	public final static String CONFIG_LAST_PASSWORD="CONFIG_LAST_PASSWORD";
	public final static String CONFIG_LAST_ACCESS_SHOW_CARD_CENTER="CONFIG_LAST_ACCESS_SHOW_CARD_CENTER";
	public final static String GA_REPORT_TIME="ga_report_time";

	public final static String LIVE_IN_BACKGROUND = "live_in_background";
	public final static String LIVE_GIFT_ANIMATION = "gift_animation";
	public final static String LIVE_GIFT_CHAT_TIPS = "gift_chat_tips";
	public final static String LIVE_MOUNT_ANIMATION = "mount_animation";
	
	public final static String SETTING_MSG_PUSH_KEY = "setting_msg_push";
	public final static String SETTING_MSG_SHAKE_KEY = "setting_msg_shake";
	public final static String SETTING_MSG_BELL_KEY = "setting_msg_bell";
	public final static String FEEDBACK_TEMP = "FEEDBACK_TEMP";
	public final static String CONFIG_INSTALL_FLAG = "CONFIG_INSTALL_FLAG";

	public final static String COFING_CREATE_SHORTCUT = "COFING_CREATE_SHORTCUT";

	public final static String UPDATE_DOWNLOAD_APK_ID = "UPDATE_DOWNLOAD_APK_ID";

	/**
	 * Built when the class is first used, so AppApplication.getContext() must already return the
	 * application by then.
	 */
	private static Configure g_config = new Configure();
	public static Configure ins() {
		return g_config;
	}

	private  boolean _isFirstInstall = true;

	/**
	 * _isFirstInstall is true only while the splash flag is still true and the install flag has
	 * never been written. The install flag is then written false at once, so the next process
	 * start reports false. After setFirstStart(false), the install flag is no longer consulted at
	 * all.
	 */
	private Configure() {
        final AppApplication context = AppApplication.getContext();

		_spf = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		
		if (this.isFirstStart()) {
			_isFirstInstall = _spf.getBoolean(CONFIG_INSTALL_FLAG, true);
			if (_isFirstInstall) {
				_spf.edit().putBoolean(CONFIG_INSTALL_FLAG, false).commit();
			}
		}else {
			_isFirstInstall = false;
		}
	}
    public void init(long uid){
        this.uid=uid;
    }
	// Prefixes the key with the current uid so settings are stored per user
	public String  USERKEY(String key){
		// A uid of zero or less falls back to the bare key. For example, uid 42 with
		// "gift_animation" gives "42_gift_animation".
		if(uid>0){
			return uid+"_"+key;
		}
		return key;
	}
	public String getLastAccount(){
		return _spf.getString(CONFIG_LAST_ACCOUNT, "");
	}
	public String getLastPassword(){
		return _spf.getString(CONFIG_LAST_PASSWORD, "");
	}

	public void saveLastAccount(String account,String password) {
		SharedPreferences.Editor editor = _spf.edit();
		editor.putString(CONFIG_LAST_ACCOUNT, account);
		editor.putString(CONFIG_LAST_PASSWORD, password);
		editor.commit();
	}

	/**
	 * Defaults to true until setFirstStart(false) has been stored.
	 */
	public boolean isFirstStart() {
		return _spf.getBoolean(CONFIG_SHOW_SPLASH, true);
	}

	public void setFirstStart(boolean bFirstStart) {
		SharedPreferences.Editor editor = _spf.edit();
		editor.putBoolean(CONFIG_SHOW_SPLASH, bFirstStart);
		editor.commit();
	}

	public boolean isAreaInfoInit() {
		return _spf.getBoolean(CONFIG_AREA_INFO_INIT, false);
	}

	public void  setAreaInfoInit(boolean  bInit){
		SharedPreferences.Editor  editor = _spf.edit(); 
		editor.putBoolean(CONFIG_AREA_INFO_INIT, bInit);  
		editor.commit();
	}

	public boolean isEnableCreateShortCut(){
		return _spf.getBoolean(COFING_CREATE_SHORTCUT, true);
	}

	public void  setEnableCreateShortCut(boolean  enable){
		SharedPreferences.Editor  editor = _spf.edit(); 
		editor.putBoolean(COFING_CREATE_SHORTCUT, enable);  
		editor.commit();
	}

	/**
	 * Stores the profile JSON under the bare uid string as its key, and records the uid in the
	 * bracketed list.
	 */
	public void  saveUserInfoJsonString(long uid, String jsonString){
		// uid list is stored as "[uid1][uid2]..."
		String uids = _spf.getString(USERINFO_UID_LIST, "");
		String uidstr = "" + uid;
		// Matching the bracketed form stops uid 12 from matching inside [123]. A uid already
		// listed is not appended again, but its JSON is still overwritten.
		if(uids.indexOf("["+uidstr+"]")<0){
			uids += "["+uidstr+"]";
		}

		SharedPreferences.Editor  editor = _spf.edit(); 
		editor.putString(USERINFO_UID_LIST, uids);
		editor.putString(uidstr, jsonString);  
		editor.commit();
	}

	/**
	 * Splitting "[1][2]" on "]" gives "[1" and "[2"; the trailing empty piece is dropped by split.
	 * Entries are keyed in outMap by the uid parsed from the JSON, not by the list text. An entry
	 * whose JSON is missing or malformed prints a stack trace and is skipped.
	 */
	public int  getUserInfoCacheUIDS(HashMap<Long,PersonInfo> outMap,boolean bClean){
		String ids = _spf.getString(USERINFO_UID_LIST, "");

		String[] ary = ids.split("]");
		ArrayList<String> norefresh = new ArrayList<String>();
		for(int i=0;i<ary.length;i++){
			String uidstr = ary[i].replace("[","");
			String json = _spf.getString(uidstr,"");
			try {
				PersonInfo userInfo = new PersonInfo();
				userInfo.updateInfo(new JSONObject(json));
				outMap.put(userInfo.getUid(), userInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Counts the listed entries, not those put into outMap. An empty list splits into one
		// empty string, which fails to parse and is skipped, yet still counts as 1.
		return ary.length;
	}

	public void setLastAccessShowCardCenter(long milliseconds){
		SharedPreferences.Editor editor = _spf.edit();
		editor.putLong(USERKEY(CONFIG_LAST_ACCESS_SHOW_CARD_CENTER), milliseconds);
		editor.commit();	
	}

	public long getLastAccessShowCardCenter(){
		long result=0;
		try {
			// getLong throws ClassCastException if the key holds another type; the catch turns
			// that into 0.
			result=_spf.getLong(USERKEY(CONFIG_LAST_ACCESS_SHOW_CARD_CENTER), 0);
		} catch (Exception e) {}
		return result;
	}

	public String getTempFeedbackSaved(){
		return	_spf.getString(USERKEY(FEEDBACK_TEMP),"");
	}
	public void saveTempFeedback(String feedback){
		SharedPreferences.Editor editor = _spf.edit();
		editor.putString(USERKEY(FEEDBACK_TEMP), feedback);
		editor.commit();
	}
	
	public Boolean getSettingMsgShake(){
		return _spf.getBoolean(USERKEY(SETTING_MSG_SHAKE_KEY), true);
	}
	public void setSettingMsgShake(boolean enable){
		SharedPreferences.Editor editor = _spf.edit();
		editor.putBoolean(USERKEY(SETTING_MSG_SHAKE_KEY), enable);
		editor.commit();
	}
	
	public Boolean getSettingMsgPush(){
		return _spf.getBoolean(USERKEY(SETTING_MSG_PUSH_KEY), true);
	}
	public void setSettingMsgPush(boolean enable){
		SharedPreferences.Editor editor = _spf.edit();
		editor.putBoolean(USERKEY(SETTING_MSG_PUSH_KEY), enable);
		editor.commit();
	}
	
	public Boolean getSettingMsgBell(){
		return _spf.getBoolean(USERKEY(SETTING_MSG_BELL_KEY), true);
	}
	public void setSettingMsgBell(boolean enable){
		SharedPreferences.Editor editor = _spf.edit();
		editor.putBoolean(USERKEY(SETTING_MSG_BELL_KEY), enable);
		editor.commit();
	}
	
	/**
	 * Like the other per-user switches here, this defaults to true when never set.
	 */
	public boolean  isEnableLiveGiftAnimation() {
		return _spf.getBoolean(USERKEY(LIVE_GIFT_ANIMATION), true);
	}
	public void setLiveGiftAnimationEnable(boolean bEnable) {
		SharedPreferences.Editor editor = _spf.edit();
		editor.putBoolean(USERKEY(LIVE_GIFT_ANIMATION), bEnable);
		editor.commit();
	}
	
	public boolean  isEnableLiveGiftChatTips() {
		return _spf.getBoolean(USERKEY(LIVE_GIFT_CHAT_TIPS), true);
	}
	public void setLiveGiftChatTipsEnable(boolean bEnable) {
		SharedPreferences.Editor editor = _spf.edit();
		editor.putBoolean(USERKEY(LIVE_GIFT_CHAT_TIPS), bEnable);
		editor.commit();
	}	
	
	public boolean  isLiveInBackgroundEnable() {
		return _spf.getBoolean(USERKEY(LIVE_IN_BACKGROUND), true);
	}
	public void setLiveInBackgroundEnable(boolean bEnable) {
		SharedPreferences.Editor editor = _spf.edit();
		editor.putBoolean(USERKEY(LIVE_IN_BACKGROUND), bEnable);
		editor.commit();
	}
	
	public boolean  isEnableLiveMountAnimation() {
		return _spf.getBoolean(USERKEY(LIVE_MOUNT_ANIMATION), true);
	}

	public void setLiveMountAnimationEnable(boolean isEnable){
		SharedPreferences.Editor editor = _spf.edit();
		editor.putBoolean(USERKEY(LIVE_MOUNT_ANIMATION), isEnable);
		editor.commit();
	}

	/**
	 * The set holds one entry per distinct day recorded by addGaReportCount, so its size is the
	 * number of days.
	 */
	public int getGaReportCount(){
		Set<String> defValues=new HashSet<String>();
		defValues = _spf.getStringSet(USERKEY(GA_REPORT_TIME),defValues);
		return defValues.size();
	}
	
	public int addGaReportCount(){
		Set<String> defValues=new HashSet<String>();
		// Copy: the set returned by getStringSet must not be modified
		defValues = new HashSet<String>(_spf.getStringSet(USERKEY(GA_REPORT_TIME),defValues));
		// Days are formatted in the default time zone. Suppose two days are stored and today is
		// new: c1 is 2, c2 is 3, the set is written and 3 is returned. A second call on the same
		// day also returns 3, but writes nothing.
		SimpleDateFormat dateFmt = new SimpleDateFormat("yy-MM-dd");

		String day = dateFmt.format(new Date());
		int c1 = defValues.size();
		defValues.add(day);
		int c2 = defValues.size();
		if(c1!=c2){
			SharedPreferences.Editor editor=_spf.edit();
			editor.putStringSet(USERKEY(GA_REPORT_TIME), defValues);
			editor.commit();
		}
		return c2;
	}
	public String getLastLbsAddress(){
		// Defaults to null, unlike the other string getters here, which default to "".
		return _spf.getString(USERKEY(CONFIG_LBS_ADDRESS), null);
	}
	public void setLastLbsAddress(String lbs){
		SharedPreferences.Editor editor = _spf.edit();
		editor.putString(USERKEY(CONFIG_LBS_ADDRESS), lbs);
		editor.commit();
	}
	public boolean isFirstInstall(){
		return _isFirstInstall;
	}
	/**
	 * Only the stored password is blanked; the last account and every other key stay.
	 */
	public void clear(){
		SharedPreferences.Editor editor = _spf.edit();
		editor.putString(CONFIG_LAST_PASSWORD, "");
		editor.commit();
	}
	
}
