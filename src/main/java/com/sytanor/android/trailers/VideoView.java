/*
 * Wraps a MediaPlayer inside a SurfaceView and keeps its lifecycle in a MediaPlayerState field,
 * which the public operations check before they touch the player. The surface callback drives that
 * lifecycle: creating the surface builds a fresh player and loads any stored URI, and destroying
 * it releases the player. Requests that arrive before the player can act, from playVideo or
 * seekToPosition, are recorded in autoplay and autoSeekToPosition. onPrepared and onSeekComplete
 * replay those requests later. State changes, buffering progress and buffering start or end go to
 * a single optional VideoViewListener, and onMeasure fits the view to the video's aspect ratio
 * once onVideoSizeChanged has reported the size.
 */
package com.sytanor.android.trailers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sytanor.android.common.logging.Log;

import java.io.IOException;
import java.util.Arrays;

public class VideoView extends SurfaceView implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {
	
	/**
	 * onStateChanged fires only when setState sees a state different from the current one; the
	 * buffering callbacks come from the player's info and buffering-update events.
	 */
	public interface VideoViewListener {
		void onStateChanged(MediaPlayerState newState);
		void onBufferingUpdate(int progressPercents);
		void onBufferingStart();
		void onBufferingEnd();
	}
	
	protected static final String LOG_TAG = "VideoView";
	
	/**
	 * Starts as RELEASED because no player exists until the surface is created; every state check
	 * compares against this field, so it has to follow each call made on mediaPlayer.
	 */
	private MediaPlayerState state = MediaPlayerState.RELEASED;
	private Uri videoUri;
	
	private boolean dataSourceSet;
	/**
	 * Set when playback is requested but the player cannot start yet; onPrepared clears it when no
	 * seek is pending, otherwise onSeekComplete clears it after starting.
	 */
	private boolean autoplay;
	
	/**
	 * A value of -1 means no pending seek; playVideo stores its argument here even when it is -1,
	 * which drops a seek stored earlier.
	 */
	private int autoSeekToPosition = -1;
	private MediaPlayer mediaPlayer;
	private VideoViewListener listener;

