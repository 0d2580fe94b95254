/*
 * Adapter over the list it is given, held by reference with nothing copied, so changes made to
 * that list show once notifyDataSetChanged is called. Each row shows the chat's other parties on
 * one line and its last message under them.
 */
package com.mellera.miroid.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellera.miroid.ChatsHandler;
import com.mellera.miroid.R;

import java.util.List;

/**
 * The active chats, one row each, as the chat list page of ChatsActivity shows them. getItem gives
 * the ChatsHandler.Chat of a row.
 */
public class ChatListAdapter extends BaseAdapter {

	private final List<ChatsHandler.Chat> chats_;

	public ChatListAdapter(List<ChatsHandler.Chat> chats) {
		super();
		chats_ = chats;
	}

	@Override
	public synchronized int getCount() {
		return chats_.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		// An out-of-range position gives null instead of throwing.
		return (position >= 0 && position < chats_.size()) ? chats_.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it moves when chats are added or reordered.
		return position;
	}

	/**
	 * The chat's other parties, and below them its last message with who sent it.
	 */
	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat, parent, false);
		ChatsHandler.Chat chat = chats_.get(position);
		((TextView) row.findViewById(R.id.textview_row_chat_title)).setText(chat.getParticipantsDisplayString(false, ", "));
		String last = "";
		// A chat without messages leaves the second line empty; a last message "hi" from a party
		// shown as "Ann" gives "Ann: hi".
		if (chat.messages.size() > 0) {
			ChatsHandler.Message message = chat.messages.get(chat.messages.size() - 1);
			last = chat.getDisplayString(message.from_) + ": " + message.text_;
		}
		((TextView) row.findViewById(R.id.textview_row_chat_last_message)).setText(last);
		return row;
	}
}
