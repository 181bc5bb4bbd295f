/*
 * Draws a translucent dark disc and over it an orange wedge that starts at twelve o'clock and
 * sweeps clockwise in proportion to progress over max; each setter invalidates so the pie redraws.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pie that fills clockwise from the top as progress goes from 0 to max.
 */
public class ProgressPieView extends View {
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mMax = 100;
    private int mProgress;

    public ProgressPieView(Context context) {
        super(context);
        init();
    }

    public ProgressPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressPieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mBackgroundPaint.setColor(0x88000000);
        mProgressPaint.setColor(0xFFFF8A00);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The pie fills the largest square centred in the view, e.g. a 100×60 view gives a
        // 60-pixel square at left 20, top 0.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        mOval.set(left, top, left + size, top + size);
        canvas.drawOval(mOval, mBackgroundPaint);
        if (mMax > 0) {
            // The sweep is 360 × progress ÷ max in float, so progress 25 of max 100 sweeps 90°, to
            // three o'clock; useCenter true makes it a wedge rather than an arc. With max 0 or
            // less only the disc is drawn.
            canvas.drawArc(mOval, -90f, 360f * mProgress / mMax, true, mProgressPaint);
        }
    }
}
