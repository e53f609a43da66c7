/*
 * Lists the user's accounts with their income and expense totals, and lets the user add or rename
 * accounts through a dialog. onCreate applies the saved theme colour and style, wires the add
 * button and list taps, and may request a banner ad. onResume then fills the list through
 * refreshAccounts, which also runs again after each save. Creating an account inserts it and seeds
 * it with a fixed set of default categories. The banner view is only looked up when an ad is
 * requested, so each lifecycle hook checks it for null before forwarding pause, resume or destroy.
 */
package com.ixlevik.expensemanager.activities;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import app.adapter.AccountsAdapter;
import app.model.CategorySummary;

import java.util.ArrayList;

public class Accounts_Activity extends AppCompatActivity implements DateFormats, View.OnClickListener {
    /**
     * Stays null when no ad was requested (no network, or the pro purchase pref is set), which is
     * why the lifecycle methods test it first.
     */
    private AdView mAdView;
    private DatabaseHelper expenseDbHelper;
    /**
     * Rows backing the list, in adapter order; refreshAccounts replaces this object rather than
     * clearing it.
     */
    private ArrayList<CategorySummary> accounts = new ArrayList<>();
    private ListView lvAccounts;
    /**
     * Saved app colour, defaulting to colorPrimary; it is read in onCreate and tints the dialog
     * title and buttons.
     */
    private int themeColor;


