/*
 * Declares the client session operations: login by account, as a guest or by token, restoring and
 * ending a login, and calls for channels, text, head photos, show cards and user info. Because it
 * extends HttpJsonTask.HttpResponseHandler, an implementation is itself a response handler. The
 * methods with a callback parameter take a separate handler of that same type.
 */
package rc.letshow.api.interfaces;

import java.util.Map;

import org.json.JSONObject;

import rc.letshow.api.model.facebook.FacebookMyInfo;
import rc.letshow.common.task.HttpJsonTask;

public interface IClientApi extends HttpJsonTask.HttpResponseHandler
{
    public void loginByAccount(String uname, String pwd);

    public void loginByGuest();

    public void loginByToken(long uid, String token);

    public boolean isLogined();

    public boolean tryRestoreLogin();

    public void logout();

    // @param:cmd,reqjson.
    public void PCallServer(int cmd, JSONObject reqjson, Boolean clear);

    public void PSendText(String text);

    public void PJoinChannel(long cid, long cid2);

    public void PLeaveChannel();

    public void PUpdateHeadPhoto(long pid, String url);

    /**
     * This is the only method taking a callback that returns a value, an int whose meaning the
     * implementation decides.
     */
    public int PLoadMoreData(Map<String, Object> params, HttpJsonTask.HttpResponseHandler callback);

    public void PDelHeadPhoto(long pid);

    public void PQueryShowCard(Map<String, Object> params, HttpJsonTask.HttpResponseHandler callback);

    public void PBuyShowCard(Map<String, Object> params, HttpJsonTask.HttpResponseHandler callback);

    public void PQueryDailyShowCardGift(Map<String, Object> params, HttpJsonTask.HttpResponseHandler callback);

    public void PGetDailyShowCardGift(Map<String, Object> params, HttpJsonTask.HttpResponseHandler callback);

    public void PSetUserInfo(Map<String, Object> params, HttpJsonTask.HttpResponseHandler callback);

    public void PGetNotice(HttpJsonTask.HttpResponseHandler callback);

    public void onGetFBInfo(FacebookMyInfo myinfo);

    public void resetState();
}
