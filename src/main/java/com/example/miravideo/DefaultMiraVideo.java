/*
 * A RelativeLayout that inflates a MySurfaceView and owns one DefaultMiraPlayer, opening a fresh
 * player when a URI is set or the surface is created. The player's callbacks go to internal
 * listeners, which update currentState_ and post messages to handler_. handler_ then calls the
 * caller's listeners on the thread that built the view. currentState_ is set to 1 just before
 * prepareAsync, 2 on prepare, 3 on start, 5 on completion, 6 when the surface is destroyed and -1
 * on error. targetState_ records a start() request so that onPrepared can start playback on its
 * own.
 */
package com.example.miravideo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Map;

public class DefaultMiraVideo extends RelativeLayout implements MiraVideo{

	

	public static final String TAG = "DefaultMiraVideo";
	
	String stramName_;
    String token_;
    int  currentState_ = 0;
    /**
     * Set to 3 by start() even before the player is ready; release(false) keeps it across a
     * reopen, so the request survives.
     */
    int targetState_ = 0;
	
    MiraPlayer miraPlayer_;
    Uri uri_;
    Map<String, String> uriHeaders_;
    int videoWidth_;
    int videoHeight_;
    int surfaceWidth_;
    int surfaceHeigth_;
	MySurfaceView surfaceView_;
	Context context_;
	
	int currentBufferPercentage_;
	MiraPlayer.OnCompletionListener onCompletionListener_;
	MiraPlayer.OnErrorListaner onErrorListaner_;
	MiraPlayer.OnInfoListener onInfoListener_;
	MiraPlayer.OnPreparedListener onPreparedListener_;
	MiraPlayer.OnBufferingUpdateListener onBufferingUpdateListener_;
	MiraPlayer.OnNetSpeedUpdateListener onNetSpeedUpdateListener_;
	
