package rc.letshow.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import rc.letshow.util.MutilClickCountTracker;

/**
 * Activity whose layout includes its own action bar (custom_action_bar): a return view, a title
 * and a right-hand text button. The platform title bar is hidden.
 */
public abstract class CustomActionBarActivity extends BaseActivity {
    private TextView mTitleView;
    private View mReturnView;
    private TextView mRightView;
    private MutilClickCountTracker mTitleClickTracker = new MutilClickCountTracker();

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        onSetContentView(savedInstanceState);

        mTitleView = (TextView) findViewById(R.id.actionbar_title);
        mReturnView = findViewById(R.id.actionbar_return);
        mRightView = (TextView) findViewById(R.id.actionbar_right);

        mReturnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTitleClickTracker.onClick()) {
                    onTitleMutilClick((TextView) v);
                }
            }
        });

        onAfterSetContentView(savedInstanceState);
    }

    /**
     * Calls setContentView with a layout that includes custom_action_bar.
     */
    protected abstract void onSetContentView(Bundle savedInstanceState);

    /**
     * Runs once the action bar views are bound.
     */
    protected abstract void onAfterSetContentView(Bundle savedInstanceState);

    public TextView getCustomActionBarTitleView() {
        return mTitleView;
    }

    public View getCustomActionBarReturnView() {
        return mReturnView;
    }

    public TextView getCustomActionBarRightView() {
        return mRightView;
    }

    /**
     * Called when the title is clicked repeatedly (5 clicks within 3 s, see MutilClickCountTracker).
     */
    protected void onTitleMutilClick(TextView title) {

    }
}
