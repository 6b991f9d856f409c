/*
 * Lets the user tick phone-book numbers, up to maxChoose, and returns them as one string. onCreate
 * reads and sorts every number into contacts, then hands them to ContactAdapter with the caller's
 * default value and chooseHandler. The search box switches the list between the full
 * ContactAdapter and a SimpleAdapter of matches. found maps each match row back to its index in
 * contacts, and pick ticks that index in the adapter's isSelected and selectValue maps.
 * returnChoice joins selectValue in contacts order.
 */
package com.zaldevel.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldevel.baseclass.BaseConstants;
// The forum app's table: this package's own R.java gives other ids to its ids and strings.
import com.zaldevel.forum.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks up to maxChoose phone numbers from the phone book. The caller gets "chooseValue" =
 * "name,phone;name,phone" with RESULT_OK under request 999105. The search box lists matches
 * (contact_bind_choose rows); tapping one ticks it in the full list.
 */
public class ContactActivity extends Activity {
    private ListView contactList;
    private QuickAlphabeticBar alphaBar;
    private TextView tvChoose;
    private EditText edtSearch;
    /**
     * Sorted once in readContacts. Its indexes key the adapter's selection maps and fill found, so
     * it must not be reordered after the adapter is built.
     */
    private final List<ContactObject> contacts = new ArrayList<ContactObject>();
    /** Positions in contacts of the rows the search list shows. */
    private final List<Integer> found = new ArrayList<Integer>();
    private ContactAdapter adapter;
    /**
     * Upper limit on ticked contacts; it is 1 when the intent carries no maxChoose.
     */
    private int maxChoose;

