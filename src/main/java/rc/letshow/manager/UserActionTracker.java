/*
 * Sends user action events to ACTION_TRACKER under a per-user category of the form UID_ followed
 * by the user id. setUserInfo sets that category only while the configured report count is at or
 * below 14, and it bumps the count each time, so counts 0 through 14 pass. Until the category is
 * set, every sendAction call is ignored.
 */
package rc.letshow.manager;

import rc.letshow.AppApplication;
import rc.letshow.Configure;
import rc.letshow.common.utils.LogUtil;

public class UserActionTracker {
	public static final String TAG = "UserActionTracker";
	private static final int THRESHODE_DAY = 14;
	protected String _uidCategory;
	protected GoogleAnalyticsManager.TrackerName _trackerName = GoogleAnalyticsManager.TrackerName.ACTION_TRACKER;
	protected static UserActionTracker g_tracker = new UserActionTracker();

	public static void setUserInfo(int uid) {
		int count = Configure.ins().getGaReportCount();
		LogUtil.d(TAG, "threshode:%d|%d", THRESHODE_DAY, count);
		if(count <= THRESHODE_DAY) {
			Configure.ins().addGaReportCount();
			g_tracker._uidCategory = "UID_" + uid;
		}
	}
	
	/*
	 * send user action statistic action from string resource id.
	 */
	public static void sendAction(int resID, String location) {
		String action = AppApplication.getContext().getString(resID);
		UserActionTracker.sendAction(action, location);
	}
	
	/*
	 * send user action statistic to GA.
	 */
	public static void sendAction(String action, String location) {
		if(g_tracker._uidCategory != null)
			GoogleAnalyticsManager.getInstance().gaSendEvent(
				g_tracker._trackerName, 
				g_tracker._uidCategory, 
				action, 
				location, 1);
	}
	
	/*
	 * send user action statistic string action from string resource id.
	 */
	public static void sendAction(String action, String location, int subLocationResID) {
		String sub = AppApplication.getContext().getString(subLocationResID);
		
		// Example: location room with sub-location text gift yields the label room_gift.
		String l = location + "_" + sub;
		
		UserActionTracker.sendAction(action, l);
	}

}
