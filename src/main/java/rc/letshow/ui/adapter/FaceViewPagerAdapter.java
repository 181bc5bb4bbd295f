/*
 * Pages are views made up front and kept for the adapter's life. instantiateItem attaches the view
 * for a position and returns the view itself as the page key, which isViewFromObject matches by
 * identity. destroyItem only detaches the view, so the same page can be attached again later.
 */
package rc.letshow.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Shows a fixed list of views as pages, one view per page.
 */
public class FaceViewPagerAdapter extends PagerAdapter {

    private List<View> mPages;

    public FaceViewPagerAdapter(List<View> pages) {
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages == null ? 0 : mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = mPages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
