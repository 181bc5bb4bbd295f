/*
 * Wraps Google Analytics so callers send screen views, exceptions, events, timings and campaign
 * data through one shared instance. init must supply the application before the first tracker is
 * requested, because getTracker builds trackers lazily from it and caches one per TrackerName.
 * Overloads without a tracker argument default to APP_TRACKER, except timings, which go to
 * TIMING_TRACKER. Timing uses a static map of start times: timingBegin records a timestamp under a
 * name, and timingEnd sends the elapsed milliseconds and drops the entry.
 */
package rc.letshow.manager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import rc.letshow.AppApplication;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;

public class GoogleAnalyticsManager {

	public static final String TAG = "GoogleAnalyticsManager";


	/**
	 * Keys for the tracker cache; getTracker maps each to a tracker configuration resource, and
	 * DEBUG_TRACKER and PAY_TRACKER both fall through to the debug configuration.
	 */
	public enum TrackerName {
	    DEBUG_TRACKER, // debug tracker
	    APP_TRACKER, // App-wide default tracker
	    ACTION_TRACKER, // user actions
	    REG_TRACKER,
	    GIFT_TRACKER, // gift transfer and action
	    TIMING_TRACKER, // Timing report
	    PAY_TRACKER,
	}

	public class Category {
		// Main activity
	    public static final String GET_MAIN_ACTIVITY_DATA 	= "加载首页数据";
		// Login activity
		public static final String LOGIN = "登录";
		// Live activity
		public static final String LIVE_STREAM_URL 	= "獲取直播URL";
		public static final String LIVE_STREAM_ENABLE 	= "查詢是否开播";
		// Share activity
		public static final String COPY_SHARE_LINK = "复制分享链接";
		public static final String SHARE_FB = "分享到FB";
		// Gift activity
		public static final String GIFT = "礼物";
		public static final String EGG = "砸蛋抽奖";
		// In-Live-Room
		public static final String LIVE_ROOM = "直播间";
		
	}

	private static GoogleAnalyticsManager instance_ = null;

	public static GoogleAnalyticsManager getInstance() {
		if(instance_ == null) {
			instance_ = new GoogleAnalyticsManager();
		}
		return instance_;
	}

	private GoogleAnalyticsManager() {
	}
	
	/**
	 * Drops the shared instance, so the next getInstance builds a fresh one with an empty tracker
	 * cache and no application; init must then be called again.
	 */
	public void gc() {
		instance_ = null;
	}

	private AppApplication app_;
	private HashMap<TrackerName, Tracker> trackers_ = new HashMap<TrackerName, Tracker>();

	public void init(AppApplication app) {
		app_ = app;
	}

	/**
	 * Synchronized so two threads cannot both miss the cache and create two trackers for the same
	 * key; the first call per key creates and stores the tracker, and later calls return the
	 * cached one.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!trackers_.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(app_);
			Tracker t;
			if(trackerId == TrackerName.ACTION_TRACKER) {
				t = analytics.newTracker(R.xml.action_tracker);
			}
			else if(trackerId == TrackerName.APP_TRACKER) {
				t = analytics.newTracker(R.xml.app_tracker);
			}
			else if(trackerId == TrackerName.REG_TRACKER) {
				t = analytics.newTracker(R.xml.reg_tracker);
			}
			else if(trackerId == TrackerName.GIFT_TRACKER) {
				t = analytics.newTracker(R.xml.gift_tracker);
			}
			else if(trackerId == TrackerName.TIMING_TRACKER) {
				t = analytics.newTracker(R.xml.timing_tracker);
			}
			else {
				t = analytics.newTracker(R.xml.app_debug_tracker);
			}
			trackers_.put(trackerId, t);
		}

		return trackers_.get(trackerId);
	}

	public void gaSendViewHit(String screenName) {
		this.gaSendViewHit(TrackerName.APP_TRACKER, screenName);
	}

	public void gaSendViewHit(TrackerName trackerName, String screenName) {
		Tracker t = getTracker(trackerName);
	    // The screen name is set on the tracker itself, so it stays attached to later hits from
	    // the same tracker until it is changed.
	    t.setScreenName(screenName);
	    t.send(new HitBuilders.AppViewBuilder().build());
	}

	public void gaSendException(String description, boolean fatal) {
		this.gaSendException(TrackerName.APP_TRACKER, description, fatal);
	}

	public void gaSendException(TrackerName tracker, String description, boolean fatal) {
		Tracker t = getTracker(tracker);
	    t.send(new HitBuilders.ExceptionBuilder()
	        .setDescription(description).setFatal(fatal).build());
	}
	
	/**
	 * Shared across all instances and not synchronized; a second timingBegin under the same name
	 * overwrites the earlier start time.
	 */
	static Map<String, Long> g_timings = new HashMap<String, Long>();
	
	public static void timingBegin(String timingName) {
		g_timings.put(timingName, new Long(System.currentTimeMillis()));
	}
	
	public static void timingEnd(String timingName, String cat, String var, String label) {
		// Does nothing when no begin was recorded for the name. Example: begin at 10000 ms and end
		// at 12500 ms sends 2500 and logs time:2.50.
		Long t = g_timings.get(timingName);
		if(t != null) {
			long slaps = System.currentTimeMillis() - t;
			getInstance().gaSendTiming(cat, var, label, slaps);
			g_timings.remove(timingName);
			LogUtil.d(TAG, "send timing[%s]:%s,%s,time:%.2f", timingName, cat, var, (double)slaps / 1000.);
		}
	}
	
	void gaSendTiming(String category, String variable, String label, long value) {
		this.gaSendTiming(TrackerName.TIMING_TRACKER, category, variable, label, value);
	}

	void gaSendTiming(TrackerName trackerName, String category, String variable, String label, long value) {
		Tracker t = getTracker(trackerName);
	    HitBuilders.TimingBuilder b = new HitBuilders.TimingBuilder();
	    b.setCategory(category).setVariable(variable).setValue(value);
	    // The label is optional; a null label is left off the hit.
	    if(label != null)
	    	b.setLabel(label);
	    t.send(b.build());
	}

	public void gaSendEvent(String category, String action) {
		this.gaSendEvent(TrackerName.APP_TRACKER, category, action);
	}

	public void gaSendEvent(String category, String action, long value) {
		this.gaSendEvent(TrackerName.APP_TRACKER, category, action, value);
	}

	public void gaSendEvent(TrackerName tracker, String category, String action) {
		Tracker t = getTracker(tracker);
	    // Events without an explicit value are sent with value 1.
	    t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setValue(1).build());
	}

	public void gaSendEvent(TrackerName tracker, String category, String action, long value) {
		Tracker t = getTracker(tracker);
	    t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setValue(value).build());
	}

	public void gaSendEvent(TrackerName tracker, String category, String action, String label, long value) {
		Tracker t = getTracker(tracker);
	    t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
	}

	public void gaSendCampaign(String urlWithUtmParams) {
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		 // Sets campaign data from the utm params of the URL.
	    t.send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(urlWithUtmParams).build());
	}	
}
