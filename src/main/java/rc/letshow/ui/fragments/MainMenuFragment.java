/*
 * Left side menu: a profile header with avatar, ID, nick, gender and coin balance above a fixed
 * list of four menu items. The fragment is subscribed to EventBus from onViewCreated to
 * onDestroyView: type 4009 events update the gender and rebind the header, and balance-change
 * events refresh the coins. A menu item click marks that row, starts the matching screen chosen by
 * item id, and one second later moves the mark back to the first row. Header clicks open the user
 * info screen, in edit mode for the nick and edit views.
 */
package rc.letshow.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.MenuItemInfo;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.FeedBackActivity;
import rc.letshow.ui.LogActivity;
import rc.letshow.ui.MyFollowActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.SettingsActivity;
import rc.letshow.ui.UserInfoActivity;
import rc.letshow.ui.WebViewActivity;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.StringUtils;

public class MainMenuFragment extends ListFragment implements View.OnClickListener {

	private SampleAdapter adapter;
	/**
	 * Created at construction, so the delayed reset runs on the looper of the thread that built
	 * the fragment.
	 */
	private Handler mHandler = new Handler();
	private Runnable mCallBack = new Runnable() {

		@Override
		public void run() {
			setIndicator(0);
		}
	};

	private ImageView mAvatar;
	private TextView mIdText;
	private TextView mNickText;
	private Button mPaybtn;
	private TextView mCoinBalanceText;
	private ImageView mGender;
	private View mEditBtn;
	/**
	 * A value of -1 hides the gender icon, 0 selects the woman icon and any other value the man
	 * icon. It only changes through a type 4009 event.
	 */
	private int sex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_left_menu, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initViews(view);

