/*
 * Keeps the signed-in user's IM contact state and reacts to IM protocol callbacks. The contact
 * list arrives as JSON split over packets in onContactList. requestContactList turns that JSON
 * into comma-joined uid batches, and HTTP tasks fetch them one after another; each reply goes to
 * the OnContactListener and then sends the next batch. Friend add and remove callbacks are queued
 * and drained on TaskManager tasks, which update the shared contact list, the uid map and the
 * accept and remove markers. Incoming texts and the friend-added system notice go through a
 * RevMsgTask, and a login under a different uid wipes all per-account state.
 */
package rc.letshow.ui.im.utils;

import android.util.SparseArray;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.UserInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.Task;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.protocol.ImListener;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.R;
import rc.letshow.ui.im.model.FriendRequestInfo;
import rc.letshow.ui.im.model.OriReqInfo;
import rc.letshow.ui.im.task.ContactJsonTask;
import rc.letshow.ui.im.task.RevMsgTask;
import rc.letshow.ui.model.PersonInfo;

public class IMMsgManager implements ImListener, HttpJsonTask.HttpResponseHandler {
    private static String TAG = IMMsgManager.class.getSimpleName();
    /**
     * Set only by createInstance, so getInstance returns null until createInstance has run.
     */
    private static IMMsgManager mInstance;
    private OnContactListener mListener;
    /**
     * Raw contact-list JSON joined from protocol packets. It stays null until the first packet
     * arrives, and while it is null requestContactList does nothing.
     */
    private StringBuffer mContactSb;
    /**
     * mIsTransferOver turns true once the last packet has arrived. mHasRequest records a
     * requestContactList made while packets were still arriving, so that the query runs when the
     * last packet lands.
     */
    private boolean mIsTransferOver;
    private boolean mHasRequest;
    private volatile boolean mIsQuerying;
    private List<OriReqInfo> mFriendReqList;
    private int mUid;
    /**
     * True when new contact data has arrived, or forceFresh was called, and no batch reply has
     * been handled since. A successful batch reply or clear resets it.
     */
    private boolean isNeedFresh = false;
    /**
     * Uids already answered through replyRequest, so a second reply to the same request is not
     * sent. An entry leaves on friend removal or on clear.
     */
    private Set<Integer> mReplyReqList = new HashSet<Integer>();

    private static final int PING_INTERVAL = 30 * 1000;
    private Timer mTimer;
    /**
     * Sends an IM keep-alive ping through the API each time it runs.
     */
    private TimerTask mTimeTask = new TimerTask() {
        @Override
        public void run() {
            WidgetApp.getInstance().getApiCore().getImApi().ping();
        }
    };

    /**
     * Drains mNewFriendUids. onFriendAdd schedules it only when it is not already running, because
     * a running pass keeps polling until the queue is empty.
     */
    private Task mNewFriendsTask = new Task() {
        @Override
        protected void doTask() {
            handleNewFriends();
        }
    };

    private Task mRemoveFriendsTask = new Task() {
        @Override
        protected void doTask() {
            handleRemoveFriends();
        }
    };
    /**
     * Pending uid batches from doQuery, each a comma-joined string. The head is the batch
     * currently being fetched, and it is removed when its reply arrives.
     */
    ArrayList<String> uidBatchList = new ArrayList<String>();
    /**
     * Batch count at the start of a query. While it still equals uidBatchList.size(), no reply has
     * been handled yet, which identifies the first reply.
     */
    int uidBatchSize = 0;

    private ChatMsgHelper msgHelper = ChatMsgHelper.getInstance();

    private RevMsgTask mTask = new RevMsgTask(this, msgHelper);

    /**
     * Uids from onFriendAdd and onFriendRemove waiting to be handled. The handlers poll them while
     * holding each list's own lock.
     */
    private LinkedList<Integer> mNewFriendUids = new LinkedList<Integer>();
    private LinkedList<Integer> mRemoveFriendUids = new LinkedList<Integer>();

