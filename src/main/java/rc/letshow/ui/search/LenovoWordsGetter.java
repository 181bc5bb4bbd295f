/*
 * Fetches suggestion words for a search term over HTTP and hands them to an OnWordsListener.
 * request builds a parameter string, base64-encodes it and queues an HttpJsonTask under the task
 * id GET_LENOVO_WORD with this object as handler. The response callback turns data.match[].nick
 * into a list of strings, or reports an error when no JSON arrived. gc removes the listener and
 * deletes the queued task by the same id, so a late reply after gc reaches no listener.
 */
package rc.letshow.ui.search;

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
import rc.letshow.util.HttpUtil;

public class LenovoWordsGetter implements HttpJsonTask.HttpResponseHandler{
	private final static String TAG = LenovoWordsGetter.class.getSimpleName();
	private String mWord;
	
	public void request(String target, TokenInfo tokenInfo) {
		mWord = target;
		String args = "";
		// The whole query, token fields included, is base64-encoded into a single param value.
		args = HttpUtil.addParam(args, "cmd", "PSearchSinger");
		args = HttpUtil.addParam(args, "search", URLEncoder.encode(target));
		args = HttpUtil.addParam(args, "token", "" + tokenInfo.token);
		args = HttpUtil.addParam(args, "uid", "" + tokenInfo.uid);
		args = HttpUtil.addParam(args, "type", "" + tokenInfo.type);
		args = HttpUtil.addParam(args, "kind", "" + tokenInfo.kind);
		args = HttpUtil.base64Encode(args);
		final String url = "https://api.example/mobile_api.php?param=" + args;
		HttpJsonTask request = new HttpJsonTask(TaskConst.GET_LENOVO_WORD, url);
		request.setHandler(this);
		TaskManager.getInstance().addTask(request);
	}
	
	public void gc() {
		// Clearing the listener first means a response arriving before the task is deleted is
		// parsed into nothing.
		mListener = null;
		TaskManager.getInstance().delTask(TaskConst.GET_LENOVO_WORD);
	}
	
	private OnWordsListener mListener;
	public void setListener(OnWordsListener l) {
		mListener = l;
	}

	@Override
	public void onHttpTaskResponse(int taskName, int type, JSONObject info) {
		if (info == null) {
			if (mListener != null) {
				mListener.onWordsError();
			}
			return;
		}
	    
		// Logs the full reply only when file logging is enabled.
		if (info != null && LogUtil.canLogToFile()) {
		    LogUtil.l(TAG, "onHttpTaskResponse,%s", info.toString());
		}
		
		if(info != null && mListener != null) {
			List<String> list = new ArrayList<String>();
			jsonToList(info, list);
			if (mListener != null) {
				mListener.onWordsResponse(list);
			}
		} else {
			return;
		}
	}
	/**
	 * A missing data object or match array leaves out unchanged, so the listener gets an empty
	 * list rather than an error.
	 */
	public void jsonToList(JSONObject info, List<String> out) {
		JSONObject jo = info.optJSONObject("data");
		if (jo != null) {
			jsonArrayToList(jo.optJSONArray("match"), out);
		}
	}
	private void jsonArrayToList(JSONArray jsonArray, List<String> out) {
		if (jsonArray == null || jsonArray.length() == 0)
			return;
		if (null == out) {
			return;
		}
		
		final int len = jsonArray.length();
		for (int i = 0; i < len; ++i) {
			// Entries that are not objects are skipped; an object without nick adds an empty
			// string.
			JSONObject jo = jsonArray.optJSONObject(i);
			if (jo != null) {
				out.add(jo.optString("nick"));
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void addTestData(ArrayList<String> out) {
		final int len = mWord.length();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; ++i) {
		    if (sb.length() > 0) {
		        sb.delete(0, sb.length());
		    }
		    char c = (char) ('A' + i);
		    sb.append(c).append(c).append(c).append(c);
			out.add(sb.toString());
		}
	}
	
	public interface OnWordsListener {
		public void onWordsResponse(List<String> list);
		public void onWordsError();
	}
}
