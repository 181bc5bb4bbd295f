/*
 * Saves profile fields and deletes the avatar through the inherited client API, and uploads a new
 * avatar with a separate upload task. The upload URL carries a command plus the token tail built
 * from _tokenInfo. On a successful reply, the cached user face URL is updated and the local image
 * is copied to the cached avatar path. While _tokenInfo is still set, a ClientEvent with the
 * result code is then posted; after gc clears it, replies post nothing.
 */
package rc.letshow.controller;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import rc.letshow.AppCacheDir;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.base64.Base64;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.FileUtils;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.UploadIconTask;
import rc.letshow.util.ExceptionLogUtil;

public class UserInfoController extends BaseController 
{
	public static final String TAG = "UserInfoController";

	/**
	 * Supplies the token tail for upload URLs. While it is non-null, upload replies are reported
	 * as events.
	 */
	protected TokenInfo _tokenInfo;
	
	public void gc(){
		_tokenInfo = null;
	}
	
	public UserInfoController(TokenInfo tokenInfo) {
		this._tokenInfo = tokenInfo;
		
	}
	
	
	public void saveInfos(Map<String,Object> propers){
		// No handler is passed, so the save's reply is not examined here.
		_clientApi.PSetUserInfo(propers, null);
	}
	
	/**
	 * 上传头像
	 * @param uid
	 * @param uri
	 */
	public void uploadIcon(long uid,String uri) {
		LogUtil.d(TAG, "uploadIcon,uid:%d", uid);
		String param = "cmd=PUpdateHeadPhoto";
		param = ClientApi.addUrlTokenTail(param, _tokenInfo);
		String url = "https://api.example/mobile_api.php?param="
				+ Base64.encode(param);

		// The image is named by uri, which is also opened as a File path for the copy after
		// success.
		UploadIconTask task = new UploadIconTask(4033, url, uri);
		task.setHandler(new HttpJsonTask.HttpResponseHandler() {

			@Override
			public void onHttpTaskResponse(int taskName, int retCode, JSONObject object) {
				LogUtil.d(TAG, "PUpdateHeadPhot,ret:%d,%s", retCode,
						(object == null ? "null" : object.toString()));

				// After gc the token is null, and the reply is dropped without an event.
				if(_tokenInfo != null) {
					int result = -1;
					if(object != null) {
						// A missing result reads as 0, so a reply without one is treated as
						// success.
						result = object.optInt("result");
						if(result == 0) {
							try {
								JSONObject dataObj = object.optJSONObject("data");
								String imgUrl = dataObj.optString("img");
								
								// 自己更换头像。需要更新缓存本地的头像信息！
								UserInfoManager.getInstance().getMyInfo().setFace(imgUrl);
								//copy file
								String avatar = AppCacheDir.getMyLocalAvatarPath((int) uid);
								// Copying follows the face URL update. If anything in this block
								// throws, it is only logged and the event still reports result 0.
								File from = new File(uri);
								File to = new File(avatar);
								FileUtils.copyfile(from, to, true);
								
							} catch (Exception e) {
								ExceptionLogUtil.logException(e);
							}
						}
					}
					else {

						// With no reply body, a 200 gives -2 and any other code keeps -1, so
						// listeners can tell an empty reply from a failed request.
						if(retCode == 200) {
							result = -2;
						}
					}

					EventBus.getDefault().post(new ClientEvent(ClientEvent.R_MY_AVATAR_UPLOADED, result));
				}
			}
		});

		TaskManager.getInstance().addTask(task);
	}
	
	public void deleteIcon(long uid){
		_clientApi.PDelHeadPhoto(uid);
	}
	
	
}
