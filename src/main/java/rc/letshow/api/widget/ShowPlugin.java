/*
 * Receives gift-protocol replies (R-prefixed) and broadcasts (B-prefixed) through the IGiftProtoCB
 * callbacks, keeps the shared ShowDataInfo (singer, guards, gift packet) and the user's coin and
 * follow counts up to date, and reposts results on the default EventBus as EventData or ShowEvent
 * objects. Startup is a small state machine: init sends PInitUser and re-sends it every two
 * seconds while _state is still STATE_UNKNOW. The first RInitEnv or RInitUser reply moves _state
 * on, and RInitUser then sends the follow-up requests. The Handler is bound to the Looper of the
 * constructing thread, so the retry runnable runs there.
 */
package rc.letshow.api.widget;

import android.os.Handler;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.cores.GiftProtoApi;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.interfaces.IGiftProtoCB;
import rc.letshow.api.model.GuardInfo;
import rc.letshow.api.model.MountInfo;
import rc.letshow.api.model.Singer;
import rc.letshow.api.model.gift.FlowerBdCastItem;
import rc.letshow.api.model.gift.GiftBdCastItem;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.api.model.gift.SendGiftUser;
import rc.letshow.api.model.gift.ShowDataInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.gift.GiftManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.util.ExceptionLogUtil;

public class ShowPlugin implements IGiftProtoCB {
    public static final String TAG = "ShowPlugin";
    /**
     * Default EventBus; every result below is posted here, wrapped in EventData or ShowEvent
     * depending on which helper is used.
     */
    EventBus bus = EventBus.getDefault();
    /**
     * Captured once at construction; reads and writes below use this reference, except
     * RGetGiftPacket, which writes through appData.getShowData().
     */
    private ShowDataInfo showData = AppData.getInstance().getShowData();
    protected AppData appData = AppData.getInstance();
    public GiftProtoApi protoApi = null;
    private int _toolVersion = 0;
    /**
     * Milliseconds between PInitUser re-sends while _state stays STATE_UNKNOW.
     */
    private int DELAY_CHECK_TIME = 2000;
    /**
     * Counts re-sends made by _initEnvRunnable; only unInit clears it, so calling init again
     * without unInit continues from the previous count.
     */
    private int mReTryCount = 0;

    public static final int STATE_UNKNOW = 0;
    public static final int STATE_INIT_ENV = 1;
    public static final int STATE_INIT_USER = 2;

    /**
     * Bound to the Looper of the thread that builds the plugin, so _initEnvRunnable runs on that
     * thread.
     */
    private Handler mHandler = new Handler();
    private int _state = STATE_UNKNOW;

    // Retries initialization until the environment responds, giving up after 30 attempts
    private Runnable _initEnvRunnable = new Runnable() {
        @Override
        public void run() {
            // A reply that has moved _state off UNKNOW ends the chain here, even if this runnable
            // was already queued.
            if (_state == STATE_UNKNOW) {
                mReTryCount++;
                // The count starts at zero, so re-sends happen on counts 1 through 29, about every
                // 2 s; roughly a minute after init the loop logs and stops rescheduling.
                if (mReTryCount < 30)
                    initEnv();
                else
                    LogUtil.e(TAG, "initEnv maybe error!");
            }
        }
    };

    public ShowPlugin(ClientApi aApi) {
        protoApi = new GiftProtoApi(aApi, 6);
    }

    public void init(int aMaster) {
        LogUtil.d(TAG, "init,state:%d", _state);
        // Resetting to UNKNOW re-arms RInitEnv and the retry loop; until RGetSingerInfo replaces
        // it, the Singer holds only the master uid.
        _state = STATE_UNKNOW;
        showData.singer = new Singer();
        showData.singer.uid = aMaster;
        initEnv();
    }

    public void unInit() {
        mReTryCount = 0;
        // Removes only a queued retry; _state is left as it is, so a reply that arrives afterwards
        // is still processed.
        mHandler.removeCallbacks(_initEnvRunnable);
    }

    protected void initEnv() {
        protoApi.PInitUser();
        // Each call queues another check, and the runnable calls initEnv again, which forms the
        // retry chain until _state changes or the count runs out.
        mHandler.postDelayed(_initEnvRunnable, DELAY_CHECK_TIME);                       //推迟2000毫秒执行
    }

    public boolean isFollowSinger(){
        // Reads the flag that updateFollow sets; showData.singer must already exist, which init
        // ensures.
        return showData.singer.isFllow;
    }

    public void BFansRank(JSONObject aData) {

    }

