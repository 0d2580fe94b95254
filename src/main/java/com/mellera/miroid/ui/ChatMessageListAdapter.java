package com.mellera.miroid.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellera.miroid.ChatsHandler;

/**
 * The messages of one chat, as rows of the chat page of ChatsActivity.
 */
public class ChatMessageListAdapter extends BaseAdapter {

	private final ChatsHandler.Chat chat_;

	public ChatMessageListAdapter(ChatsHandler.Chat chat) {
		super();
		chat_ = chat;
	}

	public ChatsHandler.Chat getChat() {
		return chat_;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return (convertView != null) ? convertView : new TextView(parent.getContext());
	}
}
