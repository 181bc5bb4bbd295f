/*
 * Shows recent conversations, one row per RecordListInfo, with a name, the last message, a
 * day-level time, an unread marker and an avatar. setData, clear and getCount lock on the held
 * list, so the size is never read halfway through a refill. getView fills in missing names and
 * time strings lazily and caches them on the item.
 */
package rc.letshow.ui.im.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.api.model.UserInfo;
import rc.letshow.ui.R;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.im.model.RecordListInfo;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.im.utils.TextUtils;

public class ChatListAdapter extends BaseAdapter {
    /**
     * setData clears and refills this same list and never reassigns the reference, so the lock
     * object stays the same.
     */
    private List<RecordListInfo> mData;
    private LayoutInflater mInflater;

    public ChatListAdapter(List<RecordListInfo> mData) {
        this.mData = mData;
        this.mInflater = LayoutInflater.from(AppApplication.getContext());
    }

    public void setData(List<RecordListInfo> data) {
        // When the caller passes the adapter's own list, clearing first would also empty the
        // source, so only a refresh is issued.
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
            view = mInflater.inflate(R.layout.im_chat_list_item, viewGroup, false);
            holder = new Holder();
            holder.icon = (AvatarView) view.findViewById(R.id.im_chat_item_icon);
            holder.text = (TextView) view.findViewById(R.id.im_chat_item_content);
            holder.name = (TextView) view.findViewById(R.id.im_chat_item_name);
            holder.time = (TextView) view.findViewById(R.id.im_chat_item_time);
            holder.unread = (ImageView) view.findViewById(R.id.im_chat_item_unread);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        RecordListInfo item = mData.get(position);

        // A missing name is looked up in IMMsgManager's user cache. A found nick is stored on the
        // item so later binds skip the lookup. A null nick or an unknown user falls back to
        // showing the uid, and an unknown user also triggers requestUser for that uid.
        if (item.name == null) {
            UserInfo userInfo = IMMsgManager.getInstance().getUserInfoByUid(item.uid);
            if (userInfo != null) {
                item.name = userInfo.getNick();
                if (item.name == null) {
                    holder.name.setText(String.valueOf(item.uid));
                } else {
                    holder.name.setText(item.name);
                }
            } else {
                holder.name.setText(String.valueOf(item.uid));
                IMMsgManager.getInstance().requestUser(item.uid, false);
            }
        } else {
            holder.name.setText(item.name);
        }

        // A read value of 1 shows the unread marker; any other value hides it.
        if (item.read == 1) {
            holder.unread.setVisibility(View.VISIBLE);
        } else {
            holder.unread.setVisibility(View.GONE);
        }

        TextUtils.getInstance().replaceSmallFaceIfContain(item.msg, holder.text, null);
        // The formatted day string is computed once and then kept on the item.
        if (item.timeString == null) {
            item.timeString = ChatMsgHelper.getInstance().getTimeOnlyDay(item.time);
        }
        holder.time.setText(item.timeString);

        // Setting the default image first keeps a recycled row from showing the previous user's
        // avatar while the new one loads.
        holder.icon.setImageResource(R.drawable.default_audience);
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the list by the captured position at click time, so the uid comes from
                // whichever item is at that index then.
                IntentHelper.startUserInfoActivity(String.valueOf(mData.get(position).uid));
            }
        });
        holder.icon.loadAvatar(item.uid, false, 0);

        return view;
    }

    class Holder {
        AvatarView icon;
        TextView name;
        TextView text;
        TextView time;
        ImageView unread;
    }
}
