/*
 * When an animation ends, writes a stored left and top into the view's margin layout params and
 * reapplies them, so the view keeps its final position. The other callbacks do nothing.
 */
package rc.letshow.common.utils;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

public class SimpleAnimatorListener implements Animator.AnimatorListener {
    protected View _view;
    protected int _t, _l, _r, _b;

    public SimpleAnimatorListener() {
    }

    public SimpleAnimatorListener(View view, int left, int top) {
        _view = view;
        _t = top;
        _l = left;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The cast requires the view's layout params to be MarginLayoutParams. The no-argument
        // constructor leaves _view null, so a subclass must set it first.
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams)_view.getLayoutParams();
        params.topMargin = _t;
        params.leftMargin = _l;
        _view.setLayoutParams(params);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
