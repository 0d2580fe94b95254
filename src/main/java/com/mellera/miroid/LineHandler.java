/*
 * Follows one call line's state from callNotification events and places, answers, holds and drops
 * calls on it through MiroidApplication.processCommand. Besides the state, it keeps the calls
 * waiting to be made: a pending call made once the endpoint registers, and a redirect or posted
 * call made when the line becomes free. When the line becomes free, a guest login ends the session
 * through app_.quit; otherwise the waiting call is dialled. The state fields are guarded by this
 * object's lock, while makeCall and sendCommand run outside it.
 */
package com.mellera.miroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.mellera.android.utils.DialStringURI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application's call line. It sends its commands through MiroidApplication.processCommand and
 * is fed by the application's onEvent/onResponse. It does not extend
 * com.mellera.softphone.core.LineHandler, which registers with the core in its constructor, before
 * the core exists.
 */
public class LineHandler implements CoreEventReceiver, CoreResponseReceiver {

	/**
	 * The callNotification states, as the SDK's line has them: only STATE_TERMINATED returns the
	 * line to FREE.
	 */
	public static enum LineStatus {
		FREE,
		DIALTONE,
		INCOMING,
		REMOTE_RINGING,
		EARLYMEDIA,
		CONNECTED,
		DISCONNECTED,
	}

	private String TAG;
	private MiroidApplication app_;
	/**
	 * Sent as "lineNum" with every command, and events for other lines are filtered out by it.
	 */
	private int lineNum_;
	private LineStatus status_ = LineStatus.FREE;
	/**
	 * Set from the event's "caller" on INCOMING; never null.
	 */
	private String lastCaller_ = "";
	/**
	 * Set together with redirectCtx_; callWaitingCall takes both, clears them and prefers them
	 * over postedDialString_.
	 */
	private String redirectDestination_;
	private String redirectCtx_;
	/**
	 * Taken and cleared by callPendingCall on STATUS_REGISTERED.
	 */
	private String pendingCallDialString_;
	private String postedDialString_;
	/**
	 * Together with disconnectReason_, lets the end of a guest call tell a failed call from a
	 * finished one: DIALTONE resets both, CONNECTED sets this flag, DISCONNECTED keeps the reason.
	 */
	private boolean callConnected_ = false;
	private String disconnectReason_ = "";

	public LineHandler(MiroidApplication app, int lineNum) {
		app_ = app;
		lineNum_ = lineNum;
		TAG = app_.getProductName() + "_LineHandler";
	}

	public synchronized LineStatus getStatus() {
		return status_;
	}

	public synchronized boolean isFree() {
		return status_ == LineStatus.FREE;
	}

