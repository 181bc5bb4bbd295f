package rc.letshow.ui.im.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.SparseArray;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.UserInfo;
import rc.letshow.api.services.ImApi;
import rc.letshow.api.services.NotificationListener;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.im.adapter.ChatAdapter;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.ui.im.model.RecordListInfo;
import rc.letshow.ui.im.task.SaveChatListTask;
import rc.letshow.ui.im.task.SaveRecordTask;
import rc.letshow.ui.im.task.SendMsgTask;

public class ChatMsgHelper {
    private static final String TAG = ChatMsgHelper.class.getSimpleName();
    
    private static final int MAX_MSG_LENGTH = 50;
    /**
     * 600,000 ms. This and the day and week spans below all fit in an int.
     */
    private static final int MIN_INTERVAL = (int)DateUtils.MINUTE_IN_MILLIS * 10;
    private static final int ONE_DAY_TIME = (int)DateUtils.DAY_IN_MILLIS;
    private static final int ONE_WEEK_TIME = (int)DateUtils.WEEK_IN_MILLIS;
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String DATE_ONLY_FORMAT = "yyyy-MM-dd";
    private static final String TODAY_DATE_FORMAT = "HH:mm";
    
    private ImApi im;
    private boolean mHasFriendRequest;
    
    private SparseArray<LinkedList<ChatInfo>> mChatListByUid = new SparseArray<LinkedList<ChatInfo>>();
    private SparseArray<ChatAdapter> mAdapterByUid = new SparseArray<ChatAdapter>();
    private SparseArray<Long> mLastTimeByUid = new SparseArray<Long>();
    private SparseArray<RecordListInfo> mHisRecordByUid = new SparseArray<RecordListInfo>();
    private SparseArray<Boolean> mUnreadByUid = new SparseArray<Boolean>();
    private List<RecordListInfo> mHisList = new ArrayList<RecordListInfo>();
    private SparseArray<Boolean> mReadingByUid = new SparseArray<Boolean>();
    
    private LinkedList<ChatInfo> mSendList = new LinkedList<ChatInfo>();
    
    private SaveRecordTask mTask = new SaveRecordTask();
    private SaveChatListTask mSaveChatListTask = new SaveChatListTask();
    private SendMsgTask mSendMsgTask;
    
    private Date mDate = new Date();
    private Date mTodayDate = new Date();
    private SimpleDateFormat mDateFormat = new SimpleDateFormat(DATE_FORMAT);
    private SimpleDateFormat mTodayFormat = new SimpleDateFormat(TODAY_DATE_FORMAT);
    private SimpleDateFormat mDayOnlyFormat = new SimpleDateFormat(DATE_ONLY_FORMAT);
    
    private static ChatMsgHelper mInstance;
    private String yesterdayString;
    private String[] weeks;
    
    public static void createInstance() {
    	mInstance = new ChatMsgHelper();
    }
    
    /**
     * Reads localized "yesterday" and weekday strings from the application context, so the
     * application must be set up first.
     */
    private ChatMsgHelper() {

        Context ctx = AppApplication.getContext();
        yesterdayString = ctx.getString(R.string.yesterday);
        weeks = ctx.getResources().getStringArray(R.array.weeks);
        mSendMsgTask = new SendMsgTask();
    }
    
    /**
     * Null until createInstance has run.
     */
    public static ChatMsgHelper getInstance(){
        return mInstance;
    }
    
    /**
     * Never returns null, because an empty list is created and kept on first request.
     */
    public LinkedList<ChatInfo> getChatListByUid(int uid) {
        LinkedList<ChatInfo> list = mChatListByUid.get(uid);
        synchronized (ChatMsgHelper.class) {
            if (list == null) {
                list = new LinkedList<ChatInfo>();
                mChatListByUid.put(uid, list);
            }
        }
        return list;
    }
    
    public void setHasFriendRequest(boolean flag){
        mHasFriendRequest = flag;
    }
    
