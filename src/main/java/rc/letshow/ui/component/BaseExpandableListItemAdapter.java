package rc.letshow.ui.component;

import android.content.Context;
import android.view.View;

import com.nhaarman.listviewanimations.itemmanipulation.ExpandableListItemAdapter;

/**
 * The library's expandable list adapter plus a hook to restyle a row's title when it is expanded
 * (focus) or collapsed (normal). Subclasses override the View versions; the position versions look
 * up the title view, which is null while the row is not on screen.
 */
public abstract class BaseExpandableListItemAdapter<T> extends ExpandableListItemAdapter<T> {

    public BaseExpandableListItemAdapter(Context context) {
        super(context);
    }

    public BaseExpandableListItemAdapter(Context context, int layoutResId, int titleParentResId,
            int contentParentResId) {
        super(context, layoutResId, titleParentResId, contentParentResId);
    }

    protected void setViewFocus(int position) {
        setViewFocus(getTitleView(position));
    }

    protected void setViewNormal(int position) {
        setViewNormal(getTitleView(position));
    }

    /**
     * item may be null. Does nothing unless overridden.
     */
    protected void setViewFocus(View item) {
    }

    /**
     * item may be null. Does nothing unless overridden.
     */
    protected void setViewNormal(View item) {
    }
}
