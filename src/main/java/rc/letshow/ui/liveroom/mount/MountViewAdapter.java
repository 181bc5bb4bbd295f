/*
 * Supplies fragments for a two-category pager: owned mounts and the mount market. For each
 * category list, getFragmentItem returns a loading page while the list is null, an empty page when
 * it has no items, and otherwise a MountPagerFragment for the page's slice of at most three items.
 * As each page's chosen listener, it forwards the chosen id to MountController and clears the
 * highlight on the page chosen before.
 */
package rc.letshow.ui.liveroom.mount;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

import rc.letshow.ui.adapter.CategoryPagerAdapter;
import rc.letshow.ui.fragments.LoadingFragment;

public class MountViewAdapter extends CategoryPagerAdapter implements MountPagerFragment.OnChosenClickListener{
	private static final int MY_MOUNT = 0;
	private static final int MOUNT_MARKET = 1;
	
	/**
	 * Items per page. MountPagerFragment also uses it as the grid's weight sum.
	 */
	static final int PAGER_TOTAL = 3;
	/**
	 * Index of the page holding the current choice, or -1 before any choice.
	 */
	private int mChosenPos;
	private MountController mountController;
	
	public MountViewAdapter(FragmentManager fm, ArrayList<MountInfo>... list) {
		super(fm, PAGER_TOTAL,list);
		mChosenPos = -1;
	}

	@Override
	protected Fragment getFragmentItem(int pos, int pageIndex, int itemIndex) {
		Fragment fragment;
		// A null list means the data has not loaded yet.
		if (_giftItems[pos] == null) {
			fragment = new LoadingFragment();
		} else  if (_giftItems[pos].size() == 0) {
			fragment = new MountEmptyFragment();
		} else {
			ArrayList<MountInfo> list = _giftItems[pos];
			fragment = getItemByList(list, pageIndex, itemIndex);
		}
		return fragment;
	}
	
	public void setMountController(MountController controller) {
		mountController = controller;
	}
	
	private Fragment getItemByList(ArrayList<MountInfo> list, int pageIndex, int itemIndex) {
		int size = list.size();
		// Ceiling division gives the page count. For 7 items, count is 3: pages 0 and 1 get [0,3)
		// and [3,6), and page 2 gets [6,7).
		int count = (size + PAGER_TOTAL - 1) / PAGER_TOTAL;
		MountPagerFragment fragment;
		if (pageIndex < count - 1) {
			fragment = MountPagerFragment.newFragment(list, pageIndex * PAGER_TOTAL,
					(pageIndex + 1) * PAGER_TOTAL);
		} else {
			fragment = MountPagerFragment.newFragment(list, pageIndex * PAGER_TOTAL,	size);
		}
		fragment.setOnChosenClickListener(this);
		
		Bundle bundle = fragment.getArguments();
		if (bundle != null) {
			// onChosen reads this index back and uses it to look up the page in mFragments.
			bundle.putInt("position", itemIndex);
		}
		return fragment;
	}
	
	@Override
	public void onChosen(MountPagerFragment fragment, MountInfo info) {
		Bundle bundle = fragment.getArguments();
		int pos = bundle.getInt("position");
		if (mountController != null) {
			mountController.chooseChange(info.id);
		}
		
		// clear the highlight on the previously chosen page
		if (mChosenPos != pos) {
			if (mChosenPos >= 0) {
				Fragment oldFragment = mFragments[mChosenPos];
				if (oldFragment != null && oldFragment instanceof MountPagerFragment) {
					((MountPagerFragment)oldFragment).clearChosenItem();
				} 
			}
			mChosenPos = pos;
		}
	}
}