    public boolean isLoadedRecord(int uid) {
        int meUid = (int)WidgetApp.getInstance().getApiCore().getLoginApi().getTokenInfo().uid;
        return ChatRecordHelper.getInstance().isLoadedRecord(uid, meUid);
    }
    
    /**
     * Recomputes labels so relative ones age with the clock. For example, a "HH:mm" label from
     * yesterday becomes "yesterday".
     */
    public void updateAllRecordListTimeString() {
        for (RecordListInfo info : mHisList) {
            info.timeString = getTimeOnlyDay(info.time);
        }
        EventBus.getDefault().post(new ShowEvent(ShowEvent.B_CHAT_LIST_CHANGED, null));
    }

    public void registerAdapter(ChatAdapter adapter, int uid) {
        mAdapterByUid.put(uid, adapter);
    }
    
    public void unregisterAdapter(int uid) {
        mAdapterByUid.remove(uid);
    }

    /**
     * With no record yet, the open state is parked in mReadingByUid so setHisRecord can pick it up
     * when the record is created.
     */
    public void registerReading(int uid) {
        RecordListInfo info = mHisRecordByUid.get(uid);
        if (info == null) {
            mReadingByUid.put(uid, true);
        } else {
            info.read = 2;
        }
        mUnreadByUid.remove(uid);
    }
    
    /**
     * Clears the open state back to read 0, or drops the parked flag when there is no record.
     */
    public void unregisterReading(int uid) {
        RecordListInfo info = mHisRecordByUid.get(uid);
        if (info != null) {
            info.read = 0;
        } else {
            mReadingByUid.remove(uid);
        }
        EventBus.getDefault().post(new ShowEvent(ShowEvent.B_CHAT_LIST_VALIDATE, uid));
    }
    
    /**
     * The stored record is deleted even when no entry is held in memory.
     */
    public void removeRecordList(int uid) {
        RecordListInfo info = mHisRecordByUid.get(uid);
        if (info != null) {
            synchronized (mHisList) {
                mHisList.remove(info);
            }
            mUnreadByUid.remove(info.uid);
            mHisRecordByUid.remove(info.uid);
            EventBus.getDefault().post(new ShowEvent(ShowEvent.B_FRIEND_REQUEST_CHANGE, uid));
        }

        ChatRecordHelper recordHelper = ChatRecordHelper.getInstance();
        recordHelper.delRecordList(uid);
        recordHelper.commitDelRecord();
    }
    
    /**
     * The message is queued before the send task is scheduled, so a task that is already running
     * still picks it up.
     */
    public void sendMsg(ChatInfo msgInfo) {
        long curTime = System.currentTimeMillis();
        msgInfo.msgId = System.currentTimeMillis();
        
        mSendList.add(msgInfo);
        if (!mSendMsgTask.isRunning()) {
            TaskManager.getInstance().addTask(mSendMsgTask);
        }
        addMsg(msgInfo, false);
    }
    
    /**
     * Drains the whole send queue. If the IM API is not yet available, messages stay queued until
     * the next run.
     */
    public void doSend() {
        if (im == null) {
            im = WidgetApp.getInstance().getApiCore().getImApi();
        }
        
        if (im == null) {
            return;
        }
        
        while (true) {
            synchronized (mSendList) {
                if (mSendList.isEmpty()) {
                    break;
                }
            }
            ChatInfo msgInfo = mSendList.poll();
            im.sendTextMessage(msgInfo.uid, msgInfo.msgId, msgInfo.content);
        }
    }
    
    /**
     * Only ever moves the last labelled time forward. -1 stands for no time yet.
     */
    public void setLastTime(int uid, long time) {
        long curTime = mLastTimeByUid.get(uid, -1L);
        if (curTime < time) {
            mLastTimeByUid.put(uid, time);
        }
    }
    
    public List<RecordListInfo> getHisRecordList() {
        return mHisList;
    }
    
    public void receiveMsg(ChatInfo msgInfo) {
        addMsg(msgInfo, false);
        
        if(IntentHelper.isApplicationBroughtToBackground(AppApplication.getContext())){
            NotificationListener lis = NotificationListener.getInstance();
            if(lis == null){
                LogUtil.d(TAG, "fuck NotificationListener is null");
            }else{
                lis.showMsg(msgInfo);
            }
        }
    }
    