    @SuppressLint("HandlerLeak")
    private final Handler chooseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            tvChoose.setText("确定(" + msg.what + "/" + maxChoose + ")");
        }
    };

    /**
     * Starts the picker for a result. defaultValue is passed on to the adapter unchanged and may
     * be null.
     */
    public static void OpenContact(Activity caller, int maxChoose, String defaultValue) {
        Intent intent = new Intent(caller, ContactActivity.class);
        intent.putExtra("maxChoose", maxChoose);
        intent.putExtra("defaultValue", defaultValue);
        caller.startActivityForResult(intent, BaseConstants.Activity_Result_Contact);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        maxChoose = getIntent().getIntExtra("maxChoose", 1);
        contactList = (ListView) findViewById(R.id.contact_list);
        alphaBar = (QuickAlphabeticBar) findViewById(R.id.fast_scroller);
        tvChoose = (TextView) findViewById(R.id.tvChoose);
        edtSearch = (EditText) findViewById(R.id.edt_search);
        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnChoice();
            }
        });

        // Queries the phone book on the UI thread before the adapter exists. An empty phone book
        // still gets an adapter, and a toast is shown.
        readContacts();
        if (contacts.isEmpty()) {
            Toast.makeText(this, R.string.contact_search_hint_notext, Toast.LENGTH_SHORT).show();
        }
        // The defaultValue extra is null when the activity is started without OpenContact.
        adapter = new ContactAdapter(this, contacts, alphaBar, maxChoose,
                getIntent().getStringExtra("defaultValue"), chooseHandler);
        contactList.setAdapter(adapter);
        alphaBar.init(contactList, (TextView) findViewById(R.id.fast_position));
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps act only while the search list is shown; while the full ContactAdapter is
                // set, this listener ignores them.
                if (contactList.getAdapter() != adapter) {
                    // position is the row in the search list, and found turns it into the index in
                    // contacts.
                    pick(found.get(position));
                }
            }
        });
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so a search of only spaces brings back the full list.
                search(s.toString().trim());
            }
        });
    }

    /** Reads every phone number of the phone book, sorted by letter; "#" (no letter) comes last. */
    private void readContacts() {
        // The query returns one row per phone number, so a contact with two numbers appears twice.
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY}, null, null, null);
        if (cursor != null) {
            try {
                int nameColumn = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                int numberColumn = cursor.getColumnIndex(Phone.NUMBER);
                int keyColumn = cursor.getColumnIndex(Phone.SORT_KEY_PRIMARY);
                while (cursor.moveToNext()) {
                    // getColumnIndex gives -1 for a missing column, and such a column reads as
                    // null. Rows without a non-blank number are skipped.
                    String number = numberColumn < 0 ? null : cursor.getString(numberColumn);
                    if (number == null || number.trim().length() == 0) {
                        continue;
                    }
                    String name = nameColumn < 0 ? null : cursor.getString(nameColumn);
                    // "," and ";" separate the parts of the result.
                    name = name == null ? number : name.replace(',', ' ').replace(';', ' ');
                    // A missing sort key falls back to the cleaned name, or to the number when
                    // there is no name.
                    String key = keyColumn < 0 ? null : cursor.getString(keyColumn);
                    contacts.add(new ContactObject(name, number.replace(',', ' ').replace(';', ' '),
                            key == null ? name : key));
                }
            } finally {
                cursor.close();
            }
        }
        // Keys that start with A–Z come first, then all others. Each group is ordered by trimmed
        // key, ignoring case. For example, "li" comes before "Wang", and "123" comes last.
        Collections.sort(contacts, new Comparator<ContactObject>() {
            @Override
            public int compare(ContactObject a, ContactObject b) {
                boolean letterA = startsWithLetter(a.getSortKey());
                boolean letterB = startsWithLetter(b.getSortKey());
                if (letterA != letterB) {
                    return letterA ? -1 : 1;
                }
                return a.getSortKey().trim().compareToIgnoreCase(b.getSortKey().trim());
            }
        });
    }

    /**
     * Only A–Z counts as a letter after upper-casing. A blank key, or one starting with a digit or
     * any other character, sorts into the last group.
     */
    private static boolean startsWithLetter(String key) {
        String s = key.trim();
        if (s.length() == 0) {
            return false;
        }
        char c = Character.toUpperCase(s.charAt(0));
        return c >= 'A' && c <= 'Z';
    }

    /** An empty text shows the full list; otherwise the contacts whose name, number or key hold it. */
    private void search(String text) {
        if (text.length() == 0) {
            contactList.setAdapter(adapter);
            alphaBar.setVisibility(View.VISIBLE);
            return;
        }
        // found is rebuilt on every change so that its entries line up with the rows of the new
        // SimpleAdapter.
        found.clear();
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        String upper = text.toUpperCase();
        for (int i = 0; i < contacts.size(); i++) {
            ContactObject contact = contacts.get(i);
            // Name and number match case-sensitively and the sort key case-insensitively. For
            // example, typing "zh" matches a key such as "ZHANG".
            if (contact.getDesplayName().contains(text) || contact.getPhoneNum().contains(text)
                    || contact.getSortKey().toUpperCase().contains(upper)) {
                found.add(i);
                Map<String, String> row = new HashMap<String, String>();
                row.put("name", contact.getDesplayName());
                row.put("phone", contact.getPhoneNum());
                rows.add(row);
            }
        }
        // Setting a different adapter is what the item click listener checks to tell search mode
        // from the full list.
        contactList.setAdapter(new SimpleAdapter(this, rows, R.layout.contact_bind_choose,
                new String[] {"name", "phone"}, new int[] {R.id.tvUser, R.id.tvMobile}));
        alphaBar.setVisibility(View.GONE);
        if (rows.isEmpty()) {
            Toast.makeText(this, R.string.contact_search_hint_notext, Toast.LENGTH_SHORT).show();
        }
    }

    /** Ticks a contact found by the search (within the limit) and goes back to the full list. */
    private void pick(int position) {
        // Unboxes isSelected.get(position), so the map needs an entry for every index in contacts.
        // Tapping a contact that is already ticked leaves it ticked and only returns to the full
        // list.
        if (!adapter.isSelected.get(position)) {
            int chosen = 0;
            for (Boolean selected : adapter.isSelected.values()) {
                if (selected) {
                    chosen++;
                }
            }
            // For example, with maxChoose 3 and 3 already ticked, the toast states the limit and
            // nothing is added.
            if (chosen >= maxChoose) {
                Toast.makeText(this, String.format(getString(R.string.contact_search_chse_text), maxChoose),
                        Toast.LENGTH_SHORT).show();
            } else {
                ContactObject contact = contacts.get(position);
                // The same value as a ticked row: the number without dashes and spaces.
                adapter.isSelected.put(position, true);
                adapter.selectValue.put(position, contact.getDesplayName() + ","
                        + contact.getPhoneNum().replace("-", "").replace(" ", ""));
            }
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
        // Clearing the text fires afterTextChanged, which runs search("") and restores the full
        // ContactAdapter before the selection is set below.
        edtSearch.setText("");
        adapter.notifyDataSetChanged();
        adapter.sendChooseMessage();
        // position indexes contacts, which is also the row index in the full list that is now
        // shown.
        contactList.setSelection(position);
    }

    private void returnChoice() {
        StringBuilder value = new StringBuilder();
        // Walks contacts order, not tick order, so the result follows the sorted list. For
        // example, two ticks give "A,111;B,222".
        for (int i = 0; i < contacts.size(); i++) {
            String chosen = adapter.selectValue.get(i);
            if (chosen != null && chosen.length() > 0) {
                if (value.length() > 0) {
                    value.append(';');
                }
                value.append(chosen);
            }
        }
        // Nothing ticked counts as a cancel, and no data intent is returned.
        if (value.length() == 0) {
            setResult(RESULT_CANCELED);
        } else {
            Intent intent = new Intent();
            intent.putExtra("chooseValue", value.toString());
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
