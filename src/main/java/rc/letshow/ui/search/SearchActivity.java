/*
 * Search screen that sets its layout and hands the search behaviour to a SearchController. The
 * controller lives from create until destroy, where gc is called to release it. Back presses go to
 * the controller first, and the default back action runs only when handleBack returns false.
 */
package rc.letshow.ui.search;

import android.os.Bundle;
import android.view.View;

import rc.letshow.ui.BaseActivity;
import rc.letshow.ui.R;

public class SearchActivity extends BaseActivity {
    private SearchController mController;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        mController = new SearchController(this);
        initViews();
    }

    private void initViews() {
        // The action bar return button closes the screen directly, without asking the controller
        // the way the system back key does.
        findViewById(R.id.actionbar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        mController.gc();
        mController = null;
    }

    @Override
    public void onBackPressed() {
        if (!mController.handleBack()) {
            super.onBackPressed();
        }
    }
}
