/*
 * Runs queued SpiritRunners one at a time on a single attached SpiritView. pushRunner queues a
 * runner and calls trigger, which does nothing while the view is animating. Otherwise trigger
 * offers queued runners in order until one accepts in onInitSpiritView, then starts the view. When
 * a run ends, the view's onStop resets the Spirit cache index, tells the current runner it
 * finished, and triggers the next one.
 */
package rc.letshow.AnimationHelper;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.common.utils.LogUtil;

public class SpiritRunnerManager 
{
	public final static String TAG = "SpiritRunnerManager";
	public static interface SpiritRunner
	{
		public boolean onInitSpiritView(SpiritRunnerManager runnerMgr, SpiritView spiritView);
		public void onSpiritAnimationFinished();
	}
	
	/**
	 * Must be attached before pushRunner, trigger or stop are used; trigger and stop dereference
	 * it without a null check.
	 */
	protected SpiritView _spiritView;
	protected List<SpiritRunner> _SpiritRunners = new ArrayList<SpiritRunner>();
	/**
	 * Pool of Spirit objects reused across runs; only the first _curSpiritCacheIndex entries are
	 * handed out in the current run.
	 */
	protected List<Spirit> _SpiritCache = new ArrayList<Spirit>();
	protected int _curSpiritCacheIndex;
	
	protected SpiritRunner _curRunner;
	
	public void attachSpiritView(SpiritView spiritView)
	{
		LogUtil.d(TAG, "attachSpiritView:%s", spiritView==null?"null":"ok");
		_spiritView = spiritView;
		if (_spiritView!=null) {
			_spiritView.setSpiritListener(new SpiritView.SpiritListener() {
				@Override
				public void onStop(SpiritView spiritView) {
					// Rewinding to zero lets the next run reuse the same Spirit objects instead of
					// allocating new ones.
					_curSpiritCacheIndex = 0;
					if (_curRunner!=null) {
						_curRunner.onSpiritAnimationFinished();
			        }
					trigger();
				}
				
				@Override
				public void onStart(SpiritView spiritView) {}
			});
		}
	}
	
	public void clear()
	{
		_SpiritCache.clear();
		_SpiritRunners.clear();
		_curSpiritCacheIndex = 0;
	}
	
	public void stop()
	{
		_spiritView.stop();
	}
	
	public void pushRunner(SpiritRunner runner)
	{
		if (_spiritView!=null) {
        	_SpiritRunners.add(runner);
        	trigger();
        }
	}
	
	/**
	 * Grows the pool by one only when every cached Spirit is in use, e.g. size 2 with index 2 adds
	 * a third, returns it and moves the index to 3.
	 */
	public Spirit getSpiritCacheInstance()
	{
		if (_SpiritCache.size()<=_curSpiritCacheIndex) {
			_SpiritCache.add(new Spirit());
		}
		Spirit result = _SpiritCache.get(_curSpiritCacheIndex);
		++ _curSpiritCacheIndex;
		result.reset();
		return result;
	}
	
	protected void trigger()
	{
		if (_spiritView.isAnimationRunning()) {
			LogUtil.d(TAG, "trigger,spiritView isAnimationRunning");
			return;
		}
		
		if (!_SpiritRunners.isEmpty()) {
			if (_spiritView.getVisibility()!=View.VISIBLE) {
				_spiritView.setVisibility(View.VISIBLE);
				LogUtil.d(TAG, "trigger,spiritRunners found,show spiritView");
			}
			
			while (_SpiritRunners.size() !=0) {
				_curRunner = _SpiritRunners.remove(0);
				// A runner that returns false is discarded and the next one is tried in the same
				// call.
				if (_curRunner.onInitSpiritView(this, _spiritView)) {
					LogUtil.d(TAG, "trigger,spiritRunners begin..");
					_spiritView.start();
					return;
				}
				LogUtil.d(TAG, "onInitSpiritView failed,maybe disabled,try next item");
			}
			
			// Every queued runner refused, so the view is hidden and nothing runs until another
			// pushRunner.
			if (_spiritView.getVisibility()==View.VISIBLE) {
				_spiritView.setVisibility(View.INVISIBLE);
			}
		}
		else {
			if (_spiritView.getVisibility()==View.VISIBLE) {
				_spiritView.setVisibility(View.INVISIBLE);
			}
			LogUtil.d(TAG, "trigger,no spiritRunners,hide spiritView");
		}
	}
}
