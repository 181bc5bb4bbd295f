package rc.letshow.ui.im;

import android.os.Bundle;

import rc.letshow.ui.BaseActivity;
import rc.letshow.ui.MainFrame;
import rc.letshow.ui.R;
import rc.letshow.ui.im.controller.FriendsController;

/**
 * The friends tab of MainFrame: friend list and conversation list, as two static fragments that
 * FriendsController switches between.
 */
public class FriendsActivity extends BaseActivity {

	private FriendsController mController;

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.im_friends);
		mController = new FriendsController(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opening a chat clears its unread mark without an event, so the badges are checked again
		// when this tab comes back.
		mController.checkIcon();
		if (getParent() instanceof MainFrame) {
			((MainFrame) getParent()).checkNewMsg();
		}
	}

	@Override
	protected void onActivityDestroy() {
		mController.gc();
		super.onActivityDestroy();
	}
}
