/*
 * Manages one client login session over the native connector. The public login calls record
 * credentials, a mode and a state, then hand the credentials to RCConnector. Results come back
 * through the inner LoginListenerHandler, which drives success, failure and retries. On timeout or
 * connection errors it moves to the next load-balancer address and schedules a delayed relogin on
 * a Handler; after an unexpected close of an established session it retries as a restore.
 * setRCConnector must run before any login or keepTryRelogin call, because those use the connector
 * and the inner handler it creates.
 */
package rc.letshow.api.services;

import android.os.Handler;

import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import java.net.InetAddress;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.constant.PluginConst;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.ThreadID;
import rc.letshow.controller.LoginController;
import rc.letshow.protocol.ImListener;
import rc.letshow.protocol.LoginListener;
import rc.letshow.task.TaskConst;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

public class LoginApiImpl implements LoginApi
{
    /**
     * Codes reaching LoginListenerHandler.onLogin: 200 is success, 408 and 555 are retried, and
     * any other code is a final failure.
     */
    public static final int RES_OK = 200;
    public static final int RES_ETIMEOUT = 408;
    public static final int RES_ENONEXIST = 404;
    public static final int RES_ECONNECT = 555;
    public static final int RES_EPERM = 403;

    /**
     * Appended by makeAccount to bare account names before they go to the connector.
     */
    public static final String ACCOUT_POSFIX = "@account.example";
    public static final String TAG = "LoginApiImpl";

    /**
     * Mode values used here: -1 none or logged out, 0 account, 1 token, 2 guest; the relogin
     * runnable picks its login call from this.
     */
    private int _loginMode = -1;
    private ThreadID _threadChecker;
    private Handler _handler;
    private RCConnector _RCConnector;
    private LoginListener _loginListener;
    private LoginListenerHandler _loginListenerInner;
    private NotificationListener _notificationListener;
    private String _account;
    private String _password;
    private String _token;
    private long _uid;
    private boolean _autoReconnect = false;
    /**
     * State values set here: 1 before any login, 2 logging in, 3 restoring a dropped session, 4
     * failed, 5 logged in, 6 logged out.
     */
    private int _loginState = 1;
    private TokenInfo _tokenInfo;
    private ImListener _imListener = null;

    /**
     * Starts as the built-in list and is replaced by the constructor's DNS lookup when that
     * succeeds; resetLbs walks it round-robin via _lbsIndex.
     */
    private String[] _lbs = PluginConst.LBS;
    private int _lbsIndex = 0;

    /**
     * Address last given to the connector; saved by onLoginSuccess so the next initLbs starts from
     * a known-good address.
     */
    private String _lbsCurrent;