    public void BVipChair(JSONObject aData) {

    }

    @Override
    public void BSingerLevelUp(JSONObject aData) {

    }

    @Override
    public void RSendGift(JSONObject aData) {
        try {
            LogUtil.d(TAG, "RSendGift:%s", aData.toString());
            // A missing result throws into the catch, and so does a successful reply that lacks id
            // or num, so no R_SEND_GIFT event is posted.
            int result = aData.getInt("result");
            int isBuy = 0;
            if (aData.has("buy"))
                isBuy = aData.getInt("buy");
            // The reply's num replaces the stored count instead of being subtracted: item 7 with 5
            // left and reply num 3 becomes 3, and reply num 0 removes it. A nonzero buy flag
            // leaves the packet untouched.
            if (result == 0 && isBuy == 0)          //成功
                updatePacketData(aData.getInt("id"), aData.getInt("num"), false);
            if (result == 0){
                updateCoinBalance(aData);
            }
            // Posted for failures too, with the result code as payload, so listeners must check it
            // for zero.
            dispatchEvent(ShowEvent.R_SEND_GIFT, result);
        } catch (Exception ex) {
            ExceptionLogUtil.logException(ex);
        }
    }

    /**
     * aAdd chooses between adding aNum to the stored count and replacing it, and the item is
     * removed when aNum itself is zero. An id not in the packet is copied from the GiftManager
     * catalogue; ids the catalogue lacks are dropped, but B_PACKET_CHANGE is still posted.
     */
    private void updatePacketData(int aId, int aNum, Boolean aAdd) {
        Boolean bFind = false;
        for (int i = 0; i < showData.getPacketData().size(); i++) {
            PropItemInfo item = showData.getPacketData().get(i);
            if (item.id == aId) {
                if (aAdd)
                    item.num += aNum;
                else
                    item.num = aNum;
                // Removing by index inside the loop skips no element, because the break follows
                // straight away.
                if (aNum == 0)
                    showData.getPacketData().remove(i);
                bFind = true;
                break;
            }
        }
        if (!bFind) {
            PropItemInfo item = GiftManager.getInstance().getGiftItem(aId);
            if (item != null) {
                PropItemInfo newItem = item.cloneObj();
                newItem.canUse = 1;
                newItem.num = aNum;
                newItem.isInPacket = true;
                showData.getPacketData().add(newItem);
            }
        }
        dispatchEvent(ShowEvent.B_PACKET_CHANGE, showData.getPacketData());
    }

    public void RFlowerHandshake(JSONObject aData) {
        LogUtil.d(TAG, "RFlowerHandshake:%s", aData.toString());
        dispatchShowEvent(ShowEvent.R_FLOWER_HANDSHAKE,aData);
    }

    @Override
    public void RGetFlowers(JSONObject aData) {
        LogUtil.d(TAG, "RGetFlowers:%s", aData.toString());
        // Flower counts are not stored here; the raw reply is passed on as B_MY_FLOWER_CHANGE.
        dispatchShowEvent(ShowEvent.B_MY_FLOWER_CHANGE,aData);
    }

    @Override
    public void RSendFlower(JSONObject aData) {
        try {
            LogUtil.d(TAG, "RSendFlower:%s", aData.toString());
            dispatchShowEvent(ShowEvent.R_SEND_FLOWER,aData);
        } catch (Exception ex) {
            ExceptionLogUtil.logException(ex);
        }
    }

    @Override
    public void RGetGiftPacket(JSONObject aData) {
        LogUtil.d(TAG, "RGetGiftPacket:%s", aData.toString());
        // The packet JSON is parsed inside setPacketData; the event carries the list read back
        // through the showData field.
        appData.getShowData().setPacketData(aData);
        dispatchEvent(ShowEvent.B_PACKET_CHANGE, showData.getPacketData());
    }

    @Override
    public void RFollowSinger(JSONObject aData) {
        try {
            LogUtil.d(TAG, "RFollowSinger:%s", aData.toString());
            if (aData.getInt("result") == 0) {                 //成功
                // Adds one to the user's followed count before the singer flag is updated;
                // updateFollow(true, true) marks this as a user action.
                UserInfoManager.getInstance().getMyInfo().setFocus(UserInfoManager.getInstance().getMyInfo().getFocus()+1);
                updateFollow(true, true);
                // Payload is the followed singer's uid.
                dispathShowEvent(2005, showData.singer.uid);
            }
        } catch (Exception ex) {
            ExceptionLogUtil.logException(ex);
        }
    }

