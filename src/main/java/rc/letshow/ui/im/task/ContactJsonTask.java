/*
 * Requests user info for a list of contact uids. doTask first builds a base64-encoded POST body
 * from the stored token info and the uid string. It then runs the base HTTP task with that body.
 */
package rc.letshow.ui.im.task;

import rc.letshow.AppData;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.ActivityManager;
import rc.letshow.util.HttpUtil;

public class ContactJsonTask extends HttpJsonTask {

	private String mContactString;

	public ContactJsonTask(int taskName, String string, String url) {
		super(taskName, url);
		mContactString = string;
	}

	@Override
	protected void doTask() {
		LogUtil.d("HttpJsonTask","Friend doTask");
		if (parse()) {
			super.doTask();
		} else {
			// On a failed parse, reports code -1 with null data to the handler, posted to the
			// current activity's UI thread.
			ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_handler.onHttpTaskResponse(getTaskName(), -1, null);
				}
			});
		}
	
	}

	private boolean parse() {
		TokenInfo tInfo = AppData.getInstance().getClientData().tokenInfo;
		// Without token info, no body or method is set here.
		if (tInfo != null) {
			String json = "";
			json = HttpUtil.addParam(json, "cmd", "PGetUsersInfo");
			json = HttpUtil.addParam(json, "token", tInfo.token + "");
			json = HttpUtil.addParam(json, "uid", tInfo.uid + "");
			json = HttpUtil.addParam(json, "uids", mContactString);
			json = HttpUtil.addParam(json, "type", String.valueOf(tInfo.type));
			json = HttpUtil.addParam(json, "kind", String.valueOf(tInfo.kind));
			json = HttpUtil.base64Encode(json);
			setParam(json);
			setMethod("POST");
		}
		return true;
	}
}
