/*
 * Robolectric tests of instant messaging. Each test signs in on a new CoreEngine, lets its Chats
 * or Contacts side send messages or change presence, and checks the chat list, the message list
 * and the commands the application sent back. Helpers press Enter in the message box, inflate a
 * list row to read one of its texts, and read the resource an image button's drawable came from.
 * Every action is followed by idle, so the posted answers have run.
 */
package com.mellera.miroid;

import static com.mellera.miroid.AppStarter.idle;
import static com.mellera.miroid.AppStarter.lastParams;
import static com.mellera.miroid.AppStarter.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mellera.enginestub.Chats;
import com.mellera.enginestub.Contacts;
import com.mellera.enginestub.CoreEngine;
import com.mellera.miroid.ui.ChatsActivity;
import com.mellera.miroid.ui.MainActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

	/**
	 * The engine's chat side, which sends messages to the application and records what the
	 * application sent.
	 */
	private static Chats parties() {
		return CoreEngine.getCurrent().getChats();
	}

	/**
	 * Dispatches a single Enter key event with the given action, so press and release can be
	 * tested apart.
	 */
	private static void key(EditText box, int action) {
		box.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	/**
	 * Inflates a fresh row for that position and returns the text of one of its views.
	 */
	private static String row(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	/**
	 * The resource id the button's drawable was created from, used to tell the call icon from the
	 * plus icon.
	 */
	private static int image(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aMessageFromOutsideTheChatsTabOpensItsChatWhereEnterRepliesAndTheDraftOutlivesRecreation() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		assertTrue(app.isChatEnabled());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// A message arriving while the main screen is not on the chats tab starts an activity with
		// the show-chat action; feeding that intent back to the main screen switches it to the
		// chats tab.
		parties().sendMessage("contact:7", "Bob", "hi there");
		idle();
		Intent show = shadowOf(main.get()).getNextStartedActivity();
		assertEquals("com.mellera.miroid.ACTION_SHOW_CHAT_MESSAGES", show.getAction());
		main.newIntent(show);
		assertEquals(MainActivity.TABID_CHATS, main.get().getTabHost().getCurrentTabTag());

		// The chats screen opens on the sender's chat rather than the list, with the sender's name
		// in the hint and the message as the first row.
		ActivityController<ChatsActivity> controller = Robolectric.buildActivity(ChatsActivity.class).setup();
		ChatsActivity chats = controller.get();
		assertFalse(chats.isShowChatList());
		EditText box = (EditText)chats.findViewById(R.id.chatmessagelist_edittext_message);
		assertEquals("Chat with Bob...", box.getHint().toString());
		ListView messages = (ListView)chats.findViewById(R.id.chatmessagelist_list);
		assertEquals("hi there", row(messages, 0, R.id.textview_row_chatmessage_text));

		box.setText("hello");
		// Only the Enter key's release sends. After the press nothing has gone out; after the
		// release the text reaches the engine, the box is cleared and the reply is listed as the
		// user's.
		key(box, KeyEvent.ACTION_DOWN);
		assertTrue(sent("sendInstantMsg").isEmpty());
		key(box, KeyEvent.ACTION_UP);
		assertEquals(Arrays.asList("hello"), parties().getReceived("contact:7"));
		assertEquals("", box.getText().toString());
		assertTrue(row(messages, 1, R.id.textview_row_chatmessage_sender).startsWith("Me  "));
		ListView list = (ListView)chats.findViewById(R.id.chatlist_list);
		assertEquals("Bob", row(list, 0, R.id.textview_row_chat_title));
		assertEquals("Me: hello", row(list, 0, R.id.textview_row_chat_last_message));

		// Empty text is not sent; an editor action without a key event is not a send.
		key(box, KeyEvent.ACTION_UP);
		box.setText("see you");
		box.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals(1, sent("sendInstantMsg").size());

		// A recreated chats screen gets the same Chat object and the unsent draft, so both are
		// kept outside the activity.
		ChatsHandler.Chat chat = chats.getCurrentChat();
		controller.pause().stop().destroy();
		ChatsActivity again = Robolectric.buildActivity(ChatsActivity.class).setup().get();
		assertSame(chat, again.getCurrentChat());
		assertEquals("see you", ((EditText)again.findViewById(R.id.chatmessagelist_edittext_message)).getText().toString());

		// In the chats tab a message only extends its chat.
		shadowOf(app).clearNextStartedActivities();
		parties().sendMessage("contact:7", "Bob", "bye");
		idle();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		assertEquals(1, app.getChatsHandler().getActiveChats().size());
		// Three messages: the first received one, the reply and this one; the draft was never
		// sent.
		assertEquals(3, chat.messages.size());
	}

	@Test
	public void theChatListMenuClosesAndOpensChatsAndAChatCallsItsPartyThenAddsItToTheConference() throws Exception {
		AppStarter.logIn("alice", "wonderland");
		ChatsActivity chats = Robolectric.buildActivity(ChatsActivity.class).setup().get();
		parties().sendMessage("carol@example.org", "Carol", "call me");
		parties().sendMessage("contact:7", "Bob", "hi");
		idle();
		ListView list = (ListView)chats.findViewById(R.id.chatlist_list);
		assertEquals(2, list.getAdapter().getCount());

		// Long-clicking a row opens a menu whose item 1 closes that chat and item 0 opens it;
		// closing position 1 leaves only the chat started first.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		AlertDialog menu = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Carol", row(list, 0, R.id.textview_row_chat_title));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf((AlertDialog)ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("Carol", chats.getCurrentChat().getParticipantsDisplayString(false, ", "));

		ImageButton call = (ImageButton)chats.findViewById(R.id.chatmessagelist_imagebutton_call);
		// With a free line the call button shows the call icon and dials the chat's party; once
		// connected it shows a plus and adds the same party to the conference.
		assertEquals(R.drawable.ic_call_enabled, image(call));
		call.performClick();
		idle();
		assertEquals("carol@example.org", lastParams("makeCall").getString("dialString"));
		assertEquals(R.drawable.ic_plus, image(call));
		call.performClick();
		idle();
		assertEquals("carol@example.org", lastParams("conferenceAddParticipant").getString("dialstring"));

		// Back leaves the chat for the chat list.
		chats.findViewById(R.id.chatmessagelist_back_button).performClick();
		assertTrue(chats.isShowChatList());
		assertFalse(chats.isShowChat());
	}

	@Test
	public void aChatIsOfflineWhileItsContactIsNotAvailableAndChatsAreFoundByTheirParticipants() throws Exception {
		MiroidApplication app = AppStarter.logIn("alice", "wonderland");
		Contacts contacts = CoreEngine.getCurrent().getContacts();
		// addFromDirectory returns the contact's id, from which the participant id is formed.
		String bob = "contact:" + contacts.addFromDirectory("Bob", "bob@example.org");
		String dan = "contact:" + contacts.addFromDirectory("Dan", "dan@example.org");
		idle();
		ChatsHandler handler = app.getChatsHandler();
		// Starting a chat with a party that already has one reuses it, so three starts leave two
		// chats.
		handler.startChatWith(new ChatParticipant(bob));
		handler.startChatWith(new ChatParticipant(dan));
		handler.startChatWith(new ChatParticipant(bob));
		assertEquals(2, handler.getActiveChats().size());
		ChatsHandler.Chat chat = handler.getActiveChats().get(0);
		// A chat is found by its full participant set, here the party plus contact:self; a set
		// holding both other contacts matches no chat.
		assertSame(chat, handler.getChatByParticipants(new ChatParticipant[] {new ChatParticipant("contact:self"), new ChatParticipant(bob)}));
		assertNull(handler.getChatByParticipants(new ChatParticipant[] {new ChatParticipant(bob), new ChatParticipant(dan)}));
		assertEquals("bob@example.org", chat.getDialString());

		ChatsActivity chats = Robolectric.buildActivity(ChatsActivity.class).setup().get();
		ListView list = (ListView)chats.findViewById(R.id.chatlist_list);
		list.performItemClick(null, 0, 0);
		assertSame(chat, chats.getCurrentChat());
		View input = chats.findViewById(R.id.chatmessagelist_layout_message);
		View offline = chats.findViewById(R.id.chatmessagelist_text_offline);
		// Only the presence of the open chat's contact matters: the other contact going
		// unavailable keeps the input, while this one's going unavailable hides it and shows the
		// offline note.
		contacts.changePresence("dan@example.org", new JSONObject().put("presenceStatus", "NOT_AVAILABLE"));
		idle();
		assertEquals(View.VISIBLE, input.getVisibility());
		contacts.changePresence("bob@example.org", new JSONObject().put("presenceStatus", "NOT_AVAILABLE"));
		idle();
		assertEquals(View.GONE, input.getVisibility());
		assertEquals(View.VISIBLE, offline.getVisibility());

		// Sending to an unavailable contact fails with a toast naming the reason, and becoming
		// available again brings the input back.
		handler.sendInstantMsg(chat.participants, "still there?");
		idle();
		assertEquals("Message not sent (NotAvailable).", ShadowToast.getTextOfLatestToast());
		contacts.changePresence("bob@example.org", new JSONObject().put("presenceStatus", "AVAILABLE"));
		idle();
		assertEquals(View.VISIBLE, input.getVisibility());
		assertEquals(View.GONE, offline.getVisibility());
	}
}
