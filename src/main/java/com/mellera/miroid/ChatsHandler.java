/*
 * Turns the core's instant message events into chats held in activeChats_, a list the chat list
 * adapter shares, and sends outgoing messages to the core. A received message opens the chat with
 * its sender if needed and is appended to it; sending appends the local copy to the matching chat.
 * Changes to a chat's messages or to the list notify the adapters that show them.
 */
package com.mellera.miroid;

import android.util.Log;
import android.widget.Toast;

import com.mellera.miroid.ui.ChatListAdapter;
import com.mellera.miroid.ui.ChatMessageListAdapter;
import com.mellera.miroid.ui.ChatsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the active chats (instant messages) and the adapters that show them. Messages go to the
 * core with sendInstantMsg; the core tells of a received one with instantMsgReceived and of a
 * contact's presence with the contacts' PRESENCE_CHANGED notification. Events and the GUI calls arrive on the main thread.
 */
public class ChatsHandler implements CoreEventReceiver, CoreResponseReceiver {

	/**
	 * One message of a chat; from_ is the local user for the messages sent.
	 */
	public static class Message {
		public final ChatParticipant from_;
		public final String text_;
		public final long time_;

		Message(ChatParticipant from, String text) {
			from_ = from;
			text_ = text;
			// Stamped when the object is made, which for a received message is when the event is
			// handled.
			time_ = System.currentTimeMillis();
		}
	}

	/**
	 * One chat: its participants, the local user included.
	 */
	public class Chat {

		/**
		 * The first entry is the local user for chats made by openChat; Chat is an inner class so
		 * add can notify the handler's chat list adapter.
		 */
		public List<ChatParticipant> participants = new ArrayList<ChatParticipant>();
		public List<Message> messages = new ArrayList<Message>();
		/**
		 * Made on first use by getChatMessageListAdapter; null until then, so add checks it.
		 */
		private ChatMessageListAdapter adapter_;

		/**
		 * Never null: "" when the chat has nobody to call.
		 */
		public String getDialString() {
			// Only the first party other than the local user counts. Example: "contact:12" with no
			// matching contact gives "", while a uri without the contact: prefix is returned as it
			// is.
			for (ChatParticipant p : participants) {
				if (!p.self_) {
					JSONObject contact = app_.getContactsHandler().getContactByChatParticipant(p);
					if (contact != null) {
						return contact.optString("sip_id", "");
					}
					// A party that is no contact is known by its own address.
					return p.uri_.startsWith("contact:") ? "" : p.uri_;
				}
			}
			return "";
		}

		/**
		 * The participants' display strings joined by separator. Never null.
		 */
		public String getParticipantsDisplayString(boolean includeSelf, String separator) {
			StringBuilder text = new StringBuilder();
			for (ChatParticipant p : participants) {
				if (includeSelf || !p.self_) {
					// The separator goes only between names: A and B with ", " give "A, B".
					text.append(text.length() > 0 ? separator : "").append(getDisplayString(p));
				}
			}
			return text.toString();
		}

		/**
		 * The local user's name ("Me" when it has none), the contact's name, else the participant's own display string.
		 */
		public String getDisplayString(ChatParticipant p) {
			if (p.self_) {
				String self = app_.getCurrentUserDisplayName();
				return (self.length() > 0) ? self : app_.getString(R.string.conferences_list_participant_me);
			}
			JSONObject contact = app_.getContactsHandler().getContactByChatParticipant(p);
			String name = (contact != null) ? ContactsHandler.getDisplayNameFromContact(contact) : "";
			return (name != null && name.length() > 0) ? name : p.displayString_;
		}

		private void add(Message message) {
			messages.add(message);
			if (adapter_ != null) {
				adapter_.notifyDataSetChanged();
			}
			// The chat list adapter is always notified, even when the chat has no adapter of its
			// own.
			chatListAdapter_.notifyDataSetChanged();
		}
	}

	private String TAG;
	private MiroidApplication app_;
	/**
	 * The same list object is handed to the ChatListAdapter, so each change here is followed by
	 * notifyDataSetChanged.
	 */
	private List<Chat> activeChats_ = new ArrayList<Chat>();
	private ChatListAdapter chatListAdapter_;

	public ChatsHandler(MiroidApplication app) {
		app_ = app;
		TAG = app_.getProductName() + "_ChatsHandler";
		chatListAdapter_ = new ChatListAdapter(activeChats_);
	}

	public ChatListAdapter getChatListAdapter() {
		return chatListAdapter_;
	}

	/**
	 * In the order of the chat list's rows.
	 */
	public List<Chat> getActiveChats() {
		return activeChats_;
	}

