package rc.letshow.ui.im;

import android.os.Bundle;

import rc.letshow.api.WidgetApp;
import rc.letshow.api.model.UserInfo;
import rc.letshow.api.services.NotificationListener;
import rc.letshow.common.task.TaskManager;
import rc.letshow.ui.CustomActionBarActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.im.controller.ChatController;
import rc.letshow.ui.im.task.LoadRecordTask;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.IMMsgManager;

/**
 * Chat with one user, started by IntentHelper.startChatActivity with the int extra "uid" and the
 * String extra "name" (may be null).
 */
public class ChatActivity extends CustomActionBarActivity {

	private ChatController mController;
	private int mUid;

	@Override
	protected void onSetContentView(Bundle savedInstanceState) {
		setContentView(R.layout.im_chat);
	}

	@Override
	protected void onAfterSetContentView(Bundle savedInstanceState) {
		mUid = getIntent().getIntExtra("uid", 0);
		String name = getIntent().getStringExtra("name");
		// The conversation list opens a chat without a name; the contact list has it.
		if (name == null) {
			UserInfo user = IMMsgManager.getInstance().getUserInfoByUid(mUid);
			if (user != null) {
				name = user.getNick();
			}
		}
		getCustomActionBarTitleView().setText(name);
		mController = new ChatController(this, findViewById(R.id.im_chat_root), mUid, name);
		// The controller shows the message list once the stored records are loaded (event 2070).
		int meUid = (int) WidgetApp.getInstance().getApiCore().getLoginApi().getTokenInfo().uid;
		TaskManager.getInstance().addTask(new LoadRecordTask(meUid, mUid));
	}

	/**
	 * While this chat is shown its messages do not count as unread.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ChatMsgHelper.getInstance().registerReading(mUid);
		NotificationListener listener = NotificationListener.getInstance();
		if (listener != null) {
			listener.clearUidNotification(mUid);
		}
	}

	@Override
	protected void onPause() {
		ChatMsgHelper.getInstance().unregisterReading(mUid);
		super.onPause();
	}

	@Override
	protected void onActivityDestroy() {
		mController.gc();
		super.onActivityDestroy();
	}
}
