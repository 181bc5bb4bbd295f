/*
 * Lets the user pick a new area from the area table and submit it as a profile change. Area rows
 * are loaded by a CursorLoader into AreaAdapter. At the same time, LocationTask runs its own query
 * in the same order to find the user's current area and posts that row position to mHandler, so
 * handleMessage can preselect and scroll to it. Taps update lastSelection and selectArea. Done
 * sends the change through the host activity and waits for a ClientEvent from EventBus, which
 * dismisses the loading dialog and leaves the screen on success.
 */
package rc.letshow.ui.fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.nhaarman.listviewanimations.util.AdapterViewUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import rc.letshow.AppApplication;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.database.RcProvider;
import rc.letshow.database.model.Area;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.protocol.PersonLogic;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.AreaAdapter;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.Alert;
import rc.letshow.util.TipHelper;

/**
 * Brief：修改地区视图
 */
public class UserInfoAreaFragment extends ListFragment implements AdapterView.OnItemClickListener,
                                                                  LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
                                                                  Handler.Callback {

    public static final String TAG = UserInfoAreaFragment.class.getSimpleName();

    /**
     * Bundle key under which newInstance stores the uid that onViewCreated reads back.
     */
    private static final String UID_KEY = TAG + "UID_KEY";

    /**
     * onViewCreated reads the uid from the arguments, so the fragment needs to be built through
     * this method.
     */
    public static UserInfoAreaFragment newInstance(long uid) {
        UserInfoAreaFragment fragment = new UserInfoAreaFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(UID_KEY, uid);
        fragment.setArguments(bundle);
        return fragment;
    }

    private AreaAdapter adapter;

    private long _uid;

    private ListView listView;

    /**
     * Area picked by a tap; stays null until a row is tapped, even when a preselection was made.
     */
    private Area selectArea;

    private ProgressBar progressBar;

    /**
     * Adapter index of the row shown as checked, with the header not counted; -1 means none, and
     * it is set both by taps and by handleMessage.
     */
    private int lastSelection = -1;

    private PersonInfo userInfo;

    private Handler mHandler;

    private LocationTask mTask;

    /**
     * Loading dialog shown while the edit request is pending; cleared in onEventMainThread.
     */
    private DialogFragment uploadDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so events only reach the fragment
        // while it has a view.
        EventBus.getDefault().register(this);
        // Built on the UI thread, so the message LocationTask sends is handled in handleMessage on
        // that thread.
        mHandler = new Handler(this);

        return inflater.inflate(R.layout.fragment_user_info_area, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _uid = getArguments().getLong(UID_KEY);
        userInfo = UserInfoManager.getInstance().getBaseInfo(_uid);
        listView = getListView();
        listView.setOnItemClickListener(this);

        // Spacer header that is not selectable; it shifts every list position by one, which
        // onItemClick undoes.
        View headView = new View(getActivity());
        headView.setBackgroundColor(getResources().getColor(R.color.user_info_background));
        headView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                              getResources().getDimensionPixelOffset(R.dimen.user_info_area_padding_top)));
        listView.addHeaderView(headView, null, false);

        adapter = new AreaAdapter(getActivity(), null, false);
        listView.setAdapter(adapter);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        getLoaderManager().initLoader(0, null, this);

        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_done).setOnClickListener(this);

        // 根据用户地区码做地区预选定
        if(!TextUtils.isEmpty(userInfo.getArea())) {
            // The task runs its own query instead of using the loader's cursor; its row position
            // matches the adapter only because both sort by "area_name ASC".
            mTask = new LocationTask(mHandler);
            mTask.execute(userInfo.getArea());
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
        // A running task is cancelled so that onPostExecute, which checks isCancelled, posts
        // nothing once the view is gone.
        if(mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            mTask.cancel(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the list position to an adapter index by removing the header, e.g. tapping the
        // first area gives 1 - 1 = 0.
        position -= 1;
        adapter.setChecked(position);

        if(lastSelection != position) {
            view.findViewById(R.id.iv_indicator).setVisibility(View.VISIBLE);

            // The previous indicator can only be hidden if that row is still one of the visible
            // children; otherwise this returns null.
            View lastView = findViewForPosition(lastSelection);
            if(lastView != null) {
                View indicator = lastView.findViewById(R.id.iv_indicator);
                if(indicator != null) {
                    indicator.setVisibility(View.GONE);
                }
            }

            lastSelection = position;
        }
        // Set on every tap, including a repeat tap on the same row.
        selectArea = adapter.getItem(position);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null projection and selection return every column of every row; LocationTask must use
        // the same sort order.
        return new CursorLoader(getActivity(), RcProvider.AREA_CONTENT_URI, null, null, null,
                                "area_name ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.changeCursor(data);
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_back:
                exit();
                break;

            case R.id.btn_done:
                updateArea();
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // what carries the adapter index found by LocationTask; it is never negative, because
        // onPostExecute filters out -1.
        int position = msg.what;
        
        adapter.setChecked(position);
        listView.setSelection(position);
        adapter.notifyDataSetInvalidated();
        // Recorded so a later tap hides this row's indicator; selectArea stays null, which
        // updateArea treats as no change.
        lastSelection = position;
        return true;
    }

    // Private Action

    private void updateArea() {
        // Nothing was tapped but a preselection exists, so the area is unchanged and the screen
        // just closes.
        if(selectArea == null && lastSelection != -1) {
            exit();
        } else if(selectArea == null){
            TipHelper.showShort(R.string.area_empty);
        }else {
            // The dialog cannot be cancelled and stays until a B_MY_INFO_UPDATE or
            // B_MY_INFO_UPDATE_ERROR event arrives.
            uploadDialog = Alert.showNoCancelableLoading(getActivity(), getString(R.string.uploading), null);

            // The request carries the new area id and the uid; the host activity must implement
            // PersonLogic, and the outcome returns as a ClientEvent.
            Map<String, Object> propers = new HashMap<String, Object>();
            propers.put("area", selectArea.getAreaId());
            propers.put("uid", userInfo.getUid());
            ((PersonLogic)getActivity()).editPropers(propers);
        }
    }

    public void onEventMainThread(ClientEvent event) {
        LogUtil.d(TAG, "onEventMainThread,type:%d", event.type);
        // Both outcomes close the dialog, but only success leaves; after an error the user stays
        // on the list and can press Done again.
        if(ClientEvent.B_MY_INFO_UPDATE == event.type
           || ClientEvent.B_MY_INFO_UPDATE_ERROR == event.type) {
            if(uploadDialog != null && uploadDialog.isAdded()) {
                uploadDialog.dismiss();
                uploadDialog = null;
            }

            if(ClientEvent.B_MY_INFO_UPDATE == event.type) {
                exit();
            }
        }
    }

    private void exit() {
        getFragmentManager().popBackStackImmediate();
    }

    /**
     * Scans only the currently visible children and stops at the first match; it returns null for
     * -1 or for a row scrolled out of view.
     */
    protected View findViewForPosition(int position) {
        View result = null;
        int i = 0;
        for(; i < listView.getChildCount() && result == null; i++) {
            View childView = listView.getChildAt(i);
            if(AdapterViewUtil.getPositionForView(listView, childView) == position) result = childView;
        }
        return result;
    }

    // Private Class

    static class LocationTask extends AsyncTask<String, Void, Integer> {

        /**
         * Only this handler is kept, not the fragment, because the class is static; results reach
         * the UI solely through it.
         */
        private Handler handler;

        LocationTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        protected Integer doInBackground(String... params) {
            String tartgetAreaCode = params[0];
            int position = -1;

            // Uses the application context and the same URI and sort order as the loader, so a
            // cursor position equals an adapter index.
            Cursor cursor = AppApplication.getContext().getContentResolver().query(RcProvider.AREA_CONTENT_URI, null,
                                                                                   null, null,
                                                                                   "area_name ASC");
            // A null or empty cursor leaves the result at -1.
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    String areaCode = cursor.getString(cursor.getColumnIndex("area_id"));
                    if(areaCode.equals(tartgetAreaCode)) {
                        // The position is zero-based, e.g. a match on the third row returns 2.
                        position = cursor.getPosition();
                        break;
                    }
                } while(cursor.moveToNext());
            }

            if(cursor != null) {
                cursor.close();
            }

            return position;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // No message is sent when there is no match (-1) or after cancellation.
            if(integer >= 0 && !isCancelled()) {
                handler.sendEmptyMessage(integer);
            }
        }
    }
}
