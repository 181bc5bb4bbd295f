/*
 * Fetches plugin entries from the server and keeps them in two lists, one for channel entries and
 * one for discover entries. init builds a request carrying the current token fields and queues it
 * on the TaskManager with this object as its handler. onHttpTaskResponse then replaces both lists
 * from the reply. The getters return the live lists themselves, so callers see whatever the latest
 * reply filled in, and empty lists until then.
 */
package rc.letshow.manager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.event.EventData;
import rc.letshow.api.model.PluginInfo;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.task.TaskConst;
import rc.letshow.util.HttpUtil;

public class PluginManager implements HttpJsonTask.HttpResponseHandler {

	private static PluginManager instance;
	
	private PluginManager(){}
	
	private ArrayList<PluginInfo> lsChannelPluginInfos = new ArrayList<PluginInfo>();
	private ArrayList<PluginInfo> lsDiscoverPluginInfos = new ArrayList<PluginInfo>();

	public ArrayList<PluginInfo> getChannelPluginInfos() {
		return lsChannelPluginInfos;
	}
	
	public ArrayList<PluginInfo> getDiscoverPluginInfos() {
		return lsDiscoverPluginInfos;
	}

	public static PluginManager getInstance(){
		if(instance == null){
			instance = new PluginManager();
		}
		return instance;
	}
	
	public void init(){
			TokenInfo tokenInfo = AppData.getInstance().getClientData().tokenInfo;
			String paramStr = HttpUtil.addParam("", "cmd", "PGetPluginInfo");
			paramStr = HttpUtil.addParam(paramStr, "uid", tokenInfo.uid+""); 
			paramStr = HttpUtil.addParam(paramStr, "token", tokenInfo.token+"");
			paramStr = HttpUtil.addParam(paramStr, "type", tokenInfo.type+"");
			paramStr = HttpUtil.addParam(paramStr, "kind", tokenInfo.kind+"");
			// The random r parameter is appended last, then the whole parameter string is
			// Base64-encoded and passed to the task with the POST method.
			paramStr = HttpUtil.base64Encode(
					HttpUtil.addParam(paramStr, "r", (Math.random())+"")
					);

			HttpJsonTask task = new HttpJsonTask(TaskConst.GET_PLUGIN_INFO, "https://media.example/mobile_api.php?param=", "POST", paramStr);
			task.setHandler(this);
			TaskManager.getInstance().addTask(task);
	}

	@Override
	public void onHttpTaskResponse(int taskName, int retCode, JSONObject result) {
		if(taskName == TaskConst.GET_PLUGIN_INFO){
			// A missing or non-zero result, or an enable field that is absent or 0, returns early
			// and leaves both lists untouched.
			if(result == null || !result.has("result") )
				return;
			if(result.optInt("result")!=0){
				return;
			}
			int enable = 0;
			
			if(result.has("enable"))
				enable = result.optInt("enable");
			if(enable == 0)
				return;
			JSONObject data = result.optJSONObject("data");
			if(data!=null){
				// Both lists are cleared only once a data object is present, so a reply without
				// data keeps the previous entries.
				lsChannelPluginInfos.clear();
				lsDiscoverPluginInfos.clear();
				JSONArray chn_data = data.optJSONArray("channel");
				if(chn_data!=null){
					for(int i=0, size=chn_data.length(); i<size;++i){
						JSONObject obj = chn_data.optJSONObject(i);
						if(obj!=null){
							PluginInfo plginfo = new PluginInfo(obj);
							// Channel entries with null or empty text are dropped, while discover
							// entries are kept regardless of their text.
							if(plginfo.text != null && plginfo.text.length() > 0)
							lsChannelPluginInfos.add(plginfo);
						}
					}
				}
				JSONArray dsc_data = data.optJSONArray("discover");
				if(dsc_data!=null){
					for(int i=0, size=dsc_data.length(); i<size;++i){
						JSONObject obj = dsc_data.optJSONObject(i);
						if(obj!=null){
							PluginInfo plginfo = new PluginInfo(obj);
							lsDiscoverPluginInfos.add(plginfo);
						}
					}
				}
			}
		}
	}
	
	public void onEventMainThread(EventData eventData) {
		
	}
	
	/**
	 * Only drops the static reference; lists already handed to callers keep their contents.
	 */
	public void gc(){
		instance = null;
	}

}
