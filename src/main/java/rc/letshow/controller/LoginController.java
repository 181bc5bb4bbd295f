/*
 * Drives sign-in for the app through a lazily created singleton. It starts account, token, guest
 * and Facebook logins through the client API and handles their results in EventBus main-thread
 * handlers. A Facebook SDK result becomes an EventBus event; the token event starts an HTTP task
 * that trades the token for a uid and token, which then feed a token login. The shared flag
 * _bLogining marks an attempt in progress: it gates success and failure handling and lets late
 * HTTP responses be dropped after cancelLogin. It also opens the login, register and bind screens,
 * toggles a loading view on the current activity, and can wipe stored state and relaunch the app.
 */
package rc.letshow.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.LifeCycle;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.GoogleAnalyticsManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.BindRcActivity;
import rc.letshow.ui.LoginActivity;
import rc.letshow.ui.MainFrame;
import rc.letshow.ui.R;
import rc.letshow.ui.RegisterActivity;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.util.Alert;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

//登录相关逻辑，需要跟account服务器交互
public class LoginController extends BaseController {
    public static final String TAG = "LoginController";

    /**
     * Created on the first getInstance call and set back to null by gc, so the next getInstance
     * builds a fresh controller.
     */
    private static LoginController instance;

    /**
     * The same key goes to both timingBegin and timingEnd, which lets the analytics side pair the
     * start and end of one login.
     */
    static final String LoginTimingName = "LoginControllerlogin";

    /**
     * Seeded in the constructor from the last saved account and password. login overwrites them,
     * and saveAccount persists them only after a success.
     */
    private String _account;
    private String _password;

    /**
     * Filled by loginByToken or by a successful Facebook exchange in onFbLogin. _uid is also the
     * analytics label when _account is empty, and fbBindRc sends it.
     */
    private String _token;
    private int _uid;
    /**
     * A room to enter once login succeeds; gotoSingerRoom consumes it.
     */
    private SingerSummary _summary;
    private boolean hasSummary;

    /**
     * Set when an account or token login starts, by tryRestoreLogin, FB_LOGIN and
     * B_GET_AUTO_ACCOUNT. Cleared by success, failure, cancelLogin and an empty Facebook exchange
     * response.
     */
    private boolean _bLogining;// 登录操作中

