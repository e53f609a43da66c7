/*
 * Shows the current account's transactions for a date range as an expandable list, with income and
 * expense pie charts by category, income, expense and balance totals, and export of the shown rows
 * as a PDF or a spreadsheet. onResume and both dialogs start a LoadTransactionsTask. Its worker
 * calls loadTransactions, which reads rows through DatabaseHelper and fills allTransactions,
 * filteredTransactions and the parallel chart lists, and its post step calls updateSummary to
 * redraw on the UI thread. Typing in the search box refilters allTransactions in memory without a
 * new query. The menu sets exportAsPdf before createDocument opens the document picker, and
 * onActivityResult then starts the matching export task, which reads exportFileName.
 */
package app.analytics;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.adapter.AnalyticsExpandableAdapter;
import com.itextpdf.text.Image;
import app.model.TransactionRecord;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.ExcelExporter;
import com.ixlevik.expensemanager.utils.ExpensePdfCreator;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Serves as the click listener for the filter button and the date-range row, and onClick tells
 * them apart by view id. displayDateFormat, used for every date string here, reaches the class
 * through DateFormats.
 */
public class AnalyticsFragment extends Fragment implements DateFormats, View.OnClickListener {
    /**
     * Assigned only when onCreateView finds a network and an empty pro-purchase preference, so it
     * stays null otherwise and onPause, onResume and onDestroy check it first.
     */
    private AdView adView;
    private TextView noTransactionsText;
    private ProgressBar progressBar;
    private ExpandableListView listView;
    private TextView incomeText;
    private TextView expenseText;
    private TextView balanceText;
    private TextView dateText;
    private PieGraph incomePie;
    private PieGraph expensePie;
    private TextView incomeCountText;
    private TextView expenseCountText;
    private EditText searchEdit;
    private ImageView filterButton;

    /**
     * Every row of the current account that passes the date-range and pay-type filters, before the
     * search text is applied; the search box refilters from this list.
     */
    private ArrayList<TransactionRecord> allTransactions = new ArrayList<>();
    /**
     * Rows of allTransactions that also match the search text; the adapter, the summary totals and
     * both export tasks read this list.
     */
    private ArrayList<TransactionRecord> filteredTransactions = new ArrayList<>();
    /**
     * Root of the chart header; PdfExportTask captures it as an image for the report.
     */
    private LinearLayout headerLayout;

    /**
     * Inclusive range bounds as displayDateFormat text; onCreateView sets them to 15 days before
     * and after today, and the custom date dialog replaces them on Save.
     */
    private String startDate = "";
    private String endDate = "";

    /**
     * Set by createDocument as the suggested document title and passed on to the export task
     * started from onActivityResult.
     */
    private String exportFileName = "";
    /**
     * Set by the menu item before createDocument; it picks the MIME type, the file extension and
     * which export task runs once a target is chosen.
     */
    private boolean exportAsPdf = false;

    /**
     * Chosen pay-type tokens joined with no separator, such as "CASHCREDIT CARD"; empty means no
     * pay-type filter, and every test against it is a substring test.
     */
    private String selectedPayTypes = "";
    private DatabaseHelper dbHelper;

    /**
     * Parallel lists for the income chart: the amount at index i is the total for the key at index
     * i. The expense pair keeps the same rule.
     */
    private ArrayList<String> incomeCategories = new ArrayList<>();
    private ArrayList<Float> incomeAmounts = new ArrayList<>();

    private ArrayList<String> expenseCategories = new ArrayList<>();
    private ArrayList<Float> expenseAmounts = new ArrayList<>();

    /**
     * Number of filtered income and expense rows shown under the charts; reset to 0 before each
     * rebuild because accumulateTotals only increments.
     */
    private int incomeCount = 0;
    private int expenseCount = 0;

    /**
     * The latest load; a newer load or onPause cancels it, so its post step never runs late.
     */
    private LoadTransactionsTask loadTask;

    /**
     * Moves a displayDateFormat date by i days, going back for negative i; Calendar rolls over
     * months and years, so one day past a month's last day is the next month's first. If the text
     * does not parse, the calendar keeps the current time and the result is today shifted by i.
     */
    private static String addDays(String date, int i) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(displayDateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        cal.add(Calendar.DATE, i);
        return displayDateFormat.format(cal.getTime());
    }

