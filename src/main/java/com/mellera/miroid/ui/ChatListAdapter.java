package com.mellera.miroid.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellera.miroid.ChatsHandler;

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
		return (position >= 0 && position < chats_.size()) ? chats_.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (convertView instanceof TextView) ? (TextView) convertView : new TextView(parent.getContext());
		ChatsHandler.Chat chat = (ChatsHandler.Chat) getItem(position);
		row.setText((chat != null) ? chat.getParticipantsDisplayString(false, ", ") : "");
		return row;
	}
}
