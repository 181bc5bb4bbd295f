package rc.letshow.api.model.config;

import rc.letshow.common.base64.Base64;

/**
 * One LocalConfigData entry. toString gives its line in the config file, "id,Base64(data)", which
 * LocalConfigData.loadFile reads back.
 */
public class ConfigItemData {
	public int id;
	public String data;

	public ConfigItemData() {
	}

	public ConfigItemData(int id, String data) {
		this.id = id;
		this.data = data;
	}

	@Override
	public String toString() {
		return id + "," + Base64.encode(data) + "\n";
	}
}
