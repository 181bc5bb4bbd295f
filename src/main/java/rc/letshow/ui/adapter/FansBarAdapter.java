/*
 * Feeds an expandable fan-ranking list: each RankingInfo row has a title view (rank, nickname,
 * contribution, treasure icon) that expands into a content view filled from the PersonInfo that
 * PersonInfoManager holds for that uid. The expand and collapse callbacks record the open row and
 * the EventBus key "update_<uid>". When a matching String event arrives on the main thread, the
 * open row's content is bound again. The constructor registers with EventBus, so gc must be called
 * to unregister and drop the data. Rows appear only after setRankInfos, since getCount reads the
 * copied list.
 */
package rc.letshow.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.ExpandCollapseListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.manager.PersonInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.UserInfoActivity;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.component.BaseExpandableListItemAdapter;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.ui.model.RankingInfo;
import rc.letshow.util.StringUtils;

/**
 * 粉丝heroBar 适配器
 */
public class FansBarAdapter extends BaseExpandableListItemAdapter<RankingInfo> implements View.OnClickListener, ExpandCollapseListener {

    private LayoutInflater inflater;
    private Context _context;

    /**
     * Icons for the first three places, indexed directly by list position 0–2 in bindTitleData.
     */
    private int[] rankIcons = new int[]{R.drawable.rank_1, R.drawable.rank_2, R.drawable.rank_3};
    /**
     * Treasure icons indexed by a user's richManLevel, so index 0 is level 0.
     */
    private int[] treasureIcons = new int[]{
            R.drawable.treasure_icon0,
            R.drawable.treasure_icon1,
            R.drawable.treasure_icon2,
            R.drawable.treasure_icon3,
            R.drawable.treasure_icon4,
            R.drawable.treasure_icon5,
            R.drawable.treasure_icon6,
            R.drawable.treasure_icon7,
            R.drawable.treasure_icon8,
            R.drawable.treasure_icon9,
            R.drawable.treasure_icon10,
            R.drawable.treasure_icon11,
            R.drawable.treasure_icon12,
            R.drawable.treasure_icon13,
            R.drawable.treasure_icon14,
            R.drawable.treasure_icon15,
            R.drawable.treasure_icon16,
            R.drawable.treasure_icon17,
            R.drawable.treasure_icon18,
            R.drawable.treasure_icon19,
            R.drawable.treasure_icon20,
            R.drawable.treasure_icon21,
            R.drawable.treasure_icon22,
            R.drawable.treasure_icon23,
            R.drawable.treasure_icon24,
            R.drawable.treasure_icon25,
            R.drawable.treasure_icon26
    };

    /**
     * Upper bound for the treasure lookup: with 27 icons, a level of 30 is clamped to index 26,
     * the last icon.
     */
    private int currentTreasureLength = treasureIcons.length;
    /**
     * Wrap-content params whose right margin is medal_padding, set up in the constructor.
     */
    LinearLayout.LayoutParams lp;

    private int myRole;
    private int color_text_top;
    private int color_text_normal;

    private List<RankingInfo> rankInfos;

    /**
     * Reverses the constructor's EventBus registration and empties the list so getCount returns 0;
     * call it when the adapter is discarded or it stays registered.
     */
    public void gc() {
        EventBus.getDefault().unregister(this);
        if (rankInfos != null) rankInfos.clear();
    }

    /**
     * EventBus delivers posted String events here on the main thread; only a string equal to the
     * open row's key, e.g. "update_1234", rebinds that row, and other uids are ignored.
     */
    public void onEventMainThread(String uid) {
        if (expandedUIDStr.equals(uid)) {
            bindContentData(expandedPos);
        }
    }


    public FansBarAdapter(Context context,
                          int customLayoutResId,
                          int titleParentResId,
                          int contentParentResId) {
        super(context, customLayoutResId, titleParentResId, contentParentResId);
        _context = context;
        inflater = LayoutInflater.from(context);

        // Name colour for the top three rows versus all later rows.
        color_text_top = context.getResources().getColor(R.color.default_high_light);
        color_text_normal = context.getResources().getColor(R.color.live_singer_ranking_normal_text_color);

        // The adapter listens to its own expand and collapse events to track which row is open.
        setExpandCollapseListener(this);
        EventBus.getDefault().register(this);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, _context.getResources().getDimensionPixelSize(R.dimen.medal_padding), 0);

