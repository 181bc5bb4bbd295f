/*
 * Filters the IM contact list as the user types and shows the matches. Each text change builds a
 * fresh result list of contacts whose nick contains the trimmed, lower-cased text, and passes it
 * to the adapter. An empty-state view appears only when a non-blank query matched nothing. Tapping
 * a row opens a chat with that contact through IntentHelper.
 */
package rc.letshow.ui.im;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.api.model.UserInfo;
import rc.letshow.ui.CustomActionBarActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.im.adapter.FriendAdapter;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.ui.im.utils.IntentHelper;

/**
 * Finds my contacts whose nick contains the typed text; a row opens the chat.
 */
public class LocalSearchFriends extends CustomActionBarActivity implements TextWatcher, AdapterView.OnItemClickListener {

	private FriendAdapter mAdapter;
	private View mEmptyView;

	@Override
	protected void onSetContentView(Bundle savedInstanceState) {
		setContentView(R.layout.im_local_search);
	}

	@Override
	protected void onAfterSetContentView(Bundle savedInstanceState) {
		getCustomActionBarTitleView().setText(R.string.search);
		mEmptyView = findViewById(R.id.im_local_search_empty);
		ListView listView = (ListView) findViewById(R.id.im_local_search_list);
		// FriendAdapter changes the list it is given, so it gets its own, never the contact list.
		mAdapter = new FriendAdapter(new ArrayList<UserInfo>(), this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		((EditText) findViewById(R.id.im_local_search_et)).addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Trimming makes a query of only spaces count as blank. Lower-casing both sides makes the
		// match ignore case, so "an" matches the nick "Jane".
		String key = s.toString().trim().toLowerCase();
		List<UserInfo> result = new ArrayList<UserInfo>();
		// A blank query yields an empty result, which clears the list instead of showing every
		// contact.
		if (key.length() > 0) {
			for (UserInfo info : IMMsgManager.getInstance().getContactList()) {
				// Contacts without a nick never match.
				if (info.getNick() != null && info.getNick().toLowerCase().contains(key)) {
					result.add(info);
				}
			}
		}
		mAdapter.setData(result);
		// For blank text the list is simply empty and the hint stays hidden; the hint shows only
		// when a real query has no hit.
		mEmptyView.setVisibility(key.length() > 0 && result.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is read from the adapter's current data, so the position refers to the last
		// filtered list.
		UserInfo info = (UserInfo) parent.getItemAtPosition(position);
		IntentHelper.startChatActivity(info.getUid(), info.getNick());
	}
}
