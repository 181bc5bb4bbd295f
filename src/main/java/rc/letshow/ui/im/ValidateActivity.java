/*
 * Lets the user write a validation message and send a friend request to one search result. The
 * InviteInfo read from the intent fills the nick label. On send, my own account and nick come from
 * the cached profile of the logged-in uid. They are passed, with the target's uid, account and
 * nick and the typed message, to IMMsgManager.validateFriend, and then the screen closes.
 */
package rc.letshow.ui.im;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import rc.letshow.api.WidgetApp;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.CustomActionBarActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.im.model.InviteInfo;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.ui.model.PersonInfo;

/**
 * Sends a friend request with a validation message to the search result passed as the extra
 * "info" (IntentHelper.startValidateActivity).
 */
public class ValidateActivity extends CustomActionBarActivity implements View.OnClickListener {

	private InviteInfo mInfo;
	private EditText mExtraEdit;

	@Override
	protected void onSetContentView(Bundle savedInstanceState) {
		setContentView(R.layout.im_validate);
	}

	@Override
	protected void onAfterSetContentView(Bundle savedInstanceState) {
		getCustomActionBarTitleView().setText(R.string.add_friends);
		// The extra is read once here and reused by onClick, so the intent must carry "info".
		mInfo = (InviteInfo) getIntent().getSerializableExtra("info");
		((TextView) findViewById(R.id.im_validate_nick)).setText(mInfo.nick);
		mExtraEdit = (EditText) findViewById(R.id.im_validate_et);
		findViewById(R.id.im_validate_send).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.im_validate_send:
			// The uid from the login token keys the cached profile that supplies my account and
			// nick for the request.
			long meUid = WidgetApp.getInstance().getApiCore().getLoginApi().getTokenInfo().uid;
			PersonInfo me = UserInfoManager.getInstance().getCacheBaseInfo(meUid);
			IMMsgManager.getInstance().validateFriend(mInfo.uid, mInfo.account, mInfo.nick, me.getAccount(),
					me.getNick(), mExtraEdit.getText().toString());
			// The screen closes right after the request is handed off; no result is awaited here.
			finish();
			break;
		}
	}
}