    /**
     * Inflates the chart header, adds it to listView as a non-selectable header and keeps
     * references to the charts, their count labels and the root layout; listView must already be
     * assigned.
     */
    private void setupPieCharts() {
        ViewGroup pieChartsView = (ViewGroup) requireActivity().getLayoutInflater().inflate(R.layout.analytics_fragment_header_view_chart_view, listView, false);
        listView.addHeaderView(pieChartsView, null, false);
        headerLayout = pieChartsView.findViewById(R.id.layHeaderMain);
        incomePie = pieChartsView.findViewById(R.id.pieGraphIncome);
        expensePie = pieChartsView.findViewById(R.id.pieGraphExpense);
        float thicknessInDp = 15;
        // Converts 15 dp to pixels with the screen density: at density 2.0 the ring is 30 px
        // thick, and the int cast drops any fraction.
        float thicknessInPixels = thicknessInDp * getResources().getDisplayMetrics().density;
        incomePie.setThickness((int) thicknessInPixels);
        expensePie.setThickness((int) thicknessInPixels);

        incomeCountText = pieChartsView.findViewById(R.id.textViewIncomeTransactions);
        expenseCountText = pieChartsView.findViewById(R.id.textViewExpenseTransactions);
    }

    /**
     * Unparsable text is logged and gives null.
     */
    private Date parseDate(String date) {
        Date d = null;
        try {
            d = displayDateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }

    // Adds the record's amount to its category total for the income or expense chart
    private void accumulateTotals(TransactionRecord rec) {
        // Only the exact type "INCOME" counts as income; any other type value is totalled as
        // expense.
        if (rec.getType().equals("INCOME")) {
            incomeCount++;
            // Groups by getIcon(), not by category name, so categories that share one icon key add
            // into one slice. Amounts are parsed as float: "12.50" and then "7.5" under one key
            // give a total of 20.0.
            if (incomeCategories.contains(rec.getIcon())) {
                int index = incomeCategories.indexOf(rec.getIcon());
                Float tot = incomeAmounts.get(index);
                tot = tot + Float.parseFloat(rec.getAmount());
                incomeAmounts.set(index, tot);
            } else {
                incomeCategories.add(rec.getIcon());
                incomeAmounts.add(Float.parseFloat(rec.getAmount()));
            }
        } else {
            expenseCount++;
            if (expenseCategories.contains(rec.getIcon())) {
                int index = expenseCategories.indexOf(rec.getIcon());
                Float tot = expenseAmounts.get(index);
                tot = tot + Float.parseFloat(rec.getAmount());
                expenseAmounts.set(index, tot);
            } else {
                expenseCategories.add(rec.getIcon());
                expenseAmounts.add(Float.parseFloat(rec.getAmount()));
            }
        }
    }

    /**
     * Day of the month, used to open a date picker on a shown date; unparsable text gives 0.
     */
    private int getDayOfMonth(String date) {
        Date d = new Date();
        try {
            d = displayDateFormat.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);

            return cal.get(Calendar.DAY_OF_MONTH);
        } catch (ParseException e) {
            e.printStackTrace();
            System.out.println(d);
        }
        return 0;
    }

    /**
     * Builds the app name with spaces turned into underscores, an underscore, a 17-digit timestamp
     * of day, month, year, hour, minute, second and millisecond, and ".pdf" or ".xls" per
     * exportAsPdf; Locale.ENGLISH fixes the digit form whatever the device locale.
     */
    private String buildExportFileName() {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyyHHmmssSSS", Locale.ENGLISH);
        Date date = new Date();
        String dateText = simpleDateFormat.format(date);
        String appName = getString(R.string.app_name);
        appName = appName.replace(" ", "_");
        return appName + "_" + dateText + (exportAsPdf ? ".pdf" : ".xls");
    }

