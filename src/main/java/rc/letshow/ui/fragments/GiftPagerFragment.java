/*
 * One page of a gift grid. The factory stores the whole gift list plus a start/end range, and
 * onCreateView shows only items start (inclusive) to end (exclusive) through a
 * GiftGridViewAdapter. When the adapter reports a selection, the fragment records the gift and its
 * on-screen rectangle for getChosenGift and getSelectRect, and swaps the host activity's buy
 * button for the send button.
 */
package rc.letshow.ui.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.gift.GiftManager;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.GiftGridViewAdapter;

public class GiftPagerFragment extends Fragment
{
    private static final String TAG = "GiftPagerFragment";
    private static final String DATA = "data";
    private static final String START_NAME = "start";
    private static final String END_NAME = "end";
    private GridView mView;
    private GiftGridViewAdapter mAdapter;

    public static GiftPagerFragment createFragment(ArrayList<PropItemInfo> data, final int start, final int end)
    {
        GiftPagerFragment result = new GiftPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(DATA, data);
        bundle.putInt(START_NAME, start);
        bundle.putInt(END_NAME, end);
        result.setArguments(bundle);
        return result;
    }

    public GiftPagerFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.gift_pager_item, container, false);
        mView = (GridView) root.findViewById(R.id.gift_gridview);
        GiftGridViewAdapter view_adapter = new GiftGridViewAdapter(getActivity(), mView);
        mView.setAdapter(view_adapter);
        mAdapter = view_adapter;
        // The item height is half of the container's measured height, so a 600 px container gives
        // 300. This needs a non-null container that has already been measured; otherwise the
        // height is 0.
        view_adapter.setSize(-1, container.getMeasuredHeight() / 2);
        Bundle bundle = getArguments();
        ArrayList<PropItemInfo> infos = bundle.getParcelableArrayList(DATA);

        if (infos != null)
        {
            int start = bundle.getInt(START_NAME);
            int end = bundle.getInt(END_NAME);
            // An invalid range leaves the grid empty. With 10 gifts, start 8 and end 12 is
            // skipped, while start 8 and end 10 shows two items.
            if (end > start && start >= 0 && end <= infos.size())
            {
                // subList is a view backed by the argument list, not a copy.
                List<PropItemInfo> sub_infos = infos.subList(start, end);
                setData(sub_infos);
            }
        }
        return root;
    }

    public void requestPosition()
    {
        // Does nothing until onCreateView has created the adapter.
        if (mAdapter != null)
        {
            mAdapter.requestGiftPosition();
        }
    }

    private void setData(List<PropItemInfo> data)
    {
        GiftGridViewAdapter adapter = ((GiftGridViewAdapter) mView.getAdapter());
        // Uses the listener field below, which is already set because field initialisers run at
        // construction, before any view is made.
        adapter.setGiftList(data, GiftManager.getInstance().getImageHost(), _marketGiftItemSelectListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    public PropItemInfo getChosenGift()
    {
        // Returns null until the user picks a gift, and the choice is not written to the saved
        // state.
        return _giftChosen;
    }

    public Rect getSelectRect()
    { return _rcGiftSelect; }

    private PropItemInfo    _giftChosen;
    private Rect            _rcGiftSelect;
    private GiftGridViewAdapter.onGridGiftItemSelectListener _marketGiftItemSelectListener = new GiftGridViewAdapter.onGridGiftItemSelectListener() {
        @Override
        public void onGridGiftItemSelected(PropItemInfo giftInfo, Rect rcItem) {
            LogUtil.d(TAG, "onGridGiftItemSelected,gift:%s", giftInfo.name);
            _giftChosen = giftInfo;
            _rcGiftSelect = rcItem;
            // The host activity's layout must contain market_send_btn and market_buy_btn. The swap
            // only happens while the send button is not yet visible, so later picks merely update
            // the chosen gift and rect.
            View vSend = getActivity().findViewById(R.id.market_send_btn);
            if(vSend.getVisibility() != View.VISIBLE){
                vSend.setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.market_buy_btn).setVisibility(View.GONE);
            }
        }
    };
}
