/*
 * Backs the follow-list screen. It loads the list through a FollowListGetter and passes results or
 * errors straight to the activity through the listener callbacks. After the user confirms, it
 * sends an unfollow request as an HTTP task whose response goes to the client API handler. It
 * listens on EventBus for R_UNFOLLOW_SINGER and passes the id to the activity. gc must run when
 * the screen ends: it unregisters, drops the activity and removes the pending list and unfollow
 * tasks.
 */
package rc.letshow.controller;

import android.view.View;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import rc.letshow.AppData;
import rc.letshow.LifeCycle;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.FollowListGetter;
import rc.letshow.ui.MyFollowActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.dialog.AlertLoadingDialog;
import rc.letshow.ui.model.FollowInfo;
import rc.letshow.util.Alert;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

public class MyFollowController extends BaseController implements FollowListGetter.OnFollowListRefreshListener{
	
	public static final String TAG = "MyFollowController";
	/**
	 * Set by the constructor and set to null by gc; the callbacks below use it without a null
	 * check.
	 */
	private MyFollowActivity followActivity;
	private FollowListGetter mFollowListGetter; 
	private AlertDialog unfollowDialog;
    private AlertLoadingDialog dialog;
    
	public MyFollowController(MyFollowActivity followActivity){
		this.followActivity = followActivity;
		EventBus.getDefault().register(this);
		LifeCycle.Track(TAG,this);
		mFollowListGetter = new FollowListGetter();
		mFollowListGetter.setListener(this);
	}

	/**
	 * Without a token, only a retry tip is shown and no refresh starts.
	 */
	public void fetchFollowsInfos(){
		TokenInfo tInfo = AppData.getInstance().getClientData().tokenInfo;
		if (tInfo == null) {
			TipHelper.showShort(R.string.app_error_and_retry);
        } else {
			mFollowListGetter.refresh(tInfo);
        }
	}
	
	
	/**
	 * Shows a confirm dialog. The first listener only dismisses it. The second dismisses it and,
	 * when a token exists, posts PCancelFocus with the singer's uid and the token fields, base64
	 * encoded. A null info or activity is logged instead.
	 */
	public void unFollowSomeone(final FollowInfo info){
		if(info != null && followActivity != null){
			unfollowDialog = Alert.show(followActivity, "",
					followActivity.getString(R.string.cancel_follow_tips),
					followActivity.getString(R.string.unfollow_confirm),
					followActivity.getString(R.string.unfollow_cancel),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							unfollowDialog.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							unfollowDialog.dismiss();
				    		TokenInfo tInfo = AppData.getInstance().getClientData().tokenInfo;
				    		if (tInfo == null) {
								TipHelper.showShort(R.string.app_error_and_retry);
				            } else {
				            	String paramStr = HttpUtil.addParam("", "cmd", "PCancelFocus");
				            	paramStr = HttpUtil.addParam(paramStr, "singerUid", String.valueOf(info.uid));
				            	paramStr = HttpUtil.addParam(paramStr, "token", ""+tInfo.token);
				            	paramStr = HttpUtil.addParam(paramStr, "uid", ""+tInfo.uid);
				            	paramStr = HttpUtil.addParam(paramStr, "type", ""+tInfo.type);
				            	paramStr = HttpUtil.base64Encode(HttpUtil.addParam(paramStr, "kind", ""+tInfo.kind));
				            	HttpJsonTask task = new HttpJsonTask(TaskConst.POST_UNFOLLOW_SINGER, "https://api.example/mobile_api.php?param=", "POST", paramStr);
				            	task.setHandler(WidgetApp.getInstance().getClientApi());
				    			TaskManager.getInstance().addTask(task);
				            }
						}
					});
		}else{
			ExceptionLogUtil.log("在關注列表中取消對指定主播關注出錯：\nfollowInfo: " + info + "\nfollowActivity: " + followActivity);
		}
	}
	
	public void forwardToRoom(FollowInfo info){
	}

	/**
	 * The event data is cast to Long before being handed to the activity.
	 */
	public void onEventMainThread(ShowEvent data){
		LogUtil.e(TAG, "onEventMainThread");
		if (data.type == ShowEvent.R_UNFOLLOW_SINGER) { 
			followActivity.unfollowResult((Long)data.data);
        }
	}

	/**
	 * Removes both task kinds this screen can queue, so no response is delivered after the
	 * activity reference is dropped.
	 */
	public void gc(){
		LifeCycle.UnTrack(this);
		EventBus.getDefault().unregister(this);
		followActivity = null;
		mFollowListGetter.gc();
		TaskManager.getInstance().delTask(TaskConst.GET_MY_FOLLOW_LIST);
		TaskManager.getInstance().delTask(TaskConst.POST_UNFOLLOW_SINGER);
		dismissLoadingDialog();
	}
	
	/**
	 * The dialog's click handler leaves the channel through _clientApi and then dismisses the
	 * dialog.
	 */
	private void showLoadingDialog() {
		dialog = Alert.showLoading(followActivity, followActivity.getString(R.string.enter_channel_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	_clientApi.PLeaveChannel();
            	dismissLoadingDialog();
            }
        });
	}

    /**
     * The field is set to null after dismissing, so repeated calls do nothing.
     */
    private void dismissLoadingDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

	/**
	 * A refresh error reaches the activity as a null list.
	 */
	@Override
	public void onFollowListRefreshError() {
		followActivity.onFollowListRefresh(null);
	}

	@Override
	public void onFollowListRefresh(ArrayList<FollowInfo> followInfos) {
		followActivity.onFollowListRefresh(followInfos);
	}
}