    /**
     * Contacts in display order. getContactList returns this same list, so callers see later
     * additions and removals.
     */
    private ArrayList<UserInfo> mContactList = new ArrayList<>();
    /**
     * Uid lookup covering contacts and also non-contacts added by requestUser with isContact
     * false.
     */
    private SparseArray<UserInfo> mContactByUid = new SparseArray<>();
    /**
     * Uids removed as friends. A uid's marker is cleared when a new friend request or a friend-add
     * arrives from it.
     */
    private SparseArray<Boolean> mRemoveUids = new SparseArray<>();

    /**
     * Accepted-friend markers keyed by uid, set in handleNewFriends and read by containAccept.
     */
    private SparseArray<FriendRequestInfo> mFrInfos = new SparseArray<FriendRequestInfo>();

    private EventBus mEventBus;

    public boolean isNeedLoad() {
        return isNeedFresh;
    }

    public static IMMsgManager getInstance() {
        return mInstance;
    }

    /**
     * Registering here lets EventBus deliver ClientEvent to onEventMainThread on the main thread.
     */
    private IMMsgManager() {
        mEventBus = EventBus.getDefault();
        mEventBus.register(this);
    }

    public static void createInstance() {
        if (mInstance == null)
            mInstance = new IMMsgManager();
    }

    public ImListener getImListener() {
        return this;
    }

    public void setOnContactListener(OnContactListener listener) {
        this.mListener = listener;
    }

    public List<UserInfo> getContactList() {
        return mContactList;
    }

    /**
     * Unlike hasContact, this also finds users that requestUser added with isContact false.
     */
    public UserInfo getUserInfoByUid(int uid) {
        return mContactByUid == null ? null : mContactByUid.get(uid);
    }

    // 是否是好友
    public boolean hasContact(int uid) {
        // Linear scan of the contact list, so only real contacts count, not every uid in
        // mContactByUid.
        for (int i = 0; i < mContactList.size(); i++) {
            UserInfo info = mContactList.get(i);
            if (info.getUid() == uid) return true;
        }
        return false;
    }

    public List<OriReqInfo> getFriendReqList() {
        return mFriendReqList;
    }

    public boolean isMyFriend(int uid){
        return hasContact(uid);
    }

    /**
     * Does nothing before any contact packet has arrived. If a transfer is still in progress, the
     * query is deferred until onContactList gets the last packet.
     */
    public void requestContactList() {
        LogUtil.d(TAG, "requestContactList");
        if (mContactSb != null) {
            if (!mIsTransferOver)
                mHasRequest = true;
            else {
                doQuery();
            }
        }
    }

