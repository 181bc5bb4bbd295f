/*
 * Shows the conversation list as a swipe-menu list backed by ChatMsgHelper's history record list.
 * A tap opens a chat with that record's uid. A swipe reveals one delete button, which removes the
 * record from ChatMsgHelper and refreshes the adapter. The inflated list view is kept in a field,
 * so later onCreateView calls return the same view instead of building a new one. The two notify
 * methods let outside code refresh the list whenever records change.
 */
package rc.letshow.ui.im.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.im.adapter.ChatListAdapter;
import rc.letshow.ui.im.model.RecordListInfo;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.im.widget.SwipeMenu;
import rc.letshow.ui.im.widget.SwipeMenuCreator;
import rc.letshow.ui.im.widget.SwipeMenuItem;
import rc.letshow.ui.im.widget.SwipeMenuListView;

public class ChatFragment extends Fragment {

	private static final String TAG = ChatFragment.class.getSimpleName();

	private SwipeMenuListView mChatListView;

	private ChatListAdapter mChatListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the view built on the first call, so the listeners and the adapter are set only
		// once.
		if (mChatListView != null) {
			return mChatListView;
		}
		mChatListView = (SwipeMenuListView) inflater.inflate(R.layout.im_chat_listview, container, false);
		mChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				RecordListInfo info = (RecordListInfo) parent.getItemAtPosition(pos);
				IntentHelper.startChatActivity(info.uid, null);
			}
		});
		// The adapter reads the helper's record list, so the delete handler and the notify methods
		// below act on that same data.
		mChatListAdapter = new ChatListAdapter(ChatMsgHelper.getInstance().getHisRecordList());
		mChatListView.setAdapter(mChatListAdapter);
		intChatListView();
		return mChatListView;
	}

	private void intChatListView() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// Only one item is added, so it is index 0 in the menu click listener below.
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				deleteItem.setWidth((int) getActivity().getResources().getDimension(R.dimen.im_del_width));
				deleteItem.setIcon(R.drawable.news_delete);
				menu.addMenuItem(deleteItem);
			}
		};
		mChatListView.setMenuCreator(creator);
		mChatListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index) {
				case 0:
					RecordListInfo info = (RecordListInfo) mChatListAdapter.getItem(position);
					// The record is removed in the helper by uid, and then the adapter is told to
					// redraw.
					ChatMsgHelper.getInstance().removeRecordList(info.uid);
					mChatListAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	public void notifyDataSetChanged() {
		// Before onCreateView has run there is no adapter, so only the log line runs.
		if (mChatListAdapter != null) {
			mChatListAdapter.notifyDataSetChanged();
		}
		LogUtil.d(TAG, "dddsize: %d", ChatMsgHelper.getInstance().getHisRecordList().size());
	}

	public void notifyDataSetInvalidated() {
		if (mChatListAdapter != null) {
			mChatListAdapter.notifyDataSetInvalidated();
		}
		LogUtil.d(TAG, "dddsize: %d", ChatMsgHelper.getInstance().getHisRecordList().size());
	}

}
