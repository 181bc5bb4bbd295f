/*
 * Hosts the main screen as a TabActivity with five activity-backed tabs, switched by radio buttons
 * whose checked listener maps each button to a tab index. Before any UI is built, onCreate and
 * onNewIntent call shouldGotoSplash, which restarts the app when no user info is cached or saved,
 * or retries login when the API core reports a login state other than 5. Between onCreate and
 * onDestroy the activity is subscribed to the default EventBus: it forwards a SingerSummary extra
 * as FORWARD_LIVE_ROOM, re-logs in on service and login events, and toggles a new-message badge
 * and a loading overlay.
 */
package rc.letshow.ui;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import de.greenrobot.event.EventBus;

import rc.letshow.AppApplication;
import rc.letshow.Configure;
import rc.letshow.LifeCycle;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.services.ApiCore;
import rc.letshow.api.services.LoginApi;
import rc.letshow.api.services.NotificationListener;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.PluginManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.event.UIEvent;
import rc.letshow.ui.im.FriendsActivity;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.Util;

public class MainFrame extends TabActivity implements CompoundButton.OnCheckedChangeListener {
	public static final String TAG = "MainFrame";
	private static final String CONTENT_ACTIVITY_HOME = "contentActivity0";
	private static final String CONTENT_ACTIVITY_TOP = "contentActivity1";
	private static final String CONTENT_ACTIVITY_FIND = "contentActivity2";
	private static final String CONTENT_ACTIVITY_MINE = "contentActivity3";
	private static final String CONTENT_ACTIVITY_SETTING = "contentActivity4";
	/**
	 * Bundle key under which onSaveInstanceState stores the current PersonInfo and
	 * shouldGotoSplash reads it back when the cached user info is gone.
	 */
	private static final String USERINFO_KEY = "MainFrameUSERINFO";

	private LocalActivityManager localActivityManager;
	private ViewGroup container;
	private View mNewPrompt;
	/**
	 * True until the first home-tab check, which onCreate triggers itself; that first check is not
	 * sent to UserActionTracker, and later ones are.
	 */
	Boolean g_firstLoad = true;

	/**
	 * The index follows the order of createActivityTabSpec calls in onCreate: 0 home, 1 rank, 2
	 * friends, 3 discover, 4 me.
	 */
	protected void setContainerView(final int index) {
		final TabHost tabHost = getTabHost();

		tabHost.setCurrentTab(index);
	}
	
	private Intent initIntent(final Class<?> cls) {
		return new Intent(MainFrame.this, cls).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}
	
	@Override
	public void onContentChanged() {
        LogUtil.d(TAG, "onContentChanged");
		super.onContentChanged();
	}

