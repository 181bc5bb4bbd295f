/*
 * Tracks live activities in one process-wide stack so the app can find the foreground screen and
 * close every screen at once. Screens push themselves in and pop themselves out. The top of the
 * stack is the one pushed last, so popAllActivity finishes screens from newest to oldest.
 */
package rc.letshow.manager;

import android.app.Activity;

import java.util.Stack;

import rc.letshow.common.utils.LogUtil;

public class ActivityManager {

	public static final String TAG = "ActivityManager";
	private static ActivityManager instance;

	public static ActivityManager getInstance(){
		if(instance == null){
			instance = new ActivityManager();
		}
		return instance;
	}
	
	private ActivityManager(){
		
	}
	
	/**
	 * Static and raw-typed, so every caller shares it and reads need a cast; remove finds its
	 * entry through equals.
	 */
	private static Stack activityStack = new Stack();

	/**
	 * Activity出栈
	 * @param activity
	 */
	public void popActivity(Activity activity){
		LogUtil.d(TAG, "popActivity,%s", activity.getClass().getSimpleName());
		activityStack.remove(activity);
	}

	/**
	 * Activity出栈并结束
	 * @param activity
	 */
	public void popActivityAndFinish(Activity activity){		
		LogUtil.d(TAG, "popActivityAndFinish,%s", activity.getClass().getSimpleName());
		activityStack.remove(activity);
		activity.finish();
	}
	
	/**
	 * 获取当前Activity（栈顶Activity）
	 * @return Activity
	 */
	public Activity currentActivity(){
		// Returns null on an empty stack instead of letting peek throw EmptyStackException.
		Activity activity = null;
		if(activityStack.size() > 0)
			activity = (Activity)activityStack.peek();
		return activity;
	}

	/**
	 * Activity入栈
	 * @param activity
	 */
	public void pushActivity(Activity activity){
		LogUtil.d(TAG, "pushActivity,%s", activity.getClass().getSimpleName());
		activityStack.add(activity);
	}
		
	public void popAllActivity(){
		LogUtil.d(TAG, "popAllActivity");
		// Each pass finishes the current top, which also removes it, so the stack shrinks by one
		// until it is empty.
		while(activityStack!=null && activityStack.size()>0){
			Activity activity = this.currentActivity();
			if(activity != null) popActivityAndFinish(activity);
		}
	}
	
}
