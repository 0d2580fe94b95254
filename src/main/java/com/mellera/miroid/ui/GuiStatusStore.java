/*
 * Plain holder for ChatsActivity's page state; MainActivity fills it when a chat must open before
 * the chats tab exists.
 */
package com.mellera.miroid.ui;

import com.mellera.miroid.ChatsHandler;

/**
 * GUI state kept by the application while an activity is destroyed and created again.
 */
public class GuiStatusStore {

	public boolean chatsActivity_showingChatList = true;
	public String chatsActivity_chatMessages_editingMessage = "";
	public ChatsHandler.Chat chatsActivity_chatMessages_chat = null;

}