        // Field initializers run before the constructor body, so this resource string replaces the
        // "" from the declaration and is the location shown when a person has no area name.
        DEFAULT_LOCATION = context.getString(R.string.taiwan);
    }

    @Override
    public int getCount() {
        // Stays 0 until setRankInfos has been called.
        return rankInfos != null ? rankInfos.size() : 0;
    }

    @Override
    public RankingInfo getItem(int location) {
        // Returns null before setRankInfos; the list's own bounds check applies to an out-of-range
        // position.
        return rankInfos != null ? rankInfos.get(location) : null;
    }

    @Override
    public View getTitleView(int position, View convertView, ViewGroup parent) {
        TitleHolder titleHolder;
        if (convertView == null) {
            // inflate
            convertView = inflater.inflate(R.layout.item_fansbar_title, parent, false);
            titleHolder = new TitleHolder();
            initTitleView(convertView, titleHolder);
            convertView.setTag(titleHolder);
        } else {
            titleHolder = (TitleHolder) convertView.getTag();
        }
        bindTitleData(position, titleHolder);
        // The listener is set again on every bind and reads the uid from the view's tag, so a
        // recycled title opens the profile of the row it currently shows, not the one it was
        // created for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TitleHolder holder = (TitleHolder) v.getTag();
                Intent intent = new Intent(v.getContext(), UserInfoActivity.class);
                // The uid is sent as a String extra, the same form lookDetails uses.
                intent.putExtra("uid", String.valueOf(holder.uid));
                v.getContext().startActivity(intent);
            }
        });
        return convertView;
    }

    private void initTitleView(View convertView, TitleHolder titleHolder) {
        titleHolder.ranking_container = (ViewGroup) convertView.findViewById(R.id.rank_container);
        titleHolder.iv_rank = (ImageView) convertView.findViewById(R.id.iv_rank);
        titleHolder.tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
        titleHolder.iv_icon = (AvatarView) convertView.findViewById(R.id.icon);
        titleHolder.medal = (ViewGroup) convertView.findViewById(R.id.ll_medal);
        titleHolder.iv_treasure = (ImageView) convertView.findViewById(R.id.iv_treasure);
        titleHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_nick);
        titleHolder.tv_contribute = (TextView) convertView.findViewById(R.id.tv_contribute);
    }

    /**
     * Fills a title row: positions 0–2 show a rank icon, and later positions show the number
     * position + 1, so position 3 shows "4".
     */
    private void bindTitleData(int position, TitleHolder titleHolder) {
        RankingInfo user = getItem(position);
        // Kept on the holder so the title click listener can read it without going back to the
        // list.
        titleHolder.uid = (int) user.uid;

        titleHolder.tv_name.setText(user.nick);
        if (position < 3) {
            titleHolder.tv_name.setTextColor(color_text_top);
            titleHolder.tv_rank.setVisibility(View.GONE);
            //根据排名，设置对应的排名图标
            titleHolder.iv_rank.setVisibility(View.VISIBLE);
            titleHolder.iv_rank.setImageResource(rankIcons[position]);
        } else {
            titleHolder.tv_name.setTextColor(color_text_normal);
            titleHolder.tv_rank.setVisibility(View.VISIBLE);
            titleHolder.iv_rank.setVisibility(View.GONE);
            titleHolder.tv_rank.setText(String.valueOf(position + 1));
        }
        //设置贡献光环值
        titleHolder.tv_contribute.setText(StringUtils.joinBycomma("" + user.contribution));

        // Levels at or past the icon count fall back to the last treasure icon.
        int treasureIcon = user.richManLevel < currentTreasureLength?treasureIcons[user.richManLevel]:treasureIcons[currentTreasureLength-1];
        titleHolder.iv_treasure.setImageResource(treasureIcon);
    }

    @Override
    public View getContentView(int position, View convertView, ViewGroup parent) {
        ContentHolder contentHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.live_singer_fans_details, parent, false);
            contentHolder = new ContentHolder();
            initContentView(convertView, contentHolder);

            convertView.setTag(contentHolder);
        } else {
            contentHolder = (ContentHolder) convertView.getTag();
        }
        if (isExpanded(position)) {
            // Reads the PersonInfo that PersonInfoManager holds for the row's uid.
            PersonInfo personInfo = PersonInfoManager.getInstance().getPersonInfoByUid(getItem(position).uid);
            bindContentData(personInfo, contentHolder);
        }
        return convertView;
    }

    private void initContentView(View convertView, ContentHolder contentHolder) {
        contentHolder.details = convertView.findViewById(R.id.ll_person_details);
        contentHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
        contentHolder.tv_id = ((TextView) convertView.findViewById(R.id.tv_id));
        contentHolder.tv_location = ((TextView) convertView.findViewById(R.id.tv_location));
        contentHolder.tv_sign = ((TextView) convertView.findViewById(R.id.tv_sign));
        contentHolder.btn_look_info = convertView.findViewById(R.id.btn_look_info);
        contentHolder.btn_force_leave = convertView.findViewById(R.id.btn_force_leave);
    }

    /**
     * Open-row state shared by onItemExpanded, onItemCollapsed and onEventMainThread; -1 means no
     * row is open.
     */
    private int expandedPos = -1;
    private long expandedUID;
    /**
     * EventBus key for the open row, compared in onEventMainThread.
     */
    private String expandedUIDStr = "";

    /**
     * Rebinds the open row after an update event by asking the base class for that position's
     * content view, and skips the bind when it returns null.
     */
    private void bindContentData(int expandedPos) {
        PersonInfo personInfo = PersonInfoManager.getInstance().getPersonInfoByUid(getItem(expandedPos).uid);
        if (getContentView(expandedPos) != null)
            bindContentData(personInfo, (ContentHolder) getContentView(expandedPos).getTag());
    }

    /**
     * Fills the content view, using the sign_empty text when the signature is empty and
     * DEFAULT_LOCATION when the area name is empty.
     */
    private void bindContentData(PersonInfo personInfo, ContentHolder contentHolder) {
        contentHolder.tv_id.setText(String.valueOf(personInfo.getUid()));

        String sign = personInfo.getSign();
        if (TextUtils.isEmpty(sign)) {
            sign = _context.getString(R.string.sign_empty);
        }
        contentHolder.tv_sign.setText(sign);

        if(TextUtils.isEmpty(personInfo.areaName)){
            contentHolder.tv_location.setText(DEFAULT_LOCATION);
        }else{
            contentHolder.tv_location.setText(personInfo.areaName);
        }
        // Both buttons carry the person's uid as a Long tag and share this adapter as their
        // listener, so onClick only has to tell them apart by id.
        contentHolder.btn_look_info.setOnClickListener(this);
        contentHolder.btn_look_info.setTag(Long.valueOf(personInfo.getUid()));

        contentHolder.btn_force_leave.setOnClickListener(this);
        contentHolder.btn_force_leave.setTag(Long.valueOf(personInfo.getUid()));

    }

    /**
     * Dispatches on the clicked view's id to the two content buttons.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_look_info:
                lookDetails(v);
                break;
            case R.id.btn_force_leave:
                forceLeave(v);
                break;
        }
    }

    private void forceLeave(View v) {
    }

    /**
     * Reads the Long uid tag set in bindContentData and opens the profile only for a positive uid.
     */
    private void lookDetails(View v) {
        Long uid = (Long) v.getTag();
        if (uid > 0) {
            Intent intent = new Intent(_context, UserInfoActivity.class);
            intent.putExtra("uid", String.valueOf(uid));
            _context.startActivity(intent);
        }
    }


    private String DEFAULT_LOCATION = "";


    /**
     * Stores a copy, so later changes to the caller's list do not reach the adapter. It does not
     * call notifyDataSetChanged, so the views refresh only when that is called elsewhere.
     */
    public void setRankInfos(List<RankingInfo> rankInfos) {
        this.rankInfos = new ArrayList<>(rankInfos);
    }

    /**
     * Returns the adapter's own copy, so changes to it change what the list shows.
     */
    public List<RankingInfo> getRankInfos() {
        return rankInfos;
    }

    /**
     * Records the open position and its uid, e.g. uid 1234 gives the event key "update_1234",
     * before the base class restyles the view.
     */
    @Override
    public void onItemExpanded(int i) {
        expandedPos = i;
        expandedUID = getItem(i).uid;
        expandedUIDStr = "update_" + expandedUID;
        setViewFocus(i);
    }

    /**
     * Clears the open-row state so later update events match nothing, then restores the normal
     * style.
     */
    @Override
    public void onItemCollapsed(int i) {
        expandedPos = -1;
        expandedUID = -1;
        expandedUIDStr = "";
        setViewNormal(i);
    }

    /**
     * 展开后的item
     */
    class ContentHolder {
        /**
         * View references for the expanded part of a row, cached in the content view's tag.
         */
        public View details;
        public ProgressBar progressBar;
        public TextView tv_id;
        public TextView tv_location;
        public TextView tv_sign;
        public View btn_look_info;
        public View btn_force_leave;
    }

    /**
     * 正常情况下的item
     */
    class TitleHolder {
        /**
         * View references for a title row, cached in the title view's tag.
         */
        public ViewGroup ranking_container;
        public ImageView iv_rank;
        public TextView tv_rank;
        public AvatarView iv_icon;
        public ViewGroup medal;
        public ImageView iv_treasure;
        public TextView tv_name;
        public TextView tv_contribute;
        /**
         * Uid of the row this holder is currently bound to.
         */
        public int uid;

    }


}
