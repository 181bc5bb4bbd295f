/*
 * Shows one page of the mount pager as a SimpleGridView. The page receives the whole mount list
 * and a start and end range through its arguments, and renders only that slice. For shop lists, a
 * tap marks the item as chosen in the adapter and reports it to OnChosenClickListener.
 * MountViewAdapter creates pages through newFragment and later calls clearChosenItem on the page
 * that held the previous choice.
 */
package rc.letshow.ui.liveroom.mount;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;

public class MountPagerFragment extends Fragment {
	private static final String TAG = "MountPagerFragment";
	
	private static final String DATA = "data";
	private static final String START_NAME = "start";
	private static final String END_NAME = "end";
	
	/**
	 * start is inclusive and end is exclusive. The full list is parcelled into the arguments, not
	 * just the slice.
	 */
	public static MountPagerFragment newFragment(ArrayList<MountInfo> list, int start, int end) {
		MountPagerFragment fragment = new MountPagerFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(DATA, list);
		bundle.putInt(START_NAME, start);
		bundle.putInt(END_NAME, end);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	public interface OnChosenClickListener{
		public void onChosen(MountPagerFragment fragment, MountInfo info);
	}
	
	private MountPagerItemAdapter mAdapter;
	private OnChosenClickListener mChosenListener; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SimpleGridView gridView = new SimpleGridView(getActivity());
		gridView.setOrientation(LinearLayout.HORIZONTAL);
		// The weight sum is fixed at the page size while each child has weight 1, so a short last
		// page does not stretch. Two items on a page of three take two thirds of the width.
		gridView.setWeightSum(MountViewAdapter.PAGER_TOTAL);

		int horizontalSpacing = (int)(getResources().getDimension(R.dimen.mount_item_horizontalSpacing));
		gridView.setPadding(horizontalSpacing, 0, horizontalSpacing, 0);
		
		Bundle bundle = getArguments();
		ArrayList<MountInfo> mountList = bundle.getParcelableArrayList(DATA);
		if (mountList != null) {
			int start = bundle.getInt(START_NAME);
			int end = bundle.getInt(END_NAME);
			// An invalid range leaves the grid empty and mAdapter null, so clearChosenItem then
			// does nothing.
			if (end > start && start >= 0 && end <= mountList.size()) {
				final MountPagerItemAdapter adapter = new MountPagerItemAdapter(getActivity(), mountList.subList(start, end));
				mAdapter = adapter;
				gridView.setAdapter(adapter);
				
				// only shop mounts can be chosen
				if (!(mountList.get(0) instanceof MyMountInfo)) {
					// The listener must be set after setAdapter, because SimpleGridView attaches
					// click handlers only to children that already exist.
					gridView.setOnItemClickListener(new SimpleGridView.OnItemClickListener() {
						@Override
						public void onItemClick(ViewGroup adapterView, View view,
								int position, long id) {
							MountInfo info = (MountInfo)adapter.getItem(position);
							adapter.setChosenMountInfo(info);
							
							if (mChosenListener != null) {
								mChosenListener.onChosen(MountPagerFragment.this, info);
							}
						}
					});
				}
			}
		}
        return gridView;
    }
	
	public void setOnChosenClickListener(OnChosenClickListener listener) {
		mChosenListener = listener;
	}
	
	/**
	 * The chosen mount is a static shared by every MountPagerItemAdapter. Rebinding this page
	 * therefore drops its highlight once another page holds the choice.
	 */
	public void clearChosenItem() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			LogUtil.d(TAG, "clearChosenItem:::::");
		}
	}
}
