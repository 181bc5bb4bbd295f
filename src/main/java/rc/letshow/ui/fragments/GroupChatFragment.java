/*
 * Hosts the group chat message list. The inflated view is kept across onCreateView calls and is
 * detached from any previous parent before being returned. Each view creation builds a fresh
 * GroupChatTextController and LoadGiftController and wires them to the spirit view, the outer view
 * and the input controller; onDestroyView tears them down again. setInputViewController must be
 * called before the view is created, because initData uses that controller without a null check.
 */
package rc.letshow.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import rc.letshow.AnimationHelper.SpiritView;
import rc.letshow.LifeCycle;
import rc.letshow.controller.LoadGiftController;
import rc.letshow.ui.R;
import rc.letshow.ui.liveroom.GroupChatTextController;
import rc.letshow.ui.liveroom.InputViewController;
import rc.letshow.ui.liveroom.OuterView;

/**
 * A simple {@link Fragment} subclass. 
 */
public class GroupChatFragment extends Fragment implements View.OnClickListener, InputViewController.OnSendMsgListener{
	public final static String TAG = GroupChatFragment.class.getSimpleName();
	private ViewGroup viewGroup;
	private ListView lv_message;
	private GroupChatTextController mGroupChatTextController;
	private SpiritView _spiritView;
	private LoadGiftController mLoadGiftController;
	private InputViewController mInputController;

    /**
     * May be called before or after view creation. The view is stored for the next initData and
     * also passed straight to an existing gift controller.
     */
    public void setSpiritView(SpiritView spiritView)
    {
        _spiritView = spiritView;
        if(mLoadGiftController != null)
            mLoadGiftController.setSpiritView(spiritView);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LifeCycle.Track(TAG, this);
		// Only the first call inflates and binds the scroll listener. Later calls reuse the same
		// view tree and list view.
		if (viewGroup == null) {
			initView(inflater);
			bindListener();
		} else {// 如果当前View对象已经存在自身的父亲View容器内,  必须先将自身从当前父亲中移除掉
			container.removeView(viewGroup);
			ViewGroup parent = (ViewGroup) viewGroup.getParent();
			if (parent != null) {
				parent.removeView(viewGroup);
			}
		}
		// Runs on every view creation, so the controllers from the previous view must have been
		// released by destroyData in onDestroyView.
		initData();
		return viewGroup;
	}

	private OuterView mOutView;
	public void setOutView(OuterView outView){
		this.mOutView = outView;
	}
	public void setInputViewController(InputViewController inputViewController) {
		this.mInputController = inputViewController;
	}
	
	@Override
	public void onDestroyView() {
		LifeCycle.UnTrack(this);
		super.onDestroyView();
		// No null check is needed on the text controller, because initData always sets it before
		// the view can be destroyed.
		destroyData();
	}

	private void initView(LayoutInflater inflater) {
		// Inflated without a parent, so the view is not tied to any one container and can be
		// re-added after being detached.
		viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_group_chat, null, false);
		lv_message = (ListView) viewGroup.findViewById(R.id.lv_message);
	}

	private void bindListener() {
		lv_message.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if (lv_message.getLastVisiblePosition() == (lv_message.getCount() - 1)) {
					}
					break;
				default:
					break;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

	}

	private void initData() {
		mGroupChatTextController = new GroupChatTextController();
		mGroupChatTextController.init(getActivity(), lv_message);
		mGroupChatTextController.setSpiritView(_spiritView);
		mLoadGiftController = new LoadGiftController(getActivity());
		if (mOutView != null) {
			// Gives the outer view the same gift controller that handleKeyBack and setSpiritView
			// use.
			mOutView.setLoadGiftController(mLoadGiftController);
		}
		mLoadGiftController.setSpiritView(_spiritView);
		// Shares the chat list's adapter with the input controller, so sent messages go to the
		// list this fragment shows.
		mInputController.setChatAdapter(mGroupChatTextController.getChatAdapter());
	}

	private void destroyData() {
		mGroupChatTextController.gc();
		mGroupChatTextController = null;

		if (mLoadGiftController != null) {
			mLoadGiftController.gc();
			mLoadGiftController = null;
		}
	}

	/**
	 * Valid only while the view exists, since the gift controller is null before initData and
	 * after destroyData. Returns true only when an open gift display was closed.
	 */
	public boolean handleKeyBack() {
		boolean isConsumed = false;
		if (mLoadGiftController.isGiftShow()) {
			mLoadGiftController.closeGiftContent();
			isConsumed = true;
		}
		return isConsumed;
	}

	@Override
	public void onClick(View v) {
	}

	public void updateStatus(Boolean isShowRank) {
	}

	public void notifyNewMsg(boolean userIsZoom) {
	}

	private void showRainBow() {
	}

	private void start() {
	}

	@Override
	public void sendMsgOver() {
		if((lv_message != null) && (lv_message.getAdapter() != null)) {
			// Posted so the jump to the last row happens after the list has processed the new
			// message. The adapter is checked again because it may be gone by the time the
			// runnable runs.
			lv_message.post(new Runnable() {
				@Override
				public void run() {
					if(lv_message.getAdapter() != null)
						lv_message.setSelection(lv_message.getAdapter().getCount() - 1);	
				}
			});
		}
	}
	
}
