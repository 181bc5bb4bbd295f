/*
 * Connects the UI to the login and room services held by ApiCore and to HTTP tasks sent to the
 * portal API. initialize must run before the room, login and gc calls. It takes the LoginApi and
 * RoomApi, builds the video and show plugins and a room listener, loads the config file, starts a
 * region lookup and installs a LoginListener. Most login callbacks are reposted to a Handler made
 * in the constructor, so their work runs on that thread's looper. Results go out as EventData or
 * ClientEvent posts on the default EventBus. mLoginInit makes sure a successful login is announced
 * only once until it is cleared.
 */
package rc.letshow.api.cores;

import android.os.Handler;

import de.greenrobot.event.EventBus;

import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.constant.PluginConst;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.model.client.ClientDataInfo;
import rc.letshow.api.model.facebook.FacebookMyInfo;
import rc.letshow.api.services.ApiCore;
import rc.letshow.api.services.LoginApi;
import rc.letshow.api.services.RoomApi;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.api.widget.ShowPlugin;
import rc.letshow.api.widget.VideoPlugin;
import rc.letshow.common.base64.Base64;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.HttpJsonTask.HttpResponseHandler;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.gift.GiftManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.protocol.LoginListener;
import rc.letshow.task.TaskConst;
import rc.letshow.task.UploadIconTask;
import rc.letshow.ui.R;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

public class ClientApi implements IClientApi
{
    public final static String TAG = "ClientApi";
    
    /**
     * Static and overwritten by every constructor call with the device id; loginByGuest sends it
     * as the guest identity.
     */
    private static String _deviceId = "unknow";

    private ApiCore _apiCore;
    private RoomApi _roomApi;
    private LoginApi _loginApi;
    
    private RoomEventListener _roomListener;
    
    private AppData _appData = AppData.getInstance();
	/**
	 * Fetched once when the object is built. onGetToken, onGetUid, shouldLogin and getRegion all
	 * write into this same object.
	 */
	private ClientDataInfo		_clientDataInfo = AppData.getInstance().getClientData();
	
    /**
     * Set to true only in onLoginSuccess. It is cleared by resetState, initialize and logout, and
     * isLogined reports it.
     */
    private boolean mLoginInit = false;
    
    private Handler _handler;
    
    private VideoPlugin _videoPlugin;
    private ShowPlugin _showPlugin;
    
    public ClientApi()
    {
        LogUtil.d(TAG, "ClientApi()");
        _deviceId = AppApplication.getContext().getDeviceId_2();
        
        // Bound to the looper of the thread that runs the constructor, so every Runnable posted
        // below runs on that thread.
        _handler = new Handler();
    }
    
    @Override
    public void resetState()
    {
    	mLoginInit = false;
    }
    
    public void gc()
    {
        LogUtil.d(TAG, "gc()");
        _roomApi.setListener(null);
        _loginApi.setListener(null);
    }
    
    public VideoPlugin getVideoPlugin()
    {
    	return _videoPlugin;
    }
    
    public ShowPlugin getShowPlugin()
    {
    	return _showPlugin;
    }
    
    @Override
    public boolean isLogined()
    {
    	return mLoginInit;
    }

