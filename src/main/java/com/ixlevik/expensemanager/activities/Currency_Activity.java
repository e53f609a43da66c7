/*
 * Lets the user pick a currency from a bundled list, filter it by typing, and save the choice to
 * preferences. onCreate reads the saved text and symbol. loadCurrencies then parses the raw
 * resource into allCurrencies and a working copy, filteredCurrencies, and records in
 * selectedPosition the row that matches the saved text. The adapter draws filteredCurrencies and
 * checks the row whose text equals selectedCurrencyText. Taps change only the in-memory selection,
 * and the search box rebuilds filteredCurrencies; only the save menu action writes both values
 * back. Leaving by back or home with an unsaved change asks for confirmation first.
 */
package com.ixlevik.expensemanager.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import app.model.CategoryItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Currency_Activity extends AppCompatActivity implements DateFormats {

    /**
     * Full parsed list, not changed after loading; it is the source every time the search text
     * changes.
     */
    private ArrayList<CategoryItem> allCurrencies = new ArrayList<>();
    /**
     * The adapter and the click handler both index into this list, so a row position means the
     * same item in both. Each search replaces it rather than editing it.
     */
    private ArrayList<CategoryItem> filteredCurrencies = new ArrayList<>();
    /**
     * Current selection as a "a - b - c" display string. onBackPressed compares it with the saved
     * preference, and getView compares it with each row's text to decide which radio is checked.
     */
    private String selectedCurrencyText;
    /**
     * Written to the preference on save; a tap sets it from the tapped item's getId().
     */
    private String currencySymbol;
    /**
     * Index into the list as loaded, before any filtering, used once for the first scroll. It
     * stays 0 when no line matches.
     */
    private int selectedPosition = 0;
    private ListView listView;

    /**
     * Reads the currency resource one line at a time, and each line adds one item to both lists.
     * selectedCurrencyText must already be non-null, since every line calls equals on it. Errors
     * inside the loop are caught and printed, which leaves the lists with the lines read so far;
     * only close can throw IOException out of here.
     */
    private void loadCurrencies() throws IOException {

        // Fresh lists, so a repeated call does not append duplicates.
        allCurrencies = new ArrayList<>();
        filteredCurrencies = new ArrayList<>();

        String newLine = null;

        InputStream inputStream = getResources().openRawResource(R.raw.currency);

        if (inputStream != null) {
            try {

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                // The loop ends on the first null from readLine, which is the end of the resource.
                do {

                    newLine = bufferedReader.readLine();

                    if (newLine == null) {
                        break;
                    }

                    // Split off the last two comma-separated fields; the rest of the line is the symbol
                    String currencyName = newLine.substring(newLine.lastIndexOf(",") + 1, newLine.length());

                    // Strips the name with its leading comma, so the next lastIndexOf finds the
                    // comma before the code.
                    newLine = newLine.replace("," + currencyName, "");

                    String currencyCode = newLine.substring(newLine.lastIndexOf(",") + 1, newLine.length());

                    // Same for the code: for "A, B,x,y" the line goes "A, B,x,y" to "A, B,x" to
                    // "A, B".
                    newLine = newLine.replace("," + currencyCode, "");

                    // Once both trailing fields are removed, whatever remains, commas included, is
                    // the symbol: "A, B,x,y" gives name "y", code "x", symbol "A, B".
                    String symbol = newLine;

                    // Two separate objects are added, so the filtered list starts with the same
                    // items in the same order as the full one, and selectedPosition is valid for
                    // both.
                    filteredCurrencies.add(new CategoryItem(currencyName, currencyCode, symbol));

                    allCurrencies.add(new CategoryItem(currencyName, currencyCode, symbol));

                    // Built like the rows and the saved text: the item's name, icon and id.
                    String itemText = currencyCode + " - " + currencyName + " - " + symbol;

                    // A later matching line overwrites an earlier match, so the last matching line
                    // wins.
                    if (selectedCurrencyText.equals(itemText)) {
                        selectedPosition = filteredCurrencies.size() - 1;
                    }

                } while (newLine != null);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
    }

    /**
     * Picks one of 24 styles from the saved colour number 0 to 23; any other value leaves the
     * theme unchanged. It runs in onCreate before setContentView, which is needed for the theme to
     * reach the inflated views.
     */
    private void applyTheme() {

        int selectedThemeForAll = ExpenseUtils.getIntPref(this, "pref_selected_app_color_number", 0);

        if (selectedThemeForAll == 0)
            this.setTheme(R.style.AppThemeForAll);
        if (selectedThemeForAll == 1)
            this.setTheme(R.style.AppThemeForAll1);
        if (selectedThemeForAll == 2)
            this.setTheme(R.style.AppThemeForAll2);
        if (selectedThemeForAll == 3)
            this.setTheme(R.style.AppThemeForAll3);
        if (selectedThemeForAll == 4)
            this.setTheme(R.style.AppThemeForAll4);
        if (selectedThemeForAll == 5)
            this.setTheme(R.style.AppThemeForAll5);
        if (selectedThemeForAll == 6)
            this.setTheme(R.style.AppThemeForAll6);
        if (selectedThemeForAll == 7)
            this.setTheme(R.style.AppThemeForAll7);
        if (selectedThemeForAll == 8)
            this.setTheme(R.style.AppThemeForAll8);
        if (selectedThemeForAll == 9)
            this.setTheme(R.style.AppThemeForAll9);
        if (selectedThemeForAll == 10)
            this.setTheme(R.style.AppThemeForAll10);
        if (selectedThemeForAll == 11)
            this.setTheme(R.style.AppThemeForAll11);
        if (selectedThemeForAll == 12)
            this.setTheme(R.style.AppThemeForAll12);
        if (selectedThemeForAll == 13)
            this.setTheme(R.style.AppThemeForAll13);
        if (selectedThemeForAll == 14)
            this.setTheme(R.style.AppThemeForAll14);
        if (selectedThemeForAll == 15)
            this.setTheme(R.style.AppThemeForAll15);
        if (selectedThemeForAll == 16)
            this.setTheme(R.style.AppThemeForAll16);
        if (selectedThemeForAll == 17)
            this.setTheme(R.style.AppThemeForAll17);
        if (selectedThemeForAll == 18)
            this.setTheme(R.style.AppThemeForAll18);
        if (selectedThemeForAll == 19)
            this.setTheme(R.style.AppThemeForAll19);
        if (selectedThemeForAll == 20)
            this.setTheme(R.style.AppThemeForAll20);
        if (selectedThemeForAll == 21)
            this.setTheme(R.style.AppThemeForAll21);
        if (selectedThemeForAll == 22)
            this.setTheme(R.style.AppThemeForAll22);
        if (selectedThemeForAll == 23)
            this.setTheme(R.style.AppThemeForAll23);

    }

    @Override
    public void onBackPressed() {

        // If the saved text differs from the in-memory selection, the user tapped a new currency
        // without saving.
        String currencyTextPref = ExpenseUtils.getStringPref(this, "pref_currency_text");

        if (!currencyTextPref.equals(selectedCurrencyText)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(Currency_Activity.this);

            builder.setTitle(getString(R.string.alert));

            builder.setMessage(getString(R.string.are_you_sure_you_want_to_quit_without_saving));

            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel only closes the dialog, and the activity stays open.
                    dialog.cancel();
                }
            });

            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Calls the superclass back handling directly, which bypasses this override so
                    // the dialog is not shown again.
                    Currency_Activity.super.onBackPressed();
                }
            });

            builder.show();

        } else {

            super.onBackPressed();
        }

    }

    /**
     * Reads filteredCurrencies through the field, so replacing the field and setting the adapter
     * again shows the new list.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return filteredCurrencies.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        // Inflates a new row on every call instead of reusing convertView, which the annotation
        // silences.
        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(Currency_Activity.this);

            convertView = inflater.inflate(R.layout.activity_currancy_list_items, parent, false);

            RadioButton currencyRadioButton = convertView.findViewById(R.id.textViewCurrancy);

            // Row text joins name, icon and id with " - ", the same form onItemClick stores, so
            // the tapped row is the one that gets checked.
            String currencyText = filteredCurrencies.get(position).getName() + " - " + filteredCurrencies.get(position).getIcon() + " - " + filteredCurrencies.get(position).getId();

            currencyRadioButton.setText(currencyText);

            // Only a row whose text equals the selection is checked. With the "" default no row
            // matches, because every row text contains " - ".
            if (currencyText.equals(selectedCurrencyText)) {
                currencyRadioButton.setChecked(true);
            } else {
                currencyRadioButton.setChecked(false);
            }

            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        applyTheme();

        ExpenseUtils.applySavedLocale(this);

        setContentView(R.layout.activity_currency);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.select_currency));

        // Read before loadCurrencies, which calls equals on it. With the empty default no row is
        // checked and the first scroll goes to position 0.
        selectedCurrencyText = ExpenseUtils.getStringPrefWithDefault(this, "pref_currency_text", "");
        currencySymbol = ExpenseUtils.getStringPrefWithDefault(this, "pref_currency_symbol", "");

        listView = (ListView) findViewById(R.id.listView1);

        try {
            loadCurrencies();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Attach custom LISTVIEW ITEMS adapter to the LISTVIEW VIEW
        listView.setAdapter(adapter);

        // The scroll is deferred 100 ms so it runs after onCreate returns and the list can lay
        // out. It then brings selectedPosition into view 100 px from the top over 100 ms.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                listView.smoothScrollToPositionFromTop(selectedPosition, 100, 100);
            }
        }, 100);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only the in-memory selection changes here; nothing is saved until action_save.
                selectedCurrencyText = filteredCurrencies.get(position).getName() + " - " + filteredCurrencies.get(position).getIcon() + " - " + filteredCurrencies.get(position).getId();
                // The symbol is the item's id field, the last part of the row text.
                currencySymbol = filteredCurrencies.get(position).getId();

                // Redraws the rows so the check moves to the tapped item.
                adapter.notifyDataSetChanged();


            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                String text = charSequence.toString();

                filteredCurrencies = new ArrayList<>();

                for (CategoryItem listItem : allCurrencies) {

                    String name = listItem.getName();
                    String icon = listItem.getIcon();
                    String id = listItem.getId();

                    // Case-insensitive substring match on any of the three fields. Typing "us"
                    // keeps any item with "us" or "US" in name, icon or id, and empty text matches
                    // every item, which restores the full list.
                    if (name.toLowerCase().contains(text.toLowerCase()) || icon.toLowerCase().contains(text.toLowerCase())  || id.toLowerCase().contains(text.toLowerCase())) {
                        filteredCurrencies.add(listItem);
                    }

                }

                // Setting the adapter again makes the list read its count and rows from the new
                // filteredCurrencies.
                listView.setAdapter(adapter);
            }

            public void afterTextChanged(Editable editable) {
            }
        };

        EditText searchEditText = (EditText) findViewById(R.id.editTextSearch);

        searchEditText.addTextChangedListener(textWatcher);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:

                // Both values are written together. finish then closes the screen without going
                // through onBackPressed, so no confirmation appears.
                ExpenseUtils.setStringPref(this, "pref_currency_symbol", currencySymbol);
                ExpenseUtils.setStringPref(this, "pref_currency_text", selectedCurrencyText);

                finish();

                return true;

            case android.R.id.home:

                // Home goes through onBackPressed, so unsaved changes trigger the same
                // confirmation as the back button.
                onBackPressed();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
