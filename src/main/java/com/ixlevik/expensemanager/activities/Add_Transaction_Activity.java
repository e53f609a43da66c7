/*
 * The screen loads any record named in its Intent into the form, sends clicks through onClick to
 * the category picker, date picker, save or delete, and always ends by refreshing home screen
 * widgets and finishing. onCreate sets the fields that later steps read: accountId, transactionId,
 * recurrentId, isRule, and catId with loadedCatId. onActivityResult replaces catId once a category
 * is picked. save then checks the amount and category, writes one of four ways through
 * DatabaseHelper, and raises the category's use count only when the category differs from the
 * loaded one.
 */
package com.ixlevik.expensemanager.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.ExpenseUtils;
import com.ixlevik.expensemanager.widget.MyWidgetProvider;

import java.util.Calendar;

/**
 * Adds a transaction (to pref_acc_id, the ACCOUNT_ID extra or the WIDGET_ID widget's account), edits
 * or deletes the one given as TRANSACTION_ID, or, with FROM_RECURRENT="YES" or
 * RECURRENT_TRANSACTION_ID, adds, edits or deletes a recurring rule. A rule stores its date as the
 * next date, so MainActivity creates its transactions when they fall due.
 */
public class Add_Transaction_Activity extends AppCompatActivity implements View.OnClickListener {

    private DatabaseHelper db;
    /**
     * catId is the category that will be saved, while loadedCatId is the category the record had
     * when it was opened (null for a new record); save compares the two to decide whether to count
     * a use.
     */
    private String accountId, transactionId, recurrentId, catId, loadedCatId;
    /**
     * True when a rule id is given or FROM_RECURRENT is "YES"; it picks the rule table over the
     * transaction table for loading, saving and deleting.
     */
    private boolean isRule;
    private EditText amountText, noteText;
    private TextView categoryText, dateText;
    private RadioButton incomeButton;
    private Spinner payTypeSpinner, recurrenceSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Indexed by the saved colour number, so the order of this array must match the numbers
        // stored under pref_selected_app_color_number.
        final int[] themes = {R.style.AppThemeForAll, R.style.AppThemeForAll1, R.style.AppThemeForAll2,
                R.style.AppThemeForAll3, R.style.AppThemeForAll4, R.style.AppThemeForAll5,
                R.style.AppThemeForAll6, R.style.AppThemeForAll7, R.style.AppThemeForAll8,
                R.style.AppThemeForAll9, R.style.AppThemeForAll10, R.style.AppThemeForAll11,
                R.style.AppThemeForAll12, R.style.AppThemeForAll13, R.style.AppThemeForAll14,
                R.style.AppThemeForAll15, R.style.AppThemeForAll16, R.style.AppThemeForAll17,
                R.style.AppThemeForAll18, R.style.AppThemeForAll19, R.style.AppThemeForAll20,
                R.style.AppThemeForAll21, R.style.AppThemeForAll22, R.style.AppThemeForAll23};
        int themeNum = ExpenseUtils.getIntPref(this, "pref_selected_app_color_number", 0);
        // An out-of-range number, such as -1 or 24, leaves the manifest theme in place instead of
        // throwing.
        if (themeNum >= 0 && themeNum < themes.length) {
            setTheme(themes[themeNum]);
        }
        // Runs before setContentView, so the layout is inflated only after the saved locale step.
        ExpenseUtils.applySavedLocale(this);

        setContentView(R.layout.activity_add_transaction);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        db = new DatabaseHelper(this);
        amountText = findViewById(R.id.editTextAmount);
        noteText = findViewById(R.id.editTextNote);
        categoryText = findViewById(R.id.textViewCategory);
        dateText = findViewById(R.id.textViewDate);
        incomeButton = findViewById(R.id.radioButtonIncome);
        payTypeSpinner = findViewById(R.id.spinnerPayType);
        recurrenceSpinner = findViewById(R.id.spinnerRecurrence);

