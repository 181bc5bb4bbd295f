package rc.letshow.protocol;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.ExceptionLogUtil;

/**
 * 
 * @Description: 本地协议接口
 * 
 */
public class RCNative {

    public static final String TAG = "RCNative";

    /**
     * Guarded by monitor_ and only read or written while holding it. It is true from just before
     * Loop enters start() until just after start() returns.
     */
    private static boolean running_ = false;
    private static Object monitor_ = new Object();

    // =================协议接口函数，向服务器发送请求===================
    /** 此方法为全局调用方法,其他所有方法的调用都基于此，推荐在application中调用 */
    public native static void init(LoginListener listener);

    /** 日志收集通道 */
    public native static void setProtoLogListener(ProtoLogListener listener);

    /** 设置房间监听器 */
    public native static void setRoomListener(RoomListener listener);

    /** 释放本地协议栈内容 */
    public native static void unInit();

    /** 发起协议栈的轮训方法 */
    public native static void ping();

    // =================消息接口函数，向其他用户发消息===================
    /**
     * 登录IM，使用接收互推信息
     * 
     * @param uid 用户唯一标识,long型
     * @param listener
     *            回调函数
     */
    public native static void imlogin(long uid, ImListener listener);
    public native static void imrelogin(long uid, ImListener listener);

    /**
     * 登出IM，停止接收互推信息
     */
    public native static void imlogout();

    // =================显示接口函数===================

    /**
     * 显示接口 添加朋友
     * 
     * @param fromAccount
     * @param account 用户account
     * @param name 增加人的用户名
     * @param headsmall_url 头像路径
     * @param person_state 个人信息
     * @param remark 备注信息
     */
    public native static void addFriend(long fromAccount, String account, String name, String headsmall_url,
            String person_state, String remark);

    // =================登录接口函数===================

    /**
     * @brief 帐号登录库
     * @param account
     * @param password
     *  回调通过LoginListener.onLogin(int ret)通知
     */
    public native static void loginByAccount(String account, String password);

    /**
     * @brief Token登录库
     * @param userId
     * @param token
     * @param extra
     *  回调通过LoginListener.onLogin(int ret)通知
     */
    public native static void loginByToken(long userId, String token, String extra);

    /**
     * @brief 登出库
     */
    public native static void logout();

    
  //=================短信息相关===================
    /**
     * 发送文本消息
     * 
     * @param uid
     * @param toUid
     * @param strMsg
     */
    public native static void sendTextMessage(long uid, long toUid, String strMsg);

    public native static void text(long reqId, String className, long senderUid, long uid, String content,
            long senderId);

  //=================房间接口函数===================
    /**
     * 此方法向服务器申请离开房间
     */
    public native static void leaveShowRoom();

    /**
     * 此方法向服务器申请加入房间
     * 
     * @param userId
     *            用户id
     * @param room
     *            房间id
     */
    public native static void joinShowRoom(long userId, long room);

    /**
     * 踢人
     *
     * @param uidKick
     * @param reason
     * @param roomId
     */
    public native static void kickOff(long uidKick, String reason, long roomId);
    /**
     * 移除好友
     *
     * @param uid
     */
    public native static void removeFriend(long uid);
    /**
     * 添加管理员
     *
     * @param uid
     */
    public native static void addManager(long uid);

    /**
     * 移除管理员
     * @param toUid
     */
    public native static void removeManager(long toUid);

    /**
     * 回复别人添加自己为好友的请求
     *
     * @param fromAccount 添加人的id
     * @param result 结果
     */
    public native static void replyFriendRequest(long fromAccount, int result);

    /**
     * 插件转发接口
     *
     * @param pluginId
     * @param msg
     */
    public native static void forwardToPlugin(int pluginId, String msg);

    /**
     * 禁止发言
     *
     * @param firstAccount
     */
    public native static void disableText(long firstAccount);
    /**
     * 解除禁言
     *
     * @param firstAccount
     */
    public native static void enableText(long firstAccount);

    /**
     * 设置访问库的lbs地址
     * 
     * @param url
     */
    public native static void setLbsAddress(String url);

    /**
     * 启动库内循环，阻塞操作,不要随意调用 内部调用
     */
    private native static void start();

    /**
     * 停止库内循环
     */
    private native static void stop();

    /**
     * 启动库运行线程
     */
    public static void startThread() {
        // The caller blocks until the new thread has set running_. That only means start() is
        // about to be entered, not that the native loop is already running.
        Thread t = new Thread(new Loop());
        t.start();
        synchronized (monitor_) {
            while (!running_) {
                try {
                    // An interrupt is logged and the wait resumes, so this method returns only
                    // once running_ is true.
                    monitor_.wait();
                } catch (InterruptedException e) {
                	ExceptionLogUtil.logException(e);
                }
            }
        }
    }

    /**
     * 停止库运行线程
     */
    public static void stopThread() {
        // stop() is sent first so that the blocked start() in Loop can return; then wait for Loop
        // to clear running_. If the loop was never started, running_ is already false and this
        // returns right after stop().
        stop();

        synchronized (monitor_) {
            while (running_) {
                try {
                    monitor_.wait();
                } catch (InterruptedException e) {
                	ExceptionLogUtil.logException(e);
                }
            }
        }
    }

    static {
        // The JNI library is loaded on the first use of RCNative, before any native method can
        // run. If loading fails, the class cannot be initialized.
        LogUtil.d(TAG, "loadLibrary(rcshow-jni) in...");
        System.loadLibrary("rcshow-jni");
        LogUtil.d(TAG, "loadLibrary(rcshow-jni) out...");
    }

    /**
     * Body of the library thread. It sets the flag and wakes a waiter before start() blocks, then
     * clears it and wakes a waiter after start() returns. notify wakes one waiter, which covers
     * the single startThread or stopThread caller.
     */
    static class Loop implements Runnable {
        public void run() {
            synchronized (monitor_) {
                running_ = true;
                monitor_.notify();
            }

            // Blocks for the whole life of the library loop and returns after stop().
            start();

            synchronized (monitor_) {
                running_ = false;
                monitor_.notify();
            }

        }
    }

    /**
     * Receives protocol log lines once registered with setProtoLogListener.
     */
    public interface ProtoLogListener {
        void onLog(String sLog);
    }
}
