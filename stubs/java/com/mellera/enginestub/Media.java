/*
 * Media part of the engine stand-in (see CoreEngine): what the engine does for the call on line 0
 * besides its signalling. It gives the SDK the in-call texts the application set, mutes the microphone, turns the camera's privacy mode on and off,
 * shows the H.239 content the far end sends, sends DTMF and far-end camera control (FECC, over the
 * H.224 data channel the engine opens when enableH224 is set) and follows the in-call screen's
 * pause and resume. While the call is connected it runs the device's audio as the engine does:
 * it starts CapturerAudio_AudioRecord and RendererAudio_AudioTrack and takes their buffers through
 * their native methods, which the JNI library forwards to onCapturedAudio and onRenderAudio.
 * It keeps what the far end received for tests; its public methods play the far end (sending
 * H.239 content, speaking).
 */
package com.mellera.enginestub;

import com.mellera.dylogicmmandroid.CapturerAudio_AudioRecord;
import com.mellera.dylogicmmandroid.RendererAudio_AudioTrack;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Media extends EnginePart {

	/** The engine side of each running capturer and renderer, by the handle given to them. */
	private static final Map<Long, Media> handles_ = new ConcurrentHashMap<Long, Media>();
	private static long nextHandle_ = 1;

	private boolean connected_ = false;
	private boolean micMuted_ = false;
	private boolean privacyMode_ = false;
	private boolean dataChannel_ = false;
	private boolean h239Rx_ = false;
	private boolean h239Shown_ = false;
	private boolean screenShown_ = false;
	private final StringBuilder dtmf_ = new StringBuilder();
	private final List<String> fecc_ = new ArrayList<String>();

	private CapturerAudio_AudioRecord capturer_ = null;
	private RendererAudio_AudioTrack renderer_ = null;
	private int sampleRate_ = -1;
	/** Guards the audio counters and the far end's speech, used from the audio threads. */
	private final Object audioLock_ = new Object();
	private long capturedBytes_ = 0;
	private final ByteBuffer speech_ = ByteBuffer.allocate(1 << 20);

	Media(CoreEngine engine) {
		super(engine);
		speech_.flip();
	}

	@Override
	boolean answer(String name, JSONObject params, JSONObject result) throws JSONException {
		if (name.equals("setMicMuted")) {
			micMuted_ = params.getBoolean("micMuted");
			engine_.sendEvent("micMutedNotification", new JSONObject().put("micMuted", micMuted_));
		} else if (name.equals("setCameraPrivacyMode")) {
			privacyMode_ = params.getBoolean("privacyMode");
			engine_.sendEvent("cameraPrivacyModeNotification", new JSONObject().put("privacyMode", privacyMode_));
		} else if (name.equals("showH239Stream")) {
			if (!h239Rx_) {
				result.put("error", "NoH239Stream");
			} else {
				h239Shown_ = params.getBoolean("show");
				engine_.sendEvent("h239StreamNotification", new JSONObject().put("isH239Shown", h239Shown_).put("lineNum", 0));
			}
		} else if (name.equals("sendDTMF")) {
			if (!connected_) {
				result.put("error", "NoCall");
			} else {
				dtmf_.append(params.getString("dtmf"));
			}
		} else if (name.equals("sendFECC")) {
			if (!dataChannel_) {
				result.put("error", "NoDataChannel");
			} else {
				fecc_.add(params.getString("action") + (params.getBoolean("active") ? " start" : " stop"));
			}
		} else if (name.equals("activity_onPause") || name.equals("activity_onResume")) {
			screenShown_ = name.equals("activity_onResume");
		} else if (name.equals("getCoreTranslations")) {
			// The SDK's in-call texts, as the application set them with setCoreTranslations.
			result.put("translations", new JSONObject(engine_.getTranslations().toString()));
		} else if (name.equals("getSoftphoneInfo")) {
			result.put("inCall", connected_).put("micMuted", micMuted_).put("privacyMode", privacyMode_)
					.put("dataChannel", dataChannel_).put("h239Rx", h239Rx_).put("h239Shown", h239Shown_)
					.put("videoShown", screenShown_).put("audioSampleRate", capturer_ != null ? sampleRate_ : 0);
		} else {
			return false;
		}
		return true;
	}

	@Override
	void onCallState(String type, JSONObject call) throws JSONException {
		if (type.equals("STATE_CONNECTED")) {
			connected_ = true;
			micMuted_ = call.optBoolean("micMuted", false);
			startAudio();
			if (engine_.getCoreSettings().optBoolean("enableH224")) {
				dataChannel_ = true;
				engine_.sendEvent("callNotification", new JSONObject().put("type", "DATA_TX").put("lineNum", 0));
			}
		} else if (type.equals("STATE_DISCONNECTED")) {
			connected_ = false;
			dataChannel_ = false;
			h239Rx_ = false;
			h239Shown_ = false;
			stopAudio();
		}
	}

	/**
	 * The far end starts sending H.239 content (a shared screen) on the connected call, when the
	 * core settings enable H.239.
	 */
	public void startH239() throws JSONException {
		synchronized (engine_) {
			if (connected_ && engine_.getCoreSettings().optBoolean("enableH239")) {
				h239Rx_ = true;
				engine_.sendEvent("callNotification", new JSONObject().put("type", "VIDEO_H239_RX").put("lineNum", 0));
			}
		}
	}

	/**
	 * The far end stops sending H.239 content.
	 */
	public void stopH239() throws JSONException {
		synchronized (engine_) {
			if (h239Rx_) {
				h239Rx_ = false;
				h239Shown_ = false;
				engine_.sendEvent("callNotification", new JSONObject().put("type", "VIDEO_H239_RX_END").put("lineNum", 0));
			}
		}
	}

	/**
	 * The far end speaks: its 16-bit PCM goes to the renderer before silence.
	 */
	public void speak(byte[] pcm) {
		synchronized (audioLock_) {
			speech_.compact().put(pcm).flip();
		}
	}

	/**
	 * The DTMF digits the far end received on this call and earlier ones.
	 */
	public String getDtmf() {
		synchronized (engine_) {
			return dtmf_.toString();
		}
	}

	/**
	 * The far-end camera commands sent, as "FECC_ACTION_LEFT start" / "... stop".
	 */
	public List<String> getFecc() {
		synchronized (engine_) {
			return new ArrayList<String>(fecc_);
		}
	}

	/**
	 * Bytes of microphone audio taken from the capturer.
	 */
	public long getCapturedBytes() {
		synchronized (audioLock_) {
			return capturedBytes_;
		}
	}

	private void startAudio() {
		sampleRate_ = CapturerAudio_AudioRecord.getSupportedSampleRate();
		if (sampleRate_ > 0 && capturer_ == null) {
			long handle;
			synchronized (handles_) {
				handle = nextHandle_++;
			}
			handles_.put(handle, this);
			capturer_ = new CapturerAudio_AudioRecord(handle, sampleRate_);
			renderer_ = new RendererAudio_AudioTrack(handle, sampleRate_);
			capturer_.start();
			renderer_.start();
		}
	}

	/**
	 * Stops the call's audio; also when a new engine takes over from this one.
	 */
	void stopAudio() {
		if (capturer_ != null) {
			capturer_.stop();
			renderer_.stop();
			handles_.values().remove(this);
			capturer_ = null;
			renderer_ = null;
		}
	}

	/**
	 * The capturer's next buffer (CapturerAudio_AudioRecord.native_onNextBuffer). The engine takes
	 * the microphone at its real rate, so this returns once the buffer's time has passed.
	 */
	static void onCapturedAudio(long capturer, ByteBuffer buffer, int bytes) {
		Media media = handles_.get(capturer);
		if (media == null) {
			return;
		}
		synchronized (media.audioLock_) {
			media.capturedBytes_ += bytes;
		}
		try {
			Thread.sleep(bytes * 1000L / (2 * media.sampleRate_));
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Audio the renderer asks for (RendererAudio_AudioTrack.native_onNextRenderedBuffer): what the
	 * far end said, then silence.
	 */
	static int onRenderAudio(long renderer, byte[] buffer, int bytes) {
		Media media = handles_.get(renderer);
		int spoken = 0;
		if (media != null) {
			synchronized (media.audioLock_) {
				spoken = Math.min(bytes, media.speech_.remaining());
				media.speech_.get(buffer, 0, spoken);
			}
		}
		java.util.Arrays.fill(buffer, spoken, bytes, (byte)0);
		return bytes;
	}
}