		bindData2View();
		EventBus.getDefault().register(this);
	}

	private void initViews(View rootView) {
		mAvatar = (ImageView) rootView.findViewById(R.id.my);
		mAvatar.setOnClickListener(this);
		mIdText = (TextView) rootView.findViewById(R.id.tv_id);
		mNickText = (TextView) rootView.findViewById(R.id.tv_nick);
		mPaybtn = (Button) rootView.findViewById(R.id.payBtn);
		mPaybtn.setOnClickListener(this);
		mPaybtn.setVisibility(View.GONE);
		mEditBtn = rootView.findViewById(R.id.edit);
		mGender = (ImageView) rootView.findViewById(R.id.gender);
		mCoinBalanceText = (TextView) rootView.findViewById(R.id.coinBalance);

		adapter = new SampleAdapter(getActivity());
		// The id, not the list position, chooses the action in onListItemClick. For example,
		// position 2 carries id 4 and opens settings, and position 3 carries id 7 and opens
		// feedback.
		adapter.add(new MenuItemInfo(0, getString(R.string.menu_find_text), R.drawable.menu_icon_discovery));
		adapter.add(new MenuItemInfo(1, getString(R.string.menu_my_follow_text), R.drawable.menu_icon_live));
		adapter.add(new MenuItemInfo(4, getString(R.string.menu_setting_text), R.drawable.menu_icon_setting));
		adapter.add(new MenuItemInfo(7, getString(R.string.feed_back_title), R.drawable.menu_icon_feedback));
		setListAdapter(adapter);
		((MenuItemInfo) adapter.getItem(0)).checked = true;
	}

	private void bindData2View() {
		PersonInfo info = UserInfoManager.getInstance().getMyInfo();
		String avarUrl = info.getFace();
		// A non-empty URL other than the default face path is loaded; an empty string or the
		// default path shows the bundled drawable. A null URL matches neither check, so the avatar
		// keeps whatever it showed before.
		if (!TextUtils.isEmpty(avarUrl) && !"/img/default_face.png".equals(avarUrl)) {
			ImageLoader.getInstance().displayImage(avarUrl, mAvatar);
		}
		if ("".equals(avarUrl) || "/img/default_face.png".equals(avarUrl)) {
			mAvatar.setImageResource(R.drawable.default_audience);
		}

		String idStr = info.getAccount();
		if (!TextUtils.isEmpty(idStr)) {
			// Shown with a prefix, so account 12345 reads "ID:12345". An empty account leaves the
			// text unchanged.
			mIdText.setText("ID:" + idStr);
		}

		String nickStr = info.getNick();
		if (!TextUtils.isEmpty(nickStr)) {
			mNickText.setText(nickStr);
			// Nick and edit clicks are only enabled once a non-empty nick is known.
			mEditBtn.setOnClickListener(this);
			mNickText.setOnClickListener(this);
		}

		if (sex == -1) {
			mGender.setVisibility(View.GONE);
		} else {
			mGender.setVisibility(View.VISIBLE);
			mGender.setImageResource(sex == 0 ? R.drawable.icon_woman_1 : R.drawable.icon_man_1);
		}

		updateCoinBalance();
	}

	private void updateCoinBalance() {
		// The coin value is turned into a string before StringUtils.joinBycomma formats it for
		// display.
		mCoinBalanceText.setText(StringUtils.joinBycomma(UserInfoManager.getInstance().getMyInfo().getCoin() + ""));
	}

	/**
	 * Called on the main thread by EventBus because of the method name. The data must be a
	 * JSONObject; a failed cast is caught and printed, and the header is rebound anyway. If the
	 * object has no sex key, sex keeps its old value.
	 */
	public void onEventMainThread(EventData moduleEvent) {
		if (4009 == moduleEvent.type) {
			try {
				JSONObject userJson = (JSONObject) moduleEvent.data;
				if (userJson.has("sex")) {
					sex = userJson.optInt("sex");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			bindData2View();
		}

	}

	public void onEventMainThread(ShowEvent evt) {
		if (ShowEvent.ON_BALANCE_CHANGE == evt.type) {
			updateCoinBalance();
		}
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The row is marked at once, and the reset posted at the end of this method moves the mark
		// back to row 0 after 1000 ms. Repeated clicks queue several resets, each setting row 0.
		setIndicator(position);
		MenuItemInfo item = adapter.getItem(position);
		if (item.id == 0) {
			EventBus bus = EventBus.getDefault();
			bus.post(new EventData(ShowEvent.GO_HOME));
		}
		else if (item.id == 1) {
			Intent i = new Intent(getActivity(), MyFollowActivity.class);
			startActivity(i);

		}
		else if (item.id == 4) {

			Intent i = new Intent(getActivity(), SettingsActivity.class);
			startActivity(i);
		}
		else if (item.id == 5) {

			Intent i = new Intent(getActivity(), LogActivity.class);
			startActivity(i);
		}
		else if (item.id == 6) {
		}
		else if (item.id == 7) {

			Intent i = new Intent(getActivity(), FeedBackActivity.class);
			startActivity(i);
		}
		mHandler.postDelayed(mCallBack, 1000);
	}

	public class SampleAdapter extends ArrayAdapter<MenuItemInfo> {
		private LayoutInflater layoutInflater;

		public SampleAdapter(Context context) {
			super(context, 0);
			layoutInflater = LayoutInflater.from(context);
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled, so icon, title and indicator are all set on every call.
				// INVISIBLE rather than GONE keeps the row layout the same whether or not it is
				// checked.
				convertView = layoutInflater.inflate(R.layout.menu_item_row, parent, false);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
			icon.setImageResource(((MenuItemInfo) getItem(position)).iconRes);
			TextView title = (TextView) convertView.findViewById(R.id.row_title);
			title.setText(((MenuItemInfo) getItem(position)).tag);

			MenuItemInfo info = ((MenuItemInfo) getItem(position));
			convertView.findViewById(R.id.indicator).setVisibility(info.checked ? View.VISIBLE : View.INVISIBLE);

			return convertView;
		}

	}

	public void setIndicator(int position) {
		int count = adapter.getCount();
		// Counts down from count-1 to 0, clearing every row before exactly one is marked.
		for (int i = count; --i >= 0;) {
			((MenuItemInfo) adapter.getItem(i)).checked = false;
		}
		MenuItemInfo info = ((MenuItemInfo) adapter.getItem(position));
		info.checked = true;
		// Forces every visible row to rebuild, so the indicator follows the new checked flags.
		adapter.notifyDataSetInvalidated();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Built for every click but only started by the nick, edit and default branches; the pay
		// branch uses its own intent.
		String uid = String.valueOf(UserInfoManager.getInstance().getMyInfo().getUid());
		Intent intent = new Intent(getActivity(), UserInfoActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra("from_main_menu", true);
		switch (id) {
		case R.id.payBtn:
			TokenInfo tInfo = AppData.getInstance().getClientData().tokenInfo;
			// Without a token nothing happens. The token is URL-encoded into the pay address
			// together with the uid, type and kind.
			if (tInfo != null) {
				String payUrl = "https://pay.example/index.php?c=home&a=autoLogin&goto=mobilepay.index&scdc=1&token_type=2&param=" + URLEncoder.encode(tInfo.token)
						+ "&uid=" + tInfo.uid + "&type=" + tInfo.type + "&kind=" + tInfo.kind;
				// the url carries the login token, so only the uid is logged
				LogUtil.d("MainMenuFragment", "goto pay, uid:%s", tInfo.uid);
				Intent i = new Intent(getActivity(), WebViewActivity.class);
				i.putExtra("ACTION_WEBVIEW_URL", payUrl);
				i.putExtra("ACTION_WEBVIEW_TITLE", getResources().getString(R.string.store_money));
				i.putExtra("ACTION_WEBVIEW_BACK_TYPE", 1);
				startActivityForResult(i, 0);
			}
			break;
		case R.id.tv_nick:
		// Falls through on purpose: nick and edit clicks add the edit flag, then share the default
		// branch that starts the user info screen.
		case R.id.edit:
			intent.putExtra("edit", true);
		default:
			startActivity(intent);
			break;
		}
	}
}
