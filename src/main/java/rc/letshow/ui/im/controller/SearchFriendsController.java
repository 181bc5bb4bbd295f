/*
 * Runs the add-friend search screen as a three-state machine held in mState. INIT shows the input
 * panel. SEARCHING shows the loading view while SearchFriendsGetter runs a request. SEARCHED shows
 * either the result list or an empty view. doSearch moves INIT to SEARCHING, and onSearchSuccessed
 * moves SEARCHING to SEARCHED. changeToInit, reached from the action bar's return button or from
 * onBackPressed, returns to INIT, and results that arrive once the state is no longer SEARCHING
 * are dropped.
 */
package rc.letshow.ui.im.controller;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import rc.letshow.api.WidgetApp;
import rc.letshow.api.services.ApiCore;
import rc.letshow.controller.BaseController;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.im.SearchFriendsGetter;
import rc.letshow.ui.im.adapter.FriendSearchAdapter;
import rc.letshow.ui.im.model.InviteInfo;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.TipHelper;

public class SearchFriendsController extends BaseController implements View.OnClickListener,
		SearchFriendsGetter.OnSearchResultListener {

	private TextView mTitleTv;

	private TextView mRightTv;

	private View mLoadView;

	private View mEmptyView;

	private ListView mResultLv;

	private EditText mInputEdit;

	private Activity mContext;

	private View mSearchView;

	private View mDelAll;

	private SearchFriendsGetter mFriendsGetter;

	private ApiCore apiCore = WidgetApp.getInstance().getApiCore();

	private FriendSearchAdapter mAdapter;

	private static final int INIT = 0;

	private static final int SEARCHING = 1;

	private static final int SEARCHED = 2;

	private int mState = INIT;

	public SearchFriendsController(Activity activity) {
		// initViews reads only its argument, not mContext, so assigning mContext afterwards does
		// not affect it.
		initViews(activity);
		mContext = activity;

		mFriendsGetter = new SearchFriendsGetter();
		mFriendsGetter.setListener(this);
	}

	private void initViews(Activity activity) {
		mTitleTv = (TextView) activity.findViewById(R.id.actionbar_title);
		mRightTv = (TextView) activity.findViewById(R.id.actionbar_right);
		mLoadView = activity.findViewById(R.id.im_search_loading);
		mResultLv = (ListView) activity.findViewById(R.id.im_search_results);
		mInputEdit = (EditText) activity.findViewById(R.id.im_search_friends_et);
		mEmptyView = activity.findViewById(R.id.im_search_empty);
		mSearchView = activity.findViewById(R.id.im_search_part);

		mTitleTv.setText(R.string.add_friends);
		mRightTv.setText(R.string.search);

		mDelAll = activity.findViewById(R.id.im_search_del_all);
		mDelAll.setOnClickListener(this);
		activity.findViewById(R.id.actionbar_return).setOnClickListener(this);
		mRightTv.setOnClickListener(this);

		mResultLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				InviteInfo item = (InviteInfo) parent.getItemAtPosition(position);
				// Only results already accepted as friends open a chat; tapping any other result
				// does nothing here.
				if (item.isAccept) {
					IntentHelper.startChatActivity(item.uid, item.nick);
				}
			}
		});

		mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean consume = false;
				// The keyboard's search action runs the same search as the action bar button.
				// Returning true consumes that action, while other actions return false and fall
				// through to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch();
					consume = true;
				}
				return consume;
			}
		});
		mInputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textChanged(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	private void textChanged(CharSequence text) {
		// The clear-all button shows only while the field holds text.
		if (text != null && text.length() != 0) {
			mDelAll.setVisibility(View.VISIBLE);
		} else {
			mDelAll.setVisibility(View.GONE);
		}
	}

	public void changeToInit() {
		mState = INIT;
		mLoadView.setVisibility(View.GONE);
		mTitleTv.setText(R.string.add_friends);
		mRightTv.setVisibility(View.VISIBLE);
		// showResult makes either the empty view or the result list visible. This branch therefore
		// hides the empty view when it is showing, and otherwise hides the list.
		if (mEmptyView.getVisibility() == View.VISIBLE) {
			mEmptyView.setVisibility(View.GONE);
		} else {
			mResultLv.setVisibility(View.GONE);
		}
		mSearchView.setVisibility(View.VISIBLE);
	}

	private void changeToSearched(List<InviteInfo> data) {
		mState = SEARCHED;
		mLoadView.setVisibility(View.GONE);
		mTitleTv.setText(R.string.search_result);
		mRightTv.setVisibility(View.GONE);
		mSearchView.setVisibility(View.GONE);

		showResult(data);

	}

	private boolean isListEmpty(List<InviteInfo> data) {
		return data == null || data.isEmpty();
	}

	private void showResult(List<InviteInfo> data) {
		if (isListEmpty(data)) {
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mResultLv.setVisibility(View.VISIBLE);
			// The adapter is created on the first non-empty result. Later results only call
			// notifyDataSetChanged on that existing adapter.
			if (mAdapter == null) {
				mAdapter = new FriendSearchAdapter(data);
				mResultLv.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private void doSearch() {
		CharSequence text = mInputEdit.getText();
		// An empty query shows a tip and leaves the state unchanged.
		if (text == null || text.length() == 0) {
			TipHelper.showShort(R.string.search_empty, Gravity.CENTER);
		} else {
			long meUid = (int) WidgetApp.getInstance().getApiCore().getLoginApi().getTokenInfo().uid;
			PersonInfo info = UserInfoManager.getInstance().getCacheBaseInfo(meUid);
			// A search for the user's own account is refused before any request is made.
			if (info.getAccount().equals(text.toString())) {
				TipHelper.showShort(R.string.search_forbid_me, Gravity.CENTER);
				return;
			}
			// The keyboard is hidden and the state set to SEARCHING before the request, so
			// onSearchSuccessed will accept its result.
			hideInputPanel();
			mState = SEARCHING;
			mLoadView.setVisibility(View.VISIBLE);
			mFriendsGetter.request(text.toString(), apiCore.getLoginApi().getTokenInfo());
		}
	}

	private void hideInputPanel() {
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.actionbar_return:
			// The return button steps back to INIT from the searching or results view. It finishes
			// the activity only when the screen is already in INIT.
			if (mState != INIT) {
				changeToInit();
			} else {
				if (mContext != null) {
					mContext.finish();
				}
			}

			break;
		case R.id.actionbar_right:
			doSearch();
			break;
		case R.id.im_search_del_all:
			mInputEdit.setText("");
			break;
		}
	}

	@Override
	public void onSearchError() {
		// mState stays SEARCHING after an error, so the return button or back still resets the
		// screen through changeToInit.
		mLoadView.setVisibility(View.GONE);
		TipHelper.showShort(R.string.exception_tip, Gravity.CENTER);
	}

	@Override
	public void onSearchSuccessed(List<InviteInfo> data) {
		mLoadView.setVisibility(View.GONE);

		// A result for a search cancelled through onBackPressed arrives with mState at INIT and is
		// ignored.
		if (mState == SEARCHING) {
			changeToSearched(data);
		}
	}

	/**
	 * Returns true when the press was consumed by going back to INIT. It returns false in INIT,
	 * leaving the back press to the activity.
	 */
	public boolean onBackPressed() {
		if (mState != INIT) {
			if (mState == SEARCHING) {
				mFriendsGetter.cancelTask();
			}
			changeToInit();
			return true;
		}
		return false;
	}

	public void gc() {
		// Drops the API core and getter references. doSearch uses both, so it must not run after
		// gc.
		apiCore = null;
		mFriendsGetter = null;
	}
}
