/*
 * Shows an editable form for one contact and saves it through the application's contacts handler.
 * The contact arrives as JSON text in the "contact" intent extra; without it the form starts empty
 * as a new contact. onCreate finds the views, fills them with loadContact, wires the save button,
 * then applies read-only and client rules and hides rows whose label text is empty. On save, name
 * and SIP id are required, updateContact merges the form into a copy of the loaded JSON, and the
 * activity finishes. The activity registers itself with the application from onStart until
 * onDestroy and tracks whether it is visible for isForeground.
 */
package com.mellera.miroid.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mellera.android.utils.Alerts;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EditContactActivity extends Activity {
    /**
     * True from onStart or onResume until the next onPause or onStop.
     */
    private boolean isForeground_;
    /**
     * The contact as loaded, kept so updateContact can carry over keys the form does not show,
     * such as "id" and "readOnly".
     */
    private JSONObject jsonContact_;
    /**
     * Id passed to saveContact; -1 for a new contact or for JSON without an "id" key.
     */
    private int id_;
    private EditText edittext_name_;
    private EditText edittext_surname_;
    private EditText edittext_h323_id_;
    private EditText edittext_sip_id_;
    private EditText edittext_cell_phone_;
    private EditText edittext_email_;
    private EditText edittext_std_phone_;
    private EditText edittext_address_;
    private EditText edittext_company_;
    private EditText edittext_position_;
    private EditText edittext_category_;
    private EditText edittext_description_;
    private EditText edittext_group_;



    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.editcontact);
        // Labels are looked up only so their text can be tested below; a row whose label is empty
        // is hidden.
        TextView text_surname = (TextView) findViewById(R.id.text_editcontact_surname);
        TextView text_h323_id = (TextView) findViewById(R.id.text_editcontact_h323alias);
        TextView text_cell_phone = (TextView) findViewById(R.id.text_editcontact_mobile);
        TextView text_email = (TextView) findViewById(R.id.text_editcontact_email);
        TextView text_std_phone = (TextView) findViewById(R.id.text_editcontact_homenum);
        TextView text_address = (TextView) findViewById(R.id.text_editcontact_address);
        TextView text_company = (TextView) findViewById(R.id.text_editcontact_company);
        TextView text_position = (TextView) findViewById(R.id.text_editcontact_role);
        TextView text_category = (TextView) findViewById(R.id.text_editcontact_category);
        TextView text_description = (TextView) findViewById(R.id.text_editcontact_description);
        TextView text_group = (TextView) findViewById(R.id.text_editcontact_group);

        // The edit boxes are kept in fields because loadContact, updateContact and the save
        // listener all read or write them after onCreate returns.
        edittext_name_ = (EditText) findViewById(R.id.edittext_editcontact_name);
        edittext_surname_ = (EditText) findViewById(R.id.edittext_editcontact_surname);
        edittext_h323_id_ = (EditText) findViewById(R.id.edittext_editcontact_h323alias);
        edittext_sip_id_ = (EditText) findViewById(R.id.edittext_editcontact_sipuri);
        edittext_cell_phone_ = (EditText) findViewById(R.id.edittext_editcontact_mobile);
        edittext_email_ = (EditText) findViewById(R.id.edittext_editcontact_email);
        edittext_std_phone_ = (EditText) findViewById(R.id.edittext_editcontact_homenum);
        edittext_address_ = (EditText) findViewById(R.id.edittext_editcontact_address);
        edittext_company_ = (EditText) findViewById(R.id.edittext_editcontact_company);
        edittext_position_ = (EditText) findViewById(R.id.edittext_editcontact_role);
        edittext_category_ = (EditText) findViewById(R.id.edittext_editcontact_category);
        edittext_description_ = (EditText) findViewById(R.id.edittext_editcontact_description);
        edittext_group_ = (EditText) findViewById(R.id.edittext_editcontact_group);


        Button save = (Button) findViewById(R.id.button_editcontact_save);

        String contactExtra = getIntent().getStringExtra("contact");
        if (contactExtra != null) {
            try {
                // Must run after the edit boxes above are assigned, since loadContact writes
                // straight into them and sets jsonContact_ and id_.
                loadContact(new JSONObject(contactExtra));
            } catch (JSONException e) {
                Log.d("EditContactsActivity", "Error: " + e.getMessage());
            }
        }
        else {
            // A new contact starts with an empty JSON object, so updateContact produces only the
            // form's keys and id_ stays -1.
            jsonContact_ = new JSONObject();
            id_ = -1;
        }

        // "readOnly" defaults to false, so a contact without that key is editable.
        boolean enabled = !jsonContact_.optBoolean("readOnly", false);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = edittext_name_.getText().toString();
                // Name is checked first; if it is empty, an alert is shown and the SIP id is not
                // checked yet.
                if ((name == null) || (name.length() == 0)) {
                    Alerts.showAlert(getString(R.string.dialog_editcontact_mssing_field_title),
                            getString(R.string.dialog_editcontact_mssing_field_name_message),EditContactActivity.this, null );
                }
                else {

                    String sipId = edittext_sip_id_.getText().toString();

                    // SIP id is the second required field; every other field may be left empty.
                    if ((sipId == null) || (sipId.length() == 0)) {
                        // error shows up
                        Alerts.showAlert(getString(R.string.dialog_editcontact_mssing_field_title),
                                getString(R.string.dialog_editcontact_mssing_field_sip_id_message),EditContactActivity.this, null );
                    } else {
                        // updateContact can return null if building the JSON fails, and that null
                        // is passed to saveContact as is. finish() closes the form only on this
                        // path; a failed check leaves it open.
                        MiroidApplication.getInstance().getContactsHandler().saveContact(id_, updateContact());
                        finish();
                    }

                }
            }
        });

        // One flag governs all 13 edit boxes, so a read-only contact shows but cannot be edited.
        edittext_name_.setEnabled(enabled);
        edittext_surname_.setEnabled(enabled);
        edittext_h323_id_.setEnabled(enabled);
        edittext_sip_id_.setEnabled(enabled);
        edittext_cell_phone_.setEnabled(enabled);
        edittext_email_.setEnabled(enabled);
        edittext_std_phone_.setEnabled(enabled);
        edittext_address_.setEnabled(enabled);
        edittext_company_.setEnabled(enabled);
        edittext_position_.setEnabled(enabled);
        edittext_category_.setEnabled(enabled);
        edittext_description_.setEnabled(enabled);
        edittext_group_.setEnabled(enabled);

        // For a ClearSea client, category and group are always locked, even on an editable
        // contact; this runs after the general step so it overrides it.
        if (MiroidApplication.getInstance().isClearSeaClient()) {
            edittext_category_.setEnabled(false);
            edittext_group_.setEnabled(false);
        }

        // With save disabled, a read-only contact has no path to saveContact.
        save.setEnabled(enabled);

        // Each optional row is hidden when its label resource text is empty, taking the edit box
        // with it. The name and SIP id rows have no such check, so the two required fields always
        // show. A hidden box still holds its loaded value and is written back by updateContact.
        if (text_surname.getText().length() == 0) {
            text_surname.setVisibility(View.GONE);
            edittext_surname_.setVisibility(View.GONE);
        }
        if (text_h323_id.getText().length() == 0) {
            text_h323_id.setVisibility(View.GONE);
            edittext_h323_id_.setVisibility(View.GONE);
        }

        if (text_cell_phone.getText().length() == 0) {
            text_cell_phone.setVisibility(View.GONE);
            edittext_cell_phone_.setVisibility(View.GONE);
        }

        if (text_email.getText().length() == 0) {
            text_email.setVisibility(View.GONE);
            edittext_email_.setVisibility(View.GONE);
        }

        if (text_std_phone.getText().length() == 0) {
            text_std_phone.setVisibility(View.GONE);
            edittext_std_phone_.setVisibility(View.GONE);
        }

        if (text_address.getText().length() == 0) {
            text_address.setVisibility(View.GONE);
            edittext_address_.setVisibility(View.GONE);
        }

        if (text_company.getText().length() == 0) {
            text_company.setVisibility(View.GONE);
            edittext_company_.setVisibility(View.GONE);
        }
        if (text_position.getText().length() == 0) {
            text_position.setVisibility(View.GONE);
            edittext_position_.setVisibility(View.GONE);
        }

        if (text_category.getText().length() == 0) {
            text_category.setVisibility(View.GONE);
            edittext_category_.setVisibility(View.GONE);
        }

        if (text_description.getText().length() == 0) {
            text_description.setVisibility(View.GONE);
            edittext_description_.setVisibility(View.GONE);
        }

        if (text_group.getText().length() == 0) {
            text_group.setVisibility(View.GONE);
            edittext_group_.setVisibility(View.GONE);
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        MiroidApplication.getInstance().setEditContactActivity(this);
        isForeground_ = true;

        // If focus starts on an edit box, the soft keyboard is hidden so it does not cover the
        // form when the screen opens.
        View view = getCurrentFocus();
        if (view instanceof EditText) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isForeground_ = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground_ = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isForeground_ = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onStart; clearing it stops the application from holding a
        // reference to a destroyed activity.
        MiroidApplication.getInstance().setEditContactActivity(null);
    }

    public boolean isForeground() {
        return isForeground_;
    }

    /**
     * optString returns an empty string for a missing key, so any field absent from the JSON
     * clears its box. id_ is read from the same object, so {"name":"A"} gives id_ -1.
     */
    public void loadContact(JSONObject contact) {
        edittext_name_.setText(contact.optString("name"));
        edittext_surname_.setText(contact.optString("surname"));
        edittext_h323_id_.setText(contact.optString("h323_id"));
        edittext_sip_id_.setText(contact.optString("sip_id"));
        edittext_cell_phone_.setText(contact.optString("cell_phone"));
        edittext_email_.setText(contact.optString("email"));
        edittext_std_phone_.setText(contact.optString("std_phone"));
        edittext_address_.setText(contact.optString("address"));
        edittext_company_.setText(contact.optString("company"));
        edittext_position_.setText(contact.optString("position"));
        edittext_category_.setText(contact.optString("category"));
        edittext_description_.setText(contact.optString("description"));
        edittext_group_.setText(contact.optString("group"));
        jsonContact_ = contact;
        id_ = contact.optInt("id", -1);
    }

    /**
     * The loaded JSON is copied by serialising and re-parsing it, so jsonContact_ itself is not
     * changed and unknown keys survive. Each of the 13 form keys is then overwritten with its
     * box's text, empty strings included. Returns null if any JSON step throws.
     */
    public JSONObject updateContact() {
        JSONObject c;
        try {
            c = new JSONObject(jsonContact_.toString());
            c.put("name", edittext_name_.getText().toString());
            c.put("surname", edittext_surname_.getText().toString());
            c.put("h323_id", edittext_h323_id_.getText().toString());
            c.put("sip_id", edittext_sip_id_.getText().toString());
            c.put("cell_phone", edittext_cell_phone_.getText().toString());
            c.put("email", edittext_email_.getText().toString());
            c.put("std_phone", edittext_std_phone_.getText().toString());
            c.put("address", edittext_address_.getText().toString());
            c.put("company", edittext_company_.getText().toString());
            c.put("position", edittext_position_.getText().toString());
            c.put("category", edittext_category_.getText().toString());
            c.put("description", edittext_description_.getText().toString());
            c.put("group", edittext_group_.getText().toString());
        } catch (JSONException e) {
            c = null;
            Log.d("EditContactsActivity", "Error: " + e.getMessage());
        }
        return c;
    }
}
