package rc.letshow.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

import rc.letshow.api.model.PluginInfo;
import rc.letshow.ui.R;
import rc.letshow.ui.WebViewActivity;
import rc.letshow.ui.adapter.PluginAdapter;
import rc.letshow.ui.liveroom.MoreItemController;
import rc.letshow.ui.liveroom.mount.MountController;

/**
 * The live room's "more" tab: a list whose first row opens the mount panel and whose other rows
 * are the channel plugins. A plugin in MODE_NEW_ACTIVITY opens in WebViewActivity; any other mode
 * opens in the web panel that slides up over this tab. The web panel and the mount panel are the
 * floats that isFloatShow and handleBack report on.
 */
public class SingerMoreFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "SingerMoreFragment";

    private ArrayList<PluginInfo> mItems;
    /**
     * The row that opens the mount panel; told apart from plugins by identity.
     */
    private PluginInfo mMountItem;
    private PluginAdapter mAdapter;
    /**
     * Both controllers exist only while the view does.
     */
    private MoreItemController mMoreItemController;
    private MountController mMountController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_singer_more, container, false);

        mItems = new ArrayList<PluginInfo>();
        mMountItem = new PluginInfo((JSONObject) null);
        mMountItem.text = "Mounts";
        mMountItem.icon = "drawable://" + R.drawable.mount_type_a_icon;
        mItems.add(mMountItem);

        ListView listView = (ListView) root.findViewById(R.id.lv_plugin);
        mAdapter = new PluginAdapter(getActivity());
        mAdapter.setData(mItems);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        mMoreItemController = new MoreItemController((WebView) root.findViewById(R.id.webview),
                root.findViewById(R.id.loading), this);
        mMountController = new MountController((ViewStub) root.findViewById(R.id.mount_stub), getActivity());
        // Calls addMoreItem once per channel plugin.
        mMoreItemController.loadMoreItem();
        return root;
    }

    @Override
    public void onDestroyView() {
        mMoreItemController.gc();
        mMoreItemController = null;
        mMountController.gc();
        mMountController = null;
        super.onDestroyView();
    }

    /**
     * Adds one plugin row. mode is one of PluginInfo's MODE_ values.
     */
    public void addMoreItem(String url, String text, String icon, int mode) {
        PluginInfo info = new PluginInfo((JSONObject) null);
        info.url = url;
        info.text = text;
        info.icon = icon;
        info.mode = mode;
        mItems.add(info);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * True while the web panel or the mount panel is shown. False before the view exists.
     */
    public boolean isFloatShow() {
        return (mMoreItemController != null && mMoreItemController.isShowing())
                || (mMountController != null && mMountController.isMountShow());
    }

    /**
     * Hides a shown float and returns true, or returns false when none is shown.
     */
    public boolean handleBack() {
        return (mMoreItemController != null && mMoreItemController.handleBack())
                || (mMountController != null && mMountController.handleBack());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PluginInfo info = mAdapter.getItem(position);
        if (info == mMountItem) {
            mMountController.showMount();
        } else if (info.mode == PluginInfo.MODE_NEW_ACTIVITY) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("ACTION_WEBVIEW_URL", info.url);
            intent.putExtra("ACTION_WEBVIEW_TITLE", info.text);
            intent.putExtra("ACTION_WEBVIEW_BACK_TYPE", WebViewActivity.BACK_ACTIVITY);
            startActivity(intent);
        } else {
            mMoreItemController.showByAnim(info.url);
        }
    }
}
