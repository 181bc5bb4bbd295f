/*
 * Feeds the search result lists, one row per SearchSingerInfo, showing an avatar, a nickname and a
 * live or not-live marker. It works directly on the list it was built with: clear and addAll
 * change that list in place, and a null list gives a count of 0 and makes both calls do nothing.
 */
package rc.letshow.ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;

import rc.letshow.ui.R;
import rc.letshow.ui.component.AvatarView;

public class SearchSingerAdapter extends BaseAdapter {

    private List<SearchSingerInfo> mData;
    private Context mContext;

    public SearchSingerAdapter(Context context, List<SearchSingerInfo> list) {
        mData = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing when position is at or past the end; for example, with
        // 3 items, position 3 gives null.
        return mData != null ? (position < mData.size() ? mData.get(position) : null) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clear() {
        if (mData != null) {
            mData.clear();
        }
    }

    public void addAll(Collection<SearchSingerInfo> collection) {
        if (mData != null) {
            mData.addAll(collection);
        }
    }

    /**
     * Cached in the row's tag so a recycled row skips the findViewById lookups.
     */
    class Holder {
        public AvatarView avatarView;
        public TextView name;
        public TextView live;
        public ImageView liveIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This fresh Holder is used only for a new row; a recycled row takes its tagged Holder
        // instead.
        Holder holder = new Holder();
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.search_list_singer_item, parent, false);
            holder.avatarView = (AvatarView) convertView.findViewById(R.id.search_singer_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.search_singer_name);
            holder.live = (TextView) convertView.findViewById(R.id.search_singer_live_state_text);
            holder.liveIcon = (ImageView) convertView.findViewById(R.id.search_singer_live_state_icon);
            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }

        SearchSingerInfo info = mData.get(position);
        // Resets the avatar before loading so a recycled row doesn't keep showing the previous
        // singer's picture.
        holder.avatarView.setImageResource(R.drawable.default_audience);
        holder.avatarView.loadAvatar(info.uid);

        holder.name.setText(info.nick);

        // A live singer gets the living flag and the status text is hidden; otherwise the status
        // text is shown.
        if (info.isLiving) {
            holder.liveIcon.setImageResource(R.drawable.living_flag);
            holder.live.setVisibility(View.GONE);
        } else {
            holder.liveIcon.setImageResource(R.drawable.not_living_flag);
            holder.live.setVisibility(View.VISIBLE);

        }
        return convertView;
    }
}
