/*
 * Robolectric tests of calling in the application. Each test signs in on a new CoreEngine, drives
 * the main screen, the conferences list or telephony broadcasts, and then checks the commands the
 * engine received, its line state and what the screens show. Helpers dial from the main screen's
 * box, broadcast phone states and find rows in a freshly built conferences list. Each action is
 * followed by idle, so the engine's answers posted to the main thread have run before the asserts.
 */
package com.mellera.miroid;

import static com.mellera.miroid.AppStarter.idle;
import static com.mellera.miroid.AppStarter.lastParams;
import static com.mellera.miroid.AppStarter.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mellera.enginestub.Calls;
import com.mellera.enginestub.CoreEngine;
import com.mellera.miroid.ui.ConferencesActivity;
import com.mellera.miroid.ui.ConferencesAdapter;
import com.mellera.miroid.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	/**
	 * Fetched from CoreEngine.getCurrent on each use, since every test starts from a new core and
	 * so a new engine.
	 */
	private static Calls calls() {
		return CoreEngine.getCurrent().getCalls();
	}

	/**
	 * Types into the dial box and presses call; the idle afterwards runs what the engine's answer
	 * posted, so the line and the screens have changed when this returns.
	 */
	private static void dial(MainActivity main, String dialString) {
		((EditText)main.findViewById(R.id.main_dial_string)).setText(dialString);
		main.findViewById(R.id.main_dial_call).performClick();
		idle();
	}

	private static void phoneState(MiroidApplication app, String state) {
		// Sends the broadcast the telephony system sends when the phone's call state changes, with
		// the new state as its extra, so the application reacts as it would to a real cellular
		// call.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		idle();
	}

	/**
	 * The row is rebuilt by row, so the click goes to a view bound to the current conference
	 * state.
	 */
	private static void clickRow(String dialString, boolean conferenceRow, int buttonId) {
		row(dialString, conferenceRow).findViewById(buttonId).performClick();
		idle();
	}

	/**
	 * The conferences list's row whose participant (or, for a conference row, whose first other
	 * participant) has that dial string.
	 */
	private static View row(String dialString, boolean conferenceRow) {
		// A new activity each time, so the adapter reflects the conferences handler's state at
		// this moment rather than when an earlier row was taken.
		ConferencesActivity activity = Robolectric.buildActivity(ConferencesActivity.class).setup().get();
		ListView list = activity.getListView();
		ConferencesAdapter adapter = (ConferencesAdapter)list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			ConferencesAdapter.AdapterElement element = (ConferencesAdapter.AdapterElement)adapter.getItem(i);
			// Skips elements of the other kind, so a participant row and a conference row with the
			// same dial string are told apart.
			if ((element instanceof ConferencesAdapter.AdapterElementConference) != conferenceRow) {
				continue;
			}
			// For a conference row the dial string is read from its participants array at index 1;
			// a participant row carries it directly in its own json.
			String party = (conferenceRow ? element.json.optJSONArray("participants").optJSONObject(1) : element.json).optString("dialstring");
			if (party.equals(dialString)) {
				// A null convertView makes the adapter inflate a new row, whose buttons the tests
				// then click.
				return adapter.getView(i, null, list);
			}
		}
		// Failing here names the dial string that had no row.
		throw new AssertionError("no row for " + dialString);
	}

	/**
	 * Dialling on a free line must carry the core's call settings into makeCall.
	 */
	@Test
	public void theDialBoxCallsWithTheCoreSettingsAndTheViewTabShows() throws Exception {
		MiroidApplication app = AppStarter.startService();
		// Set after startService, once the current engine exists, and before the sign-in so they
		// are in place for it; they come back in makeCall as micMuted true and maxBandwidth
		// 256000.
		CoreEngine.getCurrent().getCoreSettings().put("micDefaultMutedOnCall", true).put("defaultCellBandwidth", 256000);
		AppStarter.passLicence(app);
		app.performAuthentication("alice", "wonderland", "");
		idle();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_dial).getVisibility());
		// No custom call button mapping is set here, so the custom dial button stays hidden; the
		// last test sets one.
		assertEquals(View.GONE, main.findViewById(R.id.main_dial_custom).getVisibility());

		dial(main, "carol@example.org");
		JSONObject call = lastParams("makeCall");
		assertEquals("carol@example.org", call.getString("dialString"));
		assertTrue(call.getBoolean("micMuted"));
		assertEquals(256000, call.getInt("maxBandwidth"));
		// A single dial on a free line makes a call, connects the line, switches the main screen
		// to the view tab and counts as a connected conference.
		assertEquals(LineHandler.LineStatus.CONNECTED, app.getLineHandler().getStatus());
		assertEquals(MainActivity.TABID_VIEW, main.getTabHost().getCurrentTabTag());
		assertTrue(app.getConferencesHandler().isConferenceConnected());
	}

	@Test
	public void aPartyAddedFromTheDialBoxIsKickedAndTheCallDroppedFromTheConferencesList() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		dial(main, "carol@example.org");
		// Dialling on a connected line adds the party to the conference instead of calling. The
		// count goes from 3 to 2 when the participant row's drop kicks that party, and the
		// conference row's drop then ends the call, leaving the line FREE and the list empty.
		dial(main, "dave@example.org");
		assertEquals("dave@example.org", lastParams("conferenceAddParticipant").getString("dialstring"));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.conferences_msg_conference_invite_ok, "dave@example.org")));
		assertEquals(3, app.getConferencesHandler().getCurrentParticipantsCount());

		clickRow("dave@example.org", false, R.id.row_conference_participant_drop);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.conferences_msg_conference_kick_ok, "dave@example.org")));
		assertEquals(2, app.getConferencesHandler().getCurrentParticipantsCount());

		clickRow("carol@example.org", true, R.id.row_conference_drop);
		assertEquals("FREE", calls().getLineState());
		assertTrue(app.getLineHandler().isFree());
		assertEquals(0, app.getConferencesHandler().getAdapter().getCount());
	}

	@Test
	public void conferenceRequestsFailWithTheTextOfTheirErrorCode() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		dial(main, "carol@example.org");
		// The expected toast is the invite failure text followed by the reason and its code
		// through %s and %d; for example, code -8 ends with the error-code label and -8 in
		// parentheses.
		String failure = app.getString(R.string.conferences_msg_conference_invite_failure, "carol@example.org") + ", %s. ("
				+ app.getString(R.string.conferences_msg_error_code) + " %d)";

		// Inviting the party already in the call is refused with -8, already joining conference.
		dial(main, "carol@example.org");
		assertEquals(String.format(failure, app.getString(R.string.conferences_msg_error_already_joining_conference), -8), ShadowToast.getTextOfLatestToast());
		// Two more parties are accepted, and the third one added is refused with -7, multiparty
		// resources full.
		dial(main, "dave@example.org");
		dial(main, "erin@example.org");
		dial(main, "frank@example.org");
		// The template names the first party; replace swaps in the party that was refused.
		assertEquals(String.format(failure.replace("carol", "frank"), app.getString(R.string.conferences_msg_error_multiparty_resources_full), -7),
				ShadowToast.getTextOfLatestToast());
		// A hand-built add for a conference id the engine does not know fails with -1, invalid
		// request; the display name in appData matches the template's party.
		JSONObject unknown = new JSONObject().put("command", "conferenceAddParticipant")
				.put("params", new JSONObject().put("conferenceId", "nowhere").put("dialstring", "carol@example.org"))
				.put("appData", new JSONObject().put("displayName", "carol@example.org"));
		app.processCommand(unknown);
		idle();
		assertEquals(String.format(failure, app.getString(R.string.conferences_msg_error_invalid_request), -1), ShadowToast.getTextOfLatestToast());
		// Setting the conferencing API version to 1 while connected makes the next add fail with
		// -3, multiparty not supported.
		CoreEngine.getCurrent().getCoreSettings().put("cssAPIversion_conferencing", 1);
		dial(main, "carol@example.org");
		assertEquals(String.format(failure, app.getString(R.string.conferences_msg_error_multiparty_not_supported), -3), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anIncomingCallIsPromptedRingsAndIsAnsweredFromTheMainScreen() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		// Vibrator ring is enabled before the call comes in, so ringing starts the vibrator.
		app.enableVibratorRing(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		calls().callIn("grace@example.org", "Grace");
		idle();
		// The prompt shows the caller's display name, and the end-plus-answer button is hidden
		// because no other call is up.
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_incoming).getVisibility());
		assertEquals("Grace", ((TextView)main.findViewById(R.id.main_incoming_names)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.main_incoming_endplusanswer).getVisibility());
		Vibrator vibrator = (Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());

		// Answering connects the line, hides the prompt and stops the vibrator.
		main.findViewById(R.id.main_incoming_answer).performClick();
		idle();
		assertEquals("STATE_CONNECTED", calls().getLineState());
		assertEquals(View.GONE, main.findViewById(R.id.main_incoming).getVisibility());
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void theRingDevicesFollowThePreferencesAndTheDeviceAndStopOnDrop() throws Exception {
		// A camera with a flash is registered before sign-in so the application has a torch to
		// ring with; camera id 0 is the one checked below.
		CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		CameraManager cameras = (CameraManager)org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
		shadowOf(cameras).addCamera("0", flash);
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		// With flash on and vibrator off, ringing lights the torch only.
		app.enableFlashRing(true);
		app.enableVibratorRing(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		calls().callIn("grace@example.org", "Grace");
		idle();
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		assertFalse(shadowOf((Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		// Dropping from the prompt frees the line and turns the torch off.
		main.findViewById(R.id.main_incoming_drop).performClick();
		idle();
		assertEquals("FREE", calls().getLineState());
		assertFalse(shadowOf(cameras).getTorchMode("0"));
	}

	@Test
	public void aRingingPhoneHoldsTheCallAndRefusesAnIncomingOneBusy() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		dial(main, "carol@example.org");
		// A ringing cellular phone puts the connected call on hold, and the idle state resumes it.
		phoneState(app, TelephonyManager.EXTRA_STATE_RINGING);
		assertTrue(calls().isOnHold());
		phoneState(app, TelephonyManager.EXTRA_STATE_IDLE);
		assertFalse(calls().isOnHold());
		// Hanging up from the engine's side frees the line before the second part.
		calls().hangUp();
		idle();

		// While the cellular phone rings, an incoming call is dropped with reason busy and the
		// prompt never shows.
		phoneState(app, TelephonyManager.EXTRA_STATE_RINGING);
		calls().callIn("heidi@example.org", "Heidi");
		idle();
		assertEquals("busy", lastParams("dropCall").getString("reason"));
		assertEquals("FREE", calls().getLineState());
		assertEquals(View.GONE, main.findViewById(R.id.main_incoming).getVisibility());
	}

	@Test
	public void aRedirectRequestIsCalledWithItsContextOnceTheCallIsGone() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		dial(main, "carol@example.org");
		// During a connected call the engine asks for a call to another party with a context; the
		// application's next makeCall carries that dial string and ctx, and the line ends up
		// connected again.
		calls().redirect("ivan@example.org", "ctx-7");
		idle();
		JSONObject call = lastParams("makeCall");
		assertEquals("ivan@example.org", call.getString("dialString"));
		assertEquals("ctx-7", call.getString("ctx"));
		assertEquals("STATE_CONNECTED", calls().getLineState());
	}

	@Test
	public void aConferenceOnTheOtherDeviceIsTakenOverAfterTheCurrentCall() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		dial(main, "carol@example.org");
		// The engine reports a conference running on the user's other device and returns its id.
		String conferenceId = calls().conferenceOnOtherDevice("judy@example.org", "Judy");
		idle();
		// Taking over from its conference row sends a second makeCall that dials the conference
		// id; the line stays connected with two participants.
		clickRow("judy@example.org", true, R.id.row_conference_takeover);
		assertEquals(conferenceId, lastParams("makeCall").getString("dialString"));
		assertEquals(2, sent("makeCall").size());
		assertEquals("STATE_CONNECTED", calls().getLineState());
		assertEquals(2, app.getConferencesHandler().getCurrentParticipantsCount());
	}

	@Test
	public void aConferenceOfferedDuringACallIsMergedMigratedOrDeclined() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		dial(main, "carol@example.org");
		// An incoming call during a call shows the prompt with end-plus-answer visible.
		calls().callIn("kim@example.org", "Kim");
		idle();
		assertEquals("Kim", ((TextView)main.findViewById(R.id.main_incoming_names)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_incoming_endplusanswer).getVisibility());
		// Answering merges the caller into the current call, giving three participants and the
		// enter toast.
		main.findViewById(R.id.main_incoming_answer).performClick();
		idle();
		assertEquals(3, app.getConferencesHandler().getCurrentParticipantsCount());
		assertEquals(View.GONE, main.findViewById(R.id.main_incoming).getVisibility());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.conferences_msg_conference_enter_ok, "Kim")));

		calls().callIn("leo@example.org", "Leo");
		idle();
		// Dropping the second offer leaves the conference unchanged at three.
		main.findViewById(R.id.main_incoming_drop).performClick();
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.main_incoming).getVisibility());
		assertEquals(3, app.getConferencesHandler().getCurrentParticipantsCount());

		calls().callIn("mia@example.org", "Mia");
		idle();
		// End-plus-answer ends the current conference and answers the new caller, leaving a
		// two-party call.
		main.findViewById(R.id.main_incoming_endplusanswer).performClick();
		idle();
		assertEquals(2, app.getConferencesHandler().getCurrentParticipantsCount());
		assertEquals("STATE_CONNECTED", calls().getLineState());
		assertEquals(View.GONE, main.findViewById(R.id.main_incoming).getVisibility());
	}

	@Test
	public void aConferenceOfferedDuringACallIsTakenOverFromItsRowOrRingsOnceTheLineIsFree() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		dial(main, "carol@example.org");
		// An offer during a call is listed as its own conference row with takeover shown and drop
		// hidden, while the current call's row keeps drop; no new makeCall is sent.
		calls().callIn("nina@example.org", "Nina");
		idle();
		View nina = row("nina@example.org", true);
		assertEquals(View.VISIBLE, nina.findViewById(R.id.row_conference_takeover).getVisibility());
		assertEquals(View.GONE, nina.findViewById(R.id.row_conference_drop).getVisibility());
		assertEquals(View.VISIBLE, row("carol@example.org", true).findViewById(R.id.row_conference_drop).getVisibility());
		assertEquals("carol@example.org", lastParams("makeCall").getString("dialString"));
		assertEquals("STATE_CONNECTED", calls().getLineState());

		// Once the current call ends, the waiting offer rings as an incoming call on the line.
		calls().hangUp();
		idle();
		assertEquals("STATE_INCOMING", calls().getLineState());
		// Answering it from the prompt connects the line and gives its row a drop button.
		main.findViewById(R.id.main_incoming_answer).performClick();
		idle();
		assertEquals("STATE_CONNECTED", calls().getLineState());
		assertEquals(View.GONE, main.findViewById(R.id.main_incoming).getVisibility());
		assertEquals(View.VISIBLE, row("nina@example.org", true).findViewById(R.id.row_conference_drop).getVisibility());

		// A new offer taken over from its row connects at once without the prompt.
		calls().callIn("olga@example.org", "Olga");
		idle();
		clickRow("olga@example.org", true, R.id.row_conference_takeover);
		assertEquals("STATE_CONNECTED", calls().getLineState());
		assertEquals(View.GONE, main.findViewById(R.id.main_incoming).getVisibility());
		assertEquals(View.VISIBLE, row("olga@example.org", true).findViewById(R.id.row_conference_drop).getVisibility());
		// Nina's conference is gone: Olga's row and its two participants are left.
		assertEquals(3, app.getConferencesHandler().getAdapter().getCount());
	}

	@Test
	public void aParticipantWithoutAStatusIsListedAndAConferenceWithoutParticipantsLeavesTheList() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		ListView list = Robolectric.buildActivity(ConferencesActivity.class).setup().get().getListView();
		// A participant with only a dial string still gets a row showing it; it is at position 1
		// because the conference's own row comes first.
		AppStarter.deliverEvent(app, "conferenceUpdated", "{\"conference\":{\"id\":\"c1\",\"participants\":[{\"dialstring\":\"erin@example.org\"}]}}");
		idle();
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("erin@example.org", ((TextView)row.findViewById(R.id.row_conference_participant_title)).getText().toString());
		// An update whose conference has no participants field removes the conference, which
		// empties the list.
		AppStarter.deliverEvent(app, "conferenceUpdated", "{\"conference\":{\"id\":\"c1\"}}");
		idle();
		assertEquals(0, list.getCount());
	}

	@Test
	public void theDialBoxFollowsTheCoreSettingsAndTheLine() throws Exception {
		MiroidApplication app = AppStarter.startService();
		// Numeric dial strings make the dial box a phone keypad, and with the button mapped to
		// operator, the custom button shows and dials operatorNumber.
		CoreEngine.getCurrent().getCoreSettings().put("dialstringDefaultAlphanum", false).put("operatorNumber", "100")
				.put("cssAPIversion_conferencing", 1);
		// The mapping is written into the application's field by reflection before sign-in.
		ReflectionHelpers.setField(app, "custom_call_button_mapping", "operator");
		AppStarter.passLicence(app);
		app.performAuthentication("alice", "wonderland", "");
		idle();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText)main.findViewById(R.id.main_dial_string)).getInputType());
		TextView custom = (TextView)main.findViewById(R.id.main_dial_custom);
		assertEquals("100", custom.getText().toString());

		custom.performClick();
		idle();
		assertEquals("100", lastParams("makeCall").getString("dialString"));
		// With conferencing API version 1 there are no participant names.
		assertNull(app.getConferencesHandler().getParticipantNames());
		// Without conferencing a busy line's button drops.
		dial(main, "carol@example.org");
		assertEquals("FREE", calls().getLineState());
		assertEquals(1, sent("makeCall").size());
		// Without conferencing the prompt names the caller of the line.
		calls().callIn("nina@example.org", "Nina");
		idle();
		assertEquals("nina@example.org", ((TextView)main.findViewById(R.id.main_incoming_names)).getText().toString());
	}
}
