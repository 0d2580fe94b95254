/*
 * Adapter reading one Chat's messages list directly and in its order; each row shows the sender
 * and time above the text, aligned by who sent it.
 */
package com.mellera.miroid.ui;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellera.android.utils.DateFormatter;
import com.mellera.miroid.ChatsHandler;
import com.mellera.miroid.R;

import java.util.Date;

/**
 * The messages of one chat, as rows of the chat page of ChatsActivity: the user's own on the
 * right, the other party's on the left.
 */
public class ChatMessageListAdapter extends BaseAdapter {

	/**
	 * Fixed for the adapter's life; showing another chat needs a new adapter.
	 */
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
		return chat_.messages.size();
	}

	@Override
	public Object getItem(int position) {
		return (position >= 0 && position < chat_.messages.size()) ? chat_.messages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, which stay stable only while messages are appended at the end.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chatmessage, parent, false);
		ChatsHandler.Message message = chat_.messages.get(position);
		TextView sender = (TextView) row.findViewById(R.id.textview_row_chatmessage_sender);
		TextView text = (TextView) row.findViewById(R.id.textview_row_chatmessage_text);
		// time_ is used as milliseconds since the epoch; name and time are separated by two
		// spaces.
		sender.setText(chat_.getDisplayString(message.from_) + "  " + DateFormatter.formatterTime_.format(new Date(message.time_)));
		// Colour and gravity are set on every bind because rows are recycled: a reused row would
		// otherwise keep the other side's look.
		sender.setTextColor(row.getResources().getColor(message.from_.self_ ? R.color.chatmessage_self_text : R.color.chatmessage_other_text));
		text.setText(message.text_);
		int gravity = message.from_.self_ ? Gravity.RIGHT : Gravity.LEFT;
		sender.setGravity(gravity);
		text.setGravity(gravity);
		return row;
	}
}
