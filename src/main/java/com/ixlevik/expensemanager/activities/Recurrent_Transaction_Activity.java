/*
 * Lists the recurring transactions of the account stored in pref_acc_id and lets the user add or
 * edit one. onResume reloads the list from DatabaseHelper every time the screen comes to the
 * foreground, so changes made on the add or edit screens show on return. A row tap looks up the id
 * in the transactions field, which is rebuilt together with the adapter on each load, so positions
 * match. A banner ad loads only when the device is online and the pro preference is empty, and
 * onPause, onResume and onDestroy forward the AdView's lifecycle calls.
 */
package com.ixlevik.expensemanager.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapter.TransactionAdapter;
import app.model.TransactionItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import java.util.ArrayList;

public class Recurrent_Transaction_Activity extends AppCompatActivity implements DateFormats {

    private ListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;

    /**
     * Stays null when no ad is requested, which is why the lifecycle methods check it.
     */
    private AdView adView;

    /**
     * Shared by loadTransactions and the item click handler; its order matches the adapter's rows.
     */
    private ArrayList<TransactionItem> transactions = new ArrayList<>();
    private DatabaseHelper database;

    /**
     * Requests a banner and makes the view visible in onAdLoaded. If no ad arrives, the view keeps
     * the visibility the layout gives it.
     */
    private void loadAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Rebuilds transactions from the recurring rows of the current account, then shows either the
     * list or the empty message.
     */
    private void loadTransactions() {

        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        transactions = new ArrayList<>();

        String accountId = ExpenseUtils.getStringPref(Recurrent_Transaction_Activity.this, "pref_acc_id");

        // One row per recurring transaction of that account. Columns are read by name, so the
        // names below must match what this query returns.
        Cursor cursor = database.getRecurrentsByAccount(accountId);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {

                    String id = cursor.getString(cursor.getColumnIndex("Recurrent_Column_Id"));
                    String recurrence = cursor.getString(cursor.getColumnIndex("Recurrent_Type"));
                    String nextDate = cursor.getString(cursor.getColumnIndex("Recurrent_Next_Date"));
                    String payType = cursor.getString(cursor.getColumnIndex("Recurrent_PayType"));
                    String note = cursor.getString(cursor.getColumnIndex("Recurrent_Note"));
                    String amount = cursor.getString(cursor.getColumnIndex("Recurrent_Amount"));
                    String catId = cursor.getString(cursor.getColumnIndex("Recurrent_Cat_Id"));
                    String transactionType = cursor.getString(cursor.getColumnIndex("Recurrent_Transaction_Type"));

                    transactions.add(new TransactionItem(id, recurrence, nextDate, payType, note, amount, catId, transactionType));

                } while (cursor.moveToNext());
            }
            // The cursor is closed after reading, so each reload releases its own cursor.
            cursor.close();
        }

        // With zero rows the empty message replaces the list. Either way a new adapter is set
        // below, so an empty result also replaces any earlier rows.
        if (transactions.size() == 0) {

            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

        } else {

            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        TransactionAdapter adapter = new TransactionAdapter(Recurrent_Transaction_Activity.this, transactions);
        listView.setAdapter(adapter);

    }

    /**
     * Maps the saved colour number 0 to 23 to a style, and other values keep the current theme.
     * Must run before setContentView.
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
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        applyTheme();

        ExpenseUtils.applySavedLocale(this);

        setContentView(R.layout.recurrent_transaction_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        getSupportActionBar().setTitle(getString(R.string.recurrent_transactions));

        // Created once per activity; every resume queries through it.
        database = new DatabaseHelper(this);

        listView = findViewById(R.id.listView1);
        progressBar = findViewById(R.id.progressBar1);
        emptyView = findViewById(R.id.textViewNoTransactionsFound);

        FloatingActionButton fabAdd = findViewById(R.id.fabAddNewTransaction);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the add screen with FROM_RECURRENT set to "YES"; the reload in onResume
                // picks up any change when this screen returns.
                startActivity(new Intent(Recurrent_Transaction_Activity.this, Add_Transaction_Activity.class)
                        .putExtra("FROM_RECURRENT", "YES"));
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes transactions directly, which holds because the adapter was
                // built from this same list.
                String transactionId = transactions.get(position).getId();

                startActivity(new Intent(Recurrent_Transaction_Activity.this, Recurrent_Transaction_Edit_Activity.class)
                        .putExtra("RECURRENT_TRANSACTION_ID", transactionId));

            }
        });



        // Without a network or with a pro value stored, no ad is loaded and adView stays null.
        if (ExpenseUtils.isNetworkAvailable(this)) {

            String proPurchased = ExpenseUtils.getStringPref(this, "pref_pro_app_purchased");

            if (proPurchased.equals("")) {
                loadAd();
            }

        }

    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // Releases the ad view before the activity is destroyed.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:

                // Home just finishes, since this screen holds no unsaved state.
                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            // The ad is paused before super.onPause; onResume below resumes it after
            // super.onResume.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreate never loads the list itself, so this call also covers the first start and every
        // return from another screen.
        loadTransactions();

        if (adView != null) {
            adView.resume();
        }

    }

}