        Intent intent = getIntent();
        // Account precedence, lowest first: the saved preference, then the widget's account, then
        // the ACCOUNT_ID extra; when a record is loaded below, its own account overrides all of
        // these.
        accountId = ExpenseUtils.getStringPref(this, "pref_acc_id");
        String widgetId = intent.getStringExtra("WIDGET_ID");
        // An empty string from getWidgetAccountId means the widget has no account, so the
        // preference is kept.
        if (widgetId != null && !db.getWidgetAccountId(widgetId).equals("")) {
            accountId = db.getWidgetAccountId(widgetId);
        }
        if (intent.getStringExtra("ACCOUNT_ID") != null) {
            accountId = intent.getStringExtra("ACCOUNT_ID");
        }
        transactionId = intent.getStringExtra("TRANSACTION_ID");
        recurrentId = intent.getStringExtra("RECURRENT_TRANSACTION_ID");
        isRule = recurrentId != null || "YES".equals(intent.getStringExtra("FROM_RECURRENT"));

        // Only rules have a recurrence, so the spinner is hidden for plain transactions.
        recurrenceSpinner.setVisibility(isRule ? View.VISIBLE : View.GONE);
        // A new record defaults to today; a loaded record replaces this with its own date.
        dateText.setText(ExpenseUtils.formatDateWithWeekday(ExpenseUtils.getCurrentDate(), this));

        if (transactionId != null || recurrentId != null) {
            // Both tables name their columns alike after the prefix, except for date and type.
            String prefix = isRule ? "Recurrent_" : "Transaction_";
            // Rules and transactions come from separate tables, and isRule picks which id is used.
            Cursor c = isRule ? db.getRecurrentById(recurrentId) : db.getTransactionById(transactionId);
            if (c.moveToFirst()) {
                amountText.setText(c.getString(c.getColumnIndex(prefix + "Amount")));
                noteText.setText(c.getString(c.getColumnIndex(prefix + "Note")));
                accountId = c.getString(c.getColumnIndex(prefix + "Account_Id"));
                // Both fields start equal, so saving an edit with the category unchanged adds no
                // use count.
                catId = loadedCatId = c.getString(c.getColumnIndex(prefix + "Cat_Id"));
                categoryText.setText(db.getCategoryName(catId));
                // The stored pay type is turned into the localized label, because the spinner is
                // matched by its displayed text.
                select(payTypeSpinner, ExpenseUtils.paymentModeToLocalized(this, c.getString(c.getColumnIndex(prefix + "PayType"))));
                incomeButton.setChecked(c.getString(c.getColumnIndex(isRule ? "Recurrent_Transaction_Type" : "Transaction_Type")).equals("INCOME"));
                // A rule shows its next due date, which is the date that save writes back.
                dateText.setText(ExpenseUtils.formatDateWithWeekday(c.getString(c.getColumnIndex(isRule ? "Recurrent_Next_Date" : "Transaction_Date")), this));
                if (isRule) {
                    select(recurrenceSpinner, ExpenseUtils.recurrenceToLocalized(this, c.getString(c.getColumnIndex("Recurrent_Type"))));
                }
            }
            c.close();
            // Delete is offered only when an id was passed in, which is when a record can exist.
            findViewById(R.id.buttonDelete).setVisibility(View.VISIBLE);
        }

