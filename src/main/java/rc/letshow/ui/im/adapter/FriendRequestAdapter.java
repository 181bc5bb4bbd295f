/*
 * Shows incoming friend requests with the sender's avatar, nickname and message text, plus either
 * an accept button or an accepted label. setData replaces the held list's contents in place and
 * clear empties it, both under a lock on the list. getView binds each row and wires the accept
 * click to IMMsgManager and the avatar click to IntentHelper.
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
import rc.letshow.ui.im.model.FriendRequestInfo;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.ui.im.utils.IntentHelper;

public class FriendRequestAdapter extends BaseAdapter {
    private List<FriendRequestInfo> mData;
    private LayoutInflater mInflater;

    /**
     * A null argument becomes an empty list, so mData is non-null for the synchronized blocks.
     */
    public FriendRequestAdapter(List<FriendRequestInfo> mData) {
        this.mInflater = LayoutInflater.from(AppApplication.getContext());
        this.mData = mData;
        if (this.mData == null) {
            this.mData = new ArrayList<>();
        }
    }

    public void setData(List<FriendRequestInfo> data) {
        // Guard for the same list: clearing mData when it is also the argument would throw away
        // the new data before addAll.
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
        int count = 0;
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
            view = mInflater.inflate(R.layout.im_newfriend_list_item, viewGroup, false);
            holder = new Holder();
            holder.icon = (AvatarView)view.findViewById(R.id.im_newfriend_item_icon);
            holder.text = (TextView)view.findViewById(R.id.im_newfriend_item_content);
            holder.name = (TextView)view.findViewById(R.id.im_newfriend_item_name);
            holder.acceptedTv = (TextView)view.findViewById(R.id.im_newfriend_item_accepted);
            holder.acceptBtn = (Button)view.findViewById(R.id.im_newfriend_item_accept);
            view.setTag(holder);
        } else {
            holder = (Holder)view.getTag();
        }

        FriendRequestInfo item = mData.get(position);
        holder.name.setText(item.nick);
        holder.text.setText(item.extra);

        // Exactly one of the two views is visible. Both are set on every bind because the row may
        // be recycled from an item in the other state.
        if (item.isAccept) {
            holder.acceptedTv.setVisibility(View.VISIBLE);
            holder.acceptBtn.setVisibility(View.GONE);
        } else {
            holder.acceptBtn.setVisibility(View.VISIBLE);
            holder.acceptedTv.setVisibility(View.GONE);
        }

        // Sends an accepting reply for the uid now at this position. This listener changes neither
        // isAccept nor the button's visibility.
        holder.acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IMMsgManager.getInstance().replyRequest(mData.get(position).uid, true);
            }
        });

        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentHelper.startUserInfoActivity(String.valueOf(mData.get(position).uid));
            }
        });

        // The placeholder is set first, so a recycled row shows it rather than the previous
        // sender's avatar while the new one loads.
        holder.icon.setImageResource(R.drawable.default_avatar);
        holder.icon.loadAvatar(item.uid);

        return view;
    }

    class Holder {
        AvatarView icon;
        TextView text;
        TextView name;
        TextView acceptedTv;
        Button acceptBtn;
    }
}
