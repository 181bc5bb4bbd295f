/*
 * Sends gift, flower, follow, guard, lucky-draw, egg and mount commands to the server through the
 * IClientApi given to the constructor. Each public method fills a fresh map with a "cmd" name and
 * its arguments, then hands it to a sendToServer overload. That overload turns the map into a
 * JSONObject and calls PCallServer with a plugin ID and a Boolean flag. The two-argument overload
 * always uses plugin ID 6, and the flower and handshake methods pass 2. RoomEventListener routes
 * replies tagged 6 or 2 to the show plugin. PInitUser and PGetUserInfo each follow their own
 * request with the plugin-2 handshake.
 */
package rc.letshow.api.cores;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.interfaces.IGiftProtoApi;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.ExceptionLogUtil;

public class GiftProtoApi implements IGiftProtoApi {
    public static final String TAG = "GiftProtoApi";

    /**
     * Every request goes out through this client, so it must be set before any method is called.
     */
    private IClientApi _client;
    private int _id;

    public GiftProtoApi(IClientApi client, int id) {
        _client = client;
        _id = id;
    }

    @Override
    public void PSendGift(Integer id, Integer num, Integer buy) {
        LogUtil.d(TAG, "PSendGift,id:%d,num:%d,buy:%d", id, num, buy);
        // Keys written here become the JSON field names sent to the server, so renaming a key
        // changes the wire format.
        Map data = new HashMap();
        data.put("cmd", "PSendGift");
        data.put("id", id);
        data.put("num", num);
        data.put("buy", buy);
        // Sent on plugin 6 with the flag true, as are the other calls below that pass true.
        sendToServer(data, true);
    }

    @Override
    public void PSendFlower(Integer singerUid) {
        Map data = new HashMap();
        data.put("cmd", "PSendFlower");
        data.put("singerUid", singerUid);
        // The same singer uid is sent under two keys, "singerUid" and "uid_onmic".
        data.put("uid_onmic", singerUid);
        // Uses plugin ID 2 rather than the default 6, so the reply comes back on the path
        // RoomEventListener filters for flower commands.
        sendToServer(2, data, true);
    }

    @Override
    public void PGetFlowers(Integer uid, Integer cid, Integer sid) {
        Map data = new HashMap();
        data.put("cmd", "PGetFlowers");
        data.put("uid", uid);
        data.put("cid", cid);
        data.put("sid", sid);
        sendToServer(2, data, false);
    }

    /**
     * The same "cmd" as the one-argument overload, but it carries uid, cid and sid instead of the
     * singer uid. Java picks the overload by argument count.
     */
    @Override
    public void PSendFlower(Integer uid, Integer cid, Integer sid) {
        Map data = new HashMap();
        data.put("cmd", "PSendFlower");
        data.put("uid", uid);
        data.put("cid", cid);
        data.put("sid", sid);
        sendToServer(2, data, true);
    }

    @Override
    public void PGetGiftPacket() {
        Map data = new HashMap();
        data.put("cmd", "PGetGiftPacket");
        // Sends only the command name, with no arguments.
        sendToServer(data, false);
    }

    @Override
    public void PFollowSinger(Integer uid, Integer singerUid) {
        Map data = new HashMap();
        data.put("cmd", "PFollowSinger");
        data.put("uid", uid);
        data.put("singerUid", singerUid);
        sendToServer(data, true);
    }

    @Override
    public void PUnfollowSinger(Integer uid, Integer singerUid) {
        Map data = new HashMap();
        data.put("cmd", "PUnfollowSinger");
        data.put("uid", uid);
        data.put("singerUid", singerUid);
        sendToServer(data, true);
    }

    @Override
    public void PGetRanking(Integer singerUid) {
        Map data = new HashMap();
        data.put("cmd", "PGetRanking");
        data.put("singerUid", singerUid);
        sendToServer(data, true);
    }

    @Override
    public void PInitUser() {
        LogUtil.d(TAG, "PInitUser");
        Map data = new HashMap();
        data.put("cmd", "PInitUser");
        sendToServer(data, false);
        // The init request is handed to the client first, then the plugin-2 handshake.
        PFlowerHandshake();
    }

    @Override
    public void PGetUserInfo(){
        LogUtil.d(TAG, "PGetUserInfo");
        Map data = new HashMap();
        data.put("cmd", "PGetUserInfo");
        sendToServer(data, false);
        // Same ordering as PInitUser: the user-info request first, then the handshake.
        PFlowerHandshake();
    }

    @Override
    public void PFlowerHandshake() {
        LogUtil.d(TAG, "flower PHandshake");
        Map data = new HashMap();
        data.put("cmd", "PHandshake");
        // The request name is "PHandshake" on plugin 2. RoomEventListener renames the matching
        // RHandshake reply from that plugin before dispatching it.
        sendToServer(2, data, false);
    }

    @Override
    public void PGetVideoSinger() {
        Map data = new HashMap();
        data.put("cmd", "PGetVideoSinger");
        sendToServer(data, false);
    }

    @Override
    public void PGetSingerInfo() {
        Map data = new HashMap();
        data.put("cmd", "PGetSingerInfo");
        sendToServer(data, false);
    }