    public void initialize(ApiCore apiCore)
    {
    	LogUtil.c(TAG, "initialize");

    	// Cleared before rewiring, so the first success after a new initialize is announced again.
    	mLoginInit = false;
    	
        _apiCore = apiCore;
        _loginApi = _apiCore.getLoginApi();
        _roomApi = apiCore.getRoomApi();
        
        _videoPlugin = new VideoPlugin(this);
        _showPlugin = new ShowPlugin(this);
        
        // The room listener gets both plugins and is registered on RoomApi, so room callbacks
        // reach the plugins; PLeaveChannel later calls its onClose.
        _roomListener = new RoomEventListener(_showPlugin, _videoPlugin);
        _roomApi.setListener(_roomListener);
        
        loadConfigData();
        
        getRegion();
        
        GiftManager.getInstance().init();;
        
        {
        	// Only onKickOff, onClose and onLogin hop onto the handler thread. onGetToken and
        	// onGetUid write tokenInfo directly on the calling thread.
        	_loginApi.setListener(new LoginListener() {
				
				@Override
				public void onTryRestoreLogin(int retry) {
					ClientApi.this.onTryLoginRestore(retry);
				}
				
				@Override
				public void onRestoreLogined() {
					ClientApi.this.onRestoreLogined();
				}
				
				@Override
				public void onNotification(long nid, String val) {
					
				}
				
				@Override
				public void onKickOff() {
					ClientApi.this._handler.post(new Runnable() { 
						public void run() {
							ClientApi.this.onKickOff();							
						}
					});
				}
				
				@Override
				public void onClose(int reason) {
					// Copied into a final local so the anonymous Runnable can capture it.
					final int closeReason = reason;
					ClientApi.this._handler.post(new Runnable() { 
						public void run() {
							ClientApi.this.onLoginBroken(closeReason);							
						}
					});
				}
				
				@Override
				public void onLogin(int retcode) {
					// 200 is the success code. The Runnable reads tokenInfo.uid when it runs, so
					// it uses whatever onGetUid stored last. Any other code is passed on unchanged
					// to onLoginFailed.
					if (retcode == 200)
					{
						ClientApi.this._handler.post(new Runnable() { 
							public void run() {
								UserInfoManager.getInstance().setMyUid(_clientDataInfo.tokenInfo.uid);
								ClientApi.this.onLoginSuccess();
							}
						});						
					}
					else
					{
						final int loginResult = retcode;
						ClientApi.this._handler.post(new Runnable() { 
							public void run() {
								ClientApi.this.onLoginFailed(loginResult);
							}
						});
					}
				}

				@Override
				public void onGetToken(long type, String kind, String token) {
					LogUtil.d(TAG, "onGetToken,type:%d,kind:%s", type, kind);
					_clientDataInfo.tokenInfo.kind = kind;
					_clientDataInfo.tokenInfo.type = type;
					_clientDataInfo.tokenInfo.token = token;
				}

				@Override
				public void onGetUid(long uid) {
					LogUtil.d(TAG, "onGetUid,uid:%d", uid);
					_clientDataInfo.tokenInfo.uid = uid;
				}
			});

            // Hands the IM message manager's listener to LoginApi, so IM traffic started by
            // loginIm reaches it.
            _loginApi.setImListener(IMMsgManager.getInstance().getImListener());
        }
    }

    protected void onLoginFailed(int errCode)
    {
    	LogUtil.d(TAG, "onLoginFailed,retCode:%d", errCode);
    	
    	// Sent as a plain EventData, while the other login outcomes in this class are sent as
    	// ClientEvent.
    	dispatchEvent(ClientEvent.R_LOGIN_FAILED, errCode);
    }
    
    protected void onTryLoginRestore(int times)
    {
    	LogUtil.d(TAG, "onTryLoginRestore,count:%d", times);
        
        dispatchClientEvent(ClientEvent.B_LOGIN_TRY_RECONNECT, times);    
    }
    
    protected void onRestoreLogined()
    {
    	LogUtil.d(TAG, "onRestoreLogined");
        
        dispatchClientEvent(ClientEvent.B_LOGIN_RECONNECTED, null);    
    }
    
    protected void onLoginBroken(int errCode)
    {
    	LogUtil.d(TAG, "onLoginBroken,reason:%d", errCode);
    	
    		dispatchClientEvent(ClientEvent.B_LOGIN_BROKEN, errCode);
    }
    
    protected void onKickOff()
    {
        dispatchClientEvent(ClientEvent.B_KICKOFF, null);    
    }
    
    /**
     * The first call after the flag is cleared sets it, starts the IM login and posts
     * R_LOGIN_SUCESS with 200. Later calls, for example one from onLogin and one from shouldLogin,
     * are only logged.
     */
    protected void onLoginSuccess()
    {
    	if (!mLoginInit)
    	{
    		LogUtil.d(TAG, "onLoginSuccess,dispath notify");
    		mLoginInit = true;
    		
    		_loginApi.loginIm();
    		
    		dispatchClientEvent(ClientEvent.R_LOGIN_SUCESS, 200);
    	}
    	else
    		LogUtil.d(TAG, "onLoginSuccess,ingore notify");
    }



    /**
     * Returns whatever loadFile reports for the config file named in PluginConst.
     */
    public Boolean loadConfigData() {
        Boolean bSucess = _clientDataInfo.getConfigData().loadFile(PluginConst.CONFIG_DATA_PATH);
        return bSucess;
    }

    /**
     * Uses the token currently held in AppData's client data.
     */
    public static String addUrlTokenTail(String url) {
        TokenInfo info = AppData.getInstance().getClientData().tokenInfo;
        return addUrlTokenTail(url, info);
    }

