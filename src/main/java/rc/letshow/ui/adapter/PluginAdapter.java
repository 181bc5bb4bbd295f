/*
 * Adapter for a list of plugin rows: setData swaps in the caller's list, and getView binds each
 * row through a Holder cached in the row's tag. Because the list is not copied, changes the caller
 * makes to it show only after another setData or notifyDataSetChanged.
 */
package rc.letshow.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import rc.letshow.api.model.PluginInfo;
import rc.letshow.ui.R;

/**
 * One 50dp row per plugin: its icon, loaded from the icon URL, and its text.
 */
public class PluginAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Held by reference; null counts as empty.
     */
    private ArrayList<PluginInfo> mPlugins;

    public PluginAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the list itself, not a copy, and redraws.
     */
    public void setData(ArrayList<PluginInfo> plugins) {
        mPlugins = plugins;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPlugins == null ? 0 : mPlugins.size();
    }

    @Override
    public PluginInfo getItem(int position) {
        return mPlugins == null ? null : mPlugins.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Inflating against the parent with attachToRoot false keeps the row layout's own
        // LayoutParams and leaves attaching the row to the list.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_plugin, parent, false);
            holder = new Holder();
            holder.icon = (ImageView) convertView.findViewById(R.id.row_icon);
            holder.text = (TextView) convertView.findViewById(R.id.row_title);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        PluginInfo info = mPlugins.get(position);
        holder.text.setText(info.text);
        // ImageLoader fetches and caches the icon off the main thread and sets it on the view when
        // it is ready.
        ImageLoader.getInstance().displayImage(info.icon, holder.icon);
        return convertView;
    }

    /**
     * Row views found once per inflated row, so recycled rows skip findViewById.
     */
    static class Holder {
        ImageView icon;
        TextView text;
    }
}