    public boolean isChatUnread() {
        return mUnreadByUid.size() != 0;
    }
    
    public boolean hasFriendRequest(){
        return mHasFriendRequest;
    }

    public boolean loadMsg(ChatInfo msgInfo) {        
        return addMsg(msgInfo, true);
    }

    /**
     * Adds an entry only for a uid with none yet. It is put at the front with no unread flag or
     * events.
     */
    public void loadHisRecord(int uid, long time, long recordTime, String msg) {
        synchronized (mHisRecordByUid) {
            RecordListInfo recordInfo = mHisRecordByUid.get(uid);
            if (recordInfo == null) {
                RecordListInfo info = new RecordListInfo();
                info.uid = uid;
                info.msg = msg;
                info.time = time;
                info.recordTime = recordTime;
                UserInfo userInfo = IMMsgManager.getInstance().getUserInfoByUid(uid);
                if (userInfo != null) {
                    info.name = userInfo.getNick();
                }
                mHisRecordByUid.put(uid, info);
                mHisList.add(0, info);
            }
        }
    }
    
    public boolean isNewMsg(){
        if(mHasFriendRequest || isChatUnread())
            return true;
        else
            return false;
    }
    
    /**
     * Moves the uid's history entry to the front of mHisList, creating it if needed. A new entry
     * starts as read 2 if its chat was opened before any record existed; otherwise it is marked
     * unread. An existing entry turns unread only from read 0, so an open chat (2) stays as it is.
     */
    public void setHisRecord(ChatInfo info, long time, long recordTime) {
        int uid = info.uid;
        RecordListInfo recordInfo = mHisRecordByUid.get(uid);
        if (recordInfo == null) {
            recordInfo = new RecordListInfo();
            mHisRecordByUid.put(uid, recordInfo);
            mHisList.add(0, recordInfo);
            recordInfo.uid = uid;
            UserInfo userInfo = IMMsgManager.getInstance().getUserInfoByUid(uid);
            if (userInfo != null) {
                recordInfo.name = userInfo.getNick();
            }
            if (mReadingByUid.indexOfKey(uid) >= 0) {
                recordInfo.read = 2;
                mReadingByUid.remove(uid);
            } else {
                recordInfo.read = 1;
                mUnreadByUid.put(recordInfo.uid, true);
                EventBus.getDefault().post(new ShowEvent(ShowEvent.B_CHAT_COME, null));
            }
        } else {
            mHisList.remove(recordInfo);
            mHisList.add(0, recordInfo);
            if (recordInfo.read == 0) {
                recordInfo.read = 1;
                mUnreadByUid.put(recordInfo.uid, true);
                EventBus.getDefault().post(new ShowEvent(ShowEvent.B_CHAT_COME, null));
            }
        }
        recordInfo.msg = info.content;
        recordInfo.time = time;
        recordInfo.timeString = getTimeOnlyDay(time);
        recordInfo.recordTime = recordTime;
        ChatRecordHelper.getInstance().saveChatList(recordInfo);
        if (!mSaveChatListTask.isRunning()) {
            TaskManager.getInstance().addTask(mSaveChatListTask);
        }
        EventBus.getDefault().post(new ShowEvent(ShowEvent.B_CHAT_LIST_CHANGED, null));
    }
    
    public void sortChaList() {
        synchronized (mHisList) {
            Collections.sort(mHisList);
        }
    }
    
