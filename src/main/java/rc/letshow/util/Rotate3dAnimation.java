/*
 * Turns a view about its vertical centre line with a Camera, flipping between two faces. The first
 * animation turns the source from 0 to 90 degrees. Its private listener then swaps visibility, or
 * the image resource, and starts a second animation that turns from 270 to 360 degrees, so the new
 * face goes from edge-on to flat. setRotationView must run after layout, because it reads the
 * current width and height for the pivot. It is also the only way a listener gets attached, since
 * the public setter is overridden to do nothing.
 */
package rc.letshow.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class Rotate3dAnimation extends Animation {
    private float mFromDegrees;
    private float mToDegrees;
    private float mCenterX;
    private float mCenterY;
    private float mDepthZ = 0;
    private boolean mReverse = false;
    private Camera mCamera;
    private View mViewSrc;
    private View mViewDest;
    private ImageView mImageView;
    private int mDstImageID;

    /**
     * A non-null dest makes this the first half, 0 to 90 degrees. A null dest makes it the second
     * half, 270 to 360, which the listener uses for the view now shown.
     */
    public void setRotationView(View src, View dest) {
        mViewSrc = src;
        mViewDest = dest;

        mCenterX = mViewSrc.getWidth() / 2.0f;
        mCenterY = mViewSrc.getHeight() / 2.0f;

        if (dest != null) {
            mFromDegrees = 0.0f;
            mToDegrees = 90.0f;
        } else {
            mFromDegrees = 270.0f;
            mToDegrees = 360.0f;
        }

        // Goes to the superclass directly because this class's own setAnimationListener discards
        // its argument.
        super.setAnimationListener(new DisplayNextView(src, dest));
    }
    
    public void setRotationView(ImageView src,int dstImageID) {
        mImageView = src;
        mDstImageID = dstImageID;

        mCenterX = mImageView.getWidth() / 2.0f;
        mCenterY = mImageView.getHeight() / 2.0f;

        // A zero resource id marks the second half; a nonzero id is the image to switch to at the
        // edge-on point.
        if (mDstImageID != 0) {
            mFromDegrees = 0.0f;
            mToDegrees = 90.0f;
        } else {
        	mFromDegrees = 270.0f;
        	mToDegrees = 360.0f;
        }

        super.setAnimationListener(new DisplayNextView(src, dstImageID));
    }
    
    private final class DisplayNextView implements Animation.AnimationListener {
        private View mSrcView, mDstView;
        private ImageView mImageView;
        private int mImageID;

        private DisplayNextView(View src, View dst) {
        	mSrcView = src;
        	mDstView = dst;
        }
        
        private DisplayNextView(ImageView src, int id) {
        	mImageView = src;
        	mImageID = id;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
        	if (mDstView != null) {
                mSrcView.setVisibility(View.INVISIBLE);
                mDstView.setVisibility(View.VISIBLE);

                Rotate3dAnimation rotation = new Rotate3dAnimation();
                // mViewDest is the same view as mDstView here, since both came from one
                // setRotationView call; its size sets the pivot of the second half.
                rotation.setRotationView(mViewDest, null);
                
                rotation.setDuration(500);
                rotation.setFillAfter(true);
                rotation.setInterpolator(new DecelerateInterpolator());
                mDstView.startAnimation(rotation);
        	} else if (mImageID != 0){
        		mImageView.setImageResource(mImageID);
        		Rotate3dAnimation rotation = new Rotate3dAnimation();
        		rotation.setRotationView(mImageView, 0);
                
                rotation.setDuration(500);
                rotation.setFillAfter(true);
                rotation.setInterpolator(new DecelerateInterpolator());
                mImageView.startAnimation(rotation);
        	}
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }
    
    /**
     * Drops any listener set from outside, so the flip listener installed by setRotationView
     * cannot be replaced through this method.
     */
    @Override
    public void setAnimationListener(AnimationListener animationListener) {
    }
    
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // applyTransformation uses this camera, so the framework must call initialize before the
        // animation runs.
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        // Angle around the y-axis of the rotation at the given time.
        float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);

        final float centerX = mCenterX;
        final float centerY = mCenterY;
        final Camera camera = mCamera;

        final Matrix matrix = t.getMatrix();

        camera.save();

        if (mReverse) {
            // With mDepthZ at its initial 0, this z translation has no visible effect in either
            // branch.
            camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
        }

        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Pre-translating by minus the centre and post-translating back makes the turn happen
        // about (centerX, centerY) rather than the top-left corner; a 200x100 view turns about
        // (100, 50).
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
