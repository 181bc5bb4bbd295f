/*
 * Process-wide render loop that calls render() on every registered ImageSurfaceView about every 66
 * ms. Registration goes through the pending list _ImageSurfaceViewListTmp under _monitor, and each
 * loop copies the whole pending list into the working list when _swapList is set. The render pass
 * then works without holding the lock. stop clears the registrations and ends the thread after its
 * current iteration.
 */
package rc.letshow.AnimationHelper;

import java.util.ArrayList;
import java.util.List;

public class SurfaceRenderThread implements Runnable
{
	static SurfaceRenderThread g_SurfaceRenderThread = new SurfaceRenderThread();
	
	public static SurfaceRenderThread inst(){
		return g_SurfaceRenderThread;
	}
	
	protected boolean _keepRun;
	protected Object _monitor = new Object();
	protected List<ImageSurfaceView> _ImageSurfaceViewList = new ArrayList<ImageSurfaceView>();
	/**
	 * The full current set of registered views, not just the changes, because loop replaces the
	 * working list with a copy of it.
	 */
	protected List<ImageSurfaceView> _ImageSurfaceViewListTmp = new ArrayList<ImageSurfaceView>();
	protected boolean _swapList = false;
	protected boolean _start = false;
	
	public void start()
	{
		// start does nothing while _start is true, and the running thread only sets it back to
		// false after leaving its loop.
		if (_start==false) {
			_start = true;
			_keepRun = true;
			_ImageSurfaceViewList.clear();
			new Thread(this).start();
		}
	}
	
	public void stop()
	{
		_keepRun = false;
		synchronized(_monitor)
		{
			_swapList = true;
			_ImageSurfaceViewListTmp.clear();
		}
	}
	
	public void addSurfaceView(ImageSurfaceView view)
	{
		synchronized(_monitor)
		{
			_swapList = true;
			_ImageSurfaceViewListTmp.add(view);
		}
	}
	
	public void removeSurfaceView(ImageSurfaceView view)
	{
		synchronized(_monitor)
		{
			_swapList = true;
			_ImageSurfaceViewListTmp.remove(view);
		}
	}
	
	@Override
	public void run() {
		// Fixed 66 ms pause after each pass, so the real period is 66 ms plus the render time.
		long slapTime = 66;
		while (_keepRun) {
			loop();
			try {Thread.sleep(slapTime);} catch(Exception e){}
		}
		_start = false;
	}
	
	protected void loop()
	{
		if (_swapList) {
			synchronized(_monitor) {
				_ImageSurfaceViewList.clear();
				for (int i=0; i<_ImageSurfaceViewListTmp.size(); ++ i) {
					_ImageSurfaceViewList.add(_ImageSurfaceViewListTmp.get(i));
				}
				_swapList = false;
			}
		}
		for (int i=0; i<_ImageSurfaceViewList.size(); ++i) {
			ImageSurfaceView surfaceView = _ImageSurfaceViewList.get(i);
			surfaceView.render();
		}
	}
}
