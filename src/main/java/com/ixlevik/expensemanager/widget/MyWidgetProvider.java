/*
 * Drives a home-screen widget that shows income, expenses and balance for one account, narrowed by
 * a time period and a payment type. Each widget's settings are a database row keyed by widget id:
 * the configuration screen inserts it, calculateTotals reads it and onDeleted removes it. onUpdate
 * first sets the context and database helper fields, then for each widget calls calculateTotals,
 * whose results land in instance fields that are read right after to fill the RemoteViews. Taps on
 * the widget come back as broadcasts whose action carries the widget id; onReceive opens the
 * matching screen and then redraws every widget.
 */
package com.ixlevik.expensemanager.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.activities.Add_Transaction_Activity;
import com.ixlevik.expensemanager.activities.settings.Activity_Navigation;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import java.util.Date;

public class MyWidgetProvider extends AppWidgetProvider implements DateFormats {

    /**
     * Set by onUpdate and read by currentMonth through calculateTotals, so calculateTotals can run
     * only after onUpdate has set this and dbHelper.
     */
    private Context context;
    private DatabaseHelper dbHelper;
    /**
     * Results of calculateTotals for the widget being drawn; each call resets them, so they hold
     * one widget's figures at a time.
     */
    private double income = 0, expense = 0, balance = 0;
    /**
     * Settings of the current widget, read from its database row; they stay empty when no row
     * exists.
     */
    private String paymentType = "";
    private String period = "";
    private String accountId = "";

    /**
     * Today's date in isoDateFormat, compared as text with the stored transaction date for the
     * "Daily" period.
     */
    private String todayDate() {
        Date dt = new Date();

        return isoDateFormat.format(dt);
    }

    /**
     * Current month and year in the locale-based format from ExpenseUtils, compared with each
     * transaction's date as formatted by formatFullMonthYear.
     */
    private String currentMonth() {
        Date dt = new Date();
        return ExpenseUtils.getMonthNameYearFormat(context).format(dt);
    }

    private String currentYear() {
        Date dt = new Date();
        return yearFormat.format(dt);
    }

    /**
     * Loads the widget's settings, then walks every transaction of its account and adds the
     * amounts that pass both filters. Example: with "Monthly" and "ALL", this month's INCOME of
     * 500 and EXPENSE of 200 give income 500, expense 200 and balance 300.
     */
    private void calculateTotals(String widgetId) {

        income = 0;
        expense = 0;
        balance = 0;
        period = "";
        paymentType = "";
        accountId = "";
        Cursor widget = dbHelper.getWidgetById(widgetId);

        // If no widget row is found, period, paymentType and accountId stay empty and no
        // transactions are summed.
        if (widget != null) {
            // Only the first row is used, and the cursor is closed either way.
            if (widget.moveToFirst()) {
                period = widget.getString(widget.getColumnIndex("Widget_Period"));
                paymentType = widget.getString(widget.getColumnIndex("Widget_Payment_Type"));
                accountId = widget.getString(widget.getColumnIndex("Widget_Account_Id"));
            }
            widget.close();
        }

        Cursor transaction = dbHelper.getTransactionsByAccount(accountId);
        if (transaction != null) {
            if (transaction.moveToFirst()) {
                do {
                    String payTypeDb = transaction.getString(transaction.getColumnIndex("Transaction_PayType"));
                    String dateDb = transaction.getString(transaction.getColumnIndex("Transaction_Date"));
                    String monthDb = ExpenseUtils.formatFullMonthYear(dateDb, context);
                    String yearDb = ExpenseUtils.reformatDate(dateDb);
                    // Today, month and year are worked out again for each row, from the clock at
                    // that moment.
                    String today = todayDate();
                    String month = currentMonth();
                    String year = currentYear();

                    // "ALL" lets every payment type through; otherwise the stored pay type must
                    // equal the setting exactly.
                    if (payTypeDb.equals(paymentType) || paymentType.equals("ALL")) {
                        // Periods are matched by exact text: "Daily", "Monthly", "Yearly" or
                        // "All". Any other value, including an empty one, adds nothing.
                        if ((period.equals("Daily") && dateDb.equals(today)) || (period.equals("Monthly") && monthDb.equals(month)) ||
                                (period.equals("Yearly") && yearDb.equals(year)) || period.equals("All")) {

                            String amountStr = transaction.getString(transaction.getColumnIndex("Transaction_Amount"));
                            String typeLabel = transaction.getString(transaction.getColumnIndex("Transaction_Type"));

                            // Every type other than "INCOME" counts as an expense. A non-numeric
                            // amount throws NumberFormatException out of calculateTotals.
                            if (typeLabel.equals("INCOME")) {
                                income = income + Double.parseDouble(amountStr);
                            } else {
                                expense = expense + Double.parseDouble(amountStr);
                            }
                        }
                    }
                } while (transaction.moveToNext());
            }
            transaction.close();
        }
        balance = income - expense;
    }

