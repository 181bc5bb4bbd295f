/*
 * Lays out a header, the refreshable view and a footer in a vertical LinearLayout, with the header
 * and footer at height 0. A vertical move past the touch slop is taken over when the view is at
 * its start (moving down) or its end (moving up); each later move sets the open panel's height to
 * half the finger's travel. At mLoadingSize the state becomes RELEASE_TO_REFRESH, and releasing
 * then holds the panel open, enters REFRESHING and calls the matching refresh method; any other
 * release collapses both panels.
 */
package rc.letshow.ui.component.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import rc.letshow.ui.R;

/**
 * A refreshable view with a header above it and a footer below it. Pulling down at the start of
 * the view opens the header, pulling up at its end opens the footer; releasing once it is fully
 * open refreshes (onPullDownToRefresh / onPullUpToRefresh) until onRefreshComplete().
 * Children given in XML go into the refreshable view. The header holds the view pull_slogan.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    public enum Mode {
        PULL_FROM_START, PULL_FROM_END
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnPullEventListener<V extends View> {
        void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
    }

    /**
     * The header or footer opens by half the finger's travel.
     */
    private static final float FRICTION = 2f;

    private T mRefreshableView;
    private View mHeader;
    private View mFooter;
    /**
     * Height at which a pull can be released to refresh, and the height held while refreshing.
     */
    private int mLoadingSize;
    private int mTouchSlop;

    private State mState = State.RESET;
    /**
     * Which panel the current or last pull opened; chosen when a drag starts and kept through the
     * refresh.
     */
    private Mode mCurrentMode = Mode.PULL_FROM_START;
    private boolean mScrollingWhileRefreshingEnabled;
    private boolean mIsBeingDragged;
    /**
     * Y of the ACTION_DOWN; pull heights are measured from here, so the slop travel counts toward
     * the height.
     */
    private float mInitialY;

    private OnRefreshListener2<T> mOnRefreshListener;
    private OnPullEventListener<T> mOnPullEventListener;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60 dp in pixels, e.g. 120 at density 2. It must be set before the loading layouts are
        // built, because the slogan padding uses it.
        mLoadingSize = Math.round(60 * getResources().getDisplayMetrics().density);

        mHeader = createLoadingLayout(context, true);
        mRefreshableView = createRefreshableView(context, attrs);
        mFooter = createLoadingLayout(context, false);
        // The three-argument super.addView does not come back to this class's addView.
        super.addView(mHeader, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Height 0 with weight 1 lets the refreshable view take all the space the header and
        // footer leave.
        super.addView(mRefreshableView, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        super.addView(mFooter, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    private View createLoadingLayout(Context context, boolean header) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        if (header) {
            TextView slogan = new TextView(context);
            slogan.setId(R.id.pull_slogan);
            slogan.setText(R.string.app_name);
            slogan.setPadding(mLoadingSize / 6, 0, 0, 0);
            slogan.setVisibility(INVISIBLE);
            layout.addView(slogan);
        }
        return layout;
    }

    /**
     * Called from the constructor, before the subclass's own fields are set.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected T getRefreshableView() {
        return mRefreshableView;
    }

    /**
     * True when the refreshable view shows its start, so a pull down opens the header.
     */
    protected abstract boolean isReadyForPullStart();

    /**
     * True when the refreshable view shows its end, so a pull up opens the footer.
     */
    protected abstract boolean isReadyForPullEnd();

    /**
     * Any addView call that reaches this three-argument form, including children inflated from
     * XML, lands in the refreshable view; that view must be a ViewGroup or the cast fails.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        ((ViewGroup) mRefreshableView).addView(child, index, params);
    }

    public void setScrollingWhileRefreshingEnabled(boolean enabled) {
        mScrollingWhileRefreshingEnabled = enabled;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    public void setOnPullEventListener(OnPullEventListener<T> listener) {
        mOnPullEventListener = listener;
    }

    /**
     * Closes the header or footer after a refresh.
     */
    public void onRefreshComplete() {
        // The guard keeps a second call from firing another RESET pull event.
        if (mState != State.RESET) {
            setState(State.RESET);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Up or cancel ends any drag and lets the child handle the event.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIsBeingDragged = false;
            return false;
        }
        if (mState == State.REFRESHING) {
            // No new pull while refreshing; the content scrolls only if that is enabled.
            return !mScrollingWhileRefreshingEnabled;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mInitialY;
                // The direction is fixed once per gesture, at the first move past the slop, e.g.
                // 20 px down with a 16 px slop while isReadyForPullStart holds starts a pull from
                // start. A move the wrong way for the view's position starts nothing, and later
                // moves are checked again.
                if (!mIsBeingDragged && Math.abs(dy) > mTouchSlop) {
                    if (dy > 0 && isReadyForPullStart()) {
                        mCurrentMode = Mode.PULL_FROM_START;
                        mIsBeingDragged = true;
                    } else if (dy < 0 && isReadyForPullEnd()) {
                        mCurrentMode = Mode.PULL_FROM_END;
                        mIsBeingDragged = true;
                    }
                }
                break;
        }
        // Returning true makes this view take the rest of the gesture from the child, which then
        // gets a cancel.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mIsBeingDragged) {
                    pull(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // Only a release at or past mLoadingSize refreshes; a shorter pull, including
                    // one pulled back, collapses both panels.
                    if (mState == State.RELEASE_TO_REFRESH) {
                        setState(State.REFRESHING);
                        if (mOnRefreshListener != null) {
                            if (mCurrentMode == Mode.PULL_FROM_START) {
                                mOnRefreshListener.onPullDownToRefresh(this);
                            } else {
                                mOnRefreshListener.onPullUpToRefresh(this);
                            }
                        }
                    } else {
                        setState(State.RESET);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    private void pull(float y) {
        // Worked example at density 2 (mLoadingSize 120): a finger 250 px below the down point
        // gives 125, so the header is 125 px high and the state becomes RELEASE_TO_REFRESH. For a
        // pull from end the travel is negative and is flipped.
        float distance = (y - mInitialY) / FRICTION;
        if (mCurrentMode == Mode.PULL_FROM_END) {
            distance = -distance;
        }
        // Moving back past the down point clamps the height to 0 instead of letting it go
        // negative.
        int size = Math.max(0, Math.round(distance));
        setLoadingHeight(mCurrentMode == Mode.PULL_FROM_START ? mHeader : mFooter, size);

        State state = size >= mLoadingSize ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
        if (state != mState) {
            setState(state);
        }
    }

    private void setState(State state) {
        mState = state;
        // RESET collapses both panels; REFRESHING snaps the pulled panel to exactly mLoadingSize,
        // e.g. from 125 px back to 120; the two pull states keep the height pull has just set.
        if (state == State.RESET) {
            setLoadingHeight(mHeader, 0);
            setLoadingHeight(mFooter, 0);
        } else if (state == State.REFRESHING) {
            setLoadingHeight(mCurrentMode == Mode.PULL_FROM_START ? mHeader : mFooter, mLoadingSize);
        }
        if (mOnPullEventListener != null) {
            mOnPullEventListener.onPullEvent(this, state, mCurrentMode);
        }
    }

    private void setLoadingHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        // Setting the params back asks for a new layout; changing the height field alone would
        // not.
        view.setLayoutParams(params);
    }
}
