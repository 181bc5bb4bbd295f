/*
 * Holds in-memory debug switches behind one lazily created shared instance; all flags start off
 * and nothing here persists them.
 */
package rc.letshow.manager;

public class DebugManager {
	
	private static DebugManager instance_ = null;
	
	public static DebugManager getInstance() {
		if(instance_ == null) {
			instance_ = new DebugManager();
		}
		return instance_;
	}
	
	private DebugManager() {
		
	}
	
	/**
	 * Read and written directly as a public field, unlike the two flags below, which go through
	 * accessors.
	 */
	public boolean showShareEntry_ = false;
	
	// 1,显示听唱者调试信息
	private boolean mShowSingerDebugInfo = false;
	
	public boolean isShowSingerDebugInfo() {
		return mShowSingerDebugInfo;
	}

	public void setShowSingerDebugInfo(boolean showSingerDebugInfo) {
		mShowSingerDebugInfo = showSingerDebugInfo;
	}
	
	// 2, 显示个人直播调试信息
	private boolean mShowLiveNetSpeedInfo = false;

	public boolean isShowLiveNetSpeedInfo() {
		return mShowLiveNetSpeedInfo;
	}

	public void setShowLiveNetSpeedInfo(boolean showLiveNetSpeedInfo) {
		this.mShowLiveNetSpeedInfo = showLiveNetSpeedInfo;
	}
		
}