    /**
     * Calendar.MONTH counts from 0, which is what DatePickerDialog expects for its month argument;
     * unparsable text also gives 0.
     */
    private int getMonth(String date) {
        Date d = new Date();
        try {
            d = displayDateFormat.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);

            return cal.get(Calendar.MONTH);
        } catch (ParseException e) {
            e.printStackTrace();
            System.out.println(d);
        }
        return 0;
    }

    /**
     * Unparsable text gives year 0.
     */
    private int getYear(String date) {
        Date d = new Date();
        try {
            d = displayDateFormat.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);

            return cal.get(Calendar.YEAR);
        } catch (ParseException e) {
            e.printStackTrace();
            System.out.println(d);
        }
        return 0;
    }

    /**
     * Shows the pay-type dialog preset from selectedPayTypes. Save rebuilds selectedPayTypes and
     * reloads; Cancel leaves it unchanged.
     */
    private void showFilterDialog() {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_analytics_filter);
        Window window = dialog.getWindow();
        if (window != null)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView titleText = dialog.findViewById(R.id.textViewTitle);

        // The header background and the action texts use the colour in the
        // "pref_selected_app_color" preference, or colorPrimary when none is saved.
        int headerColor = ExpenseUtils.getIntPref(requireActivity(), "pref_selected_app_color", ContextCompat.getColor(requireActivity(), R.color.colorPrimary));
        titleText.setBackgroundColor(headerColor);

        final TextView cancelView = dialog.findViewById(R.id.textViewCancel);
        final TextView saveView = dialog.findViewById(R.id.textViewSave);

        cancelView.setTextColor((headerColor));
        saveView.setTextColor((headerColor));

        final CheckBox allCheckBox = dialog.findViewById(R.id.checkBoxAll);
        final CheckBox cashCheckBox = dialog.findViewById(R.id.checkBoxCash);
        final CheckBox chequeCheckBox = dialog.findViewById(R.id.checkBoxCheque);
        final CheckBox bankTransferCheckBox = dialog.findViewById(R.id.checkBoxBankTransfer);
        final CheckBox creditCardCheckBox = dialog.findViewById(R.id.checkBoxCreditCard);
        final CheckBox debitCardCheckBox = dialog.findViewById(R.id.checkBoxDebitCard);

        // All starts checked and is unchecked as soon as any token is found, so an empty
        // selectedPayTypes shows only All checked.
        allCheckBox.setChecked(true);

        // Substring tests, so "CASHCHEQUE" checks both Cash and Cheque.
        if (selectedPayTypes.contains("CASH")) {
            allCheckBox.setChecked(false);
            cashCheckBox.setChecked(true);
        }
        if (selectedPayTypes.contains("CHEQUE")) {
            allCheckBox.setChecked(false);
            chequeCheckBox.setChecked(true);
        }

        if (selectedPayTypes.contains("BANK TRANSFER")) {
            allCheckBox.setChecked(false);
            bankTransferCheckBox.setChecked(true);
        }

        if (selectedPayTypes.contains("CREDIT CARD")) {
            allCheckBox.setChecked(false);
            creditCardCheckBox.setChecked(true);
        }

        if (selectedPayTypes.contains("DEBIT CARD")) {
            allCheckBox.setChecked(false);
            debitCardCheckBox.setChecked(true);
        }

        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean status) {

                // Checking All clears the five specific boxes; their listeners then see status
                // false and leave All alone. Unchecking All changes nothing else.
                if (status) {
                    cashCheckBox.setChecked(false);
                    chequeCheckBox.setChecked(false);
                    bankTransferCheckBox.setChecked(false);
                    creditCardCheckBox.setChecked(false);
                    debitCardCheckBox.setChecked(false);

                }

            }

        });

        cashCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean status) {
                // Checking any specific type clears All, so clicks never leave All and a specific
                // type checked together.
                if (status) allCheckBox.setChecked(false);
            }

        });

        chequeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean status) {
                if (status) allCheckBox.setChecked(false);
            }

        });

        bankTransferCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean status) {
                if (status) allCheckBox.setChecked(false);
            }

        });
        creditCardCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean status) {
                if (status) allCheckBox.setChecked(false);
            }

        });
        debitCardCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean status) {
                if (status) allCheckBox.setChecked(false);
            }

        });

        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }

        });

        saveView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only the specific boxes are read, so All checked and nothing checked both give
                // an empty string and no filter. Tokens are appended in a fixed order: Cash and
                // Debit card give "CASHDEBIT CARD".
                selectedPayTypes = "";

                if (cashCheckBox.isChecked()) {
                    selectedPayTypes += "CASH";
                }
                if (chequeCheckBox.isChecked()) {
                    selectedPayTypes += "CHEQUE";
                }
                if (bankTransferCheckBox.isChecked()) {
                    selectedPayTypes += "BANK TRANSFER";
                }
                if (creditCardCheckBox.isChecked()) {
                    selectedPayTypes += "CREDIT CARD";
                }
                if (debitCardCheckBox.isChecked()) {
                    selectedPayTypes += "DEBIT CARD";
                }

                // A new task each time because an AsyncTask can run only once; its onPreExecute
                // cancels any load still running.
                LoadTransactionsTask task = new LoadTransactionsTask();
                task.execute();

                dialog.dismiss();

                // Runs after selectedPayTypes is rebuilt, so the button shows whether a filter is
                // now active.
                updateFilterIcon();
            }

        });

        dialog.show();
    }

    /**
     * Shows the range dialog with the current bounds. The pickers change only the dialog's text
     * views; startDate, endDate, the header text and the data change only on Save.
     */
    private void showCustomDateDialog() {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_analytics_fragment_custom);
        Window window = dialog.getWindow();
        if (window != null)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView titleText = dialog.findViewById(R.id.textViewTitle);

        int headerColor = ExpenseUtils.getIntPref(requireActivity(), "pref_selected_app_color", ContextCompat.getColor(requireActivity(), R.color.colorPrimary));
        titleText.setBackgroundColor(headerColor);

        final TextView startDateView = dialog.findViewById(R.id.textViewStartDate);
        startDateView.setText(startDate);

        final TextView endDateView = dialog.findViewById(R.id.textViewEndDate);
        endDateView.setText(endDate);

        LinearLayout startLayout = dialog.findViewById(R.id.layStartDate);
        LinearLayout endLayout = dialog.findViewById(R.id.layEndDate);

        startLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The start date may not be later than one day before the currently shown end
                // date, as the end date may not be earlier than one day after the start.
                showDatePicker(startDateView, 0).getDatePicker().setMaxDate(parseDate(addDays(endDateView.getText().toString(), -1)).getTime());
            }

        });

        endLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The end picker cannot go before the day after the shown start: with a start on
                // the 10th, the earliest end is the 11th.
                showDatePicker(endDateView, parseDate(addDays(startDateView.getText().toString(), 1)).getTime());
            }

        });

        final TextView cancelView = dialog.findViewById(R.id.textViewCancel);
        final TextView saveView = dialog.findViewById(R.id.textViewSave);

        cancelView.setTextColor((headerColor));
        saveView.setTextColor((headerColor));

        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }

        });

        saveView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The fields are updated before the load starts because loadTransactions reads
                // startDate and endDate.
                startDate = startDateView.getText().toString();
                endDate = endDateView.getText().toString();

                dateText.setText(startDateView.getText().toString() + " " + getString(R.string.to) + " " + endDateView.getText().toString());

                LoadTransactionsTask task = new LoadTransactionsTask();
                task.execute();

                dialog.dismiss();
            }

        });

        dialog.show();
    }

    /**
     * Runs on the AsyncTask background thread. It only appends to the lists, so
     * LoadTransactionsTask.doInBackground must reset them first. allTransactions gets every row that
     * passes the pay-type and date filters. filteredTransactions and the chart totals get only the
     * rows that also match the current search text.
     */
    private void loadTransactions() {

        // Rows are limited to the account id in the "pref_acc_id" preference.
        String currentAccId = ExpenseUtils.getStringPref(requireActivity(), "pref_acc_id");

        Cursor c = dbHelper.getTransactionsByAccount(currentAccId);

        // With a null cursor no rows are read, and the lists stay empty.
        if (c != null) {
            if (c.moveToFirst()) {
                do {

                    // The raw value becomes display text and is parsed back, so the range test
                    // compares Date values built the same way as those from startDate and endDate.
                    String rawDate = c.getString(c.getColumnIndex("Transaction_Date"));
                    String date = ExpenseUtils.formatDisplayDate(rawDate);
                    String fullDate = ExpenseUtils.formatDateWithWeekday(rawDate, requireActivity());

                    Date transDate = parseDate(date);
                    Date sd = parseDate(startDate);
                    Date ed = parseDate(endDate);

                    String tPayType = c.getString(c.getColumnIndex("Transaction_PayType"));

                    // A row passes when no pay-type filter is set or its raw pay type is a
                    // substring of selectedPayTypes, and its date lies in the range with both ends
                    // included. With "CASHCHEQUE", a CHEQUE row dated on endDate passes and a
                    // CREDIT CARD row does not.
                    if ((selectedPayTypes.contains(tPayType) || selectedPayTypes.equals("")) &&
                            (transDate.equals(sd) ||
                                    transDate.equals(ed) ||
                                    (transDate.after(sd) && transDate.before(ed)))) {

                        String tranId = c.getString(c.getColumnIndex("Transaction_Id"));
                        String tNotes = c.getString(c.getColumnIndex("Transaction_Note"));
                        String tAmount = c.getString(c.getColumnIndex("Transaction_Amount"));
                        String tType = c.getString(c.getColumnIndex("Transaction_Type"));
                        // The raw pay type drives the filter above; the localized label is only
                        // for display.
                        String payTypeLabel = ExpenseUtils.paymentModeToLocalized(requireActivity(), tPayType);
                        String catId = c.getString(c.getColumnIndex("Transaction_Cat_Id"));
                        String catName = this.dbHelper.getCategoryName(catId);
                        String catIcon = this.dbHelper.getCategoryIconName(catId);
                        String day = ExpenseUtils.formatDay(rawDate);
                        String month = ExpenseUtils.formatShortMonth(rawDate, requireActivity());

                        allTransactions.add(new TransactionRecord(tranId, day, month, payTypeLabel, tNotes, tAmount, catName, catIcon, catId, tType, fullDate));

                        // Case-insensitive substring match of the search text against the note and
                        // the category name; an empty search matches every row.
                        if (tNotes.toLowerCase().contains(searchEdit.getText().toString().toLowerCase()) ||
                                catName.toLowerCase().contains(searchEdit.getText().toString().toLowerCase())) {

                            // Three separate TransactionRecord objects are built from the same
                            // values: one for each list and one for the totals.
                            filteredTransactions.add(new TransactionRecord(tranId, day, month, payTypeLabel, tNotes, tAmount, catName, catIcon, catId, tType, fullDate));

                            accumulateTotals(new TransactionRecord(tranId, day, month, payTypeLabel, tNotes, tAmount, catName, catIcon, catId, tType, fullDate));
                        }

                    }
                } while (c.moveToNext());
            }
            c.close();
        }

        // Both lists end up in the reverse of the cursor's row order.
        Collections.reverse(filteredTransactions);
        Collections.reverse(allTransactions);

    }

    /**
     * Opens a picker starting at the date shown in textView and writes the chosen date back in
     * display format. minDate is in epoch milliseconds; 0 sets no practical lower bound. Returns
     * the shown dialog.
     */
    private DatePickerDialog showDatePicker(final TextView textView, long minDate) {
        // getMonth gives the 0-based month the dialog expects, and onDateSet passes a 0-based
        // month back, which Calendar.set takes unchanged.
        DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                cal.set(year, monthOfYear, dayOfMonth);
                textView.setText(displayDateFormat.format(cal.getTime()));
            }

        }, getYear(textView.getText().toString()), getMonth(textView.getText().toString()), getDayOfMonth(textView.getText().toString()));

        datePickerDialog.getDatePicker().setMinDate(minDate);
        datePickerDialog.show();
        // Returned after show so the caller can still set a maximum, as the start-date click does.
        return datePickerDialog;
    }

    /**
     * Rebuilds the visible state on the UI thread from filteredTransactions and the chart lists:
     * totals, a new adapter, the charts, the empty message and the amount texts.
     */
    private void updateSummary() {
        double incomeTotal = 0;
        double expenseTotal = 0;
        // Sums the amount strings of filteredTransactions in double, apart from the float chart
        // totals; any type other than "INCOME" counts as expense, as in accumulateTotals.
        for (TransactionRecord rec : filteredTransactions) {
            String type = rec.getType();
            String amount = rec.getAmount();

            if (type.equals("INCOME")) {
                incomeTotal += Double.parseDouble(amount);
            } else {
                expenseTotal += Double.parseDouble(amount);
            }
        }

        // filteredTransactions is replaced by a new list on every load and search, so a fresh
        // adapter is built around the current list.
        AnalyticsExpandableAdapter adapter = new AnalyticsExpandableAdapter(requireActivity(), filteredTransactions);
        listView.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        updatePieCharts();

        // An empty result hides the whole list, header charts included, and shows the
        // no-transactions text instead.
        if (filteredTransactions.size() == 0) {
            listView.setVisibility(View.GONE);
            noTransactionsText.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            noTransactionsText.setVisibility(View.GONE);
        }

        // The currency symbol comes from the "sharedpreferences" file; with none saved, the
        // amounts show without a symbol.
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        String symbol = sharedPreferences.getString("pref_currency_symbol", "");

        incomeText.setText(symbol + ExpenseUtils.formatDecimal(incomeTotal));
        expenseText.setText(symbol + ExpenseUtils.formatDecimal(expenseTotal));

        double balance = incomeTotal - expenseTotal;
        // The sign goes before the symbol: income 100 and expense 250 give a balance of -150,
        // shown as "-", then the symbol, then the formatted 150.
        balanceText.setText((balance < 0 ? "-" + symbol : symbol + "") + ExpenseUtils.formatDecimal(Math.abs(balance)));
    }

    /**
     * A non-empty selectedPayTypes marks an active filter with a white icon on the dark
     * background; otherwise the icon is grey on the plain background.
     */
    private void updateFilterIcon() {
        if (!selectedPayTypes.equals("")) {
            filterButton.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorWhite));
            filterButton.setBackgroundResource(R.drawable.button_background_filter_dark);
        } else {
            filterButton.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.textColorGrey));
            filterButton.setBackgroundResource(R.drawable.button_background_filter);
        }
    }

    /**
     * Clears both charts and redraws them from the category lists, which sortSlices first reorders
     * so that slices run from the smallest amount to the largest.
     */
    private void updatePieCharts() {
        incomePie.removeSlices();
        expensePie.removeSlices();

        sortSlices();

        // The count labels are set first and replaced below when a side has no categories.
        incomeCountText.setText(String.valueOf(incomeCount + " " + getString(R.string.income_transactions_found)));
        expenseCountText.setText(String.valueOf(expenseCount + " " + getString(R.string.expense_transactions_found)));

        // With no categories, a single grey slice of value 100 fills the ring so the chart is not
        // blank.
        if (incomeCategories.size() == 0) {
            PieSlice slice = new PieSlice();
            slice.setColor(ContextCompat.getColor(requireActivity(), R.color.backgroundColorGrey));
            slice.setValue(100);
            incomePie.addSlice(slice);
            incomeCountText.setText(getString(R.string.no_income_transactions_found));
        }
        if (expenseCategories.size() == 0) {
            PieSlice slice = new PieSlice();
            slice.setColor(ContextCompat.getColor(requireActivity(), R.color.backgroundColorGrey));
            slice.setValue(100);
            expensePie.addSlice(slice);
            expenseCountText.setText(getString(R.string.no_expense_transactions_found));
        }

        for (int i = 0; i < incomeCategories.size(); i++) {
            PieSlice slice = new PieSlice();
            // The slice colour comes from the icon key; Color.parseColor throws
            // IllegalArgumentException on text it cannot read, so getCategoryColor must return a
            // parsable colour.
            slice.setColor(Color.parseColor(ExpenseUtils.getCategoryColor(incomeCategories.get(i))));
            slice.setValue(incomeAmounts.get(i));
            incomePie.addSlice(slice);
        }

        for (int i = 0; i < expenseCategories.size(); i++) {
            PieSlice slice = new PieSlice();
            slice.setColor(Color.parseColor(ExpenseUtils.getCategoryColor(expenseCategories.get(i))));
            slice.setValue(expenseAmounts.get(i));
            expensePie.addSlice(slice);
        }
    }

    // Reorders the categories of both charts by ascending amount
    private void sortSlices() {
        ArrayList<String> oldIncomeCategoriesList = new ArrayList<String>(incomeCategories);
        ArrayList<Float> oldIncomeAmountsList = new ArrayList<Float>(incomeAmounts);

        ArrayList<String> oldExpenseCategoriesList = new ArrayList<String>(expenseCategories);
        ArrayList<Float> oldExpenseAmountsList = new ArrayList<Float>(expenseAmounts);

        Collections.sort(oldIncomeAmountsList);
        Collections.sort(oldExpenseAmountsList);

        incomeCategories = new ArrayList<String>();
        expenseCategories = new ArrayList<String>();

        // Each sorted amount is found among the remaining unsorted amounts and removed there and
        // from the key copy at the same index, so the two stay aligned. Keys [a, b, c] with
        // amounts [5, 2, 9] sort to [2, 5, 9]: 2 sits at index 1, giving b and leaving [5, 9] and
        // [a, c]; then 5 gives a and 9 gives c, so the keys become [b, a, c]. Equal amounts keep
        // their first-seen order.
        for (Float f : oldIncomeAmountsList) {
            // i is an int, so remove uses the index overload rather than remove(Object); this loop
            // empties incomeAmounts, which is replaced below.
            int i = incomeAmounts.indexOf(f);
            incomeAmounts.remove(i);
            incomeCategories.add(oldIncomeCategoriesList.get(i));
            oldIncomeCategoriesList.remove(i);
        }

        for (Float f : oldExpenseAmountsList) {
            int i = expenseAmounts.indexOf(f);
            expenseAmounts.remove(i);
            expenseCategories.add(oldExpenseCategoriesList.get(i));
            oldExpenseCategoriesList.remove(i);
        }

        // Replaces the emptied amount lists with the sorted copies, which now line up with the
        // rebuilt key lists.
        incomeAmounts = new ArrayList<Float>(oldIncomeAmountsList);
        expenseAmounts = new ArrayList<Float>(oldExpenseAmountsList);
    }

    /**
     * Requests a banner and makes the view visible only when onAdLoaded fires; if no ad loads, the
     * view keeps the visibility the layout gave it.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // 12 is the request code createDocument passes, so only the create-document result starts
        // an export; a cancelled picker or a missing Uri does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 12) {
            Uri uri = null;
            if (resultData != null) {
                uri = resultData.getData();

                if (uri != null) {
                    // exportAsPdf still holds the choice made in the menu before the picker
                    // opened.
                    if (exportAsPdf)
                        new PdfExportTask().execute(uri);
                    else
                        new XlsExportTask().execute(uri);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_analytics, menu);
    }

    /**
     * Builds the views, wires the search box, the filter button and the range row, and sets the
     * default range; the first load comes from onResume, not from here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container to attach to, no view is created.
        if (container == null) {
            return null;
        }

        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.analytics_fragment_custom, container, false);

        dbHelper = new DatabaseHelper(requireActivity());

        noTransactionsText = view.findViewById(R.id.textViewNoTransactionsFound);
        progressBar = view.findViewById(R.id.progressBar1);
        listView = view.findViewById(R.id.expandableListView1);

        // Runs after listView is assigned, since the header is inflated against it and added to
        // it; updateSummary sets the adapter later, so the header is already in place.
        setupPieCharts();

        dateText = view.findViewById(R.id.textViewDateText);
        incomeText = view.findViewById(R.id.textViewIncomeAmount);
        expenseText = view.findViewById(R.id.textViewExpenseAmount);
        balanceText = view.findViewById(R.id.textViewBalanceAmount);

        LinearLayout layEditDates = view.findViewById(R.id.layEditDates);
        layEditDates.setOnClickListener(this);

        Calendar cal = Calendar.getInstance();

        String currentMonth = ExpenseUtils.getMonthNameYearFormat(requireActivity()).format(cal.getTime());
        // This month-and-year text is replaced by the range text a few lines below.
        dateText.setText(currentMonth);

        searchEdit = view.findViewById(R.id.editTextSearch);

        searchEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Refilters from allTransactions in memory without querying the database again. The
            // counters and category lists are reset first because accumulateTotals only adds to
            // them. This search matches getNote() and getCategoryName(), the same fields that
            // loadTransactions tests.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String key = s.toString();

                // While a load runs, its worker fills these lists; a new load applies the key.
                if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    new LoadTransactionsTask().execute();
                    return;
                }

                filteredTransactions = new ArrayList<>();
                incomeCategories = new ArrayList<>();
                incomeAmounts = new ArrayList<>();
                expenseCategories = new ArrayList<>();
                expenseAmounts = new ArrayList<>();
                incomeCount = 0;
                expenseCount = 0;

                for (TransactionRecord rec : allTransactions) {
                    if (rec.getNote().toLowerCase().contains(key.toLowerCase()) ||
                            rec.getCategoryName().toLowerCase().contains(key.toLowerCase())) {
                        filteredTransactions.add(rec);
                        accumulateTotals(rec);
                    }

                }

                updateSummary();
            }

        });

        ImageView editView = view.findViewById(R.id.imageViewEdit);
        editView.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.textColorSemiDark));

        filterButton = view.findViewById(R.id.imageViewFilter);

        filterButton.setOnClickListener(this);

        // Shows the filter icon for the current selectedPayTypes before any dialog is used.
        updateFilterIcon();

        // The default range runs from 15 days before today to 15 days after, 31 days with both
        // ends included.
        startDate = addDays(displayDateFormat.format(new Date()), -15);
        endDate = addDays(displayDateFormat.format(new Date()), 15);
        dateText.setText(startDate + " " + getString(R.string.to) + " " + endDate);

        // Ads load only when a network is available and the "pref_pro_app_purchased" preference is
        // empty; otherwise adView stays null.
        if (ExpenseUtils.isNetworkAvailable(requireActivity()) && ExpenseUtils.getStringPref(requireActivity(), "pref_pro_app_purchased").equals("")) {
            adView = view.findViewById(R.id.adView);
            loadAd();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // adView is null when no ad was requested, so only a created banner is destroyed.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Opens the system create-document picker with the suggested name and the MIME type for
     * exportAsPdf; the chosen Uri comes back in onActivityResult under request code 12.
     * exportAsPdf must be set before this call because both the name and the type read it.
     */
    public void createDocument() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(exportAsPdf ? "application/pdf" : "application/excel");
        exportFileName = buildExportFileName();
        intent.putExtra(Intent.EXTRA_TITLE, exportFileName);
        startActivityForResult(intent, 12);
    }

    /**
     * Only logs when the fragment becomes visible; it starts no load.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Log.d("Fragment Visible", "True");
        }
    }

    @Override
    public void onClick(View view) {
        // Both views got this fragment as their listener in onCreateView; any other id matches no
        // case and does nothing.
        switch (view.getId()) {
            case R.id.imageViewFilter:
                showFilterDialog();
                break;

            case R.id.layEditDates:
                showCustomDateDialog();
                break;
        }
    }

    /**
     * Each export item sets exportAsPdf before createDocument, which reads it for the file type
     * and name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_pdf:
                exportAsPdf = true;
                createDocument();
                return true;

            case R.id.action_xls:
                exportAsPdf = false;
                createDocument();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // onResume loads again, so a load still running is dropped before the fragment can go.
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume starts a new load, the first display included, so rows changed while the
        // fragment was paused are read again.
        new LoadTransactionsTask().execute();

        if (adView != null) {
            adView.resume();
        }

    }

    /**
     * onPreExecute cancels the previous load and shows the progress bar, doInBackground resets the
     * shared lists and calls loadTransactions, and onPostExecute calls updateSummary.
     */
    private class LoadTransactionsTask extends AsyncTask<Void, Integer, String> {

        /**
         * Replaces every list and counter so a reload starts from zero rather than adding to the
         * previous results. This runs on the worker: the default executor runs one load at a
         * time, so a load still running never appends to the lists of a newer one.
         */
        @Override
        protected String doInBackground(Void... params) {
            filteredTransactions = new ArrayList<>();
            allTransactions = new ArrayList<>();
            incomeCategories = new ArrayList<>();
            incomeAmounts = new ArrayList<>();
            expenseCategories = new ArrayList<>();
            expenseAmounts = new ArrayList<>();
            incomeCount = 0;
            expenseCount = 0;

            loadTransactions();
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread only for a load that was not cancelled, because a cancelled
            // AsyncTask gets onCancelled instead; a stale load therefore never redraws.
            updateSummary();
            super.onPostExecute(result);
        }

        /**
         * Runs on the UI thread before loadTransactions. It cancels the previous load, whose post
         * step would otherwise read the lists while this load's worker fills them.
         */
        @Override
        protected void onPreExecute() {
            if (loadTask != null) {
                loadTask.cancel(false);
            }
            loadTask = this;
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            noTransactionsText.setVisibility(View.GONE);
            super.onPreExecute();
        }

    }

    /**
     * Writes filteredTransactions as a PDF report to the Uri the user chose, behind a progress
     * dialog that cannot be cancelled.
     */
    private class PdfExportTask extends AsyncTask<Uri, Void, Boolean> {

        /**
         * Filled in onPreExecute on the UI thread and read by doInBackground; exportFile stays
         * null unless the report generator returns a file.
         */
        ProgressDialog progressDialog;
        Image headerImage;
        String sheetTitle = "";
        File exportFile = null;

        @Override
        protected Boolean doInBackground(Uri... params) {

            boolean noRecords = false;
            Uri path = params[0];

            // Generates only when there are rows and a target Uri; the summary line joins the
            // summary label with the account name from "pref_acc_name".
            if (filteredTransactions.size() > 0) {
                if (path != null) {
                    exportFile = ExpensePdfCreator.generateReport(requireActivity(), filteredTransactions, sheetTitle, getString(R.string.summary_of_period) + " (" + ExpenseUtils.getStringPref(requireActivity(), "pref_acc_name") + ")", headerImage, path, exportFileName);
                }
            }

            // An empty list is reported as no records, and no file is written.
            if (filteredTransactions.size() == 0) {
                noRecords = true;
            }

            return noRecords;
        }

        @Override
        protected void onPostExecute(Boolean noRecords) {

            // The progress dialog is dismissed first so that the result dialog is not hidden
            // behind it.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            if (noRecords) {
                ExpenseUtils.showMessageDialog(requireActivity(), getString(R.string.label_no_record_found));
            }

            // The file dialog shows only when the generator returned a file; true is passed here
            // and false in XlsExportTask.
            if (exportFile != null) {
                ExpenseUtils.showFileCreatedDialog(requireActivity(), exportFile, true);
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        /**
         * View work stays on the UI thread: the chart header is captured and the range text is
         * read here, before doInBackground runs.
         */
        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(requireActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();

            if (filteredTransactions.size() > 0) {
                // The capture is skipped when there are no rows, since doInBackground then writes
                // no report.
                headerImage = ExpenseUtils.captureLayout(headerLayout);
            }
            // The report title is the range text shown in the header.
            sheetTitle = dateText.getText().toString();
        }

    }

    /**
     * Same flow as PdfExportTask, but it builds a spreadsheet with ExcelExporter and has no header
     * image.
     */
    private class XlsExportTask extends AsyncTask<Uri, Void, Boolean> {

        ProgressDialog progressDialog;
        String sheetTitle = "";
        File exportFile = null;

        @Override
        protected Boolean doInBackground(Uri... params) {

            boolean noRecords = false;

            Uri path = params[0];

            // Builds only with rows and a target Uri; the summary line carries the account name
            // from "pref_acc_name".
            if (filteredTransactions.size() > 0) {
                if (path != null) {

                    exportFile = ExcelExporter.buildReport(requireActivity(), filteredTransactions, sheetTitle, getString(R.string.summary_of_period) + " (" + ExpenseUtils.getStringPref(requireActivity(), "pref_acc_name") + ")", path, exportFileName);

                }
            }

            if (filteredTransactions.size() == 0) {
                noRecords = true;
            }

            return noRecords;
        }

        @Override
        protected void onPostExecute(Boolean noRecords) {

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // With no rows a message is shown in place of the export; otherwise a non-null
            // exportFile opens the file-created dialog.
            if (noRecords) {
                ExpenseUtils.showMessageDialog(requireActivity(), getString(R.string.label_no_record_found));
            }

            if (exportFile != null) {
                ExpenseUtils.showFileCreatedDialog(requireActivity(), exportFile, false);
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPreExecute() {

            // The progress dialog cannot be cancelled, so it stays up until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(requireActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The sheet title is read from dateText here on the UI thread, before the worker
            // starts.
            sheetTitle = dateText.getText().toString();
        }

    }

}
