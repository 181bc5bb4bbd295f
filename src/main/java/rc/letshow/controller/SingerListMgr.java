/*
 * Keeps the recommended, auth, hot and follow singer lists and reloads them from two sources.
 * refreshData sends one home-page request that refills recommended, auth and hot, and at the same
 * time asks FollowListGetter to refresh follows; both results end in a call to the handler given
 * to refreshData. loadMoreData pages hot and auth from the server, asking for 16 more entries
 * starting at the current size. Follow paging only widens a window over the already fetched list.
 * Replies are told apart by task name: a fixed one for the home page, and the names returned by
 * the last load-more of each type.
 */
package rc.letshow.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.LifeCycle;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.services.ApiCore;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.FollowListGetter;
import rc.letshow.ui.model.FollowInfo;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;

public class SingerListMgr 
		implements HttpJsonTask.HttpResponseHandler, FollowListGetter.OnFollowListRefreshListener
{

	/**
	 * Handlers get completion or an error code per list type. A home-page reply reports
	 * LIST_TYPE_UNKNOW, since it fills three lists at once.
	 */
	public interface onSingerListLoadHandler {
		public void onSingerListLoadCompleted(LIST_TYPE type);
		public void onSingerListLoadError(LIST_TYPE type,int errorcode);
	}

	public static final String TAG = "SingerListMgr";

	/**
	 * Follow entries are revealed ten at a time through getSingerList.
	 */
	public static final int CONFIG_FOLLOW_PAGE_SIZE = 10;
	public static final int MAX_RECOMMEND_SINGER_COUNT = 4;

	private List<SingerSummary>		_recomList;
	private List<SingerSummary>		_authList;
	private List<SingerSummary>		_hotList;
	private List<SingerSummary>		_followList;
	private FollowListGetter		_FollowListGetter;

	/**
	 * Set by refreshData and told about both the home-page reply and follow list refreshes.
	 */
	private onSingerListLoadHandler _listLoadHandler;
	/**
	 * Load-more handlers, one per type, each set by loadMoreData before its request is sent. They
	 * are called without a null check when the matching reply arrives.
	 */
	private onSingerListLoadHandler _listLoadMoreHot;
	private onSingerListLoadHandler _listLoadMoreAuth;

	/**
	 * Task names of the last hot and auth load-more requests, used to route replies. A newer
	 * request replaces the name, so a reply to an older one matches neither branch and is ignored.
	 */
	private int _hotListTaskId;
	private int _authListTaskId;
	/**
	 * Count of follow entries exposed, kept between 0 and the follow list size.
	 */
	private int lastFollowShowIndex;
	public SingerListMgr() {
		_recomList = new ArrayList<SingerSummary>();
		_authList = new ArrayList<SingerSummary>();
		_hotList = new ArrayList<SingerSummary>();
		_followList = new ArrayList<SingerSummary>();
		_FollowListGetter	= new FollowListGetter();
		lastFollowShowIndex = 0;
		LogUtil.d(TAG, "SingerListMgr()");
		// Paired with the UnTrack in gc.
		LifeCycle.Track(TAG, this);
		_FollowListGetter.setListener(this);
	}

	/**
	 * Stops tracking and releases the follow getter. The lists and handlers stay as they are.
	 */
	public void gc() {

		LogUtil.d(TAG, "gc()");
		LifeCycle.UnTrack(this);

		_FollowListGetter.gc();
	}

	public enum LIST_TYPE {
		LIST_TYPE_UNKNOW,
		LIST_TYPE_RECOM,
		LIST_TYPE_HOT,
		LIST_TYPE_AUTH,
		LIST_TYPE_RECNET,
		LIST_TYPE_FOLLOW
	};


	public boolean refreshData(onSingerListLoadHandler listLoadHandler) {

		boolean refreshed = false;
		
		// The handler is stored even when apiCore is null and nothing is sent.
		_listLoadHandler = listLoadHandler;

		ApiCore apiCore = WidgetApp.getInstance().getApiCore();
		if(apiCore != null) {

			String paramStr = HttpUtil.addParam("", "cmd", "PGetHomePageData");
			// A random value makes each request URL different. The whole query string is then
			// encoded into the single param argument.
			paramStr = HttpUtil.addParam(paramStr, "r", "" + Math.random());
			paramStr = HttpUtil.base64Encode(paramStr);

			HttpJsonTask task = new HttpJsonTask(TaskConst.GET_HOME_LIST, 
					"http://api.example/mobile_api.php?param=" + paramStr);

			task.setHandler(this);
			TaskManager.getInstance().addTask(task);

			// The follow refresh runs alongside the home-page task, so the two results can reach
			// the handler in either order.
			_FollowListGetter.refresh(apiCore.getLoginApi().getTokenInfo());

			refreshed = true;
		}
		else {
			LogUtil.c(TAG, "refreshData,but apiCore is null");
		}
		return refreshed;
	}


	/**
	 * Returns the live lists, not copies, so callers see later clears and appends.
	 * LIST_TYPE_UNKNOW and LIST_TYPE_RECNET return null.
	 */
	public List<SingerSummary> getSingerList(LIST_TYPE type) {
		List<SingerSummary> ret = null;
		switch(type) {
		case LIST_TYPE_RECOM:
			ret = _recomList;
			break;
		case LIST_TYPE_HOT:
			ret = _hotList;
			break;
		case LIST_TYPE_AUTH:
			ret = _authList;
			break;
		case LIST_TYPE_FOLLOW:
			// A non-empty follow list is cut to its first lastFollowShowIndex entries as a subList
			// view backed by _followList. onFollowListRefresh clears and refills that list, so the
			// view should be fetched again after a refresh.
			if(_followList.size() == 0)
				ret = _followList;
			else
				ret = _followList.subList(0, lastFollowShowIndex);
			break;
		}
		return ret;
	}

	public void loadMoreData(LIST_TYPE type, onSingerListLoadHandler listLoadHandler) {

		String strType = null;
		String strStart = null;
		switch (type) {
			case LIST_TYPE_HOT:{
				strType = "hot";
				// The next page starts at the current list size: with 32 hot entries, the request
				// asks for 16 starting at 32.
				strStart = "" + _hotList.size();
				_listLoadMoreHot = listLoadHandler;
			}
			break;
			case LIST_TYPE_AUTH:{
				strType = "auth";
				strStart = "" + _authList.size();
				_listLoadMoreAuth = listLoadHandler;
			}
			break;

			case LIST_TYPE_FOLLOW:{
				// Follow paging needs no request, so the handler is called at once, before
				// loadMoreData returns.
				virtualLoadMoreFollowList();
				listLoadHandler.onSingerListLoadCompleted(type);
				return;
			}

			// Other types send nothing and never call the handler.
			default:
				return;
		}

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("type", strType);
		data.put("start", strStart);
		data.put("len", "16");
		data.put("r", "" + Math.random());
		// The returned task name is stored per type so the reply can be routed to the right
		// handler.
		int taskName = WidgetApp.getInstance().getClientApi().PLoadMoreData(data, this);
		switch (type) {
			case LIST_TYPE_HOT: {
				_hotListTaskId = taskName;
			}
			break;
			case LIST_TYPE_AUTH: {
				_authListTaskId = taskName;
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Widens the follow window by one page, capped at the list size. With 25 entries the window
	 * goes 10, 20, 25, then stays at 25.
	 */
	private void virtualLoadMoreFollowList(){
		int total = _followList.size();
		if(lastFollowShowIndex < total){
			int tmp = (lastFollowShowIndex + CONFIG_FOLLOW_PAGE_SIZE);
			if(tmp > total)
				lastFollowShowIndex = total;
			else
				lastFollowShowIndex = tmp;
		}else{
			// A window already at or past the end is set back to the list size.
			lastFollowShowIndex = total;
		}
	}

	//FollowListGetter.OnFollowListRefreshListener
	@Override
	public void onFollowListRefreshError() {

	}

	//FollowListGetter.OnFollowListRefreshListener
	@Override
	public void onFollowListRefresh(ArrayList<FollowInfo> followInfos) {

		LogUtil.d(TAG, "onFollowListRefresh");
		// Old entries are dropped and the window reset before converting, so the list reflects
		// only this refresh.
		_followList.clear();
		lastFollowShowIndex = 0;
		for(int i=0;i<followInfos.size();++i){

			FollowInfo item = followInfos.get(i);
			SingerSummary signer = new SingerSummary();

			signer.uid			= (int) item.uid;
			signer.sid			= item.sid;
			signer.cid			= item.cid;
			signer.nick			= item.nick;
			signer.avatar		= item.face;
			// Any non-zero live value marks the singer as live. The people count is stored as
			// text.
			signer.isLiving		= (item.live != 0);
			signer.live_duration = item.liveTime;
			signer.people		= "" + item.people;

			_followList.add(signer);
		}
		// The first page shows at most ten entries: 23 follows give a window of 10, and 7 follows
		// a window of 7.
		int size = _followList.size();
		if(size > CONFIG_FOLLOW_PAGE_SIZE){
			lastFollowShowIndex = CONFIG_FOLLOW_PAGE_SIZE;
		}else{
			lastFollowShowIndex = size;
		}

		// The handler is told only if refreshData has stored one.
		if(_listLoadHandler != null) {
			_listLoadHandler.onSingerListLoadCompleted(LIST_TYPE.LIST_TYPE_FOLLOW);
		}
	}

	//HttpJsonTask.HttpResponseHandler
	@Override
	public void onHttpTaskResponse(int taskName, int retCode, JSONObject root) {
		// Home-page replies are matched by the fixed task name. Anything else is checked against
		// the last load-more task names.
		if(taskName == TaskConst.GET_HOME_LIST) {

			// Exceptions thrown while reading the home-page reply are only logged, and the handler
			// then gets no call.
			try {
				if(retCode == 200) {

					LogUtil.d(TAG, "onThreadHttpTaskResponse,GET_HOME_LIST:%s",
							(root == null ? "null" : root.toString()) );

					// A missing result counts as -99 and takes the error path.
					int result = root.optInt("result", -99);
					if(result == 0) {
						JSONObject data = root.optJSONObject("data");
						// Without a data object, nothing is cleared and the handler gets no call.
						if(data != null) {
							JSONArray recomList = null;
							JSONObject recomRoot = data.optJSONObject("recommend");
							if(recomRoot!= null) {
								recomList = recomRoot.optJSONArray("list");
							}

							data.optJSONArray("liveRecent");
							JSONArray authList = data.optJSONArray("auth");
							JSONArray hotList = data.optJSONArray("hot");

							// All three lists are cleared before parsing, so the refresh replaces
							// them instead of adding to them. Recommended is capped at 4 entries;
							// auth and hot are uncapped.
							_recomList.clear();
							_authList.clear();
							_hotList.clear();

							parseToSingerList(recomList, _recomList, 4);
							parseToSingerList(authList, _authList, -1);
							parseToSingerList(hotList, _hotList, -1);

							if(_listLoadHandler != null) {
								_listLoadHandler.onSingerListLoadCompleted(
										LIST_TYPE.LIST_TYPE_UNKNOW);
							}
						}
					}
					else {

						LogUtil.e(TAG, "onThreadHttpTaskResponse,GET_HOME_LIST,result:%d",
								result);

						// A non-zero server result is reported as error code -2. A non-200 reply
						// passes its HTTP code on instead.
						if(_listLoadHandler != null) {
							_listLoadHandler.onSingerListLoadError(
									LIST_TYPE.LIST_TYPE_UNKNOW,
									-2);
						}
					}
				}
				else {

					LogUtil.e(TAG, "onThreadHttpTaskResponse,GET_HOME_LIST,result:null");

					if(_listLoadHandler != null) {
						_listLoadHandler.onSingerListLoadError(
								LIST_TYPE.LIST_TYPE_UNKNOW,
								retCode);
					}
				}
			} catch (Exception e) {
				ExceptionLogUtil.logException(e);
			}
		}
		else if(_hotListTaskId == taskName
				|| _authListTaskId == taskName)
		{
			if(retCode == 200) {
				// A null root reads as -99 and goes down the error path.
				int result = (root == null ? -99 : root.optInt("result", -99));
				if(result != 0) {
					LogUtil.e(TAG, "onThreadHttpTaskResponse,task:%d,result:%d",
							taskName, result);

					if(_authListTaskId == taskName) {
						_listLoadMoreAuth.onSingerListLoadError(
								LIST_TYPE.LIST_TYPE_AUTH,
								-2);
					}
					else if(_hotListTaskId == taskName){
						_listLoadMoreHot.onSingerListLoadError(
								LIST_TYPE.LIST_TYPE_HOT,
								-2);
					}
				}
				else {
					JSONArray list = null;
					JSONArray listRoot = root.optJSONArray("data");
					// The page's singer array is the first element of the data array. An empty
					// data array leaves list null, so nothing is appended, but the handler is
					// still told the load completed.
					if(listRoot.length() > 0)
						list = listRoot.optJSONArray(0);

					if(_authListTaskId == taskName) {
						// New entries are appended, skipping uids that were in the list before
						// this page.
						parseToSingerList(list, _authList, -1);
						_listLoadMoreAuth.onSingerListLoadCompleted(LIST_TYPE.LIST_TYPE_AUTH);
					}
					else if(_hotListTaskId == taskName) {
						parseToSingerList(list, _hotList, -1);
                        _listLoadMoreHot.onSingerListLoadCompleted(LIST_TYPE.LIST_TYPE_HOT);
					}
				}
			}
			else {
				if(_authListTaskId == taskName) {
					_listLoadMoreAuth.onSingerListLoadError(
							LIST_TYPE.LIST_TYPE_AUTH,
							retCode);
				}
				else {
					_listLoadMoreHot.onSingerListLoadError(
							LIST_TYPE.LIST_TYPE_HOT,
							retCode);
				}
			}
		}
	}


	/**
	 * Appends singers from listObj to result, skipping any whose uid was already in result when
	 * the call began. div is fixed before the loop, so repeats within one page are all kept. A
	 * positive maxcount stops parsing once result holds that many entries, earlier ones included:
	 * with maxcount 4, an empty list and 6 items, parsing stops after the fourth is added. An
	 * exception ends the loop but keeps the entries added so far, and a null listObj adds nothing.
	 */
	private void parseToSingerList(JSONArray listObj, List<SingerSummary> result, int maxcount) {

		if(listObj != null) {

			int len = listObj.length();
			int i = 0;
			try {
				JSONObject signerObj = null;
				SingerSummary signer = null;

				int div = result.size() - 1;
				int j;

				for( ; i<len; i++) {
					signerObj = listObj.getJSONObject(i);
					signer = new SingerSummary();
					signer.fromJson(signerObj);

					for(j=div;j>=0;--j) {
						if(result.get(j).uid  ==  signer.uid) {
							signer = null;
							break;
						}
					}

					if(signer != null)
						result.add(signer);

					if(maxcount > 0) {
						if(result.size() >= maxcount)
							break;
					}
				}
			}
			catch(Exception e) {
				LogUtil.e(TAG, "parseToSingerList,%s", e.toString());
			}
		}
	}
}
