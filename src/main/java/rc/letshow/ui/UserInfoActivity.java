/*
 * Hosts a UserInfoFragment for the uid in the "uid" string extra. When the "edit" extra is true,
 * it opens UserInfoEditActivity and finishes instead. The screen closes on a touch outside it.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import rc.letshow.ui.fragments.UserInfoFragment;

public class UserInfoActivity extends BaseActivity {
	int _uid;

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		// Requested before super and setContentView, since a window feature cannot be added once
		// content exists.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		setFinishOnTouchOutside(true);
		
		Intent intent = getIntent();
		String uidStr = getIntent().getStringExtra("uid");
		// A missing or non-numeric "uid" makes Integer.valueOf throw NumberFormatException. This
		// parse runs even on the edit path, so callers must always pass a numeric uid.
		_uid = Integer.valueOf(uidStr);

		showBaseInfos(intent);
	}

	private void showBaseInfos(Intent intent) {
		// "edit" (the main menu's nick and edit buttons) opens the editor of one's own profile.
		if (intent.getBooleanExtra("edit", false)) {
			startActivity(new Intent(this, UserInfoEditActivity.class));
			finish();
			return;
		}
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.container,
						UserInfoFragment.createUserInfoFragment(_uid)).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void exit() {
		finish();
	}
}
