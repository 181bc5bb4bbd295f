/*
 * Runs a 30-second countdown that gates sending, driven by a timer that fires once a second, and
 * resets it after a successful send. The Timer thread posts message 1 to a Handler, which advances
 * time on the thread that built the controller. When time reaches MOUTH_TIME_INTERVAL, the handler
 * sets allowSend and tells the view. ShowEvent R_SEND_FLOWER events from the default EventBus
 * carry a numeric result, and a result of 0 clears allowSend and restarts the count.
 */
package rc.letshow.controller;

import android.os.Handler;
import android.os.Message;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

import rc.letshow.AppData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.ui.R;
import rc.letshow.ui.fragments.GroupChatFragment;
import rc.letshow.util.TipHelper;

/**
 * 气球控制器
 */
public class QiumController extends BaseController{
	EventBus bus = EventBus.getDefault();
	private Handler handler;
	private TimerTask task;
	private Timer timer = new Timer();
	private GroupChatFragment view;
	private Boolean allowSend = false;
	/**
	 * Counts seconds elapsed and is capped at MOUTH_TIME_INTERVAL; the handler stops counting once
	 * the cap is reached.
	 */
	private int time = 0;// 30秒的倒数计时器   
	private int delay = 1000;  //1秒后启动任务    
	public static final int MOUTH_TIME_INTERVAL = 30;
	
	public QiumController(){
		init();
		bus.register(this);
	}
	
	public Boolean getAllowSend() {
		return allowSend;
	}

	public String getTime(){
		// Returns the remaining seconds as text; for example, time 12 gives "18".
		return MOUTH_TIME_INTERVAL-time+"";
	}
	public GroupChatFragment getView() {
		return view;
	}
	public void setView(GroupChatFragment view) {
		this.view = view;
	}
	public void gc() {
		bus.unregister(this);
		// A cancelled Timer accepts no more tasks, so start cannot be used after gc.
		timer.cancel();
	}
	
	private void init()
	{
		// The Handler binds to the Looper of the thread running the constructor. As a result, time
		// and allowSend change on that thread, not on the Timer thread.
		if (handler == null){
			handler = new Handler(){
				 @Override
				 public void handleMessage(Message msg){
					 if(msg.what == 1){
						if(time >= MOUTH_TIME_INTERVAL)
						{
							return;
						}
						time++;
						if(time >= MOUTH_TIME_INTERVAL)
						{
							// 允许赠送气球
							allowSend = true;
							// view must have been set by this point, or this call fails.
							view.updateStatus(true);
						}
					 }
					super.handleMessage(msg);
				 }
			};
			//实例化定时器计时任务         
			task = new TimerTask() {
				@Override               
				public void run() {                    
					Message message = new Message();                    
					message.what = 1;
					QiumController.this.handler.sendMessage(message);
				}              
			};
		}
	}
	
	public void start(){
		if(timer != null && task != null)
		{
			// A TimerTask can be scheduled only once, so calling start a second time throws
			// IllegalStateException.
			timer.schedule(task, delay, delay);
		}
	}
	
	public void stop(){
		if(timer != null && task == null)
		{
		}
	}
	public void send(){
		_showPlugin.protoApi.PSendFlower(AppData.getInstance().getCannData().singerSummary.uid);
	}
	
	public void onEventMainThread(ShowEvent data){
		if(data.type == ShowEvent.R_SEND_FLOWER){
			int result = Integer.parseInt(String.valueOf(data.data));
			int tip = 0;
			if(result == 113){
				tip = R.string.warn_qm_send_me_text;
			}
			if(result == 0){
				view.updateStatus(false);
				allowSend = false;
				// The timer keeps ticking, so the countdown starts again from 30 right away.
				time = 0;
			}else{
				tip = R.string.warn_qm_send_ko_text;
			}
			if(tip > 0){
				TipHelper.showShort(tip);
			}
		}
	}
	
}
