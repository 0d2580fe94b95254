/*
 * Plays mono 16-bit PCM through a streaming AudioTrack and pulls each chunk from native code in
 * the track's periodic position callback. The constructor sizes the track buffer (at least 120 ms)
 * and the reusable chunk array. start creates the track, registers this object as its listener,
 * sets the notification period and primes the track with silence. stop detaches the listener
 * before it stops and releases the track. Creation and teardown hold the MediaMutex class lock
 * that the capturer also uses.
 */
package com.mellera.dylogicmmandroid;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

public class RendererAudio_AudioTrack implements AudioTrack.OnPlaybackPositionUpdateListener {
	
	private static final String TAG = "MelleraSDK.RendererAudio_AudioTrack"; 
	
	private int sampleRate_;
	private int bufferSizeBytes_;

	private int channelConfig_ = AudioFormat.CHANNEL_OUT_MONO;
	private int audioFormat_ = AudioFormat.ENCODING_PCM_16BIT;

	private AudioTrack audioTrack_;

	private byte audioData_[];

	private long ptrToNativeRendererAudio_AudioTrack_;

	public RendererAudio_AudioTrack(long ptrToNativeRendererAudio_AudioTrack, int sampleRate){
		ptrToNativeRendererAudio_AudioTrack_ = ptrToNativeRendererAudio_AudioTrack;
		sampleRate_ = sampleRate;

		bufferSizeBytes_ = AudioTrack.getMinBufferSize(sampleRate_, channelConfig_, audioFormat_);

		//set buffer of at least 120ms
		int millisecSamples = 120;
		
		//Some devices have problems with the track if the delay is too small
		//and they require a higher buffer, so if the model is detected in this list
		//the buffer will be incremented to 300ms.

		if (Build.MODEL.toUpperCase().contains("SPH-D700")){
			millisecSamples = 300;
		}	

		// At 8000 Hz, 2*8000*120/1000 = 1920 bytes; a smaller reported minimum is raised to this.
		int bufferOptMinBufferSizeBytes = 2 * sampleRate_ * millisecSamples/1000;
		if (bufferSizeBytes_ < bufferOptMinBufferSizeBytes) {
			Log.w(TAG,
					"AudioTrack minimum buffer size too small (" + (bufferSizeBytes_*1000/(sampleRate_*2)) + "ms = "
							+ (bufferSizeBytes_/2) + " samples @" + sampleRate_ + "Hz). Forcing to "
							+ (bufferOptMinBufferSizeBytes/2) + " samples.");
			bufferSizeBytes_ = bufferOptMinBufferSizeBytes;
		}

		// The chunk is half the buffer in bytes, which matches the notification period set in
		// start, so each callback supplies the frames played since the last one.
		audioData_ = new byte[bufferSizeBytes_/2];
		Log.i(TAG, "Initialized Renderer audio (AudioTrack): buffer size set to " + (bufferSizeBytes_*1000/(sampleRate_*2)) + "ms = "
				+ (bufferSizeBytes_/2) + " samples @" + sampleRate_ + "Hz.");
	}

	public void onMarkerReached(AudioTrack track) {}

	private native int native_onNextRenderedBuffer(long nativePtr, byte[] buffer, int bytes);

	/**
	 * Runs on the track's callback thread and is synchronized with start and stop on this object.
	 */
	public synchronized void onPeriodicNotification(AudioTrack track) {
		int len = audioData_.length;
		native_onNextRenderedBuffer(ptrToNativeRendererAudio_AudioTrack_, audioData_, len);
		// A short write is only logged; the chunk is not retried.
		int sentBytes = track.write(audioData_, 0, len);
		if (sentBytes != len) {
			Log.e(TAG, "Failed to write " + (len/2) + " to AudioTrack. Write returned " + sentBytes);
		}
	}

	public synchronized void start() {
		if (audioTrack_ != null) {
			stop();
		}

		synchronized (MediaMutex.class) {
			Log.i(TAG, "Creating AudioTrack: sampleRate=" + sampleRate_ + ", channelConfig=" + channelConfig_ + ", audioFormat=" + audioFormat_ + ", bufferSize=" + bufferSizeBytes_ + ".");

			int streamType = AudioManager.STREAM_VOICE_CALL;
			// For model FZ-A1B the music stream is used instead of the voice-call stream.
			if (Build.MODEL.equals("FZ-A1B"))
			{
				Log.i(TAG, "Detected a Panasonic ToughPad FZ-A1, the audio stream will "
									+ "be setted as music type instead of voice type.");
				streamType = AudioManager.STREAM_MUSIC;	
			}

			audioTrack_ = new AudioTrack(streamType, sampleRate_, channelConfig_, audioFormat_, bufferSizeBytes_, AudioTrack.MODE_STREAM);

			if (audioTrack_.getState() != AudioTrack.STATE_INITIALIZED) {
				Log.e(TAG, "Failed to initialize AudioTrack. State=" + audioTrack_.getState() + ".");
				audioTrack_.release();
				audioTrack_ = null;
			} else {
				Log.i(TAG, "AudioTrack created. Rate="+audioTrack_.getPlaybackRate()+"Hz, NativeRate="+AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL)+"Hz.");

				audioTrack_.setPlaybackPositionUpdateListener(this);

				int errCode;
				// The period is in frames: a 1920-byte buffer gives 480 frames, which is 960 bytes
				// and equals audioData_.length.
				if ((errCode = audioTrack_.setPositionNotificationPeriod(bufferSizeBytes_/4)) != AudioTrack.SUCCESS) {
					Log.w(TAG, "Failed to set notification period to " + (bufferSizeBytes_/2) + " samples. Result code="
							+ errCode + ", Current notification period is " + audioTrack_.getPositionNotificationPeriod() + ".");
				}

				// Write an empty buffer to sent a blank sound.
				byte blankData[] = new byte[bufferSizeBytes_];
				// After play, a full buffer of zero bytes is written so that output starts with
				// silence.
				audioTrack_.play();
				audioTrack_.write(blankData, 0, blankData.length);
				Log.i(TAG, "AudioTrack started.");
			}
		}
	}

	public synchronized void stop() {
		synchronized (MediaMutex.class) {
			if (audioTrack_ != null) {
				// The listener is cleared first, so no callback writes to a track that is being
				// released.
				audioTrack_.setPlaybackPositionUpdateListener(null);
				audioTrack_.stop();
				audioTrack_.release();
				audioTrack_ = null;
				Log.i(TAG, "AudioTrack stopped.");
			}
		}
	}
}
