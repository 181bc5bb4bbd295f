/*
 * Pager adapter that shows fragments in the order addPager added them, with an empty title on
 * every page.
 */
package rc.letshow.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * LiveRoomTabPageAdapter: LiveRoom 面板总的pagers
 *
 */
public class LiveRoomTabPageAdapter extends FragmentPagerAdapter{
    /** 面板们*/
    private List<Fragment> mFragments;  
    private FragmentManager mFm;
    public LiveRoomTabPageAdapter(FragmentManager fm){
        super(fm);
        mFm = fm;
        mFragments = new ArrayList<Fragment>();
    } 
    
    /** 添加一个 面板*/
    public void addPager(Fragment fragment){
    	// Neither addPager nor clearPager notifies the pager, so a change shows only after the
    	// caller calls notifyDataSetChanged.
    	mFragments.add(fragment);
    }
    
    /** 清空面板*/
    public void clearPager(){
    	mFragments.clear();
    }
    
    /* 设置title*/
    @Override
    public CharSequence getPageTitle(int position) {
    	return "";
    }     
    
    /* 得到当前的 pager*/
    @Override
    public Fragment getItem(int position) {
        // position indexes the list directly, so it must be below getCount.
        return mFragments.get(position);
    }

    /* 总计的 Pager 的数量*/
    @Override
    public int getCount() {
        return mFragments != null ? mFragments.size() : 0;
    }
}
