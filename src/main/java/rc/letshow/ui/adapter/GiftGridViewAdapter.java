/*
 * Fills a gift grid with checkable GridGiftItem cells that are built in code, not inflated as
 * whole rows. setSize must run before cells are created, because the cell height and the choice
 * between the compact and normal layouts come from it. setGiftList supplies the items, the image
 * host prefix and the selection listener, then refreshes the grid. A cell that becomes checked is
 * recorded as the adapter's chosen view and chosen item and reports its on-screen rectangle to the
 * listener, and requestGiftPosition repeats that report on demand. The remembered item lets
 * recycled cells redraw the highlight for the chosen gift.
 */
package rc.letshow.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;

public class GiftGridViewAdapter extends BaseAdapter {
    public static final String TAG = "GiftGridViewAdapter";
    private List<PropItemInfo> _giftItems;
    private GridView _gridView;
    private Context m_Context;
    private String priceUnit;
    private String _imageHost;
    private onGridGiftItemSelectListener _onGridGiftItemSelectListener;

    private int mSizeWidth;
    private int mSizeHeight;
    /**
     * Cell height in dp, worked out in setSize and compared with MIN_SIZE_DP when each cell is
     * built.
     */
    private int mSizeHeightDp;
    /**
     * Cells whose height is at or below this many dp use the compact gift_item_small layout.
     */
    private final static int MIN_SIZE_DP = 70;
    /**
     * Last cell that became checked; it is set when a cell is checked and is not cleared when that
     * cell is unchecked.
     */
    private GridGiftItem mChosenView;
    /**
     * Item of the last checked cell, compared by reference in setGiftItemInfo to decide which
     * recycled cell shows the highlight.
     */
    private PropItemInfo mCheckInfo;

    private final DisplayImageOptions options;

    public GiftGridViewAdapter(Context context, GridView gridView) {
        m_Context = context;
        _gridView = gridView;
        priceUnit = m_Context.getString(R.string.price_unit);
        // Gift images are cached both in memory and on disk by the image loader.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    public void setSize(int width, int height) {
        mSizeWidth = width;
        mSizeHeight = height;
        // For example, 210 px at density 3.0 gives 70 dp, which selects the compact layout.
        mSizeHeightDp = px2dip(m_Context, mSizeHeight);
    }

    public GridView getGridView() {
        return _gridView;
    }

    public void setGiftList(List<PropItemInfo> gift,
                            String imageHost,
                            onGridGiftItemSelectListener gridGiftItemSelectListener) {
        // The list is kept by reference, not copied.
        _giftItems = gift;
        _imageHost = imageHost;
        _onGridGiftItemSelectListener = gridGiftItemSelectListener;
        notifyDataSetChanged();
        LogUtil.d(TAG, "GiftGridViewAdapter create,giftCount:%d", (gift == null ? 0 : gift.size()));
    }

    /**
     * Sends the chosen cell's current rectangle to the listener again, and does nothing if no cell
     * has been checked.
     */
    public void requestGiftPosition() {
        if (mChosenView != null) {
            mChosenView.requestPosition();
        }
    }


