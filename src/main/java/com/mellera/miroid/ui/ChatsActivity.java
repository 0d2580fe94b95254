/*
 * Shows a two-page chat screen: a list of active chats and, slid in beside it, one chat's message
 * thread with a text box and a call button. A ViewSwitcher holds both pages, and showChatMessages
 * and showChatList move between them while keeping showingChatList_ and currentChat_ in step. The
 * shown page, the open chat and any unsent text are saved to the application's GuiStatusStore in
 * onDestroy and restored in onCreate. syncGui posts a call-button refresh, based on line,
 * conference and registration state, to the UI thread.
 */
package com.mellera.miroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mellera.android.utils.MenuListAdapter;
import com.mellera.miroid.ChatParticipant;
import com.mellera.miroid.ChatsHandler;
import com.mellera.miroid.ConferencesHandler;
import com.mellera.miroid.ContactsHandler;
import com.mellera.miroid.EndpointHandler;
import com.mellera.miroid.LineHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import org.json.JSONObject;

import java.util.Iterator;

public class ChatsActivity extends Activity implements
    AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    private final String TAG = "Miroid.ChatListActivity";
    /**
     * Length of each page slide in milliseconds, passed to TranslateAnimation.setDuration.
     */
    private final int animationDur_ = 250;

    private ViewSwitcher viewSwitcher_;
    private ListView chatsListView_;
    private ListView chatMessagesListView_;
    private ImageButton callButton_;
    
    private ChatsHandler handler_;
    private MiroidApplication app_;

    /**
     * Deltas are fractions of the view's own width. Going to a chat, the new page enters from the
     * right (1.0 to 0.0) while the list leaves to the left (0.0 to -1.0). Going back mirrors this.
     */
    private Animation inAnimChatListToChat_;
    private Animation outAnimChatListToChat_;
    private Animation inAnimChatToChatList_;
    private Animation outAnimChatToChatList_;

    /**
     * True between onStart/onResume and onPause/onStop; exposed through isForeground.
     */
    private boolean isForeground_ = false;
    /**
     * When false, a chat page is showing and currentChat_ is set. showChatList clears both
     * together.
     */
    private boolean showingChatList_ = true;
    private ChatsHandler.Chat currentChat_;
    
    //UI Controls
    private EditText messageEditBox_;
    private LinearLayout messageLayout_;
    private TextView textOffline_;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        app_ = MiroidApplication.getInstance();
        handler_ = MiroidApplication.getInstance().getChatsHandler();
        
        inAnimChatListToChat_ = buildTranslationAnimation(1.0f, 0.0f);
        outAnimChatListToChat_ = buildTranslationAnimation(0.0f, -1.0f);
        inAnimChatToChatList_ = buildTranslationAnimation(-1.0f, 0.0f);
        outAnimChatToChatList_ = buildTranslationAnimation(0.0f, 1.0f);
        
        viewSwitcher_ = new ViewSwitcher(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        
        // The list page is added first, so it is child 0 and the message page is child 1.
        // showChatMessages and showChatList compare getDisplayedChild against these indices.
        View v = inflater.inflate(R.layout.chatlist, null);
        chatsListView_ = (ListView) v.findViewById(R.id.chatlist_list);
        chatsListView_.setOnItemLongClickListener(this);
        chatsListView_.setOnItemClickListener(this);
        chatsListView_.setAdapter(handler_.getChatListAdapter());
        viewSwitcher_.addView(v);
        
        v = inflater.inflate(R.layout.chatmessagelist, null);
        viewSwitcher_.addView(v);
        chatMessagesListView_ = (ListView) v.findViewById(R.id.chatmessagelist_list);
        chatMessagesListView_.setDividerHeight(0);
        chatMessagesListView_.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // Stacking from the bottom with always-scroll transcript mode keeps the newest message in
        // view as the adapter grows.
        chatMessagesListView_.setStackFromBottom(true);
        chatMessagesListView_.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
      
        setContentView(viewSwitcher_);

        // These controls live in the message page and are found through the activity only because
        // setContentView has already attached the switcher.
        messageEditBox_ = (EditText)findViewById(R.id.chatmessagelist_edittext_message);
        messageEditBox_.setOnEditorActionListener(this);
        messageLayout_ = (LinearLayout)findViewById(R.id.chatmessagelist_layout_message);
        textOffline_ = (TextView)findViewById(R.id.chatmessagelist_text_offline);

        ImageButton backButton = (ImageButton)v.findViewById(R.id.chatmessagelist_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the list and hides the soft keyboard, which may still be open from
                // typing in the message box.
                showChatList();
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageEditBox_.getWindowToken(), 0);
            }});
        
        callButton_ = (ImageButton)findViewById(R.id.chatmessagelist_imagebutton_call);
        callButton_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  
            	ConferencesHandler conf = app_.getConferencesHandler();
            	LineHandler line = app_.getLineHandler();
            	
            	// Free line: a call starts by adding the chat's dial string as a conference
            	// participant. Busy line: the button drops the call unless conferencing, call
            	// escalation and a connected conference are all present, in which case the
            	// participant joins that conference. An empty dial string adds nothing. These
            	// branches match the plus and drop icons chosen in syncGui.
            	String dialString = currentChat_.getDialString();
            	if(line.getStatus() == LineHandler.LineStatus.FREE){
              	  if(dialString.length() > 0)
              	    conf.addPartecipant(dialString, dialString);
            	}
            	else{
            		if(!app_.isConferencingEnabled() ||
            			!app_.getConferencesHandler().isCallEscalationEnabled() ||
            			!app_.getConferencesHandler().isConferenceConnected()){
      			      conf.drop();
                	}
            		else{
               			if(dialString.length() > 0)
             					conf.addPartecipant(dialString, dialString);
            		}
            	}
            	
              InputMethodManager imm = (InputMethodManager)getSystemService(
                      Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(messageEditBox_.getWindowToken(), 0);
            }
          });

        // The chat page is reopened, with its unsent text restored, only if the saved state says a
        // chat was showing and a chat was stored. In every other case the list is shown.
        GuiStatusStore store = app_.getGuiStatusStore();
        showingChatList_ = store.chatsActivity_showingChatList;
        if (!showingChatList_ && (store.chatsActivity_chatMessages_chat != null)){
            showChatMessages(store.chatsActivity_chatMessages_chat);
            messageEditBox_.setText(store.chatsActivity_chatMessages_editingMessage);
        }
        else{
            showChatList();
        }

        // Lets other code reach this screen through the application. onDestroy clears it again.
        app_.setChatsActivity(this);

        chatsListView_.setEmptyView(findViewById(R.id.chatlist_scroll_empty_list));
        
        Log.d(TAG, "Created ChatsActivity.");
    }

    @Override
    public void onStart(){
        super.onStart();
        isForeground_ = true;
    }

    @Override
    public void onPause(){
        super.onPause();
        isForeground_ = false;
    }

    @Override
    public void onResume(){
        super.onResume();
        isForeground_ = true;
    }

    @Override
    public void onStop(){
        super.onStop();
        isForeground_ = false;
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        // The chat and its draft text are stored only when a chat page is open. When the list is
        // showing, an older stored chat may remain, but onCreate ignores it because the saved flag
        // is then true.
        GuiStatusStore store = app_.getGuiStatusStore();
        store.chatsActivity_showingChatList = showingChatList_;
        if(!showingChatList_){
            EditText editMsg = (EditText) findViewById(R.id.chatmessagelist_edittext_message);
            store.chatsActivity_chatMessages_editingMessage =  editMsg.getText().toString();
            store.chatsActivity_chatMessages_chat = currentChat_;
        }
        app_.setChatsActivity(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.main, menu);
      return true;
    }
    
    @Override
    public void onNewIntent(Intent intent){
      super.onNewIntent(intent);
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
       // The row position indexes getActiveChats directly, so that list must be in the same order
       // as the list adapter's rows.
       showChatMessages(handler_.getActiveChats().get(pos));        
    }
    
    public ChatsHandler.Chat getCurrentChat(){
      return this.currentChat_;
    }

    public boolean isShowChatList() {
        return showingChatList_;
    }

    public boolean isShowChat() {
        return currentChat_ != null;
    }

    /**
     * Resolves the chat by its participants. If no chat matches, the overload below receives null
     * and only logs an error.
     */
    public void showChatMessages(ChatParticipant[] participants){
        showChatMessages(handler_.getChatByParticipants(participants));
    }
    
    public void showChatMessages(ChatsHandler.Chat chat){
	
      if(chat != null){
       // The page slides only when coming from the list. If a chat is already showing, only the
       // adapter is swapped, so moving from one chat to another has no animation.
       if(viewSwitcher_.getDisplayedChild() == 0){
          viewSwitcher_.setInAnimation(inAnimChatListToChat_);
          viewSwitcher_.setOutAnimation(outAnimChatListToChat_);
          viewSwitcher_.showNext();
       }
       chatMessagesListView_.setAdapter(handler_.getChatMessageListAdapter(chat));
       currentChat_ = chat;
       showingChatList_ = false;
       
       // Each non-self participant overwrites displayName, so the hint names the last one. The
       // exception is a contact whose presenceStatus is NOT_AVAILABLE: the loop stops there and
       // that participant is marked offline. Example: [self, A available, B NOT_AVAILABLE] gives
       // "Chat with B..." and an offline state. A participant with no contact, or with no
       // presenceStatus (read as UNKNOWN), never counts as offline.
       boolean offline = false;
       String displayName = "";
       ChatParticipant participant = chat.participants.get(0);

       Iterator<ChatParticipant> iter = chat.participants.iterator();
       while(iter.hasNext()){
           ChatParticipant p = iter.next();
           if(!p.self_){
               JSONObject contact = app_.getContactsHandler().getContactByChatParticipant(p);
               if(contact!=null)
                   displayName  = ContactsHandler.getDisplayNameFromContact(contact);
               else
                displayName = p.displayString_;
               
               if(contact != null){
                   if(contact.optString("presenceStatus","UNKNOWN").equals("NOT_AVAILABLE")){
                       participant = p;
                       offline = true;
                       break;
                   }
               }
           }
       }
       messageEditBox_.setHint(String.format("Chat with %s...", displayName));
       
       // currentChat_ was set above, so the participant passes the membership check in
       // updateChatParticipantStatus.
       updateChatParticipantStatus(participant, offline);

      }
      else
        Log.e(TAG, "Failed to show chat message list due insufficent information (missing chat reference).");
    }

    public void showChatList(){
       // Slides back only if the message page is showing. The flags are reset either way.
       if(viewSwitcher_.getDisplayedChild() == 1){
          viewSwitcher_.setInAnimation(inAnimChatToChatList_);
          viewSwitcher_.setOutAnimation(outAnimChatToChatList_);
          viewSwitcher_.showPrevious();
       }
       showingChatList_ = true;
       currentChat_ = null;
    }
    
    public boolean isForeground(){
        return isForeground_;
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
        long id) {
      boolean result = true;
      // The menu appears only on the list page. Returning false on the chat page leaves the
      // long-press unhandled.
      if(showingChatList_){
        final ChatsHandler.Chat chat = (ChatsHandler.Chat)chatsListView_.getAdapter().getItem(pos);
        final MenuListAdapter listAdapter = new MenuListAdapter(this);
        listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.chatlist_menu_openchat),true));
        listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.chatlist_menu_closechat),true));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(chat.getParticipantsDisplayString(false, ", "));
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int item) {
            MenuListAdapter.MenuItemListAdapter menuItem = (MenuListAdapter.MenuItemListAdapter)listAdapter.getItem(item);
            // The chosen row is matched by its label text, so the two menu strings must differ.
            // showingChatList_ is checked again because the page may change while the dialog is
            // open.
            if(menuItem.name.equals(getString(R.string.chatlist_menu_openchat))){
              if(showingChatList_)
               showChatMessages(chat);
            }
            else if(menuItem.name.equals(getString(R.string.chatlist_menu_closechat))){
              handler_.closeChat(chat);
            }

          }
        });
        AlertDialog alert = builder.create();
        alert.show();
      }
      else
        result = false;
      return result;
    }

    /**
     * Builds a purely horizontal slide measured in fractions of the view's own width, with
     * accelerating timing over animationDur_ milliseconds.
     */
    private Animation buildTranslationAnimation(float fromXDelta, float toXDelta){
        AnimationSet animation = new AnimationSet(true);
        
        TranslateAnimation translateAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, fromXDelta, Animation.RELATIVE_TO_SELF, toXDelta,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setInterpolator(new AccelerateInterpolator(2.0f));
        translateAnimation.setDuration(animationDur_);
        animation.addAnimation(translateAnimation);
        return animation;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      boolean result = false;
      // Only hardware-style key events are handled. An editor action delivered without a KeyEvent
      // returns false. The message is sent on key-up to the chat held by the message adapter, and
      // the box is cleared. Empty text sends nothing, but the event is still consumed. Key-down is
      // consumed so the key is not handled elsewhere.
      if(event != null){
        if(event.getAction() == KeyEvent.ACTION_UP){
          String text = v.getText().toString();
          if(text.length() > 0){
            ChatMessageListAdapter adapter = 
                (ChatMessageListAdapter)chatMessagesListView_.getAdapter();
            ChatsHandler.Chat chat = adapter.getChat();
            handler_.sendInstantMsg(chat.participants, text);
            v.setText("");
          }
          result = true;
        }
        else if(event.getAction() == KeyEvent.ACTION_DOWN){
          result = true; //Consume event
        }
      }
      return result;
    }

    /**
     * Hides the input and shows the offline notice, or restores the input. Nothing changes when no
     * chat is open or when the participant belongs to a different chat.
     */
    public void updateChatParticipantStatus(ChatParticipant participant, boolean offline) {
	
      if (currentChat_ != null && currentChat_.participants.contains(participant)) {
        if (offline) {
          messageLayout_.setVisibility(View.GONE);
          messageEditBox_.setVisibility(View.GONE);
          messageEditBox_.setEnabled(false);
          textOffline_.setVisibility(View.VISIBLE);


        } else {
          messageLayout_.setVisibility(View.VISIBLE);
          messageEditBox_.setVisibility(View.VISIBLE);
          messageEditBox_.setEnabled(true);
          textOffline_.setVisibility(View.GONE);


        }
      }
    }

    public void syncGui(){
	
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The button is left as it is until the application reports successful initialization.
          if(app_.getStatus() == MiroidApplication.Status.INITIALIZATION_SUCCESSFUL){
            LineHandler line = app_.getLineHandler();
            ConferencesHandler conf = app_.getConferencesHandler();

            // On a busy line, a green plus means a tap adds to the conference and a red drop means
            // a tap ends the call. On a free line, the button is enabled with the call icon only
            // while the endpoint is registered.
            if(!line.isFree()){
              //Line connected
              if(app_.isConferencingEnabled() &&
                  app_.getConferencesHandler().isCallEscalationEnabled() &&
                      app_.getConferencesHandler().isConferenceConnected()){
                callButton_.setImageResource(R.drawable.ic_plus);
                callButton_.setBackgroundResource(R.color.call_button_bg_green);
              }
              else{
                callButton_.setImageResource(R.drawable.ic_drop);
                callButton_.setBackgroundResource(R.color.color_drop_red_light);
              }


              callButton_.setEnabled(true);
            }
            else{
              //Line not connected.
              callButton_.setBackgroundResource(R.drawable.call_button_bg_selector);
              if(app_.getEndpointHandler().getRegisterStatus() == EndpointHandler.EndpointStatus.REGISTERED){
                callButton_.setImageResource(R.drawable.ic_call_enabled);
                callButton_.setEnabled(true);
              }
              else
                callButton_.setEnabled(false);
            }
          }
        }});
    }

}
