/*
 * Captures mono 16-bit PCM on a dedicated thread and hands each filled direct buffer to native
 * code together with the stored native pointer. start builds and starts an AudioRecord under the
 * MediaMutex class lock, then launches the reading thread. stop raises the stop flag, stops the
 * recorder, waits on syncObj_ until run reports it has ended, and then releases the recorder. The
 * most recently constructed instance is kept statically for getInstance.
 */
package com.mellera.dylogicmmandroid;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

public class CapturerAudio_AudioRecord implements Runnable {
	private static final String TAG="MelleraSDK.CapturerAudio_AudioRecord";

	private int sampleRate_ = -1;
	private long ptrToNativeCapturerAudio_AudioRecord_;
	
	/**
	 * Overwritten by every constructor call, so getInstance returns the last capturer created, or
	 * null before any.
	 */
	private static CapturerAudio_AudioRecord instance_=null;
	private AudioRecord audioRecord_;
	private int bufferSizeBytes_;
	private ByteBuffer buffer_;
	
	private Thread thread_;
	private Object syncObj_ = new Object();
	
	/**
	 * Volatile so the reading thread sees a request from stop without taking a lock.
	 */
	private volatile boolean threadMustStop_ = false;
	/**
	 * Guarded by syncObj_; run sets it true and notifies, and stop waits on it.
	 */
	private boolean threadStopped_ = true;
	
	public CapturerAudio_AudioRecord(long ptrToNativeCapturerAudio_AudioRecord, int sampleRate){
		ptrToNativeCapturerAudio_AudioRecord_ = ptrToNativeCapturerAudio_AudioRecord;
		instance_ = this;
		sampleRate_ = sampleRate;
	}

	public static CapturerAudio_AudioRecord getInstance(){
		return instance_;
	}

