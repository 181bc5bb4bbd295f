/*
 * Runs a user search by account over HTTP and turns the JSON reply into InviteInfo rows for a
 * listener. request builds a query from the command, the URL-encoded account and the login token
 * fields, Base64-encodes it as one param, and queues an HttpJsonTask under the search task id.
 * That task reports back through onHttpTaskResponse. The listener must be set before the reply
 * arrives, or the reply is dropped.
 */
package rc.letshow.ui.im;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.im.model.InviteInfo;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.util.HttpUtil;

/**
 * Searches users by account (cmd PSearchFriend, task 4058). The reply is read as
 * {"data":[{"uid":..,"account":"..","nick":".."}]}.
 */
public class SearchFriendsGetter implements HttpJsonTask.HttpResponseHandler {

	private static final String TAG = SearchFriendsGetter.class.getSimpleName();
	private OnSearchResultListener mListener;
	/**
	 * Every result goes into this one list, so an adapter built from the first result shows later
	 * ones after notifyDataSetChanged.
	 */
	private List<InviteInfo> mResult = new ArrayList<InviteInfo>();

	public synchronized void request(String account, TokenInfo info) {
		String param = HttpUtil.addParam("", "cmd", "PSearchFriend");
		param = HttpUtil.addParam(param, "account", URLEncoder.encode(account));
		param = HttpUtil.addParam(param, "token", "" + info.token);
		param = HttpUtil.addParam(param, "uid", "" + info.uid);
		param = HttpUtil.addParam(param, "type", "" + info.type);
		// The whole query, kind included, is Base64-encoded last, so it travels as the single
		// param value.
		param = HttpUtil.base64Encode(HttpUtil.addParam(param, "kind", "" + info.kind));

		String url = "https://api.example/mobile_api.php?param=" + param;
		HttpJsonTask task = new HttpJsonTask(TaskConst.GET_SEARCH_FRIENDS, url);
		LogUtil.d(TAG, "search task url:" + url);
		task.setHandler(this);
		TaskManager.getInstance().addTask(task);
	}

	public void cancelTask() {
		// Removes the search from the task manager by its shared task id.
		TaskManager.getInstance().delTask(TaskConst.GET_SEARCH_FRIENDS);
	}

	public void setListener(OnSearchResultListener listener) {
		mListener = listener;
	}

	@Override
	public void onHttpTaskResponse(int taskName, int retCode, JSONObject jsonObject) {
		// Without a listener the reply is ignored, and mResult keeps its earlier rows.
		if (mListener == null) {
			return;
		}
		// A null JSON object is treated as a failed request; retCode is not checked here.
		if (jsonObject == null) {
			mListener.onSearchError();
			return;
		}
		LogUtil.d(TAG, "onHttpTaskResponse,%s", jsonObject.toString());
		// Clearing first keeps rows of an earlier search from mixing with this one.
		mResult.clear();
		// A missing data array or entries that are not objects give fewer rows, down to an empty
		// success rather than an error.
		JSONArray array = jsonObject.optJSONArray("data");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				if (obj != null) {
					InviteInfo info = new InviteInfo();
					info.uid = obj.optInt("uid");
					info.account = obj.optString("account");
					info.nick = obj.optString("nick");
					// isAccept is checked against the local friend list while parsing; the server
					// does not send it.
					info.isAccept = IMMsgManager.getInstance().isMyFriend(info.uid);
					mResult.add(info);
				}
			}
		}
		// The listener receives the shared mResult itself, so a later search changes the list it
		// already holds.
		mListener.onSearchSuccessed(mResult);
	}

	public interface OnSearchResultListener {
		void onSearchError();

		void onSearchSuccessed(List<InviteInfo> data);
	}
}
