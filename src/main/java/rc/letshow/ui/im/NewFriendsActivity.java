/*
 * Lists incoming friend requests through NewFriendsController. The layout and title are set, the
 * controller is built and wired to one button, and the controller is released in
 * onActivityDestroy.
 */
package rc.letshow.ui.im;

import android.os.Bundle;

import rc.letshow.ui.CustomActionBarActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.im.controller.NewFriendsController;

/**
 * Incoming friend requests (NewFriendsController).
 */
public class NewFriendsActivity extends CustomActionBarActivity {

	private NewFriendsController mController;

	@Override
	protected void onSetContentView(Bundle savedInstanceState) {
		setContentView(R.layout.im_new_friends);
	}

	@Override
	protected void onAfterSetContentView(Bundle savedInstanceState) {
		getCustomActionBarTitleView().setText(R.string.new_friends);
		// The controller is built after the layout is set, because the next line finds a view in
		// that layout to attach it to.
		mController = new NewFriendsController(this);
		// The controller handles this click but does not register for it.
		findViewById(R.id.im_newfriend_fb_add).setOnClickListener(mController);
	}

	@Override
	protected void onActivityDestroy() {
		// The controller is released before the base teardown runs.
		mController.gc();
		super.onActivityDestroy();
	}
}
