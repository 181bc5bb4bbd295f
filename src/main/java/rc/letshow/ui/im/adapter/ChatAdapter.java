/*
 * Binds a list of ChatInfo messages to rows for one conversation, choosing among three layouts by
 * each message's type: a system row, a row for the logged-in user, and a row for the other party.
 * getView sends system items to getSysView and all others to getChatView, which inflates a row or
 * reuses a cached holder and then fills it through setItem. The adapter reads the caller's list
 * directly. Changes to that list show after notifyChange, which posts to a main-looper Handler
 * that then calls notifyDataSetChanged.
 */
package rc.letshow.ui.im.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.api.WidgetApp;
import rc.letshow.ui.R;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.im.utils.TextUtils;
import rc.letshow.util.StringUtils;
import rc.letshow.util.TipHelper;

public class ChatAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied; getCount reports 0 while it is null.
     */
    private List<ChatInfo> mData;
    private LayoutInflater mInflater;
    private TextUtils mUtils;
    /**
     * Uid of the conversation's other party; clicking the avatar on a type 0 row opens this user's
     * profile, not the row's own uid.
     */
    private int mUid;
    /**
     * Logged-in user's uid, read once here from the login token; used when the avatar on a type 1
     * row is clicked.
     */
    private int mMeUid;
    /**
     * Fallback display name for other-party rows whose ChatInfo has no name.
     */
    private String mName;

    private static final String TAG = ChatAdapter.class.getSimpleName();

    /**
     * Bound to the main looper, so notifyDataSetChanged runs on the UI thread whichever thread
     * calls notifyChange; the message's content is ignored.
     */
    private Handler mHandler = new Handler(AppApplication.getContext().getMainLooper()){
        @Override
        public void handleMessage(final Message msg) {
            notifyDataSetChanged();
        };
    };


    public ChatAdapter(List<ChatInfo> data, int uid, String name) {
        mData = data;
        mInflater= LayoutInflater.from(AppApplication.getContext());
        mUtils = TextUtils.getInstance();
        mUid = uid;
        // Needs a logged-in session, since the token's uid is read here; the value is cast to int.
        mMeUid = (int) WidgetApp.getInstance().getApiCore().getLoginApi().getTokenInfo().uid;
        mName = name;
    }

    @Override
    public int getItemViewType(int position) {
        // The message's own type field is the view type, so it must stay in 0..2 to match
        // getViewTypeCount. ListView uses it to hand back only rows built for the same type, which
        // lets getSysView and getChatView trust the holder in convertView.
        return getItem(position).type;
    }

    @Override
    public int getViewTypeCount() {
        return 3;  //left, right or center
    }

    @Override
    public int getCount() {
        return (mData == null) ? 0 : mData.size();
    }

    @Override
    public ChatInfo getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // type 2: system message, 1: own message, 0: other user's message
        switch (type) {
            case 2:
                convertView = getSysView(position, convertView, parent);
                break;
            case 1:
            case 0:
            default:
                // Every type other than 2 gets a chat row; unknown types fall through to the
                // other-party layout in getLayoutByType.
                convertView = getChatView(position, convertView, parent, type);
                break;
        }

        return convertView;
    }

    private View getSysView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.im_chat_sys_item, parent, false);
            holder = new Holder();
            holder.time = (TextView)convertView.findViewById(R.id.im_chat_item_time);
            holder.msg = (TextView)convertView.findViewById(R.id.im_chat_item_msg);
            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }

        ChatInfo info = getItem(position);
        holder.msg.setText(getItem(position).content);
        // A null or empty time hides the label with GONE, which also removes its space. VISIBLE
        // must be set again on every bind because the row may be recycled from one that hid it.
        if (info.time != null && !info.time.isEmpty()) {
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(info.time);
        } else {
            holder.time.setVisibility(View.GONE);
        }

        return convertView;
    }

    private View getChatView(int position, View convertView, ViewGroup parent, int type) {
        Holder holder;
        int layoutId = getLayoutByType(type);
        if (convertView == null) {
            convertView = mInflater.inflate(layoutId, parent, false);
            holder = new Holder();
            holder.time = (TextView)convertView.findViewById(R.id.im_chat_item_time);
            holder.avatar = (AvatarView) convertView.findViewById(R.id.im_chat_item_avatar);
            holder.name = (TextView)convertView.findViewById(R.id.im_chat_item_name);
            holder.msg = (TextView)convertView.findViewById(R.id.im_chat_item_msg);

            // Only the other-party layout has the multi layout looked up; on own rows the field
            // stays null and is passed as null to replaceFaceIfContain.
            if (type == 0) {
                holder.multiLayout = (LinearLayout)convertView.findViewById(R.id.im_chat_item_multi_layout);
            }

            // Attached once per inflated row; it copies whatever text the view shows at the moment
            // of the long press, so it stays correct after recycling. Returning true consumes the
            // long press.
            holder.msg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager cm = (ClipboardManager) AppApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("copy", ((TextView)v).getText());
                    cm.setPrimaryClip(clip);
                    TipHelper.showShort(R.string.copy_over, Gravity.CENTER);
                    return true;
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }
        // Runs for fresh and recycled rows alike, so every view it touches is overwritten on each
        // bind.
        setItem(position, holder);

        return convertView;
    }

    public void notifyChange() {
        // Callable from any thread; the refresh itself happens later on the main thread, after
        // this returns.
        mHandler.sendEmptyMessage(0);
    }

    private int getLayoutByType(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.layout.im_chat_me_item;
                break;
            case 0:
            default:
                id = R.layout.im_chat_other_item;
                break;
        }
        return id;
    }

    private void setItem(int position, Holder holder) {
        final ChatInfo info = getItem(position);

        if (info.time != null && !info.time.isEmpty()) {
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(info.time);
        } else {
            holder.time.setVisibility(View.GONE);
        }

        // Own messages show the fixed "me" string and the current login uid's avatar; other rows
        // show the sender's name and avatar from the message.
        if (getItemViewType(position) == 1) {
            holder.name.setText(R.string.me);
            int uid = (int)WidgetApp.getInstance().getApiCore().getLoginApi().getTokenInfo().uid;
            holder.avatar.loadAvatar(uid);
        } else {
            // Example: a name of null or "" shows mName instead, and the chosen name is then
            // passed to subNickName with a limit of 24.
            String name = info.name != null && !info.name.isEmpty() ? info.name : mName;
            holder.name.setText(StringUtils.subNickName(name, 24));
            holder.avatar.loadAvatar(info.uid);
        }

        // A new listener is set on every bind because the captured info differs per position. Type
        // 1 opens the user's own profile, type 0 opens the peer held in mUid, and any other type
        // does nothing.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info.type == 1) {
                    IntentHelper.startUserInfoActivity(String.valueOf(mMeUid));
                } else if (info.type == 0) {
                    IntentHelper.startUserInfoActivity(String.valueOf(mUid));
                }
            }
        });

        // 替换表情
        mUtils.replaceFaceIfContain(info.content, holder.msg, holder.multiLayout);
    }

    class Holder {
        TextView time;
        AvatarView avatar;
        TextView name;
        TextView msg;
        LinearLayout multiLayout;
    }
}
