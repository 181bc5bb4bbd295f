/*
 * Shows friend-search results as rows of avatar and nickname, with an add button or an accepted
 * label. Like the other list adapters, it refills its held list in place under a lock on that
 * list. Clicks open either the validation screen for the chosen InviteInfo or that user's profile.
 */
package rc.letshow.ui.im.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.ui.R;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.im.model.InviteInfo;
import rc.letshow.ui.im.utils.IntentHelper;

public class FriendSearchAdapter extends BaseAdapter {
    private List<InviteInfo> mData;
    private LayoutInflater mInflater;

    /**
     * Null input is swapped for an empty list, keeping mData non-null for locking and size checks.
     */
    public FriendSearchAdapter(List<InviteInfo> data) {
        mData = data;
        this.mInflater = LayoutInflater.from(AppApplication.getContext());
        if (mData == null) {
            mData = new ArrayList<>();
        }
    }

    public void setData(List<InviteInfo> data) {
        // The adapter's own list is only refreshed, since clear followed by addAll of the same
        // list would leave it empty.
        if (data == mData) {
            notifyDataSetChanged();
        } else {
            synchronized (mData) {
                mData.clear();
                if (data != null && data.size() > 0)
                    mData.addAll(data);
            }
            notifyDataSetChanged();
        }
    }

    public void clear() {
        synchronized (mData) {
            mData.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The size is read under the same lock that setData and clear hold, so it is never taken
        // halfway through a refill.
        int count;
        synchronized (mData) {
            count = mData.size();
        }
        return count;
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Holder holder;

        if (view == null) {
            view = mInflater.inflate(R.layout.im_search_friends_item, viewGroup, false);
            holder = new Holder();
            holder.icon = (AvatarView)view.findViewById(R.id.im_shfriend_item_icon);
            holder.name = (TextView) view.findViewById(R.id.im_shfriend_item_name);
            holder.acceptedTv = (TextView)view.findViewById(R.id.im_shfriend_item_accepted);
            holder.acceptBtn = (Button)view.findViewById(R.id.im_shfriend_item_accept);
            view.setTag(holder);
        } else {
            holder = (Holder)view.getTag();
        }

        InviteInfo item = mData.get(position);
        holder.name.setText(item.nick);

        // isAccept picks whether the button or the label is shown. Both are set on every bind
        // because rows are recycled.
        if (item.isAccept) {
            holder.acceptedTv.setVisibility(View.VISIBLE);
            holder.acceptBtn.setVisibility(View.GONE);
        } else {
            holder.acceptBtn.setVisibility(View.VISIBLE);
            holder.acceptedTv.setVisibility(View.GONE);
        }

        holder.icon.setImageResource(R.drawable.default_avatar);
        holder.icon.loadAvatar(item.uid);

        holder.acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the whole InviteInfo found at this index at click time to the validation
                // screen.
                IntentHelper.startValidateActivity(mData.get(position));
            }
        });

        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentHelper.startUserInfoActivity(String.valueOf(mData.get(position).uid));
            }
        });

        return view;
    }

    class Holder {
        AvatarView icon;
        TextView name;
        TextView acceptedTv;
        Button acceptBtn;
    }
}
