package rc.letshow.api.model;

/**
 * The installed app's version, filled from PackageInfo at start-up (AppData) and sent with
 * exception reports.
 */
public class VersionInfo {
	private int versionCode;
	private String versionName;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
}
