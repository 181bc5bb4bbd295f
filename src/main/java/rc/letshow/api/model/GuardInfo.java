/*
 * Holds one guard record filled from a JSON object by setData; optInt and optString give 0 and an
 * empty string for missing keys, so a partial object never fails.
 */
package rc.letshow.api.model;

import org.json.JSONObject;

public class GuardInfo
{
	public int uid;
	public int closeLevel;
	public int closeValue;
	public int authTime;
	public int richManLevel;
	public int dayLeft;
	public int endTime;
	public String nick;
	
	public void setData(JSONObject json) {
		uid = json.optInt("uid");
        closeLevel = json.optInt("closeLevel");
        closeValue = json.optInt("closeValue");
        authTime = json.optInt("authTime");
        richManLevel = json.optInt("richManLevel");
        dayLeft = json.optInt("dayLeft");
        endTime = json.optInt("endTime");
        nick = json.optString("nick");
	}
	
	/**
	 * Delegates to setData, which can also be called later to refresh the same object.
	 */
	public GuardInfo(JSONObject json) {
		setData(json);
	}
}
