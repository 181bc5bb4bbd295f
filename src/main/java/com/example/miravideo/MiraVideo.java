package com.example.miravideo;

import android.net.Uri;

/**
 * A view that plays one live stream with a MiraPlayer. Listeners are called on the thread that
 * built the view.
 */
public interface MiraVideo {
	
	void setOnCompletionListener(MiraPlayer.OnCompletionListener listener);
	void setOnErrorListener(MiraPlayer.OnErrorListaner listaner);
	void setOnInfoListener(MiraPlayer.OnInfoListener listener);
	void setOnPreparedListener(MiraPlayer.OnPreparedListener listener);
	void setOnBufferingUpdateListener(MiraPlayer.OnBufferingUpdateListener listener);
	void setOnNetSpeedUpdateListener(MiraPlayer.OnNetSpeedUpdateListener listener);
	
	int getBufferPercentage();
	boolean isPlaying();
	
	void setVideoPath(String path, String stream, String token);
	void setVideoURI(Uri uri, String stream, String token);
	
	void enableAudio(boolean enable);
	void start();
	void close();
}
