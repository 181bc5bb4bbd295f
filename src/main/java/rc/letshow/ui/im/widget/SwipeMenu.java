package rc.letshow.ui.im.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * The items shown behind one row of a SwipeMenuListView, left to right.
 */
public class SwipeMenu {

    private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
