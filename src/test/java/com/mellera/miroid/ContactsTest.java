/*
 * Robolectric tests that drive the contact list, the contact editor, the row long-press menu and
 * the main menu search through real activities, while the stub engine records every command it
 * gets. Each test first signs in or starts the service through AppStarter, builds its activities
 * with setup, and calls idle after each action so that queued engine replies and list updates land
 * before the next assertion. Results are read from the engine's recorded parameters (lastParams,
 * sent) and from rows rebuilt out of the list adapter. The static helpers row, rowText, pick,
 * longPress, editor and search are reused by HistoryTest.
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

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mellera.android.utils.MenuListAdapter;
import com.mellera.enginestub.CoreEngine;
import com.mellera.miroid.ui.ContactListActivity;
import com.mellera.miroid.ui.EditContactActivity;
import com.mellera.miroid.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Asks the adapter for a new view with no view to recycle, so the row shows the adapter's
	 * current data rather than whatever the ListView last laid out.
	 */
	static View row(android.app.ListActivity list, int position) {
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	/**
	 * The view with that id is cast to TextView, so an id that the row lacks fails with a
	 * NullPointerException rather than a failed assertion.
	 */
	static String rowText(android.app.ListActivity list, int position, int id) {
		return ((TextView)row(list, position).findViewById(id)).getText().toString();
	}

	/**
	 * Picks the entry of that name in the last dialog's list.
	 */
	static void pick(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		// Every adapter item is cast to MenuListAdapter.MenuItemListAdapter and compared by exact
		// name; the first match is clicked, and idle lets the chosen action reach the engine
		// before the caller checks.
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuListAdapter.MenuItemListAdapter)items.getItem(i)).name.equals(name)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		// Reached only when no entry carries that name, so the test fails and reports the name it
		// looked for.
		throw new AssertionError("no entry " + name);
	}

	/**
	 * Calls the list's long-click listener directly with a null view, so the listener has to work
	 * from the position and from the adapter's item id for that position.
	 */
	static void longPress(android.app.ListActivity list, int position) {
		list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), null, position,
				list.getListAdapter().getItemId(position));
	}

	static EditContactActivity editor(android.app.Activity from) {
		// Takes the next intent that activity started, which uses it up, so each editor call has
		// to follow exactly one action that opened an editor.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Checking the target class first makes the wrong screen fail clearly before anything is
		// built from the intent.
		assertEquals(EditContactActivity.class.getName(), intent.getComponent().getClassName());
		// The editor is built from that same intent, so it sees the extras the app put in it, such
		// as which contact to show.
		return Robolectric.buildActivity(EditContactActivity.class, intent).setup().get();
	}

	private static void save(EditContactActivity edit, String name, String sipId) {
		((EditText)edit.findViewById(R.id.edittext_editcontact_name)).setText(name);
		((EditText)edit.findViewById(R.id.edittext_editcontact_sipuri)).setText(sipId);
		// Both fields are set before save is clicked; idle then lets either the engine command or
		// the missing-field dialog appear before the caller checks.
		edit.findViewById(R.id.button_editcontact_save).performClick();
		idle();
	}

	@Test
	public void contactsAddedFromTheMenuEditedAndDeletedFromTheirRowGoThroughTheEngine() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class).setup().get();

		// The add item is clicked on the main activity's menu, but the editor intent is taken from
		// the list activity, which is therefore the one expected to start it.
		shadowOf(main).clickMenuItem(R.id.menu_contactlist_add);
		EditContactActivity edit = editor(list);
		// An empty name and then an empty SIP id each bring up their own missing-field dialog, and
		// neither sends addContact.
		save(edit, "", "frank@example.org");
		assertEquals(app.getString(R.string.dialog_editcontact_mssing_field_name_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		save(edit, "Frank", "");
		assertEquals(app.getString(R.string.dialog_editcontact_mssing_field_sip_id_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(sent("addContact").isEmpty());
		// A complete save finishes the editor.
		save(edit, "Frank", "frank@example.org");
		assertTrue(edit.isFinishing());
		shadowOf(main).clickMenuItem(R.id.menu_contactlist_add);
		save(editor(list), "Eve Adams", "eve@example.org");
		// The contact added second is expected at row 0, so the rows do not follow the order in
		// which contacts were added.
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("Eve Adams", rowText(list, 0, R.id.textview_row_contact_title));
		assertEquals("eve@example.org", rowText(list, 0, R.id.textview_row_contact_sip_uri));

		// The adapter's item id is the contact id the engine uses; updateContact's id parameter is
		// later compared with it.
		int eve = (int)list.getListAdapter().getItemId(0);
		longPress(list, 0);
		pick(app.getString(R.string.contactlist_row_menu_edit));
		edit = editor(list);
		assertEquals("Eve Adams", ((EditText)edit.findViewById(R.id.edittext_editcontact_name)).getText().toString());
		save(edit, "Eve Baker", "eve@example.org");
		assertEquals(eve, lastParams("updateContact").getInt("id"));
		assertEquals("Eve Baker", rowText(list, 0, R.id.textview_row_contact_title));
		assertEquals("Frank", rowText(list, 1, R.id.textview_row_contact_title));
		// Clicking the edit image on a row also opens the editor, and here the intent is expected
		// to come from the main activity rather than the list.
		row(list, 1).findViewById(R.id.imageview_row_contact_edit).performClick();
		assertEquals("Frank", ((EditText)editor(main).findViewById(R.id.edittext_editcontact_name)).getText().toString());

		// The delete entry sends deleteContact with that row's id, and the remaining contact moves
		// to row 0.
		int frank = (int)list.getListAdapter().getItemId(1);
		longPress(list, 1);
		pick(app.getString(R.string.contactlist_row_menu_delete));
		assertEquals(frank, lastParams("deleteContact").getInt("id"));
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals(eve, list.getListAdapter().getItemId(0));

		// A plain tap on a row places a call that dials the contact's SIP id.
		shadowOf(list.getListView()).performItemClick(0);
		idle();
		assertEquals("eve@example.org", lastParams("makeCall").getString("dialString"));
	}

	@Test
	public void theRowShowsThePresenceIconOfItsContactOnlyWhilePresenceIsEnabled() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		// A contact added through the engine stub's directory becomes row 0 once idle delivers the
		// change.
		CoreEngine.getCurrent().getContacts().addFromDirectory("Dana", "dana@example.org");
		idle();
		// Each case pairs a presence JSON with the drawable the row should load: an empty object
		// gives the unknown icon, the external endpoint flag wins over AVAILABLE, and an idle flag
		// on its own gives the idle icon.
		Object[][] cases = {
				{"{}", R.drawable.presence_icon_unknown},
				{"{\"presenceStatus\":\"AVAILABLE\"}", R.drawable.presence_icon_available},
				{"{\"presenceStatus\":\"NOT_AVAILABLE\"}", R.drawable.presence_icon_not_available},
				{"{\"presenceStatus\":\"AVAILABLE\",\"isExternalEndpoint\":true}", R.drawable.presence_icon_external_endpoint},
				{"{\"isIdle\":true}", R.drawable.presence_icon_idle},
		};
		for (Object[] presence : cases) {
			CoreEngine.getCurrent().getContacts().changePresence("dana@example.org", new JSONObject((String)presence[0]));
			idle();
			ImageView icon = (ImageView)row(list, 0).findViewById(R.id.imageview_row_contact_presence);
			assertEquals((String)presence[0], View.VISIBLE, icon.getVisibility());
			// getCreatedFromResId tells which drawable resource the icon was loaded from; the
			// case's JSON is the failure message, so a failure names the case.
			assertEquals((String)presence[0], presence[1], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}

		// Turning presence off in the core settings removes the icon from the layout (GONE), not
		// just its picture.
		app.saveCoreSettings(new JSONObject().put("enablePresence", false));
		idle();
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.imageview_row_contact_presence).getVisibility());
	}

	@Test
	public void theLongPressMenuOffersChatToAnAvailableContactWithImAndOnlyViewsAReadOnlyOne() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		CoreEngine.getCurrent().getContacts().addFromDirectory("Dana", "dana@example.org");
		idle();

		// A directory contact's menu has four entries: chat third, disabled both in the adapter
		// and on its view because the contact has no presence yet, and view rather than edit
		// fourth.
		longPress(list, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		assertEquals(4, items.getCount());
		assertEquals(app.getString(R.string.contactlist_row_menu_chat), ((MenuListAdapter.MenuItemListAdapter)items.getItem(2)).name);
		assertFalse(items.isEnabled(2));
		assertFalse(items.getView(2, null, dialog.getListView()).isEnabled());
		assertEquals(app.getString(R.string.contactlist_row_menu_view), ((MenuListAdapter.MenuItemListAdapter)items.getItem(3)).name);

		// The same latest dialog serves three picks with no second long-press: copy puts the SIP
		// id on the clipboard, call dials it, and view opens the editor with the SIP id field and
		// the save button disabled.
		pick(app.getString(R.string.contactlist_row_menu_copy));
		assertEquals("dana@example.org", ((ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		pick(app.getString(R.string.contactlist_row_menu_call));
		assertEquals("dana@example.org", lastParams("makeCall").getString("dialString"));
		pick(app.getString(R.string.contactlist_row_menu_view));
		EditContactActivity view = editor(list);
		assertFalse(view.findViewById(R.id.edittext_editcontact_sipuri).isEnabled());
		assertFalse(view.findViewById(R.id.button_editcontact_save).isEnabled());

		// Once the contact is AVAILABLE and supports instant messages, a new long-press builds a
		// menu whose chat entry is enabled.
		CoreEngine.getCurrent().getContacts().changePresence("dana@example.org",
				new JSONObject("{\"presenceStatus\":\"AVAILABLE\",\"supportsInstantMsg\":true}"));
		idle();
		longPress(list, 0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().isEnabled(2));
	}

	@Test
	public void aSearchFromTheMainMenuShowsTheMatchesOrSaysNoneMatchAndShowAllBringsTheListBack() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		CoreEngine.getCurrent().getContacts().addFromDirectory("Eve Adams", "eve@example.org");
		CoreEngine.getCurrent().getContacts().addFromDirectory("Frank", "frank@example.org");
		idle();

		// A search from the positive button sends getContacts with searchString and narrows the
		// list to the match.
		search(main, "fra", AlertDialog.BUTTON_POSITIVE);
		assertEquals("fra", lastParams("getContacts").getString("searchString"));
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("Frank", rowText(list, 0, R.id.textview_row_contact_title));

		search(main, "zed", AlertDialog.BUTTON_POSITIVE);
		// A search with no match leaves the list empty and the empty view's text quoting the
		// search.
		assertEquals(0, list.getListAdapter().getCount());
		TextView empty = (TextView)list.findViewById(R.id.contactlist_text_empty_list);
		assertEquals(app.getString(R.string.contactlist_empty_search, "zed"), empty.getText().toString());

		// The neutral button sends getContacts without searchString, whatever the box holds,
		// brings all rows back and clears the empty text.
		search(main, "zed", AlertDialog.BUTTON_NEUTRAL);
		assertFalse(lastParams("getContacts").has("searchString"));
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("", empty.getText().toString());
	}

	static void search(MainActivity main, String text, int button) {
		shadowOf(main).clickMenuItem(R.id.menu_main_search);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(dialog).getView()).setText(text);
		// idle after the button click lets the getContacts reply refill the list before the caller
		// counts rows.
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void theListIsAskedAgainOnceRegisteredAndOnInvalidateSyncAndContactsAreFoundById() throws Exception {
		MiroidApplication app = AppStarter.startService();
		AppStarter.passLicence(app);
		// Before authentication, invalidateSync sends no getContacts.
		app.getContactsHandler().invalidateSync();
		assertTrue(sent("getContacts").isEmpty());
		app.performAuthentication("alice", "wonderland", "");
		idle();
		int syncs = sent("getContacts").size();
		assertTrue(syncs > 0);
		// A screen-on broadcast handed to the application asks for the list exactly once more.
		app.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertEquals(syncs + 1, sent("getContacts").size());

		// addFromDirectory returns the new contact's id. A chat participant written as "contact:"
		// plus that id resolves to the contact, while the next id up, used by no contact here,
		// gives null and an empty object from getContact.
		int dana = CoreEngine.getCurrent().getContacts().addFromDirectory("Dana", "dana@example.org");
		idle();
		ContactsHandler handler = app.getContactsHandler();
		assertEquals("Dana", ContactsHandler.getDisplayNameFromContact(handler.getContactByChatParticipant(new ChatParticipant("contact:" + dana))));
		assertNull(handler.getContactByChatParticipant(new ChatParticipant("contact:" + (dana + 1))));
		assertEquals(0, handler.getContact(dana + 1).length());
	}
}