	/**
	 * Tries 32000, 48000, 44100, then 8000 Hz and returns the first rate whose minimum buffer size
	 * is not a negative error code, or -1 if none succeeds.
	 */
	public static int getSupportedSampleRate(){
		//check if 32Khz is supported..
		if (AudioRecord.getMinBufferSize(32000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) >= 0) {
			 return 32000;
		}else if (AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) >= 0){
			return 48000;
		}else if (AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) >= 0){
			return 44100;
		}else if (AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) >= 0){
			return 8000;
		}else{
			return -1;
		}
	}
	
	/**
	 * True from a successful start until stop releases the recorder; a failed start leaves it
	 * false.
	 */
	public synchronized boolean isRunning() {
		return (audioRecord_ != null);
	}

	public native void native_onNextBuffer(long ptrToNativeCapturerAudio_AudioRecord_, ByteBuffer nativeBuffer, int samplesToRead);

	public void run() {
		Log.i(TAG, "Started AudioRecord thread.");
		// Each read takes half the buffer; at 32000 Hz a 10240-byte buffer gives 5120 bytes, which
		// is 2560 samples or 80 ms.
		int bytesToRead = bufferSizeBytes_/2;

		// On models whose name contains mb860, the thread sleeps 2 s before its first read.
		if (Build.MODEL.toLowerCase().contains("mb860") == true) {
			try { Thread.sleep(2000); } catch (InterruptedException e) {}
		}

		// Iterate reading buffers till a stop is requested.
		while (!threadMustStop_) {
			int readBytes;
			try {
				readBytes = audioRecord_.read(buffer_, bytesToRead);
			} catch (Exception e) {
				Log.e(TAG, "Exception reading samples: " + e.getMessage());
				// Leaving the loop on an exception still reaches the notify below, so stop does
				// not wait forever.
				break;
			}
			// Notify the next buffer only if samples were read.
			if (readBytes > 0){ 
				// The same direct buffer is reused on each pass, so the next read replaces its
				// contents.
				native_onNextBuffer(ptrToNativeCapturerAudio_AudioRecord_, buffer_, readBytes);
			}else{
				// Zero or negative results are logged and reading continues.
				Log.e(TAG, "Error reading bytes. Error=" + readBytes + ".");
			}
		}

		// Notify that the thread has been stopped.
		synchronized (syncObj_) {
			threadStopped_ = true;
			syncObj_.notify();
		}

		Log.i(TAG, "Stopped AudioRecord thread.");
	}

	public synchronized void start(){
		if(audioRecord_!=null){
			// A recorder that is already recording is kept, except on MB860, where it is always
			// torn down and recreated.
			if ((audioRecord_.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) && (Build.MODEL.compareToIgnoreCase("MB860") != 0)){
				Log.w(TAG, "Skipping AudioRecord start request, because recorder is just recording.");
				return;
			}
			this.stop();
		}

		synchronized (MediaMutex.class) {
			int channelConfig, audioFormat;
			channelConfig = AudioFormat.CHANNEL_IN_MONO;
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			bufferSizeBytes_ = AudioRecord.getMinBufferSize(sampleRate_, channelConfig, audioFormat);
			
			//set buffer of at least 160ms
			int millisecSamples = 160;
			
			//Some devices have problems with the recorder if the delay is too small
			//and they require a higher buffer, so if the model is detected in this list
			//the buffer will be incremented to 400ms.
			if (Build.MODEL.toUpperCase().contains("SPH-D700")){
				millisecSamples = 400;
			}	
			
			// At 2 bytes per sample, 160 ms at 32000 Hz is 2*32000*160/1000 = 10240 bytes; a
			// smaller reported minimum is raised to this.
			int bufferOptMinBufferSizeBytes = 2 * sampleRate_ * millisecSamples/1000;
			if (bufferSizeBytes_ < bufferOptMinBufferSizeBytes) {
				Log.w(TAG,
						"AudioRecord minimum buffer size too small (" + (bufferSizeBytes_*1000/(sampleRate_*2)) + "ms = "
								+ (bufferSizeBytes_/2) + " samples @" + sampleRate_ + "Hz). Forcing to "
								+ (bufferOptMinBufferSizeBytes/2) + " samples.");
				bufferSizeBytes_ = bufferOptMinBufferSizeBytes;
			}

			// A direct buffer lets native code read the samples through JNI without copying.
			buffer_ = ByteBuffer.allocateDirect(bufferSizeBytes_);
			int audioInput = MediaRecorder.AudioSource.MIC;

			// From API 11, VOICE_COMMUNICATION is used, except on Samsung and Amazon devices,
			// which keep MIC.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ 
				if(Build.MANUFACTURER.equalsIgnoreCase("samsung")){
					audioInput = MediaRecorder.AudioSource.MIC;
				}else if(Build.MANUFACTURER.equalsIgnoreCase("amazon")){
					audioInput = MediaRecorder.AudioSource.MIC;
				}else{
					audioInput = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
				}
			}

			Log.i(TAG, String.format("Creating AudioRecord: source=%d buffersize=%d, sampleRate=%dHz, ChannelCfg=%d, Encoding=%d.",
					audioInput, bufferSizeBytes_, sampleRate_, channelConfig, audioFormat));
			audioRecord_ = new AudioRecord(audioInput, sampleRate_, channelConfig, audioFormat, bufferSizeBytes_);

			// On failure, the recorder is released and nulled, so isRunning is false and no thread
			// starts.
			if (audioRecord_.getState() != AudioRecord.STATE_INITIALIZED) {
				Log.e(TAG, "Failed to create AudioRecord. State=" + audioRecord_.getState()+".");
				audioRecord_.release();
				audioRecord_ = null;
			} else {
				Log.i(TAG, "AudioRecord created. Rate=" + audioRecord_.getSampleRate()+"Hz.");
				audioRecord_.startRecording();
				Log.i(TAG, "AudioRecord started.");
				thread_ = new Thread(this, this.getClass().getSimpleName());
				// Both flags are reset before the thread starts, so run does not see the stop
				// request left by an earlier stop.
				threadMustStop_ = false;
				threadStopped_ = false;
				thread_.start();
			}
		}
	}

	public synchronized void stop() {
		// Set before taking the media lock, so the loop exits after its current read.
		threadMustStop_ = true;

		synchronized (MediaMutex.class) {
			if (audioRecord_ != null) {
				try {
					audioRecord_.stop();
					Log.i(TAG, "Stopped AudioRecord");
				} catch (Exception e) {
					Log.e(TAG,
							"Exception during AudioRecord stop, Exception: " + e.getMessage());
				}

				try {
					synchronized (syncObj_) {
						// Checking under syncObj_ means a notify that run sent earlier is not
						// missed.
						if (!threadStopped_) {
							syncObj_.wait();
						}
					}
				} catch (InterruptedException e) {}

				thread_ = null;

				try {
					// Release happens only after the thread has finished, so no read runs on a
					// released recorder.
					audioRecord_.release();
					Log.i(TAG, "Released AudioRecord.");
				} catch (Exception e) {
					Log.e(TAG,
							"Exception durung AudioRecord release, Exception: " + e.getMessage());
				}

				audioRecord_ = null;
			}
		}
	}
}
