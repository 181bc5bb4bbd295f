/*
 * Shows the current singer's fan ranking. onStart shows a spinner and requests the ranking off the
 * main thread when the adapter is empty. The R_GET_RANKING reply arrives through onEvent, which
 * starts a RankingInfoTask that parses and sorts the JSON in the background and stores the result
 * in the static ranks. The task then posts DATA_OK to a Handler, which fills the adapter and swaps
 * the spinner for the list. gc, called from onDestroyView, unregisters from EventBus, releases the
 * data and cancels a pending task.
 */
package rc.letshow.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.FansBarAdapter;
import rc.letshow.ui.model.RankingInfo;

/**
 * 粉丝榜页面
 */
public class FansBarFragment extends Fragment {

    private static final int DATA_OK = 0x123;

    private ListView listView;

    private ProgressBar progressBar;

    private FansBarAdapter adapter;
    /**
     * Static so the static RankingInfoTask can write it; it is shared by every instance of this
     * fragment.
     */
    private static List<RankingInfo> ranks ;
    private Handler handler;
    private AsyncTask<JSONObject, Void, ArrayList<RankingInfo>> handleTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        // Created on the main thread, so handleMessage runs there and may touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == DATA_OK&&adapter!=null){
                        adapter.setRankInfos(ranks);
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                }

            }
        };
        return inflater.inflate(R.layout.fragment_fans_bar, container, false);
    }

    @Override
    public void onDestroyView() {
        gc();
        super.onDestroyView();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.lv_fans);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        adapter = new FansBarAdapter(getActivity(), R.layout.item_fans_bar, R.id.title, R.id.content);
        adapter.setLimit(1);
        adapter.setAbsListView(listView);
        listView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        //取出粉丝榜数据
        if(adapter.getCount()!=0){
            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }else{
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            fetchFansBarData();
        }

    }
    //在服务端拿取当前主播的粉丝数据
    public void fetchFansBarData(){
        // The ranking request runs on a new thread so the caller never waits on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WidgetApp.getInstance ().getShowPlugin ().protoApi.PGetRanking(AppData.getInstance().getCannData().singerSummary.uid);
                System.out.println("-----------------------去取粉丝榜");

            }
        }).start();
    }

    /**
     * onEvent, unlike onEventMainThread, runs on whatever thread posted the event.
     */
    public void onEvent(EventData ev) {
        if (ShowEvent.R_GET_RANKING == ev.type) {
            getRankInfos((JSONObject) ev.data);
            System.out.println("-----------------------丝榜数据拿 到了");
        }
    }

    private void getRankInfos(JSONObject data) {
        Log.d("----", ""+data.toString());
        // Cancelling with cancel(true) means onPostExecute won't run for the old task, so only the
        // newest reply reaches ranks.
        if (handleTask != null&&handleTask.getStatus()!=AsyncTask.Status.FINISHED) {
            handleTask.cancel(true);
        }
        // The handler is passed in because the task is a static class and holds no reference to
        // the fragment.
        handleTask = new RankingInfoTask(handler);
        handleTask.execute(data);
    }

    public void gc() {
        EventBus.getDefault ().unregister(this);
        if(adapter!=null){
            adapter.gc();
        }
        if(ranks!=null&&ranks.size()!=0){
            ranks.clear();
            ranks = null;
        }
        if (handleTask != null&&handleTask.getStatus()!=AsyncTask.Status.FINISHED) {
            handleTask.cancel(true);
            handleTask = null;
        }
    }

    static class RankingInfoTask extends AsyncTask<JSONObject, Void, ArrayList<RankingInfo>> {

        private Handler handler;

        public RankingInfoTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        protected ArrayList<RankingInfo> doInBackground(JSONObject... params) {
            ArrayList<RankingInfo> rankinfos=null;
            // With no parameters, null is returned, and ranks becomes null.
            if (params !=null&&params.length!=0 ) {
                rankinfos = RankingInfo.json2Array(params[0]);
                // Sorted in the background using RankingInfo's natural ordering.
                Collections.sort(rankinfos);
            }
            return rankinfos;
        }

        @Override
        protected void onPostExecute(ArrayList<RankingInfo> rankingInfos) {
            super.onPostExecute(rankingInfos);
            // The previous list is emptied before ranks is pointed at the new one.
            if(ranks!=null&&ranks.size()!=0){
                ranks.clear();
            }
            ranks=rankingInfos;
            // Views aren't touched here; the handler applies ranks and also checks that the
            // adapter exists.
            handler.sendEmptyMessage(DATA_OK);
        }
    }

}
