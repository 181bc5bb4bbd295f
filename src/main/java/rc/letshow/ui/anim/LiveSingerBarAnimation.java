package rc.letshow.ui.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides the live room's top video bar in from above and the bottom bar in from below, and back
 * out. The top bar is VISIBLE from the start of showBar and INVISIBLE from the end of hideBar, so
 * its visibility tells whether the bars are shown.
 */
public class LiveSingerBarAnimation {
    private static final long DURATION = 300;

    private static LiveSingerBarAnimation instance;

    public static LiveSingerBarAnimation getInstance() {
        if (instance == null) {
            instance = new LiveSingerBarAnimation();
        }
        return instance;
    }

    private View mTop;
    private View mBottom;

    private LiveSingerBarAnimation() {
    }

    public void showBar(View top, View bottom) {
        mTop = top;
        mBottom = bottom;
        top.setVisibility(View.VISIBLE);
        bottom.setVisibility(View.VISIBLE);
        top.startAnimation(slide(-1f, 0f, null));
        bottom.startAnimation(slide(1f, 0f, null));
    }

    public void hideBar(final View top, final View bottom) {
        mTop = top;
        mBottom = bottom;
        top.startAnimation(slide(0f, -1f, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                top.setVisibility(View.INVISIBLE);
                bottom.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        }));
        bottom.startAnimation(slide(0f, 1f, null));
    }

    /**
     * Moves by fractions of the view's own height.
     */
    private Animation slide(float fromY, float toY, Animation.AnimationListener listener) {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        anim.setDuration(DURATION);
        anim.setAnimationListener(listener);
        return anim;
    }

    /**
     * Stops running animations and drops the views, for when the live room closes.
     */
    public void gc() {
        if (mTop != null) {
            mTop.clearAnimation();
        }
        if (mBottom != null) {
            mBottom.clearAnimation();
        }
        mTop = null;
        mBottom = null;
        instance = null;
    }
}
