/*
 * A plain mutable holder with one getter and one setter per field and no checks, so a field never
 * set reads as null, or as 0 for versionCode.
 */
package rc.letshow.ui.model;

/**
 * One error report: the app version, the device and the log text with its time.
 */
public class AppErrorInfo {
	/**
	 * The version name and code are stored independently; nothing here checks that they agree.
	 */
	private String versionName;
	private int versionCode;
	/**
	 * Each device field is kept exactly as given, with no trimming, validation or default.
	 */
	private String os;
	private String vendor;
	private String model;
	private String cpu;
	private String logTime;
	private String logContent;

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getCpu() {
		return cpu;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public String getLogTime() {
		return logTime;
	}

	public void setLogTime(String logTime) {
		this.logTime = logTime;
	}

	public String getLogContent() {
		return logContent;
	}

	public void setLogContent(String logContent) {
		this.logContent = logContent;
	}
}
