/*
 * Transparent SurfaceView, kept on top, that animates Spirit objects on its own thread. addSpirit
 * queues spirits from any thread, and the render thread moves them into its working list at the
 * start of each frame. start launches the thread, which waits for the surface, then repeats swap,
 * calcFrame, render and sleep until no spirit is left, stop is called or the surface goes away.
 * After a run that was not stopped, the view goes IDLE and reports onStop on the UI thread.
 */
package rc.letshow.AnimationHelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.ExceptionLogUtil;

public class SpiritView extends SurfaceView implements Runnable,SurfaceHolder.Callback
{
	public final static String TAG = "SpiritView";
    public static interface SpiritListener
    {
    	public void onStart(SpiritView spiritView);
        public void onStop(SpiritView spiritView);
    }
	
	/**
	 * _state moves from IDLE or STOP to WAITTING in start, to WORKING when the thread begins, and
	 * then to IDLE at the end of a run or to STOP through stop().
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_WAITTING = 1;
	public static final int STATE_WORKING = 2;
	public static final int STATE_STOP = 3;
	public static int DEFAULT_RENDER_FRAME_SPEED = 15;
	
	protected int _state = STATE_IDLE;
	protected boolean _surfaceCreated;
	
	/**
	 * Target frame period in milliseconds: 1000/15 = 66 by default, or 40 after
	 * requireSmoothRenderFrame. It is reset to the default after every run.
	 */
	protected int _sleep;
	protected boolean _swapList;
	protected List<Spirit> _Spirites;
	protected List<Spirit> _SpiritesTmp;
	protected Thread _thread;
	protected SpiritListener _SpiritListener;
	protected SurfaceHolder _surfaceHolder;
	
	/**
	 * monitor_ guards the state changes between stop() and the render thread; monitorList_ guards
	 * the pending spirit list _SpiritesTmp.
	 */
	private Object monitor_ = new Object();;
	private Object monitorList_ = new Object();
	
	public SpiritView(Context context) {
		super(context);
		init(context);
	}

	public SpiritView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	protected void init(Context context)
	{
		_sleep = 1000/DEFAULT_RENDER_FRAME_SPEED;
		_swapList = false;
		_Spirites = new ArrayList<Spirit>();
		_SpiritesTmp = new ArrayList<Spirit>();
		
		_surfaceHolder = getHolder();
		_surfaceHolder.addCallback(this);
		_surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		// The surface is drawn above the window, and its transparent format lets the views
		// underneath show through the cleared areas.
		setZOrderOnTop(true);
	}
	
	public boolean isAnimationRunning()
	{
		return _state==STATE_WORKING || _state==STATE_WAITTING;
	}
	
	public void setSpiritListener(SpiritListener listener)
	{
		_SpiritListener = listener;
	}
	
	public boolean addSpirit(Spirit spirit)
	{
		// The spirit is started at once, but it is only calculated and drawn once the render
		// thread's next swap picks it up.
		spirit.start();
		
		synchronized(monitorList_) {
			_swapList = true;
			_SpiritesTmp.add(spirit);
		}
		return true;
	}
	
	public void requireSmoothRenderFrame()
	{
		_sleep = 1000/25;
	}
	
	/**
	 * Only the render thread calls this, so _Spirites is touched without a lock. The unlocked flag
	 * check lets frames with nothing pending skip the lock.
	 */
	protected void swap()
	{
		if (_swapList) {
			synchronized(monitorList_) {
				for (int i=0; i<_SpiritesTmp.size(); ++i) {
					_Spirites.add(_SpiritesTmp.get(i));
				}
				_SpiritesTmp.clear();
				_swapList = false;
				LogUtil.d(TAG, "swap,obj count:%d", _Spirites.size());
			}
		}
	}
	
	public void  start()
	{
		// A second start while a run is pending or active is ignored, so at most one render thread
		// is started per run.
		if (_state==STATE_WORKING || _state==STATE_WAITTING) {
			LogUtil.e(TAG, "start,but state is %d", _state);
			return;
		}
		LogUtil.d(TAG, "start");
		
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
		_state = STATE_WAITTING;
		_thread = new Thread(this);
		_thread.start();
		
		if (_SpiritListener!=null) {
        	_SpiritListener.onStart(this);
        }
	}
	
	protected Runnable _stopNotifyRuannable = new Runnable() 
    {
		@Override
		public void run() {
			if (_SpiritListener!=null) {
	        	_SpiritListener.onStop(SpiritView.this);
	        }
		}
	};
	
	public void stop()
	{
		LogUtil.d(TAG, "stop...");
		synchronized(monitor_) {
			_state = STATE_STOP;
		}
		
		if (getVisibility() == View.VISIBLE) {
			setVisibility(View.INVISIBLE);
		}
		
		// Pending spirits stay in _SpiritesTmp. An active run clears them when it ends, and
		// removing the queued notification keeps a stopped run from reporting onStop.
		_swapList = false;
		this.removeCallbacks(_stopNotifyRuannable);
	}
	 @Override  
     public void surfaceCreated(SurfaceHolder holder) {  
		_surfaceCreated = true;
		LogUtil.d(TAG, "surfaceCreated,type:%d", this.getLayerType());
     } 
	 
	 @Override  
     public void surfaceChanged(SurfaceHolder holder,  
             int format, int width, int height) {  
		 LogUtil.d(TAG, "surfaceChanged,width:%d,height:%d", width, height);
     } 
	 
