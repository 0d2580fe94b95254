package com.mellera.miroid;

import com.mellera.miroid.ui.ChatListAdapter;
import com.mellera.miroid.ui.ChatMessageListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps the active chats (instant messages) and the adapters that show them.
 */
public class ChatsHandler implements CoreEventReceiver, CoreResponseReceiver {

	/**
	 * One chat: its participants, the local user included.
	 */
	public class Chat {

		public List<ChatParticipant> participants = new ArrayList<ChatParticipant>();

		/**
		 * Never null: "" when the chat has nobody to call.
		 */
		public String getDialString() {
			return "";
		}

		/**
		 * The participants' display strings joined by separator. Never null.
		 */
		public String getParticipantsDisplayString(boolean includeSelf, String separator) {
			return "";
		}
	}

	private String TAG;
	private MiroidApplication app_;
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
	 * Returns null when no active chat has these participants.
	 */
	public Chat getChatByParticipants(ChatParticipant[] participants) {
		return null;
	}

	/**
	 * Never null.
	 */
	public ChatMessageListAdapter getChatMessageListAdapter(Chat chat) {
		return new ChatMessageListAdapter(chat);
	}

	public void closeChat(Chat chat) {
	}

	public void sendInstantMsg(List<ChatParticipant> participants, String text) {
	}

	public void startChatWith(ChatParticipant participant) {
	}

	@Override
	public void onEvent(String event, JSONObject details, String json) {
	}

	@Override
	public void onResponse(String command, int seqN, JSONObject result, String json) {
	}
}