    /**
     * Appends token, uid, type and kind in that order. Because the first three are built by string
     * concatenation, a null token becomes the text "null". For example, "cmd=PGetNotice" gains all
     * four parameters through HttpUtil.addParam.
     */
    public static String addUrlTokenTail(String url, TokenInfo info) {
        url = HttpUtil.addParam(url, "token", "" + info.token);
        url = HttpUtil.addParam(url, "uid", "" + info.uid);
        url = HttpUtil.addParam(url, "type", "" + info.type);
        url = HttpUtil.addParam(url, "kind", info.kind);
        return url;
    }

    @Override
    public void PCallServer(int id, JSONObject data, Boolean bShowTip) {
    	// data.toString runs first, so a null data throws before any other check.
    	LogUtil.d(TAG, "PCallServer,id:%d,data:%s", id, data.toString());

    	if (bShowTip)
    	{
    		isNetConnct();
    	}
    	
        // Does nothing before initialize has set _roomApi. A failure while adding uid_onmic or
        // forwarding, such as a missing singer summary, is logged and the call is dropped.
        if(_roomApi != null) {
            try {
                // 需要帶入麥上uid
                data.put("uid_onmic", _appData.getCannData().singerSummary.uid);
                _roomApi.forwardToPlugin(id, data.toString());
            } catch (Exception e) {
            	ExceptionLogUtil.logException(e);
            } 
        }
    }

    /**
     * dispatchEvent posts EventData and dispatchClientEvent posts ClientEvent, so subscribers
     * choose by event class.
     */
    private void dispatchEvent(int eventType, Object data) {
        EventData event = new EventData(eventType, data);
        EventBus.getDefault().post(event);
    }

    private void dispatchClientEvent(int eventType, Object data) {
    	ClientEvent event = new ClientEvent(eventType, data);
        EventBus.getDefault().post(event);
    }

    @Override
    public void PSendText(String text) {
    	LogUtil.d(TAG, "PSendText,text:%s", text);
        
        if(_roomApi != null) {
            try {
                // URL解码
                String info = URLDecoder.decode(text, "utf-8");
                _roomApi.sendText(info);
            } catch (Exception e) {
            	ExceptionLogUtil.logException(e);
            }

        }       
    }
    
    @Override
    public void PJoinChannel(long sid, long cid) {
    	LogUtil.d(TAG, "PJoinChannel:sid[%d],cid[%d]", sid, cid);
    	if (!isNetConnct())
    	{
    		dispatchEvent(ClientEvent.B_JOIN_CHANN_FAILED, -1);
    		return;
    	}

        // Acts only when the channel state is not 2. Setting it to 2 before joinShowRoom turns a
        // repeat call, for any sid and cid, into a no-op until something else changes the state.
        // bManager is cleared and sid and cid are recorded before the join is requested.
        if (_appData.getCannData().state != 2) {
        	// 防止重复点击进入房间
            AppData.getInstance().getCannData().bManager = false;
            _appData.getCannData().state = 2;

            _appData.getCannData().cid = cid;
            _appData.getCannData().sid = sid;
            _roomApi.joinShowRoom(sid, cid);
        }
    }

    @Override
    public void PLeaveChannel() {
    	LogUtil.d(TAG, "PLeaveChannel");

        // Leaves on the server side, then has the room listener clear the local room data and
        // player.
        _roomApi.leaveShowRoom();
        _roomListener.onClose(); // 清除房间数据和播放器
    }

