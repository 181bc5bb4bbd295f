/*
 * Loads and changes the account's platform binding shown on the settings screen. EventBus events
 * start the requests: INIT_BD asks for the current binding info, and BIND_FB sends a bind request
 * carrying the event's token. Both are Base64-encoded HttpJsonTask POSTs built from the stored
 * TokenInfo. Responses return through onHttpTaskResponse, which fills the view and keeps isBind,
 * the flag that lets a later BIND_FB skip the request. gc removes both tasks and unregisters from
 * the bus.
 */
package rc.letshow.controller;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.SettingsActivity;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;

public class SettingController extends BaseController implements HttpJsonTask.HttpResponseHandler {
	private SettingsActivity view;
	public boolean isBind = false;

	public SettingController(SettingsActivity v) {
		EventBus.getDefault().register(this);
		// A null activity leaves view null, and every view call below checks for that.
		if (null != v) {
			view = v;
		}
	}

	@Override
	public void onHttpTaskResponse(int taskName, int retCode, JSONObject object) {
		if (taskName == TaskConst.DO_BIND_FB) {
			onGetBindFb(object);
		} else if (taskName == TaskConst.GET_INIT_BIND_FB) {
			ExceptionLogUtil.log("---------收到了------------请求绑定初始化数据-----");
			// A null init response is dropped without telling the view.
			if (object != null) {
				onGetInitBindFb(object);
			}
		}
	}

	public void onEventMainThread(EventData data) {
		if (data.type == ShowEvent.BIND_FB) {
			System.out.println("fbToken---------------");
			// When already bound, only the view is refreshed and no request is sent.
			if(isBind){
				if (null != view) {
					view.updateFacebookView(isBind);
				}
				return;
			}
			TokenInfo tInfo = AppData.getInstance().getClientData().tokenInfo;
			// Without token info, no request is sent and the view gets no answer.
			if (tInfo == null) {
				System.out.print("token为空，玩不下去了，元芳你怎么看？");
				return;
			}
			String baseUrl = "https://liveapp.example/mobile_api.php?param=";
			String paramStr = HttpUtil.addParam("", "cmd", "PPlatformBind");
			// The event's data is sent as the bind token through toString(), so it must be
			// non-null.
			paramStr = HttpUtil.addParam(paramStr, "fbToken", data.data.toString());
			paramStr = HttpUtil.addParam(paramStr, "token", "" + tInfo.token);
			paramStr = HttpUtil.addParam(paramStr, "uid", "" + tInfo.uid);
			paramStr = HttpUtil.addParam(paramStr, "type", "" + tInfo.type);
			paramStr = HttpUtil.addParam(paramStr, "kind", "" + tInfo.kind);
			paramStr = HttpUtil.addParam(paramStr, "platform", "fb");
			paramStr = HttpUtil.base64Encode(HttpUtil.addParam(paramStr, "r", "" + Math.random()));
			
			ExceptionLogUtil.log("请求FB绑定数据-----" + baseUrl);

			HttpJsonTask jsonTask = new HttpJsonTask(TaskConst.DO_BIND_FB, baseUrl, "POST", paramStr);
			jsonTask.setHandler(this);
			TaskManager.getInstance().addTask(jsonTask);

		} else if (data.type == ShowEvent.INIT_BD) {
			TokenInfo tInfo = AppData.getInstance().getClientData().tokenInfo;
			if (tInfo == null) {
				System.out.println("token为空，玩不下去了，元芳你怎么看？");
				return;
			}
			String baseUrl = "https://liveapp.example/mobile_api.php?param=";
			String paramStr = HttpUtil.addParam("", "cmd", "PGetPlatformBindInfo");
			paramStr = HttpUtil.addParam(paramStr, "token", "" + tInfo.token);
			paramStr = HttpUtil.addParam(paramStr, "uid", "" + tInfo.uid);
			paramStr = HttpUtil.addParam(paramStr, "type", "" + tInfo.type);
			paramStr = HttpUtil.addParam(paramStr, "kind", "" + tInfo.kind);
			paramStr = HttpUtil.base64Encode(HttpUtil.addParam(paramStr, "r", "" + Math.random()));

			ExceptionLogUtil.log("---------------------请求绑定初始化数据-----"+baseUrl);

			HttpJsonTask jsonTask = new HttpJsonTask(TaskConst.GET_INIT_BIND_FB, baseUrl, "POST", paramStr);
			jsonTask.setHandler(this);
			TaskManager.getInstance().addTask(jsonTask);
		}
	}

	private void onGetInitBindFb(JSONObject data) {
		try {
			// Any JSON error, such as a missing result or fb key, lands in the empty catch and
			// leaves isBind and the view unchanged.
			if (data.getInt("result") == 0) {
				if (null != view) {
					int fb = 0;
					String mobileNum = "";
					if (data.has("data")) {
						JSONObject o = data.getJSONObject("data");
						fb = o.getInt("fb");
						mobileNum = o.optString("mobileNum");// 返回手机号

						// When isFbMode is true, a temporary fb or guest flag above 0 counts as
						// unbound. For example, fb 1 with isTemp {guest: 1} ends with fb 0 and
						// isBind false.
						if (o.has("isTemp")
								&& WidgetApp.getInstance().getApiCore().getLoginApi().isFbMode()) {
							JSONObject otmp = o.getJSONObject("isTemp");
							int fb_temp = 0;
							int guest = 0;

							if (otmp.has("fb")) {
								fb_temp = otmp.optInt("fb");
							}
							if (otmp.has("guest")) {
								guest = otmp.optInt("guest");
							}
							if (fb_temp > 0 || guest > 0) {
								fb = 0;
							}
						}
					}
					// mobileNum is stored even when empty, which replaces any earlier number with
					// an empty one.
					UserInfoManager.getInstance().getMyInfo().setMobileNum(mobileNum);
					isBind = fb > 0;
					view.initBindView(fb,UserInfoManager.getInstance().getMyInfo().getMobileNum());
				}
			}
		} catch (Exception e) {
		}
	}

	private void onGetBindFb(JSONObject data) {
		// Success needs a result key equal to 0; a null body or any other result goes to
		// onBindFbError.
		if (null != data && data.has("result") && data.optInt("result") == 0) {
			isBind = true;
			if (null != view) {
				view.updateFacebookView();
			}
		} else {
			if (null != view) {
				view.onBindFbError();
			}
		}

	}

	public void gc() {
		TaskManager.getInstance().delTask(TaskConst.DO_BIND_FB);
		TaskManager.getInstance().delTask(TaskConst.GET_INIT_BIND_FB);
		EventBus.getDefault().unregister(this);
	}

}