	/**
	 * Returns null when no active chat has these participants. The local user may be left out:
	 * every chat has it.
	 */
	public Chat getChatByParticipants(ChatParticipant[] participants) {
		// Comparing sets ignores order and duplicates. Example: [contact:5] matches a chat of
		// contact:self and contact:5, but not one that also has contact:7.
		HashSet<ChatParticipant> wanted = new HashSet<ChatParticipant>(Arrays.asList(participants));
		wanted.add(new ChatParticipant("contact:self"));
		for (Chat chat : activeChats_) {
			if (new HashSet<ChatParticipant>(chat.participants).equals(wanted)) {
				return chat;
			}
		}
		return null;
	}

	/**
	 * Never null.
	 */
	public ChatMessageListAdapter getChatMessageListAdapter(Chat chat) {
		if (chat.adapter_ == null) {
			chat.adapter_ = new ChatMessageListAdapter(chat);
		}
		return chat.adapter_;
	}

	public void closeChat(Chat chat) {
		// Chat does not override equals, so this removes this very object.
		activeChats_.remove(chat);
		chatListAdapter_.notifyDataSetChanged();
		Log.i(TAG, "Closed chat with " + chat.getParticipantsDisplayString(false, ", ") + ".");
	}

	public void sendInstantMsg(List<ChatParticipant> participants, String text) {
		try {
			JSONArray to = new JSONArray();
			for (ChatParticipant p : participants) {
				// The local user is never addressed; the core gets only the other uris.
				if (!p.self_) {
					to.put(p.uri_);
				}
			}
			JSONObject json = new JSONObject();
			json.put("command", "sendInstantMsg");
			json.put("params", new JSONObject().put("to", to).put("text", text));
			app_.processCommand(json);

			// The local copy is added right after the command is passed on, without waiting for
			// the response; no chat is opened when none matches.
			Chat chat = getChatByParticipants(participants.toArray(new ChatParticipant[0]));
			if (chat != null) {
				chat.add(new Message(new ChatParticipant("contact:self"), text));
			}
		} catch (JSONException ex) {
			Log.e(TAG, "JSONException: " + ex.getMessage());
		}
	}

	public void startChatWith(ChatParticipant participant) {
		openChat(participant);
	}

	/**
	 * The chat with this participant, started when there is none.
	 */
	private Chat openChat(ChatParticipant participant) {
		Chat chat = getChatByParticipants(new ChatParticipant[] {participant});
		if (chat == null) {
			chat = new Chat();
			// The local user goes first, so every chat has it for getChatByParticipants to match.
			chat.participants.add(new ChatParticipant("contact:self"));
			chat.participants.add(participant);
			activeChats_.add(chat);
			chatListAdapter_.notifyDataSetChanged();
			Log.i(TAG, "Started chat with " + participant.uri_ + ".");
		}
		return chat;
	}

	@Override
	public void onEvent(String event, JSONObject details, String json) {
		try {
			if (event.equals("instantMsgReceived")) {
				ChatParticipant from = new ChatParticipant(details.getString("from"));
				Chat chat = openChat(from);
				// Swaps in the instance stored in the chat (equal by uri), so the display name set
				// next stays on the chat's participant and not on a throwaway copy.
				from = chat.participants.get(chat.participants.indexOf(from));
				if (details.optString("displayName", "").length() > 0) {
					from.displayString_ = details.getString("displayName");
				}
				chat.add(new Message(from, details.getString("text")));
				// Outside the chats tab the message brings the user to its chat.
				ChatsActivity activity = app_.getChatsActivity();
				if (activity == null || !activity.isForeground()) {
					app_.showChatMessage(from.uri_);
				}
			} else if (event.equals("contactsNotification") && details.optString("type").equals("PRESENCE_CHANGED")) {
				JSONObject contact = details.getJSONObject("contact");
				ChatsActivity activity = app_.getChatsActivity();
				if (activity != null) {
					// The flag is true only for NOT_AVAILABLE; a missing status counts as UNKNOWN
					// and gives false. Nothing is updated while the chats screen does not exist.
					activity.updateChatParticipantStatus(new ChatParticipant("contact:" + contact.getInt("id")),
							contact.optString("presenceStatus", "UNKNOWN").equals("NOT_AVAILABLE"));
				}
			}
		} catch (JSONException ex) {
			// A missing from, text, contact or id key throws from the JSON getters and the event
			// is dropped here.
			Log.e(TAG, "Exception processing event " + event + ": " + ex.getMessage());
		}
	}

	@Override
	public void onResponse(String command, int seqN, JSONObject result, String json) {
		// Only failed sendInstantMsg responses are acted on; the message already shown in the chat
		// stays.
		if (command.equals("sendInstantMsg") && result.has("error")) {
			Log.w(TAG, "Failed sendInstantMsg, returned error \"" + result.optString("error") + "\".");
			Toast.makeText(app_, app_.getString(R.string.chatmessagelist_not_sent, result.optString("error")), Toast.LENGTH_LONG).show();
		}
	}
}