    @Override
    public void RUnfollowSinger(JSONObject aData) {
        try {
            LogUtil.d(TAG, "RUnFollowSinger:%s", aData.toString());
            if (aData.getInt("result") == 0) {                 //成功
                // The decrement stops at zero: a count of 0 stays 0 instead of becoming -1.
                UserInfoManager.getInstance().getMyInfo().setFocus(Math.max(UserInfoManager.getInstance().getMyInfo().getFocus()-1, 0));
                updateFollow(false, true);
                dispathShowEvent(2007, showData.singer.uid);
            }
        } catch (Exception ex) {
            ExceptionLogUtil.logException(ex);
        }
    }

    @Override
    public void BFollowSinger(JSONObject aData) {
    }

    @Override
    public void RGetRanking(JSONObject aData) {
        dispatchEvent(ShowEvent.R_GET_RANKING, aData);
    }

    @Override
    public void RInitEnv(JSONObject aData) {
        LogUtil.d(TAG, "RInitEnv:%s", aData.toString());
        // Only the first RInitEnv after init is acted on; later ones, and any that arrive after
        // RInitUser, are ignored.
        if(_state==STATE_UNKNOW){
            _state = STATE_INIT_ENV;
            // A reply has arrived, so the 2 s retry chain is stopped.
            mHandler.removeCallbacks(_initEnvRunnable);
            // Sends PInitUser once more now that the environment reply is in; RInitUser handles
            // the answer.
            protoApi.PInitUser();
            // An embedded SingerInfo fills in the singer without waiting for a separate
            // RGetSingerInfo reply.
            if(aData.has("SingerInfo")){
                try {
                    RGetSingerInfo(aData.getJSONObject("SingerInfo"));
                } catch (JSONException e) {
                    ExceptionLogUtil.logException(e);
                }
            }
        }
    }

    @Override
    public void RInitUser(JSONObject aData) {
        LogUtil.d(TAG, "RInitUser:%s", aData.toString());
        if (aData==null) return;
        // Repeated replies are ignored, so the follow-up requests below go out once per init
        // cycle; init resets _state to UNKNOW.
        if(_state != STATE_INIT_USER) {
            _state = STATE_INIT_USER;
            protoApi.PLogActiveUser();
            protoApi.PGetSingerInfo();
            protoApi.PEnterChannel();
            try{
                if (aData.has("follow"))
                    updateFollow(aData.getBoolean("follow"), false);
                // All optional sections share one try block, so a malformed follow value skips
                // GiftPacket and UserInfo; R_INIT_USER is posted either way.
                if (aData.has("GiftPacket"))
                    RGetGiftPacket(aData.getJSONObject("GiftPacket"));
                if (aData.has("UserInfo"))
                    RGetUserInfo(aData.getJSONObject("UserInfo"));
            }catch(Exception ex){
                ExceptionLogUtil.logException(ex);
            }
            dispatchShowEvent(ShowEvent.R_INIT_USER, null);
        }
    }

    public void RGetUserInfo(JSONObject aData) {
        try {
            LogUtil.d(TAG, "RGetUserInfo:%s", aData.toString());
            // Only the coinBalance field of the user info is used.
            updateCoinBalance(aData);
        } catch (Exception ex) {
            ExceptionLogUtil.logException(ex);
        }
    }

    @Override
    public void RGetVideoSinger(JSONObject aData) {
        LogUtil.d(TAG, "RGetVideoSinger:%s", aData.toString());
        dispatchEvent(ShowEvent.R_GET_VIDEO_SINGER, aData);
    }

    @Override
    public void RGetSingerInfo(JSONObject aData) {
        try {
            LogUtil.d(TAG, "RGetSingerInfo:%s", aData.toString());
            // A fresh Singer replaces the old one, so fields not set here, such as the follow flag
            // and the guard collections, hold whatever a new Singer holds. A missing key throws
            // before the swap, which keeps the previous singer and posts nothing.
            Singer singer = new Singer();
            singer.uid = aData.getInt("uid");
            singer.singerLevel = aData.getInt("singerLevel");
            singer.titleLevel = aData.getInt("titleLevel");
            singer.charm = aData.getInt("charm");
            singer.totalFlower = aData.getInt("flower");
            singer.fansCount = aData.getInt("fansNum");
            singer.experience = aData.getInt("experience");
            singer.experienceLevelUp = aData.getInt("experienceLevelUp");
            singer.currentLevelExperience = aData.getInt("currentLevelExperience");
            showData.singer = singer;
            dispathShowEvent(2029, singer);
        } catch (JSONException ex) {
            ExceptionLogUtil.logException(ex);
        }
    }

