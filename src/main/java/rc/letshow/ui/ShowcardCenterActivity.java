/*
 * Shows the user's show card membership and lets them buy a card or claim the daily gift. Setup
 * loads the profile, registers for EventBus events and starts two controller queries, one for card
 * status and one for daily gift status. Results arrive in onShowCardResult, which updates
 * isShowcardUser_, leftDay, haveGotDailyGift and balanceCoin, and then calls updateShowcardViews
 * to redraw from those fields. The same button claims the gift for members and opens the purchase
 * screen for non-members; a successful purchase triggers a new status query. On destroy the access
 * time is saved, and the next visit uses it to decide whether a non-member sees the tip.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.Configure;
import rc.letshow.R;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.controller.ShowCardController;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.ExceptionLogUtil;

public class ShowcardCenterActivity extends CustomActionBarActivity implements ShowCardController.ShowCardControllerCallback {

    private AvatarView avatar;
    private ImageView crown;
    private TextView nickMember;
    private TextView nickNotMember;
    private TextView leftTime;
    private ProgressBar progressBar;
    private Button getGiftBtn;
    private View loading;
    /**
     * True only when the last status query reported leftDay above zero; it stays false until the
     * first result arrives.
     */
    boolean isShowcardUser_ = false;
    /**
     * Days of membership left. Values of 3 or fewer turn the remaining-time text red and show the
     * renewal tip.
     */
    private int leftDay = 0;

    private PersonInfo userInfo;
    /**
     * Request code that onActivityResult matches to recognize a return from BuyShowcardActivity.
     */
    private static int REQUEST_BUY_SHOW_CARD = 1;

    private ImageView tipRenewal;
    private ImageView tipButton;
    /**
     * Parsed from the status reply's coinBalance field and passed to the purchase screen as an
     * extra.
     */
    private int balanceCoin;
    private ShowCardController controller_;
    private boolean haveGotDailyGift = false;
    /**
     * Loaded from Configure during setup and written back only at destroy, so it holds the
     * previous visit's time, not the current one.
     */
    private Date lastAcessTime = null;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_showcard_center);
    }

    @Override
    protected void onAfterSetContentView(Bundle savedInstanceState) {
        getCustomActionBarTitleView().setText(R.string.showcard_center);
        bindView();
        userInfo = UserInfoManager.getInstance().getMyInfo();
        // Registration is needed for onEventMainThread to receive events; onActivityDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        long ts = Configure.ins().getLastAccessShowCardCenter();
        lastAcessTime = new Date(ts);
        initView();
        controller_ = new ShowCardController();
        controller_.setShowCardControllerCallback(this);
        controller_.queryShowCardStatus();
        controller_.queryDailyShowCardGiftStatus();
        // The spinner stays visible until both queries have answered, because requestHideLoading
        // checks for running tasks.
        loading.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // Records this visit so that todayHasAccessed on the next visit can tell whether the
        // screen was already seen today.
        Configure.ins().setLastAccessShowCardCenter(System.currentTimeMillis());
        controller_.deleteAllTask();
        EventBus.getDefault().unregister(this);
    }

    private void bindView() {
        avatar = (AvatarView)findViewById(R.id.avatar);
        crown = (ImageView)findViewById(R.id.crown);
        nickMember = (TextView)findViewById(R.id.nick_member);
        nickNotMember = (TextView)findViewById(R.id.nick_not_member);
        leftTime = (TextView)findViewById(R.id.showcard_left_time);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        getGiftBtn = (Button)findViewById(R.id.buy_showcard);
        loading = findViewById(R.id.loading);
        tipRenewal = (ImageView)findViewById(R.id.tip_renewal);
        tipButton = (ImageView)findViewById(R.id.tip_btn);
    }

    private void initView() {
        int uid = (int)userInfo.getUid();
        String url = userInfo.getFace();
        // With no face URL, the avatar is loaded by uid instead.
        if(url.isEmpty()) {
            avatar.loadAvatar(uid);
        } else {
            avatar.loadAvatar(url);
        }

        String strNick = userInfo.getNick();
        nickMember.setText(strNick);
        nickNotMember.setText(strNick);
        updateShowcardViews();
    }

    private void updateShowcardViews() {
        crown.setVisibility(isShowcardUser_ ? View.VISIBLE : View.INVISIBLE);
        View not_showcard_user_layout = findViewById(R.id.not_showcard_user);
        View is_showcard_user_layout = findViewById(R.id.is_showcard_user);
        if(isShowcardUser_) {
            getGiftBtn.setText(R.string.get_gift);
            getGiftBtn.setBackgroundResource(R.drawable.get_gift_drawable);
            not_showcard_user_layout.setVisibility(View.GONE);
            is_showcard_user_layout.setVisibility(View.VISIBLE);
            // Members always have leftDay of at least 1. For example, leftDay 3 gives red text and
            // a visible renewal tip, while leftDay 4 gives gray text and hides the tip.
            leftTime.setTextColor(getResources().getColor(leftDay <= 0x3 ? R.color.show_card_red : R.color.default_text_gray));
            tipRenewal.setVisibility( leftDay <= 0x3 ? View.VISIBLE : View.INVISIBLE );
            tipButton.setVisibility( !haveGotDailyGift ? View.VISIBLE : View.INVISIBLE );
            // The button is disabled once the daily gift is claimed, and the tip dot shows only
            // while the gift is unclaimed.
            getGiftBtn.setEnabled( !!haveGotDailyGift ? false : true);
        } else {
            getGiftBtn.setEnabled( true );
            getGiftBtn.setText(R.string.buy_showcard);
            getGiftBtn.setBackgroundResource(R.drawable.buy_showcard_drawable);
            not_showcard_user_layout.setVisibility(View.VISIBLE);
            is_showcard_user_layout.setVisibility(View.GONE);
            // Non-members see the tip only when the previous visit was not on the same calendar
            // day.
            if( ! todayHasAccessed() ) {
                tipButton.setVisibility( View.VISIBLE );
            }
            else {
                tipButton.setVisibility( View.INVISIBLE );
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if( requestCode == REQUEST_BUY_SHOW_CARD ) {
            // Only a successful purchase triggers a new status query; the daily gift status is not
            // queried again here.
            if( resultCode == RESULT_OK ) {
                controller_.queryShowCardStatus();
            }
        }
    }

    public void onShowcardClick(View v) {
        if(isShowcardUser_) {
            // Members claim the gift and the spinner shows until the reply comes back; non-members
            // go to the purchase screen.
            controller_.getDailyShowCardGift();
            loading.setVisibility(View.VISIBLE);
        } else {
            gotoBuyShowCardActivity();
        }
    }

    private void gotoBuyShowCardActivity() {
        Intent intent = new Intent(this,BuyShowcardActivity.class);
        intent.putExtra("ACTION_SHOW_COIN_BALANCE", balanceCoin);
        this.startActivityForResult(intent, REQUEST_BUY_SHOW_CARD);
    }

    public void onEventMainThread(ClientEvent event){
        if(ClientEvent.B_MY_INFO_UPDATE == event.type ){
            PersonInfo info = UserInfoManager.getInstance().getMyInfo();
            if(info != null) {
                userInfo = info;
                nickMember.setText(userInfo.getNick());
                nickNotMember.setText(userInfo.getNick());
            }
        } else if (event.type == ClientEvent.R_MY_AVATAR_UPLOADED) {
            // The event data is an Integer code, and 0 reloads the avatar using the same
            // face-or-uid fallback as initView.
            int result = (Integer)event.data;
            switch (result) {
                case 0: {
                    String url = userInfo.getFace();
                    if(url.isEmpty()) {
                        avatar.loadAvatar((int) userInfo.getUid());
                    } else {
                        avatar.loadAvatar(url);
                    }
                }
                default: break;
            }
        }
    }

    @Override
    public void onShowCardResult(int taskName, int retCode, JSONObject param) {
        try {
            // Runs before the reply is parsed, but it hides the spinner only when no other
            // controller task is still pending.
            requestHideLoading();
            if(TaskConst.QUERY_SHOW_CARD == taskName) {
                if (retCode == 200 && param != null ) {
                    if(param.optInt("result", 0) == 0) {
                        // A missing coinBalance field makes getString throw JSONException, which
                        // the catch below logs, and no state is updated.
                        balanceCoin = Integer.parseInt(param.getString("coinBalance"));
                        leftDay = param.optInt("leftDay", 0);
                        // For example, leftDay 0 or a missing field makes the user a non-member.
                        isShowcardUser_ = !(leftDay <= 0);
                        updateShowcardViews();
                        if(isShowcardUser_) {
                            // For example, leftDay 5 shows "5天".
                            String days = String.format("%d天", leftDay);
                            leftTime.setText(days);
                        }
                    }
                }
            }
            else if(TaskConst.GET_DAILY_SHOW_CARD_GIFT == taskName) {
                if(retCode == 200 ) {
                    // A claim result of 0 means success, so the button becomes disabled and the
                    // tip is hidden.
                    int result = param.optInt("result", 0) ;
                    if(result == 0) {
                        haveGotDailyGift = true;
                        updateShowcardViews();
                    }
                }

            }
            else if( TaskConst.QUERY_DAILY_SHOW_CARD_GIFT == taskName ) {
                if(retCode == 200 ) {
                    // The meaning is inverted compared with the claim reply: result 0, or a
                    // missing result, means not yet claimed, and any other value means already
                    // claimed.
                    haveGotDailyGift = param.optInt("result", 0) == 0 ? false:true;
                    updateShowcardViews();
                }
            }
        } catch (JSONException e) {
            ExceptionLogUtil.logException(e);
        }
    }

    public void onRenewal(View v) {
        gotoBuyShowCardActivity();
    }

    private void requestHideLoading() {
        // With two queries started together, the first reply leaves the spinner visible if the
        // second is still running.
        if(!controller_.hasTaskRunning()){
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Compares the year, month and day in the default time zone, so any earlier time on the same
     * local day counts as accessed.
     */
    private boolean todayHasAccessed() {
        Date today = new Date();
        return lastAcessTime != null
                && lastAcessTime.getYear() == today.getYear()
                && lastAcessTime.getMonth() == today.getMonth()
                && lastAcessTime.getDate() == today.getDate();
    }
}