    @Override
    public void PSetUserInfo(Map<String, Object> data, final HttpResponseHandler listener) {
        String urlTemplate = "cmd=PSetBaseInfo";
        // Keys follow the map's iteration order, and values are joined by string concatenation
        // without URL-encoding. For example, {nick=A} gives "cmd=PSetBaseInfo&nick=A". The token
        // tail is added next, then the whole string is base64-encoded and passed to the task with
        // the POST method.
        for (String str : data.keySet()) {
            urlTemplate += "&" + str + "=" + data.get(str);
        }
        urlTemplate = HttpUtil.base64Encode(addUrlTokenTail(urlTemplate));
        LogUtil.d(TAG, "PSetUserInfo,data:%s", data.toString());
        HttpJsonTask httpJsonTask = new HttpJsonTask(TaskConst.SET_USER_INFO, "https://portal.example/mobile_api.php?param=", "POST", urlTemplate);
        // A caller's handler replaces the default one entirely, so the profile update and events
        // below then happen only if the caller does them.
        if (listener != null) {
            httpJsonTask.setHandler(listener);
        } else
            httpJsonTask.setHandler(new HttpResponseHandler() {
                @Override
                public void onHttpTaskResponse(int taskId, int retCode, JSONObject json) {
                    LogUtil.d(TAG, "PSetUserInfo,onHttpTaskResponse(%d):%s", retCode, json == null ? "null" : json.toString());
                    // A missing "result" key falls back to the HTTP code. So a body without
                    // "result" on HTTP 200 takes the failure branch and shows "(200)".
                    if (json != null && json.optInt("result", retCode) == 0) {
                        JSONObject data = json.optJSONObject("data");
                        PersonInfo personInfo = UserInfoManager.getInstance().getMyInfo();
                        personInfo.updateInfo(data);
                        EventBus.getDefault().post(new ClientEvent(ClientEvent.B_MY_INFO_UPDATE, null));
                        // The main menu's header (nick, ID, gender) follows the saved profile.
                        EventBus.getDefault().post(new EventData(4009, data));
                    } else {
                        String failPrompt = AppApplication.getContext().getResources().getString(R.string.edit_user_info_fail);
                        TipHelper.showShort(failPrompt + "(" + (json != null ? json.optInt("result", retCode) : retCode) + ")");
                        EventBus.getDefault().post(new ClientEvent(ClientEvent.B_MY_INFO_UPDATE_ERROR, null));
                    }
                }
            });
        TaskManager.getInstance().addTask(httpJsonTask);
    }

    @Override
    public void PBuyShowCard(Map<String, Object> data, final HttpResponseHandler listener) {
        LogUtil.d(TAG, "PBuyShowCard,data:%s", data.toString());
        String urlTemplate = "cmd=PBuyShowCard";
        for (String str : data.keySet()) {
            urlTemplate += "&" + str + "=" + data.get(str);
        }
        // Unlike PSetUserInfo, no token tail is added; only the given parameters are encoded. The
        // listener is attached as passed.
        urlTemplate = HttpUtil.base64Encode(urlTemplate);
        HttpJsonTask httpJsonTask = new HttpJsonTask(TaskConst.BUY_SHOW_CARD, "https://portal.example/mobile_api.php?param=", "POST", urlTemplate);
        httpJsonTask.setHandler(listener);
        TaskManager.getInstance().addTask(httpJsonTask);
    }

    @Override
    public void PQueryShowCard(Map<String, Object> data, final HttpResponseHandler listener) {
        LogUtil.d(TAG, "PQueryShowCard,data:%s", data.toString());
        String urlTemplate = "cmd=PBuyShowCard";
        for (String str : data.keySet()) {
            urlTemplate += "&" + str + "=" + data.get(str);
        }
        urlTemplate = HttpUtil.base64Encode(urlTemplate);
        HttpJsonTask httpJsonTask = new HttpJsonTask(TaskConst.QUERY_SHOW_CARD, "https://portal.example/mobile_api.php?param=", "POST", urlTemplate);
        httpJsonTask.setHandler(listener);
        TaskManager.getInstance().addTask(httpJsonTask);
    }

    @Override
    public void PGetDailyShowCardGift(Map<String, Object> data, final HttpResponseHandler listener) {
        LogUtil.d(TAG, "PGetDailyShowCardGift,data:%s", data.toString());
        String urlTemplate = "cmd=PGetDailyShowCardGift";
        for (String str : data.keySet()) {
            urlTemplate += "&" + str + "=" + data.get(str);
        }
        // Same request pattern as PBuyShowCard; the response is told apart by its TaskConst task
        // id.
        urlTemplate = HttpUtil.base64Encode(urlTemplate);
        HttpJsonTask httpJsonTask = new HttpJsonTask(TaskConst.GET_DAILY_SHOW_CARD_GIFT, "https://portal.example/mobile_api.php?param=", "POST", urlTemplate);
        httpJsonTask.setHandler(listener);
        TaskManager.getInstance().addTask(httpJsonTask);
    }