    @Override
    public void RLogActiveUser(JSONObject aData) {
        LogUtil.d(TAG, "RLogActiveUser:%s", aData.toString());
        dispatchEvent(ShowEvent.R_LOG_ACTIVE_USER, aData);
    }

    @Override
    public void RGetGuardApplyInfo(JSONObject aData) {
        LogUtil.d(TAG, "RGetGuardApplyInfo:%s", aData.toString());
        dispatchEvent(ShowEvent.R_GET_GUARD_APPLY_INFO, aData);
    }

    @Override
    public void RGetSingerGuard(JSONObject aData) {
        LogUtil.d(TAG, "RGetSingerGuard:%s", aData.toString());
        // optJSONArray returns null when list is missing, and the code then goes straight to the
        // event.
        JSONArray guardsJson = aData.optJSONArray("list");
        if(guardsJson!=null){
            for (int i=0;i<guardsJson.length();i++){
                try {
                    JSONObject json = guardsJson.getJSONObject(i);
                    GuardInfo guard = new GuardInfo(json);
                    // The map overwrites by uid, but the list gains another entry on each call;
                    // entries that fail to parse are skipped silently.
                    showData.singer.guards.put(guard.uid, guard);
                    showData.singer.sortGuardList.add(guard);
                }catch (Exception e){

                }
            }
            // Highest close level first
            Collections.sort(showData.singer.sortGuardList, new Comparator<GuardInfo>() {
                @Override
                public int compare(GuardInfo lhs, GuardInfo rhs) {
                    // Descending order: close levels 3, 7 and 5 sort to 7, 5, 3.
                    return rhs.closeLevel - lhs.closeLevel;
                }
            });
        }
        // Payload is null; listeners read the guards from showData.singer.
        dispatchShowEvent(ShowEvent.R_GET_SINGER_GUARD, null);
    }

    @Override
    public void RGetGuardApplyList(JSONObject aData) {
        LogUtil.d(TAG, "RGetGuardApplyList:%s", aData.toString());
        dispatchEvent(ShowEvent.R_GET_GUARD_APPLY_LIST, aData);
    }

    @Override
    public void RApplySingerGuard(JSONObject aData) {
        LogUtil.d(TAG, "RApplySingerGuard:%s", aData.toString());
        dispatchEvent(ShowEvent.R_APPLY_SINGER_GUARD, aData);
    }

    @Override
    public void RAcceptGuardApply(JSONObject aData) {
        LogUtil.d(TAG, "RAcceptGuardApply:%s", aData.toString());
        // Accepting an application reuses the R_APPLY_SINGER_GUARD id, so listeners receive both
        // replies under the same event id.
        dispatchEvent(ShowEvent.R_APPLY_SINGER_GUARD, aData);
    }

    @Override
    public void RGetFaceBookSharePacket(JSONObject aData){
        LogUtil.d(TAG, "RGetFaceBookSharePacket:%s", aData.toString());
        dispatchEvent(ShowEvent.R_GETF_ACEBOOK_SHARE_PACKET, aData);
    }

    @Override
    public void RGetLuckyDail(JSONObject aData) {
        LogUtil.d(TAG, "RGetLuckyDail:%s", aData.toString());
        dispatchEvent(ShowEvent.R_GET_LUCKYDAIL, aData);
    }

    @Override
    public void RDrawLuckyDail(JSONObject aData) {
        LogUtil.d(TAG, "RDrawLuckyDail:%s", aData.toString());
        dispatchEvent(ShowEvent.R_DRAW_LUCKYDAIL, aData);
    }

    @Override
    public void RGetLuckySinger(JSONObject aData) {
        dispatchEvent(ShowEvent.R_GET_LUCKY_SINGER, aData);
    }

    @Override
    public void RGetEggInfo(JSONObject aData) {
        dispatchEvent(ShowEvent.R_GET_EGGINFO, aData);
    }

    @Override
    public void RSmashEgg(JSONObject aData) {
        dispatchEvent(ShowEvent.R_SMASH_EGG, aData);
    }

    @Override
    public void RRefreshEgg(JSONObject aData) {
        dispatchEvent(ShowEvent.R_REFRESH_EGG, aData);
    }

    @Override
    public void RGetWebSpreadPacket(JSONObject aData) {
        dispatchEvent(ShowEvent.R_GET_WEB_SPREAD_PACKET, aData);
    }

    private void dispatchEvent(int aEventId, Object aObj) {
        // Posts an EventData object; subscribers tell these apart from ShowEvent posts by the
        // event class.
        bus.post(new EventData(aEventId, aObj));
    }

