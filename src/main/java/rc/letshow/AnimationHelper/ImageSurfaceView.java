/*
 * A transparent SurfaceView drawn above its window. It joins SurfaceRenderThread's list while its
 * surface exists and leaves it when the surface is destroyed. render() is the frame entry point:
 * it clears the surface and hands the canvas to render(Canvas), which subclasses override; the
 * default draws a red circle and text.
 */
package rc.letshow.AnimationHelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ImageSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public static final String TAG = "ImageSurfaceView";

	public ImageSurfaceView(Context context) {
		super(context);
		init(context);
	}

	public ImageSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected void init(Context context) {
		// Starts as destroyed so that render() draws nothing before surfaceCreated.
		_destroy = true;
		_surfaceHolder = getHolder();
		_surfaceHolder.addCallback(this);
		_surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		
		//代表是否把surface放到窗口的最上层
		this.setZOrderOnTop(true);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		_destroy = false;

		SurfaceRenderThread.inst().addSurfaceView(this);
		
		Log.d(TAG, "getLayerType:" + this.getLayerType());
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		_destroy = true;

		SurfaceRenderThread.inst().removeSurfaceView(this);
	}

	public void render() {
		if (_destroy) {
			return;
		}

		Canvas canvas = _surfaceHolder.lockCanvas();
		try {
			if (null != canvas) {
				// Clears every pixel to transparent so the previous frame does not remain on the
				// translucent surface.
				canvas.drawColor(0, PorterDuff.Mode.CLEAR);
				
				render(canvas);
			} else {
				Log.e(TAG, "lockCanvas failed!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Posted in finally so the locked canvas is released even when drawing throws.
			if (canvas != null) {
				_surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	protected void render(Canvas canvas) {
		
			 String text = "abcdefg";
			 _Paint.setColor(Color.RED);
			 canvas.drawCircle(160, 120, 30, _Paint);
			 canvas.drawText(text,10,120, _Paint);

	}
	
	private Paint _Paint = new Paint();

	protected SurfaceHolder _surfaceHolder;
	protected boolean _destroy;
}
