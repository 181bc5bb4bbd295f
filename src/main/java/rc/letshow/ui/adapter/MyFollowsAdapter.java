/*
 * Turns a list of FollowInfo records into expandable rows. Each row has a title view with avatar,
 * nick and a live dot, and a content view with online time, audience count and three action
 * buttons. The base class asks getTitleView and getContentView for each position. Both reuse a
 * recycled view by reading the holder stored in its tag, then bind the FollowInfo from getItem.
 * The adapter is its own expand/collapse listener, so expanding a row recolors it with expandColor
 * and swaps the fold icon, and collapsing restores collapseColor. Data comes from setFollows and
 * the button listener from setOnClickListener.
 */
package rc.letshow.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.ExpandCollapseListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;

import rc.letshow.ui.R;
import rc.letshow.ui.component.BaseExpandableListItemAdapter;
import rc.letshow.ui.model.FollowInfo;
import rc.letshow.util.StringUtils;

public class MyFollowsAdapter extends BaseExpandableListItemAdapter<FollowInfo> implements ExpandCollapseListener {
    /**
     * Caches the title row's child views so a recycled row skips findViewById; it is stored as the
     * row view's tag.
     */
    static class TitleHolder {
        public ImageView iv_avatar;
        public TextView tv_nick;
        public View live_indicator;
    }
    
    /**
     * Same caching for the content row; the three buttons are held as plain View and their tags
     * carry the bound FollowInfo.
     */
    static class ContentHolder {
        public TextView tv_online_time;
        public TextView tv_online_people;
        public View btn_forward_live;
        public View btn_look_info;
        public View btn_unfollow;
    }
    
    private LayoutInflater   mInflater;
    private View.OnClickListener  mClickListener;
    /**
     * Background colors for collapsed and expanded rows, parsed once in the constructor and
     * applied by setViewNormal and setViewFocus.
     */
    protected int            collapseColor;
    protected int            expandColor;
    
    /**
     * Holds the caller's list by reference, not a copy, so gc and deleteSinger change the caller's
     * list too; null means no data.
     */
    private ArrayList<FollowInfo> follows; 
    
    public MyFollowsAdapter(Context context, int layoutResId, int titleParentResId,
            int contentParentResId) {
        super(context, layoutResId, titleParentResId, contentParentResId);
        mInflater = LayoutInflater.from(context);
        
        // With this registration, onItemExpanded and onItemCollapsed below receive the expand and
        // collapse events and pass the position to the base class's setViewFocus and
        // setViewNormal.
        setExpandCollapseListener(this);
        collapseColor = Color.parseColor("#212024");
        expandColor = Color.parseColor("#161518");
    }
    
    public void setOnClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Only stores the reference; the list view redraws only after the caller runs
     * notifyDataSetChanged.
     */
    public void setFollows(ArrayList<FollowInfo> follows) {
        this.follows = follows;
    }
    
    @Override
    public int getCount() {
        return (follows != null) ? follows.size() : 0;
    }

    @Override
    public FollowInfo getItem(int location) {
        // Returns null only when no list is set; an index outside the list still throws from
        // ArrayList.get.
        return (follows != null) ? follows.get(location) : null;
    }

