/*
 * A LinearLayout that shows one equally weighted child per adapter item, built through the
 * adapter's getView. A registered DataSetObserver rebuilds the children on every adapter
 * notification, reusing existing children as convert views and trimming any extras. Click handlers
 * are attached only to the children that exist when setOnItemClickListener runs, so the adapter
 * must be set first.
 */
package rc.letshow.ui.liveroom.mount;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;

public class SimpleGridView extends LinearLayout{
	
	private BaseAdapter mAdapter;
	private OnItemClickListener mItemClickListener;
	
	public SimpleGridView(Context context) {
		super(context);
	}

	public SimpleGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SimpleGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The observer makes notifyDataSetChanged rebuild the children. A null adapter unregisters the
	 * old one and empties the grid.
	 */
	public void setAdapter(BaseAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		// The children are built at once rather than waiting for the first notification.
		invalidateChildren(adapter);
	}
	
	// lays out one equally weighted child per adapter item, reusing existing children
	private void invalidateChildren(BaseAdapter adapter) {
		LinearLayout.LayoutParams params = null;
		int size = adapter == null ? 0 : adapter.getCount();
		// Used as the gap between neighbouring items.
		int margin = (int) getResources().getDimension(R.dimen.mount_item_horizontalSpacing);
		for (int i = 0; i < size; i++) {
			View child = null;
			if (getChildCount() > i) {
				child = getChildAt(i);
			}
			// The existing child at this index is passed as the convert view, so the adapter
			// rebinds its holder instead of inflating again.
			child = adapter.getView(i, child, this);
			if (child.getParent() == null) {
				// Zero width with weight 1 and MATCH_PARENT height, so items split the width
				// evenly under the parent's weight sum.
				params = new LinearLayout.LayoutParams(0, -1);
				params.weight = 1.0f;
				addView(child, params);
			} else {
				params =  (LinearLayout.LayoutParams)child.getLayoutParams();
				params.width = 0;
				params.weight = 1.0f;
			}
			// The last item gets no right margin. With size 3, only items 0 and 1 get the gap.
			params.rightMargin = i < size - 1 ? margin : 0;
		}
		// Children past the adapter's count are left from a longer list.
		if (getChildCount() > size) {
			removeViews(size, getChildCount() - size);
		}
	}
	
	public interface OnItemClickListener{
		void onItemClick(ViewGroup adapter, View view, int position,long id);
	}
	
	public void setOnItemClickListener(
			OnItemClickListener listener) {
		mItemClickListener = listener;
		if (mItemClickListener != null) {
			int size = getChildCount();
			for (int i = 0; i < size; i++) {
				View view = getChildAt(i);
				final int position = i;
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The id passed on is the child view's id, not the adapter's item id.
						mItemClickListener.onItemClick(SimpleGridView.this, view, position, view.getId());
					}
				});
			}
		}
	}
	
	/**
	 * onChanged runs on notifyDataSetChanged and onInvalidated on notifyDataSetInvalidated. Both
	 * rebuild the children from the current adapter.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidateChildren(mAdapter);
			LogUtil.d("SimpleGridView", "onChanged" + this);
		}

		@Override
		public void onInvalidated() {
			invalidateChildren(mAdapter);
			LogUtil.d("SimpleGridView", "onInvalidated" + this);
		}
	};
	
}