    private void doQuery() {
        LogUtil.d(TAG, "doQuery");
        // A new query replaces one still running: its batches are dropped and its reply with them.
        uidBatchList.clear();
        TaskManager.getInstance().delTask(TaskConst.GET_CONTACTS_INFO);
        JSONObject object = null;
        // If the buffer cannot be parsed, the listener gets null and no batch is queued.
        try {
            object = new JSONObject(mContactSb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            mListener.onContactFinish(null);
            return;
        }
        JSONArray contactArray = object.optJSONArray("contactlist");
        if (contactArray != null) {
            int len = contactArray.length();
            int i = len;
            String batch = null;
            // A batch closes at i = 50, 100, 150 and so on. With 120 contacts the batches hold
            // indices 0-50 (51 uids), 51-100 (50 uids) and 101-119 (20 uids), and the last one is
            // added after the loop.
            for (i = 0; i < len; i++) {
                String uid = contactArray.optJSONObject(i).optString("jid");
                if (batch == null) batch = new String("");
                if (batch.length() > 0) batch += ",";
                batch += uid;
                if (i > 0 && i % 50 == 0) {
                    uidBatchList.add(batch);
                    batch = null;
                }
            }
            if (batch != null && batch.length() > 0)
                uidBatchList.add(batch);
        } else {
            mListener.onContactFinish(null);
        }
        // 分批拉取好友列表
        uidBatchSize = uidBatchList.size();
        // Only the first batch is sent here. onHttpTaskResponse sends each next batch after its
        // predecessor's reply, so the batches are fetched one after another.
        if (uidBatchSize > 0) {
            String uids = uidBatchList.get(0);
            ContactJsonTask task = new ContactJsonTask(
                    4066, uids,
                    "https://api.example/mobile_api.php?param=");
            task.setHandler(IMMsgManager.this);
            TaskManager.getInstance().addTask(task);
        } else {
            mListener.onContactFinish(null);
        }
    }

    public void replyRequest(long uid, boolean agreed) {
        synchronized (mReplyReqList) {
            // Set.add returns false when this uid was already answered, so no second reply goes
            // out.
            if (mReplyReqList.add((int)uid)) {
                WidgetApp.getInstance().getApiCore().getImApi()
                        .replyFriendRequest(uid, agreed);
            }
        }
    }

    public void validateFriend(int uid, String toaccount, String tonick, String myaccount, String mynick, String extra) {
        LogUtil.d(TAG, "validateFriend,%d,%s,%s,%s,%s,%s", uid, toaccount, tonick, myaccount, mynick, extra);
        WidgetApp.getInstance().getApiCore().getImApi()
                .addFriend(uid, toaccount, tonick, myaccount, mynick, extra);
    }

    public void forceFresh() {
        isNeedFresh = true;
    }

    @Override
    public void onContected() {
        LogUtil.d("rcshow-proto", "ImListener->onContected");
        if (mTimer == null) {
        }
    }

    @Override
    public void onTimeout() {
        LogUtil.d("rcshow-proto", "ImListener->onTimeout");
    }

    @Override
    public void onContactList(long nSN, int nTotalLen, int nPackIdx,
                              String strData) {
        LogUtil.d("rcshow-proto", "ImListener->onContactList: %d,%d,%s", nTotalLen,
                nPackIdx, strData);
        // Packet 0 starts a fresh buffer. With nTotalLen 3, packets 0, 1 and 2 are appended, and
        // index 2 ends the transfer.
        if (nPackIdx == 0)
            mContactSb = new StringBuffer();
        mContactSb.append(strData);
        if (nPackIdx >= nTotalLen - 1) {
            mIsTransferOver = true;
            if (mHasRequest) {
                mHasRequest = false;
                doQuery();
            }
        } else {
            mIsTransferOver = false;
        }
        // Contacts are marked as needing a reload even before the transfer finishes.
        isNeedFresh = true;
    }

    @Override
    public void onFriendRequest(long from_uid, String xmlString) {
        LogUtil.d("rcshow-proto", "ImListener->onFriendRequest:" + xmlString);
        if (mFriendReqList == null)
            mFriendReqList = new ArrayList<OriReqInfo>();
        OriReqInfo info = new OriReqInfo((int) from_uid, xmlString);
        // Puts the newest request first. It also clears any earlier removal marker for that uid
        // and raises the friend-request flag before posting the UI event.
        mFriendReqList.add(0,info);
        mRemoveUids.remove((int) from_uid);
        ChatMsgHelper.getInstance().setHasFriendRequest(true);
        // 通知添加好友界面更新UI
        EventBus.getDefault().post(new ShowEvent(ShowEvent.B_FRIEND_REQUEST_CHANGE, null));
    }

    @Override
    public void onFriendRequestReply(long from_uid, int replyCode) {
        LogUtil.d(
                "rcshow-proto",
                "ImListener->onFriendRequestReply: " + from_uid + "=>"
                        + (replyCode == 1 ? "agree" : "refuse"));
    }

    @Override
    public void onFriendAdd(long uid) {
        LogUtil.d("rcshow-proto", "ImListener->onFriendAdd(" + uid);
        // Queues the uid first, then schedules the task. If the task is already running, its loop
        // picks this uid up.
        mNewFriendUids.offer((int) uid);
        if (!mNewFriendsTask.isRunning())
            TaskManager.getInstance().addTask(mNewFriendsTask);
    }

    @Override
    public void onFriendRemove(long uid) {
        LogUtil.d("rcshow-proto", "ImListener->onFriendRemove(" + uid);
        // Same queue-then-schedule pattern as onFriendAdd.
        mRemoveFriendUids.add((int) uid);
        if (!mRemoveFriendsTask.isRunning())
            TaskManager.getInstance().addTask(mRemoveFriendsTask);
    }

    @Override
    public void onFriendOnline(long uid) {
        LogUtil.d("rcshow-proto", "ImListener->onFriendOnline(" + uid);
    }

    @Override
    public void onFriendOffline(long uid) {
        LogUtil.d("rcshow-proto", "ImListener->onFriendOffline(" + uid);
    }

    @Override
    public void onTextMessage(long uid, String strMsg) {
        LogUtil.d("rcshow-proto",
                "ImListener->onTextMessage(" + uid + ":" + strMsg);
        // Ordinary chat text, so isSys is false.
        recMsg((int) uid, strMsg, false);
    }

    @Override
    public void onTextMessageSent(long mid) {
        LogUtil.d("rcshow-proto",
                "ImListener->onTextMessageSent(" + "msgid:" + mid);
    }

    @Override
    public void onInviteMessage(long uid, String invitejson) {
        LogUtil.d("rcshow-proto",
                "ImListener->onInviteMessage_(" + uid + ":" + invitejson);
    }

    @Override
    public void onHttpTaskResponse(int nTask, int nErrCode,
                                   JSONObject jsonResult) {
        // 4066 is the task id that doQuery and this method give each ContactJsonTask, so only
        // contact batch replies are handled here.
        switch (nTask) {
            case 4066:
                // A null result reports null to the listener and stops the chain. The remaining
                // batches stay in uidBatchList until the next doQuery clears them.
                if (jsonResult == null) {
                    mListener.onContactFinish(null);
                } else {
                    JSONArray array = jsonResult.optJSONArray("data");
                    if (array != null && array.length() != 0) {
                        int len = array.length();
                        if (mContactByUid == null)
                            mContactByUid = new SparseArray<UserInfo>(len);
                        ArrayList<UserInfo> tmp = new ArrayList<UserInfo>();
                        int i = 0;
                        for (i = 0; i < len; i++) {
                            JSONObject obj = array.optJSONObject(i);
                            UserInfo user = new UserInfo(obj);
                            tmp.add(user);
                            // Each user is indexed by uid, while tmp carries only this batch to
                            // the listener.
                            mContactByUid.put(user.getUid(), user);
                        }
                        // Checked before the head is removed, so onContactBegin fires only for the
                        // first reply of a query.
                        if (uidBatchSize == uidBatchList.size()) {
                            mListener.onContactBegin();
                        }
                        mListener.onContactFinish(tmp);
                        // Drops the answered batch, then requests the next one if any remain.
                        uidBatchList.remove(0);
                        if (uidBatchList.size() > 0) {
                            ContactJsonTask task = new ContactJsonTask(
                                    4066, uidBatchList.get(0),
                                    "https://api.example/mobile_api.php?param=");
                            task.setHandler(IMMsgManager.this);
                            TaskManager.getInstance().addTask(task);
                        }
                        isNeedFresh = false;
                    } else {
                        // An empty data array also ends the chain without fetching the remaining
                        // batches.
                        mListener.onContactFinish(null);
                    }
                }
                break;
        }
    }

    public void handleRemoveFriends() {
        while (true) {
            int uid;
            // Takes one uid at a time under the queue's lock and leaves the loop once the queue is
            // empty.
            synchronized (mRemoveFriendUids) {
                if (!mRemoveFriendUids.isEmpty()) {
                    uid = mRemoveFriendUids.poll();
                } else {
                    break;
                }
            }
            // Removes the contact from the list, along with its accept marker and its reply entry,
            // then marks the uid as removed. The uid map entry is kept.
            UserInfo user = mContactByUid.get(uid);
            mContactList.remove(user);
            mFrInfos.remove(uid);
            mReplyReqList.remove(uid);
            mRemoveUids.put(uid, true);
        }
        // One refresh after the whole queue has been handled.
        if (mListener != null)
            mListener.onRefresh();
    }

    public boolean containAccept(int uid) {
        return mFrInfos.indexOfKey(uid) >= 0;
    }

    /**
     * 接收消息
     *
     * @param isSys 是否是系统消息用作判断
     */
    private void recMsg(int uid, String msg, boolean isSys) {
        mTask.addMsg(uid, msg, isSys);
        // The receive task is queued only if it is not already running.
        if (!mTask.isRunning()) {
            TaskManager.getInstance().addTask(mTask);
        }
    }

    public boolean containRemoveUid(int uid) {
        return mRemoveUids.indexOfKey(uid) >= 0;
    }

    public void handleNewFriends() {
        int uid;

        while (true) {
            synchronized (mNewFriendUids) {
                if (!mNewFriendUids.isEmpty()) uid = mNewFriendUids.poll();
                else {
                    break;
                }
            }
            // Marks the uid as accepted, clears any removed marker and notifies the request
            // screen. It then adds a placeholder contact and a local system notice (isSys true) to
            // the chat.
            FriendRequestInfo info = new FriendRequestInfo();
            info.uid = uid;
            info.isAccept = true;
            mFrInfos.put(uid, info);
            mRemoveUids.remove(uid);
            EventBus.getDefault().post(new ShowEvent(ShowEvent.B_FRIEND_REQUEST_INVALIDATED, info));
            requestUser(uid, true);
            String strContent = AppApplication.getContext().getString(R.string.friend_add_success);
            recMsg(uid, strContent, true);
        }
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    public void requestUser(final int uid, final boolean isContact) {
        // A placeholder holding only the uid is stored at once so lookups succeed; the nick is
        // filled in later through UserInfoManager.
        UserInfo user = new UserInfo();
        user.setUid(uid);
        if (isContact)
            mContactList.add(user);
        if (mContactByUid == null)
            mContactByUid = new SparseArray<UserInfo>();
        mContactByUid.put(uid, user);
        UserInfoManager.getInstance().updateUserInfo(uid, new UserInfoManager.UserBaseInfoListener() {
            @Override
            public void onUserBaseInfoUpdate(long uidLong, PersonInfo person, boolean isFromCache) {
                if (person != null) {
                    // Looks the user up again when the callback runs. If clear has emptied the map
                    // in the meantime, the update is dropped.
                    UserInfo user = mContactByUid.get((int) uidLong);
                    if (user == null)
                        return;
                    user.setNick(person.getNick());
                    // For contacts the contact listener is refreshed; for non-contacts the chat
                    // list is refreshed instead.
                    if (mListener != null && isContact)
                        mListener.onRefresh();
                    else if (!isContact)
                        EventBus.getDefault().post(new ShowEvent(ShowEvent.B_CHAT_LIST_CHANGED, null));
                }
            }
        });
    }

    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            case ClientEvent.R_LOGIN_SUCESS:
                int uid = (int) WidgetApp.getInstance().getApiCore()
                        .getLoginApi().getTokenInfo().uid;
                // mUid 0 means no earlier login in this instance, so the first login keeps the
                // existing state. Only a switch to a different uid clears state and reloads chat
                // records.
                if (mUid != 0)
                    if (mUid != uid) {
                        clear();
                        ChatRecordHelper.getInstance().loadRecordList();
                        EventBus.getDefault().post(new ShowEvent(ShowEvent.B_CHAT_LIST_CHANGED, null));
                    }
                mUid = uid;
                LogUtil.d(TAG , "R_LOGIN_SUCESS uid:::" + mUid);
                break;
        }
    }

