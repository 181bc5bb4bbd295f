/*
 * Shows the user's followed singers in a list whose row buttons carry their FollowInfo as the view
 * tag. MyFollowController loads the list and calls back onFollowListRefresh and unfollowResult,
 * which update the adapter and the count in the title. Row buttons open a user profile, unfollow
 * through the controller, or post a FORWARD_LIVE_ROOM event built from the entry. The adapter and
 * controller are released in onActivityDestroy.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.controller.MyFollowController;
import rc.letshow.ui.adapter.MyFollowsAdapter;
import rc.letshow.ui.model.FollowInfo;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.TipHelper;

public class MyFollowActivity extends BaseActivity implements View.OnClickListener {
    public static final int DATA_OK = 1;
    private MyFollowController mController;
    private View btn_back;
    private TextView tv_title;
    private View emptyFollows;
    private ProgressBar progressBar;
    private ListView lv_myFollows;
    private MyFollowsAdapter mAdapter;
    private String titleStr;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_follow);
        titleStr = getString(R.string.my_follow);
        initView();
        bindListener();
        // The controller is created after the views exist, since its callbacks write to the title,
        // list and progress bar.
        mController = new MyFollowController(this);
        mController.fetchFollowsInfos();
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        // The title starts at zero and is rewritten with the list size whenever data changes; for
        // example, 3 follows shows the title followed by (3).
        tv_title.setText(titleStr + "(0)");
        btn_back = findViewById(R.id.btn_title_left);
        emptyFollows = findViewById(R.id.empty_follow);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        lv_myFollows = (ListView) findViewById(R.id.lv_follow);
        mAdapter = new MyFollowsAdapter(this, R.layout.item_my_follows, R.id.title, R.id.content);
        mAdapter.setLimit(1);
        mAdapter.setAbsListView(lv_myFollows);
        mAdapter.setOnClickListener(this);
        lv_myFollows.setAdapter(mAdapter);
    }


    private void bindListener() {
        btn_back.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_title_left:
                exit();
                break;
            case R.id.btn_look_info: {
                // Row buttons reach this method through the adapter's click listener and carry
                // their FollowInfo as the view tag.
                final FollowInfo info = (FollowInfo) v.getTag();
                lookDetails(info);
                break;
            }
            case R.id.btn_unfollow: {
                final FollowInfo info = (FollowInfo) v.getTag();
                cancelFollow(info);
                break;
            }
            case R.id.btn_forward_live: {
                final FollowInfo info = (FollowInfo) v.getTag();
                forwardToRoom(info);
                break;
            }
        }
    }


    @Override
    protected void onActivityDestroy() {
        if (mAdapter != null) {
            mAdapter.gc();
        }
        // The controller is released and dropped so that the destroyed activity no longer holds
        // it.
        if (mController != null) {
            mController.gc();
            mController = null;
        }
        super.onActivityDestroy();
    }

    private void exit() {
        finish();
    }

    private void cancelFollow(FollowInfo info) {
        mController.unFollowSomeone(info);
    }

    private void forwardToRoom(FollowInfo info) {
        // Builds a live-room summary from the follow entry, marked as living; the viewer count
        // becomes a string and uid is cast to int.
        SingerSummary summary = new SingerSummary();
        summary.isLiving = true;
        summary.sid = info.sid;
        summary.cid = info.cid;
        summary.uid = (int) info.uid;
        summary.nick = info.nick;
        summary.people = String.valueOf(info.people);
        summary.live_duration = info.liveTime;
        EventBus.getDefault().post(new EventData(ShowEvent.FORWARD_LIVE_ROOM, summary));
    }

    private void lookDetails(FollowInfo info) {
        // uid stays 0 for a null entry, so only a positive uid opens the profile, passed as a
        // string extra; otherwise the entry is written to the exception log.
        long uid = 0;
        if (info != null)
            uid = info.uid;
        if (uid > 0) {
            Intent intent = new Intent(this, UserInfoActivity.class);
            intent.putExtra("uid", String.valueOf(uid));
            intent.putExtra("from_main_menu", true);
            startActivity(intent);
        } else {
            ExceptionLogUtil.log("在關注列表查看某人的個人信息出錯， 獲取不了了uid \n" + info);
        }
    }

    /**
     * Non-positive ids are ignored; otherwise the singer is removed from the adapter and the title
     * shows the new count, for example 4 rows becoming 3.
     */
    public void unfollowResult(long singerId) {
        if (singerId > 0) {
            mAdapter.deleteSinger(singerId);
            tv_title.setText(titleStr + "(" + mAdapter.getCount() + ")");
        }

    }

    /**
     * A null list means the fetch failed: a network tip is shown and the progress bar stays
     * visible. An empty list shows the empty view with a count of 0; a non-empty list fills the
     * adapter, reveals the list and uses its size as the count.
     */
    public void onFollowListRefresh(ArrayList<FollowInfo> followInfos) {
        if (followInfos == null) {
            TipHelper.showShort(R.string.network_bad_tip);
        } else {
            progressBar.setVisibility(View.GONE);
            ArrayList<FollowInfo> follows = followInfos;
            int onlineCount = 0;
            if (follows == null || follows.size() == 0) {
                emptyFollows.setVisibility(View.VISIBLE);
            } else {

                mAdapter.setFollows(follows);
                mAdapter.notifyDataSetChanged();
                lv_myFollows.setVisibility(View.VISIBLE);
                onlineCount = follows.size();
            }
            tv_title.setText(titleStr + "(" + onlineCount + ")");
        }


    }
}
