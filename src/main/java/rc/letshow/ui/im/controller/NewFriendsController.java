/*
 * Shows the incoming friend requests held by IMMsgManager as a list. The raw requests go to a
 * FriendReqXmlTask queued on TaskManager. When the task finishes, onXmlParseFinish stores the
 * parsed list in mData and posts a UIEvent of type 5010, whose handler pushes mData into the
 * adapter. Bus events re-run the task when the requests change, and move a request whose accept
 * state changed to the top of the list.
 */
package rc.letshow.ui.im.controller;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.task.TaskManager;
import rc.letshow.controller.BaseController;
import rc.letshow.ui.R;
import rc.letshow.ui.event.UIEvent;
import rc.letshow.ui.im.FBFriendAdd;
import rc.letshow.ui.im.adapter.FriendRequestAdapter;
import rc.letshow.ui.im.model.FriendRequestInfo;
import rc.letshow.ui.im.model.OriReqInfo;
import rc.letshow.ui.im.task.FriendReqXmlTask;
import rc.letshow.ui.im.task.ParseXmlTask;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.ui.im.utils.IntentHelper;

public class NewFriendsController extends BaseController implements View.OnClickListener, ParseXmlTask.OnXmlParseListener {

	private IMMsgManager mManager;
	private Activity mContext;

	private ListView mListView;
	private FriendRequestAdapter mAdapter;
	private FriendReqXmlTask mTask;
	private List<FriendRequestInfo> mData;

	private View mLoadingView;

	public NewFriendsController(Activity context) {
		mContext = context;
		mManager = IMMsgManager.getInstance();
		initViews(context);
		bus.register(this);
	}

	private void initViews(Activity context) {
		mLoadingView = context.findViewById(R.id.new_friend_loading);
		mListView = (ListView) context.findViewById(R.id.im_new_friend_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FriendRequestInfo item = (FriendRequestInfo) parent.getItemAtPosition(position);
				// Only accepted requests open a chat with the sender.
				if (item != null && item.isAccept) {
					IntentHelper.startChatActivity(item.uid, item.nick);
				}
			}
		});
		// The adapter starts with no data; refreshList fills it once the first parse finishes.
		mAdapter = new FriendRequestAdapter(null);
		mListView.setAdapter(mAdapter);

		initTask();

		requestList();
	}

	private void requestList() {
		List<OriReqInfo> list = mManager.getFriendReqList();
		requestList(list);
	}

	/**
	 * Queues the same mTask again on each call with a non-empty list. Nothing is queued while
	 * mTask is null, which stays true until initTask sees a non-empty list.
	 */
	private synchronized void requestList(List<OriReqInfo> list) {
		if (list != null && list.size() > 0) {
			if (mTask != null) {
				TaskManager.getInstance().addTask(mTask);
			}
		}
	}

	private void initTask() {
		// The task is built at most once, over the request list returned at that moment.
		if (mTask == null) {
			List<OriReqInfo> list = mManager.getFriendReqList();
			if (list != null && list.size() > 0) {
				mTask = new FriendReqXmlTask(list, 4061);
				mTask.setOnXmlParseListener(this);
			}
		}
	}

	public void onEventMainThread(ShowEvent event) {
		switch (event.type) {
		case ShowEvent.B_FRIEND_REQUEST_CHANGE: {
			initTask();
			List<OriReqInfo> list = mManager.getFriendReqList();
			requestList(list);
			// An emptied request list starts no parse, so the old parsed entries are cleared here
			// directly.
			if (list != null && list.size() == 0 && mData != null) {
				mData.clear();
				refreshList();
			}
		}
			break;
		case ShowEvent.B_FRIEND_REQUEST_INVALIDATED: {
			// 已添加
			FriendRequestInfo info = (FriendRequestInfo) event.data;
			if (info != null && mData != null) {
				FriendRequestInfo item = null;
				synchronized (mData) {
					// Matches entries by uid and copies the new accept state onto the stored
					// entry.
					for (FriendRequestInfo i : mData) {
						if (i.uid == info.uid) {
							i.isAccept = info.isAccept;
							item = i;
							break;
						}
					}
				}
				if (item != null) {
					// The updated entry moves to the front. For example, with mData [A, B, C] and
					// an update for C, the adapter receives [C, A, B].
					mData.remove(item);
					mData.add(0, item);
					if (mAdapter != null) {
						mAdapter.setData(mData);
					}
				}
			}
		}
			break;
		}
	}

	private void refreshList() {
		if (mData != null) {
			mAdapter.setData(mData);
		}
	}

	public void onEventMainThread(UIEvent event) {
		switch (event.type) {
		// 5010 is the type that onXmlParseFinish posts, so this case applies the new parse result
		// to the list.
		case 5010:
			// 解析完成
			refreshList();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.im_newfriend_fb_add:
			Intent intent = new Intent(mContext, FBFriendAdd.class);
			mContext.startActivity(intent);
			break;

		}

	}

	@Override
	public void onXmlParseFinish() {
		// The result is not applied to the adapter here. Posting the event lets the main-thread
		// bus handler do the adapter update.
		mData = mTask.getParseList();
		bus.post(new UIEvent(5010, null));
	}

	public void gc() {
		bus.unregister(this);
	}
}
