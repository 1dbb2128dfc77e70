/*
 * Dialog preference that edits a set of phrases stored as a string set under the preference key.
 * The phraselist dialog shows the list and an input field, plus a search field when max is above
 * 1; in that mode each entry is "search→replacement". Add and delete edit the in-memory phrases
 * list through getPhrase and setPhrase, and tapping a row moves it into the inputs. The positive
 * button, rebound in showDialog, adds any pending input, writes the whole list and closes.
 */
package hu.zenveza.notifications.pro.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hu.zenveza.notifications.free.R;

import java.util.ArrayList;
import java.util.HashSet;

public class WordListPreference extends DialogPreference implements View.OnClickListener, AdapterView.OnItemClickListener {
    private String TAG = this.getClass().getSimpleName();
    private Context context;
    private TextView messageView;
    private ListView phraseList;
    private ArrayList<String> phrases;
    private EditText searchInput;
    private EditText phraseInput;
    private ArrayAdapter<String> adapter;
    private ImageButton addButton;
    private ImageButton deleteButton;
    private int maxParts;
    private int defaultPhrasesRes;
    private LinearLayout replaceRow;

    public WordListPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context=context;

        // Set DialogLayout
        setDialogLayoutResource(R.layout.phraselist);
        // max above 1 enables the search→replacement mode, 0 swaps the instructions text, and the
        // default of 1 means plain phrases.
        maxParts = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 1);
        // defaultValue may name a string array of starting phrases; when it resolves to
        // pref_msg_default, the defaults are left empty.
        defaultPhrasesRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "defaultValue", R.array.pref_msg_default);

    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        addButton = (ImageButton) v.findViewById(R.id.addButton);
        addButton.setOnClickListener(this);
        deleteButton = (ImageButton) v.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(this);
        messageView = (TextView)v.findViewById(R.id.dialogMessage);
        messageView.setText(getDialogMessage());
        replaceRow = (LinearLayout) v.findViewById(R.id.replaceText);
        // searchInput is bound only in replacement mode; getPhrase and setPhrase touch it only
        // when maxParts > 1.
        if(maxParts > 1) {
            replaceRow.setVisibility(View.VISIBLE);
            searchInput = (EditText) v.findViewById(R.id.searchText);
        }else if(maxParts == 0){
            TextView note = (TextView) v.findViewById(R.id.instructions);
            note.setText(R.string.pref_case_note2);
        }
            phraseList = (ListView) v.findViewById(R.id.listPhrases);
            phraseInput = (EditText) v.findViewById(R.id.etPhrase);
            HashSet<String> defaultPhrases = new HashSet<String>();
            if(defaultPhrasesRes != R.array.pref_msg_default){
                for(String s: context.getResources().getStringArray(defaultPhrasesRes)){
                    defaultPhrases.add(s);
                }
            }
            SharedPreferences prefs = getSharedPreferences();
            // Rebuilt on every bind from the stored set, or the defaults when none is stored, so
            // unsaved edits are dropped when the dialog reopens; list order follows the set's
            // iteration order.
            phrases = new ArrayList<String>(prefs.getStringSet(getKey(), defaultPhrases));
            adapter = new ArrayAdapter(getContext(), R.layout.phraselistitem, phrases);
            phraseList.setAdapter(adapter);
            phraseList.setOnItemClickListener(this);


    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
    }

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);
        Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(this);
    }

    String getPhrase(){
        // In replacement mode the result is empty only when both fields are empty: search "a" with
        // replacement "b" gives "a→b", and "a" alone gives "a→".
        if(maxParts > 1) {
            if (searchInput.getText().toString().isEmpty() && phraseInput.getText().toString().isEmpty())
                return "";
            return searchInput.getText().toString() + "→" + phraseInput.getText().toString();
        }else {
            return phraseInput.getText().toString();
        }
    }

    void setPhrase(String phrase){
        if(maxParts > 1) {
            if (phrase.contains("→")) {
                // A limit of -1 keeps trailing empty parts, so "a→" yields ["a",""] and clears the
                // replacement; a phrase without an arrow, such as "", clears both fields.
                String[] split = phrase.split("→", -1);
                try {
                    searchInput.setText(split[0]);
                    phraseInput.setText(split[1]);
                }catch(Exception e){
                    e.printStackTrace();
                }
            } else {
                searchInput.setText("");
                phraseInput.setText("");
            }
        }else {
            phraseInput.setText(phrase);
        }
    }
    @Override
    public void onClick(View view) {
        // Delete removes the entry equal to the current input, if present; the inputs are cleared
        // in every case.
        if(view.getId() == R.id.deleteButton){
            if(phrases.contains(getPhrase())){
                phrases.remove(phrases.indexOf(getPhrase()));
                adapter.notifyDataSetChanged();
            }
            setPhrase("");
        }else if (view.getId() == R.id.addButton){
            // Add ignores empty input and entries already in the list.
            if(!getPhrase().isEmpty() && !phrases.contains(getPhrase())) {
                phrases.add(getPhrase());
                adapter.notifyDataSetChanged();
            }
            setPhrase("");
        }else {
            // Positive button: pending input is added first, so typing then pressing OK still
            // saves it. The list is copied into a new set, and the listener receives 0 rather than
            // the phrases.
            if (shouldPersist()) {
                if (!getPhrase().isEmpty() && !phrases.contains(getPhrase())) {
                    phrases.add(getPhrase());
                    adapter.notifyDataSetChanged();
                }
                SharedPreferences.Editor editor = getEditor();
                editor.putStringSet(getKey(), new HashSet<>(phrases));
                editor.commit();
                editor.apply();
                callChangeListener(Integer.valueOf(0));
            }
            getDialog().dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        String phraseSave = null;
        if(!getPhrase().isEmpty() && !phrases.contains(getPhrase())) {
            phraseSave = getPhrase();
        }
        setPhrase(phrases.get(i).toString());
        phrases.remove(i);
        if(phraseSave != null)
            phrases.add(phraseSave);
        adapter.notifyDataSetChanged();
    }
}
