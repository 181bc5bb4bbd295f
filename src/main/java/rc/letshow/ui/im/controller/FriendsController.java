/*
 * Drives the instant-messaging screen, which switches between a friend-list fragment and a
 * chat-list fragment through two radio tabs. The constructor wires both fragments, binds the
 * views, loads the chat records, and registers on the bus and for date-change broadcasts. gc
 * undoes those two registrations. Contact loading goes through IMMsgManager: friendSelected
 * requests the list when needed, and the onContactBegin, onContactFinish and onRefresh callbacks
 * clear, fill and redraw the friend fragment. Bus events and checkIcon keep the unread-chat and
 * friend-request badges and the chat list current.
 */
package rc.letshow.ui.im.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.List;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.UserInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.BaseController;
import rc.letshow.ui.R;
import rc.letshow.ui.im.SearchFriendsActivity;
import rc.letshow.ui.im.fragments.ChatFragment;
import rc.letshow.ui.im.fragments.FriendsFragment;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.ChatRecordHelper;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.ui.im.utils.IntentHelper;

public class FriendsController extends BaseController implements IMMsgManager.OnContactListener,
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private static final String TAG = FriendsController.class.getSimpleName();

	private FragmentActivity mContext;

	private RadioButton mFriendRadio;
	private RadioButton mChatRadio;
	private View mLoadingView;

	private View mFriendNewIv;
	private View mChatNewIv;

	private IMMsgManager mManager;

	private FriendsFragment mFriendFragment;

	private ChatFragment mChatFragment;

	/**
	 * Registered in the constructor for ACTION_DATE_CHANGED. On each broadcast, ChatMsgHelper
	 * rebuilds the time strings of every record in the chat list.
	 */
	private BroadcastReceiver mDateTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(TAG, "onReceiver:" + mDateTimeReceiver);
			ChatMsgHelper.getInstance().updateAllRecordListTimeString();
		}
	};

	public FriendsController(FragmentActivity context) {
		mContext = context;

		mManager = IMMsgManager.getInstance();

		// fragment
		Fragment fragment = context.getSupportFragmentManager().findFragmentById(R.id.im_fri_fragment);
		// The cast assumes the fragment with this id is a FriendsFragment. mFriListener is already
		// set here, because field initializers run before the constructor body wherever they
		// appear in the class.
		mFriendFragment = (FriendsFragment) fragment;
		mFriendFragment.setController(this);
		mFriendFragment.setOnItemClickListener(mFriListener);

		mChatFragment = (ChatFragment) context.getSupportFragmentManager().findFragmentById(R.id.im_chat_fragment);
		mChatFragment.notifyDataSetChanged();

		// initViews must come after both fragment lookups: it ends in friendSelected, which hides
		// mChatFragment and shows mFriendFragment in one transaction.
		initViews(context);

		ChatRecordHelper.getInstance().loadRecordList();

		bus.register(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		// This registration is undone only in gc. gc must be called exactly once, since
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		context.registerReceiver(mDateTimeReceiver, filter);

	}

	private void initViews(Activity context) {
		// The contact listener is set before friendSelected, so a contact request started there
		// reports back to this controller.
		mManager.setOnContactListener(this);

		mFriendRadio = (RadioButton) context.findViewById(R.id.im_tab_friends);
		mChatRadio = (RadioButton) context.findViewById(R.id.im_tab_chat);
		mLoadingView = context.findViewById(R.id.friend_loading);

		mFriendNewIv = context.findViewById(R.id.im_friend_new_iv);
		mChatNewIv = context.findViewById(R.id.im_chat_new_iv);

		// The listeners are attached before friendSelected runs, so its setChecked call also
		// reaches onCheckedChanged.
		mChatRadio.setOnCheckedChangeListener(this);
		mFriendRadio.setOnCheckedChangeListener(this);

		context.findViewById(R.id.im_friend_add).setOnClickListener(this);

		friendSelected();
	}

	private void friendSelected() {
		// If the tab was unchecked, setChecked fires onCheckedChanged, which calls this method
		// again. On that nested call the radio is already checked, so the recursion stops after
		// one level.
		if (!mFriendRadio.isChecked()) {
			mFriendRadio.setChecked(true);
		}
		// The loading view stays visible until onContactFinish hides it.
		if (mManager.isNeedLoad()) {
			showLoading();
			mManager.requestContactList();
		}
		FragmentTransaction ft = mContext.getSupportFragmentManager().beginTransaction();
		if (ft != null) {
			ft.hide(mChatFragment).show(mFriendFragment).commit();
		}
	}

	private void showLoading() {
		mLoadingView.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		mLoadingView.setVisibility(View.GONE);
	}

	private void chatSelected() {
		if (!mChatRadio.isChecked()) {
			mChatRadio.setChecked(true);
		}
		FragmentTransaction ft = mContext.getSupportFragmentManager().beginTransaction();
		if (ft != null) {
			ft.hide(mFriendFragment).show(mChatFragment).commit();
		}
	}

	// 添加好友／聊天记录／更新状态／删除聊天
	public void onEventMainThread(ShowEvent event) {
		// This is called for events posted on the bus this controller registers with in the
		// constructor. Event types other than these four are ignored.
		switch (event.type) {
		case ShowEvent.B_FRIEND_REQUEST_CHANGE:
		case ShowEvent.B_CHAT_COME:
			checkIcon();
			break;
		case ShowEvent.B_CHAT_LIST_CHANGED:
			if (mChatFragment != null) {
				mChatFragment.notifyDataSetChanged();
			}
			break;
		case ShowEvent.B_CHAT_LIST_VALIDATE:
			if (mChatFragment != null) {
				mChatFragment.notifyDataSetInvalidated();
			}
			break;
		}
	}

	public void checkIcon() {
		// The chat badge goes INVISIBLE and keeps its layout space, while the friend badge goes
		// GONE and collapses. The friend fragment then refreshes its own badge.
		if (ChatMsgHelper.getInstance().isChatUnread()) {
			mChatNewIv.setVisibility(View.VISIBLE);
		} else {
			mChatNewIv.setVisibility(View.INVISIBLE);
		}

		if (ChatMsgHelper.getInstance().hasFriendRequest()) {
			mFriendNewIv.setVisibility(View.VISIBLE);
		} else {
			mFriendNewIv.setVisibility(View.GONE);
		}

		mFriendFragment.checkIcon();
	}

	private void addChatListTest(List<ChatInfo> list) {
		int i = 0;
		int[] ids = { 4037137, 5495762, 7614019, 8015417, 8472138 };
		while (i < 5) {
			ChatInfo chatInfo = new ChatInfo();
			chatInfo.uid = ids[i];
			chatInfo.name = "INFO" + i;
			chatInfo.content = "dmsdksajdasdsa";
			chatInfo.time = "11:" + (20 + i);
			list.add(chatInfo);
			i++;
		}
	}

	@Override
	public void onContactBegin() {
		// Because the adapter is cleared here, the friend list stays empty if onContactFinish
		// later arrives with null data.
		mFriendFragment.clearAdapter();
	}

	@Override
	public void onContactFinish(List<UserInfo> data) {
		LogUtil.d(TAG, "onContactFinish");
		hideLoading();
		if (data != null) {
			mFriendFragment.addData(data);
		}
	}

	/**
	 * A Handler built without a Looper argument uses the looper of the thread that creates this
	 * controller. onRefresh can therefore be called from another thread while notifyDataSetChanged
	 * still runs on that thread.
	 */
	private Handler mHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mFriendFragment != null) {
				mFriendFragment.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onRefresh() {
		mHandle.sendEmptyMessage(0);
		LogUtil.d(TAG, "mFriendAdapter onRefresh");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecked events return early, so a tab turning off never triggers a fragment switch;
		// only the tab turning on does.
		if (!isChecked) {
			return;
		}
		if (buttonView == mChatRadio) {
			chatSelected();
		} else if (buttonView == mFriendRadio) {
			friendSelected();
		}
	}

	private AdapterView.OnItemClickListener mFriListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Items come from the list this listener is attached to in the constructor. A null
			// item opens nothing.
			UserInfo info = (UserInfo) parent.getItemAtPosition(position);
			if (info != null) {
				IntentHelper.startChatActivity(info.getUid(), info.getNick());
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.im_friend_add:
			Intent intent = new Intent(mContext, SearchFriendsActivity.class);
			mContext.startActivity(intent);
			break;
		}
	}

	/**
	 * visible takes a View visibility constant such as VISIBLE or GONE.
	 */
	public void friendNewIcon(int visible) {
		mFriendNewIv.setVisibility(visible);
	}

	/**
	 * Undoes the constructor's bus and receiver registrations. Call it once, when the screen goes
	 * away.
	 */
	public void gc() {
		bus.unregister(this);
		mContext.unregisterReceiver(mDateTimeReceiver);
	}
}