	/**
	 * Natural video size from onVideoSizeChanged; while either value is 0, onMeasure keeps the
	 * default sizes.
	 */
	private int videoWidth;
	private int videoHeight;

	
	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initView();
    }

    public VideoView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    	initView();
    }

    public VideoView(Context context) {
        super(context);
        initView();
    }
	
	private void initView() {
        getHolder().addCallback(mSHCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
	}

	/**
	 * The player can only be bound to a display once the surface exists, so it is built here and
	 * processAutoInit then loads a URI set earlier; after surfaceDestroyed releases it, the next
	 * surfaceCreated starts again from IDLE and replays any stored autoplay or seek.
	 */
	SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback()
    {
        public void surfaceChanged(SurfaceHolder holder, int format,
        		int w, int h)
        {
        }

        public void surfaceCreated(SurfaceHolder holder)
        {
        	createMediaPlayer(holder);
        	processAutoInit();
        } 

        public void surfaceDestroyed(SurfaceHolder holder)
        {
        	release();
        }
    };
    
    /**
     * This view is registered as the player's listener for each event it handles; the state
     * becomes IDLE only after all setup succeeded, while an IllegalArgumentException leaves it in
     * ERROR.
     */
    private void createMediaPlayer(SurfaceHolder holder) {
    	try
    	{
    		mediaPlayer = new MediaPlayer();
    		mediaPlayer.setOnVideoSizeChangedListener(this);
    		mediaPlayer.setOnCompletionListener(this);
    		mediaPlayer.setOnErrorListener(this);
    		mediaPlayer.setOnBufferingUpdateListener(this);
    		mediaPlayer.setOnSeekCompleteListener(this);
    		// Buffering start and end are passed to the listener and every other info code is only
    		// logged; returning true marks the info as handled.
    		mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
    				switch(what) {
    					case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
    						Log.w(LOG_TAG, "MEDIA_INFO_BAD_INTERLEAVING");
    						break;
    					case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
    						Log.w(LOG_TAG, "MEDIA_INFO_METADATA_UPDATE");
    						break;
    					case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
    						Log.w(LOG_TAG, "MEDIA_INFO_NOT_SEEKABLE");
    						break;
    					case MediaPlayer.MEDIA_INFO_UNKNOWN:
    						Log.w(LOG_TAG, "MEDIA_INFO_UNKNOWN");
    						break;
    					case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
    						Log.w(LOG_TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
    						break;
    					
    					case MediaPlayer.MEDIA_INFO_BUFFERING_START:
    						if(listener != null) {
    							listener.onBufferingStart();
    						}
    						break;
    					case MediaPlayer.MEDIA_INFO_BUFFERING_END:
    						if(listener != null) {
    							listener.onBufferingEnd();
    						}
    						break;
    						
    					default:
    						Log.w(LOG_TAG, "UNKNOWN WARNING: " + what);
    				}
    				return true;
				}
			});
    		mediaPlayer.setDisplay(holder);
		    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		    mediaPlayer.setScreenOnWhilePlaying(true);
		    mediaPlayer.setOnPreparedListener(this);
    	} catch (java.lang.IllegalArgumentException e) {
    		setState(MediaPlayerState.ERROR);
    		return;
    	}
    	
    	setState(MediaPlayerState.IDLE);
    }


	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		this.videoWidth = width;
		this.videoHeight = height;
		requestLayout();
	}
	
	/**
	 * Fits the video inside the offered space while keeping its aspect ratio, dividing both sides
	 * by the larger overflow ratio; e.g. a 1280x720 video in 640x640 gives ratios 2.0 and 1.125,
	 * so the width ratio wins and the result is 640x360.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		double vWithOverflow = (double)videoWidth / (double)width;
		double vHeightOverflow = (double)videoHeight / (double)height;
		if(videoWidth > 0 && videoHeight > 0) {
			if (vWithOverflow > vHeightOverflow ) {
			    height = (int) (videoHeight / vWithOverflow);
			    width = (int) (videoWidth / vWithOverflow);
			} else {
			    height = (int) (videoHeight / vHeightOverflow);
			    width = (int) (videoWidth / vHeightOverflow);
			}
		}
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Loads the stored URI only on a freshly IDLE player, then prepares only if a play request or
	 * a pending seek needs it; otherwise the player stays INITIALIZED until playVideo prepares it,
	 * and a failed load moves to ERROR without preparing.
	 */
	private void processAutoInit() {
		if(isInState(MediaPlayerState.IDLE) && videoUri != null) {
	    	try {
				setDataSource();
			} catch (IOException e) {
				setState(MediaPlayerState.ERROR);
				return;
			}
		}
		
    	if(isInState(MediaPlayerState.INITIALIZED) && (autoplay || autoSeekToPosition != -1)) {
    		prepareAsync();
    	}
	}
	
	/**
	 * Resets any existing player to IDLE, which drops the previous source; the new URI is loaded
	 * later by playVideo, seekToPosition or the next surfaceCreated, and the stored autoplay and
	 * seek values are kept.
	 */
	public void setVideo(Uri video) {
		this.videoUri = video;
		
		if(!isInState(MediaPlayerState.RELEASED)) {
			reset();
		}
	}
	
	public Uri getVideo() {
		return videoUri;
	}
	
	/**
	 * returns true if video is autoplaying OR is going to be autoplayed ASAP
	 */
	public boolean isVideoAutoplaying() {
		return isInState(MediaPlayerState.STARTED) || autoplay;
	}
	
	public void playVideo() {
		playVideo(-1);
	}
	
	/**
	 * Plays the video from given position (see desc on {@linkplain #seekToPosition(int)})
	 * 
	 * If error encountered - state changes to ERROR
	 * If no video source - warning message logged
	 */
	public void playVideo(int autoplayFromPosition) {
		if(videoUri == null) {
			Log.w(LOG_TAG, "playVideo ignored: property videoUri must be set");
		} else {
			autoSeekToPosition = autoplayFromPosition;
			// With no player, or while preparation runs, only the flag is set; onPrepared acts on
			// it.
			if(isInState(MediaPlayerState.RELEASED, MediaPlayerState.PREPARING)) {
				// defer autoplay till data is loaded
				autoplay = true;
			} else if(isInState(MediaPlayerState.STARTED, MediaPlayerState.PAUSED, MediaPlayerState.PREPARED, MediaPlayerState.PLAYBACK_COMPLETED)) {
				// start() moves the state to STARTED before seek runs, which is what lets seek's
				// state check pass when coming from PLAYBACK_COMPLETED.
				start();
				if(autoplayFromPosition != -1) {
					seek(autoplayFromPosition);
				}
			} else if (isInState(MediaPlayerState.STOPPED, MediaPlayerState.INITIALIZED)) {
				autoplay = true;
				prepareAsync();
			} else if(isInState(MediaPlayerState.IDLE)) {
				autoplay = true;
				processAutoInit();
			}
		}
	}
	
	/**
	 * Move the playback to desired position if possible.<br>
	 * <p>
	 * If video was not started yet, start-at-position is stored. type of handling depending on condition:
	 * <ul>
	 * <li>IDLE - data source is set and player prepared; playback moves to given position when prepared.</li>
	 * <li>RELEASED - start-at-position is applied once the player is prepared.</li>
	 * <li>other states - ignored.</li>
	 * </ul>
	 * 
	 * @param positionMillis position in milliseconds from beginning of video to move
	 */
	public void seekToPosition(int positionMillis) {
		if(isInState(MediaPlayerState.PREPARED, MediaPlayerState.STARTED, MediaPlayerState.PAUSED)) {
			seek(positionMillis);
		} else if(isInState(MediaPlayerState.IDLE)) {	
			// The position is stored before preparing so that onPrepared can seek to it; without
			// autoplay, playback then stays paused at that point.
			try {
				autoSeekToPosition = positionMillis;
				setDataSource();
				prepareAsync();
			} catch (IOException e) {
				setState(MediaPlayerState.ERROR);
			}

		} else if (isInState(MediaPlayerState.RELEASED)) {
			autoSeekToPosition = positionMillis;
		} 
	}
	
	/**
	 * getCurrentPosition returns -1 in states without prepared media, so seekBy(5000) while
	 * RELEASED stores 4999 as the start position.
	 */
	public void seekBy(int millis) {
		seekToPosition(getCurrentPosition() + millis);
	}
	
	public void pauseVideo() {
		pause();
	}
	
	/**
	 * Runs with or without a player and always ends in RELEASED; surfaceDestroyed calls it too.
	 */
	public void release() {
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		setState(MediaPlayerState.RELEASED);
	}
	
	/**
	 * Throws IllegalStateException outside PREPARED, STARTED and PAUSED before the player is
	 * called; completion arrives in onSeekComplete.
	 */
	public void seek(int msec) {
		ensureState(MediaPlayerState.PREPARED, MediaPlayerState.STARTED, MediaPlayerState.PAUSED);
		mediaPlayer.seekTo(msec);
	}
	
	public int getDuration() {
		return mediaPlayer == null ? -1 : mediaPlayer.getDuration();
	}
	
	/**
	 * Reads the position only in states where media is prepared, and returns -1 in all others.
	 */
	public int getCurrentPosition() {
		return isInState(MediaPlayerState.PAUSED, MediaPlayerState.STARTED, MediaPlayerState.PREPARED) ?
				mediaPlayer.getCurrentPosition() : -1;
	}

	/**
	 * MediaPlayer.reset returns the player to its idle state, which is why the state is set to
	 * IDLE; the check throws when no player exists.
	 */
	private void reset() {
		ensureNotInState(MediaPlayerState.RELEASED);
		mediaPlayer.reset();
		setState(MediaPlayerState.IDLE);
	}
	
	/**
	 * Allowed only from IDLE; on IOException the state stays IDLE and each caller sets ERROR
	 * itself.
	 */
	private void setDataSource() throws IOException {
		ensureState(MediaPlayerState.IDLE);
		mediaPlayer.setDataSource(getContext(), videoUri);
		setState(MediaPlayerState.INITIALIZED);
	}
	
	/**
	 * The state is set before the call so that onPrepared's check finds PREPARING and playVideo
	 * only defers while preparation runs.
	 */
	private void prepareAsync() {
		setState(MediaPlayerState.PREPARING);
		mediaPlayer.prepareAsync();
	}

	/**
	 * With autoplay and no pending seek it starts at once; with a pending seek it seeks and leaves
	 * autoplay set so onSeekComplete starts playback; without autoplay, a position above -1 is
	 * applied and playback stays PREPARED. autoSeekToPosition keeps its value after being applied.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		ensureState(MediaPlayerState.PREPARING);
		setState(MediaPlayerState.PREPARED);
		
		if(autoplay) {
			if(autoSeekToPosition == -1) {
				autoplay = false;
				start();
			} else {
				seek(autoSeekToPosition);
			}
		} else if(autoSeekToPosition > -1) {
			seek(autoSeekToPosition);
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		setState(MediaPlayerState.PLAYBACK_COMPLETED);
	}
	
	/**
	 * A stopped player has to go through prepareAsync again before it can play, which playVideo
	 * does.
	 */
	public void stop() {
		ensureState(MediaPlayerState.STARTED, MediaPlayerState.PAUSED);
		mediaPlayer.stop();
		setState(MediaPlayerState.STOPPED);
	}
	
	public void start() {
		ensureState(MediaPlayerState.STARTED, MediaPlayerState.PREPARED, MediaPlayerState.PAUSED, MediaPlayerState.PLAYBACK_COMPLETED);
		mediaPlayer.start();
		setState(MediaPlayerState.STARTED);
	}
	
	/**
	 * Does nothing unless playback is running.
	 */
	public void pause() {
		if(isInState(MediaPlayerState.STARTED)) {
			mediaPlayer.pause();
			setState(MediaPlayerState.PAUSED);
		}
	}
	
	private void ensureState(MediaPlayerState... expected) {
		if(!isInState(expected)) {
			throw new IllegalStateException("Unexpected state: " + state
					+ ", expected on of " + Arrays.asList(expected));
		}
	}
	
	private void ensureNotInState(MediaPlayerState... dontExpect) {
		if (isInState(dontExpect)) {
			throw new IllegalStateException("Forbidden state: " + state);
		}
	}
	
	/**
	 * True when the current state equals any argument; with no arguments it is false.
	 */
	private boolean isInState(MediaPlayerState... states) {
		boolean inState = false;
		for(MediaPlayerState rightState : states) {
			if(state == rightState) {
				inState = true;
				break;
			}
		}
		
		return inState;
	}

	private void setState(MediaPlayerState state) {
		if(state != this.state) {
			this.state = state;
			if(listener != null) {
				listener.onStateChanged(state);
			}
		}
	}
	
	public void setListener(VideoViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Completes the autoplay that onPrepared deferred behind a seek; any seek that finishes while
	 * autoplay is still set starts playback.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if(autoplay) {
			start();
			autoplay = false;
		}
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if(listener != null) {
			listener.onBufferingUpdate(percent);
		}
	}

	/**
	 * Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
	 * well.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		setState(MediaPlayerState.ERROR);
		return true;
	}

}
