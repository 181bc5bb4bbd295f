/*
 * TranslateAnimation that moves the view for real when it finishes. The constructor computes the
 * final left and top from the view's current position plus the end deltas and installs an inner
 * listener. On end, that listener clears the animation, writes that position into the view's
 * margins and requests layout. setAnimationListener is redirected to the inner listener, so a
 * caller's listener is still notified.
 */
package rc.letshow.AnimationHelper;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class TranslateAnimationFix extends TranslateAnimation
{
	TranslateAnimationFixListener _innerListen;
	
	public TranslateAnimationFix(
        View v, float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
		super(fromXDelta,toXDelta,fromYDelta,toYDelta);
		
		// The end deltas are cut to whole pixels, e.g. a view at left 100 with toXDelta 50.7 gets
		// left 150. The position is read when the animation is created, not when it starts.
		int lenX = (int)toXDelta;
		int lenY = (int)toYDelta;
		
		int top = v.getTop()+lenY;
		int left = v.getLeft()+lenX;
		_innerListen = new TranslateAnimationFixListener(v, left, top);
		// The superclass's listener slot always holds the inner listener. Without the override
		// below, a caller's setAnimationListener would replace it and the margins would never be
		// applied.
		super.setAnimationListener(_innerListen);
	}
	
	@Override
	public void setAnimationListener(AnimationListener listener)
	{
		_innerListen.setInnerListener(listener);
	}
	
	public class TranslateAnimationFixListener implements AnimationListener
    {
	    private View _view;
	    private Animation.AnimationListener _listener;
	    private int _left;
	    private int _top;
	    
	    public TranslateAnimationFixListener(View v, int left, int top)
	    {
	    	_view = v;
	    	_left = left;
	    	_top = top;
	    }
	    
		@Override
	    public void onAnimationStart(Animation animation) {
			if (_listener!=null) {
				_listener.onAnimationStart(animation);
			}
	    }

		@Override
	    public void onAnimationEnd(Animation animation) {
			// The animation is cleared before the margins move, so the view is not drawn at the
			// translated offset on top of its new position. The layout params must be
			// MarginLayoutParams, or the cast throws.
			_view.clearAnimation();
		    ViewGroup.MarginLayoutParams    lp = ((ViewGroup.MarginLayoutParams)_view.getLayoutParams());
		    lp.leftMargin = _left;
		    lp.topMargin = _top;
		    _view.requestLayout();
		    
		    if (_listener!=null) {
				_listener.onAnimationEnd(animation);
			}
	    }

		@Override
	    public void onAnimationRepeat(Animation animation) {
			if (_listener!=null) {
				_listener.onAnimationRepeat(animation);
			} 
	    }
		
		public void setInnerListener(AnimationListener listener)
		{
			_listener = listener;
		}
    }
}