    /**
     * The banner is made visible only once onAdLoaded fires, so a failed request leaves its
     * visibility as the layout sets it.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView = (AdView) findViewById(R.id.adView);
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroy() {
        // mAdView is null when loadAd never ran, so the ad is released only if it exists; the same
        // check guards onPause and onResume.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * An empty accountId means "create a new account". Any other value is the id of
     * the account to rename.
     */
    private void showAccountDialog(final String accountId) {
        // A fresh dialog is built on each call, so no view or listener carries over from an
        // earlier opening.
        final Dialog dialog;
        dialog = new Dialog(Accounts_Activity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_acount);

        Window window = dialog.getWindow();
        // getWindow can return null; when a window is present, the dialog spans the screen width
        // and wraps its height.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        TextView textViewCancel = (TextView) dialog.findViewById(R.id.textViewCancel);
        TextView textViewSave = (TextView) dialog.findViewById(R.id.textViewSave);
        // The title bar background and both action labels take the saved theme colour.
        textViewTitle.setBackgroundColor(themeColor);
        textViewCancel.setTextColor(themeColor);
        textViewSave.setTextColor(themeColor);

        final EditText etAccountName = dialog.findViewById(R.id.editTextAccName);

        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        textViewSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in order: an empty name is rejected first, then a name that
                // accountExists reports as taken, and only if both pass is anything written. After
                // either warning the dialog stays open so the user can edit the name.
                if (etAccountName.getText().toString().equals("")) {
                    Toast.makeText(Accounts_Activity.this, getString(R.string.toast_acc_name),
                            Toast.LENGTH_LONG).show();
                } else if (expenseDbHelper.accountExists(etAccountName.getText().toString())) {
                    Toast.makeText(Accounts_Activity.this, getString(R.string.toast_acc_exists),
                            Toast.LENGTH_LONG).show();
                } else {
                    // An empty id creates a new account and seeds its default categories; any
                    // other id renames that account in place.
                    if (accountId.equals("")) {
                        expenseDbHelper.insertAccount(etAccountName.getText().toString());
                        // The categories go under whatever id getLastAccountId returns, so this
                        // read has to come directly after the insert.
                        addDefaultCategories(expenseDbHelper.getLastAccountId());
                    } else expenseDbHelper.updateAccountName(
                            accountId, etAccountName.getText().toString());
                    // The active account's name is kept in step with its rename.
                    if (accountId.equals(ExpenseUtils.getStringPref(Accounts_Activity.this, "pref_acc_id"))) {
                        ExpenseUtils.setStringPref(Accounts_Activity.this, "pref_acc_name", etAccountName.getText().toString());
                    }
                    // The list is reloaded before the dialog closes, so the new or renamed account
                    // and its totals show at once.
                    refreshAccounts();
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Inserts sixteen starter categories for the given account, each with a display name from
     * string resources, an icon resource name and the value "0". The names are resolved at insert
     * time, so they are stored in the language in effect then.
     */
    private void addDefaultCategories(String accountId){

        expenseDbHelper.insertCategory(
                getString(R.string.cloths), "icn_category_cloths", "0", accountId);
        expenseDbHelper.insertCategory(
                getString(R.string.drinks), "icn_category_drinks", "0", accountId);
        expenseDbHelper.insertCategory(
                getString(R.string.education), "icn_category_education", "0", accountId);
        expenseDbHelper.insertCategory(
                getString(R.string.food), "icn_category_food", "0", accountId);
        expenseDbHelper.insertCategory(
                getString(R.string.fuel), "icn_category_fuel", "0", accountId);
        expenseDbHelper.insertCategory(
                getString(R.string.fun), "icn_category_fun", "0", accountId);
        expenseDbHelper.insertCategory(
                getString(R.string.health), "icn_category_health", "0", accountId);
        expenseDbHelper.insertCategory(
                getString(R.string.highway), "icn_category_road", "0", accountId);
        expenseDbHelper.insertCategory(
                getString(R.string.hotel), "icn_category_hotel", "0", accountId);
        expenseDbHelper.insertCategory(
                getString(R.string.merchandise), "icn_category_merchandise", "0", accountId);
        expenseDbHelper.insertCategory(
                getString(R.string.other), "icn_category_question", "0", accountId);
        expenseDbHelper.insertCategory(
                getString(R.string.personnal), "icn_category_personal", "0", accountId);
        expenseDbHelper.insertCategory(
                getString(R.string.pets), "icn_category_pets", "0", accountId);
        expenseDbHelper.insertCategory(
                getString(R.string.restaurant), "icn_category_restaurent", "0", accountId);
        expenseDbHelper.insertCategory(
                getString(R.string.tips), "icn_category_tip", "0", accountId);
        expenseDbHelper.insertCategory(
                getString(R.string.transport), "icn_category_transport", "0", accountId);

    }

    /**
     * Rebuilds the list and a new adapter from scratch each time. List positions always match the
     * current accounts.
     */
    private void refreshAccounts() {

        // A new list object is made on each refresh, and a new adapter is built over it at the
        // end, so the list view never holds an old list.
        accounts = new ArrayList<>();
        double income, expense;
        Cursor cursorAccounts = expenseDbHelper.getAllAccounts();

        if (cursorAccounts != null) {
            if (cursorAccounts.moveToFirst()) {
                do {
                    String accountId = cursorAccounts.getString(cursorAccounts.
                            getColumnIndex("Account_Id"));
                    String accountName = cursorAccounts.getString(cursorAccounts.
                            getColumnIndex("Account_Name"));
                    // Totals are computed per account by walking that account's transactions one
                    // row at a time.
                    Cursor cursorTransactions = expenseDbHelper.getTransactionsByAccount(accountId);
                    if (cursorTransactions != null) {
                        // Both totals restart for every account, so sums do not run on from the
                        // previous account.
                        income = 0;
                        expense = -0;
                        if (cursorTransactions.moveToFirst()) {
                            do {
                                String transactionType = cursorTransactions.getString(cursorTransactions.
                                        getColumnIndex("Transaction_Type"));
                                String transactionAmount = cursorTransactions.getString(cursorTransactions.
                                        getColumnIndex("Transaction_Amount"));
                                // Amounts are stored as text and parsed here. INCOME rows add to
                                // income, and rows of any other type are subtracted from expense.
                                // For example, INCOME 100, EXPENSE 30 and EXPENSE 20 give income
                                // 100 and expense -50. A non-numeric amount makes
                                // Double.parseDouble throw.
                                if (transactionType.equals("INCOME")) {
                                    income += (Double.parseDouble(transactionAmount));
                                } else
                                    expense -= (Double.parseDouble(transactionAmount));

                            } while (cursorTransactions.moveToNext());
                        }
                        // Each transaction cursor is closed once it has been read, before moving
                        // on to the next account.
                        cursorTransactions.close();
                    } else {
                        // With no transaction cursor, the account still gets a row with both
                        // totals at zero.
                        income = 0;
                        expense = 0;
                    }

                    accounts.add(
                            new CategorySummary(
                                    accountId,
                                    accountName,
                                    income,
                                    expense
                            ));

                } while (cursorAccounts.moveToNext());
            }
            // The cursor is closed only when non-null; a null cursor leaves the list empty, and
            // the adapter is still set.
            cursorAccounts.close();
        }

        AccountsAdapter adapterAccounts = new AccountsAdapter(
                Accounts_Activity.this, accounts);
        lvAccounts.setAdapter(adapterAccounts);

    }

    /**
     * Maps the saved colour number 0 to 23 to one of the app theme styles; any other number leaves
     * the theme unchanged. It runs before setContentView so the views inflate with the chosen
     * style.
     */
    private void applyTheme() {
        int selectedColorNumber = ExpenseUtils.getIntPref(this, "pref_selected_app_color_number", 0);

        if (selectedColorNumber == 0) this.setTheme(R.style.AppThemeForAll);
        if (selectedColorNumber == 1) this.setTheme(R.style.AppThemeForAll1);
        if (selectedColorNumber == 2) this.setTheme(R.style.AppThemeForAll2);
        if (selectedColorNumber == 3) this.setTheme(R.style.AppThemeForAll3);
        if (selectedColorNumber == 4) this.setTheme(R.style.AppThemeForAll4);
        if (selectedColorNumber == 5) this.setTheme(R.style.AppThemeForAll5);
        if (selectedColorNumber == 6) this.setTheme(R.style.AppThemeForAll6);
        if (selectedColorNumber == 7) this.setTheme(R.style.AppThemeForAll7);
        if (selectedColorNumber == 8) this.setTheme(R.style.AppThemeForAll8);
        if (selectedColorNumber == 9) this.setTheme(R.style.AppThemeForAll9);
        if (selectedColorNumber == 10) this.setTheme(R.style.AppThemeForAll10);
        if (selectedColorNumber == 11) this.setTheme(R.style.AppThemeForAll11);
        if (selectedColorNumber == 12) this.setTheme(R.style.AppThemeForAll12);
        if (selectedColorNumber == 13) this.setTheme(R.style.AppThemeForAll13);
        if (selectedColorNumber == 14) this.setTheme(R.style.AppThemeForAll14);
        if (selectedColorNumber == 15) this.setTheme(R.style.AppThemeForAll15);
        if (selectedColorNumber == 16) this.setTheme(R.style.AppThemeForAll16);
        if (selectedColorNumber == 17) this.setTheme(R.style.AppThemeForAll17);
        if (selectedColorNumber == 18) this.setTheme(R.style.AppThemeForAll18);
        if (selectedColorNumber == 19) this.setTheme(R.style.AppThemeForAll19);
        if (selectedColorNumber == 20) this.setTheme(R.style.AppThemeForAll20);
        if (selectedColorNumber == 21) this.setTheme(R.style.AppThemeForAll21);
        if (selectedColorNumber == 22) this.setTheme(R.style.AppThemeForAll22);
        if (selectedColorNumber == 23) this.setTheme(R.style.AppThemeForAll23);

    }

    @Override
    public void onClick(View v) {
        // Only the floating add button is handled; passing an empty id makes the dialog create an
        // account rather than rename one.
        switch (v.getId()) {
            case R.id.fabAddNew:
                showAccountDialog("");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is read before any dialog can open, because showAccountDialog tints its views with
        // themeColor.
        themeColor = (ExpenseUtils.getIntPref(Accounts_Activity.this, "pref_selected_app_color", ContextCompat.getColor(Accounts_Activity.this, R.color.colorPrimary)));
        applyTheme();

        // Runs before setContentView, so the layout is inflated after the saved locale step.
        ExpenseUtils.applySavedLocale(this);
        setContentView(R.layout.activity_accounts);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.accounts));


        // The database helper must exist before onResume, which reads the accounts through it.
        expenseDbHelper = new DatabaseHelper(Accounts_Activity.this);

        lvAccounts = findViewById(R.id.listViewAccounts);
        FloatingActionButton fabAddNew = findViewById(R.id.fabAddNew);
        fabAddNew.setOnClickListener(this);
        lvAccounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes accounts directly. This holds because refreshAccounts
                // replaces the list and the adapter together.
                showAccountDialog(accounts.get(position).getId());
            }
        });

        // Banner ads are requested only when a network is available and while the pro purchase
        // pref reads as the empty string.
        if (ExpenseUtils.isNetworkAvailable(this)) {
            if (ExpenseUtils.getStringPref(this, "pref_pro_app_purchased").equals("")) {
                loadAd();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes the banner if one exists, then reloads the accounts. This is also the first
        // load, since onCreate does not fill the list.
        if (mAdView != null) {
            mAdView.resume();
        }
        refreshAccounts();
    }


}
