/*
 * Defines the player contract that DefaultMiraVideo drives: callback interfaces, error codes, and
 * setup and lifecycle calls. A caller registers listeners, then calls setDataSource, setDisplay
 * and prepareAsync. start, the size getters and enableAudio act on the prepared player.
 * gotoBackground and gotoForeground detach the display and reattach a new Surface.
 */
package com.example.miravideo;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Map;

public interface MiraPlayer {
	
	interface OnPreparedListener {
		void onPrepared(MiraPlayer mediaPlayer);
	}
	
	interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MiraPlayer mp, int width, int height);
	}
	
	interface OnCompletionListener {
		void onCompletion(MiraPlayer mediaPlayer);
	}
	
	interface OnErrorListaner {
		/**
		 * The boolean result reports whether the error was handled; DefaultMiraVideo's listener
		 * returns true.
		 */
		boolean onError(MiraPlayer mediaPlayer, int what, int extra);
	}
	
	interface OnInfoListener {
		boolean onInfo(MiraPlayer mediaPlayer, int what, int extra);
	}
	
	interface OnBufferingUpdateListener {
		void onBufferingUpdate(MiraPlayer mediaPlayer, int percent);
	}
	
	interface OnNetSpeedUpdateListener {
		/**
		 * The speed is in kilobits per second, as parsed from the stream's net speed events.
		 */
		void onNetSpeedUpdate(MiraPlayer mediaPlayer, int netSpeedInKbs);
	}
	
	final static int MEDIA_ERROR_UNKNOWN = 1;
	final static int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 1;
	
	void setOnPreparedListener(OnPreparedListener listener);
	void setOnVideoSizeChangeListener(OnVideoSizeChangedListener listener);
	void setOnCompletionListener(OnCompletionListener listener);
	void setOnErrorListener(OnErrorListaner listaner);
	void setOnInfoListener(OnInfoListener listener);
	void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
	void setOnNetSpeedUpdateListener(OnNetSpeedUpdateListener listener);
	
	void setDataSource(Context context, Uri uri, Map<String, String> headers, String stram, String token);
	void setDisplay(SurfaceHolder surfaceHolder);
	void setSurface(Surface surface);
	void prepareAsync();
	
	boolean isPlaying();
	int getVideoWidth();
	int getVideoHeigth();
	void reset();
	void release();
	/**
	 * gotoBackground runs when the surface is destroyed, and gotoForeground receives the recreated
	 * Surface.
	 */
	void gotoBackground();
	void gotoForeground(Surface surface);
	
	void start();
	void enableAudio(boolean enable);
}
