/*
 * Shows the friend list from IMMsgManager's contact list, with a header that holds a new-friends
 * entry and a search entry. The item click listener and the new-request badge state may be set
 * before the view exists. They are kept in fields and applied when onCreateView inflates the list.
 * The new-friends entry opens NewFriendsActivity, hides the badge, tells the controller and clears
 * the request flag in ChatMsgHelper, so setController must be called before that click.
 */
package rc.letshow.ui.im.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import rc.letshow.api.model.UserInfo;
import rc.letshow.ui.R;
import rc.letshow.ui.im.LocalSearchFriends;
import rc.letshow.ui.im.NewFriendsActivity;
import rc.letshow.ui.im.adapter.FriendAdapter;
import rc.letshow.ui.im.controller.FriendsController;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.IMMsgManager;

public class FriendsFragment extends Fragment implements View.OnClickListener {

	private ListView mListView;

	private AdapterView.OnItemClickListener mItemClickListener;

	private View mNewFriendIcon, mHeaderView;

	/**
	 * Badge visibility recorded by checkIcon while the header is not yet inflated; onCreateView
	 * applies it once.
	 */
	private int visible = View.GONE;

	private FriendAdapter mFriendAdapter;

	private FriendsController mController;

	public void setController(FriendsController controller) {
		this.mController = controller;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mListView != null) {
			return mListView;
		}
		mListView = (ListView) inflater.inflate(R.layout.im_fri_listview, container, false);
		// Applies a listener given to setOnItemClickListener before the view existed; the header
		// takes position 0 in the positions it receives.
		mListView.setOnItemClickListener(mItemClickListener);
		mHeaderView = inflater.inflate(R.layout.friends_list_header, null);

		mHeaderView.findViewById(R.id.im_newfri_layout).setOnClickListener(this);
		mHeaderView.findViewById(R.id.im_fri_search_layout).setOnClickListener(this);
		// The header is added before setAdapter, the order that older ListView versions require.
		mListView.addHeaderView(mHeaderView);
		if (mFriendAdapter == null) {
			mFriendAdapter = new FriendAdapter(IMMsgManager.getInstance().getContactList(),getActivity());
			mListView.setAdapter(mFriendAdapter);
		}
		mNewFriendIcon = mHeaderView.findViewById(R.id.iv_new);
		mNewFriendIcon.setVisibility(visible);
		return mListView;
	}

	public void addData(List<UserInfo> list) {
		if (mFriendAdapter != null) {
			mFriendAdapter.addData(list);
		}
	}

	public void clearAdapter() {
		if (mFriendAdapter != null) {
			mFriendAdapter.clear();
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mItemClickListener = listener;
		if (mListView != null) {
			mListView.setOnItemClickListener(listener);
		}
	}

	public void checkIcon() {
		if (ChatMsgHelper.getInstance().hasFriendRequest()) {
			if (mNewFriendIcon != null) {
				mNewFriendIcon.setVisibility(View.VISIBLE);
			} else {
				// The icon is not inflated yet, so the state is saved for onCreateView to apply.
				visible = View.VISIBLE;
			}
		} else {
			if (mNewFriendIcon != null) {
				mNewFriendIcon.setVisibility(View.GONE);
			} else {
				visible = View.GONE;
			}
		}
	}

	public void notifyDataSetChanged() {
		if (mFriendAdapter != null) {
			mFriendAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.im_newfri_layout:
			Intent intent = new Intent(getActivity(), NewFriendsActivity.class);
			getActivity().startActivity(intent);
			if (null != mNewFriendIcon) {
				mNewFriendIcon.setVisibility(View.GONE);
			}
			// Lets the controller hide its own new-friend marker as well.
			mController.friendNewIcon(View.GONE);
			ChatMsgHelper.getInstance().setHasFriendRequest(false);
			break;
		case R.id.im_fri_search_layout:
			Intent intent1 = new Intent(getActivity(), LocalSearchFriends.class);
			getActivity().startActivity(intent1);
			break;
		default:
			break;
		}
	}

}
