package com.braderix.mira;

import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Plays the audio and video of an attached NetStream, the video onto a Surface or a
 * SurfaceHolder's surface.
 */
public abstract class Video {
	
	public static Video create() {
		return new InternalVideo();
	}
	
	public abstract void attachNetStream(NetStream stream);
	
	public abstract void setSurface(Surface surface);
	
	public abstract void setDisplay(SurfaceHolder holder);
	
	public abstract void enableAudio(boolean enable);
	
	public abstract void enableVideo(boolean enable);
	
	public abstract void dispose();
	
	public abstract int getVideoWidth();
	
	public abstract int getVideoHeight();
}
