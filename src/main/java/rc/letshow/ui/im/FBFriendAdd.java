/*
 * Shows the screen for adding friends through FBFriAddController. The layout is set first, and the
 * controller is built on the activity afterwards, in onAfterSetContentView.
 */
package rc.letshow.ui.im;

import android.os.Bundle;

import rc.letshow.ui.CustomActionBarActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.im.controller.FBFriAddController;

/**
 * Add Facebook friends (FBFriAddController, which only sets the title).
 */
public class FBFriendAdd extends CustomActionBarActivity {

	private FBFriAddController mController;

	@Override
	protected void onSetContentView(Bundle savedInstanceState) {
		setContentView(R.layout.im_fb_friend_add);
	}

	@Override
	protected void onAfterSetContentView(Bundle savedInstanceState) {
		mController = new FBFriAddController(this);
	}
}
