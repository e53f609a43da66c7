/*
 * Lets the user choose the period, payment type and account for a newly placed summary widget, in
 * a dialog shown over this activity. onCreate fills the three spinners and loads accounts into two
 * parallel lists whose positions match the account spinner. On OK the localized choices become
 * stored values saved for the widget id, the widget is drawn at once, and RESULT_OK is returned
 * with that id. Cancel or closing the dialog finishes without setting a result.
 */
package com.ixlevik.expensemanager.widget;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import java.util.ArrayList;

public class WidgetConfigurationActivity extends AppCompatActivity implements View.OnClickListener, DateFormats  {

    private Spinner periodSpinner;
    private Spinner paymentTypeSpinner;
    private Spinner accountSpinner;
    private int widgetId;
    private DatabaseHelper dbHelper;
    private Dialog dialog;
    private ArrayList<String> paymentTypes = new ArrayList<>();
    /**
     * Parallel to accountIds: the same index holds the name and id of one account, and the account
     * spinner shows these names in this order.
     */
    ArrayList<String> accountNames = new ArrayList<>();
    ArrayList<String> accountIds = new ArrayList<>();

    /**
     * Rebuilds both lists from the database. Example: rows (3, "Home") and (7, "Work") give names
     * [Home, Work] and ids [3, 7].
     */
    private void loadAccounts() {
        accountNames = new ArrayList<>();
        accountIds = new ArrayList<>();

        Cursor accounts = dbHelper.getAllAccounts();

        if (accounts != null) {
            if (accounts.moveToFirst()) {
                do {
                    String accountId = accounts.getString(accounts.getColumnIndex("Account_Id"));
                    String accountName = accounts.getString(accounts.getColumnIndex("Account_Name"));
                    accountNames.add(accountName);
                    accountIds.add(accountId);

                } while (accounts.moveToNext());
            }
            accounts.close();
        }
        // With no accounts, a "Personal" account is inserted and taken to have id "1". It also
        // becomes the saved current account, so the spinner never starts empty.
        if (accountIds.size() == 0) {
            accountIds.add("1");
            accountNames.add("Personal");
            dbHelper.insertAccount("Personal");
            ExpenseUtils.setStringPref(this, "pref_acc_id", "1");
            ExpenseUtils.setStringPref(this, "pref_acc_name", "Personal");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel falls through to the dismiss and finish below without setting a result, so
            // the host gets the activity's default canceled result.
            case R.id.textViewCancel:
                break;

            case R.id.textViewOk:
                String selectPayType = paymentTypeSpinner.getSelectedItem().toString();
                String selectTimePeriod = periodSpinner.getSelectedItem().toString();

                int pos = accountSpinner.getSelectedItemPosition();

                // The spinner position indexes accountIds, which works because both lists were
                // built in the same order.
                String acId = accountIds.get(pos);
                String selectTimePeriodDB = ExpenseUtils.localizedToPeriod(this, selectTimePeriod);
                String selectPayTypeDB = ExpenseUtils.localizedToPaymentFilter(this, selectPayType);

                dbHelper.insertWidget(String.valueOf(widgetId), selectTimePeriodDB, selectPayTypeDB, acId);
                // Draws the new widget at once from the settings just stored; the row must be
                // inserted first because calculateTotals reads it.
                new MyWidgetProvider().onUpdate(this, AppWidgetManager.getInstance(this), new int[]{widgetId});

                Intent intent = new Intent();

                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, intent);
                break;

            // Clicks from any other view return without closing the dialog.
            default:
                return;
        }
        // The dialog is closed first so no window is left behind when the activity finishes.
        dialog.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = new DatabaseHelper(this);
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Applied before the layout and strings load, so the dialog uses the saved language.
        ExpenseUtils.applySavedLocale(this);

        dialog.setContentView(R.layout.activity_widget_configuration);

        TextView textViewCancel = dialog.findViewById(R.id.textViewCancel);
        TextView textViewOK = dialog.findViewById(R.id.textViewOk);

        textViewCancel.setOnClickListener(this);
        textViewOK.setOnClickListener(this);

        accountSpinner = dialog.findViewById(R.id.spinnerAccount);
        periodSpinner = dialog.findViewById(R.id.spinnerPeriod);
        paymentTypeSpinner = dialog.findViewById(R.id.spinnerPayType);

        // This is the order shown; the chosen label is later mapped back by its text, not its
        // position.
        ArrayList<String> timePeriods = new ArrayList<>();
        timePeriods.add(getString(R.string.all));
        timePeriods.add(getString(R.string.daily));
        timePeriods.add(getString(R.string.monthly));
        timePeriods.add(getString(R.string.yearly));

        paymentTypes = new ArrayList<>();
        paymentTypes.add(getString(R.string.all));
        paymentTypes.add(getString(R.string.cash));
        paymentTypes.add(getString(R.string.bank_transfer));
        paymentTypes.add(getString(R.string.cheque));
        paymentTypes.add(getString(R.string.credit_card));
        paymentTypes.add(getString(R.string.debit_card));

        loadAccounts();

        ArrayAdapter<String> spinnerTimePeriodAdapter = new ArrayAdapter<>(this,
                R.layout.activity_widget_configuration_spinner_list_items, timePeriods);
        periodSpinner.setAdapter(spinnerTimePeriodAdapter);

        ArrayAdapter<String> spinnerPaymentTypeAdapter = new ArrayAdapter<>(this,
                R.layout.activity_widget_configuration_spinner_list_items, paymentTypes);
        paymentTypeSpinner.setAdapter(spinnerPaymentTypeAdapter);

        ArrayAdapter<String> accountNameAdapter = new ArrayAdapter<>(this,
                R.layout.activity_widget_configuration_spinner_list_items, accountNames);
        accountSpinner.setAdapter(accountNameAdapter);

        // Stays invalid when the launch intent carries no widget id.
        widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        Log.d("WIDGET ID", String.valueOf(widgetId));

        // Closing the dialog with back or an outside tap also ends the activity, so it never sits
        // empty behind the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }
}
