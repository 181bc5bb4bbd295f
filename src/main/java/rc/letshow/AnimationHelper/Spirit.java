/*
 * A sprite that draws a bitmap moving in a straight line from one point to another, scaled to a
 * target size. Callers set the bitmap and call translate() before start(), which reads the bitmap
 * size. Each onCalcFrame(elapsed, rect) call then advances the matrix and widens rect, and
 * onRender draws with that matrix.
 */
package rc.letshow.AnimationHelper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

public class Spirit {
	
	public static final String TAG = "Spirit";
	
	public Spirit() {
		_Paint.setAntiAlias(true);
		_Paint.setFilterBitmap(true);
		reset();
	}
	
	public void reset() {
		_width = 0;
		_height = 0;
		
		_delay = 0;
		_durationTotal = 1000;
	}
	
	public void setDuration(int duration) {
		_durationTotal = duration;
	}
	
	public void setDuration(int duration, int delay) {
		_durationTotal = duration;
		_delay = delay;
	}
	
	/**
	 * @param ptSrc 原始位置
	 * @param ptDst 目标位置
	 */
	public void translate(PointF ptSrc, PointF ptDst) {
		_ptSrc = new PointF(ptSrc.x, ptSrc.y);
		_ptDst = new PointF(ptDst.x, ptDst.y);
		
		_xOffset = _ptDst.x - _ptSrc.x;
		_yOffset = _ptDst.y - _ptSrc.y;
	}
	
	public void setBitmap(Bitmap bitmap) {	
		_bitmap = bitmap;
	}	
	
	public void setSize(int w, int h) {
		_width = w;
		_height = h;
	}
	
	public void start() {
		_mxCur.reset();
		
		int h = _bitmap.getHeight();
		int w = _bitmap.getWidth();
		
		_finished = false;
		_durationCur = 0;
		
		_xScale = 1.0f;
		_yScale = 1.0f;
		// A size of 0 or less keeps the bitmap's own size at scale 1, and start writes that size
		// into _width and _height.
		if ( 0 < _width ) {
			_xScale = _width / (float)w;
		} else {
			_width = w;
		}
		
		if ( 0 < _height ) {
			_yScale = _height / (float)h;
		} else {
			_height = h;
		}
	}
	
	public boolean onCalcFrame(int elapsed, Rect rectUpdate) {
		boolean bActive = true;
		
		if ( _finished ) {
			if ( 0 < _delay ) {
				_delay -= elapsed;
			} else {
				bActive = false;
			}
		} else {			
			// Example: a total of 1000 with steps of 400 gives fractions 0, 0.4, 0.8 and 1.0, the
			// last from the clamp. That frame sets _finished, and later calls count down _delay,
			// returning false once it is 0 or less.
			float f = _durationCur / (float)_durationTotal;
			
			float x = _ptSrc.x + _xOffset * f;
			float y = _ptSrc.y + _yOffset * f;
			
			_mxCur.setScale(_xScale, _yScale);
			_mxCur.postTranslate(x, y);
			
			if ( _durationCur == _durationTotal ) {
				_finished = true;
			}
			_durationCur += elapsed;
			if ( _durationCur > _durationTotal ) {
				_durationCur = _durationTotal;
			}
			
			// Grows the caller's rect to cover the sprite with a one-pixel margin; it only expands
			// and never shrinks.
			if ( rectUpdate.left > x ) {
				rectUpdate.left = (int)(x - 1);
			}
			
			if ( rectUpdate.top > y ) {
				rectUpdate.top = (int)(y - 1);
			}
			
			if ( rectUpdate.right < ( x + (float)_width ) ) {
				rectUpdate.right = (int)(x + _width + 1);
			}
			
			if ( rectUpdate.bottom < ( y + (float)_height ) ) {
				rectUpdate.bottom = (int)(y + _height + 1);
			}
		}
		
		return bActive;
	}
	
	public void onRender(Canvas canvas) {
		canvas.drawBitmap(_bitmap, _mxCur, _Paint);
	}
	
	private Paint _Paint = new Paint();
	
	//Source bitmap
	private Bitmap _bitmap;
	
	//Source point
	private PointF _ptSrc;
	
	//Destination point
	private PointF _ptDst;
	
	//target drawing size
	private int _width, _height;
	
	//Duration
	private int _durationTotal;
	private int _durationCur;
	
	private boolean _finished;
	private Matrix _mxCur = new Matrix();
	
	private float _xOffset, _yOffset;
	private float _xScale, _yScale;
	private float _alpha;
	
	private int _delay;
}
