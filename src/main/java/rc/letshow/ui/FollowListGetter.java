/*
 * Fetches the current user's follow list from the mobile API and hands it, sorted, to one
 * registered listener. refresh builds the request from the token info and queues it. The response
 * arrives in onHttpTaskResponse, which calls onFollowListRefresh with a parsed list or
 * onFollowListRefreshError when no JSON came back. gc drops the listener, so later responses reach
 * no one.
 */
package rc.letshow.ui;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.model.FollowInfo;
import rc.letshow.util.HttpUtil;

public class FollowListGetter implements HttpJsonTask.HttpResponseHandler {

    public static final String TAG = "FollowListGetter";

    /**
     * Only one listener is kept; setListener replaces the previous one, and while it is null,
     * responses are discarded.
     */
    protected OnFollowListRefreshListener mListener;

    public void refresh(TokenInfo tokenInfo) {
        String param = "";
        param = HttpUtil.addParam(param, "cmd", "PGetFocusList");
        param = HttpUtil.addParam(param, "token", "" + tokenInfo.token);
        param = HttpUtil.addParam(param, "uid", "" + tokenInfo.uid);
        param = HttpUtil.addParam(param, "type", "" + tokenInfo.type);
        param = HttpUtil.addParam(param, "kind", "" + tokenInfo.kind);
        // The parameters are joined first, then the whole string is Base64-encoded and appended
        // after param=.
        param = HttpUtil.base64Encode(param);
        String apiBase = "https://liveapp.example/mobile_api.php?param=";
        String apiUrl = apiBase + param;
        // the encoded parameters carry the token, so only the base url is logged
        LogUtil.l(TAG, "url:%s" , apiBase);
        LogUtil.d(TAG, "url:%s", apiBase);

        HttpJsonTask httpJsonTask = new HttpJsonTask(
                4021, apiUrl);
        httpJsonTask.setHandler(this);
        TaskManager.getInstance().addTask(httpJsonTask);
    }

    public void gc() {
        mListener = null;
        TaskManager.getInstance().delTask(TaskConst.GET_MY_FOLLOW_LIST);
    }

    public void setListener(OnFollowListRefreshListener listener) {
        mListener = listener;
    }

    @Override
    public void onHttpTaskResponse(int taskName, int retCode, JSONObject jsonObject) {
        if (null != jsonObject) {
            if (null != jsonObject && LogUtil.canLogToFile())
                LogUtil.l(TAG, "onHttpTaskResponse,%s", jsonObject.toString());
            LogUtil.d(TAG, "onHttpTaskResponse,%s", jsonObject.toString());
            if (null != jsonObject) {
                if (null != mListener) {
                    ArrayList<FollowInfo> list = FollowInfo.json2Array(jsonObject);
                    // Sorted in place by FollowInfo's natural order before delivery.
                    Collections.sort(list);
                    mListener.onFollowListRefresh(list);
                }
            }
        } else if (null != mListener) {
            mListener.onFollowListRefreshError();
        }
    }

    public static interface OnFollowListRefreshListener {

        public void onFollowListRefresh(ArrayList<FollowInfo> list);

        public void onFollowListRefreshError();
    }

}