    /**
     * Registers this object on EventBus so the onEventMainThread handlers get events until gc
     * unregisters it. The Facebook callback is registered once per instance and only fires if
     * onActivityResult forwards results to callbackManager_.
     */
    private LoginController() {
        _account = Configure.ins().getLastAccount();
        _password = Configure.ins().getLastPassword();

        EventBus.getDefault().register(this);
        LifeCycle.Track(TAG,this);

        callbackManager_ = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(
				callbackManager_,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						LogUtil.d(TAG, "FacebookCallback.onSuccess(), Permissions:"
										+ loginResult.getAccessToken().getPermissions()
										.toString());
						// The token is kept in client data because fbBindRc reads it later to bind
						// an account.
						String fbToken = loginResult.getAccessToken().getToken();
                        AppData.getInstance().getClientData().fbToken = fbToken;
                        // Posts event type 2055 when fbLogin started the flow and 2053 when fbBind
                        // did, chosen by isFbLogin_.
                        EventBus.getDefault().post(new EventData(isFbLogin_ ? 2055 : 2053, fbToken));
					}

					@Override
					public void onCancel() {
						TipHelper.showLong("Facebook 中斷");
						LogUtil.d(TAG, "FacebookCallback.onCancel()");
                        EventBus.getDefault().post(new EventData(ShowEvent.FB_CANCEL));
					}

					@Override
					public void onError(FacebookException e) {
                        String msg = e.getMessage();
						TipHelper.showLong("Facebook Error: " + msg);
                        // An SDK error also ends the Facebook session and clears _isTemp through
                        // fbLogout.
                        fbLogout();
					}
				});
    }

    public static LoginController getInstance() {

        if (instance == null) {
            instance = new LoginController();
        }

        return instance;
    }

    /**
     * Set a summary before logging in to have the user forwarded into that room once login
     * succeeds.
     */
    public void setSingerSummary(SingerSummary summary) {
        _summary = summary;
    }
    
    public void setHasSummary(boolean hasSummary) {
    	this.hasSummary = hasSummary;
    }
    
    public boolean hasSummary() {
    	return this.hasSummary;
    }

    /**
     * Called on login success, after startMainActiveity, so FORWARD_LIVE_ROOM is posted after the
     * main screen has been started. Copying the summary to tmp and clearing the field first means
     * a second success event finds nothing to send.
     */
    protected void gotoSingerRoom() {
        if (_summary != null) {
            final SingerSummary tmp = _summary;
            _summary = null; // 只发一次
            // 延时1秒发送
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    LogUtil.d(TAG, "gotoSingerRoom,sid:%d,cid:%d", tmp.sid, tmp.cid);
                    EventBus.getDefault().post(new EventData(ShowEvent.FORWARD_LIVE_ROOM, tmp));
                }
            }, 1000);	 
        }
    }

    /**
     * Receives Facebook SDK activity results through onActivityResult and hands them to the
     * callback registered in the constructor.
     */
    private CallbackManager callbackManager_;
    /**
     * True after fbLogin and false after fbBind. It only chooses the event type posted in
     * onSuccess.
     */
    private boolean isFbLogin_;
    /**
     * True when the Facebook exchange marks the account as temporary (isTemp 1). fbLogout clears
     * it, as does a response without the field.
     */
    private boolean _isTemp = false;
    
    /**
     * Asks for the public_profile read permission from the current activity; the result arrives in
     * the constructor's callback.
     */
    public void fbLogin() {
        isFbLogin_ = true;
    	Activity activity = ActivityManager.getInstance().currentActivity();
		LoginManager.getInstance().logInWithReadPermissions(
			activity,
			Arrays.asList("public_profile"));
    }
    /**
     * Same permission request as fbLogin, but marks the flow as a bind so onSuccess posts the
     * other event type.
     */
    public void fbBind() {
    	isFbLogin_ = false;
    	Activity activity = ActivityManager.getInstance().currentActivity();
		LoginManager.getInstance().logInWithReadPermissions(
			activity,
			Arrays.asList("public_profile"));
    }
    public void fbLogout() {
        LoginManager.getInstance().logOut();
        _isTemp = false;
    }

    public void showRegisterView() {
    	Activity activity = ActivityManager.getInstance().currentActivity();
        Intent i = new Intent(activity, RegisterActivity.class);
        i.putExtra("ACTION", "REGISTER");
        activity.startActivity(i);
    }

    /**
     * The ACTION_SHOW_LOADING extra passes showLoading on to the login screen.
     */
    public void showLoginView(boolean showLoading) {
    	Activity activity = ActivityManager.getInstance().currentActivity();
    	Intent i = new Intent(activity, LoginActivity.class);
        i.putExtra("ACTION", "LOGIN");
    	i.putExtra("ACTION_SHOW_LOADING", showLoading);
        activity.startActivity(i);
    }

    /**
     * Same as showLoginView, plus ACTION_BY_VISITOR set to true.
     */
    public void showLoginViewByVisitor(boolean showLoading) {
        Activity activity = ActivityManager.getInstance().currentActivity();
        Intent i = new Intent(activity, LoginActivity.class);
        i.putExtra("ACTION", "LOGIN");
        i.putExtra("ACTION_SHOW_LOADING", showLoading);
        i.putExtra("ACTION_BY_VISITOR", true);
        activity.startActivity(i);
    }
    
    /**
     * Stores the credentials first so saveAccount can persist them on success. The outcome comes
     * back as a ClientEvent R_LOGIN_SUCESS or an EventData R_LOGIN_FAILED.
     */
    public void login(String account, String password) {
        LogUtil.d(TAG, "login,%s", account);

        _account = account;
        _password = password;
        _bLogining = true;
        showLoading(true);

        GoogleAnalyticsManager.timingBegin(LoginTimingName);
        WidgetApp.getInstance().getClientApi().loginByAccount(_account, _password);
    }

    /**
     * Leaves _account unchanged, so a later saveAccount persists whatever account was stored
     * before.
     */
    public void loginByToken(int uid, String token) {
        LogUtil.d(TAG, "loginByToken,%d", uid);
        _uid = uid;
        _token = token;
        _bLogining = true;
        showLoading(true);

        GoogleAnalyticsManager.timingBegin(LoginTimingName);
        WidgetApp.getInstance().getClientApi().loginByToken(uid, token);
    }

    /**
     * Marks a login as in progress only when the client API reports a restore was started;
     * otherwise a later success event would be ignored.
     */
    public boolean tryRestoreLogin() {
        boolean bRestore = WidgetApp.getInstance().getClientApi().tryRestoreLogin();
        if (bRestore) {
            _bLogining = true;
        }
        return bRestore;
    }

    /**
     * cancelLogin runs after the client logout and clears _bLogining, so any result still pending
     * is ignored.
     */
    public void logout() {
        WidgetApp.getInstance().getClientApi().logout();
        this.cancelLogin();
    }
    /**
     * FLAG_ACTIVITY_CLEAR_TASK asks for MainFrame to start in a cleared task.
     */
    public void startMainActiveity() {
    	Activity activity = ActivityManager.getInstance().currentActivity();
    	Intent i = new Intent(activity, MainFrame.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(i);
    }
    
    public boolean isLogining() {
        return _bLogining;
    }

    /**
     * With the flag cleared, a later success event is skipped and a pending Facebook exchange
     * response returns early.
     */
    public void cancelLogin() {
        _bLogining = false;
        showLoading(false);
    }

    /**
     * Acts only while _bLogining is set, so a success this controller did not start changes
     * nothing. The analytics label is the account, or the uid when the account is empty (uid 123
     * gives "123"). event.data is parsed as an int for the tip. The flag is cleared before the
     * main screen starts, and gotoSingerRoom runs last.
     */
    public void onEventMainThread(ClientEvent event) {
        if (ClientEvent.R_LOGIN_SUCESS == event.type) {
            LogUtil.d(TAG, "onEventMainThread,login success,close splash,start mainActivity");
            if (_bLogining) {
                GoogleAnalyticsManager.timingEnd(LoginTimingName, "登录", _account.isEmpty() ? ""+_uid : _account, null);
                TipHelper.LoingTip(Integer.parseInt(event.data.toString()));
                _bLogining = false;
                saveAccount();
                showLoading(false);
                startMainActiveity();  
                gotoSingerRoom();
            }
        }
    }

    public void onEventMainThread(EventData data) {
        LogUtil.d(TAG, "onEventMainThread,type:%d", data.type);
        // Handles both login failures the same way. Types other than 1001 are always handled; type
        // 1001 is handled only while a login is in progress. data.data is parsed as an int for the
        // tip.
        if (ClientEvent.R_LOGIN_FAILED == data.type || ShowEvent.FB_LOGIN_FAIL == data.type) {
            if (data.type != 1001 || _bLogining) {
                _bLogining = false;
                showLoading(false);
                showLoginView(false);
                TipHelper.LoingTip(Integer.parseInt(data.data.toString()));
            }
        } else if (ShowEvent.FB_LOGIN == data.type) {
            _bLogining = true;
            showLoading(true);

            // 获取Rc的token
            String paramStr = HttpUtil.addParam("", "cmd", "PBindPlatformLogin");
            paramStr = HttpUtil.addParam(paramStr,"fbToken", data.data.toString());
            paramStr = HttpUtil.addParam(paramStr, "platform", "fb");
            // The parameters, ending with a fresh Math.random() value as r, are base64 encoded as
            // one string before being sent by POST.
            paramStr = HttpUtil.base64Encode(HttpUtil.addParam(paramStr, "r", ""+Math.random()));

            HttpJsonTask task = new HttpJsonTask(TaskConst.GET_FB_LOGIN, "https://api.example/mobile_api.php?param=", "POST", paramStr);
            task.setHandler(new HttpJsonTask.HttpResponseHandler() {
                @Override
                public void onHttpTaskResponse(int taskName, int retCode, JSONObject object) {
                    // The user cancelled while the request was pending, so the response is
                    // discarded.
                    if (!_bLogining) {
                        LogUtil.d(TAG, "onHttpTaskResponse,Login canceled by user.");
                        return;
                    }
                    LogUtil.d(TAG, "onHttpTaskResponse,GET_FB_LOGIN,ret:%d,data:%s", retCode, object == null ? "null" : object.toString());
                    // A null object means no server data arrived: the attempt is reset and a
                    // network tip is shown. Otherwise onFbLogin parses it.
                    if (object != null) {
                        onFbLogin(object);
                    } else {
                        _bLogining = false;
                        showLoading(false);
                        TipHelper.showShort("无法获取服务器数据，请检查网络后重试！");
                    }
                }
            });
            TaskManager.getInstance().addTask(task);
            LogUtil.d(TAG, "got facebook token,begin login to rc...");
        } else if (ShowEvent.B_GET_AUTO_ACCOUNT == data.type) {
            int result = (Integer) data.data;
            if (1 == result) {
                _bLogining = true;
            }
        }
    }

    /**
     * Result 0 with a data object stores the token and uid and starts a token login. Result > 0
     * shows the mapped error and posts FB_LOGIN_FAIL. A negative result, or 0 without data, does
     * nothing and leaves _bLogining set. For example,
     * {"result":0,"data":{"token":"t","uid":5,"isTemp":1}} sets _isTemp and calls loginByToken(5,
     * "t").
     */
    private void onFbLogin(JSONObject data) {
        // 解析返回数据
        try {
            int result = data.getInt("result");
            if (0 == result && data.has("data")) {
                TipHelper.showShort(R.string.login_fb_success);
                JSONObject uobj = data.getJSONObject("data");
                _token = uobj.getString("token");
                _uid = uobj.getInt("uid");
                // An isTemp value other than 1 leaves _isTemp as it was; only a missing field
                // resets it to false.
                if(uobj.has("isTemp")){
                	int nTemp = uobj.getInt("isTemp");
                	if(nTemp == 1){
                		_isTemp = true;
                	}
                }else{
                	_isTemp = false;
                }
                WidgetApp.getInstance().getClientApi().loginByToken(_uid, _token);
                GoogleAnalyticsManager.getInstance().gaSendViewHit("獲取手機驗證碼");
            } else if (result > 0) {
                TipHelper.showShort(HttpUtil.getErrorByCode(result));
                EventBus.getDefault().post(new EventData(ShowEvent.FB_LOGIN_FAIL));
            }
        } catch (Exception e) {
            // Json解析错误
            ExceptionLogUtil.logException(e);
            // A missing key or wrong type in the JSON also ends up as FB_LOGIN_FAIL.
            EventBus.getDefault().post(new EventData(ShowEvent.FB_LOGIN_FAIL));
        }
    }
    
    /**
     * Persists _account and _password; token logins leave them as they were before.
     */
    private void saveAccount() {
        LogUtil.d(TAG, "saveAccount:%s", _account);
        Configure.ins().saveLastAccount(_account, _password);
    }

    // 游客登陆
    public void startGuestLogin() {
        // Does not set _bLogining, so the success handler runs its steps only if another path has
        // set the flag.
        WidgetApp.getInstance().getClientApi().loginByGuest();
    }

    @Override
    public void gc() {
        instance = null;

        EventBus.getDefault().unregister(this);
        LifeCycle.UnTrack(this);
    }
    
	/**
	 * Must be called from the host activity's onActivityResult, or Facebook login results never
	 * reach the callback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager_.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * Looks for R.id.login_loading in the current activity and does nothing if that screen has no
     * such view. INVISIBLE keeps the view's layout space.
     */
    public void showLoading(boolean bShow) {
    	Activity activity = ActivityManager.getInstance().currentActivity();
		View view = activity.findViewById(R.id.login_loading);
		if (view != null) {
			view.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
		}
    }
    
	/**
	 * Saves only when both values are non-empty, so null or blank input never replaces the stored
	 * account.
	 */
	public void setBindAccount(String account_,String password_){
		if(account_ != null && account_.length() > 0 && password_ != null && password_.length() > 0)
			Configure.ins().saveLastAccount(account_, password_);
	}
	
    /**
     * Reads the login API's mode, not isFbLogin_, which only tracks which Facebook flow was last
     * started.
     */
    public boolean isFbLogin() {
    	boolean bFbToken = WidgetApp.getInstance().getApiCore().getLoginApi().isFbMode();
    	return bFbToken;
    }
    public boolean isFbTempLogin(){
    	boolean bFbToken = WidgetApp.getInstance().getApiCore().getLoginApi().isFbMode();
    	return  bFbToken && _isTemp;
    }
    /**
     * Guest mode returns true at once; otherwise true only for a temporary Facebook account.
     */
    public boolean isFbOrGuestLogin(){
    	boolean bGuest = WidgetApp.getInstance().getApiCore().getLoginApi().isGuestMode();
    	if(!bGuest){
	    	boolean bFbToken = WidgetApp.getInstance().getApiCore().getLoginApi().isFbMode();
	    	return  bFbToken && _isTemp;
    	}else{
    		return bGuest;
    	}
    }
	/**
	 * Shared by both prompts in checkFbOrGuestLogin. Each button dismisses it and sets it back to
	 * null.
	 */
	private AlertDialog alertDialog = null;
    // 游客或FB临时帐号登录时可弹出绑定提示，返回是否为此类登录
    public boolean checkFbOrGuestLogin(boolean bShowAlert,final Context context){
    	if(WidgetApp.getInstance().getApiCore() == null || WidgetApp.getInstance().getApiCore().getLoginApi() == null){
    		return false;
    	}
    	boolean bGuest = WidgetApp.getInstance().getApiCore().getLoginApi().isGuestMode();
    	if(bGuest && bShowAlert){
    		try{
    		alertDialog = Alert.show(  
    				context,
    				context.getString(R.string.generate_visitor_alert_title),
    				context.getString(R.string.generate_visitor_alert_tips), 
    				context.getString(R.string.to_bind_rc),
    				context.getString(R.string.ignore), 
    				new View.OnClickListener() {// positive
    					@Override
    					public void onClick(View v) {
    						if(alertDialog != null){
								alertDialog.dismiss();
								alertDialog = null;
							}
    						quitAccount(context);
    					}
    				}, new View.OnClickListener() {// negative
    					@Override
    					public void onClick(View v) {
    						if(alertDialog != null){
								alertDialog.dismiss();
								alertDialog = null;
							}
    					}
    				});
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	if(!bGuest){
    		boolean bFbToken = WidgetApp.getInstance().getApiCore().getLoginApi().isFbMode();
    		if(bFbToken && _isTemp && bShowAlert){
    			try{
    	    		alertDialog = Alert.show(  
    	    				context,
    	    				context.getString(R.string.generate_fbtoken_alert_title),
    	    				context.getString(R.string.generate_fbtoken_alert_tips), 
    	    				context.getString(R.string.to_bind_rc),
    	    				context.getString(R.string.ignore), 
    	    				new View.OnClickListener() {// positive
    	    					@Override
    	    					public void onClick(View v) {
    	    						if(alertDialog != null){
    									alertDialog.dismiss();
    									alertDialog = null;
    								}
    	    						startBindRcActivity(context);
    	    					}
    	    				}, new View.OnClickListener() {// negative
    	    					@Override
    	    					public void onClick(View v) {
    	    						if(alertDialog != null){
    									alertDialog.dismiss();
    									alertDialog = null;
    								}
    	    					}
    	    				});
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    		}
    		return  bFbToken && _isTemp;
    	}else{
    		return  true;
    	}
    }
	 //退出帐号并重新启动应用
	public void quitAccount(Context context) {
        Configure.ins().clear();
        ActivityManager.getInstance().popAllActivity();
        AppData.getInstance().getClientData().bGetAccount = false;  // 退出登录后清空状态
        UserInfoManager.getInstance().getMyInfo().setMobileNum("");
        WidgetApp.getInstance().getClientApi().logout();
        LoginController.getInstance().fbLogout();
        
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }
	/**
	 * Needs tokenInfo in client data. It sends the stored Facebook token, the current _uid and the
	 * given account. Every RB_BIND_RC response, including a null object, is posted as B_FB_BIND_RC
	 * for the UI to handle.
	 */
	public void fbBindRc(String account,String pwd){
		TokenInfo tokenInfo = AppData.getInstance().getClientData().tokenInfo;
		String paramStr = HttpUtil.addParam("", "cmd", "PFBBindRcAccount");
		paramStr = HttpUtil.addParam(paramStr, "platform", "fb");
		paramStr = HttpUtil.addParam(paramStr,"fbToken", AppData.getInstance().getClientData().fbToken);
		paramStr = HttpUtil.addParam(paramStr,"uid", ""+_uid);
		paramStr = HttpUtil.addParam(paramStr,"token", tokenInfo.token);
		paramStr = HttpUtil.addParam(paramStr,"type", ""+tokenInfo.type);
		paramStr = HttpUtil.addParam(paramStr,"kind", ""+tokenInfo.kind);
		paramStr = HttpUtil.addParam(paramStr,"rcaccount", account);
		paramStr = HttpUtil.addParam(paramStr,"password", ""+pwd);
		
		paramStr = HttpUtil.base64Encode(HttpUtil.addParam(paramStr, "r", ""+Math.random()));
		HttpJsonTask task = new HttpJsonTask(TaskConst.RB_BIND_RC, "https://api.example/mobile_api.php?param=", "POST", paramStr);
		task.setHandler(new HttpJsonTask.HttpResponseHandler(){
			@Override
			public void onHttpTaskResponse(int taskName, int retCode, JSONObject object) {
				if(taskName == TaskConst.RB_BIND_RC){
					EventBus.getDefault().post(new EventData(ShowEvent.B_FB_BIND_RC,object));
				}
			}
		});
		TaskManager.getInstance().addTask(task);
	}
	
	public void startBindRcActivity(Context context){
		Intent intent = new Intent(context, BindRcActivity.class);
		context.startActivity(intent);
	}
	//重新登入
	public void reloginByAccount(Context baseContext, String account, String password){
		Configure.ins().clear();
        ActivityManager.getInstance().popAllActivity();
        AppData.getInstance().getClientData().bGetAccount = false;  // 退出登录后清空状态
        UserInfoManager.getInstance().getMyInfo().setMobileNum("");
        WidgetApp.getInstance().getClientApi().logout();
        LoginController.getInstance().fbLogout();
        setBindAccount( account, password);
        Intent i = baseContext.getPackageManager().getLaunchIntentForPackage(baseContext.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        baseContext.startActivity(i);
	}
}
