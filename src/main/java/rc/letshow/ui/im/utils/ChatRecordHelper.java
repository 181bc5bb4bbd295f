/*
 * Stores instant-message chats in the app's private files directory in two formats and reads them
 * back into ChatMsgHelper. Each conversation has an append-only file of variable-length records,
 * each followed by its 2-byte length, so loadMsg can walk it from newest to oldest; saveMsg queues
 * messages that saveCommit later appends. A per-user history file holds 120-byte slots, one per
 * contact; saveChatList plus saveCommitRecordList fill them, delRecordList plus commitDelRecord
 * zero them, and loadRecordList reads them. Two read-write locks keep readers off a file while it
 * is written, and createInstance must run before getInstance returns non-null.
 */
package rc.letshow.ui.im.utils;

import android.content.Context;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import rc.letshow.AppApplication;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.base64.Base64;
import rc.letshow.common.task.Task;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.ui.im.model.RecordListInfo;

public final class ChatRecordHelper{

    private static final String TAG = ChatRecordHelper.class.getSimpleName();
    /**
     * Set while saveCommit drains the queue, so a second call made meanwhile returns at once
     * instead of writing the same files.
     */
    private volatile boolean mIsSaving;
    private Context mAppContext;
    /**
     * Filled in step with mTimeList under the mChatMsgList monitor, so the n-th message polled
     * always pairs with the n-th timestamp.
     */
    private LinkedList<ChatInfo> mChatMsgList;
    private LinkedList<Long> mTimeList;
    /**
     * Keys have the form "meUid-otherUid" and mark conversations whose file has already been read
     * into memory.
     */
    private Map<String,Boolean> mLoadedUid;
    private static ChatRecordHelper mInstance;

    /**
     * These two guard the per-conversation files; the mHis pair below guards the history file, so
     * work on one kind does not block the other.
     */
    private Lock mReadLock;
    private Lock mWriteLock;

    private Lock mHisReadLock;
    private Lock mHisWriteLock;

    /**
     * Size of one history slot: 4-byte uid, 8-byte time, 8-byte record time, 1-byte length and up
     * to 99 message bytes, 4+8+8+1+99 = 120.
     */
    private static final int ONE_SENTENCE = 120;
    private LinkedList<RecordListInfo> mHisRecordList;
    private LinkedList<Integer> mDelRecordList;
    private File mDir;
    /**
     * Runs doDel through TaskManager when commitDelRecord queues it.
     */
    private Task mDelRecordTask = new Task() {
        @Override
        protected void doTask() {
            doDel();
        }
    };

    private ChatRecordHelper(){
        mAppContext = AppApplication.getContext();
        mChatMsgList = new LinkedList<ChatInfo>();
        mTimeList = new LinkedList<Long>();
        mLoadedUid = new HashMap<String,Boolean>();
        mHisRecordList = new LinkedList<RecordListInfo>();
        mDelRecordList = new LinkedList<Integer>();
        mDir = mAppContext.getFilesDir();
        ReadWriteLock rwLock = new ReentrantReadWriteLock();
        mReadLock = rwLock.readLock();
        mWriteLock = rwLock.writeLock();
        ReadWriteLock hisRwLock = new ReentrantReadWriteLock();
        mHisReadLock = hisRwLock.readLock();
        mHisWriteLock = hisRwLock.writeLock();
    }

    public static void createInstance(){
        // Replaces any earlier instance, dropping its queued messages and loaded-conversation
        // marks.
        mInstance = new ChatRecordHelper();
    }

    public static ChatRecordHelper getInstance(){
        return mInstance;
    }

