/*
 * Pages gift categories as fragments of PAGER_TOTAL (10) gifts each. A null category list shows a
 * loading page. An empty list shows PacketEmptyFragment when isGetPacketData is true and a loading
 * page otherwise. A filled list is cut into GiftPagerFragment slices.
 */
package rc.letshow.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

import rc.letshow.AppData;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.ui.fragments.GiftPagerFragment;
import rc.letshow.ui.fragments.LoadingFragment;
import rc.letshow.ui.fragments.PacketEmptyFragment;

public class GiftViewAdapter extends CategoryPagerAdapter {
    private static final int PAGER_TOTAL = 10;

    /**
     * One list per category, passed with the page size to CategoryPagerAdapter.
     */
    public GiftViewAdapter(FragmentManager fm, ArrayList<PropItemInfo>... data) {
        super(fm, PAGER_TOTAL, data);
    }

    @Override
    protected Fragment getFragmentItem(int page, int num, int cacheNum) {
        Fragment fragment;
        if (_giftItems[page] == null) {
            fragment = new LoadingFragment();
        } else if (_giftItems[page].size() == 0) {
            fragment = AppData.getInstance().getShowData().isGetPacketData() ? new PacketEmptyFragment() : new LoadingFragment();
        } else {
            ArrayList<PropItemInfo> propInfos = _giftItems[page];
            fragment = getItemByList(propInfos, num);
        }
        return fragment;
    }

    private Fragment getItemByList(ArrayList<PropItemInfo> info, int num) {
        // Ceiling division: 23 items give 3 pages, so pages 0 and 1 cover 0–10 and 10–20, and the
        // last page covers 20–23.
        int pagerCount = (info.size() + PAGER_TOTAL - 1) / PAGER_TOTAL;
        Fragment fragment;
        if (num < pagerCount - 1) {
            fragment = GiftPagerFragment.createFragment(info, num * PAGER_TOTAL, (num + 1) * PAGER_TOTAL);
        } else {
            fragment = GiftPagerFragment.createFragment(info, num * PAGER_TOTAL, info.size());
        }
        return fragment;
    }
}
