/*
 * Queries the server for singers matching a search word and passes the parsed results to one
 * listener. request builds a Base64-encoded parameter string and queues an HttpJsonTask through
 * TaskManager with this object as its handler. onHttpTaskResponse later receives the JSON, uses
 * jsonToList to split the data.match and data.session arrays into two SearchSingerInfo lists, and
 * calls the listener. setListener must be called before the response arrives for results to be
 * delivered; gc detaches the listener and removes the queued task.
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

public class SearchWordsGetter  implements HttpJsonTask.HttpResponseHandler{

	private static final String TAG = SearchWordsGetter.class.getSimpleName();
	/**
	 * While this is null, a null response is dropped silently and a non-null response is logged
	 * but not parsed.
	 */
	private OnSearchResultListener mListener;
	private String mWord;
	public synchronized void request(String word, TokenInfo info,boolean search)
	{
		mWord = word;
		String param = HttpUtil.addParam("", "cmd", "PSearchSinger");
		// The word is URL-encoded first, so reserved characters such as & and = are
		// percent-escaped before the whole string is Base64-encoded.
		param = HttpUtil.addParam(param, "search", URLEncoder.encode(word));
		param = HttpUtil.addParam(param, "token", "" + info.token);
		param = HttpUtil.addParam(param, "uid", "" + info.uid);
		param = HttpUtil.addParam(param, "type", "" + info.type);
		// kind is appended last, and the complete string is Base64-encoded in the same step, so it
		// travels as the single param query value.
		param = HttpUtil.base64Encode(HttpUtil.addParam(param, "kind", "" + info.kind));

		String url = "https://show-api.example/mobile_api.php?param=" + param;
		HttpJsonTask task = null;
		// When search is true, a SearchHttpTask is queued under id 4043; otherwise a plain
		// HttpJsonTask is queued under TaskConst.GET_SEARCH_WORD. Both tasks report back to
		// onHttpTaskResponse.
		if(search)
		{
			task = new SearchHttpTask(4043, url);
		}else
		{
			task = new HttpJsonTask(TaskConst.GET_SEARCH_WORD, url);
		}
		LogUtil.d(TAG, "search task url:"+url);
		task.setHandler(this);
		TaskManager.getInstance().addTask(task);

	}
	
	public void cancelTask()
	{
		
	}
	
	/**
	 * Clearing the listener stops delivery of later responses; the delete names the
	 * GET_SEARCH_WORD id only.
	 */
	public void gc()
	{
		mListener = null;
		TaskManager.getInstance().delTask(TaskConst.GET_SEARCH_WORD);
	}
	
	public void setListener(OnSearchResultListener listener)
	{
		mListener = listener;
	}
	
	@Override
	public void onHttpTaskResponse(int taskName, int retCode,
			JSONObject jsonObject)
	{
		// A null body is reported as onSearchError, or dropped when no listener is set.
		if(jsonObject == null)
		{
			if(mListener != null)
			{
				mListener.onSearchError();
			}
			return;
		}
		LogUtil.d(TAG, "onHttpTaskResponse,%s", jsonObject.toString());
		if(jsonObject != null && LogUtil.canLogToFile())
		{
			LogUtil.l(TAG, "onHttpTaskResponse,%s", jsonObject.toString());
		}
		if(jsonObject != null && mListener != null)
		{
			// Both lists start empty, so a response with no data object or with empty arrays is
			// still delivered as two empty lists.
			List<SearchSingerInfo> matchList = new ArrayList<SearchSingerInfo>();
			List<SearchSingerInfo> sessionList = new ArrayList<SearchSingerInfo>();
			jsonToList(jsonObject, matchList, sessionList);
			
			if(mListener != null)
			{
				mListener.onSearchResultResponse(matchList, sessionList);
			}
		}
		
	}
	
	 public interface  OnSearchResultListener{
		 public void onSearchResultResponse(List<SearchSingerInfo> matchList, List<SearchSingerInfo> sessionList);
		 public void onSearchError();
	}

	/**
	 * A missing data, match or session key leaves the matching list unchanged rather than failing,
	 * because the opt getters return null instead of throwing.
	 */
	public void jsonToList(JSONObject jsonObject, List<SearchSingerInfo> matchList, List<SearchSingerInfo> sessionList)
	{
		JSONObject dataJson =  jsonObject.optJSONObject("data");
		if(dataJson != null)
		{
			jsonArrayToList(dataJson.optJSONArray("match"), matchList);
			jsonArrayToList(dataJson.optJSONArray("session"), sessionList);
		}
	}

	/**
	 * Appends one SearchSingerInfo per element, in array order. Elements that are not JSON objects
	 * are skipped because optJSONObject returns null for them.
	 */
	private void jsonArrayToList(JSONArray array, List<SearchSingerInfo> list)
	{
		if(array == null)
		{
			return;
		}
		if(array.length() == 0)
		{
			return;
		}
		if(list == null)
		{
			return;
		}
		int len = array.length();
		for(int i=0;i<len;++i)
		{
			JSONObject obj = array.optJSONObject(i);
			if(obj != null)
			{
				SearchSingerInfo searchSingerInfo = new SearchSingerInfo(obj);
		
				list.add(searchSingerInfo);
			}
		}
	}

	private void addTestData(ArrayList<SearchSingerInfo> list)
	{
		int start = 8586984;
		int len = mWord.length();
		StringBuffer sb = new StringBuffer();
		int size = 8;
		for(int i=0;i<size;++i)
		{
			SearchSingerInfo info = new SearchSingerInfo();
			
			info.uid = start + i;
			info.isLiving = Math.random()*2 > 1? true:false;
			info.nick = "RAINCALL" +i;
			list.add(info);
		}
	}

}
