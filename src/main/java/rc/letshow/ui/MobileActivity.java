/*
 * Activity whose back key returns to MainActivity with the task cleared when its action is
 * CHANGE_GENDER; otherwise back behaves as in BaseActivity.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class MobileActivity extends BaseActivity implements View.OnClickListener {
	private String action;

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		initFragment();
		bindListener();
	}

	private void initFragment() {
	}

	private void bindListener() {
	}

	protected boolean isNeedLogin() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only for the CHANGE_GENDER action; any other key or action falls
		// through to BaseActivity.
		boolean post = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if ("CHANGE_GENDER".equals(action)) {
				post = true;
				hideInputMethod();
				go2Main();
			}

			break;
		}
		if (post) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
	}

	private void onBackPress() {
		hideInputMethod();
		if ("CHANGE_GENDER".equals(action)) {
			go2Main();
		} else {
			onBackPressed();
		}
	}

	public void showGenderView() {
	}

	protected void onActivityDestroy() {
		super.onActivityDestroy();
	}

	public void go2Main() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
	
	private void hideInputMethod() {
	}

}
