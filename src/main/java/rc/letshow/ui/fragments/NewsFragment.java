package rc.letshow.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import rc.letshow.controller.NewsController;
import rc.letshow.database.RcProvider;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.NewsAdapter;

/**
 * The signed-in user's system messages, newest first, from the news table. The controller fetches
 * new ones into the table; tapping a row opens it (and marks it read), and a row's right button
 * deletes it (marks it dirty, which hides it here). The list follows the table through a loader.
 */
public class NewsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, NewsAdapter.IOnItemRightClickListener {

    public static final String TAG = "NewsFragment";

    private NewsController mController;
    private NewsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mController = new NewsController(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        mAdapter = new NewsAdapter(getActivity(), null, false, this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        getLoaderManager().initLoader(0, null, this);
        mController.fetchNews();
    }

    @Override
    public void onDestroy() {
        mController.gc();
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), RcProvider.NEWS_CONTENT_URI, null,
                "uid = ? AND dirty = 0",
                new String[]{String.valueOf(UserInfoManager.getInstance().getMyUid())},
                "time desc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor, so it is swapped in rather than changed (which would close
        // the old one).
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mController.lookNews(mAdapter.getItem(position));
    }

    @Override
    public void onRightClick(View v, int position) {
        mController.deleteNews(mAdapter.getItem(position));
    }
}
