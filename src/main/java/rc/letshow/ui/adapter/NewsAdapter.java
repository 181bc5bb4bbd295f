/*
 * Binds news rows from a database Cursor. CursorAdapter calls newView to inflate a row and
 * bindView to fill it, and bindView converts the current cursor row with News.fromCursor. The read
 * flag picks the icon and text colors, and the message is shortened before display next to a
 * formatted time. A tap on a row's right-hand button goes to the IOnItemRightClickListener given
 * at construction, together with that row's cursor position.
 */
package rc.letshow.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import rc.letshow.database.model.News;
import rc.letshow.ui.R;
import rc.letshow.util.StringUtils;
import rc.letshow.util.TimeUtil;

/**
 * View builder for news items.
 */
public class NewsAdapter extends CursorAdapter {

    private final LayoutInflater        mInflater;
    /**
     * These icons and colors are resolved once in the constructor, so bindView does no resource
     * lookup per row.
     */
    private Drawable                    readIcon;
    private Drawable                    unreadIcon;
    private int                         unreadTitleColor;
    private int                         unreadContentColor;
    private int                         readTextColor;
    /**
     * May be null, in which case taps on the right-hand button are ignored.
     */
    private IOnItemRightClickListener   mListener = null;

    /**
     * @param context context to reference.
     * @param cursor Cursor to reference for listView contents
     * @param autoRequery whether the cursor is requeried on content changes
     * @param listener receives clicks on a row's right button
     */
    public NewsAdapter(Context context, Cursor cursor, boolean autoRequery, IOnItemRightClickListener listener) {
        super(context, cursor, autoRequery);
       
        mInflater = LayoutInflater.from(context);

        unreadIcon   = context.getResources().getDrawable(R.drawable.icon_stm);
        readIcon     = context.getResources().getDrawable(R.drawable.icon_stm_gray);
        unreadTitleColor = context.getResources().getColor(R.color.news_text_white_color);
        unreadContentColor = context.getResources().getColor(R.color.news_text_gray_color);
        readTextColor = context.getResources().getColor(R.color.news_read_text_color);
        
        mListener = listener;
    }

    @Override
    public News getItem(int i) {
        // Moves the adapter's cursor to i as a side effect, then reads the News from that row.
        mCursor.moveToPosition(i);
        return News.fromCursor(mCursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.item_news_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Use the "tag" approach for capturing row data, for a small speed
        // increase.
        Holder holder = getHolder(view);
        News news = News.fromCursor(cursor);

        // Draw the icon...currently binary read/unread.
        if (news.getRead() == 0) {
            // A read value of 0 means unread; any nonzero value takes the read branch, which greys
            // title, content and time alike.
            holder.iv_icon.setImageDrawable(unreadIcon);
            holder.tv_title.setTextColor(unreadTitleColor);
            holder.tv_content.setTextColor(unreadContentColor);
            holder.tv_time.setTextColor(unreadContentColor);
        } else {
            holder.iv_icon.setImageDrawable(readIcon);
            holder.tv_title.setTextColor(readTextColor);
            holder.tv_content.setTextColor(readTextColor);
            holder.tv_time.setTextColor(readTextColor);
        }

        // Now fill in the texts...
        holder.tv_content.setText(StringUtils.subString(news.getMessage(), 20));
        holder.tv_time.setText(TimeUtil.formatTime(news.getTime()));

        // Captured now because the cursor keeps moving as other rows bind; the listener must
        // report this row's position, not where the cursor happens to be at click time.
        final int clickPosition = cursor.getPosition();
        // A new listener replaces the old one on each bind, so a recycled row reports the position
        // it currently shows.
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRightClick(v, clickPosition);
                }
            }
        });
    }

    static class Holder {

        private ImageView iv_icon;
        private TextView tv_title;
        private TextView tv_content;
        private TextView tv_time;
        private View btn_delete;

        public Holder(View view) {
            iv_icon = (ImageView) view.findViewById(R.id.row_icon);
            tv_title = (TextView) view.findViewById(R.id.row_title);
            tv_content = (TextView) view.findViewById(R.id.row_content);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            // The delete button is the view with id back.
            btn_delete = view.findViewById(R.id.back);
        }
    }

    // row r gets holder h from its tag, or tags row with new holder
    private Holder getHolder(View r) {

        // A row without a tag has just come from newView; later binds of the same recycled row
        // reuse this holder.
        Holder h = (Holder) r.getTag();
        if (h == null) {
            h = new Holder(r);
            r.setTag(h);
        }
        return h;
    }

    // front右边按钮的点击事件。
    public interface IOnItemRightClickListener {

        public void onRightClick(View v, int position);
    }
}
