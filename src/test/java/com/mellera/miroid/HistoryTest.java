/*
 * Robolectric tests of the call history list. Calls made, answered or missed through the stub
 * engine become rows whose title, type text, colour and time are read back with ContactsTest's row
 * helpers. The private call and callIn helpers each run a whole call and hang it up, calling idle
 * after each step so the history entry arrives before rows are read. Other tests feed JSON entries
 * straight into the history adapter to check how guests, unknown parties and missing fields are
 * shown, and drive the main menu's search and clear.
 */
package com.mellera.miroid;

import static com.mellera.miroid.AppStarter.idle;
import static com.mellera.miroid.AppStarter.lastParams;
import static com.mellera.miroid.AppStarter.sent;
import static com.mellera.miroid.ContactsTest.editor;
import static com.mellera.miroid.ContactsTest.longPress;
import static com.mellera.miroid.ContactsTest.pick;
import static com.mellera.miroid.ContactsTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mellera.enginestub.Calls;
import com.mellera.enginestub.CoreEngine;
import com.mellera.miroid.ui.EditContactActivity;
import com.mellera.miroid.ui.HistoryActivity;
import com.mellera.miroid.ui.HistoryAdapter;
import com.mellera.miroid.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private static void call(MiroidApplication app, String dialString) throws Exception {
		// Dials through the app's line handler and hangs up from the engine side, which leaves one
		// outgoing history entry.
		app.getLineHandler().makeCall(dialString, null, null);
		idle();
		CoreEngine.getCurrent().getCalls().hangUp();
		idle();
	}

	private static void callIn(MiroidApplication app, String dialString, String name, boolean answer) throws Exception {
		Calls calls = CoreEngine.getCurrent().getCalls();
		// The engine starts an incoming call. When it is answered through the line handler it is
		// expected later as incoming; when it is not, as missed. The engine hangs up in both
		// cases.
		calls.callIn(dialString, name);
		idle();
		if (answer) {
			app.getLineHandler().answerCall();
			idle();
		}
		calls.hangUp();
		idle();
	}

	private static int colour(HistoryActivity history, int position, int id) {
		// Reads the detail or title text colour of a freshly built row, to compare with resolved
		// colour resources.
		return ((TextView)ContactsTest.row(history, position).findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void endedCallsShowTheirPartyTypeAndTimeAndATapCallsBack() throws Exception {
		MiroidApplication app = AppStarter.startService();
		AppStarter.passLicence(app);
		// Before authentication, invalidateSync sends no getHistory; signing in does.
		app.getHistoryHandler().invalidateSync();
		assertTrue(sent("getHistory").isEmpty());
		app.performAuthentication("alice", "wonderland", "");
		idle();
		assertTrue(sent("getHistory").size() > 0);
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();

		call(app, "bob@vendor.example");
		callIn(app, "carol@example.org", "Carol", false);
		callIn(app, "dave@example.org", "Dave", true);
		// Three calls give three rows, newest first, so the last call is row 0.
		assertEquals(3, history.getListAdapter().getCount());
		// The outgoing call's title is expected to be only the part of its dial string before the
		// @, while the other two keep the whole address.
		String[][] rows = {
				{"dave@example.org", app.getString(R.string.history_row_call_type_incoming)},
				{"carol@example.org", app.getString(R.string.history_row_call_type_missed)},
				{"bob", app.getString(R.string.history_row_call_type_outgoing)},
		};
		// Holds the colours in the same order as rows, so index i checks row i's detail colour.
		int[] colours = {R.color.history_row_call_type_incoming, R.color.history_row_call_type_missed, R.color.history_row_call_type_outgoing};
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i][0], rowText(history, i, R.id.textview_row_history_title));
			assertEquals(rows[i][0], rows[i][1], rowText(history, i, R.id.textview_row_history_detail));
			assertEquals(rows[i][0], app.getColor(colours[i]), colour(history, i, R.id.textview_row_history_detail));
			// A call from the same day shows only a 12-hour time; a row from another day also
			// shows the date, as the titles test checks.
			assertTrue(rowText(history, i, R.id.textview_row_history_time).matches("\\d{1,2}:\\d\\d [AP]M"));
		}

		// Tapping the outgoing call's row calls back the full dial string, not its shortened
		// title.
		shadowOf(history.getListView()).performItemClick(2);
		idle();
		assertEquals("bob@vendor.example", lastParams("makeCall").getString("dialString"));
	}

	@Test
	public void theLongPressMenuCopiesAddsToContactsDeletesAndCallsButAGuestEntryOnlyDeletes() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		call(app, "bob@example.org");
		callIn(app, "__guest__17@vendor.example", "Ann", false);
		callIn(app, "carol@example.org", "Carol", true);

		// Row 2 is the oldest call. Copy puts its address on the clipboard, and add-to-contacts
		// opens the editor with that address in both the name and SIP id fields.
		longPress(history, 2);
		pick(app.getString(R.string.dialog_longclick_history_copy));
		assertEquals("bob@example.org", ((ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		pick(app.getString(R.string.dialog_longclick_history_addtocontacts));
		EditContactActivity edit = editor(history);
		assertEquals("bob@example.org", ((EditText)edit.findViewById(R.id.edittext_editcontact_name)).getText().toString());
		assertEquals("bob@example.org", ((EditText)edit.findViewById(R.id.edittext_editcontact_sipuri)).getText().toString());
		// Deleting row 0 sends deleteHistoryEntry with that row's item id and leaves two rows.
		int carol = (int)history.getListAdapter().getItemId(0);
		longPress(history, 0);
		pick(app.getString(R.string.dialog_longclick_history_delete));
		assertEquals(carol, lastParams("deleteHistoryEntry").getInt("id"));
		assertEquals(2, history.getListAdapter().getCount());

		// The guest entry is now row 0. Tapping it places no call and its menu has a single entry,
		// while the call entry on row 1 dials the outgoing call's address.
		int calls = sent("makeCall").size();
		shadowOf(history.getListView()).performItemClick(0);
		longPress(history, 0);
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		assertEquals(calls, sent("makeCall").size());
		longPress(history, 1);
		pick(app.getString(R.string.dialog_longclick_history_call));
		assertEquals("bob@example.org", lastParams("makeCall").getString("dialString"));
	}

	@Test
	public void rowsTitleGuestsAndUnknownPartiesAndShowTheDateOfAnotherDay() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// Columns are remote_party, remote_display_string, is_guest as text, and the expected
		// title. A guest with no display name shows the part before the @ plus "(Guest)", the
		// display string " GUEST " gives plain "Guest", a named guest gets "(Guest)" after the
		// name, and an empty party gives "Unknown".
		String[][] cases = {
				{"__guest__1@vendor.example", "", "true", "__guest__1 (Guest)"},
				{"__guest__2@vendor.example", " GUEST ", "true", "Guest"},
				{"__guest__3@example.org", "Ann", "true", "Ann (Guest)"},
				{"", "", "false", "Unknown"},
		};
		for (int i = 0; i < cases.length; i++) {
			// addEntry appends, so case i is read back from row i straight away.
			app.getHistoryHandler().getAdapter().addEntry(new JSONObject().put("id", 100 + i).put("remote_party", cases[i][0])
					.put("remote_display_string", cases[i][1]).put("is_guest", Boolean.parseBoolean(cases[i][2]))
					.put("end_date", "20200102150405000").put("call_type", "missed"));
			assertEquals(cases[i][3], rowText(history, i, R.id.textview_row_history_title));
			// This end_date is from another day, so the time view shows day, month, year and time.
			assertEquals("2-Jan-2020 3:04 PM", rowText(history, i, R.id.textview_row_history_time));
		}
		// A guest title uses the guest colour, while the unknown party stays black.
		assertEquals(app.getColor(R.color.history_row_title_call_type_guest), colour(history, 0, R.id.textview_row_history_title));
		assertEquals(app.getColor(android.R.color.black), colour(history, 3, R.id.textview_row_history_title));

		// A field missing or unreadable is left blank, also on a recycled row.
		HistoryAdapter adapter = app.getHistoryHandler().getAdapter();
		// An end_date that cannot be read leaves the time blank even though getView recycles row
		// 3's view, which had a time.
		adapter.addEntry(new JSONObject().put("id", 104).put("remote_party", "erin@example.org").put("end_date", "yesterday").put("call_type", "missed"));
		adapter.addEntry(new JSONObject().put("id", 105).put("remote_party", "frank@example.org").put("end_date", "20200102150405000"));
		View row = adapter.getView(4, ContactsTest.row(history, 3), history.getListView());
		assertEquals("", ((TextView)row.findViewById(R.id.textview_row_history_time)).getText().toString());
		// Entry 105 has no call_type, so its detail is blank even on a view that had shown a type.
		row = adapter.getView(5, row, history.getListView());
		assertEquals("frank@example.org", ((TextView)row.findViewById(R.id.textview_row_history_title)).getText().toString());
		assertEquals("", ((TextView)row.findViewById(R.id.textview_row_history_detail)).getText().toString());
	}

	@Test
	public void theMainMenuSearchesTheHistoryAndClearsItOnceConfirmed() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		call(app, "bob@example.org");
		call(app, "carol@example.org");
		// Selecting the history tab makes the main menu's search and clear act on the history list
		// instead of the contacts.
		main.selectTab(MainActivity.TABID_HISTORY);

		ContactsTest.search(main, "car", AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, history.getListAdapter().getCount());
		assertEquals("carol@example.org", rowText(history, 0, R.id.textview_row_history_title));
		ContactsTest.search(main, "zed", AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, history.getListAdapter().getCount());
		assertEquals(app.getString(R.string.history_empty_search, "zed"),
				((TextView)history.findViewById(R.id.history_text_empty_list)).getText().toString());
		// The neutral button brings every row back even with empty text.
		ContactsTest.search(main, "", AlertDialog.BUTTON_NEUTRAL);
		assertEquals(2, history.getListAdapter().getCount());

		shadowOf(main).clickMenuItem(R.id.menu_history_clear);
		// Cancelling the clear confirmation sends no deleteHistory, and only the positive button
		// empties the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(sent("deleteHistory").isEmpty());
		shadowOf(main).clickMenuItem(R.id.menu_history_clear);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, history.getListAdapter().getCount());
	}
}
