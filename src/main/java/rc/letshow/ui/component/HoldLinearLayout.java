/*
 * Tells a listener when to show or hide an emoji page by watching this layout's measured height
 * and bottom edge change between passes. The caller sets the listener, then arms one direction
 * with setEnableKeyboardToEmoji or setEnableEmojiToKeyboard. While a direction is armed, onMeasure
 * calls showEmojiPage when the height grows, or hideEmojiPage when it shrinks. onLayout clears the
 * flag once the bottom edge moves the expected way.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class HoldLinearLayout extends LinearLayout {
    private final static String TAG = HoldLinearLayout.class.getSimpleName();
    /**
     * Bottom edge from the last accepted layout. While a flag is armed, it stays fixed until the
     * bottom moves in the direction that flag expects.
     */
    private int mLastBottom;
    /**
     * Height from the previous measure pass, used to tell a shrink from a growth.
     */
    private int mLastHeight;
    private OnEmojiChangedListener mOnEmojiChangedListener;
    /**
     * setKeyboardToEmoji always sets this flag and the next one to opposite values; onLayout later
     * clears each.
     */
    private boolean mEmojiToKeyboard;
    private boolean mKeyboardToEmoji;

    public HoldLinearLayout(Context context) {
        super(context);
    }

    public HoldLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HoldLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // With mEmojiToKeyboard armed and mLastBottom at 1000, a layout at b=600 records 600 and
        // disarms the flag. A layout at b=1200 is ignored and 1000 is kept.
        if (mLastBottom != b) {
            if (mEmojiToKeyboard) {
                // 输入法由隐藏变为显示.一次有效
                if (mLastBottom > b) {
                    mLastBottom = b;
                    mEmojiToKeyboard = false;
                }
            } else if (mKeyboardToEmoji) {
                // 输入法由显示变为隐藏. 一次有效
                if (mLastBottom < b) {
                    mLastBottom = b;
                    mKeyboardToEmoji = false;
                }
            } else {
                mLastBottom = b;
            }
        }

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Requires setOnEmojiChangedListener before either transition is armed, or this
        // dereferences null.
        if (mEmojiToKeyboard && mLastHeight > height) { // 输入法由隐藏变为显示
            mOnEmojiChangedListener.hideEmojiPage();

        } else if (mKeyboardToEmoji && mLastHeight < height) {// 输入法由显示变为隐藏
            mOnEmojiChangedListener.showEmojiPage();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Saved only after the comparison above, so the next pass compares against this height.
        mLastHeight = height;
    }

    public void setEnableKeyboardToEmoji() {
        setKeyboardToEmoji(true);
    }

    public void setEnableEmojiToKeyboard() {
        setKeyboardToEmoji(false);
    }

    private void setKeyboardToEmoji(boolean keyToEm) {
        mKeyboardToEmoji = keyToEm;
        mEmojiToKeyboard = !keyToEm;
    }

    public void setOnEmojiChangedListener(OnEmojiChangedListener listener) {
        this.mOnEmojiChangedListener = listener;
    }

    public interface OnEmojiChangedListener {
        void hideEmojiPage();

        void showEmojiPage();
    }
}