    private void dispatchShowEvent(int aEventId, Object aObj) {
        bus.post(new ShowEvent(aEventId, aObj));
    }
    /**
     * Posts exactly as dispatchShowEvent does; both spellings are in use.
     */
    private void dispathShowEvent(int aEventId, Object aObj){
        bus.post(new ShowEvent(aEventId, aObj));
    }
    @Override
    public void RInitMount(JSONObject aData) {
        // Null replies are dropped without an event.
        if(aData != null)
            dispatchShowEvent(ShowEvent.R_RInitMount,aData);
    }

    @Override
    public void RChooseMount(JSONObject aData) {
        if(aData != null)
        dispatchShowEvent(ShowEvent.R_RChooseMount, aData);
    }

    @Override
    public void RBuyMount(JSONObject aData) {
        if(aData != null)
        dispatchShowEvent(ShowEvent.R_RBuyMount,aData);
        // A purchase's new balance is the user's, as the gift panel shows it too.
        updateCoinBalance(aData);
    }

    @Override
    public void BMicOn(JSONObject aData) {
            if(aData.has("SingerInfo")){
                try {
                    RGetSingerInfo(aData.getJSONObject("SingerInfo"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    ExceptionLogUtil.logException(e);
                }
            }
    }

    @Override
    public void BSendGift(JSONObject aData) {
        try {
            // Senders are indexed by uid first, so each gift entry finds its sender with one
            // lookup.
            JSONArray users = aData.getJSONArray("users");
            HashMap<Integer, SendGiftUser> sendGiftUserHashMap = new HashMap<Integer, SendGiftUser>();
            for (int i = 0; i < users.length(); i++) {
                SendGiftUser user = new SendGiftUser(users.getJSONObject(i));
                sendGiftUserHashMap.put(user.uid, user);
            }
            JSONArray list = aData.getJSONArray("list");
            for (int j = 0; j < list.length(); j++) {
                GiftBdCastItem item = new GiftBdCastItem(list.getJSONObject(j));
                item.propItem = GiftManager.getInstance().getGiftItem(item.id);
                // Gifts missing from the local catalogue are skipped with a warning instead of
                // being posted without an item.
                if (item.propItem == null) {
                    LogUtil.w(TAG, "BSendGift,item[%d] not found", item.id);
                    continue;
                }
                // Null when the sender's uid is not among users.
                item.user = sendGiftUserHashMap.get(item.uid);
                // One B_SEND_GIFT is posted per list entry; a parse error stops the remaining
                // entries.
                dispatchShowEvent(ShowEvent.B_SEND_GIFT, item);
            }
        } catch (Exception ex) {
            ExceptionLogUtil.logException(ex);
        }
    }

    @Override
    public void BFlower(JSONObject aData) {
        dispatchShowEvent(ShowEvent.B_SEND_FLOWER, new FlowerBdCastItem(aData));
    }

    @Override
    public void BBroadcast(JSONObject aData) {
        // The broadcast body is ignored; only the event id is posted.
        dispatchEvent(ShowEvent.B_BROADCAST, null);
    }

    @Override
    public void BHeart(JSONObject aData){

    }

    public void BEnterChannel(JSONObject aData) {
        LogUtil.d(TAG, "BBEnterChannel:%s", aData.toString());
            dispatchEvent(ShowEvent.B_MOUNT_ENTRANCE, new MountInfo(aData));
    }

    public void updateFollow(boolean aFollow, boolean aIsAction){
        LogUtil.d(TAG,"updateFollow:%b", aFollow);
        showData.singer.isFllow = aFollow;
        // Posts raw id 2045 with aIsAction as payload: true from follow and unfollow replies,
        // false from the RInitUser sync.
        dispathShowEvent(2045,aIsAction);
    }

    public void updateCoinBalance(JSONObject aData){
        try {
            // Without coinBalance the stored coin stays as it is and nothing is posted; a
            // non-integer value ends in the empty catch.
            if (aData.has("coinBalance")) {
                int coin = aData.getInt("coinBalance");
                UserInfoManager.getInstance().getMyInfo().setCoin(coin);
                dispatchShowEvent(ShowEvent.ON_BALANCE_CHANGE, coin);
            }
        }catch (JSONException ex){

        }
    }

    public GuardInfo getGuard(int aUid){
        HashMap<Integer, GuardInfo> guards = showData.singer.guards;
        // Returns null for a uid that has no guard record.
        return guards.containsKey(aUid)?guards.get(aUid):null;
    }
    public ShowDataInfo getShowData(){
        return showData;
    }
}
