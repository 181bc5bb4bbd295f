package rc.letshow.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import rc.letshow.controller.SingerListMgr;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.SingerListAdapter;

/**
 * One titled page listing the singers of one SingerListMgr list type. Tapping a row enters the
 * room, as on the home list (SingerListAdapter posts the event).
 */
public class SingerListFragment extends Fragment {

    public static final String TAG = "SingerListFragment";

    private String mTitle;
    private SingerListMgr mListMgr;
    private SingerListMgr.LIST_TYPE mListType;
    private SingerListAdapter mAdapter;
    /**
     * False while the manager has no list for this type (the recent list has none); the page then
     * stays empty.
     */
    private boolean mHasList;

    /**
     * For the framework only; a page made this way has no manager and stays empty.
     */
    public SingerListFragment() {
    }

    public SingerListFragment(String title, SingerListMgr listMgr, SingerListMgr.LIST_TYPE type) {
        mTitle = title;
        mListMgr = listMgr;
        mListType = type;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_singer_list, container, false);
        ListView listView = (ListView) root.findViewById(R.id.listView);
        mAdapter = new SingerListAdapter(inflater);
        mHasList = mListMgr != null && mListMgr.getSingerList(mListType) != null;
        if (mHasList) {
            mAdapter.init(mListMgr, mListType);
        }
        listView.setAdapter(mAdapter);
        return root;
    }

    /**
     * The manager refills its lists when it refreshes, so the page rereads its list each time it
     * comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mHasList) {
            mAdapter.reload();
        }
    }
}