    @Override
    public void PQueryDailyShowCardGift(Map<String, Object> data, final HttpResponseHandler listener) {
        LogUtil.d(TAG, "PQueryDailyShowCardGift,data:%s", data.toString());
        String urlTemplate = "cmd=PGetDailyShowCardGift";
        for (String str : data.keySet()) {
            urlTemplate += "&" + str + "=" + data.get(str);
        }
        urlTemplate = HttpUtil.base64Encode(urlTemplate);
        HttpJsonTask httpJsonTask = new HttpJsonTask(TaskConst.QUERY_DAILY_SHOW_CARD_GIFT, "https://portal.example/mobile_api.php?param=", "POST", urlTemplate);
        httpJsonTask.setHandler(listener);
        TaskManager.getInstance().addTask(httpJsonTask);
    }
    @Override
    public void PGetNotice(final HttpResponseHandler handler) {
        String paramString = HttpUtil.addParam("", "cmd", "PGetNotice");
        paramString = addUrlTokenTail(paramString);
        // Here the encoded query goes into the URL itself through the two-argument task
        // constructor, rather than as a separate POST argument.
        HttpJsonTask newTask = new HttpJsonTask(TaskConst.FETCH_NEWS_INFOS, "https://portal.example/mobile_api.php?param=" + HttpUtil.base64Encode(paramString));
        newTask.setHandler(handler);
        TaskManager.getInstance().addTask(newTask);
    }

    @Override
    public int PLoadMoreData(Map<String, Object> cmdParams, final HttpResponseHandler handler) {
        LogUtil.d(TAG, "PLoadMoreData,data:%s", cmdParams.toString());
        String urlTemplate = "cmd=PLoadMoreData";
        for (String str : cmdParams.keySet()) {
            urlTemplate += "&" + str + "=" + cmdParams.get(str);
        }
        // The token tail is added before encoding. The return value is the task's getTaskName
        // result, so the caller can keep a handle on this request.
        urlTemplate = HttpUtil.base64Encode(addUrlTokenTail(urlTemplate));
        HttpJsonTask newTask = new HttpJsonTask();
        newTask.loadUrl("https://portal.example/mobile_api.php?param=" + urlTemplate);
        newTask.setHandler(handler);
        TaskManager.getInstance().addTask(newTask);
        return newTask.getTaskName();
    }
    
    /**
     * Returns true when a fresh login is needed. When LoginApi reports state 5, it copies
     * LoginApi's token into the shared tokenInfo, records the uid, posts onLoginSuccess and
     * returns false. It requires WidgetApp's instance and its ApiCore to be set.
     */
    protected boolean shouldLogin()
    {
    	boolean val = false;
    	
    	LoginApi lApi = WidgetApp.getInstance().getApiCore().getLoginApi();
    	int state = lApi.getLoginState();
    	LogUtil.d(TAG, "check login state:%d", state);
    	if (state == 5)
    	{
    		LogUtil.d(TAG, "client has been logined,just go...");
    		
			TokenInfo info = lApi.getTokenInfo();
			_clientDataInfo.tokenInfo.kind = info.kind;
			_clientDataInfo.tokenInfo.type = info.type;
			_clientDataInfo.tokenInfo.token = info.token;
			_clientDataInfo.tokenInfo.uid = info.uid;
			UserInfoManager.getInstance().setMyUid(info.uid);
			
			_handler.post(new Runnable() { 
				public void run() {
					ClientApi.this.onLoginSuccess();							
				}
			});
    	}
    	else
    		val = true;
    	
    	return val;
    }
    
    @Override
    public void loginByGuest() {
    	LogUtil.d(TAG, "loginByGuest");
    	
    	_loginApi.loginByGuest(_deviceId);
    }
    
    @Override
    public void loginByToken(long uid, String token)
    {
    	LogUtil.d(TAG, "loginByToken,uid:%d", uid);
    	
    	if (shouldLogin())
    		_loginApi.loginByToken(uid, token);
    }

    @Override
    public void loginByAccount(String account, String pwd) {
    	LogUtil.d(TAG, "loginByAccount,account:%s", account);
    	if (shouldLogin())
    		_loginApi.loginByAccount(account, pwd);
    }
    
    /**
     * True when an existing LoginApi session was reused, in which case onLoginSuccess has already
     * been posted.
     */
    @Override
    public boolean tryRestoreLogin()
    {
    	return !shouldLogin();
    }

    @Override
    public void logout()
    {
    	LogUtil.d(TAG, "logout");
    	// Cleared before LoginApi.logout so the next successful login is announced.
    	mLoginInit = false;
    	
    	_loginApi.logout();
    }

