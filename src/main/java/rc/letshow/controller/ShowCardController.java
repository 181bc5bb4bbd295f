/*
 * Sends show-card requests and handles all their replies in one response method: query status, buy
 * for a number of months, claim the daily gift, and check the daily gift. Each request method
 * builds the same uid/token parameter map, hands it to the inherited client API with this
 * controller as handler, and pushes a number onto runningTask. A reply removes one matching entry,
 * passes the raw result to the registered callback, then shows tips and logs by task and result
 * code. The callback must be set before any reply arrives. _month carries the bought month count
 * from the buy call to its reply.
 */
package rc.letshow.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.GoogleAnalyticsManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.R;
import rc.letshow.util.TipHelper;

public class ShowCardController extends BaseController implements HttpJsonTask.HttpResponseHandler{
	
	/**
	 * Numbers of requests sent but not yet answered. Duplicates are allowed, so two pending
	 * queries leave two entries and each reply removes one.
	 */
	List runningTask = new ArrayList();
	public interface ShowCardControllerCallback{
		void onShowCardResult(int taskName, int retCode, JSONObject response);
	}
	
	private ShowCardControllerCallback callback_;
	public void setShowCardControllerCallback(ShowCardControllerCallback cb){
		callback_ = cb;
	}
	
	
	/**
	 * Deletes queued tasks for the four show-card task names from the shared task manager.
	 * runningTask is left as it is, so hasTaskRunning can still report true afterward.
	 */
	public void deleteAllTask(){
		TaskManager.getInstance().delTask(TaskConst.BUY_SHOW_CARD);
		TaskManager.getInstance().delTask(TaskConst.QUERY_SHOW_CARD);
		TaskManager.getInstance().delTask(TaskConst.GET_DAILY_SHOW_CARD_GIFT);
		TaskManager.getInstance().delTask(TaskConst.QUERY_DAILY_SHOW_CARD_GIFT);
	}
	
	/**
	 * True while at least one sent request has not yet had its reply handled.
	 */
	public boolean hasTaskRunning(){
		return runningTask.size() > 0;
	}
	
	public void queryShowCardStatus(){
		// Token fields are added only when token info exists, while uid is sent in every case.
		TokenInfo tInfo = AppData.getInstance().getClientData().tokenInfo;
		Map<String,Object> propers = new HashMap<String, Object>();
		propers.put("uid", UserInfoManager.getInstance().getMyInfo().getUid());
		if(null != tInfo){
			propers.put("token", tInfo.token);
			propers.put("kind", tInfo.kind);
			propers.put("type", tInfo.type);
		}
		// Sends time 0, where buyShowCard sends the chosen month count under the same key.
		propers.put("time", 0);
		_clientApi.PQueryShowCard(propers, this);
		runningTask.add(Integer.valueOf(4035));
	}
	
	/**
	 * Month count of the latest buy request, read back when its success reply is sent to
	 * analytics. A second buy before the first reply overwrites it.
	 */
	int _month;
	public void buyShowCard(int month){
		TokenInfo tInfo = AppData.getInstance().getClientData().tokenInfo;
		Map<String,Object> propers = new HashMap<String, Object>();
		propers.put("uid", UserInfoManager.getInstance().getMyInfo().getUid());
		if(null != tInfo){
			propers.put("token", tInfo.token);
			propers.put("kind", tInfo.kind);
			propers.put("type", tInfo.type);
		}
		propers.put("time", month);
		_month = month;
		_clientApi.PBuyShowCard(propers, this);
		runningTask.add(Integer.valueOf(4034));
	}
	
	public void getDailyShowCardGift(){
		TokenInfo tInfo = AppData.getInstance().getClientData().tokenInfo;
		Map<String,Object> propers = new HashMap<String, Object>();
		propers.put("uid", UserInfoManager.getInstance().getMyInfo().getUid());
		if(null != tInfo){
			propers.put("token", tInfo.token);
			propers.put("kind", tInfo.kind);
			propers.put("type", tInfo.type);
		}
		_clientApi.PGetDailyShowCardGift(propers, this);
		runningTask.add(Integer.valueOf(4036));
	}
	
