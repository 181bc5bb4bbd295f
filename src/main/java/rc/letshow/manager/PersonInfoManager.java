/*
 * Caches person records by user id in a SparseArray and publishes updates over the default
 * EventBus. The constructor registers the instance on the bus, so EventData posted there reaches
 * onEventMainThread. That method parses a successful JSON reply into a PersonInfo and stores it,
 * and each store then posts a string event made of PREFIX and the uid. gc unregisters from the
 * bus, clears the cache and drops the instance.
 */
package rc.letshow.manager;

import android.util.SparseArray;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import rc.letshow.api.event.EventData;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.ui.model.PersonInfo;

/**
 * 用户信息管理，缓存好友或者主播等的信息
 */
public class PersonInfoManager implements HttpJsonTask.HttpResponseHandler {
	
	public static final String PREFIX = "update_";

	private static PersonInfoManager instance;
	private SparseArray<PersonInfo> personInfos = new SparseArray<PersonInfo>();
	
	private PersonInfoManager() {
		startBind();
	}
	
	public static PersonInfoManager getInstance() {
		if (instance == null) {
			instance = new PersonInfoManager();
		}
		return instance;
	}

	public PersonInfo getPersonInfoByUid(long uid) {
		// The uid is cast to int to form the SparseArray key; a miss returns null.
		PersonInfo info = personInfos.get((int) uid);
		if (info == null) {
			getInfoByNetwork(uid);
		}
		return info;
	}

	private void getInfoByNetwork(long uid) {
		HttpJsonTask task =TaskManager.getInstance().findTask((int)uid);
		if(task != null){
			
		}
		
	}

	@Override
	public void onHttpTaskResponse(int taskName, int retCode, JSONObject result) {
		
	}
	
	// event bus
	
	
	public void onEventMainThread(EventData eventData) {
		if(eventData != null){
			try{
				// The event's type field carries the uid of the record.
				long uid = (long)eventData.type;
				PersonInfo personInfo = new PersonInfo();
				JSONObject js =(JSONObject) eventData.data;
				// Only replies whose result field is 0 are stored; a missing result also reads as
				// 0 through optInt.
				if(js != null && js.optInt("result") == 0){
					personInfo.updateInfo(js.optJSONObject("data"));
					storePersonInfo(uid, personInfo);
				}
			}catch(NumberFormatException e){

			}
		}
	}
	
	public void storePersonInfo(long uid,  PersonInfo data){
		if(personInfos != null){
			personInfos.put((int) uid, data);
			EventBus.getDefault().post(PREFIX + uid);
		}
	}
	
	public void startBind() {
		EventBus.getDefault().register(this);
	}
	
	public void stopBind() {
		EventBus.getDefault().unregister(this);
	}
	
	public void gc(){
		stopBind();
		if(personInfos != null){
			personInfos.clear();
			personInfos = null;
		}
		instance = null;
	}
	
}