	/**
	 * Calls dialString. redirectCtx is sent when the call follows a redirect request; without a
	 * callerDisplayName a guest is shown to the called party by the guest's display name.
	 */
	public void makeCall(String dialString, String redirectCtx, String callerDisplayName) {
		// Only when the caller passes no name and a guest is logged in; an explicit name always
		// wins.
		if (callerDisplayName == null && app_.getGuestCallHandler().isGuestLogin()) {
			callerDisplayName = app_.getGuestCallHandler().getGuestDisplayName();
		}
		try {
			JSONObject params = callParams();
			params.put("dialString", dialString);
			// put with a null value removes the key, so a call without a redirect or name sends no
			// "ctx" or "callerDisplayName".
			params.put("ctx", redirectCtx);
			params.put("callerDisplayName", callerDisplayName);
			sendCommand("makeCall", params);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}

	/**
	 * Calls dialString once the current call is gone.
	 */
	public void postMakeCall(String dialString) {
		// A free line calls at once; otherwise the dial string waits, replacing any earlier posted
		// one, until callWaitingCall runs when the line turns FREE.
		if (isFree()) {
			makeCall(dialString, null, null);
		} else {
			synchronized (this) {
				postedDialString_ = dialString;
			}
		}
	}

	public void answerCall() {
		try {
			sendCommand("answerCall", callParams());
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}

	/**
	 * With busy, the call is refused as busy.
	 */
	public void dropCall(boolean busy) {
		try {
			// Built without callParams, so no microphone or bandwidth settings go with a drop.
			JSONObject params = new JSONObject().put("lineNum", lineNum_);
			if (busy) {
				params.put("reason", "busy");
			}
			sendCommand("dropCall", params);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}

	public void setCallOnHold(boolean onHold) {
		try {
			sendCommand("setCallOnHold", new JSONObject().put("lineNum", lineNum_).put("onHold", onHold));
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}

	/**
	 * Never null: "" until a caller is known.
	 */
	public synchronized String getLastCaller() {
		return lastCaller_;
	}

	public synchronized void setRedirectDestination(String destination) {
		redirectDestination_ = destination;
	}

	public synchronized void setRedirectCtx(String ctx) {
		redirectCtx_ = ctx;
	}

	/**
	 * The dial string called once the endpoint is registered; null clears the pending call.
	 */
	public synchronized void setPendingCallDialString(String dialString) {
		pendingCallDialString_ = dialString;
	}

	/**
	 * The parameters every call starts with: the line, the microphone muted as the core settings
	 * say and, on a mobile network, the cellular bandwidth.
	 */
	private JSONObject callParams() throws JSONException {
		// "micMuted" comes from getDefaultMicMutedOnCall and decides whether the call starts
		// muted.
		JSONObject params = new JSONObject().put("lineNum", lineNum_).put("micMuted", app_.getDefaultMicMutedOnCall());
		// getActiveNetworkInfo is null with no connection; then, as on any non-mobile network, no
		// "maxBandwidth" is sent.
		NetworkInfo network = ((ConnectivityManager) app_.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network != null && network.getType() == ConnectivityManager.TYPE_MOBILE) {
			params.put("maxBandwidth", app_.getDefaultCellBandwidth());
		}
		return params;
	}

	private void sendCommand(String command, JSONObject params) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("command", command);
		json.put("params", params);
		app_.processCommand(json);
	}

	/**
	 * Calls what waits for the line to be registered: the guest call's dial string, else the
	 * party of the URI the application was launched with. Both are cleared.
	 */
	private void callPendingCall() {
		String dialString;
		synchronized (this) {
			dialString = pendingCallDialString_;
			// Taken and cleared under the lock, so the dial string is used at most once even if
			// registration is reported again.
			pendingCallDialString_ = null;
		}
		// The launch URI is used only when no dial string was set; a valid URI gives its party,
		// "@", then its server, while an invalid one dials nothing.
		if (dialString == null && app_.isPendingCall()) {
			DialStringURI uri = new DialStringURI(app_.getOriginalPendingURI());
			if (uri.isValid()) {
				dialString = uri.getCalledParty() + "@" + uri.getCalledServer();
			}
		}
		// Cleared in every case, so a launch URI is tried only on the first registration after it
		// was set.
		app_.setOriginalPendingURI("");
		// A null or empty dial string makes no call.
		if (dialString != null && dialString.length() > 0) {
			makeCall(dialString, null, null);
		}
	}

	/**
	 * On a free line: the redirect destination, else the call posted by postMakeCall.
	 */
	private void callWaitingCall() {
		String dialString, ctx = null;
		synchronized (this) {
			// A redirect wins, and postedDialString_ is cleared either way, so a call posted
			// before a redirect is dropped.
			if (redirectDestination_ != null) {
				dialString = redirectDestination_;
				ctx = redirectCtx_;
				redirectDestination_ = null;
				redirectCtx_ = null;
			} else {
				dialString = postedDialString_;
			}
			postedDialString_ = null;
		}
		if (dialString != null) {
			makeCall(dialString, ctx, null);
		}
	}

	@Override
	public void onEvent(String event, JSONObject details, String json) {
		// optInt defaults to lineNum_, so an event without "lineNum" counts as this line's.
		if (event.equals("callNotification") && details.optInt("lineNum", lineNum_) == lineNum_) {
			String type = details.optString("type");
			LineStatus status;
			// TERMINATED has no LineStatus constant and maps to FREE; other types lose their
			// "STATE_" prefix, so "STATE_REMOTE_RINGING" gives REMOTE_RINGING.
			if (type.equals("STATE_TERMINATED")) {
				status = LineStatus.FREE;
			} else {
				try {
					status = LineStatus.valueOf(type.replaceFirst("^STATE_", ""));
				} catch (IllegalArgumentException e) {
					// H.239 and data channel notifications leave the line as it is.
					return;
				}
			}
			// The call details and status_ change together under the lock, so readers never see
			// one without the other.
			synchronized (this) {
				if (status == LineStatus.INCOMING) {
					lastCaller_ = details.optString("caller", "");
				} else if (status == LineStatus.DIALTONE) {
					callConnected_ = false;
					disconnectReason_ = "";
				} else if (status == LineStatus.CONNECTED) {
					callConnected_ = true;
				} else if (status == LineStatus.DISCONNECTED) {
					disconnectReason_ = details.optString("reason", "");
				}
				status_ = status;
			}
			// Runs after the lock is released, since quit and makeCall call out of this object.
			if (status == LineStatus.FREE) {
				if (app_.getGuestCallHandler().isGuestLogin()) {
					// A guest session ends with its call: back to the guest tab, with the reason of
					// a call that did not connect.
					String errorMsg = callConnected_ ? "" : app_.getString(R.string.guestcall_call_failed, disconnectReason_);
					app_.quit(true, GuestCallHandler.GUEST_CALL_QUIT_REASON, errorMsg);
				} else {
					callWaitingCall();
				}
			}
		} else if (event.equals("endpointNotification") && details.optString("type").equals("STATUS_REGISTERED")) {
			// Registration is the signal to make whatever call waits for it.
			callPendingCall();
		}
	}

	@Override
	public void onResponse(String command, int seqN, JSONObject result, String json) {
		// A failed makeCall is only logged; the line state still follows the callNotification
		// events.
		if (command.equals("makeCall") && result.has("error")) {
			Log.w(TAG, "makeCall failed, error \"" + result.optString("error") + "\".");
		}
	}
}