	public void queryDailyShowCardGiftStatus(){
		TokenInfo tInfo = AppData.getInstance().getClientData().tokenInfo;
		Map<String,Object> propers = new HashMap<String, Object>();
		propers.put("uid", UserInfoManager.getInstance().getMyInfo().getUid());
		if(null != tInfo){
			propers.put("token", tInfo.token);
			propers.put("kind", tInfo.kind);
			propers.put("type", tInfo.type);
		}
		// check is fixed at 1 here. getDailyShowCardGift sends no check key, which is the only
		// difference between their parameter maps.
		propers.put("check", 1);
		_clientApi.PQueryDailyShowCardGift(propers, this);
		runningTask.add(Integer.valueOf(4037));
	}

	@Override
	public void onHttpTaskResponse(int taskName, int retCode, JSONObject response) {
		// Removes one entry equal to taskName, looked up by value through indexOf, before anything
		// else. hasTaskRunning therefore already reflects this reply when the callback runs.
		runningTask.remove(runningTask.indexOf(Integer.valueOf(taskName)));
		
		// The callback sees every reply, failures included, before any tip is shown. It is called
		// without a null check, so it must have been set.
		callback_.onShowCardResult(taskName, retCode, response);
		
		// Any non-200 reply shows the network tip here. The branches below add logging and, for
		// some tasks, a second tip.
		if( 200 != retCode ){
			TipHelper.showShort(R.string.network_error_retry_later);
		}
		if(TaskConst.QUERY_SHOW_CARD == taskName){
			if( 200 != retCode ){
				TipHelper.showShort(R.string.network_error_retry_later);
				LogUtil.e("ShowCardController", "PQueryShowCard network error : %d", retCode);
			}
		}else if(TaskConst.BUY_SHOW_CARD == taskName){
			if( 200 != retCode ){
				LogUtil.e("ShowCardController", "PBuyShowCard network error : %d", retCode);
			}else{
				// A missing result field reads as 0 and counts as success.
				int result = response.optInt("result", 0);
				if( 0 != result ){
					LogUtil.e("ShowCardController", "PBuyShowCard result error : %d", response.optInt("result", 0));
					// Result 101 shows the not-enough-coin tip, 171 the ask-online-worker tip, and
					// any other non-zero code a generic error tip.
					switch(result){
					case 101://余额不足
						TipHelper.showShort(R.string.no_enough_coin);
						break;
					case 171:
						TipHelper.showShort(R.string.ask_online_worker);
						break;
					default:
						TipHelper.showShort(R.string.unknown_error_we_will_fix_it);
					}
				}else{
					TipHelper.showShort(R.string.have_got_show_card);
					// The event label joins a fixed prefix with _month, so a 3-month purchase is
					// tracked with a label ending in _3.
					GoogleAnalyticsManager.getInstance().gaSendEvent(GoogleAnalyticsManager.TrackerName.PAY_TRACKER, "購買秀卡", "秀卡_"+_month);
				}
			}
		}else if(TaskConst.GET_DAILY_SHOW_CARD_GIFT == taskName){
			if( 200 != retCode ){
				TipHelper.showShort(R.string.network_error_retry_later);
				LogUtil.e("ShowCardController", "PGetDailyShowCardGift network error : %d", retCode);
			}else{
				// As with buying, a missing result is read as 0, meaning the gift was claimed.
				int result = response.optInt("result", 0);
				if(0 != result){
					LogUtil.e("ShowCardController", "PGetDailyShowCardGift result error : %d", response.optInt("result", 0));
					// 125, 146, 170 and 172 each map to their own tip. Unlisted codes get the
					// generic error tip.
					switch(result){
					case 125://点击太快
						TipHelper.showShort(R.string.click_too_soon);
						break;
					case 146://今日已领取
						TipHelper.showShort(R.string.have_got_daily_gift);
						break;
					case 170:
						TipHelper.showShort(R.string.not_show_card_user);
						break;
					case 172:
						TipHelper.showShort(R.string.ask_online_worker);
						break;
					default:
						TipHelper.showShort(R.string.unknown_error_we_will_fix_it);
					}
				}else{
					TipHelper.showShort(R.string.get_daily_gift_successfully);
				}
			}
		}else if(TaskConst.QUERY_DAILY_SHOW_CARD_GIFT == taskName){
			// A successful query reply shows nothing here. Its content reaches the caller only
			// through the callback.
			if( 200 != retCode ){
				TipHelper.showShort(R.string.network_error_retry_later);
				LogUtil.e("ShowCardController", "PQueryDailyShowCardGift network error : %d", retCode);
			}
		}
	}
	
	
	
}
