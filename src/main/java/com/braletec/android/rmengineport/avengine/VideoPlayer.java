package com.braletec.android.rmengineport.avengine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.braletec.android.richmedia.VideoArea;
import com.braletec.android.richmedia.AppConfig;

import java.io.IOException;

/**
 * All state is static, so every VideoPlayer shares one MediaPlayer. MediaPlayer callbacks only
 * record state and queue events. run() delivers the queued events and carries out deferred actions
 * (display, prepare, volume, stop, pause, play).
 */
public class VideoPlayer 
 implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener,
			SurfaceHolder.Callback 
{
	// The android MediaPlayer used to play the video
	private static MediaPlayer mMediaPlayer = new MediaPlayer(); 
	// Volume level
	private static int mVolumeLevel = 5;
	// Volume mute flag
	private static boolean mMuted = false;
	// Video area activated flag
	private static boolean mVideoAreaReady = false;
	
	// Current media status, as stored to handle rapid states succession
	private static int mAVEngState = 0;
	
	// Handling surface ready state
	// Volume dirty state (update needed)
	private static boolean mVolumeDirty = true;
	// Video area render state (display needed)
	private static boolean mDisplayPending = false;
	// Media status (prepare needed)
	private static boolean mPreparePending = false;
	// Media play state (start needed)
	private static boolean mPlayPending = false;
	// Media stop state (stop needed)
	private static boolean mStopPending = false;
	// Media pause state (pause needed)
	private static boolean mPausePending = false;
	
	// Pending seek position, -1 when none
	private static int mPendingSeekPosition;
	// URL for opening
	private static String mUrl;
	// Current event queue targeted engine
	private static int mEngineId;
	private static boolean mIsStreaming;
	// Current video size
	private static int mVideoWidth = -1;
	/**
	 * Width and height stay -1 until the first size callback. getVideoSize() ignores them while
	 * mVideoSizeValid is false, and openURL clears that flag.
	 */
	private static int mVideoHeight = -1;
	private static boolean mVideoSizeValid = false;
	// Buffer update value
	private static int mBufferUpdateValue = 0;
	
	// Save state for activity suspend
	private static boolean mResumeOnRun = false;
	/**
	 * -1 means no saved position. allResume() tests for it.
	 */
	private static int mSuspendPlayPosition = -1;
	// Handle the fact that when pausing, we want to prevent some playing related states 
	// from dirtying when mediaplayer notify them, but ensuring everything is re-put in correct state
	// at resume.
	private static boolean mNoEventsDuringPause = false;
	
	// Surface is sure to be ready
	public static boolean mSurfaceReady = false;
	
	// Single listener instance
	private static VideoPlayer mInstance = null;
	
	// Events raised by MediaPlayer callbacks are queued as (message, option) pairs
	// and dispatched from run().
	private static int mEventCount = 0;
	/**
	 * The queue holds ints in pairs (message, option), so mEventCount counts ints, two per event.
	 */
	private static int mEventQueueCapacity = 8;
	private static int[] mEventQueue = new int[mEventQueueCapacity];
	// Lock object for event queue access
	private static Object mEventLock = new Object();
	
	

	// Initializes and inits video player
	private void initPlayer() 
	{
		// The listener instance is created lazily and shared with initVideoOutput(), so both
		// register the same object.
		if (mInstance == null)
			mInstance = new VideoPlayer();
		
		// Setup event notifications
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnErrorListener(mInstance);
		mMediaPlayer.setOnPreparedListener(mInstance);
		mMediaPlayer.setOnCompletionListener(mInstance);
		mMediaPlayer.setOnSeekCompleteListener(mInstance);
		mMediaPlayer.setOnBufferingUpdateListener(mInstance);
		mMediaPlayer.setOnVideoSizeChangedListener(mInstance);
		// Force self volume
		mMediaPlayer.setVolume(1.f, 1.f);
	}
	
	private void initVideoOutput() 
	{
		if (mInstance == null)
			mInstance = new VideoPlayer();
		
		// The surface callback is registered only when the video area finalizes. close() removes
		// it only under the same flag.
		mVideoAreaReady = VideoArea.finalizeVideoArea((byte) 2);
		if (mVideoAreaReady)
		{
			mSurfaceReady = true;
			AppConfig.surfaceHolder.addCallback(mInstance);
		}
	}
	
	// Enqueues an event to the pending queue of events.
	private static void enqueueEvent(int msg, int opt)
	{
		synchronized (mEventLock)
		{
			// Count and capacity always stay even, so growing by 8 always leaves room for the
			// pair. Example: count 8, capacity 8 grows to 16 and the 8 old ints are copied.
			if (mEventCount + 1 > mEventQueueCapacity)
			{
				mEventQueueCapacity += 8;
				int[] oldQueue = mEventQueue;
				mEventQueue = new int[mEventQueueCapacity];
				System.arraycopy(oldQueue, 0, mEventQueue, 0, mEventQueueCapacity-8);
			}
			mEventQueue[mEventCount++] = msg;
			mEventQueue[mEventCount++] = opt;
		}
	}
	
	private void recreatePlayer()
	{
		// Resetting mAVEngState to 0 makes the next openURL() run initPlayer(), which attaches the
		// listeners to the new MediaPlayer.
		mMediaPlayer.release();
		
		// Clear all variables that depend on that stream
		mResumeOnRun = false;
		mSuspendPlayPosition = -1;
		mNoEventsDuringPause = false;
		// Re-create media player
		mMediaPlayer = new MediaPlayer();
		
		mVolumeDirty = true;
		mAVEngState = 0;
		mState = 0;
		// Reports state 0 to the engine on the next run().
		enqueueEvent(0, 0);
	}

	// Get video frame size. Used for proper video frame overlay handling
	static public int[] getVideoSize() 
	{
		if (mVideoSizeValid)
		{
			int s[] = new int[2];
			s[0] = mVideoWidth;
			s[1] = mVideoHeight;
			return s;
		}
		return null;
	}
	
	// Update volume level
	private static void applyVolume()
	{
		// Muting sets the music stream volume to 0 and leaves mVolumeLevel untouched, so unmuting
		// restores the previous level.
		if (mMuted)
			AppConfig.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		else
			AppConfig.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeLevel, 0);
		mVolumeDirty = false;
	}
	
	// Restores the playback state saved by allSuspend()
	public void allResume() 
	{
		// Resume by replaying, by reopening paused at the saved position, or by silently reopening
		// a stopped stream.
		if (mResumeOnRun)
		{
			playAt(mSuspendPlayPosition);
			mResumeOnRun = false;
			mSuspendPlayPosition = -1;
		}
		else if (mSuspendPlayPosition != -1)
		{
			mPendingSeekPosition = mSuspendPlayPosition;
			mSuspendPlayPosition = -1;
			mPausePending = true;
			openURL(mUrl);
		}
		else if (mAVEngState == 5)
		{
			mNoEventsDuringPause = true;
			openURL(mUrl);
		}
	}
	
	// Saves the playback state so that allResume() can restore it, then stops the media
	public void allSuspend() 
	{
		// Only streaming media saves a position, either while playing or in the paused state 6.
		// Every other case just stops.
		if (mIsStreaming)
		{
			if (mAVEngState != 6)
			{
				if (mMediaPlayer.isPlaying())
				{
					mResumeOnRun = true;
					mSuspendPlayPosition = mMediaPlayer.getCurrentPosition();
					mNoEventsDuringPause = true;
				}
			}
			else 
			{
				mSuspendPlayPosition = mMediaPlayer.getCurrentPosition();
				mNoEventsDuringPause = true;
			}
		}
		
		stop();
	}
	
	// Closes video player
	public void close()
	{
		recreatePlayer();
		
		if (mVideoAreaReady)
		{
			AppConfig.surfaceHolder.removeCallback(mInstance);
			VideoArea.onVideoOutputStop((byte) 2);
		}
		
		mVideoAreaReady = false;
		mSurfaceReady = false;
	}
	
	public void construct(int engineId) 
	{
		// Save current event queue's destination engine
		mEngineId = engineId;
	}
	
	// Destroy video player and all associated objects (frame buffer)
	public void destroy()
	{
		// If the resource is allocated; after an error the state is 0 but the video output may
		// still be set up
		if (mAVEngState != 0 || mVideoAreaReady)
		{
			// Reset all player variables back to their default state
			close();
		}
		
		// Events still queued are dropped and never reach the engine.
		synchronized (mEventLock)
		{
			mEventCount = 0;
		}
	}
	
	// Get video current playing time
	public int getCurrentTime() 
	{
		try
		{
			// -2 means no valid time. 0 is returned for the stopped state 5.
			if (mMediaPlayer.isPlaying())
				return mMediaPlayer.getCurrentPosition();
			
			if (mAVEngState == 5)
				return 0;
			
			return -2;
		}
		catch (Exception e)
		{
			return -2; // invalid start time
		}
	}
	
	// Get the media duration
	public int getDuration() 
	{
		// There is no duration before prepareAsync() has been issued (states 0 and 1).
		if (mAVEngState == 0 || mAVEngState == 1)
			return -1;
		return mMediaPlayer.getDuration();
	}
	
	// Get buffer status as [capacity, buffered percent], or null for other level types
	public int[] getLevel(int type) 
	{
		// Type undefined
		if (type != 1)
			return null;
		// The first value is a fixed capacity of 100. The second is the last buffering percent.
		return new int[] {100, mBufferUpdateValue};
	}
	
	public String getMediaParamValue(String name) 
	{
		return null;
	}
	
	public int getState()
	{
		return mState;
	}
	
	// Get video frame size. Used for proper video frame overlay handling
	public int[] getVideoFrameSize() 
	{
		return getVideoSize();
	}
	
	// Dispatches mediaplayer buffer events
	public void onBufferingUpdate(MediaPlayer mp, int percent) 
	{
		mBufferUpdateValue = percent;
		// Buffering data that arrives while nothing plays is reported as state 4 unless a stop is
		// pending.
		if (!mStopPending)
			if (!mMediaPlayer.isPlaying()) 													// Media player is not playing BUT should be
			{
				mState = 4;
				enqueueEvent(0, 4);
			}
	}
	
	// Dispatches mediaplayer completion events
	public void onCompletion(MediaPlayer mp) 
	{
		// stop() then moves the state from 7 to 5.
		mAVEngState = 7;
		enqueueEvent(5, 0);
		stop();
	}
	
	// Dispatches mediaplayer error events
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		// State 8 makes stop() skip MediaPlayer.stop(). Returning true tells MediaPlayer the error
		// is handled, so OnCompletion is not called.
		mAVEngState = 8;
		enqueueEvent(1, 4);
		stop();
		
		recreatePlayer();
		
		return true; // we handle the error
	}
	
	// Dispatches mediaplayer prepared events
	public void onPrepared(MediaPlayer mp)
	{
		mAVEngState = 3;
		// Notify unless events are muted or a stop is pending
		if (!mNoEventsDuringPause && !mStopPending)
		{
			mState = 3;
			enqueueEvent(0, 3);
		}
		else
		{
			mNoEventsDuringPause = false;
		}
	}
	
	// Dispatches mediaplayer seek complete events
	public void onSeekComplete(MediaPlayer mp)
	{
		// Going back to state 3 lets run() call resumePlayback() again. mPendingSeekPosition is
		// now -1, so playback starts.
		mAVEngState = 3;
	}
	
	// Triggered when media video frame size changes
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		mVideoSizeValid = true;
		mVideoWidth = width;
		mVideoHeight = height;
	}
	
	public int openURL(String url) 
	{
		// Init player if needed
		if (mAVEngState == 0)
			initPlayer();
		
		// Init video output if needed
		if (!mVideoAreaReady)
			initVideoOutput();
		
		// Open the URL
		try 
		{
			mUrl = url;
			mIsStreaming = url.startsWith("rtsp://") || url.startsWith("http://");
			
			// MediaPlayer accepts setDataSource() only from the idle state, so reset() must come
			// first.
			mMediaPlayer.reset();
			// Reset video size state
			mVideoSizeValid = false;
			mBufferUpdateValue = 0;
			mMediaPlayer.setDataSource(url);
			
			mAVEngState = 1;
			// Notify opening unless events are muted
			if (!mNoEventsDuringPause)
			{
				mState = 1;
				enqueueEvent(0, 1);
			}
			
			// Set display if pending
			if (mVideoAreaReady)
				if (mSurfaceReady)
					mMediaPlayer.setDisplay(AppConfig.surfaceHolder);
				else
					mDisplayPending = true;
			
			// Set prepare pending if needed
			mPreparePending = true;
		} 
		catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
			// 9 is returned for every open failure.
			return 9; 
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return 9;
		} 
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			return 9;
		}

		return 0;
	}
	
	public int pause() 
	{
		// Clear any pending pause request
		mPausePending = false;
		
		// Can pause only once prepared or started
		if (mAVEngState == 3 || mAVEngState == 4)
		{
			// Any other state returns 6 and queues nothing.
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.pause();
			mState = 6;
			mAVEngState = 6;
			enqueueEvent(0, 6);
		}
		else
			return 6;
		
		return 0;
	}
	
	public int playAt(int time)
	{
		// -1 keeps whatever seek is already pending.
		if (time != -1) // time = -1 -> play from where we paused
		{
			mPendingSeekPosition = time;
		}

		// Can be played if playing STOPED stream, or paused
		if (mAVEngState == 5 ||
				mAVEngState == 0)
		{
			// Re-open and play
			openURL(mUrl);
		}
		else if (mAVEngState == 4 || 
				 mAVEngState == 6 || 
				 mAVEngState == 3)
		{
			resumePlayback();
			return 0;
		}
		// Reached after a reopen or while opening/preparing. run() starts playback once the state
		// reaches 3 or 6.
		mPlayPending = true;
		
		return 0;
	}
	
	private void resumePlayback()
	{
		// If specific position was not specified, assume we're resuming from start
		// and, if videoarea is ready, we wait for the surface to be played on it. If not, the video will simply not
		// be displayed afterwards if the surface does not seem to appear
		if (mPendingSeekPosition == -1)
		{
			// With a video area but no surface yet, start waits in run().
			if (!mVideoAreaReady || mSurfaceReady)
			{
				mMediaPlayer.start();
				mState = 5;
				mPlayPending = false;
			
				enqueueEvent(0, 5);
				mAVEngState = 4;
			}
			else
				mPlayPending = true;
		}
		else
		{
			// Seek first. onSeekComplete() resets the state to 3 and run() starts playback from
			// there.
			mMediaPlayer.seekTo(mPendingSeekPosition);
			mPendingSeekPosition = -1;
			mPlayPending = true;
		}
	}
	
	// Receive the actual thread loop
	public void run() 
	{
		try 
		{
			// Dequeue events
			synchronized (mEventLock)
			{
				// mEventCount >> 1 is the number of pairs.
				for (int i = 0; i < mEventCount >> 1; i++)
					AndroidAVEngine.onEvent(mEngineId, mEventQueue[i*2], mEventQueue[i*2+1]);
				mEventCount = 0;
			}
			
			// Set media play surface
			if (mDisplayPending && mSurfaceReady)
			{
				mMediaPlayer.setDisplay(AppConfig.surfaceHolder);
				mDisplayPending = false;
			}
			
			// Prepare media if pending
			if (mPreparePending && !mDisplayPending)
			{
				// Prepare only after the display is attached.
				mMediaPlayer.prepareAsync();
				mAVEngState = 2;
				mPreparePending = false;
				
				if (!mNoEventsDuringPause)
				{	
					mState = 2;
					enqueueEvent(0, 2);
				}
			}
			
			// Update volume if needed
			if (mVolumeDirty) 
				applyVolume();
			
			// Stop if pending
			if (mStopPending)
				stop();
			
			// Pause if pending
			if (mPausePending)
				if (mAVEngState == 3 || mAVEngState == 4)
					pause();
				// Clear pause request when media is already paused or stopped
				else if (mAVEngState == 6 ||
						 mAVEngState == 5)
					mPausePending = false;
			
			// Start if pending (wait for display ready if needed)
			if (mPlayPending && (!mVideoAreaReady || mSurfaceReady))
				if (mAVEngState == 6 || mAVEngState == 3)
					resumePlayback();
				// Clear play request when media is already started
				else if (mAVEngState == 4)
					mPlayPending = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void setAudioVolume(int level) 
	{
		// Level is on a 0..10 scale, using integer division. Example: level 5 with maxVolume 15
		// gives 75 / 10 = 7.
		mVolumeLevel = level * AppConfig.maxVolume / 10;
		mVolumeDirty = true;
	}
	
	public void setMute(boolean mute) 
	{
		mMuted = mute;
		mVolumeDirty = true;
	}
	
	public boolean setParamValue(String name, String value) 
	{
		return false;
	}
	
	public int setVideoOutputParams(int x, int y, int w, int h, int srcW, int srcH, int viewport)
	{
		VideoArea.onVideoDisplayUpdate((byte) 2, x, y, w, h, srcW, srcH, viewport);
		
		return 0;
	}
	
	public int stop()
	{
		// Can be stopped only it playing, buffering, paused or in error state
		if (mAVEngState == 2 || 
			mAVEngState == 1)
		{
			// Can't close/stop/etc. straight away as media is opening -> so we do stop as soon 
			// as we are notified the media is entirely opened
			mStopPending = true;
			return 0;
		} 
		else if (mAVEngState == 0)
		{
			return 0;
		}
		
		mStopPending = false;
		
		// After an error (state 8) MediaPlayer.stop() is not called.
		if (mAVEngState != 8)
			mMediaPlayer.stop();
		mAVEngState = 5;
		
		// Events may be silenced, but all pending flags below are still cleared.
		if (!mNoEventsDuringPause)
		{
			enqueueEvent(6, 0);
			mState = 1;
			enqueueEvent(0, 1);
		} 
		
		mDisplayPending = false;
		mPreparePending = false;
		mPlayPending = false;
		mPausePending = false;
		
		return 0;
	}
	
	
	
	/* ---------------------------------------- */
	/* SurfaceHolder callbacks						*/
	/* ---------------------------------------- */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
		mSurfaceReady = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Mark surface as ready
		mSurfaceReady = true;
		
		// If playing, restart playback at the current position so the new surface is used
		if (mVideoAreaReady && mMediaPlayer.isPlaying())
		{
			// Stop and replay at the same position so the new surface is used.
			int time = mMediaPlayer.getCurrentPosition();
			stop();
			playAt(time);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Mark surface as not ready
		mSurfaceReady = false;
	}


	// mState handles an internal representation of the state of the player.
	// It is useful to be able to keep an accurate copy of player state, since rm player declares mediaplayer
	// states at a time where the android system may not have actually updated within the same time granularity.
	// This, they are asynchronous by nature.
	private static int mState;

}
