/*
 * Receives room callbacks from the protocol layer and keeps the channel state and user list in the
 * ChannelDataInfo taken from AppData. It turns joins, leaves, reconnects and chat into EventBus
 * posts. Plugin replies are parsed as JSON, and their "cmd" name is looked up as a public
 * one-JSONObject method on the show or video plugin. That method is then invoked on the Handler's
 * thread. State is set to 3 after a successful join and to 1 after failure, leave or close, and
 * replies are dropped unless it is 3. A successful join schedules plugin init after 800 ms, and
 * clear() unInits both plugins and cancels a pending init.
 */
package rc.letshow.api.cores;

import android.os.Handler;
import android.os.Message;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.json.JSONTokener;

import rc.letshow.AppData;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.api.model.channel.ChatInfo;
import rc.letshow.api.model.client.ClientDataInfo;
import rc.letshow.api.widget.ShowPlugin;
import rc.letshow.api.widget.VideoPlugin;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.protocol.RoomListener;
import rc.letshow.util.ExceptionLogUtil;

class RoomEventListener implements RoomListener {

    public static final String TAG = "RoomEventListener";
    private static final int MSG_INVOKE_METHOD = 0;
    private EventBus bus = EventBus.getDefault();
    private boolean _bConnected = false;
    private ChannelDataInfo _ChannelDataInfo = null;
    private ClientDataInfo _ClientDataInfo;
    /**
     * Captured once in the constructor; onPluginResponse searches these classes for the method
     * named by each reply's "cmd".
     */
    private Class<?> _showPluginCls;
    private Class<?> _videoPluginCls;
    private VideoPlugin _videoPlugin;
    private ShowPlugin _showPlugin;
    private long _myUid;
    /**
     * Reads singerSummary.uid when it runs, not when it is scheduled, so it sees the channel data
     * as it stands 800 ms after the join. The show plugin is initialised before the video plugin.
     */
    protected Runnable _delayInitRunnable=new Runnable() {
        @Override
        public void run() {
            _showPlugin.init(_ChannelDataInfo.singerSummary.uid);
            _videoPlugin.init();
        }
    };

    /**
     * AppData must already hold channel data and client data with tokenInfo set, or this
     * constructor throws a NullPointerException while dereferencing them.
     */
    public RoomEventListener(ShowPlugin showPlugin,VideoPlugin videoPlugin){
        _videoPlugin=videoPlugin;
        _showPlugin=showPlugin;
        _ChannelDataInfo = AppData.getInstance().getCannData();
        _ClientDataInfo = AppData.getInstance().getClientData();
        _myUid = _ClientDataInfo.tokenInfo.uid;
        _showPluginCls = _showPlugin.getClass();
        _videoPluginCls = _videoPlugin.getClass();

    }

