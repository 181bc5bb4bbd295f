/*
 * Shows the SingerSummary list that SingerListMgr returns for one list type, chosen by init. init
 * and reload take the list getSingerList returns, and reload also tells the view to redraw. For
 * the follow type an empty list still gives one row, the no-follow placeholder layout; other types
 * show no rows. Each singer row binds name, online count, live flag and live time, then loads the
 * avatar through ImageLoader with shared options. A tap posts a FORWARD_LIVE_ROOM event and
 * records a tracked action keyed by list type.
 */
package rc.letshow.ui.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.List;

import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.SingerListMgr;
import rc.letshow.manager.DebugManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.ui.R;
import rc.letshow.util.TipHelper;

public class SingerListAdapter extends BaseAdapter {
	public static final String TAG = "SingerListAdapter";

	/**
	 * These fields are protected so SingerGridViewAdapter can bind with the same list, options and
	 * listener.
	 */
	protected LayoutInflater _layoutInflater;
	protected SingerListMgr _listMgr;
	protected SingerListMgr.LIST_TYPE _listType;
	protected List<SingerSummary> _singerList;
	protected View _emptyView;
	protected DisplayImageOptions options;
	/**
	 * Shared by all rows; it puts the bitmap into the ImageView when loading completes, and a null
	 * bitmap leaves the current image.
	 */
	protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public SingerListAdapter(LayoutInflater layoutInflater) {
		LogUtil.d(TAG, "SingerListAdapter()");
		// The same default drawable is shown while loading, on failure and for an empty URI;
		// memory and disk caching are both on.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.image_default)
				.showImageOnFail(R.drawable.image_default)
				.showImageOnLoading(R.drawable.image_default)
				.cacheInMemory(true).cacheOnDisk(true).build();

		_layoutInflater = layoutInflater;
	}

	/**
	 * Must run before the adapter is used: getCount and getView read _listType and _singerList,
	 * and reload needs _listMgr.
	 */
	public void init(SingerListMgr mgr, SingerListMgr.LIST_TYPE type) {
		_listType = type;
		_listMgr = mgr;
		_singerList = _listMgr.getSingerList(_listType);
		LogUtil.d(TAG, "init(),type:%s,count:%d", type.toString(),
				_singerList.size());
	}

	public void reload() {
		// Asks the manager again instead of relying on the old list object, then redraws.
		_singerList = _listMgr.getSingerList(_listType);
		notifyDataSetChanged();
	}

	protected class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				imageView.setImageBitmap(loadedImage);
			}
		}
	}

	protected class ViewHolder {
		public TextView live_time;
		public ImageView living_flag;
		public TextView onlineCount;
		public TextView singerName;
		public ImageView singer_img;
		/**
		 * Package-private and set on every bind, so click handlers read the singer the row shows
		 * now.
		 */
		SingerSummary summary;
	}
	
	protected boolean isDataEmpty() {
		// A null list and a list with zero entries both count as empty.
		return (_singerList == null) || (_singerList.size() == 0);
	}

	@Override
	public int getCount() {

		// FOLLOW with a null or empty list gives 1, the placeholder row. Any other type with a
		// null list gives 0, and otherwise the list size is used. For example, HOT with 0 entries
		// gives 0 and FOLLOW with 0 entries gives 1.
		return (_listType == SingerListMgr.LIST_TYPE.LIST_TYPE_FOLLOW) && isDataEmpty() ? 1 
				: (_singerList == null) ? 0 : _singerList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for the placeholder row shown when the data is empty.
		return isDataEmpty() ? null : _singerList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rt = null;
	
		// The placeholder is inflated afresh on every call and gets no ViewHolder tag.
		if( isDataEmpty() ) {
			rt = _layoutInflater.inflate(R.layout.inc_my_nofollow, null);
		} else {
			ViewHolder holder = null;
			// A recycled view may be the untagged placeholder or carry a foreign tag; either way a
			// new singer_item row is built instead.
			if (convertView == null || convertView.getTag() == null
					|| !(convertView.getTag() instanceof ViewHolder)) {
				convertView = _layoutInflater.inflate(R.layout.singer_item, null);
				holder = createViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SingerSummary summary = _singerList.get(position);
			holder.summary = summary;

			holder.singerName.setText(summary.nick);
			holder.onlineCount.setText(summary.people);

			// Both branches set live time visibility and the flag so a recycled row keeps nothing
			// from the previous singer; INVISIBLE still reserves the live-time space in the
			// layout.
			if (summary.isLiving) {
				holder.live_time.setText(summary.live_duration);
				holder.live_time.setVisibility(View.VISIBLE);
				holder.living_flag.setImageResource(R.drawable.living_flag);
			} else {
				holder.live_time.setVisibility(View.INVISIBLE);
				holder.living_flag.setImageResource(R.drawable.not_living_flag);
			}

			ImageLoader.getInstance().displayImage(summary.avatar,
					holder.singer_img, options, animateFirstListener);

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// v is the row itself, whose tag is the holder, so the singer comes from the
					// row's latest bind.
					ViewHolder holder = (ViewHolder) v.getTag();

					// The singer details tip appears only while DebugManager has singer debug info
					// turned on.
					if (DebugManager.getInstance().isShowSingerDebugInfo()) {
						TipHelper.showSingerInfo("ItemToEnter", holder.summary);
					}
					EventBus.getDefault().post(
							new EventData(ShowEvent.FORWARD_LIVE_ROOM, holder.summary));

					// Only HOT, AUTH and FOLLOW send a tracked action, each with its own string
					// resource; any other type posts the event without tracking.
					if (_listType == SingerListMgr.LIST_TYPE.LIST_TYPE_HOT) {
						UserActionTracker.sendAction(
								"\u9032\u76f4\u64ad\u9593",
								"MainActivity",
								R.string.singer_list_hot);
					} else if (_listType == SingerListMgr.LIST_TYPE.LIST_TYPE_AUTH) {
						UserActionTracker.sendAction(
								"\u9032\u76f4\u64ad\u9593",
								"MainActivity",
								R.string.singer_list_auth);
					} else if(_listType == SingerListMgr.LIST_TYPE.LIST_TYPE_FOLLOW ) {
						UserActionTracker.sendAction(
								"\u9032\u76f4\u64ad\u9593",
								"MainActivity",
								R.string.singer_list_follow);
					}					
				}
			});
			rt = convertView;
		}
		return rt;
	}

	private ViewHolder createViewHolder(View convertView) {

		ViewHolder holder = new ViewHolder();

		holder.singer_img = (ImageView) convertView
				.findViewById(R.id.singer_img);
		holder.living_flag = (ImageView) convertView
				.findViewById(R.id.living_flag);
		holder.singerName = (TextView) convertView.findViewById(R.id.singerName);
		holder.onlineCount = (TextView) convertView
				.findViewById(R.id.people_count);
		holder.live_time = (TextView) convertView.findViewById(R.id.live_time);

		convertView.setTag(holder);

		return holder;
	}
}
