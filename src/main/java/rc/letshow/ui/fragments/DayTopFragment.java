/*
 * Requests the ranking reply each time the view is created, parses the one array of it chosen by
 * getRankKey into RankItem rows, and lists them through RankAdapter. onHttpTaskResponse runs as
 * the task's handler and treats a null adapter as a sign that the view is gone; onItemClick reads
 * the same adapter to open the tapped user's profile.
 */
package rc.letshow.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.R;
import rc.letshow.ui.UserInfoActivity;
import rc.letshow.util.HttpUtil;

/**
 * The rich ranking of the day, from the same ranking reply RankActivity reads (cmd
 * PGetRankingData). Each row shows the place, nick and score; tapping one opens the profile.
 * Subclasses show another list of that reply through getRankKey().
 */
public class DayTopFragment extends Fragment implements HttpJsonTask.HttpResponseHandler,
        AdapterView.OnItemClickListener {

    public static final String TAG = "DayTopFragment";

    private ListView mListView;
    private View mLoading;
    private RankAdapter mAdapter;

    /**
     * The array of data.ranking that this page lists.
     */
    protected String getRankKey() {
        return "richDayList";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_day_top, container, false);
        mListView = (ListView) root.findViewById(R.id.rank_list);
        mLoading = root.findViewById(R.id.loading);
        mAdapter = new RankAdapter(inflater);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // The spinner is shown here and hidden by the first reply, whether that reply succeeds or
        // fails.
        requestRanking();
        return root;
    }

    @Override
    public void onDestroyView() {
        // A reply that arrives after this finds no view and is dropped.
        mAdapter = null;
        super.onDestroyView();
    }

    private void requestRanking() {
        String paramStr = HttpUtil.addParam("", "cmd", "PGetRankingData");
        // A random number gives every request a distinct query string.
        paramStr = HttpUtil.addParam(paramStr, "r", "" + Math.random());
        // The whole query, cmd and r together, is base64-encoded into the single param value of
        // the URL.
        paramStr = HttpUtil.base64Encode(paramStr);
        HttpJsonTask task = new HttpJsonTask(TaskConst.GET_HOME_LIST,
                "http://showapi.example/mobile_api.php?param=" + paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
        mLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHttpTaskResponse(int taskName, int retCode, JSONObject object) {
        if (mAdapter == null) {
            return;
        }
        mLoading.setVisibility(View.GONE);
        // Any non-200 status, missing body or result other than 0 (a missing result reads as -1)
        // leaves the previous rows in place.
        if (retCode != 200 || object == null || object.optInt("result", -1) != 0) {
            LogUtil.e(TAG, "PGetRankingData error[%d]", retCode);
            return;
        }
        List<RankItem> items = new ArrayList<RankItem>();
        JSONObject data = object.optJSONObject("data");
        JSONObject ranking = data == null ? null : data.optJSONObject("ranking");
        // Each level is read with opt calls, so a missing data, ranking or array yields an empty
        // list rather than an exception.
        JSONArray list = ranking == null ? null : ranking.optJSONArray(getRankKey());
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.optJSONObject(i);
                // Entries that aren't JSON objects are skipped; missing fields become uid 0 and
                // empty strings.
                if (json != null) {
                    RankItem item = new RankItem();
                    item.uid = json.optInt("uid");
                    item.nick = json.optString("nick");
                    item.score = json.optString("score");
                    items.add(item);
                }
            }
        }
        // The new list replaces the old one wholesale, so an empty reply clears the page.
        mAdapter.setItems(items);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter list directly, so the row order is the reply order.
        RankItem item = mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), UserInfoActivity.class);
        // UserInfoActivity reads the uid as a String.
        intent.putExtra("uid", String.valueOf(item.uid));
        startActivity(intent);
    }

    static class RankItem {
        int uid;
        String nick;
        String score;
    }

    /**
     * Holds the parsed rows. It starts with an empty list so that getCount works before the first
     * reply.
     */
    static class RankAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<RankItem> mItems = new ArrayList<RankItem>();

        RankAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        void setItems(List<RankItem> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public RankItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position serves as one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are built from the platform two-line layout and reused when the list
                // recycles them.
                convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            // Example: position 2 with nick "abc" and score "900" shows "3. abc" above "900".
            RankItem item = mItems.get(position);
            // Places count from 1.
            ((TextView) convertView.findViewById(android.R.id.text1)).setText((position + 1) + ". " + item.nick);
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.score);
            return convertView;
        }
    }
}
