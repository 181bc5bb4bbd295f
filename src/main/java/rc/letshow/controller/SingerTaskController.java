/*
 * Fetches task info for the singer shown in a SingerTaskActivity and passes the JSON reply back to
 * that activity. fetchTaskInfos builds a query from the stored token, the current user and the
 * activity's singer id, and the reply arrives at onHttpTaskResponse. After gc the activity
 * reference is null, so late replies are dropped, and the pending task is deleted.
 */
package rc.letshow.controller;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.LifeCycle;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.R;
import rc.letshow.ui.SingerTaskActivity;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

/**
 * 主播任务控制器
 *
 */
public class SingerTaskController extends BaseController implements HttpJsonTask.HttpResponseHandler{
    
    public static final String TAG = "SingerTaskController";
    private SingerTaskActivity taskActivity;

	public SingerTaskController(SingerTaskActivity taskActivity) {
		this.taskActivity = taskActivity;
	}
	
	/**
	 * Clears the activity first, so a reply already on its way finds null and is ignored. It then
	 * deletes the queued task.
	 */
	public void gc(){
	    LifeCycle.UnTrack(this);
        taskActivity = null;
		TaskManager.getInstance().delTask(TaskConst.QUERY_SINGER_TASK);
	}
	
	public void fetchTaskInfos(){
	    TokenInfo tInfo = AppData.getInstance().getClientData().tokenInfo;
        // Without token info, a tip is shown and no request is sent.
        if(tInfo == null){
            TipHelper.showShort(R.string.app_error_and_retry);
        }else{
            PersonInfo uInfo = UserInfoManager.getInstance().getMyInfo();
            String paramStr = HttpUtil.addParam("", "cmd", "PGetTaskInfo");
            paramStr = HttpUtil.addParam(paramStr, "token", ""+tInfo.token);
            paramStr = HttpUtil.addParam(paramStr, "uid", ""+uInfo.getUid());
            // The singer id is read from the activity, so this must run while taskActivity is set,
            // before gc.
            paramStr = HttpUtil.addParam(paramStr, "uid_onmic", ""+taskActivity.getSingerID());
            paramStr = HttpUtil.addParam(paramStr, "type", ""+tInfo.type);
            // The parameters are encoded together and sent as the POST body, while the URL keeps
            // an empty param argument.
            paramStr = HttpUtil.base64Encode(HttpUtil.addParam(paramStr, "kind", ""+tInfo.kind));
            
            HttpJsonTask task = new HttpJsonTask(TaskConst.QUERY_SINGER_TASK, "https://api.example/mobile_api.php?param=", "POST", paramStr);
            task.setHandler(this);
            TaskManager.getInstance().addTask(task);
        }
	}

	@Override
	public void onHttpTaskResponse(int taskName, int retCode, JSONObject object) 
	{
	    LogUtil.d(TAG, "onHttpTaskResponse ");
	    if(taskActivity != null){
    		if(TaskConst.QUERY_SINGER_TASK == taskName){
    		    LogUtil.d(TAG,"QUERY_SINGER_TASK:%s", (object == null ? "null" : object.toString()));
    		    // The object is passed on whatever the retCode, so the activity must handle null
    		    // or error replies itself.
    		    taskActivity.onGetSingerTaskList(object);
    		}
	    }
	}

}
