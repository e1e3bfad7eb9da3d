/*
 * Plays 16-bit PCM through one static AudioTrack in streaming mode. initAudioChannel must run
 * first to size the buffer and create the track; play, write, pause, stop, flush and release then
 * act on that track. write limits each call to the room left in a window of frames by comparing
 * framesWritten with the track's playback head, and isUnderflow makes the same comparison. On SDK
 * 19 and above, writes go through queueWrite, which copies the samples and hands them to a new
 * thread, with only one write pending at a time through pendingSamples and pendingLength.
 */
package com.braletec.android.rmengineport.avengine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.braletec.android.richmedia.AppConfig;

public class AudioChannel {

	private static AudioTrack audioTrack;
	private static int bufferSize;
	private static int framesPerBuffer;
	private static int channelCount;
	private static int sampleRate;
	private static int framesWritten;
	public static volatile short[] pendingSamples;
	public static volatile Integer pendingLength = 0;

	public static boolean initAudioChannel(int samplingRate, int channelNumber) {
		sampleRate = samplingRate;
		channelCount = channelNumber;
		int channelAudioFormat;
		if (1 == channelCount) {
			channelAudioFormat = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		} else {
			channelAudioFormat = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		}
		// This is 512 ms of frames: 44100 Hz gives 22579 frames, and stereo at 4 bytes per frame
		// gives a buffer of 90316 bytes.
		framesPerBuffer = ((sampleRate * 512) / 1000);
		int frameSize = channelCount * 2;
		bufferSize = framesPerBuffer * frameSize;

		int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
				channelAudioFormat, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is raised to the platform minimum only when getMinBufferSize returned a valid
		// size, and framesPerBuffer is recomputed so that write's window matches the larger
		// buffer.
		if ((AudioTrack.ERROR_BAD_VALUE != minBufferSize)
				&& (AudioTrack.ERROR != minBufferSize)
				&& (bufferSize < minBufferSize)) {
			bufferSize = minBufferSize;
			framesPerBuffer = bufferSize / frameSize;
		}

		// create the audio track object
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				channelAudioFormat, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
				AudioTrack.MODE_STREAM);

		try {
			// setVolume is looked up by reflection on SDK 21 and above and setStereoVolume below
			// that; a failure of either is swallowed.
			if (AppConfig.sdkVersion >= 21) {
			    Class
			    .forName("android.media.AudioTrack")
			    .getMethod("setVolume", new Class[] {float.class} )
			    .invoke(audioTrack, new Object[] {1.0f} );		  
			}
			else {
			    Class
			    .forName("android.media.AudioTrack")
			    .getMethod("setStereoVolume", new Class[] {float.class, float.class})
			    .invoke(audioTrack, new Object[] {1.0f, 1.0f});
			}			
		} catch (Exception e) {
			// keep default volume otherwise
		}

		framesWritten = 0;
		// The result is true only if the track reached the initialized state, and the track is
		// kept even when it did not.
		return AudioTrack.STATE_INITIALIZED == audioTrack.getState();
	}

	public static boolean isUnderflow() {
		int lastFramePosition = audioTrack.getPlaybackHeadPosition();
		// This is true once the playback head has reached every frame counted by write, so nothing
		// queued is left to play.
		boolean underflow = (framesWritten <= lastFramePosition);
		return underflow;
	}

	public static void setVolume(int volume) {
		AudioManager myAudioManager = AppConfig.audioManager;
		int maxVolume = AppConfig.maxVolume;
		// Maps a 0 to 10 scale onto the stream's range with integer division: volume 5 with a
		// maximum of 15 gives 75 / 10 = 7.
		int pendingVolume = (volume * maxVolume) / 10;
		myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, pendingVolume, 0);
	}

	public static int queueWrite(short[] audioData, int offsetInShorts, final int sizeInShorts) {
		// While an earlier write is still pending on its thread, this call accepts nothing; the
		// caller sees 0, and write leaves framesWritten unchanged.
		if (pendingLength != 0) {
			return 0;
		}
		pendingLength = sizeInShorts;
		// The samples are copied so the caller may reuse its array once this returns.
		pendingSamples = new short[sizeInShorts];
		System.arraycopy(audioData,offsetInShorts,pendingSamples, 0, pendingLength);
		// write the copied samples on a separate thread
		Thread audioWriteThread = new Thread(new Runnable() {
			@Override
			public void run() {
				audioTrack.write(pendingSamples,0,pendingLength);
				pendingSamples = null;
				// The length is cleared only after the blocking write finishes, and that is what
				// lets the next queueWrite through.
				pendingLength = 0;
			}
		});
		audioWriteThread.start();
		return sizeInShorts;
	}

	public static int write(short[] audioData, int offsetInShorts,
			int sizeInShorts) {
		int writtenSizeInShorts;

		int threshold = framesPerBuffer;
		if (AppConfig.sdkVersion >= 19) {
			threshold = framesPerBuffer * 2;
		}
		int frames = (sizeInShorts / channelCount);
		// margin is the window minus the frames still in flight: a window of 44100 with 30000
		// frames written and the head at 10000 leaves 24100.
		int margin = threshold - (framesWritten - audioTrack.getPlaybackHeadPosition());
		if (margin < frames) {
			frames = margin;
		}
		// The request is rounded down to whole frames, so a trailing partial frame is not written.
		sizeInShorts = frames * channelCount;
		if (sizeInShorts != 0) {
			if (AppConfig.sdkVersion >= 19) {
				writtenSizeInShorts = queueWrite(audioData,offsetInShorts,sizeInShorts);
			}
			else {
				writtenSizeInShorts = audioTrack.write(audioData,offsetInShorts,sizeInShorts);
			}
			if (writtenSizeInShorts > 0) {
				framesWritten += frames;
			}
			return writtenSizeInShorts;
		} else {
			return sizeInShorts;
		}
	}

	public static void pause() {
		audioTrack.pause();
	}

	public static void stop() {
		audioTrack.stop();
		// The count is reset so that later write and isUnderflow comparisons line up with a
		// restarted playback head.
		framesWritten = 0;
	}

	public static int getPlaybackHeadPosition() {
		return audioTrack.getPlaybackHeadPosition();
	}

	public static void flush() {
		audioTrack.flush();
		framesWritten = 0;
	}

	public static void release() {
		audioTrack.release();
	}

	public static void play() {
		audioTrack.play();
	}

}