    /**
     * Keeps at most MAX_MSG_LENGTH (50) messages per uid. Live messages go on the tail and push
     * out the oldest; history loads go on the head and are refused once the list is full. A false
     * return tells the loader to stop.
     */
    private boolean addMsg(ChatInfo msgInfo, boolean isLoadFromHis) {
        final int uid = msgInfo.uid;

        LinkedList<ChatInfo> list = getChatListByUid(uid);
        if (list.size() >= MAX_MSG_LENGTH) {
            if (isLoadFromHis) {
                return false;
            } else {
                list.poll();
            }            
        } 
        
        if (!isLoadFromHis) {
            list.offer(msgInfo);
        } else {
            list.addFirst(msgInfo);
        }
        
        long curTime = System.currentTimeMillis();
        if (!isLoadFromHis) {
            long lastTime = mLastTimeByUid.get(uid, -1L);
            // The history entry always gets the real arrival time, even when no label is shown.
            long hisTime = curTime;
            // A time label is attached only when at least MIN_INTERVAL (10 minutes) has passed
            // since the last labelled message. For example, messages at 12:00, 12:04 and 12:11 get
            // labels on the first and third only.
            if (curTime - lastTime >= MIN_INTERVAL) {
                msgInfo.time = getTimeWithHourMinute(curTime);
                lastTime = curTime;
                mLastTimeByUid.put(uid, curTime);
            } else {
                // Zero is passed to saveMsg to mean this message carries no time label. lastTime
                // still holds the last labelled time and becomes the record time.
                curTime = 0;
            }
            setHisRecord(msgInfo, hisTime, lastTime);
            ChatRecordHelper.getInstance().saveMsg(msgInfo, curTime);
            if (!mTask.isRunning()) {
                TaskManager.getInstance().addTask(mTask);
            }
        }

        if (!isLoadFromHis) {
            ChatAdapter adapter = mAdapterByUid.get(uid);
            if (adapter != null) {
                adapter.notifyChange();
            }
        }
        return true;
    }
    
    public String getTimeWithHourMinute(long time) {
        return getTime(time, false);
    }
    
    public String getTimeOnlyDay(long time) {
        return getTime(time, true);
    }
    
    /**
     * Today gives "HH:mm". Otherwise r is how far the time lies before today's midnight. For
     * example, yesterday at 23:00 gives r of one hour, which is "yesterday", with " 23:00" unless
     * isOnlyDay. An r of up to one week uses the weekday name, and anything older uses the full
     * date.
     */
    private String getTime(long time, boolean isOnlyDay) {
        mTodayDate.setTime(System.currentTimeMillis());
        mDate.setTime(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDate);
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so this indexes weeks from 0 to 6.
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int y1 = calendar.get(Calendar.YEAR);
        int m1 = calendar.get(Calendar.MONTH);
        int d1 = calendar.get(Calendar.DAY_OF_MONTH);
        
        calendar.setTime(mTodayDate);
        int y2 = calendar.get(Calendar.YEAR);
        int m2 = calendar.get(Calendar.MONTH);
        int d2 = calendar.get(Calendar.DAY_OF_MONTH);
        long r = -1;
        if (y1 == y2 && m1 == m2 && d1 == d2) {
            return mTodayFormat.format(mDate);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            long milliseconds = calendar.getTimeInMillis();
            r = milliseconds - time;
            StringBuffer sb = new StringBuffer();
            if (r > 0) {
                if (r <= ONE_DAY_TIME) {
                    return isOnlyDay ? yesterdayString : sb.append(yesterdayString).append(' ')
                            .append(mTodayFormat.format(mDate)).toString();
                } else if (r <= ONE_WEEK_TIME) {
                    return isOnlyDay ? weeks[day]
                            : sb.append(weeks[day]).append(' ').append(mTodayFormat.format(mDate)).toString();
                }
            }
            return isOnlyDay ? mDayOnlyFormat.format(mDate) : mDateFormat.format(mDate);
        }
    }

    public void clear() {
        mChatListByUid.clear();
        mAdapterByUid.clear();
        mLastTimeByUid.clear();
        mHisRecordByUid.clear();
        mHisList.clear();
        mUnreadByUid.clear();
        mReadingByUid.clear();
    }
    
    /**
     * Drops only adapters and cached messages. History entries and last times are kept, unlike
     * clear.
     */
    public void gc() {
        mAdapterByUid.clear();
        mChatListByUid.clear();
    }
}