    @Override
    public void PUpdateHeadPhoto(long uid, String uriString) {
    	LogUtil.d(TAG, "PUpdateHeadPhoto,uid:%d", uid);
    	
    	String paramString = "cmd=PUpdateHeadPhoto";
        paramString = addUrlTokenTail(paramString);
        // Encoded with Base64.encode directly rather than HttpUtil.base64Encode. The uid argument
        // is only logged; the uid that is sent comes from the token tail.
        String url = "https://portal.example/mobile_api.php?param=" + Base64.encode(paramString);
        UploadIconTask task = new UploadIconTask(4033, url, uriString);
        task.setHandler(new HttpResponseHandler() {
			@Override
			public void onHttpTaskResponse(int taskId, int ret, JSONObject data) {
		    	LogUtil.d(TAG, "PUpdateHeadPhot,ret:%d,%s", ret, (data == null ? "null" : data.toString()));
		    	// Picks the posted code this way: with a body, it is the body's "result" (0 if
		    	// absent); with no body on HTTP 200, it is -2; otherwise it is -1. For example,
		    	// HTTP 500 with no body posts -1. R_MY_AVATAR_UPLOADED is posted in every case.
		    	int retCode = -1;
		    	if (data != null)
		    	{
		    		retCode = data.optInt("result");
		    		if (retCode == 0)
		    		{
		    			try {
							// If "data" is missing, the resulting exception is logged and the face
							// is not updated, but the event still carries 0.
							String picUrl = data.optJSONObject("data").optString("img");
							UserInfoManager.getInstance().getMyInfo().setFace(picUrl);
						} catch (Exception e) {
							ExceptionLogUtil.logException(e);
						}
		    		}
		    	}
		    	else if (ret == 200)
		    		retCode = -2;
		    	
		    	EventBus.getDefault().post(new ClientEvent(ClientEvent.R_MY_AVATAR_UPLOADED, retCode));
			}
		});
        TaskManager.getInstance().addTask(task);
    }
    
    @Override
    public void PDelHeadPhoto(long uid)
    {
    	LogUtil.d(TAG, "PDelHeadPhoto,uid:%d", uid);
    }
    
    @Override
    public void onGetFBInfo(FacebookMyInfo info)
    {
    }
    
    private boolean isNetConnct()
    {
    	boolean val = true;
    	
    	return val;
    }
    
	public void getRegion()
	{
		// The random query value makes each request URL unique, so a cached reply is not reused.
		// The region is stored only on HTTP 200 with a body, and becomes 0 when the key is absent.
		String url = "http://portal.example/get_region.php?random=" + Math.random();
		HttpJsonTask newTask = new HttpJsonTask(TaskConst.GET_REGION, url);
		newTask.setHandler(new HttpResponseHandler()
		{
			@Override
			public void onHttpTaskResponse(int taskId, int retCode, JSONObject content)
			{
				if (retCode == 200)
				{
					if (content != null)
					{
						int region = content.optInt("region");
						_clientDataInfo.region = region;
						LogUtil.d(TAG, "getRegion,%d", region);
					}
				}
			}
		}, this);
		TaskManager.getInstance().addTask(newTask);
	}
	
	/**
	 * Reacts only to the follow and unfollow task ids; every other response is ignored here. A
	 * reply with no "result" key, or a non-zero one, changes nothing.
	 */
	@Override
	public void onHttpTaskResponse(int taskId, int retCode, JSONObject content)
	{
		if (TaskConst.POST_FOLLOW_SINGER == taskId || TaskConst.POST_UNFOLLOW_SINGER == taskId)
		{
			if (content == null) {
				TipHelper.showShort(R.string.network_bad_tip);
			} else if (content.has("result")) {
				int result = content.optInt("result");
				if (result == 0) {
					long jsonFocus = 0;
					try {
						// jsonFocus stays 0 if the reply has no "data" object.
						jsonFocus = content.optJSONObject("data").optLong("singerUid");
					} catch (Exception e) {
						ExceptionLogUtil.logException(e);
					}
					
					PersonInfo info = UserInfoManager.getInstance().getMyInfo();
					int focus = info.getFocus();
					int eventType = 0;
					// A follow raises the stored focus count by one. An unfollow lowers it but
					// never below 0, so 0 stays 0. A ShowEvent with the type chosen per task and
					// the singer uid is then posted.
					if (TaskConst.POST_FOLLOW_SINGER == taskId) { // 关注 +1
						++focus;
						eventType = 2005;
					} else if (TaskConst.POST_UNFOLLOW_SINGER == taskId) { // 减关注
						focus = Math.max(focus-1, 0);
						eventType = 2007;
					}
					// 更新关注数
					UserInfoManager.getInstance().getMyInfo().setFocus(focus); 
					
					// 告知其他界面更新主播数据
					ShowEvent event = new ShowEvent(eventType, Long.valueOf(jsonFocus));
					EventBus.getDefault().post(event);
					
				} 
			} 
		}
	}

}
