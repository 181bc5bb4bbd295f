/*
 * Shows leaderboards fetched by one HTTP JSON request and lets the user switch between rich
 * rankings, singer rankings and a weekly gift ranking. onAfterSetContentView binds the views and
 * calls initData, which fills the level-to-icon maps and queues the request. onHttpTaskResponse
 * keeps the whole reply in _rankResult, so switching between the three ranking kinds reparses that
 * stored reply instead of fetching again. The rich and singer views parse three period arrays into
 * shared day/week/month lists, while the weekly view fills separate host and magnate lists. The
 * radio button listener sends each newly checked button to the matching parse or display method,
 * and RankListAdapter renders the list it was last handed, reading the activity's isWeekStarRank
 * flag and icon maps while it builds rows.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.api.WidgetApp;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.task.TaskConst;
import rc.letshow.util.HttpUtil;

public class RankActivity extends CustomActionBarActivity implements HttpJsonTask.HttpResponseHandler,
		CompoundButton.OnCheckedChangeListener {
	public static final String TAG = "RankActivity";

	private ListView rankList_;
	/**
	 * Whole reply of the last request, assigned before its status is checked, so it is null until
	 * a reply arrives or when the reply had no body.
	 */
	private JSONObject _rankResult;
	private RankListAdapter _listAdapter;

	private DisplayImageOptions _imageOptions;
	/**
	 * Set when the request is queued, and cleared again when the reply fails or reports a nonzero
	 * result, so a later initData call would send the request again.
	 */
	private boolean _bInitData;

	private TextView headerLevel_;
	private TextView headerCount_;
	private TextView headerCol0_;

	/**
	 * Each display method shows one of these two groups and hides the other: radioGroup3_ for the
	 * rich and singer views, radioGroup2_ for the weekly view.
	 */
	private View radioGroup2_;
	private View radioGroup3_;

	/**
	 * Chooses the singer or rich level icon map in the adapter; it is set by the two period
	 * parsers and passed along with each period list.
	 */
	private boolean isSingerList;
	/**
	 * Read directly by the adapter's getView to decide between a gift icon and a rank number in
	 * the first column.
	 */
	private boolean isWeekStarRank = false;

	/**
	 * Shared by the rich and singer views; each of their parse methods clears and refills all
	 * three.
	 */
	private List<SingerRankItem> _richList_day = new ArrayList<SingerRankItem>();
	private List<SingerRankItem> _richList_week = new ArrayList<SingerRankItem>();
	private List<SingerRankItem> _richList_month = new ArrayList<SingerRankItem>();

	/**
	 * Filled by parseWeekRank from the same weekStar entries, and given icons by position from
	 * giftList.
	 */
	private List<SingerRankItem> _weekList_Host = new ArrayList<SingerRankItem>();
	private List<SingerRankItem> _weekList_Magnate = new ArrayList<SingerRankItem>();

	private List<String> _weekList_Gift = new ArrayList<String>();

	/**
	 * Maps rich levels 0 to 26 to their icons; getView shows load_failed for any level outside
	 * this range.
	 */
	private Map<Integer, Integer> mapNameToRichLvIcon = new HashMap<Integer, Integer>();

	/**
	 * Maps singer levels 0 to 9 to their icons.
	 */
	private Map<Integer, Integer> mapNameToSingerLvIcon = new HashMap<Integer, Integer>();

	@Override
	protected void onSetContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_rank);
	}

	@Override
	protected void onAfterSetContentView(Bundle savedInstanceState) {
		getCustomActionBarReturnView().setVisibility(View.GONE);

		// Gift icons are cached in memory and on disk, so rows that rebind while scrolling reuse
		// already loaded bitmaps.
		_imageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();
		// Views and the adapter are bound before the request is queued, because the response
		// handler writes to the header views, radio groups and adapter.
		bindView();
		initData();
	}

	@Override
	protected void onActivityDestroy() {
		super.onActivityDestroy();
	}

	private void bindView() {
		rankList_ = (ListView) findViewById(R.id.rank_list);
        // The adapter starts without a list, so the ListView is empty until a parse hands one
        // over.
        _listAdapter = new RankListAdapter(getLayoutInflater());
        rankList_.setAdapter(_listAdapter);

		// All eight radio buttons share this activity as listener; onCheckedChanged acts only on
		// the button that became checked.
		RadioButton btn = (RadioButton) findViewById(R.id.day_rank_btn);
		btn.setOnCheckedChangeListener(this);

		btn = (RadioButton) findViewById(R.id.week_rank_btn);
		btn.setOnCheckedChangeListener(this);

		btn = (RadioButton) findViewById(R.id.month_rank_btn);
		btn.setOnCheckedChangeListener(this);

		btn = (RadioButton) findViewById(R.id.star_rank);
		btn.setOnCheckedChangeListener(this);

		btn = (RadioButton) findViewById(R.id.rich_rank);
		btn.setOnCheckedChangeListener(this);

		btn = (RadioButton) findViewById(R.id.week_rank);
		btn.setOnCheckedChangeListener(this);

		btn = (RadioButton) findViewById(R.id.host_btn);
		btn.setOnCheckedChangeListener(this);

		btn = (RadioButton) findViewById(R.id.magnate_btn);
		btn.setOnCheckedChangeListener(this);

		headerLevel_ = (TextView) findViewById(R.id.header_level);
		headerCount_ = (TextView) findViewById(R.id.header_count);
		headerCol0_ = (TextView) findViewById(R.id.header_0);

		radioGroup3_ = findViewById(R.id.radioGroup_3);
		radioGroup2_ = findViewById(R.id.radioGroup_2);

	}

	private void initData() {
		mapNameToRichLvIcon.put(new Integer(0), new Integer(R.drawable.treasure_icon0));
		mapNameToRichLvIcon.put(new Integer(1), new Integer(R.drawable.treasure_icon1));
		mapNameToRichLvIcon.put(new Integer(2), new Integer(R.drawable.treasure_icon2));
		mapNameToRichLvIcon.put(new Integer(3), new Integer(R.drawable.treasure_icon3));
		mapNameToRichLvIcon.put(new Integer(4), new Integer(R.drawable.treasure_icon4));
		mapNameToRichLvIcon.put(new Integer(5), new Integer(R.drawable.treasure_icon5));
		mapNameToRichLvIcon.put(new Integer(6), new Integer(R.drawable.treasure_icon6));
		mapNameToRichLvIcon.put(new Integer(7), new Integer(R.drawable.treasure_icon7));
		mapNameToRichLvIcon.put(new Integer(8), new Integer(R.drawable.treasure_icon8));
		mapNameToRichLvIcon.put(new Integer(9), new Integer(R.drawable.treasure_icon9));
		mapNameToRichLvIcon.put(new Integer(10), new Integer(R.drawable.treasure_icon10));

		mapNameToRichLvIcon.put(new Integer(11), new Integer(R.drawable.treasure_icon11));
		mapNameToRichLvIcon.put(new Integer(12), new Integer(R.drawable.treasure_icon12));
		mapNameToRichLvIcon.put(new Integer(13), new Integer(R.drawable.treasure_icon13));
		mapNameToRichLvIcon.put(new Integer(14), new Integer(R.drawable.treasure_icon14));
		mapNameToRichLvIcon.put(new Integer(15), new Integer(R.drawable.treasure_icon15));
		mapNameToRichLvIcon.put(new Integer(16), new Integer(R.drawable.treasure_icon16));
		mapNameToRichLvIcon.put(new Integer(17), new Integer(R.drawable.treasure_icon17));
		mapNameToRichLvIcon.put(new Integer(18), new Integer(R.drawable.treasure_icon18));
		mapNameToRichLvIcon.put(new Integer(19), new Integer(R.drawable.treasure_icon19));
		mapNameToRichLvIcon.put(new Integer(20), new Integer(R.drawable.treasure_icon20));

		mapNameToRichLvIcon.put(new Integer(21), new Integer(R.drawable.treasure_icon21));
		mapNameToRichLvIcon.put(new Integer(22), new Integer(R.drawable.treasure_icon22));
		mapNameToRichLvIcon.put(new Integer(23), new Integer(R.drawable.treasure_icon23));
		mapNameToRichLvIcon.put(new Integer(24), new Integer(R.drawable.treasure_icon24));
		mapNameToRichLvIcon.put(new Integer(25), new Integer(R.drawable.treasure_icon25));
		mapNameToRichLvIcon.put(new Integer(26), new Integer(R.drawable.treasure_icon26));


		// Icon names run one above the level, so singer level 0 shows a1_2x and level 9 shows
		// a10_2x.
		mapNameToSingerLvIcon.put(new Integer(0), new Integer(R.drawable.a1_2x));
		mapNameToSingerLvIcon.put(new Integer(1), new Integer(R.drawable.a2_2x));
		mapNameToSingerLvIcon.put(new Integer(2), new Integer(R.drawable.a3_2x));
		mapNameToSingerLvIcon.put(new Integer(3), new Integer(R.drawable.a4_2x));
		mapNameToSingerLvIcon.put(new Integer(4), new Integer(R.drawable.a5_2x));
		mapNameToSingerLvIcon.put(new Integer(5), new Integer(R.drawable.a6_2x));
		mapNameToSingerLvIcon.put(new Integer(6), new Integer(R.drawable.a7_2x));
		mapNameToSingerLvIcon.put(new Integer(7), new Integer(R.drawable.a8_2x));
		mapNameToSingerLvIcon.put(new Integer(8), new Integer(R.drawable.a9_2x));
		mapNameToSingerLvIcon.put(new Integer(9), new Integer(R.drawable.a10_2x));

		if (!_bInitData) {
			_bInitData = true;
			// The query carries the command and a random r value that makes each request URL
			// different, and the whole query is base64 encoded into a single param argument.
			String paramStr = HttpUtil.addParam("", "cmd", "PGetRankingData");
			paramStr = HttpUtil.addParam(paramStr, "r", "" + Math.random());
			paramStr = HttpUtil.base64Encode(paramStr);
			HttpJsonTask task = new HttpJsonTask(TaskConst.GET_HOME_LIST,
					"http://showapi.example/mobile_api.php?param=" + paramStr);
			// The reply comes back through onHttpTaskResponse, which does not look at the task
			// name.
			task.setHandler(this);
			TaskManager.getInstance().addTask(task);

			// Stays visible until onHttpTaskResponse hides it, whatever the outcome.
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
		}

		getCustomActionBarTitleView().setText(R.string.rich_rank);
	}

    @Override
    public void onHttpTaskResponse(int taskName, int retCode, JSONObject object) {
		// Hidden first, so the indicator goes away on success and on failure alike.
		findViewById(R.id.loading).setVisibility(View.GONE);
		_rankResult = object;
        // Success needs HTTP 200, a body and a result field of 0; a missing result field defaults
        // to -1 and counts as failure.
        if (retCode == 200 && object != null) {
			LogUtil.d(TAG, "PGetRankingData:%s", object.toString());
			int result = object.optInt("result", -1);
			if (result != 0) {
				_bInitData = false;
				LogUtil.e(TAG, "PGetRankingData data error!!!");
				return;
			}

			// The first screen after loading is always the rich ranking.
			parseAndDisplayRichRank();

        } else {
			_bInitData = false;
			LogUtil.e(TAG, "PGetRankingData http error[%d]!!!", retCode);
			UserActionTracker.sendAction("排行榜加載失敗", TAG);
		}

    }

	/**
	 * Sets the rich headers, then clears the shared period lists and refills them from
	 * data.ranking. A missing data, ranking or list key throws, the catch below swallows it, and
	 * displayRankList is skipped.
	 */
	private void parseAndDisplayRichRank() {
		getCustomActionBarTitleView().setText(R.string.rich_rank);
		radioGroup3_.setVisibility(View.VISIBLE);
		radioGroup2_.setVisibility(View.GONE);
		headerLevel_.setText(R.string.rich_level);
		headerCount_.setText(R.string.cost_money);
		headerCol0_.setText(R.string.rank);
		// With no stored reply, only the headers and radio groups change.
		if (_rankResult != null) {
			try {
				// Both flags are reset before parsing, so the adapter uses rich level icons and
				// rank numbers.
				isSingerList = false;
				isWeekStarRank = false;
				_richList_day.clear();
				_richList_week.clear();
				_richList_month.clear();

				JSONObject rankData = _rankResult.getJSONObject("data");
				rankData = rankData.getJSONObject("ranking");
				JSONArray richDayList = rankData.getJSONArray("richDayList");
				JSONArray richWeekList = rankData.getJSONArray("richWeekList");
				JSONArray richMonthList = rankData.getJSONArray("richMonthList");
				parseRichRankJson(richDayList, _richList_day);
				parseRichRankJson(richWeekList, _richList_week);
				parseRichRankJson(richMonthList, _richList_month);
				displayRankList();
				LogUtil.d(TAG, "PGetRankingData complete,day[%d],week[%d],month[%d]",
						_richList_day.size(), _richList_week.size(), _richList_month.size());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same steps as the rich version, but it reads the singer arrays and sets isSingerList so rows
	 * use singer level icons; onCheckedChanged sets the title.
	 */
	private void parseAndDisplaySingerRank() {
		radioGroup3_.setVisibility(View.VISIBLE);
		radioGroup2_.setVisibility(View.GONE);
		headerLevel_.setText(R.string.host_level);
		headerCount_.setText(R.string.income_money);
		headerCol0_.setText(R.string.rank);
		if (_rankResult != null) {
			try {
				isSingerList = true;
				isWeekStarRank = false;
				_richList_day.clear();
				_richList_week.clear();
				_richList_month.clear();

				JSONObject rankData = _rankResult.getJSONObject("data");
				rankData = rankData.getJSONObject("ranking");
				JSONArray richDayList = rankData.getJSONArray("singerDayList");
				JSONArray richWeekList = rankData.getJSONArray("singerWeekList");
				JSONArray richMonthList = rankData.getJSONArray("singerMonthList");
				parseRichRankJson(richDayList, _richList_day);
				parseRichRankJson(richWeekList, _richList_week);
				parseRichRankJson(richMonthList, _richList_month);
				displayRankList();
				LogUtil.d(TAG, "PGetRankingData complete,day[%d],week[%d],month[%d]",
						_richList_day.size(), _richList_week.size(), _richList_month.size());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each weekStar entry adds the first element of its receive array to the host list and the
	 * first element of its send array to the magnate list. An entry that throws part way is
	 * skipped by the inner catch, and the outer catch covers missing top-level keys.
	 */
	private void parseWeekRank() {
		if (_rankResult != null) {

			try {
				_weekList_Host.clear();
				_weekList_Magnate.clear();

				JSONObject rankData = _rankResult.getJSONObject("data");
				JSONArray weekData = rankData.getJSONArray("weekStar");

				for(int i = 0; i < weekData.length(); i++) {
					try {
						SingerRankItem SongRank = new SingerRankItem();
						JSONObject singRankJson = weekData.getJSONObject(i);
						JSONArray singJson = singRankJson.getJSONArray("receive");
						singRankJson = singJson.getJSONObject(0);
						SongRank.uid = singRankJson.optInt("uid");
						SongRank.nick = singRankJson.getString("nick");
						SongRank.level = singRankJson.optInt("level");
						SongRank.data_value = singRankJson.getString("score");
						_weekList_Host.add(SongRank);

						SingerRankItem GiftRank = new SingerRankItem();
						JSONObject giftRankJson = weekData.getJSONObject(i);
						JSONArray giftJson = giftRankJson.getJSONArray("send");
						giftRankJson = giftJson.getJSONObject(0);
						GiftRank.uid = giftRankJson.optInt("uid");
						GiftRank.nick = giftRankJson.getString("nick");
						GiftRank.level = giftRankJson.optInt("level");
						GiftRank.data_value = giftRankJson.getString("score");
						_weekList_Magnate.add(GiftRank);
					} catch (Exception e){
					}
				}


				// Icons are paired by position: giftList entry i supplies the icon for row i of
				// both weekly lists.
				JSONArray giftList = rankData.getJSONArray("giftList");
				for(int i = 0; i < giftList.length(); i++){
					JSONObject temp = giftList.getJSONObject(i);
					String iconPath = temp.getString("icon");
					_weekList_Host.get(i).data_icon=iconPath;
					_weekList_Magnate.get(i).data_icon=iconPath;
				}

				LogUtil.d(TAG, "PGetRankingData complete,day[%d],week[%d],month[%d]",
						_richList_day.size(), _richList_week.size(), _richList_month.size());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * isWeekStarRank must be set before the list is handed over, because notifyDataSetChanged
	 * makes getView read it at once; true is passed so host rows show singer level icons.
	 */
	private void displaySingerWeekRank() {
		isWeekStarRank = true;
		radioGroup3_.setVisibility(View.GONE);
		radioGroup2_.setVisibility(View.VISIBLE);
		headerLevel_.setText(R.string.host_level);
		headerCount_.setText(R.string.count);
		headerCol0_.setText(R.string.gift);
		_listAdapter.setRankList(_weekList_Host, true);
		// Scrolls back to the top after swapping lists.
		rankList_.setSelectionFromTop(0, 0);
	}

	/**
	 * Same as the host view, but magnate rows are passed false and so show rich level icons.
	 */
	private void displayMagnateWeekRank() {
		isWeekStarRank = true;
		radioGroup3_.setVisibility(View.GONE);
		radioGroup2_.setVisibility(View.VISIBLE);
		headerLevel_.setText(R.string.rich_level);
		headerCount_.setText(R.string.count);
		headerCol0_.setText(R.string.gift);
		_listAdapter.setRankList(_weekList_Magnate, false);
		rankList_.setSelectionFromTop(0, 0);
	}

	/**
	 * Appends without clearing, so callers clear the target list first. An entry missing nick,
	 * lvIcon or score throws and is dropped, while a missing uid or level becomes 0 through
	 * optInt; for example {"uid":5,"nick":"a","score":"10"} is skipped for lacking lvIcon.
	 */
	void parseRichRankJson(JSONArray richRankJson, List<SingerRankItem> richRankList) {
		for(int i = 0; i < richRankJson.length(); i++) {
			try {
				SingerRankItem richRank = new SingerRankItem();
				JSONObject rankJson = richRankJson.getJSONObject(i);
				richRank.uid = rankJson.optInt("uid");
				richRank.nick = rankJson.getString("nick");
				richRank.data_icon = rankJson.getString("lvIcon");
				richRank.level = rankJson.optInt("level");
				richRank.data_value = rankJson.getString("score");
				richRankList.add(richRank);
			} catch (Exception e){
			}
		}
	}

	/**
	 * Checking the day button fires onCheckedChanged only if it was not already checked; the
	 * explicit setRankList below covers the already checked case, so the new data is always shown.
	 */
	void displayRankList() {
		RadioButton btn = (RadioButton) findViewById(R.id.day_rank_btn);
		btn.setChecked(true);
		_listAdapter.setRankList(_richList_day, isSingerList);
		rankList_.setSelectionFromTop(0, 0);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each switch within a group produces an uncheck and a check event; only the check is
		// acted on.
		if (isChecked) {
			switch (buttonView.getId()) {
				case R.id.rich_rank:
					parseAndDisplayRichRank();
					getCustomActionBarTitleView().setText(R.string.rich_rank);
					UserActionTracker.sendAction(R.string.rich_rank, TAG);
					break;
				case R.id.star_rank:
					parseAndDisplaySingerRank();
					getCustomActionBarTitleView().setText(R.string.singer_rank);
					UserActionTracker.sendAction(R.string.singer_rank, TAG);
					break;
				case R.id.week_rank:
					getCustomActionBarTitleView().setText(R.string.week_rank);
					parseWeekRank();
					((RadioButton)findViewById(R.id.host_btn)).setChecked(true);
					// Called directly as well, because checking host_btn fires no event when it
					// was already checked; parseWeekRank has to run before either path shows the
					// host list.
					displaySingerWeekRank();
					UserActionTracker.sendAction(R.string.week_rank, TAG);
					break;
				// Period buttons only swap which shared list is shown, keeping the isSingerList
				// value from the last parse.
				case R.id.day_rank_btn:
					_listAdapter.setRankList(_richList_day, isSingerList);
					rankList_.setSelectionFromTop(0, 0);
					break;
				case R.id.week_rank_btn:
					_listAdapter.setRankList(_richList_week, isSingerList);
					rankList_.setSelectionFromTop(0, 0);
					break;
				case R.id.month_rank_btn:
					_listAdapter.setRankList(_richList_month, isSingerList);
					rankList_.setSelectionFromTop(0, 0);
					break;
				case R.id.host_btn:
					displaySingerWeekRank();
					break;
				case R.id.magnate_btn:
					displayMagnateWeekRank();
					break;

			}
		}
	}

	/**
	 * One leaderboard row: data_icon holds the lvIcon value for period lists but a gift icon
	 * address for weekly lists, and data_value is the score text shown as is.
	 */
	class SingerRankItem {
		int uid;
		String nick;
		String data_icon;
		int level;
		String data_value;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			WidgetApp.getInstance().exitApp();

			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Renders whichever list setRankList last gave it, keeping a reference to that list rather
	 * than a copy.
	 */
	class RankListAdapter extends BaseAdapter {

        private List<SingerRankItem> _list;
        private LayoutInflater _inflater;
        /**
         * The adapter keeps its own copy of this flag, set on each setRankList, while
         * isWeekStarRank and the icon maps are read from the activity.
         */
        private boolean isSingerList;

        public RankListAdapter(LayoutInflater inflater) {
            this._inflater = inflater;
        }

		public void setRankList(List<SingerRankItem> list, boolean isSingerList) {
            this.isSingerList = isSingerList;
			_list = list;
			notifyDataSetChanged();
		}

        @Override
        public int getCount() {
            // Reports no rows until setRankList has been called.
            if (_list == null) {
                return 0;
            } else {
                return _list.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (_list == null) {
                return 0;
            } else {
                return _list.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; a holder is built only when a new row view is inflated and is
            // then reused through the view tag.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.rank_list_item, null);
                ViewHolder holder = new ViewHolder();
                holder.index = (TextView) convertView.findViewById(R.id.rank_index);
				holder.nick = (TextView) convertView.findViewById(R.id.rank_nick);
				holder.data_text = (TextView) convertView.findViewById(R.id.rank_data);
                holder.data_icon = (ImageView) convertView.findViewById(R.id.rank_data_icon);
                convertView.setTag(holder);
            }

			final ViewHolder holder = (ViewHolder) convertView.getTag();
			SingerRankItem item = _list.get(position);

			if (isWeekStarRank) {
				// Week star rows show the gift icon, scaled to the row height, in place of the rank number
				holder.index.setTag(item.data_icon);
				// The URL goes into the index view's tag before the asynchronous load, so a
				// recycled row can tell whether a finished bitmap still belongs to it.
				ImageLoader.getInstance().loadImage(item.data_icon, _imageOptions, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String uri, View view) {

					}

					@Override
					public void onLoadingFailed(String uri, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
						// Ignores a bitmap whose URL no longer matches the tag, as when the row
						// was rebound to another item or to a non-weekly list while loading.
						if (uri == null || !uri.equals(holder.index.getTag())) {
							return;
						}
						Matrix matrix = new Matrix();
						// Scales so the height equals the rank_gift_size dimension, keeping the
						// aspect ratio: a 96 pixel tall bitmap with a 48 pixel dimension gives 0.5
						// and halves both sides.
						float scale = RankActivity.this.getResources().getDimension(R.dimen.rank_gift_size)/loadedImage.getHeight();
						matrix.postScale(scale, scale);
						Bitmap resizeBmp = Bitmap.createBitmap(loadedImage,0,0,loadedImage.getWidth(),loadedImage.getHeight(),
								matrix,true);
						holder.index.setBackgroundDrawable(new BitmapDrawable(RankActivity.this.getResources() ,resizeBmp));
						holder.index.setText("");
					}

					@Override
					public void onLoadingCancelled(String uri, View view) {

					}
				});
			} else {
				// Clearing the tag makes any pending gift load for this recycled row fail the
				// check in onLoadingComplete.
				holder.index.setTag(null);
				// The first three positions get medal backgrounds with no text; later rows show
				// the 1-based rank, so position 3 shows "4".
				if (position == 0) {
					holder.index.setText("");
					holder.index.setBackgroundResource(R.drawable.rank_1);
				} else if (position == 1) {
					holder.index.setText("");
					holder.index.setBackgroundResource(R.drawable.rank_2);
				} else if (position == 2) {
					holder.index.setText("");
					holder.index.setBackgroundResource(R.drawable.rank_3);
				} else {
					holder.index.setText("" + (position + 1));
					holder.index.setBackgroundResource(R.drawable.rank_else);
				}
			}

			// The uid is kept in the holder so the click listener can read it from the row's tag.
			holder.uid = item.uid;
			holder.nick.setText(item.nick);
			holder.data_text.setText(item.data_value);

			Integer lv;
			// A level missing from the chosen map, such as rich level 27 or singer level 10, is
			// logged and shown with the load_failed image.
			if (isSingerList) {
				lv = mapNameToSingerLvIcon.get(item.level);
				if(lv == null){
					LogUtil.d(TAG, "Unknown Singer Level : " + item.level);
					holder.data_icon.setImageResource(R.drawable.load_failed);
				} else {
					holder.data_icon.setImageResource(lv);
				}
			} else {
				lv = mapNameToRichLvIcon.get(item.level);
				if (lv == null) {
					LogUtil.d(TAG, "Unknown Rich Level : " + item.level);
					holder.data_icon.setImageResource(R.drawable.load_failed);
				} else {
					holder.data_icon.setImageResource(lv);
				}
			}

			// The listener reads the holder from the clicked view's tag rather than capturing the
			// item, so a recycled row opens the user it currently shows; the uid is passed as a
			// string extra.
			convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
					ViewHolder holder = (ViewHolder) view.getTag();
                    Intent intent = new Intent(view.getContext(), UserInfoActivity.class);
                    intent.putExtra("uid", String.valueOf(holder.uid));
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Cached child views of one row, plus the uid of the item last bound to it.
         */
        public class ViewHolder {
            public TextView index;
            public TextView nick;
            public ImageView data_icon;
            public TextView data_text;
			public int uid;
        }

    }
}