        categoryText.setOnClickListener(this);
        dateText.setOnClickListener(this);
        findViewById(R.id.buttonSave).setOnClickListener(this);
        findViewById(R.id.buttonDelete).setOnClickListener(this);
    }

    @SuppressWarnings("unchecked")
    private void select(Spinner spinner, String text) {
        // Looks up the item's position in the adapter by its text and selects it; the cast
        // requires the spinner to be backed by an ArrayAdapter.
        spinner.setSelection(((ArrayAdapter<CharSequence>) spinner.getAdapter()).getPosition(text));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Request code 1; onActivityResult does not check the code and reads the CAT_ID and
            // CAT_NAME extras.
            case R.id.textViewCategory:
                // Category_Select_Activity lists the categories of the account it is given.
                startActivityForResult(new Intent(this, Category_Select_Activity.class)
                        .putExtra("ACCOUNT_ID", accountId), 1);
                break;

            case R.id.textViewDate: {
                final Calendar cal = Calendar.getInstance();
                // The displayed date is turned back into its stored form and then into a Date, so
                // the picker opens on the date shown rather than on today.
                cal.setTime(ExpenseUtils.parseDate(ExpenseUtils.parseLocalizedDate(dateText.getText().toString(), this)));
                new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based like Calendar's, so the values go in
                        // unchanged.
                        cal.set(year, monthOfYear, dayOfMonth);
                        // save later parses this full-format text back with parseLocalizedDate.
                        dateText.setText(ExpenseUtils.getFullDateFormat(Add_Transaction_Activity.this).format(cal.getTime()));
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
                break;
            }

            case R.id.buttonSave:
                save();
                break;

            case R.id.buttonDelete:
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.DeleteExpenseRecoed))
                        .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes from the same table the record was loaded from; isRule
                                // decides which one.
                                if (isRule) {
                                    db.deleteRecurrent(recurrentId);
                                } else {
                                    db.deleteTransaction(transactionId);
                                }
                                refreshWidgetsAndFinish();
                            }
                        })
                        .setNegativeButton(getString(R.string.label_dialog_cancel), null)
                        .show();
                break;
        }
    }

    private void save() {

        String amount = amountText.getText().toString();
        // The field takes unsigned decimals only, so a nonzero digit means an amount above zero.
        if (!amount.matches(".*[1-9].*")) {
            Toast.makeText(this, getString(R.string.toast_amount), Toast.LENGTH_LONG).show();
            return;
        }
        // A new record has no category until the picker returns one.
        if (catId == null) {
            Toast.makeText(this, getString(R.string.select_category), Toast.LENGTH_LONG).show();
            return;
        }

        String type = incomeButton.isChecked() ? "INCOME" : "EXPENSE";
        String payType = ExpenseUtils.localizedToPaymentMode(this, payTypeSpinner.getSelectedItem().toString());
        String date = ExpenseUtils.parseLocalizedDate(dateText.getText().toString(), this);
        String note = noteText.getText().toString();

        // Four paths are possible: update a rule, insert a rule, update a transaction, or insert a
        // transaction. updateRecurrent takes no account, so an edited rule keeps its stored
        // account.
        if (isRule) {
            String recurrence = ExpenseUtils.localizedToRecurrence(this, recurrenceSpinner.getSelectedItem().toString());
            if (recurrentId != null) {
                db.updateRecurrent(recurrence, date, recurrentId, payType, note, amount, catId, type);
            } else {
                db.insertRecurrent(recurrence, date, payType, note, amount, catId, type, accountId);
            }
        } else if (transactionId != null) {
            db.updateTransaction(payType, date, note, amount, type, transactionId, catId, accountId);
        } else {
            db.insertTransaction(payType, date, note, amount, type, catId, accountId);
        }

        // Counts a use each time a category is newly given to a record.
        if (!catId.equals(loadedCatId)) {
            // The count is read, raised by one and written back as text; for example, a stored 4
            // becomes "5".
            db.updateCategoryCount(String.valueOf(db.getCategoryCount(catId) + 1), catId);
        }
        refreshWidgetsAndFinish();
    }

    private void refreshWidgetsAndFinish() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        // Every placed instance of the app's widget is collected, and onUpdate is called directly
        // on a new provider so their totals show the change.
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(this, MyWidgetProvider.class));
        if (widgetIds.length > 0) {
            new MyWidgetProvider().onUpdate(this, widgetManager, widgetIds);
        }
        // Every save or delete path ends here, so the screen closes only after the widgets have
        // been updated.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns no result and leaves the previous category in place.
        if (resultCode == RESULT_OK && data != null) {
            catId = data.getStringExtra("CAT_ID");
            categoryText.setText(data.getStringExtra("CAT_NAME"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