    /**
     * Builds an explicit broadcast back to this provider. The request code is 0 for all of them,
     * but the action strings differ by widget id, and the action is part of Intent equality. Each
     * widget therefore gets its own PendingIntent rather than one shared one.
     */
    protected PendingIntent createPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, MyWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        dbHelper = new DatabaseHelper(context);
        for (int widgetId : appWidgetIds) {
            if (dbHelper != null) {
                dbHelper.deleteWidget(String.valueOf(widgetId));
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction() != null) {
            // Example: the action "MAIN_ACTIVITY12" yields widget id "12", sent as the "WIDGET_ID"
            // extra. Starting an activity from a receiver needs FLAG_ACTIVITY_NEW_TASK because
            // there is no calling task.
            if (intent.getAction().startsWith("MAIN_ACTIVITY")) {
                String widgetId = intent.getAction();
                widgetId = widgetId.replace("MAIN_ACTIVITY", "");
                Intent navigationIntent = new Intent(context, Activity_Navigation.class);
                navigationIntent.putExtra("WIDGET_ID", widgetId);
                navigationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(navigationIntent);
            } else if (intent.getAction().startsWith("ADD_TRANSACTION_ACTIVITY")) {
                String widgetId = intent.getAction();
                widgetId = widgetId.replace("ADD_TRANSACTION_ACTIVITY", "");
                Intent addTransactionIntent = new Intent(context, Add_Transaction_Activity.class);
                addTransactionIntent.putExtra("WIDGET_ID", widgetId);
                addTransactionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(addTransactionIntent);
            }
        }

        // Whatever the action, all of this provider's widgets are redrawn, using a new instance
        // because onUpdate fills instance fields. For an update broadcast, super.onReceive then
        // calls onUpdate as well.
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, MyWidgetProvider.class);
        int[] appWidgetIds = mgr.getAppWidgetIds(cn);
        // getAppWidgetIds returns an empty array when no widget is placed, so nothing is drawn
        // then.
        if (appWidgetIds.length > 0) {
            new MyWidgetProvider().onUpdate(context, mgr, appWidgetIds);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        this.context = context;
        dbHelper = new DatabaseHelper(context);

        // Applied before any getString below, so labels use the saved language.
        ExpenseUtils.applySavedLocale(context);

        for (int widgetId : appWidgetIds) {

            // Must come before building the views, which read the fields it sets.
            calculateTotals(String.valueOf(widgetId));

            RemoteViews remoteViews;
            remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);

            String currency_symbol = ExpenseUtils.getStringPref(context, "pref_currency_symbol");

            // With no account id, the account name view keeps its layout text. The name gets a
            // closing ")" to match the "(" that opens the period text.
            if (!accountId.equals(""))
                remoteViews.setTextViewText(R.id.textViewAccountName, dbHelper.getAccountName(accountId) + ")");

            // periodToLocalized and paymentFilterToLocalized turn the stored keys back into
            // display text.
            remoteViews.setTextViewText(R.id.textViewTimePeriod, "(" + ExpenseUtils.periodToLocalized(context, period) + ", ");
            remoteViews.setTextViewText(R.id.textViewPayType, ExpenseUtils.paymentFilterToLocalized(context, paymentType)+", ");

            remoteViews.setTextViewText(R.id.textViewIncome, currency_symbol+ExpenseUtils.formatDecimal(income));
            remoteViews.setTextViewText(R.id.textViewExpense, currency_symbol+ExpenseUtils.formatDecimal(expense));

            // Example: a balance of -42.5 shows " - ", then the symbol, then formatDecimal of
            // 42.5; zero or positive shows no sign.
            if (balance < 0) {
                remoteViews.setTextViewText(R.id.textViewBalance, " - " + currency_symbol + "" + ExpenseUtils.formatDecimal(Math.abs(balance)));
            } else {
                remoteViews.setTextViewText(R.id.textViewBalance, currency_symbol + "" + ExpenseUtils.formatDecimal(Math.abs(balance)));
            }

            remoteViews.setTextViewText(R.id.textViewBalanceTag, context.getString(R.string.balance));
            remoteViews.setTextViewText(R.id.textViewExpenseTag, context.getString(R.string.expenses));
            remoteViews.setTextViewText(R.id.textViewIncomeTag, context.getString(R.string.income));

            // The widget id goes into the action so onReceive can recover it and so each widget's
            // intents stay distinct.
            remoteViews.setOnClickPendingIntent(R.id.layWidgetMain, createPendingIntent(context, "MAIN_ACTIVITY" + widgetId));
            remoteViews.setOnClickPendingIntent(R.id.imageViewAddTransaction, createPendingIntent(context, "ADD_TRANSACTION_ACTIVITY" + widgetId));

            remoteViews.setInt(R.id.imageViewExpenseArrow, "setColorFilter", ContextCompat.getColor(context,R.color.colorExpense));
            remoteViews.setInt(R.id.imageViewIncomeArrow, "setColorFilter", ContextCompat.getColor(context,R.color.colorIncome));

            // Theme colors 0 to 23 pick the matching header background; any other value leaves the
            // layout's own background.
            int selectedAppColorNum = ExpenseUtils.getIntPref(context, "pref_selected_app_color_number", 0);

            if (selectedAppColorNum == 0)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders);
            else if (selectedAppColorNum == 1)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders1);
            else if (selectedAppColorNum == 2)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders2);
            else if (selectedAppColorNum == 3)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders3);
            else if (selectedAppColorNum == 4)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders4);
            else if (selectedAppColorNum == 5)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders5);
            else if (selectedAppColorNum == 6)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders6);
            else if (selectedAppColorNum == 7)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders7);
            else if (selectedAppColorNum == 8)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders8);
            else if (selectedAppColorNum == 9)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders9);
            else if (selectedAppColorNum == 10)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders10);
            else if (selectedAppColorNum == 11)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders11);
            else if (selectedAppColorNum == 12)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders12);
            else if (selectedAppColorNum == 13)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders13);
            else if (selectedAppColorNum == 14)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders14);
            else if (selectedAppColorNum == 15)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders15);
            else if (selectedAppColorNum == 16)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders16);
            else if (selectedAppColorNum == 17)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders17);
            else if (selectedAppColorNum == 18)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders18);
            else if (selectedAppColorNum == 19)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders19);
            else if (selectedAppColorNum == 20)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders20);
            else if (selectedAppColorNum == 21)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders21);
            else if (selectedAppColorNum == 22)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders22);
            else if (selectedAppColorNum == 23)
                remoteViews.setInt(R.id.layTop, "setBackgroundResource", R.drawable.widget_layout_blance_borders23);

            // Pushes the finished views for this widget id; nothing on screen changes until this
            // call.
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