    @Override
    public View getTitleView(int position, View convertView, ViewGroup parent) {
        TitleHolder titleHolder;
        // A null convertView means a new row: it is inflated without attaching to parent, since
        // the list attaches it, and tagged with a new holder. Otherwise the tag set earlier by
        // getTitleHolder is reused.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_my_follows_title, parent, false);
            titleHolder = getTitleHolder(convertView, parent);
        } else {
            titleHolder = (TitleHolder) convertView.getTag();
        }
        bindData2TitleView(position, titleHolder);
        return convertView;
    }

    private TitleHolder getTitleHolder(View convertView, ViewGroup parent) {
        TitleHolder titleHolder = new TitleHolder();
        titleHolder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
        titleHolder.tv_nick = (TextView) convertView.findViewById(R.id.tv_nick);
        titleHolder.live_indicator = convertView.findViewById(R.id.iv_live);
        convertView.setTag(titleHolder);
        return titleHolder;
    }

    private void bindData2TitleView(int position, TitleHolder titleHolder) {
        FollowInfo info = getItem(position);
        if (info != null) {
            // The live dot shows only when live and sid are both positive. For example, live=1 and
            // sid=0 hides it, which matches the disabled forward button in the content view.
            titleHolder.live_indicator.setVisibility(info.live > 0 && info.sid > 0 ? View.VISIBLE :  View.GONE);
            // Setting the default drawable first keeps a recycled row from showing the previous
            // follower's avatar while ImageLoader fetches info.face.
            titleHolder.iv_avatar.setImageResource(R.drawable.default_audience);
            ImageLoader.getInstance().displayImage(info.face, titleHolder.iv_avatar);
            titleHolder.tv_nick.setText(info.nick);
        }
    }

    @Override
    public View getContentView(int position, View convertView, ViewGroup parent) {
        ContentHolder contentHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_my_follows_content, parent, false);
            contentHolder = getContentHolder(convertView, parent);
        } else {
            contentHolder = (ContentHolder) convertView.getTag();
        }
        bindData2ContentView(position, contentHolder);
        return convertView;
    }

    private ContentHolder getContentHolder(View convertView, ViewGroup parent) {
        ContentHolder contentHolder = new ContentHolder();
        contentHolder.tv_online_time = (TextView) convertView.findViewById(R.id.tv_online_time);
        contentHolder.tv_online_people = (TextView) convertView.findViewById(R.id.tv_online_people);
        contentHolder.btn_forward_live = convertView.findViewById(R.id.btn_forward_live);
        contentHolder.btn_look_info = convertView.findViewById(R.id.btn_look_info);
        contentHolder.btn_unfollow = convertView.findViewById(R.id.btn_unfollow);
        convertView.setTag(contentHolder);
        return contentHolder;
    }

    private void bindData2ContentView(int position, ContentHolder contentHolder) {
        FollowInfo info = getItem(position);
        if (info != null) {
            // A null or empty liveTime falls back to StringUtils.formatTime(0L), so a recycled row
            // never keeps the previous follower's time.
            if(TextUtils.isEmpty(info.liveTime)){
                contentHolder.tv_online_time.setText(StringUtils.formatTime(0L));
            }else{
                contentHolder.tv_online_time.setText(info.liveTime);
            }
            // people is turned into a decimal string before joinBycomma formats it.
            contentHolder.tv_online_people.setText(StringUtils.joinBycomma(String.valueOf(info.people)));
            // There are three states. sid>0 and live>0 gives an enabled orange button with white
            // text. sid>0 and live<=0 gives an enabled gray one. sid<=0 gives a disabled gray one.
            // Every branch sets both background and text color so recycled rows carry no old
            // state. The casts need btn_forward_live to be a TextView in the layout.
            if (info.sid > 0) {
                contentHolder.btn_forward_live.setEnabled(true);
                if (info.live > 0) {
                    contentHolder.btn_forward_live.setBackgroundResource(R.drawable.btn_orange_drawable);
                    ((TextView) contentHolder.btn_forward_live).setTextColor(0xffffffff);
                } else {
                    contentHolder.btn_forward_live.setBackgroundResource(R.drawable.btn_gray_drawable);
                    ((TextView) contentHolder.btn_forward_live).setTextColor(0xff9c9ba1);
                }
            } else {
                contentHolder.btn_forward_live.setEnabled(false);
                contentHolder.btn_forward_live.setBackgroundResource(R.drawable.btn_gray_drawable);
                ((TextView) contentHolder.btn_forward_live).setTextColor(0xff9c9ba1);
            }
            // Tagging each button with its FollowInfo lets the single shared listener tell which
            // follower was tapped from the clicked view alone.
            contentHolder.btn_forward_live.setTag(info);
            contentHolder.btn_look_info.setTag(info);
            contentHolder.btn_unfollow.setTag(info);
            // Listeners are attached only when one is set, so rows bound before setOnClickListener
            // get one only on their next bind.
            if (mClickListener != null) {
                contentHolder.btn_forward_live.setOnClickListener(mClickListener);
                contentHolder.btn_look_info.setOnClickListener(mClickListener);
                contentHolder.btn_unfollow.setOnClickListener(mClickListener);
            }
        }
    }
    
    @Override
    public void onItemExpanded(int position) {
        setViewFocus(position);        
    }

    @Override
    public void onItemCollapsed(int position) {
        setViewNormal(position);        
    }
    
    /**
     * The row layout must contain an ImageView with id fold; the fold drawable marks the expanded
     * state and unfold the collapsed one.
     */
    @Override
    protected void setViewFocus(final View item) {
        if (item != null) {
            item.setBackgroundColor(expandColor);
            ((ImageView) item.findViewById(R.id.fold)).setImageResource(R.drawable.fold);            
        }
    }
    
    @Override
    protected void setViewNormal(final View item) {
        if (item != null) {
            item.setBackgroundColor(collapseColor);
            ((ImageView) item.findViewById(R.id.fold)).setImageResource(R.drawable.unfold);            
        }
    }
    
    /**
     * Clears and drops the list. Because setFollows kept the caller's reference, the caller's list
     * is emptied too, and getCount then returns 0.
     */
    public void gc() {
        if (follows != null) {
            follows.clear();
            follows = null;           
        }
    }

    /**
     * Removes at most one entry, the first whose uid equals singerUid, then refreshes the list
     * even if nothing matched. A list must already be set through setFollows.
     */
    public void deleteSinger(long singerUid) {
        Iterator<FollowInfo> iter = follows.iterator();
        while (iter.hasNext()) {
            FollowInfo info = iter.next();
            if (singerUid == info.uid) {
                iter.remove();
                break;
            }
        }
        this.notifyDataSetChanged();
    }
}
