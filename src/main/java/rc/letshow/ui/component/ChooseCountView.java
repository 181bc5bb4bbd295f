/*
 * Shows the given counts as centred white rows of a translucent dark ListView, each row's text
 * coming from the subclass's getDisplayName. A row click and setSelectIdx both store the index and
 * pass the index, its count and its text to the listener; getSelect reads the stored count.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list of preset counts, shown in a PopupWindow through getListView(). Choosing a row (or
 * setSelectIdx) makes it the selection and tells the OnSelectChangeListener.
 */
public abstract class ChooseCountView {

    public interface OnSelectChangeListener {
        void onSelectChange(int idx, int count, String showText);
    }

    private final int[] mCounts;
    private final ListView mListView;
    private OnSelectChangeListener mListener;
    /**
     * Defaults to 0, so getSelect returns the first count until a choice is made.
     */
    private int mSelectIdx;

    protected ChooseCountView(Context context, int[] counts) {
        mCounts = counts;
        // getDisplayName is called here, before a subclass's constructor body runs or its instance
        // fields are set, so implementations may rely only on the index and static data, as both
        // subclasses do.
        String[] names = new String[counts.length];
        for (int i = 0; i < counts.length; i++) {
            names[i] = getDisplayName(i);
        }

        mListView = new ListView(context);
        mListView.setBackgroundColor(0xEE333333);
        mListView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(Color.WHITE);
                tv.setGravity(Gravity.CENTER);
                return tv;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position matches the index into mCounts because names was built in the
                // same order.
                setSelectIdx(position);
            }
        });
    }

    public View getListView() {
        return mListView;
    }

    public void setSelectChangeListener(OnSelectChangeListener listener) {
        mListener = listener;
    }

    public void setSelectIdx(int idx) {
        mSelectIdx = idx;
        if (mListener != null) {
            mListener.onSelectChange(idx, mCounts[idx], getDisplayName(idx));
        }
    }

    /**
     * The chosen count.
     */
    public int getSelect() {
        return mCounts[mSelectIdx];
    }

    public abstract String getDisplayName(int idx);
}
