/*
 * Wraps a chat party's uri so chats can compare parties by uri alone, in lists and hash sets.
 */
package com.mellera.miroid;

/**
 * One participant of a chat, identified by its uri ("contact:<id>" for a contact). Two
 * participants are equal when their uris are equal.
 */
public class ChatParticipant {

	final String uri_;
	/**
	 * True for the local user ("contact:self").
	 */
	public boolean self_;
	/**
	 * The text shown for this participant when no contact matches it. It starts as the uri.
	 */
	public String displayString_;

	public ChatParticipant(String uri) {
		// A null uri becomes "", so equals and hashCode never see null.
		uri_ = (uri != null) ? uri : "";
		self_ = uri_.equals("contact:self");
		displayString_ = uri_;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ChatParticipant)) {
			return false;
		}
		// self_ and displayString_ take no part, so a renamed participant still matches.
		return uri_.equals(((ChatParticipant) o).uri_);
	}

	@Override
	public int hashCode() {
		return uri_.hashCode();
	}
}