    public LoginApiImpl()
    {
        _threadChecker = new ThreadID(TAG);
        // A plain Handler binds to the constructing thread's Looper, so relogins and the kick-off
        // logout run on that thread.
        _handler = new Handler();
        _tokenInfo = new TokenInfo();
        // The host lookup blocks, so it runs on its own thread; if it throws, _lbs keeps the
        // built-in list.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    String gateway = "gateway.example";
                    InetAddress[] addrs = InetAddress.getAllByName(gateway);
                    String[] lbs = new String[addrs.length];
                    for(int i = addrs.length - 1; i >= 0;i--){
                        lbs[i] = addrs[i].getHostAddress();
                        LogUtil.d(TAG,"lbs:%d,%s", i,lbs[i]);
                    }
                    _lbs= lbs;
                }catch(Exception e){
                    ExceptionLogUtil.logException(e);
                }
            }
        }).start();
    }

    public void setNotificationListener(NotificationListener notificationListener)
    {
        _notificationListener = notificationListener;
    }

    /**
     * Creates the inner listener, initialises the connector with it, then chooses the starting
     * address; the connector's own guard makes repeated init calls do nothing.
     */
    public void setRCConnector(RCConnector RCConnector)
    {
        _RCConnector = RCConnector;
        _loginListenerInner = new LoginListenerHandler();
        _RCConnector.init(_loginListenerInner);
        initLbs();
    }

    /**
     * Forwards to the inner handler, so it needs setRCConnector to have run first.
     */
    public void keepTryRelogin(boolean keepTryRelogin)
    {
        _loginListenerInner.keepTryRelogin(keepTryRelogin);
    }

    @Override
    public void loginByGuest(String clientId)
    {
        LogUtil.d(TAG, "loginByGuest");
        // Guest mode is set before the request, which is asynchronous; the login itself happens
        // later in the response handler.
        _loginMode = 2;
        autoGenAccount(clientId);
    }

    @Override
    public void setListener(LoginListener loginListener)
    {
        _loginListener = loginListener;
    }
    
    @Override
    public void setImListener(ImListener im) 
    {
        _imListener = im;
    }

    @Override
    public void loginByToken(long uid, final String token)
    {
        _threadChecker.checkIsOwnerThread("loginByToken");
        LogUtil.d(TAG, "loginByToken uid:" + uid);
        // Cancels any pending retry so it cannot fire with the old credentials after the new ones
        // are stored.
        stopRelogin();
        // Keeps mode 2 so a token login made for a guest account still counts as guest.
        if (_loginMode != 2)
        {
            _loginMode = 1;
        }
        _loginState = 2;
        _uid = uid;
        _token = token;
        
        Crashlytics.setUserIdentifier("uid:" + uid);

        _RCConnector.loginByToken(_uid, _token);
    }

    @Override
    public void loginByAccount(final String account, String pwd)
    {
        _threadChecker.checkIsOwnerThread("loginByAccount");
        LogUtil.d(TAG, "loginByAccount account:" + account);
        stopRelogin();
        _loginMode = 0;
        _loginState = 2;
        _account = makeAccount(account);
        _password = pwd;
        
        Crashlytics.setUserIdentifier(_account);
        
        _RCConnector.login(_account, _password);
    }

    /**
     * Prefers the address saved after the last successful login; otherwise it picks a random
     * built-in entry. For example, with 3 entries and random 0.7, idx is (int)2.1 = 2. _lbsIndex
     * is not changed here, so the first resetLbs moves to index 1 of _lbs whatever was picked.
     */
    private void initLbs()
    {
        String lbs = Configure.ins().getLastLbsAddress();
        if(null == lbs || 0 == lbs.length()){
            double random0_1  = Math.random();
            int idx = (int)(PluginConst.LBS.length * random0_1);
            LogUtil.d(TAG,"random idx:%d", idx);
            idx %= PluginConst.LBS.length;
            lbs = PluginConst.LBS[idx];
            LogUtil.d(TAG,"lbs:%s", lbs);
        }else{
            LogUtil.d(TAG,"last lbs:%s", lbs);
        }
        _lbsCurrent = lbs;
        _RCConnector.setLbs(lbs);
    }

    private String makeAccount(String account)
    {
        String acc = account.trim();
        if (!acc.contains(ACCOUT_POSFIX))
        {
            acc += ACCOUT_POSFIX;
        }
        return acc;
    }

    @Override
    public void logout()
    {
        // Clearing the mode makes any relogin that is still queued do nothing.
        _loginMode = -1;
        _threadChecker.checkIsOwnerThread("logout");
        LogUtil.d(TAG, "logout");
        stopRelogin();
        // With auto-reconnect off, the close that follows logout is passed to the listener instead
        // of starting a restore.
        _autoReconnect = false;
        _loginState = 6;
        logoutIm();
        _RCConnector.logut();
    }

    @Override
    public int getLoginMode()
    {
        return _loginMode;
    }

    @Override
    public boolean isGuestMode()
    {
        return _loginMode == 2;
    }

    @Override
    public boolean isFbMode()
    {
        return _loginMode == 1;
    }

    @Override
    public int getLoginState()
    {
        return _loginState;
    }

    @Override
    public TokenInfo getTokenInfo() {
        return _tokenInfo;
    }

    /**
     * Requests a guest uid and token. It posts EventData B_GET_AUTO_ACCOUNT with 1 on success or 0
     * on failure, and on success logs in by token through LoginController.
     */
    @Deprecated
    private void autoGenAccount(String imei)
    {
        LogUtil.d(TAG, "autoGenAccount,imei:%s,begin", imei);
        String param = "";
        param = HttpUtil.addParam(param, "cmd", "PGetAutoRegister");
        param = HttpUtil.addParam(param, "imei", imei);

        // The parameters are base64-encoded into a single "param" query value.
        String url = "https://api.example/mobile_api.php?" + "param=" + HttpUtil.base64Encode(param);
        
        HttpJsonTask httpTask = new HttpJsonTask(TaskConst.GET_AUTO_ACCOUNT, url);
        
        httpTask.setHandler(new HttpJsonTask.HttpResponseHandler()
        {
            @Override
            public void onHttpTaskResponse(int id, int error, JSONObject jsonData)
            {
                boolean success;
                long uid = 0;
                String token = "";
                // Success needs "result" to equal 0 and a "data" object with both uid and token;
                // if either key is missing, this is downgraded to failure.
                success = jsonData != null && jsonData.has("result") && jsonData.optInt("result") == 0;
                if (success)
                {
                    JSONObject tokenInfoJson = jsonData.optJSONObject("data");
                    if (tokenInfoJson != null && tokenInfoJson.has("uid") && tokenInfoJson.has("token"))
                    {
                        uid = tokenInfoJson.optInt("uid");
                        token = tokenInfoJson.optString("token");
                    }
                    else
                    {
                        success = false;
                    }
                }
                if (!success)
                {
                    TipHelper.showShort("生成遊客帳號失敗");
                
                }            
                // The event is posted on both outcomes, carrying 1 or 0, before any login attempt.
                EventData data = new EventData(ShowEvent.B_GET_AUTO_ACCOUNT,success ? 1 : 0);
                EventBus.getDefault().post(data);
                
                if(success){
                    LoginController.getInstance().loginByToken((int) uid, token);
                }
            }
        }, this);

        TaskManager.getInstance().addTask(httpTask);

    }

    /**
     * Marks the session live and enables auto-reconnect for later closes. If the previous state
     * was 3 (restoring), the listener gets onRestoreLogined, which also calls reloginIm. Otherwise
     * it gets onLogin(200). In both cases loginIm runs afterwards.
     */
    private void onLoginSuccess()
    {
        int oldState = _loginState;
        _loginState = 5;
        _autoReconnect = true;
        LogUtil.d(TAG, "onLoginSuccess,state:%d|%d,%s", oldState, _loginState, null == _loginListener ? "no listener" : "notify listener");
        // Persisted so the next initLbs reuses this address.
        Configure.ins().setLastLbsAddress(_lbsCurrent);
        if (3 == oldState)
        {
            onRestoreLogined();
        }
        else
        {
            if (null != _loginListener)
            {
                _loginListener.onLogin(RES_OK);
            }
        }
        loginIm();
    }

    @Override
    public void loginIm()
    {
        // Reads the uid from the app-wide client data rather than _tokenInfo; IM login is skipped
        // until that uid is positive.
        TokenInfo tokenInfo = AppData.getInstance().getClientData().tokenInfo;
        if(tokenInfo.uid > 0)
        {
            ImApi imApi = WidgetApp.getInstance().getApiCore().getImApi();
            imApi.login(tokenInfo.uid , _imListener);
        }
    }
    
    public void reloginIm()
    {
        TokenInfo tokenInfo = AppData.getInstance().getClientData().tokenInfo;
        if(tokenInfo.uid > 0)
        {
            ImApi imApi = WidgetApp.getInstance().getApiCore().getImApi();
            imApi.relogin(tokenInfo.uid , _imListener);
        }
    }
    
    
    public void logoutIm()
    {
        ImApi imApi = WidgetApp.getInstance().getApiCore().getImApi();
        if(imApi != null)
        {
            imApi.logout();
        }
    }

    /**
     * A failure while restoring (state 3) is reported to the listener as onClose; a failure of a
     * fresh attempt is reported as onLogin with the error.
     */
    private void onLoginFailed(int error)
    {
        LogUtil.d(TAG, "onLoginFailed,%d", error);
        int oldState = _loginState;
        _loginState = 4;
        if (3 == oldState)
        {
            if (null != _loginListener)
                _loginListener.onClose(error);
        }
        else
        {
            if (null != _loginListener)
                _loginListener.onLogin(error);
        }
    }

    private void onTryRestoreLogin(int tryCount)
    {
        if (null != _loginListener)
            _loginListener.onTryRestoreLogin(tryCount);
    }

    private void onRestoreLogined()
    {
        if (null != _loginListener)
            _loginListener.onRestoreLogined();
        reloginIm();
    }

    /**
     * Copies _lbs into a local first, so a replacement by the lookup thread cannot change the
     * array between the modulo and the index. Example: with 3 addresses and index 2, the index
     * becomes 3 % 3 = 0.
     */
    private void resetLbs()
    {
        String[] lbs = _lbs;
        ++_lbsIndex;
        _lbsIndex %= lbs.length;
        String cur = lbs[_lbsIndex];
        _lbsCurrent = cur;
        _RCConnector.setLbs(cur);
    }

    /**
     * loginNow is the delay in milliseconds before the queued retry runs.
     */
    private void relogin(int loginNow)
    {
        LogUtil.d(TAG, "relogin");
        _handler.postDelayed(_reloginRunable, loginNow);
    }

    private void stopRelogin()
    {
        _handler.removeCallbacks(_reloginRunable);
    }

    /**
     * Does nothing once logged in (state 5) or when no mode is set (-1 after logout); otherwise it
     * repeats the last login using the stored credentials.
     */
    Runnable _reloginRunable = new Runnable()
    {
        public void run()
        {
            if (_loginState != 5)
                if (_loginMode == 0)
                {
                    _RCConnector.login(_account, _password);
                }
                else if (_loginMode == 1 || _loginMode == 2)
                {
                    _RCConnector.loginByToken(_uid, _token);
                }
        }
    };

    /**
     * Receives native login callbacks and decides between success, retry and failure; _tryCount is
     * shared by the onLogin and onClose retry paths and is reset only on success.
     */
    class LoginListenerHandler implements LoginListener
    {

        private static final int MAX_RETRY_COUNT = 30;
        /**
         * Base retry step in milliseconds.
         */
        private static final int PER_TIME = 2000;

        private int _tryCount = 0;
        private boolean _keepTryRelogin = false;

        public void keepTryRelogin(boolean keepTryRelogin)
        {
            _keepTryRelogin = keepTryRelogin;
        }

        @Override
        public void onLogin(int error)
        {
            LogUtil.d(TAG, "onLogin,%d", error);
            switch (error)
            {
                case RES_OK:
                    _tryCount = 0;
                    onLoginSuccess();
                    break;
                case RES_ETIMEOUT:
                case RES_ECONNECT:
                    // The delay grows with the count: try 0 runs at once, try 1 after 2000 ms, and
                    // try 29 after 58000 ms; the thirtieth timeout then fails. With keep-try on
                    // there is no limit and the delay is fixed at 2000 ms.
                    if ((_keepTryRelogin) || _tryCount < MAX_RETRY_COUNT)
                    {
                        onTryRestoreLogin(_tryCount);
                        int loginNow = _tryCount * PER_TIME;
                        if (_keepTryRelogin)
                        {
                            loginNow = PER_TIME;
                        }
                        // Each retry switches to the next load-balancer address before scheduling.
                        resetLbs();
                        relogin(loginNow);
                        ++_tryCount;
                    }
                    else
                    {//不再重连
                        onLoginFailed(error);
                    }
                    break;
                default:
                    onLoginFailed(error);
                    break;
            }
        }

        @Override
        public void onTryRestoreLogin(int tryCount)
        {
            LoginApiImpl.this.onTryRestoreLogin(tryCount);
        }

        @Override
        public void onRestoreLogined()
        {
            LoginApiImpl.this.onRestoreLogined();
        }

        @Override
        public void onClose(int error)
        {
            LogUtil.d(TAG, "onClose,err:%d,state:%d,tryCount:%d", error, _loginState, _tryCount);
            // A restore starts only after a successful login (which enables auto-reconnect) while
            // live or already restoring; logout turns auto-reconnect off. A restore retries every
            // 2000 ms, does not change address, and stops once _tryCount passes 30, after which
            // the listener gets onClose.
            if (_autoReconnect && (_loginState == 5 || _loginState == 3))
            {//非用戶主動斷開
                _loginState = 3;
                ++_tryCount;
                if (_tryCount <= MAX_RETRY_COUNT)
                {
                    relogin(PER_TIME);
                }
                else
                {
                    if (null != _loginListener)
                        _loginListener.onClose(error);
                }
            }
            else
            {
                if (null != _loginListener)
                    _loginListener.onClose(error);
            }

        }

        @Override
        public void onKickOff()
        {
            LogUtil.d(TAG, "onKickOff");
            // Logout is posted so that it runs on the Handler's thread, whose ownership logout
            // checks; the listener is notified before that posted logout runs.
            _handler.post(new Runnable(){
                @Override
                public void run(){
                    logout();
                }
            });
            if (null != _loginListener)
            {
                _loginListener.onKickOff();
            }
        }

        @Override
        public void onNotification(long notifyType, String callData)
        {
            // NotificationListener gets the first chance, and only a false return forwards the
            // notification to the LoginListener. The shown NotificationListener.onNotification
            // returns true on every path that returns.
            if (!_notificationListener.onNotification(notifyType, callData))
                if (null != _loginListener)
                {
                    _loginListener.onNotification(notifyType, callData);
                }
        }

        @Override
        public void onGetToken(long type, String kind, String token)
        {
            // Stored so that getTokenInfo returns the latest values.
            _tokenInfo.type = type;
            _tokenInfo.kind = kind;
            _tokenInfo.token = token;
            if (null != _loginListener)
            {
                _loginListener.onGetToken(type, kind, token);
            }
        }

        @Override
        public void onGetUid(long uid)
        {
            _tokenInfo.uid = uid;
            if (null != _loginListener)
            {
                _loginListener.onGetUid(uid);
            }
            // Per-user configuration is initialised with the uid after the listener has been told.
            Configure.ins().init(uid);
        }
    }

}
