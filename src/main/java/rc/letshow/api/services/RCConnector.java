/*
 * Thin wrapper that forwards each call to the static RCNative layer and logs most of them. init
 * starts the native layer and its thread with the given login listener only once per instance,
 * because of m_bInited; gc reverses both. All other calls, such as login, joinChannel and
 * sendText, pass straight through with their arguments.
 */
package rc.letshow.api.services;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.protocol.LoginListener;
import rc.letshow.protocol.RCNative;
import rc.letshow.protocol.RoomListener;

public class RCConnector
{

    public static final String TAG = "RCConnector";

    /**
     * gc does not clear this flag, so a later init on the same instance does nothing.
     */
    private Boolean m_bInited = false;

    public RCConnector()
    {
        LogUtil.d(TAG, "RCConnector()");
    }

    public void init(LoginListener listener)
    {

        if (!m_bInited)
        {
            LogUtil.d(TAG, "init,in...");
            m_bInited = true;
            RCNative.init(listener);
            RCNative.startThread();
            LogUtil.d(TAG, "init,out...");
        }
    }

    public void setLbs(String lbs)
    {
        LogUtil.d(TAG, "retset Lbs:%s",lbs);
        RCNative.setLbsAddress(lbs);
    }
    
    public void gc()
    {
        RCNative.unInit();
        RCNative.stopThread();
    }

    public void forwardToPlugin(int firstLabel, String data)
    {
        LogUtil.d(TAG, "forwardToPlugin:" + firstLabel + "," + data);
        RCNative.forwardToPlugin(firstLabel, data);
    }

    public void login(String account, String psw)
    {
        LogUtil.d(TAG, "login:" + account);
        RCNative.loginByAccount(account, psw);
    }

    public void logut()
    {
        LogUtil.d(TAG, "logout");
        RCNative.logout();
    }

    public void loginByToken(long uid, String token)
    {
        LogUtil.d(TAG, "loginByToken uid:" + uid);
        // The token login always passes the fixed string "link" as its third argument.
        RCNative.loginByToken(uid, token, "link");
    }

    public void setRoomListener(RoomListener roomListener)
    {
        LogUtil.d(TAG, "setRoomListener");
        RCNative.setRoomListener(roomListener);
    }

    public void setProtoLogListener(RCNative.ProtoLogListener protoLogListener)
    {
        LogUtil.d(TAG, "setProtoLogListener");
        RCNative.setProtoLogListener(protoLogListener);
    }

    public void joinChannel(long sid, long cid)
    {
        LogUtil.d(TAG, "joinChannel,sid:%d,cid:%d",sid,cid);
        RCNative.joinShowRoom(sid, cid);
    }

    public void leaveChannel()
    {
        LogUtil.d(TAG, "leaveChannel");
        RCNative.leaveShowRoom();
    }

    public void sendText(String text)
    {
        LogUtil.d(TAG, "sendText:" + text);
        // Only the text varies; the other arguments are the same for every message.
        RCNative.text(0, "", 0, 14, text, 0);
    }

    public void enableText(long uid)
    {
        RCNative.enableText(uid);
    }

    public void disableText(long uid)
    {
        RCNative.disableText(uid);
    }

    public void addManager(long uid)
    {
        RCNative.addManager(uid);
    }

    public void removeManager(long uid)
    {
        RCNative.removeManager(uid);
    }

    public void kickOff(long uid)
    {
        // Every kick sends an empty string and 300 along with the uid.
        RCNative.kickOff(uid, "", 300);
    }
}
