/*
 * Describes a user's mount and its effect text, type, URL and image, parsed from JSON by setData,
 * which the constructor calls.
 */
package rc.letshow.api.model;

import org.json.JSONObject;

public class MountInfo {

	public int uid;
	public String nick;
	public String mountType;
	public String mountName;
	public String effectText;
	public int effectType;
	public String effectUrl;
	public String effectImg;
	
	public void setData(JSONObject json) {
		uid = json.optInt("uid");
		nick = json.optString("nick");
		// Read from the key "type", not "mountType"; missing keys give empty strings or 0.
		mountType = json.optString("type");
		mountName = json.optString("mountName");
		effectText = json.optString("effectText");
		effectType = json.optInt("effectType");
		effectUrl = json.optString("effectUrl");
		effectImg = json.optString("effectImg");
	}
	
	public MountInfo(JSONObject json) {
		setData(json);
	}
}
