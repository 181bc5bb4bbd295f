/*
 * Adds swipe-to-reveal menus to a ListView by wrapping the adapter, so each row view sits inside a
 * MenuRow with a horizontal menu built by the SwipeMenuCreator. Touch handling runs in stages.
 * onInterceptTouchEvent records the down point, the touched row and its starting offset, and
 * closes any other open row. checkSwipe then settles the gesture as a swipe or a scroll, and
 * onTouchEvent drags the row's offset and, on release, snaps it fully open or shut. mOpenRow is
 * the row left open, and a recycled row is closed when it is rebound.
 */
package rc.letshow.ui.im.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

import rc.letshow.ui.R;

/**
 * A ListView whose rows slide left under a horizontal drag to show the menu that the
 * SwipeMenuCreator built for them. A row stays open when dragged past half its menu width; touching
 * another row closes it. Clicking a menu item calls the OnMenuItemClickListener with the adapter
 * position, and closes the row unless the listener returns true.
 */
public class SwipeMenuListView extends ListView {

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    /**
     * This is the minimum move in pixels before a gesture counts as a swipe or a scroll, taken
     * from the platform's ViewConfiguration.
     */
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * This is the touched row's offset at ACTION_DOWN, so dragging a row that is already open
     * continues from its open position.
     */
    private int mDownOffset;
    /**
     * mSwiping and mScrolling are never both set in one gesture. Once either is set, checkSwipe
     * stops deciding until the next ACTION_DOWN resets them.
     */
    private boolean mSwiping;
    private boolean mScrolling;
    /**
     * This is the row under the finger at ACTION_DOWN. It is null when the press lands off any row
     * or on a child that is not a MenuRow.
     */
    private MenuRow mTouchRow;
    /**
     * This is the row left open by the last swipe. A press on any other row closes it first, so
     * only this row stays open.
     */
    private MenuRow mOpenRow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Read when a row is built, so it may be set after setAdapter.
     */
    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Null is passed through without wrapping, so clearing the adapter still works.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            mScrolling = false;
            // Off any row, pointToPosition gives -1, so the index is negative and getChildAt
            // returns null. For an in-range row, with the first visible position at 10, adapter
            // position 12 is child 2.
            View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
            mTouchRow = child instanceof MenuRow ? (MenuRow) child : null;
            mDownOffset = mTouchRow == null ? 0 : mTouchRow.mOffset;
            // Any press on another row closes the open menu, even if it turns out to be a tap or a
            // scroll.
            if (mOpenRow != null && mOpenRow != mTouchRow) {
                closeRow(mOpenRow);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Returning true takes the rest of the gesture away from child views, such as the menu
            // buttons, once it becomes a swipe.
            if (checkSwipe(ev)) {
                return true;
            }
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            if (checkSwipe(ev)) {
                // Moving left raises the offset. Down at x=300 and now at x=240, with a start
                // offset of 0, gives 60, and setOffset clamps that value to the menu width.
                mTouchRow.setOffset(mDownOffset + (int) (mDownX - ev.getX()));
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mSwiping) {
                mSwiping = false;
                // With a 200 px menu, an offset of 101 snaps fully open to 200, while 100 or less
                // closes to 0.
                if (mTouchRow.mOffset > mTouchRow.getMenuWidth() / 2) {
                    mTouchRow.setOffset(mTouchRow.getMenuWidth());
                    mOpenRow = mTouchRow;
                } else {
                    closeRow(mTouchRow);
                }
                // The release is consumed so the list does not treat it as a click or a fling.
                return true;
            }
            break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Decides once per gesture: a mostly horizontal move past the touch slop on a row with a menu
     * starts a swipe, a vertical one leaves the gesture to the list.
     */
    private boolean checkSwipe(MotionEvent ev) {
        if (mSwiping) {
            return true;
        }
        // A zero menu width, whether the row has no items or has not yet been measured, disables
        // swiping for that row.
        if (mScrolling || mTouchRow == null || mTouchRow.getMenuWidth() == 0) {
            return false;
        }
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        // A tie goes to scrolling. With a slop of 16, dx=dy=20 starts a scroll.
        if (dy > mTouchSlop && dy >= dx) {
            mScrolling = true;
        } else if (dx > mTouchSlop && dx > dy) {
            mSwiping = true;
            // The list forgets the press it started, so the row is not clicked on release.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            if (getParent() != null) {
                // This stops a scrolling parent from taking over the rest of the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        // The result is false while the move stays within the slop, so later moves are checked
        // again.
        return mSwiping;
    }

    private void closeRow(MenuRow row) {
        // Offset 0 also hides the menu view, through setOffset.
        row.setOffset(0);
        if (mOpenRow == row) {
            mOpenRow = null;
        }
    }

    public interface OnMenuItemClickListener {
        /**
         * Return true to keep the row open after the click. position is the adapter position
         * stored when the row was last bound, and index is the item's place in the menu.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * One row: the adapter's view, with the menu laid out just right of it and shifted left by
     * mOffset.
     */
    private class MenuRow extends ViewGroup {
        private View mContent;
        private LinearLayout mMenuView;
        private SwipeMenu mMenu;
        /**
         * This is how many pixels the content is shifted left; setOffset keeps it between 0 and
         * the menu's measured width.
         */
        private int mOffset;
        /**
         * getView rewrites this on every bind, so a recycled row reports its current item.
         */
        private int mPosition;

        MenuRow(Context context, View content, SwipeMenu menu) {
            super(context);
            mMenu = menu;
            mMenuView = new LinearLayout(context);
            mMenuView.setOrientation(LinearLayout.HORIZONTAL);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                ImageView itemView = new ImageView(context);
                // Every item view shares this id, so clicks are told apart by the captured index,
                // not by id.
                itemView.setId(R.id.swipe_menu_item);
                itemView.setBackground(item.getBackground());
                if (item.getIcon() != 0) {
                    itemView.setImageResource(item.getIcon());
                }
                itemView.setScaleType(ImageView.ScaleType.CENTER);
                final int index = i;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnMenuItemClickListener == null
                                || !mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index)) {
                            closeRow(MenuRow.this);
                        }
                    }
                });
                mMenuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
            // Only an open row shows its menu.
            mMenuView.setVisibility(INVISIBLE);
            addView(mMenuView);
            setContent(content);
        }

        void setContent(View content) {
            // When the wrapped adapter reused its own view, there is nothing to swap.
            if (content == mContent) {
                return;
            }
            if (mContent != null) {
                removeView(mContent);
            }
            mContent = content;
            // Index 0 puts the content before the menu view, so the menu is drawn on top of it.
            addView(content, 0);
        }

        int getMenuWidth() {
            // This is the measured width, so it stays 0 until the row has been measured.
            return mMenuView.getMeasuredWidth();
        }

        void setOffset(int offset) {
            // With a 150 px menu, an offset of 200 becomes 150 and -30 becomes 0.
            mOffset = Math.max(0, Math.min(offset, getMenuWidth()));
            mMenuView.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
            // Children are placed directly instead of waiting for a layout pass, so the row
            // follows the finger on every move.
            placeChildren(getWidth(), getHeight());
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
            // The row width follows the list's width spec, falling back to the content's width.
            // The height is the content's own, and the menu is forced to that height.
            int width = getDefaultSize(mContent.getMeasuredWidth(), widthMeasureSpec);
            int height = mContent.getMeasuredHeight();
            // An UNSPECIFIED width lets the menu take the sum of its item widths.
            mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            placeChildren(r - l, b - t);
        }

        private void placeChildren(int width, int height) {
            // The content slides left by mOffset and the menu follows just right of it; at offset
            // 0 the menu sits fully past the right edge.
            mContent.layout(-mOffset, 0, width - mOffset, height);
            mMenuView.layout(width - mOffset, 0, width - mOffset + mMenuView.getMeasuredWidth(), height);
        }
    }

    /**
     * Passes everything to the wrapped adapter and puts each of its views in a MenuRow. Observers
     * register on the wrapped adapter, so its notifyDataSetChanged reaches the list directly.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are MenuRows made by this method, and the wrapped adapter gets back
            // its own inner view to reuse.
            MenuRow row = (MenuRow) convertView;
            View content = mAdapter.getView(position, row == null ? null : row.mContent, parent);
            if (row == null) {
                SwipeMenu menu = new SwipeMenu();
                // The menu is built once for each new row view, and create receives no position,
                // so recycled rows keep the menu they were made with.
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row = new MenuRow(getContext(), content, menu);
            } else {
                row.setContent(content);
                // A reused row may have been left open for an earlier item, and closing it keeps
                // the new item from appearing swiped.
                closeRow(row);
            }
            row.mPosition = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
