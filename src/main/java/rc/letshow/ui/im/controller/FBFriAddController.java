/*
 * Sets the given activity's action bar title to the Facebook friends string; its click handler
 * does nothing.
 */
package rc.letshow.ui.im.controller;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import rc.letshow.controller.BaseController;
import rc.letshow.ui.R;

public class FBFriAddController extends BaseController implements View.OnClickListener {

    private Activity mContext;

    public FBFriAddController(Activity context) {
        initViews(context);
        mContext = context;
    }

    private void initViews(Activity context) {
        ((TextView)context.findViewById(R.id.actionbar_title)).setText(R.string.fb_friends);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }
}