	SurfaceHolder.Callback surfaceHolderCallback_ = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			gotoBackground();
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// State 6 is set only by gotoBackground when the surface was destroyed, so a recreated
			// surface reattaches the existing player; otherwise a new player is opened, which also
			// covers a URI given before the surface existed.
			if ( currentState_ == 6 ) {
				recoverVideo();
			} else {
				openVideo();
			}
		}
		
		@Override
		public void surfaceChanged( SurfaceHolder holder, int format, int w, int h ) {
		}
	};
	
	public DefaultMiraVideo(Context context) {
		super(context);
		context_ = context;
		initVideoView();
	}
	
	public DefaultMiraVideo(Context context, AttributeSet attrs) {
		super(context, attrs);
		context_ = context;
		initVideoView();		
	}

	public DefaultMiraVideo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		context_ = context;
		initVideoView();		
	}
	
	void gotoBackground() {
		currentState_ = 6;
		if ( miraPlayer_ != null ) {
			miraPlayer_.gotoBackground();
		}
	}
	
	void initVideoView() {
	
		View view =  LayoutInflater.from(context_).inflate(R.layout.mira_video, this);
		 
		surfaceView_ = (MySurfaceView)view.findViewById(R.id.mira_video_surface);


		// The no-argument Handler binds to the Looper of the constructing thread, and every caller
		// listener is invoked from here.
		handler_ = new Handler() {

			@Override
			public void handleMessage(Message message) {
				
				switch (message.what) {
				case ON_ERROR_LISTENER_MSG:
					if ( onErrorListaner_ != null ) {
						// The obj for error messages is always a Pair of (what, extra) built by
						// errorListaner_ or openVideo.
						Pair<Integer, Integer> err = (Pair<Integer, Integer>)message.obj;
						onErrorListaner_.onError(miraPlayer_, err.first, err.second);
					}
					
					break;
				case ON_COMPLETION_LISTENER_MSG:
					if ( onCompletionListener_ != null ) {
						onCompletionListener_.onCompletion(miraPlayer_);
					}
					break;
				case ON_PREPARED_LISTENER_MSG:
		            if ( onPreparedListener_ != null)
		            {
		            	onPreparedListener_.onPrepared(miraPlayer_);
		            }
					break;
				case ON_VIDEO_BUFFER_UPDATE_LISTENER_MSG:
					if ( onBufferingUpdateListener_ != null ) {
						Integer percent = (Integer)message.obj;
						onBufferingUpdateListener_.onBufferingUpdate(miraPlayer_, percent);
					}
					break;
				case ON_VIDEO_SIZE_CHANGE_LISTENER_MSG: {
					Pair<Integer, Integer> size = (Pair<Integer, Integer>) message.obj;
					// A zero width or height is ignored; otherwise the surface buffer is fixed to
					// the video size and layout is redone.
					if (size.first != 0 && size.second != 0) {
						surfaceView_.getHolder().setFixedSize(size.first,
								size.second);
						requestLayout();
					}
				}
					break;
				case ON_VIDEO_NET_SPEED_LISTENER_MSG:
					if ( onNetSpeedUpdateListener_ != null ) {
						final Integer speedKbs = (Integer)message.obj;
						onNetSpeedUpdateListener_.onNetSpeedUpdate(miraPlayer_, speedKbs);
					}
					
					break;
				default:
					break;
				}
			}
			
		};

		videoWidth_ = 0;
		videoHeight_ = 0;
		
		surfaceView_.getHolder().addCallback(surfaceHolderCallback_);
		surfaceView_.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		
		currentState_ = 0;
		targetState_ = 0;
	}
	
	@Override
	public void setOnCompletionListener(MiraPlayer.OnCompletionListener onCompletionListener) {
		onCompletionListener_ = onCompletionListener;
	}

	@Override
	public void setOnErrorListener(MiraPlayer.OnErrorListaner onErrorListaner) {
		onErrorListaner_ = onErrorListaner;
	}

	@Override
	public void setOnInfoListener(MiraPlayer.OnInfoListener onInfoListener) {
		onInfoListener_ = onInfoListener;
	}

	@Override
	public void setOnPreparedListener(MiraPlayer.OnPreparedListener onPreparedListener) {
		onPreparedListener_ = onPreparedListener;
	}

	@Override
	public void setOnBufferingUpdateListener(MiraPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
		onBufferingUpdateListener_ = onBufferingUpdateListener;
	}
	
	@Override
	public void setOnNetSpeedUpdateListener(MiraPlayer.OnNetSpeedUpdateListener onNetSpeedUpdateListener) {
		onNetSpeedUpdateListener_ = onNetSpeedUpdateListener;
	}

	@Override
	public int getBufferPercentage() {
		// The percentage is the last value from bufferingUpdateListener_, which DefaultMiraPlayer
		// only ever sends as 0 or 100.
		return miraPlayer_ != null ? currentBufferPercentage_ : 0;
	}

	@Override
	public boolean isPlaying() {
		return miraPlayer_ != null && isInPlaybackState() && miraPlayer_.isPlaying();
	}

	@Override
	public void setVideoPath(String string, String stream, String token) {
		setVideoURI(Uri.parse(string), stream, token);		
	}

	@Override
	public void setVideoURI(Uri uri, String stream, String token) {
		stramName_ = stream;
		token_ = token;
		// This path always passes null headers.
		setVideoURI(uri, null);
	}

	@Override
	public void enableAudio(boolean enable) {
		if (miraPlayer_ != null)
			miraPlayer_.enableAudio(enable);
	}
	
	void setVideoURI(Uri uri, Map<String, String> headers) {
		uri_ = uri;
		uriHeaders_ = headers;
		openVideo();
		requestLayout();
		invalidate();
	}
	
	MiraPlayer getMiraPlayer() {
		return miraPlayer_;
	}
	
	void recoverVideo() {
		// Without a player, a full open runs; otherwise the holder's current Surface is handed to
		// the existing player.
		if ( miraPlayer_ == null )
			openVideo();
		else 
			miraPlayer_.gotoForeground(surfaceView_.getHolder().getSurface());
	}

	void openVideo() {
		
		// Without a URI there is nothing to open; surfaceCreated calls this again once a surface
		// exists.
		if (uri_ == null || surfaceView_.getHolder() == null ) {
			return;
		}
		
		// The broadcast asks a music app to pause before this view starts its own audio.
		Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        context_.sendBroadcast(i);
        
        // Passing false keeps targetState_, so a start() made before a reopen still takes effect
        // after the next onPrepared.
        release(false);
        try 
        {
        	miraPlayer_ = new DefaultMiraPlayer();
			surfaceView_ = (MySurfaceView)findViewById(R.id.mira_video_surface);
			surfaceView_.SetMiraVideo( miraPlayer_ );
			
			miraPlayer_.setOnPreparedListener(preparedListener_);
			miraPlayer_.setOnVideoSizeChangeListener(videoSizeChangedListener_);
			miraPlayer_.setOnCompletionListener(completionListener_);
			miraPlayer_.setOnErrorListener(errorListaner_);
			miraPlayer_.setOnInfoListener(infoListener_);
			miraPlayer_.setOnBufferingUpdateListener(bufferingUpdateListener_);
			// The speed wrapper is installed only if the caller's listener is already set; a
			// listener set later takes effect at the next openVideo.
			miraPlayer_.setOnNetSpeedUpdateListener(onNetSpeedUpdateListener_ == null ? null : netSpeedUpdateListener_);
			miraPlayer_.setDataSource(context_, uri_, uriHeaders_, stramName_, token_);
	        miraPlayer_.setDisplay(surfaceView_.getHolder());
			// State 1 keeps isInPlaybackState false until onPrepared, so an early start() is only
			// recorded.
			currentState_ = 1;
	        miraPlayer_.prepareAsync();
        } catch ( Exception exception) {
	        exception.printStackTrace();
	        currentState_ = -1;
	        targetState_ = -1;
	        // Any exception while setting up leaves both states at -1 and reports
	        // MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK with extra 0.
	        handler_.obtainMessage(ON_ERROR_LISTENER_MSG, new Pair<Integer, Integer>(MiraPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, 0)).sendToTarget();
        }
	}
	
	MiraPlayer.OnPreparedListener preparedListener_ = new MiraPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MiraPlayer mediaPlayer) {
			// Both branches start playback when targetState_ is 3; only a nonzero size also fixes
			// the surface buffer, e.g. 640x360 fixes it to 640x360.
			currentState_ = 2;
			handler_.obtainMessage(ON_PREPARED_LISTENER_MSG).sendToTarget();

			videoWidth_ = miraPlayer_.getVideoWidth();
			videoHeight_ = miraPlayer_.getVideoHeigth();
			if ( videoWidth_ == 0 || videoHeight_ == 0 )  {
		        if (targetState_ == 3)
		        	start(); 
			} else {
				surfaceView_.getHolder().setFixedSize(videoWidth_, videoHeight_);
		        if (targetState_ == 3)
		        	start();
			}
		}
	};
	
	MiraPlayer.OnVideoSizeChangedListener videoSizeChangedListener_ = new MiraPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MiraPlayer mp,
				int width, int height) {
			handler_.obtainMessage(ON_VIDEO_SIZE_CHANGE_LISTENER_MSG, new Pair<Integer, Integer>(width, height)).sendToTarget();
			videoWidth_ = width;
			videoHeight_ = height;
		}
	};
	
	MiraPlayer.OnCompletionListener completionListener_ = new MiraPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MiraPlayer mp) {
			// Setting the target to 5 as well means a later prepare does not auto-start unless
			// start() is called again.
			currentState_ = 5;
			targetState_ = 5;
			handler_.obtainMessage(ON_COMPLETION_LISTENER_MSG).sendToTarget();
		}
	};
	
	MiraPlayer.OnErrorListaner errorListaner_ = new MiraPlayer.OnErrorListaner() {
		@Override
		public boolean onError(MiraPlayer mp, int what, int extra) {
			currentState_ = -1;
			targetState_ = -1;
			handler_.obtainMessage(ON_ERROR_LISTENER_MSG, new Pair<Integer, Integer>(what, extra)).sendToTarget();
			// Returning true tells the player that the error was taken; DefaultMiraPlayer does not
			// read the result.
			return true;
		}
	};
	
	MiraPlayer.OnInfoListener infoListener_ = new MiraPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MiraPlayer mp, int what, int extra) {
			return false;
		}
	};

	MiraPlayer.OnBufferingUpdateListener bufferingUpdateListener_ = new MiraPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MiraPlayer mp, int percent) {
			currentBufferPercentage_ = percent;
			handler_.obtainMessage(ON_VIDEO_BUFFER_UPDATE_LISTENER_MSG, percent).sendToTarget();
		}
	};
	
	MiraPlayer.OnNetSpeedUpdateListener netSpeedUpdateListener_ = new MiraPlayer.OnNetSpeedUpdateListener() {
		
		@Override
		public void onNetSpeedUpdate(MiraPlayer mp, int netSpeedInKbs) {
			handler_.obtainMessage(ON_VIDEO_NET_SPEED_LISTENER_MSG, netSpeedInKbs).sendToTarget();
		}
	};

	/**
	 * Does nothing without a player; otherwise it resets and releases the player, then puts the
	 * state back to 0.
	 */
	void release ( boolean clearTargetState ) {
		if (miraPlayer_ != null) {
            miraPlayer_.reset();
            miraPlayer_.release();
            miraPlayer_ = null;
            currentState_ = 0;
            if (clearTargetState)
            	targetState_ = 0;
		}
	}
	
	@Override
	public void start() {
        // Before prepare, only the target is recorded; onPrepared calls this again when
        // targetState_ is 3.
        if (isInPlaybackState()) {
        	miraPlayer_.start();
            currentState_ = 3;
        }
        targetState_ = 3;
	}
	
	boolean isInPlaybackState() {
		// True for states 2, 3, 5 and 6: any player past preparing that has not failed.
		return ( miraPlayer_ != null && 
				 currentState_ != -1 && 
				 currentState_ != 0 &&
				 currentState_ != 1 );
	}
	

	@Override
	public void close() {
		// Unlike the release inside openVideo, closing also drops a pending start request.
		release(true);
	}
	
	Handler handler_;
	/**
	 * Each code selects one case in handler_; the obj carries a Pair or an Integer as that case
	 * expects.
	 */
	final static int ON_ERROR_LISTENER_MSG = 0;
	final static int ON_COMPLETION_LISTENER_MSG = 1;
	final static int ON_PREPARED_LISTENER_MSG = 2;
	final static int ON_INFO_LISTENER_MSG = 3;
	final static int ON_VIDEO_SIZE_CHANGE_LISTENER_MSG = 4;
	final static int ON_VIDEO_BUFFER_UPDATE_LISTENER_MSG = 5;
	final static int ON_VIDEO_NET_SPEED_LISTENER_MSG = 6;
}
