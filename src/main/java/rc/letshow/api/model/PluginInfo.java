/*
 * Describes a plugin entry with text, icon, target URL and a display mode, parsed from JSON. Only
 * keys present in the object overwrite the defaults, so a null or partial object leaves id 0,
 * empty strings and MODE_NEW_ACTIVITY.
 */
package rc.letshow.api.model;

import org.json.JSONObject;

public class PluginInfo {

	public static int MODE_NEW_ACTIVITY = 0;
	public static int MODE_CUR_ACTIVITY_TOP = 1;
	public static int MODE_CUR_ACTIVITY_BOTTOM = 2;
	public static int MODE_CUR_ACTIVITY_FILL = 3;
	
	public int id = 0;
	public String text = "";
	public String icon = "";
	public String url = "";
	public int mode = MODE_NEW_ACTIVITY;
	
	public PluginInfo(JSONObject json) {
		setData(json);
	}
	
	public void setData(JSONObject json) {
		if (null == json) {
			return;
		}
		
		if (json.has("id")) {
			id = json.optInt("id");
		}
		
		if (json.has("text")) {
			text = json.optString("text");
		}
		
		if (json.has("icon")) {
			icon = json.optString("icon");
			// Strips every backslash, so an escaped value such as a\/b becomes a/b.
			icon = icon.replace("\\", "");
		}
		
		if (json.has("url")) {
			url = json.optString("url");
			url = url.replace("\\", "");
		}
		
		// Matched case-insensitively; any other text, including an empty one, falls back to
		// MODE_NEW_ACTIVITY.
		if (json.has("mode")) {
			String xmode = json.optString("mode");
			if (xmode.equalsIgnoreCase("top")) {
				mode = MODE_CUR_ACTIVITY_TOP;
			}
			else if (xmode.equalsIgnoreCase("bottom")) {
				mode = MODE_CUR_ACTIVITY_BOTTOM;
			}
			else if (xmode.equalsIgnoreCase("fill")) {
				mode = MODE_CUR_ACTIVITY_FILL;
			}
			else {
				mode = MODE_NEW_ACTIVITY;
			}
		}
	}
}
