/*
 * Fetches the gift catalogue from the server and sorts it into lists for GiftManager. start queues
 * an HttpJsonTask, and its result comes back through onThreadHttpTaskResponse. A null result
 * schedules another start. A JSON result is parsed into fresh category, normal, expired, senior
 * and exclusive lists that replace the previous ones. The image host with the category, normal and
 * expired lists goes to GiftManager.onGetGiftListRet through _handler, while the senior and
 * exclusive lists stay here behind their getters.
 */
package rc.letshow.gift;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.api.model.gift.ClassifiedInfo;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.task.TaskConst;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;

/**
 * 获取礼物列表 和 拉取礼物列表
 */
public class GiftListGetter implements HttpJsonTask.HttpThreadResponseHandler {

	public static final String TAG = "GiftListGetter";

	/**
	 * Created in the constructor, so retries and the manager callback run on the looper of the
	 * thread that built this getter.
	 */
	Handler _handler;

	private int _retryCount;
	private boolean _bWorking;

	private GiftManager _giftMgr;

	private HttpJsonTask _httpReq;

	private List<ClassifiedInfo> _giftClassList;
	private List<PropItemInfo> _giftList;
	private List<PropItemInfo> _seniorGiftList;
	private List<PropItemInfo> _exclusiveGiftList;
	private List<PropItemInfo> _giftListExpired;

	private String _imageHost;

	private String _cachePath;

	public GiftListGetter(GiftManager mgr) {
		_giftMgr = mgr;
		_handler = new Handler();
	}

	public void start() {
		// The cmd and lang parameters are joined into one string, base64-encoded and appended to
		// URL_API.BASE, whose value ends in "param=". The task id GET_GIFT_LIST is the one
		// onThreadHttpTaskResponse checks.
		String cmd = HttpUtil.addParam("", "cmd", URL_API.PGetGiftList);
		String cmd2 = HttpUtil.addParam(cmd, "lang", "tw");
		String cmdB64 = URL_API.BASE + HttpUtil.base64Encode(cmd2);
		_httpReq = new HttpJsonTask(TaskConst.GET_GIFT_LIST, cmdB64);
		_httpReq.setHandler(this);
		TaskManager.getInstance().addTask(_httpReq);
		LogUtil.d(TAG, "PGetGiftList start,%s", cmdB64);
	}

	public void stop() {
		_bWorking = false;
		if (_httpReq != null) {
			_httpReq.cancelTask();
			TaskManager.getInstance().delTask(_httpReq.getTaskName());
			_httpReq = null;
		}
	}

	public List<PropItemInfo> getSeniorGiftList(){
		return _seniorGiftList;
	}

	public List<PropItemInfo> getExclusiveGiftList(){
		return _exclusiveGiftList;
	}

	public void downloadGiftItems(String path) {
	}

	@Override
	public void onThreadHttpTaskResponse(int taskName, int iRet, final JSONObject json_obj) {
		if (taskName == TaskConst.GET_GIFT_LIST) {
			if (null == json_obj) { // 网络失败
				// 记录失败次数
				_retryCount++;
				// 延迟重试
				if (_retryCount < 5) {
					// The delay grows one second per failure: failures 1 to 4 retry after 1, 2, 3
					// and 4 seconds. On the fifth failure _retryCount reaches 5 and nothing is
					// scheduled.
					_handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							start();
						}
					}, _retryCount * 1000);
				}

			} else {
				// 解析 ，组织数据
				try { // 可能解析错误了。
					JSONObject data = json_obj.getJSONObject("data");
					JSONArray gift_list = data.getJSONArray("list");
					_imageHost = data.getString("imageHost");
					_giftClassList = new ArrayList<>();
					_giftList = new ArrayList<>();
					_giftListExpired = new ArrayList<>();
					_seniorGiftList = new ArrayList<>();
					_exclusiveGiftList = new ArrayList<>();

					LogUtil.d(TAG,"new list gift");
					for (int i = 0; i < gift_list.length(); i++) {
						JSONObject o_class = gift_list.getJSONObject(i);
						ClassifiedInfo cif = new ClassifiedInfo();

						cif.name = o_class.getString("name");
						cif.type = o_class.getInt("type");
						JSONArray arrItemList = o_class.getJSONArray("list");
						for (int j = 0; j < arrItemList.length(); j++) {
							JSONObject objItem = arrItemList.getJSONObject(j);
							PropItemInfo gifitem = new PropItemInfo(objItem);
							//判断显示礼物
							if (1 != gifitem.canUse || 0 != gifitem.packetOnly || 5 == gifitem.label
									|| !(gifitem.type == 10 || gifitem.type==11)) {
								// An item is shown only if canUse is 1, packetOnly is 0, label is
								// not 5 and type is 10 or 11. Any other item goes to the expired
								// list alone and skips its category.
								_giftListExpired.add(gifitem);
								continue;
							}
							// Every shown item joins its category. The second category (index 1)
							// feeds the senior list whatever the label; elsewhere labels 3 and 4
							// go to the exclusive list and the rest to the normal list. For
							// example, a label-3 item in category 0 is exclusive, but in category
							// 1 it is senior.
							cif.list.add(gifitem);

							//标签判断
							if(i == 1){
								//高级
								_seniorGiftList.add(gifitem);
							}else if (3 == gifitem.label || 4 == gifitem.label) {
								//专属
								_exclusiveGiftList.add(gifitem);
							} else {
								//普通
								_giftList.add(gifitem);
							}

						}
						_giftClassList.add(cif);
					}
				}catch (Exception e){
					ExceptionLogUtil.logException(e);
				}

				_handler.post(new Runnable() {
					@Override
					public void run() {
						_giftMgr.onGetGiftListRet(_imageHost,_giftClassList,_giftList,_giftListExpired);
					}
				});

			}
		}
	}

}
