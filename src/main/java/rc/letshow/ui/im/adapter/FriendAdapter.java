/*
 * Lists friends as rows of avatar and nickname from a list of UserInfo. setData replaces the held
 * list's contents, addData appends to it and clear empties it, each under a lock on the list and
 * each followed by a refresh. gc releases the list and the context when the adapter is torn down.
 */
package rc.letshow.ui.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.api.model.UserInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.im.utils.IntentHelper;

public class FriendAdapter extends BaseAdapter {
    private List<UserInfo> mData;
    private LayoutInflater mInflater;
    private Context mContext;

    private static final String TAG = FriendAdapter.class.getSimpleName();

    /**
     * A null list is replaced with a new empty ArrayList so that the other methods can lock on and
     * read mData; a non-null list is kept by reference.
     */
    public FriendAdapter(List<UserInfo> data, Context context) {
        this.mInflater = LayoutInflater.from(AppApplication.getContext());
        this.mContext = context;
        mData = data;
        if (mData == null) {
            mData = new ArrayList<>();
        } else {
            LogUtil.d(TAG, "no new a list");
        }
    }

    public void setData(List<UserInfo> data) {
        if (data == mData) {
            notifyDataSetChanged();
            LogUtil.d(TAG, "same list");
        } else {
            synchronized (mData) {
                mData.clear();
                if (data != null && data.size() > 0)
                    mData.addAll(data);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Null or empty input returns without a refresh.
     */
    public void addData(List<UserInfo> data) {
        if (data == null || data.size() == 0)
            return;

        // Passing the adapter's own list would append it to itself and duplicate every entry, so
        // that case only refreshes.
        if (data == mData) {
            notifyDataSetChanged();
            LogUtil.d(TAG, "same list");
        } else {
            synchronized (mData) {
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

    /**
     * Clears the list and drops both references. getCount, getItem and getView all read mData, so
     * call this only once the adapter is no longer attached to a list view.
     */
    public void gc() {
        mData.clear();
        mContext = null;
        mData = null;
    }

    @Override
    public int getCount() {
        return mData.size();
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
            view = mInflater.inflate(R.layout.im_friend_list_item, viewGroup, false);
            holder = new Holder();
            holder.icon = (AvatarView) view.findViewById(R.id.im_friend_item_icon);
            holder.text = (TextView)view.findViewById(R.id.im_friend_item_text);
            view.setTag(holder);
        } else {
            holder = (Holder)view.getTag();
        }

        UserInfo item = mData.get(position);

        holder.text.setText(item.getNick());

        // The default image is set before loadAvatar so a recycled row does not keep the previous
        // friend's picture.
        holder.icon.setImageResource(R.drawable.default_audience);
        holder.icon.loadAvatar(item.getUid(), false, 0);
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the item by position at click time rather than using the one bound
                // here.
                IntentHelper.startUserInfoActivity(String.valueOf(mData.get(position).getUid()));
            }
        });

        return view;
    }

    class Holder {
        AvatarView icon;
        TextView text;
    }
}