	protected void initRadioBtns() {
		initRadioBtn(R.id.radio_home);
		initRadioBtn(R.id.radio_top);
		initRadioBtn(R.id.radio_find);
		initRadioBtn(R.id.radio_mine);
		initRadioBtn(R.id.radio_friends);
		// Badge toggled by checkNewMsg; it stays null if onCreate returned before this method ran.
		mNewPrompt = findViewById(R.id.im_new_prompt_icon);
		
		View loadingView = findViewById(R.id.mainframe_loading);

		if (loadingView != null) {
			// Tapping the loading overlay hides it and broadcasts B_MAINFRAME_LOADING_CANCEL on
			// the EventBus.
			loadingView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					EventBus.getDefault().post(new ClientEvent(ClientEvent.B_MAINFRAME_LOADING_CANCEL, null));
				}
			});
		}

	}

	protected void initRadioBtn(final int id) {
		RadioButton btn = (RadioButton) findViewById(id);
		
		btn.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		LifeCycle.Track(TAG, this);
		super.onCreate(savedInstanceState);
		// Registration happens before the splash check, so an early return still leaves a
		// registration that onDestroy removes.
		EventBus.getDefault().register(this);
		final Intent intent = getIntent();
		SingerSummary summary = (SingerSummary)intent.getParcelableExtra("singer");
		LogUtil.c(TAG, "oncreate,summary:%s,savedInstanceState:%s", summary == null ? "null" : summary.nick, 
				savedInstanceState == null ? "null" : savedInstanceState.toString());
		
		// When this returns true the app is restarting, and none of the layout, tabs or listeners
		// below are set up.
		if(shouldGotoSplash(savedInstanceState, summary,true))
		    return;
		
		setContentView(R.layout.main_frame);
		ActivityManager.getInstance().pushActivity(this);
		initRadioBtns();
		LogUtil.d(TAG, "onCreate,with SingerSummary:%s", summary == null ? "null" : summary.nick);
		// A singer passed in the launch intent is forwarded to the live room at once, and
		// LoginController is marked as having a summary.
		if(summary != null){
			LoginController.getInstance().setHasSummary(true);
			LogUtil.d(TAG, "onNotification,forward to singer:%s,sid:%d,cid:%d", summary.nick, summary.sid, summary.cid);
			EventBus.getDefault().post(new EventData(ShowEvent.FORWARD_LIVE_ROOM, summary));
		}
		
		final Resources res = getResources();
		
		// Tabs must exist before the home button is checked below, because that check calls
		// setCurrentTab(0) through onCheckedChanged.
		createActivityTabSpec(res.getString(R.string.home), R.drawable.tab_radio_home, MainActivity.class);
		createActivityTabSpec(res.getString(R.string.tab_rank), R.drawable.tab_radio_top, RankActivity.class);
		createActivityTabSpec(res.getString(R.string.friends), R.drawable.tab_radio_friends, FriendsActivity.class);
		createActivityTabSpec(res.getString(R.string.tab_discover), R.drawable.tab_radio_find, FaxianActivity.class);
		createActivityTabSpec(res.getString(R.string.me), R.drawable.tab_radio_mine, ControlCentreActivity.class);
		
		((RadioButton) findViewById(R.id.radio_home)).setChecked(true);
		PluginManager.getInstance().init();
		doChatIfInNeed(intent);
	}
	

	/**
	 * Opens a chat only when isChat is true and uid is positive; for example, isChat true with uid
	 * 0 does nothing. It first checks the friends button, which switches to tab 2, then clears all
	 * notifications if a NotificationListener exists.
	 */
	private void doChatIfInNeed(Intent intent) {
		boolean isChat = intent.getBooleanExtra("isChat", false);
		LogUtil.d(TAG, ("ischat: %s")+isChat, intent.getStringExtra("name"));
		if (isChat) {
			int uid = intent.getIntExtra("uid", 0);
			if (uid > 0) {
				((RadioButton)findViewById(R.id.radio_friends)).setChecked(true);
				String name = intent.getStringExtra("name");
				NotificationListener listener = NotificationListener.getInstance();
				if(listener != null){
					listener.clearAll();
				}
				IntentHelper.startChatActivity(uid, name);
			}
		}
	}

	/**
	 * The tag doubles as the indicator label; the tab's content is the activity for cls, started
	 * from an explicit Intent and hosted inside this TabActivity.
	 */
	private void createActivityTabSpec(String tag, int drawable, Class<?> cls) {
		final Resources res = getResources();
		final TabHost tabHost = getTabHost();
		
		Intent intent = new Intent();
		intent.setClass(this, cls);
		
		TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(tag, res.getDrawable(drawable)).setContent(intent);
		tabHost.addTab(spec);
	}

	protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		ActivityManager.getInstance().popActivity(this);
		LifeCycle.UnTrack(this);
	}

	protected void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "onNewIntent");
		super.onNewIntent(intent);
		final SingerSummary summary = (SingerSummary)intent.getParcelableExtra("singer");
		// No saved bundle is passed here, so missing user info always leads to a restart.
		if(shouldGotoSplash(null,summary,false))
		    return;
		
		EventBus.getDefault().post(new UIEvent(5001, null));
		if(summary != null){
			// The room forward is posted to the decor view, so it runs on a later main-thread pass
			// after onNewIntent has returned.
			getWindow().getDecorView().post(new Runnable() {
				
				@Override
				public void run() {
					LogUtil.d(TAG, "onNewIntent,onNotification,uid:%d,sid:%d,cid:%d",summary.uid, summary.sid,summary.cid);
					EventBus.getDefault().post(new EventData(ShowEvent.FORWARD_LIVE_ROOM, summary));	
				}
			});
		}
		doChatIfInNeed(intent);
	}

	@Override
	protected void onResume() {
        LogUtil.d(TAG, "onResume");
		// Screen size is cached once in Util's static fields; later resumes skip the lookup while
		// both values stay positive.
		if(Util.screenWidth <= 0 || Util.screenHeight <= 0){
			DisplayMetrics  dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			Util.screenWidth = dm.widthPixels;
			Util.screenHeight = dm.heightPixels;
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		PersonInfo p = UserInfoManager.getInstance().getMyInfo();
		// Saving the user info lets a recreated MainFrame restore it in shouldGotoSplash instead
		// of restarting.
		outState.putParcelable(USERINFO_KEY, p);
		LogUtil.d(TAG,"onSaveInstanceState,outState:%s",outState == null ? "null" : outState.toString());
	}
	

	@Override
	protected void onStop() {
        LogUtil.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onPause() {
        LogUtil.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStart() {
        LogUtil.d(TAG, "onStart");
		super.onStart();
		// Refreshes the new-message badge each time the activity becomes visible.
		checkNewMsg();
	}

	@Override
	protected void onRestart() {
        LogUtil.d(TAG, "onRestart");
		super.onRestart();
	}


	/**
	 * Returns true only when no user info is cached and no saved bundle exists; the app is then
	 * restarted with the singer summary. With a saved bundle the info is restored from it. With
	 * cached info, a missing ApiCore is only logged, and B_SERVICES_CONNECTED later triggers
	 * tryRestoreLogin; any login state other than 5 posts B_LOGIN_TRY_RECONNECT and retries the
	 * login. The fromOnCreate flag is not read.
	 */
	protected boolean shouldGotoSplash(Bundle savedInstanceState,SingerSummary summary,boolean fromOnCreate){
		if(UserInfoManager.getInstance().getMyInfo() == null){
			if(savedInstanceState == null){
				LogUtil.c(TAG,"shouldGotoSplash,getMyInfo and savedInstanceState null,goto restart");
				AppApplication.getContext().restart(this, summary);
				return true;
			}else{
				PersonInfo p = savedInstanceState.getParcelable(USERINFO_KEY);
				UserInfoManager.getInstance().restoreMyInfoFromBundle(p);
			}
		}else{
			//检查登陆状态
			ApiCore apiCore = WidgetApp.getInstance().getApiCore();
			if(apiCore == null){
				LogUtil.c(TAG, "shouldGotoSplash,no apicore,wait for connected");
			}else{
				int state = apiCore.getLoginApi().getLoginState();
				if(state != 5){
					LogUtil.c(TAG, "shouldGotoSplash,login state:%d,try restore", state);
					EventBus.getDefault().post(new ClientEvent(ClientEvent.B_LOGIN_TRY_RECONNECT,0));
					tryRestoreLogin();
				}
			}
		}
		return false;
	}

	protected ViewGroup getContainer() {
		return (ViewGroup) findViewById(R.id.container);
	}

	 
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button acts; callbacks for a button becoming unchecked are
		// ignored.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_home:
				setContainerView(0);
				if(!g_firstLoad)
					UserActionTracker.sendAction("首頁TAB",TAG);
				else
					g_firstLoad = false;
				break;
			case R.id.radio_top:
				setContainerView(1);
				UserActionTracker.sendAction("排行榜TAB",TAG);
				break;

			case R.id.radio_friends:
				setContainerView(2);
				UserActionTracker.sendAction(getString(R.string.friends), TAG);
				break;
				
			case R.id.radio_find:
				setContainerView(3);
				UserActionTracker.sendAction("發現TAB", TAG);

				break;
			case R.id.radio_mine:
				setContainerView(4);
				UserActionTracker.sendAction("我TAB", TAG);
				break;
		
			default:
				break;
			}
		}
	}
	
	
	/**
	 * Friend-request changes and incoming chats both refresh the new-message badge; other
	 * ShowEvent types are ignored.
	 */
	public void onEventMainThread(ShowEvent event) {
		switch (event.type) {
		case ShowEvent.B_FRIEND_REQUEST_CHANGE:
		case ShowEvent.B_CHAT_COME:
			checkNewMsg();
			break;
		}
	}

	public void checkNewMsg() {
		if (mNewPrompt != null) {
			if (ChatMsgHelper.getInstance().isNewMsg()) {
				mNewPrompt.setVisibility(View.VISIBLE);
			} else {
				mNewPrompt.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * The first two branches unbox event.data, so those events must carry a non-null Boolean. A
	 * failed login retries through tryRestoreLogin, and a successful one is rebroadcast as
	 * B_LOGIN_RECONNECTED.
	 */
	public void onEventMainThread(ClientEvent event){
		LogUtil.d(TAG,"onEventMainThread,type:%d",event.type);
		if(event.type == ClientEvent.B_UI_SHOW_MAINFRAME_LOADING){
			boolean show = (Boolean)event.data;
			View loadingView = findViewById(R.id.mainframe_loading);
			if(loadingView != null){
				loadingView.setVisibility(show ? View.VISIBLE :View.GONE);
			}
		}else if(event.type == ClientEvent.B_SERVICES_CONNECTED){
			boolean bConnected = ((Boolean)event.data).booleanValue();
			LogUtil.d(TAG,"onEventMainThread,B_SERVICES_CONNECTED:%b", bConnected);
			if(bConnected){
				tryRestoreLogin();				
			}
		}else if(event.type == ClientEvent.R_LOGIN_FAILED){
			tryRestoreLogin();	
		}else if(event.type == ClientEvent.R_LOGIN_SUCESS){
			EventBus.getDefault().post(new ClientEvent(ClientEvent.B_LOGIN_RECONNECTED, null));
		}
	}
	
	/**
	 * Logs in again with the last stored account and password; if either is empty, the app
	 * restarts without a summary.
	 */
	protected void tryRestoreLogin() {
        LogUtil.d(TAG, "tryRestoreLogin");
		final String account = Configure.ins().getLastAccount();
		final String password = Configure.ins().getLastPassword();

		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
			//自动登陆
			LoginApi loginApi = WidgetApp.getInstance().getApiCore().getLoginApi();
			loginApi.loginByAccount(account, password);	
		} else {
			AppApplication.getContext().restart(this, null);
		}
	}

}
