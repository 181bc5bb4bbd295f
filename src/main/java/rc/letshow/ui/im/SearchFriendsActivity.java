package rc.letshow.ui.im;

import android.os.Bundle;

import rc.letshow.ui.BaseActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.im.controller.SearchFriendsController;

/**
 * Search users by account to add them as friends (SearchFriendsController, which also drives the
 * action bar).
 */
public class SearchFriendsActivity extends BaseActivity {

	private SearchFriendsController mController;

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.im_search_friends);
		mController = new SearchFriendsController(this);
	}

	/**
	 * Back first leaves a search or its result, and only then closes the screen.
	 */
	@Override
	public void onBackPressed() {
		if (!mController.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityDestroy() {
		mController.gc();
		super.onActivityDestroy();
	}
}
