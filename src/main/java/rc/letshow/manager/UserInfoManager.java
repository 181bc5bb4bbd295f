/*
 * Keeps base profile records for users: one record for the current user and a map for everyone
 * else, seeded from a local cache at construction. updateUserInfo queues a PGetBaseInfo request.
 * Its UserInfoListener merges a successful reply into the cached record and reports it, or on
 * failure reports the cached record with fromCache true. For the own user, setMyUid resets the
 * record when the id changes and requests a refresh. Failures retry with a growing delay up to ten
 * times, and success posts B_MY_INFO_UPDATE on the EventBus.
 */
package rc.letshow.manager;

import android.os.Handler;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.base64.Base64;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.HttpUtil;

public class UserInfoManager {
	public interface UserBaseInfoListener
	{
		public void onUserBaseInfoUpdate(long uid, PersonInfo info, boolean fromCache);
	}
	
	public static final String TAG = "UserInfoManager";
	
	private static UserInfoManager instance;
	public static UserInfoManager getInstance() {
		if(instance == null) {
			instance = new UserInfoManager();
		}
		return instance;
	}
	
	/**
	 * The current user's id, cast to int on assignment; it stays 0 until setMyUid or
	 * restoreMyInfoFromBundle sets it.
	 */
	private int _myUid;
	/**
	 * Counts failed refreshes of the own record and is never reset here, so the ten-retry limit
	 * spans the whole instance lifetime.
	 */
	private int _tryUpdateMyInfoCount;
	private PersonInfo _myPersonInfo = new PersonInfo();
	private HashMap<Long, PersonInfo> mpBaseInfoObj = new HashMap<Long, PersonInfo>();
	
	private UserInfoManager() {
		LogUtil.d(TAG, "UserInfoManager instance created...");
		Configure.ins().getUserInfoCacheUIDS(mpBaseInfoObj, false);
	}
	
	public void gc() {
		mpBaseInfoObj.clear();
	}
	
	public PersonInfo getCacheBaseInfo(long uid) {
		if(uid == _myUid)
			return _myPersonInfo;
		else
			return mpBaseInfoObj.get(uid);
	}
	
	/**
	 * Unlike getCacheBaseInfo, this never returns null. A missing uid gets an empty record with
	 * only its id set, stored in the map so later replies fill the same object in place.
	 */
	public PersonInfo getBaseInfo(long uid) {
		if(uid == _myUid)
			return _myPersonInfo;
		else {
			PersonInfo info = getCacheBaseInfo(uid);
			if(info == null) {
				info = new PersonInfo();
				info.setUid(uid);
				mpBaseInfoObj.put(uid, info);
			}
		return info;
		}
	}
	
	private class UserInfoListener implements HttpJsonTask.HttpResponseHandler {
		long uid;
		UserBaseInfoListener listener;
		public UserInfoListener(long uid, UserBaseInfoListener listener) {
			this.uid = uid;
			this.listener = listener;
		}
		
		@Override
		public void onHttpTaskResponse(int taskName, int retCode, JSONObject result) {
			LogUtil.d(TAG, "get user info ret,uid:%d", uid);
			PersonInfo pInfo;
			boolean fromCache = true;
			// optInt returns 0 when result is missing, so a reply without that field counts as
			// success.
			if( result!=null && result.optInt("result")==0 ) {
				pInfo = getBaseInfo(uid);
				fromCache = false;
				
				// Updates the shared record in place, so holders of the object from getBaseInfo
				// see the new data; after that, only friends with a positive uid get the raw data
				// string saved to the local cache.
				pInfo.updateInfo(result.optJSONObject("data"));
				// local cache
				if(pInfo.getUid() > 0 && IMMsgManager.getInstance().isMyFriend((int)pInfo.getUid()))
					Configure.ins().saveUserInfoJsonString(pInfo.getUid(), result.optString("data"));
			}
			else {
				// pInfo may be null here when nothing was cached for this uid.
				pInfo = getCacheBaseInfo(uid);
			}
			
			if(listener != null)
				listener.onUserBaseInfoUpdate(uid, pInfo, fromCache);
		}
		
	}
	