    /**
     * Carries everything the Handler needs to make the reflective call later on its own thread.
     */
    class MethodParam {
        Method method;
        JSONObject jsonObj;
        Object receiver;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this listener, and
     * throws if that thread has none. All plugin reply methods therefore run on that thread.
     */
    private Handler _handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_INVOKE_METHOD) {
                MethodParam p = (MethodParam)msg.obj;
                Method method = p.method;
                Object receiver = p.receiver;
                JSONObject param = p.jsonObj;
                try {
                    // An exception thrown inside the plugin method arrives wrapped in an
                    // InvocationTargetException and is only logged.
                    method.invoke(receiver, param);
                } catch (Exception e) {
                    ExceptionLogUtil.logException(e);
                }
            }
        }
    };

    @Override
    public void onJoinRoom(int resCode) {
        LogUtil.d(TAG, "onJoinRoom:%d", resCode);
        if (resCode == 200) {
            _ChannelDataInfo.state = 3;
            // The delay lets the join events below be posted before the plugins initialise.
            _handler.postDelayed(_delayInitRunnable, 800);
            // Both posts wrap their codes in EventData, so they reach EventData subscribers, not
            // ClientEvent ones. B_JOIN_CHANNEL is posted before JOINED_LIVE_ROOM.
            dispatchEvent(ClientEvent.B_JOIN_CHANNEL, resCode);
            dispatchEvent(ShowEvent.JOINED_LIVE_ROOM,AppData.getInstance().getCannData().singerSummary);
        } else {
            _ChannelDataInfo.state = 1;
            dispatchEvent(ClientEvent.B_JOIN_CHANN_FAILED, resCode);
        }
    }

    @Override
    public void onLeaveRoom(int retCode) {
        LogUtil.d(TAG, "onLeaveRoom:%d", retCode);
        // State is set to 1 before clear(), so any plugin reply arriving afterwards is dropped by
        // the state check.
        _ChannelDataInfo.state = 1;
        clear();
        dispatchClientEvent(ClientEvent.B_ROOM_CONNECT_BROKEN, retCode);
    }

    @Override
    public void onClose() {
        // Same cleanup as onLeaveRoom, but no event is posted.
        _ChannelDataInfo.state = 1;
        clear();
    }

    protected void clear() {
        _ChannelDataInfo.clear();
        _videoPlugin.unInit();
        _showPlugin.unInit();
        // A leave or close within 800 ms of a join cancels the pending init. If init already ran,
        // there is nothing to remove.
        _handler.removeCallbacks(_delayInitRunnable);
    }

    @Override
    public void onReconnectRoom(int state) {
        LogUtil.d(TAG, "onReconnectRoom,state:%d", state);
        // Only 0 and 1 produce events; any other state is just logged.
        if(state==0){
            dispatchClientEvent(ClientEvent.B_ROOM_RECONNECTING,null);
        }else if(state==1){
            dispatchClientEvent(ClientEvent.B_ROOM_RECONNECTED,null);
        }
    }

    @Override
    public void onUserInit(long uid, String nick, int sex, int role) {
        ChannelUser channelUser = new ChannelUser();
        channelUser.uid = uid;
        channelUser.nick = nick;
        channelUser.setRole(role);
        _ChannelDataInfo.addUser(channelUser);
        // Only the entry for our own uid updates bManager. For example, role 200 sets it true and
        // role 150 sets it false. The sex argument is not used.
        if (uid == _ClientDataInfo.tokenInfo.uid) {
            _ChannelDataInfo.bManager = (role >= 200) ? true : false;
        }
    }

    @Override
    public void onUserJoin(long uid, String nick, int sex, int role) {
        // A joining user goes through the same add and manager check as an initial user, then
        // B_USER_JOIN is posted with the uid.
        onUserInit(uid, nick, sex, role);
        dispatchClientEvent(ClientEvent.B_USER_JOIN, uid);
    }

    @Override
    public void onUserLeave(long uid) {
        // The user is removed before the event is posted, so subscribers no longer find the uid in
        // the list.
        _ChannelDataInfo.deleteUser(uid);
        dispatchClientEvent(ClientEvent.B_USER_LEAVE,uid);
    }

    @Override
    public void onEnableText(long adminId, long uid) {
        LogUtil.d(TAG, "onEnableText, admin:%d,uid:%d", adminId, uid);
    }

    @Override
    public void onDisableText(long adminId, long uid) {
        LogUtil.d(TAG, "onDisableText,admin%d,uid:%d", adminId, uid);

    }

    @Override
    public void onAddManager(long uid) {
        LogUtil.d(TAG, "onAddManager,uid:%d", uid);
    }

    @Override
    public void onRemoveManager(long uid) {
        LogUtil.d(TAG, "onRemoveManager,uid:%d", uid);

    }

    @Override
    public void onTextChat(long srcUid, long effect, String font, long color, long height, String chat, long udpSeq) {
        // The nick stays empty when the sender is not in the user list. The effect, font, color,
        // height and udpSeq arguments are not used.
        String nick="";
        ChannelUser channelUser=_ChannelDataInfo.getUser(srcUid);
        if(channelUser!=null){
            nick=channelUser.nick;
        }
        LogUtil.d(TAG, "onTextChat,uid:%d,nick:%s,msg:%s", srcUid,nick,chat);
        ChatInfo info=new ChatInfo(srcUid,chat,nick);
        dispatchClientEvent(ClientEvent.B_TEXT_CHART, info);
    }

    @Override
    public void onUserKickOff(long adminId, long uid) {
        LogUtil.d(TAG, "onUserKickOff,admin:%d,uid:%d", adminId, uid);

    }

    @Override
    public void onPluginResponse(int pluginID, String data) {
        LogUtil.d(TAG, "onPluginResponse,type:%d,data:%s", pluginID,data);
        try {
            // Replies that arrive before a successful join, or after a leave or close, are logged
            // and discarded.
            if (_ChannelDataInfo.state != 3) {
                LogUtil.w(TAG, "onPluginResponse ingore,because channel state is :%d",_ChannelDataInfo.state);
                return;
            }
            JSONObject jsonObj = null;
            Class<?> objClass = null;
            Object o = null;
            String cmd;
            // IDs 6 and 2 go to the show plugin and 7 to the video plugin. Any other ID returns
            // before the data is parsed.
            switch (pluginID) {
                case 6:
                    objClass = _showPluginCls;
                    o = _showPlugin;
                    break;
                case 7:
                    objClass = _videoPluginCls;
                    o = _videoPlugin;
                    break;
                case 2:
                    objClass = _showPluginCls;
                    o = _showPlugin;
                    break;
                default:
                    return;
            }

            JSONTokener jsonParser = new JSONTokener(data);
            // If the top-level JSON value is not an object, the cast throws a ClassCastException,
            // which the generic catch logs.
            jsonObj = (JSONObject) jsonParser.nextValue();
            // A reply without a "cmd" field makes getString throw a JSONException, which is
            // logged.
            cmd = jsonObj.getString("cmd");
            if (pluginID == 2) {
                // the flower plugin only passes flower commands; its handshake is renamed to RFlowerHandshake
                if (cmd.compareTo("RGetFlowers") != 0 && cmd.compareTo("RSendFlower") != 0) {
                    if (cmd.compareTo("RHandshake") != 0){
                        return;
                    }else {
                        cmd = "RFlowerHandshake";
                    }
                }
            }

            // For example, {"cmd":"RSendFlower",...} on plugin 2 looks up a public
            // RSendFlower(JSONObject) on the show plugin's class. getMethod also finds inherited
            // public methods.
            Method method = objClass.getMethod(cmd, JSONObject.class);
            if (method != null) {
                MethodParam p = new MethodParam();
                p.jsonObj = jsonObj;
                p.receiver = o;
                p.method = method;

                Message msg = new Message();
                msg.obj = p;
                msg.what = MSG_INVOKE_METHOD;
                // Only queues the call, so this callback returns before the plugin method runs.
                _handler.sendMessage(msg);
            } else {
                LogUtil.e(TAG, "onPluginResponse,cmd not found:%s",cmd);
            }
        } catch (NoSuchMethodException e) {
            // commands without a handler are ignored
        } catch (Exception e) {
            ExceptionLogUtil.logException(e);
        }
    }


    /**
     * Posts an EventData. EventBus delivers by the posted object's type, so only EventData
     * subscribers receive it.
     */
    private void dispatchEvent(int event, Object data) {
        bus.post(new EventData(event, data));
    }
    /**
     * Posts a ClientEvent instead, which reaches ClientEvent subscribers.
     */
    private void dispatchClientEvent(int event, Object data) {
        bus.post(new ClientEvent(event, data));
    }
}
