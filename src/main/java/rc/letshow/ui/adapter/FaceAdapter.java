package rc.letshow.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import rc.letshow.api.model.face.FaceInfo;

/**
 * One page of faces for a face grid: one image cell per FaceInfo, drawn from its m_nResId.
 */
public class FaceAdapter extends BaseAdapter {

    private Context mContext;
    private List<FaceInfo> mFaces;
    /**
     * Null until setChildSize; cells then wrap their image.
     */
    private AbsListView.LayoutParams mChildParams;

    public FaceAdapter(Context context, List<FaceInfo> faces) {
        mContext = context;
        mFaces = faces;
    }

    /**
     * Sizes every cell, in pixels, and redraws the grid.
     */
    public void setChildSize(int w, int h) {
        mChildParams = new AbsListView.LayoutParams(w, h);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFaces == null ? 0 : mFaces.size();
    }

    @Override
    public FaceInfo getItem(int position) {
        return mFaces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        if (mChildParams != null) {
            imageView.setLayoutParams(mChildParams);
        }
        imageView.setImageResource(getItem(position).m_nResId);
        return imageView;
    }
}