    @Override
    public void PLogActiveUser() {
        Map data = new HashMap();
        data.put("cmd", "PLogActiveUser");
        // The value is the string "1", so the JSON carries it in quotes, not as a number.
        data.put("client", "1");
        sendToServer(data, false);
    }

    @Override
    public void PGetGuardApplyInfo() {
        Map data = new HashMap();
        data.put("cmd", "PGetGuardApplyInfo");
        sendToServer(data, false);
    }

    @Override
    public void PGetSingerGuard() {
        LogUtil.d(TAG, "PGetSingerGuard");
        Map data = new HashMap();
        data.put("cmd", "PGetSingerGuard");
        sendToServer(data, false);
    }

    @Override
    public void PGetGuardApplyList() {
        Map data = new HashMap();
        data.put("cmd", "PGetGuardApplyList");
        sendToServer(data, false);
    }

    @Override
    public void PApplySingerGuard(Integer duration) {
        Map data = new HashMap();
        data.put("cmd", "PApplySingerGuard");
        // Duration is sent exactly as given; no range is checked here.
        data.put("duration", duration);
        sendToServer(data, false);
    }

    @Override
    public void PAcceptGuardApply(Integer id) {
        Map data = new HashMap();
        data.put("cmd", "PAcceptGuardApply");
        data.put("id", id);
        sendToServer(data, false);
    }

    @Override
    public void PGetWebSpreadPacket() {
        Map data = new HashMap();
        data.put("cmd", "PGetWebSpreadPacket");
        sendToServer(data, false);
    }

    @Override
    public void PGetFaceBookSharePacket() {
        Map data = new HashMap();
        data.put("cmd", "PGetFaceBookSharePacket");
        sendToServer(data, false);
    }

    @Override
    public void PGetLuckyDail() {
        Map data = new HashMap();
        data.put("cmd", "PGetLuckyDail");
        sendToServer(data, false);
    }

    @Override
    public void PDrawLuckyDail() {
        Map data = new HashMap();
        data.put("cmd", "PDrawLuckyDail");
        sendToServer(data, false);
    }

    @Override
    public void PGetLuckySinger() {
        Map data = new HashMap();
        data.put("cmd", "PGetLuckySinger");
        sendToServer(data, false);
    }

    @Override
    public void PGetEggInfo() {
        Map data = new HashMap();
        data.put("cmd", "PGetEggInfo");
        sendToServer(data, false);
    }

    @Override
    public void PSmashEgg(String egg) {
        Map data = new HashMap();
        data.put("cmd", "PSmashEgg");
        data.put("egg", egg);
        // The egg identifier is passed through as a string. This call and PRefreshEgg send the
        // flag true.
        sendToServer(data, true);
    }

    @Override
    public void PRefreshEgg(Integer force) {
        Map data = new HashMap();
        data.put("cmd", "PRefreshEgg");
        data.put("force", force);
        // force is forwarded as given, including null if the caller passes null.
        sendToServer(data, true);
    }

    @Override
    public void PInitEnv(Integer toolVersion) {
        Map data = new HashMap();
        data.put("cmd", "PInitEnv");
        data.put("toolVersion", toolVersion);
        sendToServer(data, false);
    }

    @Override
    public void PEnterChannel() {
        Map data = new HashMap();
        data.put("cmd", "PEnterChannel");
        sendToServer(data, false);
    }

    @Override
    public void PInitMount(int mountVersion) {
        Map data = new HashMap();
        data.put("cmd","PInitMount");
        // The int is autoboxed into the raw map before it is converted to JSON.
        data.put("mountVersion",mountVersion);
        sendToServer(data,false);
    }

    @Override
    public void PBuyMount(int id, int monthCount) {
        Map data = new HashMap();
        data.put("cmd","PBuyMount");
        data.put("id",id);
        // The parameter monthCount is sent under the key "month", not under its own name.
        data.put("month",monthCount);
        sendToServer(data,false);
    }

    @Override
    public void PChooseMount(int id) {
        Map data = new HashMap();
        data.put("cmd","PChooseMount");
        data.put("id",id);
        // The fixed "op":"choose" field is added to every choose request.
        data.put("op","choose");
        sendToServer(data,false);
    }

    /**
     * Converts the map and sends it on plugin 6. Any exception from building the JSON or from
     * PCallServer is logged and swallowed, so callers get no signal that a send failed.
     */
    private void sendToServer(Map data, Boolean bShowTip) {
        try {
            JSONObject obj = new JSONObject(data);
            _client.PCallServer(6, obj, bShowTip);
        } catch (Exception e) {
            ExceptionLogUtil.logException(e);
        }
    }

    /**
     * Same as the plugin-6 overload, but the caller picks the plugin ID; in the shown methods it
     * is called only with 2.
     */
    private void sendToServer(int pluginID, Map data, Boolean bShowTip) {
        try {
            JSONObject obj = new JSONObject(data);
            _client.PCallServer(pluginID, obj, bShowTip);
        } catch (Exception e) {
            ExceptionLogUtil.logException(e);
        }
    }
}
