/*
 * Pager adapter for three singer list tabs, hot, auth and recent, each a SingerListFragment with
 * its own list type that shares one SingerListMgr. init must run before the pager uses it; until
 * then the count is 0 and titles are empty.
 */
package rc.letshow.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.SingerListMgr;
import rc.letshow.controller.SingerListMgr.LIST_TYPE;
import rc.letshow.ui.fragments.SingerListFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

	public static final String TAG = "MainPagerAdapter";

	private List<SingerListFragment> _fragments;

	public MainPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Each call builds new fragment instances and replaces the list; tab titles come from the
	 * first constructor argument.
	 */
	public void init(SingerListMgr singerFetcher) {

		_fragments = new ArrayList<SingerListFragment>();
		_fragments.add(new SingerListFragment("热门", singerFetcher,
				LIST_TYPE.LIST_TYPE_HOT));

		_fragments.add(new SingerListFragment("认证", singerFetcher,
				LIST_TYPE.LIST_TYPE_AUTH));

		_fragments.add(new SingerListFragment("最近", singerFetcher,
				LIST_TYPE.LIST_TYPE_RECNET));

	}

	@Override
	public CharSequence getPageTitle(int position) {
		return _fragments == null?"":_fragments.get(position).getTitle();
	}

	@Override
	public Fragment getItem(int position) {
		LogUtil.d(TAG, "getItem,pos:%d", position);

		// Reached only after init in normal use, because getCount returns 0 before it.
		return _fragments.get(position);
	}

	@Override
	public int getCount() {
		return _fragments == null?0:_fragments.size();
	}

}
