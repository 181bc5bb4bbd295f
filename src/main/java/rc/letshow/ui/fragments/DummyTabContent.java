package rc.letshow.ui.fragments;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Tab content for a TabHost whose pages are fragments: every tab gets an empty view, and the
 * fragments are shown in a container of their own.
 */
public class DummyTabContent implements TabHost.TabContentFactory {

    private Context mContext;

    public DummyTabContent(Context context) {
        mContext = context;
    }

    @Override
    public View createTabContent(String tag) {
        return new View(mContext);
    }
}
