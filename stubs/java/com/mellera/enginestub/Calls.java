/*
 * Calls part of the engine stand-in (see CoreEngine): line 0 and, when the core settings say
 * cssAPIversion_conferencing >= 2, the conferencing service, where every call is a conference.
 * A called party always answers. The public methods play the other parties for tests and tries:
 * calling in, hanging up, leaving, redirecting, and a conference held on the user's other device.
 */
package com.mellera.enginestub;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Calls extends EnginePart {

	/** More participants than this do not fit a conference (resCode -7). */
	static final int MAX_PARTICIPANTS = 4;

	private static final int RES_OK = 1;
	private static final int RES_INVALID_REQUEST = -1;
	private static final int RES_MULTIPARTY_NOT_SUPPORTED = -3;
	private static final int RES_RESOURCES_FULL = -7;
	private static final int RES_ALREADY_JOINING = -8;

	/** The line's last callNotification type, "FREE" when there is no call. */
	private String lineState_ = "FREE";
	/** The call on the line: remoteParty, remoteDisplayName, incoming, answered, conferenceId. */
	private JSONObject call_ = null;
	private boolean onHold_ = false;
	private final Map<String, JSONObject> conferences_ = new LinkedHashMap<String, JSONObject>();
	private int nextId_ = 1;
	private final Handler handler_ = new Handler(Looper.getMainLooper());

	Calls(CoreEngine engine) {
		super(engine);
	}

	@Override
	boolean answer(String name, JSONObject params, JSONObject result) throws JSONException {
		if (name.equals("makeCall")) {
			String dialString = params.optString("dialString", "");
			if (dialString.length() == 0) {
				result.put("error", "WrongParameter").put("paramName", "dialString");
			} else if (!isFree()) {
				result.put("error", "LineBusy");
			} else {
				makeCall(dialString, params.optString("displayName", ""), params);
			}
		} else if (name.equals("answerCall")) {
			if (lineState_.equals("STATE_INCOMING")) {
				call_.put("answered", true).put("micMuted", params.optBoolean("micMuted", false));
				connect();
			} else {
				result.put("error", "NoIncomingCall");
			}
		} else if (name.equals("dropCall")) {
			if (isFree()) {
				result.put("error", "NoCall");
			} else {
				endCall(params.optString("reason", "local"));
			}
		} else if (name.equals("setCallOnHold")) {
			if (isFree()) {
				result.put("error", "NoCall");
			} else {
				onHold_ = params.getBoolean("onHold");
			}
		} else if (name.equals("conferenceAddParticipant")) {
			result.put("resCode", addParticipant(params.optString("conferenceId"), params.optString("dialstring")));
		} else if (name.equals("conferenceRemoveParticipant")) {
			result.put("resCode", removeParticipant(params.optString("conferenceId"), params.optString("participantId")));
		} else if (name.equals("conferenceMigrateFromActive")) {
			result.put("resCode", migrate(params.optString("conferenceId")));
		} else if (name.equals("conferenceMergeWithActive")) {
			result.put("resCode", merge(params.optString("conferenceId")));
		} else {
			return false;
		}
		return true;
	}

	public synchronized String getLineState() {
		return lineState_;
	}

	public synchronized boolean isOnHold() {
		return onHold_;
	}

	/**
	 * A party calls the user. On a free line the line rings; with conferencing the call comes as a
	 * conference searching for the user, also while the line is busy, and rings once the line is
	 * free. Without conferencing a busy line leaves the caller unanswered.
	 */
	public void callIn(String dialString, String displayName) throws JSONException {
		synchronized (engine_) {
			JSONObject conference = null;
			if (isConferencing()) {
				conference = newConference(displayName, false);
				participants(conference).put(participant(dialString, displayName, "CONNECTED"));
				engine_.sendEvent("conferenceCreated", new JSONObject().put("conference", copy(conference)));
				engine_.sendEvent("conferenceSelfParticipantSearching",
						new JSONObject().put("type", "started").put("conference", copy(conference)));
			}
			if (isFree()) {
				ring(dialString, displayName, conference);
			}
		}
	}

	/**
	 * The remote party of the call on the line hangs up (or, when the call was not answered, stops
	 * calling).
	 */
	public void hangUp() throws JSONException {
		synchronized (engine_) {
			if (!isFree()) {
				endCall("remote");
			}
		}
	}

	/**
	 * The remote party redirects the call on the line to destination, then drops it.
	 */
	public void redirect(String destination, String ctx) throws JSONException {
		synchronized (engine_) {
			engine_.sendEvent("onRedirectRequest", new JSONObject().put("destination", destination).put("ctx", ctx));
			endCall("redirected");
		}
	}

	/**
	 * A participant of the active conference leaves it.
	 */
	public void leave(String dialString) throws JSONException {
		synchronized (engine_) {
			JSONObject conference = activeConference();
			JSONObject participant = (conference != null) ? findParticipant(conference, "dialstring", dialString) : null;
			if (participant != null) {
				removeFromConference(conference, participant);
			}
		}
	}

	/**
	 * The user is in a conference with dialString on another device; calling the conference's
	 * dialstring takes it over here. Returns the conference's id.
	 */
	public String conferenceOnOtherDevice(String dialString, String displayName) throws JSONException {
		synchronized (engine_) {
			JSONObject conference = newConference(displayName, false);
			participants(conference).getJSONObject(0).put("status", "CONNECTED");
			participants(conference).put(participant(dialString, displayName, "CONNECTED"));
			engine_.sendEvent("conferenceCreated", new JSONObject().put("conference", copy(conference)));
			return conference.getString("id");
		}
	}

	private boolean isFree() {
		return lineState_.equals("FREE");
	}

	private boolean isConferencing() {
		return engine_.getCoreSettings().optInt("cssAPIversion_conferencing", -1) >= 2;
	}

	private void makeCall(String dialString, String displayName, JSONObject params) throws JSONException {
		call_ = new JSONObject().put("remoteParty", dialString).put("remoteDisplayName", displayName)
				.put("incoming", false).put("answered", true).put("micMuted", params.optBoolean("micMuted", false))
				.put("callerDisplayName", params.optString("callerDisplayName", ""))
				.put("redirectCtx", params.optString("ctx", ""));
		setLine("STATE_DIALTONE");
		if (isConferencing()) {
			JSONObject conference = null;
			for (JSONObject other : conferences_.values()) {
				if (other.getString("dialstring").equals(dialString)) {
					conference = other;
				}
			}
			// Else the call takes over a conference held on the user's other device or offered to
			// the user.
			if (conference == null) {
				conference = newConference(displayName.length() > 0 ? displayName : dialString, true);
				participants(conference).getJSONObject(0).put("status", "CONNECTED").put("isLocalDevice", true);
				participants(conference).put(participant(dialString, displayName, "SEARCHING").put("isRinging", true));
				engine_.sendEvent("conferenceCreated", new JSONObject().put("conference", copy(conference)));
			}
			call_.put("conferenceId", conference.getString("id"));
		}
		setLine("STATE_REMOTE_RINGING");
		connect();
	}

	/**
	 * The line rings for a call from dialString; the user of its conference, if any, is on this
	 * device from now on.
	 */
	private void ring(String dialString, String displayName, JSONObject conference) throws JSONException {
		call_ = new JSONObject().put("remoteParty", dialString).put("remoteDisplayName", displayName)
				.put("incoming", true).put("answered", false);
		if (conference != null) {
			call_.put("conferenceId", conference.getString("id"));
			participants(conference).getJSONObject(0).put("isLocalDevice", true);
			engine_.sendEvent("conferenceUpdated", new JSONObject().put("conference", copy(conference)));
		}
		setLine("STATE_INCOMING");
	}

	/**
	 * The call on the line is answered: it connects and its conference, with the user on this
	 * device, becomes the active one.
	 */
	private void connect() throws JSONException {
		setLine("STATE_CONNECTED");
		engine_.sendEvent("micMutedNotification", new JSONObject().put("micMuted", call_.optBoolean("micMuted", false)));
		JSONObject conference = conferences_.get(call_.optString("conferenceId"));
		if (conference != null) {
			JSONObject self = participants(conference).getJSONObject(0);
			boolean wasSearching = self.getString("status").equals("SEARCHING");
			for (int i = 0; i < participants(conference).length(); i++) {
				participants(conference).getJSONObject(i).put("status", "CONNECTED").put("isRinging", false);
			}
			self.put("isLocalDevice", true);
			conference.put("isActive", true);
			if (wasSearching) {
				engine_.sendEvent("conferenceSelfParticipantSearching",
						new JSONObject().put("type", "completed").put("conference", copy(conference)));
			}
			engine_.sendEvent("conferenceUpdated", new JSONObject().put("conference", copy(conference)));
		}
	}

	/**
	 * Ends the call on the line. A line still free then rings for a conference still searching for
	 * the user.
	 */
	private void endCall(String reason) throws JSONException {
		JSONObject conference = conferences_.get(call_.optString("conferenceId"));
		call_.put("reason", reason);
		setLine("STATE_DISCONNECTED");
		setLine("STATE_TERMINATED");
		call_ = null;
		onHold_ = false;
		if (conference != null) {
			if (participants(conference).getJSONObject(0).getString("status").equals("SEARCHING")) {
				engine_.sendEvent("conferenceSelfParticipantSearching",
						new JSONObject().put("type", "completed").put("conference", copy(conference)));
			}
			destroy(conference);
		}
		// The app takes events on the main thread, and those of a command only after its response:
		// posted twice, the ring comes after the app has seen the line free.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				handler_.post(ringSearchingConference_);
			}
		});
	}

	private final Runnable ringSearchingConference_ = new Runnable() {
		@Override
		public void run() {
			synchronized (engine_) {
				try {
					ringSearchingConference();
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	};

	private void ringSearchingConference() throws JSONException {
		for (JSONObject conference : conferences_.values()) {
			if (isFree() && participants(conference).getJSONObject(0).getString("status").equals("SEARCHING")) {
				JSONObject caller = participants(conference).getJSONObject(1);
				ring(caller.getString("dialstring"), caller.getString("displayName"), conference);
				return;
			}
		}
	}

	/**
	 * Sends the line's new state and tells the other parts of the engine.
	 */
	private void setLine(String type) throws JSONException {
		lineState_ = type.equals("STATE_TERMINATED") ? "FREE" : type;
		JSONObject details = new JSONObject().put("type", type).put("lineNum", 0)
				.put("caller", call_.getString("remoteParty"))
				.put("remoteDisplayName", call_.getString("remoteDisplayName"));
		if (call_.has("reason")) {
			details.put("reason", call_.getString("reason"));
		}
		engine_.sendEvent("callNotification", details);
		engine_.callStateChanged(type, call_);
	}

	private int addParticipant(String conferenceId, String dialString) throws JSONException {
		if (!isConferencing()) {
			return RES_MULTIPARTY_NOT_SUPPORTED;
		}
		JSONObject conference = conferences_.get(conferenceId);
		if (conference == null || !conference.optBoolean("isActive") || dialString.length() == 0) {
			return RES_INVALID_REQUEST;
		}
		if (findParticipant(conference, "dialstring", dialString) != null) {
			return RES_ALREADY_JOINING;
		}
		if (participants(conference).length() >= MAX_PARTICIPANTS) {
			return RES_RESOURCES_FULL;
		}
		JSONObject participant = participant(dialString, "", "SEARCHING").put("isRinging", true);
		participants(conference).put(participant);
		engine_.sendEvent("conferenceUpdated", new JSONObject().put("conference", copy(conference)));
		// The invited party answers.
		participant.put("status", "CONNECTED").put("isRinging", false);
		engine_.sendEvent("conferenceParticipantJoined",
				new JSONObject().put("conference", copy(conference)).put("participant", copy(participant)));
		engine_.sendEvent("conferenceUpdated", new JSONObject().put("conference", copy(conference)));
		return RES_OK;
	}

	private int removeParticipant(String conferenceId, String participantId) throws JSONException {
		JSONObject conference = conferences_.get(conferenceId);
		JSONObject participant = (conference != null) ? findParticipant(conference, "id", participantId) : null;
		if (participant == null) {
			return RES_INVALID_REQUEST;
		}
		if (!participant.optBoolean("isSelf")) {
			removeFromConference(conference, participant);
		} else if (call_ != null && conferenceId.equals(call_.optString("conferenceId"))) {
			// The user leaves (or declines) the conference of the line's call.
			endCall(participant.getString("status").equals("SEARCHING") ? "busy" : "local");
		} else {
			// The user declines a conference offered while the line is busy.
			engine_.sendEvent("conferenceSelfParticipantSearching",
					new JSONObject().put("type", "completed").put("conference", copy(conference)));
			destroy(conference);
		}
		return RES_OK;
	}

	/**
	 * Ends the call on the line and joins the conference searching for the user.
	 */
	private int migrate(String conferenceId) throws JSONException {
		JSONObject conference = conferences_.get(conferenceId);
		if (conference == null || !participants(conference).getJSONObject(0).getString("status").equals("SEARCHING")) {
			return RES_INVALID_REQUEST;
		}
		if (!isFree()) {
			endCall("local");
		}
		JSONObject caller = participants(conference).getJSONObject(1);
		call_ = new JSONObject().put("remoteParty", caller.getString("dialstring"))
				.put("remoteDisplayName", caller.getString("displayName")).put("incoming", true)
				.put("answered", true).put("conferenceId", conferenceId);
		setLine("STATE_DIALTONE");
		connect();
		return RES_OK;
	}

	/**
	 * Brings the parties of the conference searching for the user into the active one.
	 */
	private int merge(String conferenceId) throws JSONException {
		JSONObject incoming = conferences_.get(conferenceId);
		JSONObject active = activeConference();
		if (incoming == null || active == null || incoming == active) {
			return RES_INVALID_REQUEST;
		}
		if (participants(active).length() + participants(incoming).length() - 1 > MAX_PARTICIPANTS) {
			return RES_RESOURCES_FULL;
		}
		engine_.sendEvent("conferenceSelfParticipantSearching",
				new JSONObject().put("type", "completed").put("conference", copy(incoming)));
		destroy(incoming);
		for (int i = 1; i < participants(incoming).length(); i++) {
			participants(active).put(participants(incoming).getJSONObject(i));
		}
		engine_.sendEvent("conferenceUpdated", new JSONObject().put("conference", copy(active)));
		for (int i = 1; i < participants(incoming).length(); i++) {
			engine_.sendEvent("conferenceParticipantJoined", new JSONObject().put("conference", copy(active))
					.put("participant", copy(participants(incoming).getJSONObject(i))));
		}
		return RES_OK;
	}

	private JSONObject activeConference() {
		return (call_ != null) ? conferences_.get(call_.optString("conferenceId")) : null;
	}

	/**
	 * A new conference whose first participant is the user, searching until the user is in, on
	 * this device only once the conference is joined here.
	 */
	private JSONObject newConference(String name, boolean active) throws JSONException {
		String id = "conf-" + nextId_++;
		JSONObject self = participant("contact:self", engine_.getCoreSettings().optString("sip_displayName", ""), "SEARCHING")
				.put("isSelf", true).put("isLocalDevice", false);
		JSONObject conference = new JSONObject().put("id", id).put("name", name).put("dialstring", id)
				.put("isActive", active).put("callEscalationEnabled", true).put("kickEnabled", true)
				.put("participants", new JSONArray().put(self));
		conferences_.put(id, conference);
		return conference;
	}

	private JSONObject participant(String dialString, String displayName, String status) throws JSONException {
		return new JSONObject().put("id", "part-" + nextId_++).put("dialstring", dialString)
				.put("displayName", displayName).put("status", status);
	}

	private void removeFromConference(JSONObject conference, JSONObject participant) throws JSONException {
		JSONArray participants = participants(conference);
		for (int i = 0; i < participants.length(); i++) {
			if (participants.getJSONObject(i) == participant) {
				participants.remove(i);
			}
		}
		engine_.sendEvent("conferenceParticipantLeft",
				new JSONObject().put("conference", copy(conference)).put("participant", copy(participant)));
		engine_.sendEvent("conferenceUpdated", new JSONObject().put("conference", copy(conference)));
	}

	private void destroy(JSONObject conference) throws JSONException {
		conferences_.remove(conference.getString("id"));
		engine_.sendEvent("conferenceDestroyed", new JSONObject().put("conference", copy(conference)));
	}

	private static JSONArray participants(JSONObject conference) throws JSONException {
		return conference.getJSONArray("participants");
	}

	private static JSONObject findParticipant(JSONObject conference, String key, String value) throws JSONException {
		for (int i = 0; i < participants(conference).length(); i++) {
			JSONObject participant = participants(conference).getJSONObject(i);
			if (participant.optString(key).equals(value)) {
				return participant;
			}
		}
		return null;
	}

	/**
	 * Events carry the state as it is when they are sent.
	 */
	private static JSONObject copy(JSONObject json) throws JSONException {
		return new JSONObject(json.toString());
	}
}
