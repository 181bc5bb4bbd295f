/*
 * Shows one list that switches between the singer's guards and the channel's audience using two
 * radio buttons, with both lists sharing a single adapter. When the view is created, the fragment
 * registers with EventBus. An R_INIT_USER ShowEvent makes it request guard data, and the
 * R_GET_SINGER_GUARD reply rebuilds the guard list from AppData and displays whichever list the
 * checked button selects. Tab switching does nothing until the guard list has loaded once. Each
 * row shows a nick, an avatar and a level badge, and tapping a row opens UserInfoActivity for that
 * uid.
 */
package rc.letshow.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppData;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.GuardInfo;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.UserInfoActivity;
import rc.letshow.ui.component.AvatarView;

/**
 * 观众列表页面
 */
public class AudienceFragment extends Fragment implements  CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "AudienceFragment";

    public static final String FORCE_LEAVE = "FORCE_LEAVE";

    /**
     * Single adapter for both tabs; setListData swaps which backing list it shows.
     */
    private GuardListAdapter _guardListAdapter;             //守护者列表适配器
    private ListView _guard_listView;                       //守护者列表
    private ViewGroup  _viewGroup;
    private TextView mGuardEmptyTextView;                   //当守护者列表为空时显示相关提示
    /**
     * Set true by the first loadGuardList; until then onCheckedChanged ignores every tab change,
     * so switching before the guard reply arrives changes nothing.
     */
    private boolean mHasLoadGuardList =false;
    //守护者列表数据集
    private List< ItemData> _guardList = new ArrayList< ItemData>();

    /**
     * Rebuilt by loadAudience whenever the audience tab is shown or guard data arrives while that
     * tab is checked.
     */
    private List< ItemData> _audienceList = new ArrayList< ItemData>();



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreateView,_viewGroup:%d", _viewGroup);
        // The inflated view is kept across view recreations, so on reuse it must first be detached
        // from its old parent, because Android refuses to add a view that already has a parent.
        if (_viewGroup == null) {
            _viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_audience, container, false);
            _guard_listView = (ListView)_viewGroup.findViewById(R.id.guard_list);
            mGuardEmptyTextView = (TextView)_viewGroup.findViewById(R.id.guard_no_people);

        } else {
            ViewGroup parent = (ViewGroup)_viewGroup.getParent();
            if (parent != null) {
                parent.removeView(_viewGroup);
            }
            // Looked up again because onDestroyView nulls _guard_listView while _viewGroup
            // survives.
            _guard_listView = (ListView)_viewGroup.findViewById(R.id.guard_list);
        }
        // Listeners are bound before bindData so that its setChecked call reaches
        // onCheckedChanged, although that call has no effect until the guard list has loaded.
        bindListener();
        bindData(inflater);
        // Paired with the unregister in onDestroyView, so the fragment is registered once per view
        // lifetime.
        EventBus.getDefault().register(this);
        return _viewGroup;
    }

    @Override
    public void onDestroyView() {

        // A null adapter makes the R_GET_SINGER_GUARD handler skip its work after the view is
        // gone.
        _guardListAdapter = null;
        _guard_listView = null;
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * 绑定事件，这里主要是FragmentGroup，所以绑定了選中事件
     */
    private void bindListener(){
        ((RadioButton)_viewGroup.findViewById(R.id.radio_guard)).setOnCheckedChangeListener(this ) ;
        ((RadioButton)_viewGroup.findViewById(R.id.radio_audience)).setOnCheckedChangeListener(this ) ;

    }

    /**
     * 绑定数据，设置Adapter
     * @param inflater
     */
    private void bindData(LayoutInflater inflater){

        _guardListAdapter = new GuardListAdapter();
        _guardListAdapter.init(inflater);
        _guard_listView.setAdapter(_guardListAdapter);

        //由于FragmentGroup，默认选择的是守护者列表
        ((RadioButton)_viewGroup.findViewById(R.id.radio_guard)).setChecked(true);
    }

    /**
     * 選中事件，切换不同的列表
     * @param buttonView
     * @param isChecked
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking one radio button unchecks the other, so two callbacks fire; only the newly
        // checked button acts.
        if (isChecked && mHasLoadGuardList) {
            switch (buttonView.getId()) {
                case R.id.radio_guard:
                    checkGuardEmpty();
                    // The adapter holds a reference to _guardList rather than a copy, so later
                    // in-place clears and refills show through after a notify.
                    _guardListAdapter.setListData(_guardList);
                    break;
                case R.id.radio_audience:

                   // Reloaded on every switch so the tab reflects the current channel user list;
                   // the empty hint is guard-only and is hidden here.
                   loadAudience();
                    mGuardEmptyTextView.setVisibility(View.GONE);
                    _guardListAdapter.setListData (_audienceList);
                    break;
            }
        }
    }

    private void checkGuardEmpty() {
        if (_guardList.isEmpty()) {
            mGuardEmptyTextView.setVisibility(View.VISIBLE);
        } else {
            mGuardEmptyTextView.setVisibility(View.GONE);
        }
    }


    /**
     * 收到服务器的数据，并且区分，守护者列表和观众列表
     * @param event
     */
    public void onEventMainThread(ShowEvent event) {

        if ( event.type == ShowEvent.R_INIT_USER) {
            // The server reply comes back as R_GET_SINGER_GUARD and is handled in the branch
            // below.
            WidgetApp.getInstance().getShowPlugin().protoApi.PGetSingerGuard();
        } else  if (event.type == ShowEvent.R_GET_SINGER_GUARD) {
            if (_guardListAdapter != null) {
                loadGuardList();
                // Guard data is refreshed whichever tab is checked, but the audience list is
                // displayed if its button is checked.
                if (((RadioButton)_viewGroup.findViewById(R.id.radio_guard)).isChecked()) {
                    if (_guardList.isEmpty()) {
                        mGuardEmptyTextView.setVisibility(View.VISIBLE);//守护者列表为空
                        // The adapter may already reference the now-cleared _guardList, so a
                        // notify is enough to empty the rows.
                        _guardListAdapter.notifyDataSetChanged();
                    } else {
                        _guardListAdapter.setListData (_guardList);
                    }
                } else {
                    loadAudience();
                    mGuardEmptyTextView.setVisibility(View.GONE);
                    _guardListAdapter.setListData(_audienceList);
                }
            }
        }
    }

    /**
     * 载入守护者列表
     */

    public void loadGuardList(){
        int count = 0;
        _guardList.clear();
        ArrayList< GuardInfo> newList = AppData.getInstance().getShowData().singer.sortGuardList;
        count = newList.size() ;
        // Each GuardInfo is copied into an ItemData, and closeLevel becomes the level that picks
        // the badge in getView.
        for (GuardInfo info : newList) {
            ItemData itemData = new ItemData();
            itemData.level = info.closeLevel;
            itemData.nick = info.nick;
            itemData.uid = info.uid;
            _guardList.add (itemData);
        }

        LogUtil.d(TAG, "loadGuardList,count:%d", _guardList.size());

        // Runs on the first load only: it sets the empty-hint text, hides the hint until the
        // caller decides, and enables tab switching.
        if (!mHasLoadGuardList) {
            mGuardEmptyTextView.setText(R.string.guardlist_is_empty);
            mGuardEmptyTextView.setVisibility(View.GONE);
            mHasLoadGuardList = true;
        }
    }

    /**
     * 从频道数据取出观众列表
     */
    public void loadAudience(){
        _audienceList.clear();
        List<ChannelUser> userlist = AppData.getInstance().getCannData().getUserList();
        for(int i=0;i< userlist.size();i++){
            ItemData item = new ItemData();
            ChannelUser channelUser = userlist.get(i);
            // Users with an empty nick are left out of the audience list.
            if(channelUser.nick.isEmpty())
                continue;
            item.uid =(int)channelUser.uid;
            item.nick = channelUser.nick;
            // A level of -1 falls below every badge threshold in getView, so audience rows show no
            // badge.
            item.level = -1;//-1表示为普通的
            _audienceList.add(item);
        }
        LogUtil.d(TAG, "loadAudience,count:%d", _audienceList.size());
    }

    /**
     * Adapter
     */
    class GuardListAdapter extends BaseAdapter {

        public static final String TAG = "GuardListAdapter";
        List< ItemData> _dataList;
        LayoutInflater _inflater;


        public GuardListAdapter() {
        }
        public void init(LayoutInflater inflater) {
            _inflater = inflater;
        }
        public void setListData(List< ItemData> dataList) {
            _dataList = dataList;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            // Before the first setListData the list is null, so the ListView gets zero rows.
            return  (_dataList == null ? 0 : _dataList.size());
        }
        @Override
        public Object getItem(int i) {
            return (_dataList == null ? null : _dataList.get(i));
        }
        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View ret = null;
            // get data
            ItemData info = (ItemData) getItem(i);
            if (info != null) {
                // create view 创建缓存
                if (view == null) {
                    // New rows get a ViewHolder stored as the tag; recycled rows reuse theirs and
                    // skip the findViewById calls.
                    view = _inflater.inflate(R.layout.item_audience, null);
                    ViewHolder holder = new ViewHolder();
                    holder._audience_name = (TextView) view.findViewById(R.id.audience_name);
                    holder._avatar = (AvatarView) view.findViewById(R.id.audience_avatar);
                    holder._guard_level = (ImageView) view.findViewById(R.id.guard_level);
                    view.setTag(holder);
                }
                // update view
                ViewHolder holder = (ViewHolder) view.getTag();
                // The uid is kept in the holder so the click listener reads it from the tag, which
                // stays correct when a row is recycled for another item.
                holder._uid = info.uid;
                holder._audience_name.setText(info.nick);
                holder._avatar.loadAvatar (info.uid);

                // update guard level icon
                int guardResId = -1;
                // Level 30+ gets guard4, 20–29 guard3, 10–19 guard2 and 1–9 guard1; for example 25
                // gives guard3, and 0 or -1 gives no icon.
                if (info.level >= 30) {
                    guardResId = R.drawable.guard4;
                }else if (info.level >= 20) {
                    guardResId = R.drawable.guard3;
                }else if (info.level >= 10) {
                    guardResId = R.drawable.guard2;
                } else if (info.level > 0) {
                    guardResId = R.drawable.guard1;
                }
                if (guardResId == -1) {
                    // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
                    holder._guard_level.setVisibility(View.INVISIBLE);
                } else {
                    holder._guard_level.setImageResource(guardResId);
                    holder._guard_level.setVisibility(View.VISIBLE);
                }

                // update click event
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewHolder holder = (ViewHolder) view.getTag();
                        Intent intent = new Intent(view.getContext(), UserInfoActivity.class);
                        // UserInfoActivity receives the uid as a String extra under the key "uid".
                        intent.putExtra("uid", String.valueOf (holder._uid));
                        view.getContext().startActivity(intent);
                    }
                });

                ret = view;
            }

            return ret;
        }

        class ViewHolder {
            int _uid;
            TextView _audience_name;
            AvatarView _avatar;
            ImageView _guard_level;
        }
    }

    /**
     * 成员数据类
     */
    class ItemData {
        /**
         * The level field holds the guard's closeLevel, or -1 for a plain audience member.
         */
        int uid;
        String nick;
        int level;
    }

}