    @Override
    public int getCount() {
        return _giftItems == null ? 0 : _giftItems.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns Integer 0 when there is no list and null for an index past the end; getView
        // passes a null item on as an empty cell.
        return _giftItems == null ? (Integer) 0 : (i >= _giftItems.size() ? null : _giftItems.get(i));
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // New cells get the current mSizeHeight and listener when they are created; recycled cells
        // keep both, so a later setGiftList listener reaches only new cells.
        GridGiftItem girdGiftItem;
        if (convertView == null) {
            girdGiftItem = new GridGiftItem(m_Context);
            girdGiftItem.getLayoutParams();
            girdGiftItem.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    mSizeHeight));
            girdGiftItem.setCheckListener(_onGridGiftItemSelectListener);
        } else {
            girdGiftItem = (GridGiftItem) convertView;
        }
        PropItemInfo giftInfo = (PropItemInfo) getItem(i);
        girdGiftItem.setGiftItemInfo(giftInfo);
        return girdGiftItem;
    }

    public static int px2dip(Context context, float pxValue) {
        // Converts pixels to dp, rounded to the nearest whole number by adding 0.5 before
        // truncating: 100 px at density 1.5 gives 66.67 + 0.5, so 67.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public interface onGridGiftItemSelectListener {
        public void onGridGiftItemSelected(PropItemInfo giftInfo, Rect itemPos);
    }

    /**
     * A non-static inner class, so it reads the adapter's size, context, image options, price unit
     * and host, and writes the adapter's chosen view and chosen item.
     */
    public class GridGiftItem extends RelativeLayout implements Checkable {
        public static final String TAG = "GridGiftItem";

        private ImageView gift_item_image;
        private TextView gift_count;
        private TextView gift_item_price;
        private TextView gift_item_name;
        private boolean mChecked;
        private Context mContext;
        private PropItemInfo _giftInfo;
        private onGridGiftItemSelectListener _litener;
        private View mBgView;

        public GridGiftItem(Context context) {
            this(context, null);
        }

        public GridGiftItem(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public GridGiftItem(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            mContext = context;
            // The highlight view is added before the layout is inflated, so the gift content draws
            // on top of it. Its bottom margin keeps it clear of the grid line.
            mBgView = new View(m_Context);
            mBgView.setVisibility(GONE);
            mBgView.setFocusable(false);
            mBgView.setBackgroundResource(R.drawable.gift_chosen_bg);
            RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.bottomMargin = (int) getResources().getDimension(R.dimen.gift_pager_line_length);
            addView(mBgView, params);

            if (mSizeHeightDp <= MIN_SIZE_DP) {
                LayoutInflater.from(mContext).inflate(R.layout.gift_item_small, this);
            } else {
                LayoutInflater.from(mContext).inflate(R.layout.gift_item, this);
            }
            gift_item_image = (ImageView) findViewById(R.id.gift_item_image);
            gift_count = (TextView) findViewById(R.id.gift_count);
            gift_item_price = (TextView) findViewById(R.id.gift_item_price);
            gift_item_name = (TextView) findViewById(R.id.gift_item_name);
        }

        public void setCheckListener(onGridGiftItemSelectListener litener) {
            _litener = litener;
        }

        /**
         * Builds the cell's rectangle in window coordinates: location (40, 300) with size 120×150
         * gives left 40, top 300, right 160, bottom 450. It calls the listener that getView set,
         * so that listener must be present.
         */
        public void requestPosition() {
            int[] location = new int[]{0, 0};
            getLocationInWindow(location);
            Rect rect = new Rect();
            rect.left = location[0];
            rect.top = location[1];
            rect.right = (rect.left + getWidth());
            rect.bottom = (rect.top + getHeight());

            _litener.onGridGiftItemSelected(_giftInfo, rect);
        }

        private void checkIcon() {
            if (mBgView != null) {
                if (mChecked) {
                    mBgView.setVisibility(VISIBLE);
                } else {
                    mBgView.setVisibility(GONE);
                }
            }
        }

        @Override
        public void setChecked(boolean checked) {
            // Cells with no gift ignore check changes, so an empty cell can never become the
            // chosen view.
            if (_giftInfo == null) {
                return;
            }
            // Acts only on a real change. Checking shows the highlight, turns the text orange,
            // becomes the chosen view and reports the position; unchecking restores dark grey and
            // hides the highlight.
            if (mChecked != checked) {
                mChecked = checked;
                if (mChecked) {
                    mChosenView = this;
                    int selectColor = getResources().getColor(R.color.orange);

                    mBgView.setVisibility(VISIBLE);

                    gift_item_name.setTextColor(selectColor);
                    gift_item_price.setTextColor(selectColor);
                    requestPosition();
                } else {
                    int selectColor = getResources().getColor(R.color.dark_gray);
                    gift_item_name.setTextColor(selectColor);
                    gift_item_price.setTextColor(selectColor);
                    mBgView.setVisibility(GONE);
                }
                if (checked) {
                    mCheckInfo = _giftInfo;
                }
                LogUtil.d(TAG, "setChecked:%d", (checked ? 1 : 0));
            }
        }


        @Override
        public boolean isChecked() {
            return mChecked;
        }

        @Override
        public void toggle() {
            setChecked(!mChecked);
        }

        /**
         * Binds a gift: the image URL is the host prefix plus the item's imageUrl, and the count
         * badge is hidden for zero or less and capped, so 12000 shows "9999+".
         */
        public void setGiftItemInfo(PropItemInfo giftInfo) {
            _giftInfo = giftInfo;
            if (giftInfo != null) {
                String url = _imageHost + giftInfo.imageUrl;
                ImageLoader.getInstance().displayImage(url, gift_item_image, options, null);
                gift_item_name.setText(giftInfo.name);
                gift_item_price.setText(giftInfo.price + priceUnit);
                if (giftInfo.num > 0) {
                    gift_count.setVisibility(VISIBLE);
                    if (giftInfo.num > 9999) {
                        gift_count.setText("9999+");
                    } else {
                        gift_count.setText(String.valueOf(giftInfo.num));
                    }
                } else {
                    gift_count.setVisibility(INVISIBLE);
                }

                // Reference comparison with the chosen item decides the highlight, so a recycled
                // cell highlights only if it now shows that same object.
                if (mCheckInfo == giftInfo) {
                    mBgView.setVisibility(VISIBLE);
                } else {
                    mBgView.setVisibility(GONE);
                }
            } else {
                // An empty cell clears its image, text, badge and highlight so nothing from a
                // recycled gift remains.
                gift_item_image.setImageDrawable(null);
                gift_item_name.setText("");
                gift_item_price.setText("");
                gift_count.setVisibility(INVISIBLE);
                mBgView.setVisibility(GONE);
            }
        }
    }
}