	/*
	 * update userinfo from server interface, 
	 * register a listener to get response.
	 */
	public void updateUserInfo(long uid, UserBaseInfoListener listener) {
		LogUtil.d(TAG, "updateUserInfo,id:%d", uid);
		String base_url = "https://media.example/mobile_api.php?param=";
		TokenInfo tInfo = AppData.getInstance().getClientData().tokenInfo;
		HttpJsonTask task;

		// Without token data, the Base64 parameters are appended to the URL. Otherwise a POST
		// carries the token fields, and singerUid is added only when the request is about someone
		// other than the own user.
		if (tInfo == null) {
			String params = Base64.encode("cmd=PGetBaseInfo&uid=" + uid);
			task = new HttpJsonTask(TaskConst.GET_USER_INFO, base_url + params);
		} else {
			String paramStr = HttpUtil.addParam("", "cmd", "PGetBaseInfo");
			if (_myUid != uid) {
				paramStr = HttpUtil.addParam(paramStr, "singerUid", "" + uid);
			}
			paramStr = HttpUtil.addParam(paramStr, "token", "" + tInfo.token);
			paramStr = HttpUtil.addParam(paramStr, "uid", "" + tInfo.uid);
			paramStr = HttpUtil.addParam(paramStr, "type", "" + tInfo.type);
			paramStr = HttpUtil.base64Encode(HttpUtil.addParam(paramStr, "kind", "" + tInfo.kind));

			task = new HttpJsonTask(TaskConst.GET_USER_INFO, base_url, "POST", paramStr);
		}
		
		TaskManager.getInstance().addTask(task);
		task.setHandler(new UserInfoListener(uid, listener));
	}
	
	public PersonInfo getMyInfo() {
		PersonInfo pInfo;
		
		if(_myUid == 0) {
			LogUtil.e(TAG, "getMyInfo,my uid 0!!!!");
			pInfo = null;
		}
		else
			pInfo = getBaseInfo(_myUid);

		return pInfo;
	}
	
	public void restoreMyInfoFromBundle(PersonInfo parcelable) {
		// Restores only when no own uid is set yet, so a bundle cannot overwrite the record of an
		// active session.
		if(_myUid == 0) {
			LogUtil.c(TAG, "restoreMyInfoFromBundle");
			_myPersonInfo.updateFrom(parcelable);
			LogUtil.d(TAG, "uid:%d,nick:%s,img:%s", _myPersonInfo.getUid(), _myPersonInfo.getNick(), _myPersonInfo.getFace());
			_myUid = (int) _myPersonInfo.getUid(); 
		}
		else {
			LogUtil.c(TAG, "restoreMyInfoFromBundle,but ingore!");
		}
	}
	
	public void setMyUid(long uid) {
		LogUtil.d(TAG, "setMyUid:%d", uid);
		_myUid = (int) uid;
		
		UserActionTracker.setUserInfo(_myUid);
		
		// When the id changes, the previous user's fields are blanked so their nick, face and
		// coins are not shown before the reply arrives.
		if(_myUid != _myPersonInfo.getUid()) {
			_myPersonInfo.setUid(uid); // first set uid
			_myPersonInfo.setNick(""); // should be cleared
			_myPersonInfo.setAccount("");
			_myPersonInfo.setFace("");
			_myPersonInfo.setCoin(0);
		}
		updateUserInfo(uid, mMyUserInfoListener);
	}
	
	public long getMyUid() {
		return _myUid;
	}
	
	public void refreshMyInfo() {
		updateUserInfo(_myUid, mMyUserInfoListener);
	}
	
	private UserBaseInfoListener mMyUserInfoListener = new UserBaseInfoListener() {

		@Override
		public void onUserBaseInfoUpdate(long uid, PersonInfo info, boolean fromCache) {
			// The retry delay grows by one second per failure: the first retry comes after 1000 ms
			// and the tenth after 10000 ms, and the eleventh failure stops retrying. Each retry
			// goes through setMyUid, which also calls UserActionTracker.setUserInfo again.
			if(fromCache) {
				_tryUpdateMyInfoCount++;
				if(_tryUpdateMyInfoCount > 10) 
					return;
				// retry with a growing delay
				new Handler().postDelayed(new Runnable(){
					public void run() {
						setMyUid(_myUid);
					}
				}, _tryUpdateMyInfoCount * 1000);
			}
			else
				EventBus.getDefault().post(new ClientEvent(ClientEvent.B_MY_INFO_UPDATE, null));
		}
		
	};
}
