/*
 * Binds MountInfo items to mount_market_item views in one of two modes, picked by the type of the
 * first element. Owned mode shows a use button and the days left. Shop mode shows the monthly
 * price and highlights the chosen mount. The chosen mount is one static shared across all
 * instances, so choosing on one page and rebinding another clears the highlight there. The use
 * button posts a CHOOSE_MOUNT ShowEvent carrying the mount id.
 */
package rc.letshow.ui.liveroom.mount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.List;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;

public class MountPagerItemAdapter extends BaseAdapter {
    /**
     * Type values that map to icons. Any other type leaves the ImageView unchanged, so a reused
     * view keeps its previous icon.
     */
    private static final int TYPE_A = 2;
    private static final int TYPE_B = 3;
    private static final int TYPE_C = 4;

    private List<MountInfo> mList;
    private LayoutInflater mInflater;
    private DisplayImageOptions options;
    private String mMoneyPerMount;
    private String mLeftDays;
    private int mAdapterHeight;
    private boolean mIsMyMount;
    /**
     * Static, so it outlives adapters and is shared by all pages. It is compared by reference when
     * binding.
     */
    private static MountInfo mChosenInfo;
    
    public MountPagerItemAdapter(Context context, List<MountInfo> list) {
    	mMoneyPerMount = context.getString(R.string.mount_money_per_month);
    	mLeftDays = context.getString(R.string.left_days);    	
    	mInflater = LayoutInflater.from(context);
    	options = new DisplayImageOptions.Builder()
        .cacheInMemory(false)
        .cacheOnDisk(true)
        .build();
    	mList = list;
    	// An empty list stays in shop mode.
    	if (list.size() > 0 && list.get(0) instanceof MyMountInfo) {
			mIsMyMount = true;
		}
    }
    
    /**
     * This is ignored in owned mode, so owned mounts are never highlighted.
     */
    public void setChosenMountInfo(MountInfo info) {
    	if (!mIsMyMount) {
    		LogUtil.d("gridView","setChosenMountInfo");
    		mChosenInfo = info;
    		notifyDataSetChanged();
    	}
    }
    
    /**
     * Returns the last shop mount chosen through any adapter, or null if none has been chosen yet.
     */
    public static MountInfo getMountInfo() {
    	return mChosenInfo;
    }
    
    public void setHeight(int height) {
		mAdapterHeight = height;
	}
    
    @Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int i) {
		return mList.get(i);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		Holder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.mount_market_item, viewGroup, false);
			holder = new Holder();
			initHolder(holder, convertView);
		} else {
			// initHolder stored the holder as the view's tag when the view was first inflated.
			holder = (Holder)convertView.getTag();
		}
		putDataToView(position, holder);
		return convertView;
	}
	
	class Holder {
		public TextView name;
		public TextView des;
		public ImageView icon;
		public ImageView type;
		public Button useBtn;
		public View chosenView;
	}
	
	private void putDataToView(int position, Holder holder) {
		MountInfo info = mList.get(position);
		holder.name.setText(info.name);
		
		setTypeIcon(info.type, holder.type);

		if (mIsMyMount) {
			MyMountInfo myInfo = (MyMountInfo)info;
			// The click listener set in initHolder reads this tag as the mount id to post.
			holder.useBtn.setTag(info.id);
			// Status 0 marks the mount in use, and its button is disabled. Every other status,
			// which after parsing means 2, gets an enabled use button.
			if (myInfo.status == 0) {
				holder.useBtn.setText(R.string.using);
				holder.useBtn.setEnabled(false);
			} else {
				holder.useBtn.setText(R.string.use);
				holder.useBtn.setEnabled(true);
			}
			// leftDay fills the left_days format string. For example, 7 renders as that string
			// with 7 in place.
			holder.des.setText(String.format(mLeftDays,myInfo.leftDay));
		} else {
			String priceString = String.format(mMoneyPerMount,info.price);
			holder.des.setText(priceString);
		}
		
		// The match is by reference, so only the exact object passed to setChosenMountInfo is
		// highlighted. An equal copy with the same id is not.
		if (info == mChosenInfo) {
			holder.chosenView.setVisibility(View.VISIBLE);
			LogUtil.d("MountPager","holder.chosenView:" + info.type);
		} else {
			holder.chosenView.setVisibility(View.GONE);
		}

		// The icon name is appended to a fixed base URL. The options cache images on disk but not
		// in memory.
		ImageLoader.getInstance().displayImage("http://media.example/image/mount/"
				+ info.icon, holder.icon, options);
	}
	
	private void initHolder(Holder holder, View view) {
		holder.name = (TextView) view.findViewById(R.id.mount_item_name);
		holder.des = (TextView) view.findViewById(R.id.mount_item_des);
		holder.icon = (ImageView) view.findViewById(R.id.mount_item_icon);
		holder.useBtn = (Button) view.findViewById(R.id.mount_item_use_btn);
		holder.chosenView = (View)view.findViewById(R.id.mount_item_chosen_view);
		holder.type = (ImageView)view.findViewById(R.id.mount_type_image);
		// The use button is made visible and wired only in owned mode.
		if (mIsMyMount) {
			holder.useBtn.setVisibility(View.VISIBLE);
			holder.useBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// the button's tag holds the mount id
					EventBus.getDefault().post(new ShowEvent(ShowEvent.CHOOSE_MOUNT, view.getTag()));
				}
			});
		}
		view.setTag(holder);
	}

	/**
	 * Sets the type badge for types 2 to 4 and does nothing for other values.
	 */
	private void setTypeIcon(int type, ImageView imageView) {
		switch (type) {
		case TYPE_A:
			imageView.setImageResource(R.drawable.mount_type_a_icon);
			break;
		case TYPE_B:
			imageView.setImageResource(R.drawable.mount_type_b_icon);
			break;
		case TYPE_C:
			imageView.setImageResource(R.drawable.mount_type_c_icon);
			break;
		default:
			break;
		}
	}
}