    /**
     * Reads the conversation file for meUid and otherUid from the end, hands each older record to
     * ChatMsgHelper.loadMsg, and always posts B_LOAD_CHAT_HIS_OVER for otherUid when done.
     */
    public void loadMsg(int meUid,int otherUid){
        String recordKey = new StringBuffer().append(meUid).append('-').append(otherUid).toString();
        // Already loaded: only refresh the hour-minute strings of messages in memory, without
        // touching the file.
        if(mLoadedUid.containsKey(recordKey)){
            checkChatInfoTimes(otherUid);
            return;
        }
        String fileName = getFileName(meUid,otherUid);
        LogUtil.d(TAG, "fileName: %s", fileName);
        File file = new File(mDir,fileName);
        RandomAccessFile randomFile = null;
        if(!file.exists()){
            // A missing file still posts the completion event so listeners stop waiting, but is
            // not marked loaded, so a later call looks again.
            EventBus.getDefault().post(new ShowEvent(ShowEvent.B_LOAD_CHAT_HIS_OVER,otherUid));
            return;
        }
        byte[] bufs = new byte[1024];
        byte[] length = new byte[2];
        long lastTime = -1;
        try {
            mReadLock.lock();
            randomFile = new RandomAccessFile(file, "r");
            long len = randomFile.length();
            if (len <= 0) {
                // The finally block still unlocks and posts the event; the key is not stored, so
                // an empty file is checked again next time.
                return;
            } else {
                // Records already held in memory for this contact are the newest ones in the file,
                // so the first num records found from the end are skipped.
                int num = ChatMsgHelper.getInstance().getChatListByUid(otherUid).size();
                int pos = 0;
                long bPos;
                // records are read backwards: each one ends with its 2-byte length
                while (true) {
                    if (len < 2) {
                        break;
                    }
                    bPos = len - 2;
                    len = bPos;
                    randomFile.seek(len);
                    int len1 = randomFile.read(length, 0, length.length);
                    if(len1 < 0){
                        break;
                    }
                    // Little-endian length of the record in front of these two bytes; zero or less
                    // stops the walk.
                    int l = toInt(length);
                    if (l <= 0) {
                        break;
                    }
                    if (bufs.length < l) {
                        bufs = new byte[l];
                    }
                    // len now points at the record's first byte, for example 14 - 2 - 12 = 0 for a
                    // single record with an 8-byte time and a 2-byte message.
                    len = len - l;
                    if (pos < num) {
                        ++pos;
                        continue;
                    }
                    randomFile.seek(len);
                    randomFile.read(bufs, 0, l);

                    int curPos = 0;
                    // First byte is the time length written by write, 0 or 8; with 8 the time sits
                    // at bytes 1 to 8 and the type at byte 9.
                    int templ = bufs[curPos++];
                    long time = 0;
                    if(templ > 0){
                        time = bytesToLong(bufs,curPos,templ);
                        curPos += templ;
                    }
                    int type = bufs[curPos++];
                    // The message is the rest of the record, decoded with the platform default
                    // charset, as write encoded it.
                    String msg = new String(bufs, curPos, l - curPos);
                    ChatInfo chatInfo = new ChatInfo();
                    chatInfo.uid = otherUid;
                    chatInfo.type = type;
                    chatInfo.content = msg;
                    if (time > 0) {
                        chatInfo.time = ChatMsgHelper.getInstance().getTimeWithHourMinute(time);
                        chatInfo.timeMillis = time;
                        lastTime = time;
                    }
                    // ChatMsgHelper decides when enough history is loaded; false ends the walk and
                    // the conversation is still marked loaded.
                    if(!ChatMsgHelper.getInstance().loadMsg(chatInfo)){
                        break;
                    }
                }
                mLoadedUid.put(recordKey, true);
            }
        } catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        } finally{
            mReadLock.unlock();
            EventBus.getDefault().post(new ShowEvent(ShowEvent.B_LOAD_CHAT_HIS_OVER,otherUid));
            // lastTime ends as the time of the oldest timed record that was read.
            if(lastTime > 0)
                ChatMsgHelper.getInstance().setLastTime(otherUid,lastTime);
            if(randomFile != null){
                try{
                    randomFile.close();
                }
                catch(IOException e){

                }
            }
        }
    }

    /**
     * Rewrites the hour-minute string of each timed message from newest to oldest, stopping at the
     * first one that is already current, since older ones are taken to be current too.
     */
    public void checkChatInfoTimes(int uid){
        ChatMsgHelper chatMsgHelper = ChatMsgHelper.getInstance();
        LinkedList<ChatInfo> chatInfos = chatMsgHelper.getChatListByUid(uid);
        if(chatInfos == null)
            return;
        String time;
        synchronized (chatInfos){
            for(int i = chatMsgHelper.getChatListByUid(uid).size()-1;i >= 0;--i) {
                // Guards against indexes past the list's current size.
                if(i >= chatInfos.size())
                    continue;
                ChatInfo chatInfo = chatInfos.get(i);
                if (chatInfo.timeMillis == 0)
                    continue;
                time = chatMsgHelper.getTimeWithHourMinute(chatInfo.timeMillis);
                if (time.equals(chatInfo.time)) {
                    break;
                }
                chatInfo.time = time;
            }
        }
    }

    /**
     * Queues a message in memory only; nothing reaches disk until saveCommit runs.
     */
    public void saveMsg(ChatInfo chatInfo,long timeMillis){

        synchronized (mChatMsgList){
            mTimeList.offer(timeMillis);
            mChatMsgList.offer(chatInfo);
        }
    }

    public void saveChatList(RecordListInfo recordListInfo){
        synchronized (mHisRecordList){
            mHisRecordList.offer(recordListInfo);
        }
    }

    public void delRecordList(int uid){
        synchronized (mDelRecordList){
            mDelRecordList.add(uid);
        }
    }

    /**
     * Note the argument order: the key is built as meUid-uid, the same form loadMsg stores.
     */
    public boolean isLoadedRecord(int uid,int meUid){
        StringBuffer recordKey = new StringBuffer();
        recordKey.append(meUid).append('-').append(uid);
        return mLoadedUid.containsKey(recordKey.toString());
    }

    public void commitDelRecord(){
        // A task that is still running is not queued again; uids added meanwhile are picked up by
        // its loop, which drains the list until empty.
        if(!mDelRecordTask.isRunning()){
            TaskManager.getInstance().addTask(mDelRecordTask);
        }
    }

    /**
     * Takes each queued uid and zeroes the first slot in the history file that carries it; uids
     * with no slot are dropped.
     */
    public void doDel(){
        int meUid = (int)WidgetApp.getInstance().getApiCore().getLoginApi().getTokenInfo().uid;
        File file;
        String fileName;
        fileName = Base64.encode(new StringBuilder().append(meUid).append(".his").toString());
        file = new File(mDir, fileName);
        RandomAccessFile randomFile = null;
        byte[] uid = new byte[4];
        try{
            mHisWriteLock.lock();
            randomFile = new RandomAccessFile(file, "rw");
            // Read once, since deletion only overwrites bytes and never grows the file.
            long len = randomFile.length();
            int pos = 0;
            int delUid;
            boolean isFind;
            while(true){
                synchronized (mDelRecordList){
                    if(mDelRecordList.isEmpty())
                        break;
                    delUid = mDelRecordList.poll();
                    isFind = false;
                }
                pos = 0;
                // Slots start at multiples of 120, so only their first four bytes are compared.
                while(pos < len){
                    randomFile.seek(pos);
                    randomFile.read(uid,0,uid.length);
                    int tempUid = toInt(uid);
                    if(tempUid == delUid){
                        isFind = true;
                        break;
                    }
                    pos += ONE_SENTENCE;
                }
                if(!isFind)
                    continue;
                // a zero uid marks the record as deleted
                randomFile.seek(pos);
                byte[] zero = new byte[4];
                Arrays.fill(zero, (byte)0);
                randomFile.write(zero);
                LogUtil.d(TAG,"mDelRecordList:%d",delUid);
            }
        }
        catch (Exception e){
        }finally {
            mHisWriteLock.unlock();
            if(randomFile != null){
                try {
                    randomFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads every live slot of the history file into ChatMsgHelper, then asks it to sort its list.
     */
    public void loadRecordList(){
        int meUid = (int)WidgetApp.getInstance().getApiCore().getLoginApi().getTokenInfo().uid;
        String fileName = Base64.encode(new StringBuilder().append(meUid).append(".his").toString());
        File file = new File(mDir,fileName);
        if(!file.exists()){
            return;
        }


        FileInputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            mHisReadLock.lock();
            inputStream = new FileInputStream(file);
            bufferedInputStream = new BufferedInputStream(inputStream);
            byte[] bufs = new byte[100];
            while(bufferedInputStream.available() > 0){
                bufferedInputStream.read(bufs,0,4);
                int otherUid = toInt(bufs,0,4);
                if(otherUid == 0){
                    // A zeroed slot is skipped whole: 4 bytes read plus 116 skipped makes 120.
                    bufferedInputStream.skip(116);
                    continue;
                }
                bufferedInputStream.read(bufs,0,8);
                long timeMillis = bytesToLong(bufs,0,8);
                bufferedInputStream.read(bufs,0,8);
                long recordTime = bytesToLong(bufs,0,8);
                bufferedInputStream.read(bufs,0,1);
                // Lengths are stored as at most 99, so the signed byte stays positive.
                int length = bufs[0];
                bufferedInputStream.read(bufs,0,length);
                String msg = new String(bufs,0,length);
                ChatMsgHelper.getInstance().loadHisRecord(otherUid,timeMillis,recordTime,msg);

                if(bufferedInputStream.available() > 0){
                    // 4+8+8+1+length bytes read plus 99-length skipped lands on the next 120-byte
                    // boundary.
                    bufferedInputStream.skip(99 - length);
                }
                else{
                    break;
                }
            }

        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            mHisReadLock.unlock();
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if(bufferedInputStream != null){
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        ChatMsgHelper.getInstance().sortChaList();
    }

    /**
     * Writes each queued RecordListInfo into the history file, overwriting the contact's existing
     * slot or adding a new one.
     */
    public void saveCommitRecordList(){
        int meUid = (int)WidgetApp.getInstance().getApiCore().getLoginApi().getTokenInfo().uid;
        File file;
        String fileName;
        fileName = Base64.encode(new StringBuilder().append(meUid).append(".his").toString());
        file = new File(mDir, fileName);


        RandomAccessFile randomFile = null;
        int curPos = 0;
        byte[] uid = new byte[4];
        try{
            mHisWriteLock.lock();
            randomFile = new RandomAccessFile(file, "rw");
            long len = randomFile.length();
            while(true){
                RecordListInfo recordListInfo;
                synchronized (mHisRecordList){
                    if(mHisRecordList.isEmpty())
                        break;
                    recordListInfo = mHisRecordList.poll();
                }
                int otherUid = recordListInfo.uid;
                int freePos = -1;
                // the file may have grown with the previous record, so search it all again
                curPos = 0;
                len = randomFile.length();
                // Ends at the matching slot if one exists, otherwise at the first multiple of 120
                // not below the file length.
                while(curPos < len){
                    randomFile.seek(curPos);
                    randomFile.read(uid,0,uid.length);
                    int tempUid = toInt(uid);
                    if(tempUid == otherUid){
                        freePos = -1;
                        break;
                    }else if(tempUid == 0){
                        freePos = curPos;
                    }
                    curPos += ONE_SENTENCE;
                }
                if(freePos > 0){
                    // Both branches seek curPos, so a new contact goes past the last slot.
                    // Example: a first record with a 5-byte message writes 4+8+8+1+5 = 26 bytes;
                    // the next new uid scans 0, moves curPos to 120 and writes there, keeping
                    // slots 120-byte aligned.
                    randomFile.seek(curPos);
                }else{
                    randomFile.seek(curPos);
                }
                byte[] uidBytes = toByteArray(otherUid,4);
                randomFile.write(uidBytes);
                byte[] time = longToBytes(recordListInfo.time);
                randomFile.write(time);
                byte[] recordTime = longToBytes(recordListInfo.recordTime);
                randomFile.write(recordTime);

                String msg = recordListInfo.msg;
                StringBuffer stringBuffer = new StringBuffer(msg);
                // Message text containing pictures is replaced by the rewritten text in
                // stringBuffer, and that is what gets stored.
                boolean hasPic = TextUtils.getInstance().createViewIfContainPic(recordListInfo.msg, null, stringBuffer);
                if(hasPic){
                    recordListInfo.msg = stringBuffer.toString();
                }

                byte[] msgBytes = recordListInfo.msg.getBytes();
                int l = 0;
                // Capped at 99 bytes so the slot never exceeds 120; when an existing slot is
                // overwritten with a shorter message, the old tail stays, but loadRecordList reads
                // only the stored length.
                if(msgBytes.length > 99) {
                    l = 99;
                }
                else{
                    l = msgBytes.length;
                }

                randomFile.writeByte(l);
                randomFile.write(msgBytes, 0, l);
            }
        }
        catch (Exception e){
        }finally {
            mHisWriteLock.unlock();
            if(randomFile != null){
                try {
                    randomFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Drains the message queue, appending each message to its conversation file; a stream is
     * reopened only when the contact changes from the previous message.
     */
    public void saveCommit(){
        if(mIsSaving)
            return;
        long time;
        ChatInfo chatInfo;
        int meUid = (int)WidgetApp.getInstance().getApiCore().getLoginApi().getTokenInfo().uid;
        mIsSaving = true;
        FileOutputStream fileOutputStream = null;
        try {
            mWriteLock.lock();
            File file = null;
            int mark = meUid;
            int preOtherUid = 0;
            while(true){
                synchronized (mChatMsgList){
                    if(mChatMsgList.isEmpty())
                        break;
                    chatInfo = mChatMsgList.poll();
                    time = mTimeList.poll();
                }
                try {
                    // preOtherUid starts at 0, so the first message opens a file; alternating
                    // contacts reopen streams each time.
                    if(chatInfo.uid != preOtherUid){
                        preOtherUid = chatInfo.uid;
                        String fileName = getFileName(mark,preOtherUid);
                        file = new File(mDir,fileName);
                        if(!file.exists()){
                            file.createNewFile();
                        }
                        if(fileOutputStream != null){
                            fileOutputStream.close();
                        }
                        // Opened in append mode, so the file stays a sequence of records that
                        // loadMsg can walk backwards.
                        fileOutputStream =  new FileOutputStream(file,true);
                    }
                    write(time,chatInfo,fileOutputStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }finally {
            mWriteLock.unlock();
            if(fileOutputStream != null){
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mIsSaving = false;
        }
    }

    /**
     * Writes one record: time length byte, optional 8-byte big-endian time, type byte, message
     * bytes, then a 2-byte little-endian length of everything before it.
     */
    private void write(long time,ChatInfo chatInfo,FileOutputStream fileOutputStream) throws IOException{

        byte[] timeBys = null;
        if(time > 0){
            timeBys = longToBytes(time);
        }
        byte[] msgbys = chatInfo.content.getBytes();

        byte tLen = time<=0?0:(byte)timeBys.length;
        // Counts the two single bytes plus time and message, for example 2 + 8 + 1 + 1 = 12 for a
        // 2-byte message with a time.
        byte[] length = toByteArray(msgbys.length + tLen + 1 + 1,2);

        fileOutputStream.write(new byte[]{tLen});
        if(tLen > 0)
            fileOutputStream.write(timeBys);
        fileOutputStream.write(new byte[]{(byte)chatInfo.type});
        fileOutputStream.write(msgbys,0,msgbys.length);
        fileOutputStream.write(length,0,2);
    }

    /**
     * Base64 of "meUid_otherUid"; note the key in mLoadedUid uses '-' instead.
     */
    public String getFileName(int meUid,int otherUid){
        StringBuffer fileName = new StringBuffer();
        fileName.append(meUid);
        fileName.append('_');
        fileName.append(otherUid);
        return Base64.encode(fileName.toString());
    }

    public static byte[] longToBytes(long x) {
        // ByteBuffer defaults to big-endian, so the most significant byte comes first.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(0, x);
        return buffer.array();
    }

    public static long bytesToLong(byte[] bytes, int pos, int len) {
        // Callers pass len 8; fewer bytes would leave getLong short of data after flip.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(bytes,pos,len);
        buffer.flip();//need flip
        return buffer.getLong();
    }

    /**
     * Little-endian: for example 300 with iArrayLen 2 gives {0x2C, 0x01}; at most four bytes are
     * filled and higher bytes stay zero.
     */
    public static byte[] toByteArray(int iSource, int iArrayLen) {
        byte[] bLocalArr = new byte[iArrayLen];
        for( int i = 0; (i < 4) && (i < iArrayLen); i++) {
            bLocalArr[i] = (byte)( iSource>>8*i & 0xFF );
        }
        return bLocalArr;
    }

    public static int toInt(byte[] bRefArr){
        return toInt(bRefArr,0,bRefArr.length);
    }

    /**
     * Reverses toByteArray, for example {0x2C, 0x01} gives 44 + 256 = 300; the shift uses the
     * absolute index i, so the result matches only when pos is 0, as in every call here.
     */
    public static int toInt(byte[] bRefArr,int pos,int len) {
        int iOutcome = 0;
        len += pos;
        for( int i = pos ;i < len; i ++) {
            byte bLoop = bRefArr[i];
            iOutcome+= (bLoop & 0xFF) << (8 * i);
        }
        return iOutcome;
    }

    /**
     * Leaves mDelRecordList untouched, so deletions already queued still run.
     */
    public void clear(){
        mLoadedUid.clear();
        mChatMsgList.clear();
        mHisRecordList.clear();
        mTimeList.clear();
    }
}
