/*
 * Grid version of SingerListAdapter. It reuses the parent's singer list, image options and
 * first-display listener but inflates singer_item_recom, which has no live-time field. Tapping a
 * cell posts a FORWARD_LIVE_ROOM event with that cell's SingerSummary and records a tracked action
 * labelled with singer_list_recommen.
 */
package rc.letshow.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.ui.R;

public class SingerGridViewAdapter extends SingerListAdapter {

	public static final String TAG = "SingerGridViewAdapter";
	
	public SingerGridViewAdapter(LayoutInflater layoutInflater) {
		super(layoutInflater);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = _layoutInflater.inflate(R.layout.singer_item_recom,
					null);
			// The holder is tagged at creation, and the click handler reads it back from the tag
			// of the same cell view.
			convertView.setTag(holder = new ViewHolder());

			holder.singer_img = (ImageView) convertView
					.findViewById(R.id.singer_img);
			holder.living_flag = (ImageView) convertView
					.findViewById(R.id.living_flag);
			holder.singerName = (TextView) convertView
					.findViewById(R.id.singerName);
			holder.onlineCount = (TextView) convertView
					.findViewById(R.id.people_count);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SingerSummary summary = _singerList.get(position);
		// Refreshed on each bind so a reused cell's tap goes to the singer it shows now, not the
		// one it was first built for.
		holder.summary = summary;

		holder.singerName.setText(summary.nick);
		holder.onlineCount.setText(summary.people);

		if (summary.isLiving) {
			holder.living_flag.setImageResource(R.drawable.living_flag);
		} else {
			holder.living_flag.setImageResource(R.drawable.not_living_flag);
		}

		// The inherited options show image_default while loading, on failure and for an empty URI.
		ImageLoader.getInstance().displayImage(summary.avatar,
				holder.singer_img, options, animateFirstListener);

		convertView.setOnClickListener(new View.OnClickListener() {  
  
            @Override  
            public void onClick(View v) {  
            	// v is the cell itself, so its tag is the holder whose summary was set on the
            	// latest bind.
            	ViewHolder holder = (ViewHolder) v.getTag();

            	EventBus.getDefault().post(
        				new EventData(ShowEvent.FORWARD_LIVE_ROOM, holder.summary));
            	
            	UserActionTracker.sendAction(
    					"\u9032\u76f4\u64ad\u9593",
    					"MainActivity",
    					R.string.singer_list_recommen);
            }  
        });
        
		return convertView;
	}
}
