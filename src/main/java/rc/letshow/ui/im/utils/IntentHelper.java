package rc.letshow.ui.im.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.ui.UserInfoActivity;
import rc.letshow.ui.im.ChatActivity;
import rc.letshow.ui.im.ValidateActivity;
import rc.letshow.ui.im.model.InviteInfo;

/**
 * Opens the IM screens from anywhere; callers pass no Context, so the application context starts
 * them in a new task.
 */
public class IntentHelper {

	/**
	 * name may be null; the chat screen then looks it up among the contacts.
	 */
	public static void startChatActivity(int uid, String name) {
		Intent intent = new Intent(AppApplication.getContext(), ChatActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra("name", name);
		start(intent);
	}

	/**
	 * UserInfoActivity reads "uid" as a String.
	 */
	public static void startUserInfoActivity(String uid) {
		Intent intent = new Intent(AppApplication.getContext(), UserInfoActivity.class);
		intent.putExtra("uid", uid);
		start(intent);
	}

	public static void startValidateActivity(InviteInfo info) {
		Intent intent = new Intent(AppApplication.getContext(), ValidateActivity.class);
		intent.putExtra("info", info);
		start(intent);
	}

	private static void start(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppApplication.getContext().startActivity(intent);
	}

	/**
	 * True when the top task belongs to another package. An empty task list or any exception
	 * counts as foreground.
	 */
	public static boolean isApplicationBroughtToBackground(Context context) {
		boolean background = false;
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (tasks.size() > 0) {
				if (!context.getPackageName().equals(tasks.get(0).topActivity.getPackageName())) {
					background = true;
				}
			}
		} catch (Exception e) {

		}
		return background;
	}
}
