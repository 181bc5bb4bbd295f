package com.example.miravideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface a MiraPlayer draws on. Once the player knows the video size, the view keeps that
 * aspect ratio inside the space it is given.
 */
public class MySurfaceView extends SurfaceView {
	
	MiraPlayer miraPlayer_;
	
	public MySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void SetMiraVideo(MiraPlayer player) {
		miraPlayer_ = player;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int videoWidth = miraPlayer_ != null ? miraPlayer_.getVideoWidth() : 0;
		int videoHeight = miraPlayer_ != null ? miraPlayer_.getVideoHeigth() : 0;
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		if ( videoWidth > 0 && videoHeight > 0 ) {
			if ( videoWidth * height > width * videoHeight ) {
				height = width * videoHeight / videoWidth;
			} else if ( videoWidth * height < width * videoHeight ) {
				width = height * videoWidth / videoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}
}