	 @Override  
     public void surfaceDestroyed(SurfaceHolder holder) {  
		 _surfaceCreated = false;
		 LogUtil.d(TAG, "surfaceDestroyed");
     } 
	 
	@Override
	public void run() 
	{
		LogUtil.d(TAG, "animation begin,obj:(%d,%d)", _Spirites.size(), _SpiritesTmp.size());
		// If stop() ran before this thread got going, the thread exits at once and leaves the
		// state STOP.
		synchronized(monitor_) {
			if (_state==STATE_STOP){
				return;
			}
			_state = STATE_WORKING;
		}
		while(true) {
			// Polls every 10 ms until the surface exists, leaving without drawing if stop() comes
			// first.
			if (!_surfaceCreated) {
				try {
					if (_state==STATE_STOP) {
						break;
					}
					Thread.sleep(10);
				} catch(Exception e) {}
				if (_state!=STATE_STOP) {
					continue;
				}
			}
			LogUtil.d(TAG, "beign animation loop");
			loop();
			_sleep = 1000/DEFAULT_RENDER_FRAME_SPEED;
			post(new Runnable() {
				@Override
				public void run() {
					setVisibility(View.INVISIBLE);
				}
			});
			// Every run discards its spirits, and a stopped run also the pending ones. A run that
			// was not stopped goes IDLE and reports onStop on the UI thread.
			synchronized(monitor_) {
				_Spirites.clear();
				if (_state==STATE_STOP) {
					_SpiritesTmp.clear();
				}
				else {
					_state = STATE_IDLE;
					
					if (_SpiritListener!=null) {
						this.post(_stopNotifyRuannable);
					}
				}
			}
			LogUtil.d(TAG, "animation end...");
			break;
		} 
	}
	
	/**
	 * Spirits whose onCalcFrame returns false are removed. The return is false when the list ends
	 * up empty or the run is stopped or loses its surface partway, and that ends the loop.
	 */
	protected boolean calcFrame(int slaps, Rect range)
	{
		Iterator<Spirit> it = _Spirites.iterator();
		boolean result = false;
		
		while (it.hasNext()) {
			if (_state==STATE_STOP || !_surfaceCreated) {
				return result;
			}
			Spirit spirit = it.next();
			if (!spirit.onCalcFrame(slaps, range)) {
				it.remove();
			}
		}
		
		result = !_Spirites.isEmpty();
		return result;
	}
	
	protected void render(Rect rcRange)
	{
		Iterator<Spirit> it = _Spirites.iterator();
		// Only the dirty rectangle is locked, and it is cleared to transparent before the spirits
		// draw in list order.
		Canvas c = _surfaceHolder.lockCanvas(rcRange);
		try {
			if (c!=null) {
				final PorterDuff.Mode Clear = PorterDuff.Mode.CLEAR;  
	            c.drawColor(Color.TRANSPARENT, Clear);
				while (it.hasNext()) {
					if (_state==STATE_STOP || !_surfaceCreated) {
						return;
					}
					Spirit spirit = it.next();
					spirit.onRender(c);
				}
			}
			else {
				LogUtil.e(TAG, "lockCanvas failed!");
			}
		}
		catch(Exception e) {
			ExceptionLogUtil.logException(e);
		}
		finally {
			try {
				if (c != null) {  
					_surfaceHolder.unlockCanvasAndPost(c);
				}
			} catch(Exception e) {
				ExceptionLogUtil.logException(e);
			}
		}
	}
	
	protected void loop()
	{
		long lastTime = System.currentTimeMillis();
		Rect rcRangeCur = new Rect();
		Rect rcRangeLast = new Rect();
		Rect rcRangeRender = new Rect();
		
		// Starting with the full view size as the previous area makes the first frame redraw the
		// whole surface.
		rcRangeLast.right = getWidth();
		rcRangeLast.bottom = getHeight();

		while (_state!=STATE_STOP) {
			long curTime = System.currentTimeMillis();
			int slaps = (int)(curTime-lastTime);
			lastTime = curTime;
				
			this.swap();
			
			if (_state==STATE_STOP) {
				break;
			}
			
			rcRangeCur.setEmpty();
			if (!calcFrame(slaps, rcRangeCur)) {
				LogUtil.d(TAG, "calcFrame:false,break");
				break;
			}
			
			if (_state==STATE_STOP) {
				break;
			}
			
			//计算重绘的矩形
			rcRangeRender.left = rcRangeCur.left<rcRangeLast.left ? rcRangeCur.left : rcRangeLast.left;
			rcRangeRender.top = rcRangeCur.top<rcRangeLast.top ? rcRangeCur.top : rcRangeLast.top;
			rcRangeRender.right = rcRangeCur.right>rcRangeLast.right ? rcRangeCur.right : rcRangeLast.right;
			rcRangeRender.bottom = rcRangeCur.bottom>rcRangeLast.bottom ? rcRangeCur.bottom : rcRangeLast.bottom;
			
			rcRangeLast.set(rcRangeCur);
			
			if (!_surfaceCreated) {
				break;
			}
			render(rcRangeRender);
			if (!_surfaceCreated) {
				break;
			}
			
			try {
				long t = System.currentTimeMillis();
				// Sleeps for what is left of the frame period, at least 10 ms. For example, with
				// _sleep 66 a 20 ms frame sleeps 46 ms, while a 60 ms frame sleeps 10 ms, not 6.
				long sleep = _sleep-(t-curTime);
				if (sleep<10) {
					sleep = 10;
				}
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				LogUtil.d(TAG, "render thread,InterruptedException");
			}
		}
	}
}
