/*
 * Fetches a singer's task list through SingerTaskController and shows it sorted in a list view.
 * The controller calls back onGetSingerTaskList with the JSON reply, or with null, which shows a
 * network tip. The JSON is parsed and sorted on a background SortTask, and the result comes back
 * to handleMessage as a DATA_OK message through the Handler, which fills the adapter or shows the
 * empty-data view. At most one sort task is kept; it is cancelled when new data arrives and on
 * destroy.
 */
package rc.letshow.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import rc.letshow.R;
import rc.letshow.controller.SingerTaskController;
import rc.letshow.ui.adapter.SingerTaskListViewAdapter;
import rc.letshow.ui.model.SingerTaskInfo;
import rc.letshow.util.TipHelper;

public class SingerTaskActivity extends BaseActivity implements View.OnClickListener,Handler.Callback{

    private ProgressBar pb_loading;
    private ListView lv_task;
    /**
     * Read from the "singer_id" intent extra, defaulting to 0, and exposed through getSingerID.
     */
    private int singerID;
    private SingerTaskController controller;
    private View emptyDataTips;
    private Handler mHandler;
    /**
     * Holds the latest sort task so it can be cancelled before a replacement starts or when the
     * activity is destroyed.
     */
    private AsyncTask sortTask;
    private SingerTaskListViewAdapter adapter; 
    
    /**
     * Message code SortTask uses to deliver a sorted list to handleMessage.
     */
    public static final int DATA_OK = 1;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.singer_task_activity);
        mHandler = new Handler(this);
        singerID = getIntent().getIntExtra("singer_id", 0);
    
        findViewById(R.id.btn_back).setOnClickListener(this);
        lv_task = (ListView)findViewById(R.id.lv_task);
        pb_loading = (ProgressBar)findViewById(R.id.pb_loading);
        emptyDataTips = findViewById(R.id.emptyDataTips);
        
        adapter = new SingerTaskListViewAdapter(this);
        adapter.setLimit(1);
        adapter.setAbsListView(lv_task);
        lv_task.setAdapter(adapter);
        controller = new SingerTaskController(this);
        // The fetch starts only after the adapter is attached, so a reply always has a list to
        // fill.
        controller.fetchTaskInfos();
    }
    
    public int getSingerID() {
        return singerID;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch(id){
            case R.id.btn_back:
                exit();
                break;
        }
    }

    private void cancelSortTask(){
        if(sortTask!=null){
            if(sortTask.getStatus()!=AsyncTask.Status.FINISHED){
                // With AsyncTask, a cancelled task runs onCancelled instead of onPostExecute, so a
                // stale list is never delivered.
                sortTask.cancel(true);
            }
        }
        sortTask = null;
    }

    @Override
    public boolean handleMessage(Message message) {
        if(message.what == DATA_OK){
            // The spinner is hidden for every DATA_OK message, whether or not it holds any tasks.
            pb_loading.setVisibility(View.GONE);
            Bundle bundle = message.getData();
            ArrayList<SingerTaskInfo> list = bundle.getParcelableArrayList("singer_task");
            // A null list, which comes from a task run without arguments, is treated the same as
            // an empty one.
            if(list==null||list.size()==0){
                emptyDataTips.setVisibility(View.VISIBLE);
            }
            else{
                adapter.setTaskList(list);
                adapter.notifyDataSetChanged();
                int count = list.size();
            }
        }
        return true;
    }

    public void onGetSingerTaskList(JSONObject object) {
        if(object == null){
            // On failure only a toast appears; the spinner stays visible and no sort runs.
            TipHelper.showShort(R.string.network_bad_tip);
        }
        else if(object!=null){
            cancelSortTask();
            // The reply becomes ls[0] in doInBackground.
            sortTask = new SortTask(mHandler).execute(object);
        }
    }
    
    @Override
    protected void onActivityDestroy() {
        if(adapter!=null){
            // Cleans up the adapter, then the controller, then any pending sort, before calling
            // the base class.
            adapter.gc();
        }
        if(controller!=null){
            controller.gc();
            controller = null;
        }
        cancelSortTask();
        super.onActivityDestroy();
    }
    
    private void exit() {
        finish();
    }

    /**
     * Static, so it keeps no implicit reference to the activity and reaches it only through the
     * Handler.
     */
    static class SortTask extends AsyncTask<JSONObject, Void, ArrayList<SingerTaskInfo>>{
        private Handler handler;

        SortTask(Handler handler){
            this.handler = handler;
        }

        @Override
        protected ArrayList<SingerTaskInfo> doInBackground(JSONObject ... ls) {
            ArrayList<SingerTaskInfo> ret = null;
            if(ls!=null&&ls.length!=0){
                ArrayList<SingerTaskInfo> list = SingerTaskInfo.json2Array(ls[0]);
                // Sorts with SingerTaskInfo's natural ordering.
                Collections.sort(list);
                ret = list;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(ArrayList<SingerTaskInfo> singerList) {
            super.onPostExecute(singerList);
            // Runs on the main thread. The list travels as a Parcelable array list under the
            // "singer_task" key, which handleMessage reads back.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("singer_task", singerList);
            msg.setData(bundle);
            msg.what = DATA_OK;
            handler.sendMessage(msg);

        }
    }
}
