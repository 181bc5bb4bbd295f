/*
 * Fills a list from a cursor of area rows, showing each area's name and a visible indicator on the
 * one row whose cursor position equals the checked index. Row views cache their child views in a
 * Holder stored as the view tag.
 */
package rc.letshow.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rc.letshow.database.model.Area;
import rc.letshow.ui.R;

public class AreaAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    /**
     * Cursor position of the marked row; setChecked does not refresh the list, so the caller must
     * call notifyDataSetChanged.
     */
    private int checked = -1;//-1,no checked

    public AreaAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public Area getItem(int position) {
        // This moves the adapter's shared cursor, so the cursor position changes as a side effect
        // of reading an item.
        mCursor.moveToPosition(position);
        return new Area(mCursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.item_user_info_area, parent, false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Holder holder = getHolder(view);
        Area area = new Area(cursor);
        holder.area_name.setText(area.getAreaName());
        if (cursor.getPosition() == checked) {
            holder.iv_indicator.setVisibility(View.VISIBLE);
        } else {
            holder.iv_indicator.setVisibility(View.GONE);
        }
    }

    private Holder getHolder(View view) {
        // Recycled rows already carry a Holder, so findViewById runs once per inflated view.
        Holder holder = (Holder) view.getTag();

        if (null == holder) {
            holder = new Holder(view);
            view.setTag(holder);
        }
        return holder;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    static class Holder {
        View iv_indicator;
        TextView area_name;

        public Holder(View view) {
            this.iv_indicator = view.findViewById(R.id.iv_indicator);
            this.area_name = (TextView) view.findViewById(R.id.tv_area_name);
        }
    }
}