    /**
     * Resets the per-account caches here and in the chat helpers. mContactSb and the transfer flags
     * are kept.
     */
    public void clear() {
        mContactList.clear();
        mNewFriendUids.clear();
        if (mContactByUid != null)
            mContactByUid.clear();
        if(mFriendReqList != null)
            mFriendReqList.clear();
        if (mRemoveFriendUids != null)
            mRemoveFriendUids.clear();
        mRemoveUids.clear();
        mFrInfos.clear();
        mReplyReqList.clear();
        isNeedFresh = false;
        ChatMsgHelper.getInstance().clear();
        ChatRecordHelper.getInstance().clear();
        ChatMsgHelper.getInstance().setHasFriendRequest(false);
    }

    public void gc() {
        // Unregisters from EventBus, stops the ping timer if one is set and drops the pending
        // user-info task, then clears the caches.
        mEventBus.unregister(this);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        TaskManager.getInstance().delTask(TaskConst.GET_USERS_INFO);
        clear();
    }

    /**
     * Callbacks for contact loading: onContactBegin before the first batch, onContactFinish once
     * per batch or with null on failure, and onRefresh after friend changes or nick updates.
     */
    public interface OnContactListener {
        void onContactFinish(List<UserInfo> list);

        void onContactBegin();

        void onRefresh();
    }
}
