/*
 * Builds the login screen from saved preferences, saves what the user enters, and hands the
 * credentials to the application for authentication. It then shows a blocking progress dialog
 * until the application calls back with success or failure. onCreate wires the views and registers
 * this instance with the application. onStart refills the fields every time through syncGUI, which
 * reads the same preference keys that onClick writes. A failure text is kept in errorText_ so that
 * a later syncGUI can show it again, while success finishes the activity. The username box has a
 * context menu that switches its keyboard between text and numbers, tracked in
 * isKeyboardAlphanumeric_.
 */
package com.mellera.miroid.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

/**
 * Show the login dialog, handle login requests and display errors.
 */
public class LoginActivity extends Activity implements TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * Static, yet assigned in onCreate from the product name and this instance's identity hash, so
     * each new instance overwrites the tag that all instances log with.
     */
    private static String TAG;
    /**
     * Context menu item ids for the username box: onCreateContextMenu adds one of them and
     * onContextItemSelected matches it.
     */
    private static final int USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_ALPHANUMERIC = 501;
    private static final int USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_NUMERIC = 502;

    private MiroidApplication app_;
    private InputMethodManager inputMethodManager_;
    private ScrollView scrollView_;
    private EditText usernameEditBox_;
    private EditText passwordEditBox_;
    private EditText serverEditBox_;
    private CheckBox autologinCheckbox_;
    private CheckBox rememberPasswordCheckbox_;
    private Button loginButton_;
    private TextView error_;
    /**
     * Last login failure text, set only by onLoginFailed and not reset anywhere in this class, so
     * syncGUI shows it again on every later start.
     */
    private String errorText_;
    /**
     * Created once in onCreate and not cancelable, so it stays up from the login click until
     * onLoginSuccessful, onLoginFailed or onDestroy dismisses it.
     */
    private ProgressDialog loginProgressDialog_;
    /**
     * Built lazily on the first About selection and reused after that.
     */
    private Dialog aboutDialog_;
    //"Need Account" link
    private TextView needAccountLink_;
    private TextView forgotPasswordLink_;

    /**
     * True from restart, start or resume until pause or stop; exposed through isForeground().
     */
    private boolean isForeground_ = false;

    /**
     * True means the username box asks for a text keyboard and false a number keyboard; seeded in
     * onCreate, applied in onStart and flipped from the context menu.
     */
    private boolean isKeyboardAlphanumeric_ = true;

    /**
     * Perform the necessary actions when this activity is created.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        //Initialize MiroidApplication instance
        app_ = MiroidApplication.getInstance();
        //Initialize the log tag
        TAG = app_.getProductName() + "_LoginActivity@" + Integer.toHexString(System.identityHashCode(this));
        Log.i(TAG, "CREATING");
        //Perform super's onCreate method
        super.onCreate(icicle);
        //Set the view to the login layout
        setContentView(R.layout.login);
        //Get the UI elements
        inputMethodManager_ = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        scrollView_ = (ScrollView) findViewById(R.id.contentScroll);
        error_ = (TextView) findViewById(R.id.textview_login_error);
        usernameEditBox_ = (EditText) findViewById(R.id.edittext_login_username);
        passwordEditBox_ = (EditText) findViewById(R.id.edittext_login_password);
        serverEditBox_ = (EditText) findViewById(R.id.edittext_login_server);
        autologinCheckbox_ = (CheckBox) findViewById(R.id.checkbox_login_signauto);
        rememberPasswordCheckbox_ = (CheckBox) findViewById(R.id.checkbox_login_remember_password);
        //Register the context menu (in order to enable changing the keyboard type for the username edit-box)
        registerForContextMenu(usernameEditBox_);
        //Let this activity be the callback for password edit box
        passwordEditBox_.setOnEditorActionListener(this);
        //Let this activity also be the callback for server edit box
        serverEditBox_.setOnEditorActionListener(this);

        // Plain text without suggestions, with the sentence-capitalization flag masked out so the
        // first letter of a username or server is not capitalized.
        usernameEditBox_.setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) & ~InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        serverEditBox_.setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) & ~InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // The keyboard choice comes from the application setting, but a CSDVRS build always starts
        // numeric; onStart applies the result.
        isKeyboardAlphanumeric_ = app_.isLoginKeyboardUseAlphanum();
        if (app_.isCSDVRSBuild())
            isKeyboardAlphanumeric_ = false;

        // Built once here so that onClick shows the same instance the login callbacks dismiss; not
        // cancelable, so Back cannot close it while a request runs.
        loginProgressDialog_ = new ProgressDialog(this);
        loginProgressDialog_.setTitle("");
        loginProgressDialog_.setMessage(this.getString(R.string.msg_login_inprogressdialog));
        loginProgressDialog_.setIndeterminate(true);
        loginProgressDialog_.setCancelable(false);

        //Wire-up login button
        loginButton_ = (Button) findViewById(R.id.button_login_login);
        loginButton_.setOnClickListener(this);

        //Handle needAccount link
        final String linkText = getString(R.string.login_link_need_account);
        final String linkHref = getString(R.string.login_link_need_account_href);
        needAccountLink_ = (TextView) findViewById(R.id.link_login_need_account);
        // The link appears only when both its text and its target strings are non-empty; otherwise
        // GONE removes it from the layout without leaving a gap.
        if ((linkText.length() == 0) || (linkHref.length() == 0)) {
            needAccountLink_.setVisibility(View.GONE);
        } else {
            needAccountLink_.setVisibility(View.VISIBLE);
            // A SPANNABLE buffer makes getText() return a Spannable, which the cast below relies
            // on to underline the whole text from 0 to its length.
            needAccountLink_.setText(linkText, TextView.BufferType.SPANNABLE);
            needAccountLink_.setClickable(true);

            Spannable link = (Spannable) needAccountLink_.getText();
            link.setSpan(new UnderlineSpan(), 0, linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            needAccountLink_.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the configured address in whichever app handles ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkHref));
                    LoginActivity.this.startActivity(intent);
                }
            });
        }

        //Handle forgot password link
        final String linkForgotPasswordText = getString(R.string.login_link_forgot_password);
        forgotPasswordLink_ = (TextView) findViewById(R.id.link_login_forgot_password);
        // Here only the text decides visibility; the target address is read when the link is
        // clicked.
        if (linkForgotPasswordText.length() == 0) {
            forgotPasswordLink_.setVisibility(View.GONE);
        } else {
            forgotPasswordLink_.setVisibility(View.VISIBLE);
            forgotPasswordLink_.setText(linkForgotPasswordText, TextView.BufferType.SPANNABLE);
            forgotPasswordLink_.setClickable(true);

            Spannable link = (Spannable) forgotPasswordLink_.getText();
            link.setSpan(new UnderlineSpan(), 0, linkForgotPasswordText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            forgotPasswordLink_.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final String linkForgotPasswordHref = LoginActivity.this.getString(R.string.login_link_forgot_password_href);
                    Intent forgotPasswordIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkForgotPasswordHref));
                    LoginActivity.this.startActivity(forgotPasswordIntent);
                }
            });
        }

        //After creating and initializing the activity, set it in the app
        app_.setLoginActivity(this);
    }

    /*
    @see android.app.Activity#onRestart()
     */
    @Override
    public void onRestart() {
        Log.i(TAG, "RESTARTING");
        super.onRestart();
        isForeground_ = true;
    }

    /*
    @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        Log.i(TAG, "STARTING");
        super.onStart();
        // Fields are refilled on every start, and then the keyboard type chosen in onCreate or
        // from the context menu is applied to the username box.
        syncGUI();
        isForeground_ = true;
        if (isKeyboardAlphanumeric_)
            usernameEditBox_.setRawInputType(InputType.TYPE_CLASS_TEXT);
        else
            usernameEditBox_.setRawInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /*
    @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        Log.i(TAG, "RESUMED");
        super.onResume();
        isForeground_ = true;
    }

    /*
    @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        Log.i(TAG, "PAUSED");
        super.onPause();
        // Pause and stop both clear the flag, so isForeground() is false whenever the screen is
        // not active.
        isForeground_ = false;
    }

    /*
    @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        Log.i(TAG, "STOPPED");
        super.onStop();
        isForeground_ = false;
    }

    /*
    @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "DESTROYED");
        super.onDestroy();
        // A progress dialog still showing is dismissed so that it does not outlive its window.
        if (loginProgressDialog_ != null && loginProgressDialog_.isShowing()) {
            loginProgressDialog_.dismiss();
        }
        // The application's reference is cleared only if it still points here, so a newer instance
        // that registered itself in its own onCreate keeps its registration.
        if (app_.getLoginActivity() == this)
            app_.setLoginActivity(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "OnNewIntent()");
        super.onNewIntent(intent);
    }


    /**
     * Sync the GUI components with app state and values (fill various
     * fields with last remembered values, re-set variable content fields etc).
     */
    private void syncGUI() {
        // Same preference file and keys that onClick writes, so this shows what was entered at the
        // last login attempt.
        SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);

        //If there is a saved username? If so, populate the field.
        String username = prefs.getString(getString(R.string.key_login_username), "").trim();
        // The trimmed username is used again below: when it is empty, focus goes to the username
        // box instead of the password box.
        usernameEditBox_.setText(username);

        //If this package requires it, display the server edit box
        if (app_.isAuthenticationRequireServerAddress()) {
            // With a server box, the password key reads Next to move on and the server key reads
            // Done; NO_EXTRACT_UI keeps the full-screen landscape editor from taking over.
            serverEditBox_.setVisibility(View.VISIBLE);

            //If there is a saved server? If so, populate the field.
            String server = prefs.getString(getString(R.string.key_login_server), getString(R.string.login_text_server_default_value)).trim();
            serverEditBox_.setText(server);

            //Set the keyboard action for the password edit box with "next"
            passwordEditBox_.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            //Set the keyboard action for the server edit box with "done"
            serverEditBox_.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        } else {
            // Even while hidden, the server box's text is still read and saved by onClick.
            serverEditBox_.setVisibility(View.GONE);
        }

        // A CSDVRS build shows a remember-password box in place of auto-login; in either case, a
        // checked box restores the saved password.
        boolean rememberPassword = app_.isCSDVRSBuild();

        if (rememberPassword) {
            autologinCheckbox_.setVisibility(View.GONE);
            rememberPasswordCheckbox_.setVisibility(View.VISIBLE);

            // Defaults to false, so on first run neither box is checked and the password stays
            // empty.
            boolean remember = prefs.getBoolean(getString(R.string.key_login_remember_password), false);
            if (remember) {
                //If remember my password was previously configured, fill the password field and set remember too
                rememberPasswordCheckbox_.setChecked(true);
                passwordEditBox_.setText(
                        prefs.getString(getString(R.string.key_login_password), ""));
            }
        } else {
            boolean autoLogin = prefs.getBoolean(getString(R.string.key_login_autologin), false);
            //Remember the auto-login setting
            if (autoLogin) {
                //If auto-login was previously configured, fill the password field and set auto-login too
                autologinCheckbox_.setChecked(true);
                passwordEditBox_.setText(
                        prefs.getString(getString(R.string.key_login_password), ""));
            }
        }

        //Now set focus
        if (username.length() == 0) {
            //If no saved username, put focus on username field
            usernameEditBox_.requestFocus();
        } else {
            //Otherwise, just put focus on password field
            passwordEditBox_.requestFocus();
        }

        //Set any existing error
        if (errorText_ != null) {
            // Shows the text kept by onLoginFailed; with a null errorText_ the error view keeps
            // the visibility the layout gives it.
            error_.setVisibility(View.VISIBLE);
            error_.setText(errorText_);
        }
    }

    /*
    @see android.app.Activity#onConfigurationChanged()
    The views in place, with their listeners and what was typed, stay.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Handle back button press as a quit request.
     */
    @Override
    public void onBackPressed() {
        // Back quits the whole application with reason USER_QUIT, not just this screen; the
        // activity finishes first.
        this.finish();
        app_.quit(false, "USER_QUIT", "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps repeated calls from stacking duplicate items.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Quit from the menu behaves exactly like Back.
        if (item.getItemId() == R.id.menu_login_quit) {
            this.finish();
            app_.quit(false, "USER_QUIT", "");
        } else if (item.getItemId() == R.id.menu_login_about) {
            if (aboutDialog_ == null) {
                aboutDialog_ = Dialogs.createAboutDialog(app_, this);
            }
            aboutDialog_.show();
        }
        // The superclass result is returned even when an item was handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handle a context menu selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each choice sets both the box's input type and the flag, so the next context menu offers
        // the opposite choice.
        boolean handled = false;
        if (item.getItemId() == USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_ALPHANUMERIC) {
            usernameEditBox_.setRawInputType(InputType.TYPE_CLASS_TEXT);
            isKeyboardAlphanumeric_ = true;
            handled = true;
        } else if (item.getItemId() == USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_NUMERIC) {
            usernameEditBox_.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            isKeyboardAlphanumeric_ = false;
            handled = true;
        }

        //If handled and the keyboard is already active, toggle it on the new type (alphanumeric <-> numeric)
        if (handled && inputMethodManager_.isActive(usernameEditBox_)) {
            //This call will close and re-open the keyboard with the new input type
            inputMethodManager_.restartInput(usernameEditBox_);
        }

        // False for any other item lets the system keep looking for a handler.
        return handled;
    }

    /**
     * Add context menu options for the username edit-box
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo aMenuInfo) {
        // Only the keyboard type not in use is offered, so the menu always toggles; for example,
        // an alphanumeric box shows only the numeric option.
        if (usernameEditBox_ == view) {
            if (isKeyboardAlphanumeric_)
                menu.add(Menu.NONE, USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_NUMERIC, Menu.NONE, R.string.login_username_menu_use_numeric_keyboard);
            else
                menu.add(Menu.NONE, USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_ALPHANUMERIC, Menu.NONE, R.string.login_username_menu_use_alphanumeric_keyboard);
        }
    }

    /**
     * Called by core upon login failure. This method will be called from a separate thread than the
     * one running the activity. Display an error above the existing fields and remove
     * the progress dialog.
     *
     * @param error The error text that is to be displayed.
     */
    public void onLoginFailed(final String error) {
        //Store the error in a member variable so that we can show it when
        //our layout is initially re-inflated (if it is re-inflated)
        errorText_ = error;
        Log.w(TAG, "Login FAILED. Error=\"" + error + "\",");
        // The dialog is dismissed on the calling thread; only the error view changes are posted to
        // the UI thread.
        if (loginProgressDialog_ != null) {
            loginProgressDialog_.dismiss();
        }
        runOnUiThread(new Runnable() {
            public void run() {
                if (scrollView_ != null) {
                    // Scrolling to the top brings the error view above the fields into sight.
                    scrollView_.scrollTo(0, 0);
                }
                error_.setVisibility(View.VISIBLE);
                error_.setText(error);
            }
        });
    }

    public boolean isForeground() {
        return isForeground_;
    }

    /**
     * Called by core upon login success. This method will be called from a separate thread than the
     * one running the activity. Remove the login progress dialog and finish this activity.
     */
    public void onLoginSuccessful() {
        Log.i(TAG, "Login SUCCESSFUL.");
        if (loginProgressDialog_ != null) {
            loginProgressDialog_.dismiss();
        }
        // Returns RESULT_OK to the activity that started this one, then closes the login screen.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handledMe = false;
        boolean dismissKeyboard = false;

        // A ClearSea client hides the keyboard only for the server box, so Next on the password
        // box returns false and the system still moves focus; every other client hides it for any
        // action from either box.
        if (app_.isClearSeaClient()) {
            if (v == serverEditBox_) {
                dismissKeyboard = true;
            }
        } else {
            dismissKeyboard = true;
        }

        //If the client decided to dismiss the keyboard, do so here
        if (dismissKeyboard) {
            //Close the soft keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Returning true consumes the action, so the default handling, such as moving focus on
            // Next, does not run.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            handledMe = true;
        }

        return handledMe;
    }

    //Button click handlers
    public void onClick(View v) {
        // Only the login button is handled; any other view passed here is ignored.
        if (loginButton_ == v) {
            //Store credentials
            String username = usernameEditBox_.getText().toString().trim();
            String password = passwordEditBox_.getText().toString().trim();
            String server = serverEditBox_.getText().toString().trim();

            Log.i(TAG, "Stored credentials.");
            SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.key_login_username), username);
            editor.putString(getString(R.string.key_login_server), server);

            // Both checkbox states are saved, including the hidden one, so syncGUI finds its key
            // in either build.
            editor.putBoolean(getString(R.string.key_login_autologin), autologinCheckbox_.isChecked());
            editor.putBoolean(getString(R.string.key_login_remember_password), rememberPasswordCheckbox_.isChecked());

            // The password is stored only when either box is checked; otherwise an empty string
            // overwrites any password saved before.
            boolean rememberPassword = autologinCheckbox_.isChecked() || rememberPasswordCheckbox_.isChecked();
            if (rememberPassword)
                editor.putString(getString(R.string.key_login_password), password);
            else
                editor.putString(getString(R.string.key_login_password), "");
            // commit writes synchronously, so the preferences are on disk before authentication
            // starts.
            editor.commit();

            //Flag that this is not a guest login.
            app_.getGuestCallHandler().setGuestLogin(false);

            //Perform authentication (the actual login request) with the entered credentials.
            app_.performAuthentication(username, password, server);

            // Shown after the request starts; onLoginSuccessful or onLoginFailed dismisses it.
            loginProgressDialog_.show();
        }

    }

}
