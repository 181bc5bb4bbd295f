/*
 * Lists the current user's medals under a custom action bar. The adapter reads the medal list from
 * UserInfoManager's cached PersonInfo once, when onAfterSetContentView creates it, so later
 * changes are not shown until the screen is rebuilt. Each row shows the medal icon through
 * Universal Image Loader, its title and its end date.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.model.PersonInfo;

public class MyMedalsActivity extends CustomActionBarActivity {

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_medals);
    }

    @Override
    protected void onAfterSetContentView(Bundle savedInstanceState) {
        getCustomActionBarTitleView().setText(R.string.my_medal);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new MedalListAdapter(getLayoutInflater()));
    }

    class MedalListAdapter extends BaseAdapter {

        /**
         * Read at construction, so getMyInfo must be non-null here; a null medal list gives an
         * empty view through getCount.
         */
        private List<PersonInfo.Medal> _list = UserInfoManager.getInstance().getMyInfo().getMedal();
        /**
         * Icons are cached in memory and on disk, so rows scrolled back into view reuse already
         * loaded images.
         */
        private DisplayImageOptions _imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        private LayoutInflater _inflater;

        public MedalListAdapter(LayoutInflater inflater) {
            _inflater = inflater;
        }

        @Override
        public int getCount() {
            return _list == null ? 0 : _list.size();
        }

        @Override
        public Object getItem(int position) {
            // With no list this returns Integer 0 instead of a medal; getCount is then 0, so the
            // list view asks for no position.
            return _list == null ? Integer.valueOf(0) : _list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when no recycled view is offered; the child views are
                // looked up again on every call.
                convertView = _inflater.inflate(R.layout.medal_list_item, null);
            }
            PersonInfo.Medal item = _list.get(position);
            ImageView medal = (ImageView) convertView.findViewById(R.id.medal);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView time = (TextView) convertView.findViewById(R.id.time);

            ImageLoader.getInstance().displayImage(item.iconUrl, medal, _imageOptions);
            title.setText(item.title);

            DateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            // endTime is taken as seconds and scaled to milliseconds, with the long literal
            // keeping the product in long arithmetic; the date is formatted in the device's
            // default time zone.
            String strDate = format.format(new Date(item.endTime * 1000L));
            time.setText(getResources().getString(R.string.show_until) + strDate);
            return convertView;
        }
    }
}
