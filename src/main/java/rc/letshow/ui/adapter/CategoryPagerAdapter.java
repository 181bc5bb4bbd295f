/*
 * Splits several category lists into pages of at most pageTotal items and serves one fragment per
 * page to a ViewPager. mIndexes holds the first page number of each category, so a page position
 * maps to a category and an offset within it. Subclasses build each page in getFragmentItem, and
 * built fragments are cached by position in mFragments until destroyed or reset. With pageTotal 8
 * and lists of sizes 10, 0 and 17, the categories take 2, 1 and 3 pages, mIndexes is [0, 2, 3] and
 * the count is 6.
 */
package rc.letshow.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class CategoryPagerAdapter<T> extends FragmentStatePagerAdapter {
    private volatile int mCount;
    protected Fragment[] mFragments;
    protected int[] mIndexes;

    private final int mTotalInPager;
    protected ArrayList<T>[] _giftItems;
    private FragmentManager fragmentManager;

    /**
     * pageTotal must be above zero, because calculateCount divides by it.
     */
    public CategoryPagerAdapter(FragmentManager fragmentManager, int pageTotal, ArrayList<T>... list) {
        super(fragmentManager);
        mTotalInPager = pageTotal;
        _giftItems = list;
        this.fragmentManager = fragmentManager;

        // mIndexes must exist before calculateCount, which writes each category's start into it;
        // the fragment cache is sized only after the count is known.
        mIndexes = new int[list.length];
        calculateCount();
        mFragments = new Fragment[mCount];
    }

    public void setData(ArrayList<T>... list) {
        _giftItems = list;

        mIndexes = new int[list.length];
        calculateCount();
        mFragments = new Fragment[mCount];

        // Because getItemPosition returns POSITION_NONE, this rebuilds every page rather than
        // reusing old fragments.
        notifyDataSetChanged();
    }

    /**
     * Finds the last category whose first page is not after the given page and returns the offset
     * inside it, or -1 when that category is null or empty. With mIndexes [0, 2, 3], page 4 gives
     * category 2 and offset 1, while page 2 falls in the empty category 1 and gives -1.
     */
    public int getCurrentItem(int index) {
        int maxIndex = mIndexes.length - 1;
        int ii = mIndexes[maxIndex];
        while (ii > index) {
            maxIndex--;
            if (maxIndex < 0) {
                break;
            }
            ii = mIndexes[maxIndex];
        }

        if (maxIndex < 0 ||
                _giftItems[maxIndex] == null ||
                _giftItems[maxIndex].size() == 0) {
            return -1;
        }

        return index - mIndexes[maxIndex];
    }

    public int getItemCount(int level) {
        final int length = mIndexes.length;
        if (level >= length) {
            return -1;
        }

        // The last category has no next start, so its page count is taken from the total: with a
        // total of 6 and a start of 3, it spans 3 pages.
        if (level == length - 1) {
            final int mCount = this.mCount - mIndexes[length - 1];
            return mCount;
        }

        int count = mIndexes[level + 1] - mIndexes[level];

        return count;
    }

    private void calculateCount() {
        mCount = 0;

        int ii = 0;
        for (ArrayList<T> list : _giftItems) {
            mIndexes[ii] = mCount;
            if (list == null || list.size() == 0) {
                // A null or empty list still takes one page, so every category has a position in
                // the pager.
                mCount += 1;
            } else {
                // Rounds up, so 17 items with 8 per page gives 3 pages.
                mCount += (list.size() + mTotalInPager - 1) / mTotalInPager;
            }
            ii++;
        }
    }

    public int getIndexFromPosition(int position) {
        int mIndexesSize = mIndexes.length - 1;
        // Each category except the last is checked against the range from its start up to the next
        // start; any position before the total that is not found there belongs to the last
        // category.
        for (int i = 0; i < mIndexesSize; i++) {
            int startIndex = mIndexes[i];
            int endIndex = mIndexes[i + 1];
            if (position >= startIndex && position < endIndex) {
                return i;
            }
        }

        return position >= mCount ? -1 : mIndexesSize;
    }

    public int getIndexItem(int index) {
        int mIndexesSize = mIndexes.length;

        if (index < 0 || mIndexesSize <= index) {
            return -1;
        }

        return mIndexes[index];
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object item) {
        try {
            // Exceptions from the base class are ignored so that the cache slot is still cleared
            // below.
            super.destroyItem(container, position, item);
        } catch (Exception e) {
            // ignored, the cached fragment is dropped anyway
        }

        mFragments[position] = null;
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        int count = getCount();
        if (position >= count) {
            return null;
        }

        // A cached fragment is returned as is; a new one is built only when the slot is empty.
        if (mFragments[position] != null) {
            return mFragments[position];
        }

        Fragment result = getItemInner(position);
        mFragments[position] = result;
        return result;
    }

    private Fragment getItemInner(int position) {
        int index = getIndexFromPosition(position);
        if (index < 0) {
            return null;
        }

        int group = mIndexes[index];

        // The offset is the page number inside the category, counted from its first page.
        int start = position - group;

        return getFragmentItem(index, start, position);
    }

    protected abstract Fragment getFragmentItem(int index, int offset, int position);

    /**
     * After this, mFragments and _giftItems are null, so the adapter must not be queried until
     * setData runs again.
     */
    public void trash() {
        clearFragments();

        _giftItems = null;
    }

    private void clearFragments() {
        int index = 0;
        int length = mFragments.length;
        for (; index < length; index++) {
            mFragments[index] = null;
        }

        mFragments = null;
    }
}
