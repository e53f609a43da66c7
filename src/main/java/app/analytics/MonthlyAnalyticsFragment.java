/*
 * Shows one month of transactions for the account id stored in preferences: an expandable list, a
 * header with income and expense pie charts, and totals for income, expense and balance. A
 * LoadTransactionsTask reads the account's rows off the UI thread and keeps those whose month
 * label equals the one shown and whose pay type is selected. updateViews then fills the list,
 * totals and charts on the UI thread. Typing in the search box re-filters rows already held in
 * allTransactions, while the month arrows, the pay type dialog and onResume start a new load.
 * exportReport asks for a target document, and onActivityResult then runs the PDF or spreadsheet
 * export on filteredTransactions.
 */
package app.analytics;

import android.app.Activity;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.adapter.AnalyticsExpandableAdapter;
import app.model.TransactionRecord;

import com.itextpdf.text.Image;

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
 * isoDateFormat, used by formatDate, is not declared here and is reached through the DateFormats
 * interface. The same instance is the click listener for both month arrows and the filter button,
 * and onClick tells them apart by view id.
 */
public class MonthlyAnalyticsFragment extends Fragment implements DateFormats, View.OnClickListener {

    /**
     * Created in onCreateView and used by loadTransactions for the account cursor and for the
     * category name and icon of each row.
     */
    private DatabaseHelper database;

    /**
     * allTransactions holds every row of the shown month that passes the pay type filter.
     * filteredTransactions is the part of it that also matches the search text, and it is what the
     * list, totals, charts and exports read. Both are replaced, not cleared, on each load or
     * search.
     */
    private ArrayList<TransactionRecord> filteredTransactions = new ArrayList<>(), allTransactions = new ArrayList<>();

    private ExpandableListView listView;
    private TextView dateText;
    private TextView noTransactionsText;
    private TextView incomeText;
    private TextView expenseText;
    private TextView balanceText;
    private ImageView filterButton;
    private EditText searchEditText;
    private ProgressBar progressBar;

    /**
     * Each export task's constructor sets this to null, and its worker sets it to whatever the
     * builder returns. onPostExecute shows the created-file dialog only when it is non-null.
     */
    private File file = null;
    private LinearLayout headerLayout;
    /**
     * Set by exportReport when the document picker opens, and passed to the report builders once
     * the user has chosen a target.
     */
    private String fileName = "";
    /**
     * Chosen by the menu item. It picks the MIME type, the file extension and which export task
     * onActivityResult starts.
     */
    private boolean isPDF = false;
    /**
     * Selected pay type keys joined with no separator, for example CASH and DEBIT CARD give
     * "CASHDEBIT CARD". An empty string means no pay type filter. A row passes when its stored pay
     * type is a substring of this string.
     */
    private String payTypes = "";

    /**
     * Parallel lists: the label at index i, a category icon name, belongs to the value at index i.
     * The counters count transactions, not slices, so two rows in one category give one slice and
     * a count of 2.
     */
    private PieGraph pieGraphIncome, pieGraphExpense;
    private ArrayList<String> incomeLabels = new ArrayList<>(), expenseLabels = new ArrayList<>();
    private ArrayList<Float> incomeValues = new ArrayList<>(), expenseValues = new ArrayList<>();
    private int countIncome = 0, countExpense = 0;
    // The latest load; a newer load or onPause cancels it, so its post step never runs late.
    private LoadTransactionsTask loadTask;
    /**
     * Text views inside the chart header that show how many income and expense rows matched.
     */
    private TextView incomeCount, expenseCount;

    /**
     * Only assigned when the network is available and the pro preference is empty; otherwise it
     * stays null, which is why the lifecycle methods check for null.
     */
    private AdView mAdView;

    /**
     * Inflates the chart header into the list, so it must run after listView is found and before
     * any adapter is set. The ring thickness is 15 dp turned into pixels; at density 2.0 that is
     * 30 px.
     */
    private void addChartHeader() {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.analytics_fragment_header_view_chart_view, listView, false);
        // Not selectable, so taps on the charts are not treated as list item clicks. Because the
        // header belongs to listView, hiding the list also hides the charts.
        listView.addHeaderView(header, null, false);

        // Kept in a field so ExportPdfTask can capture this layout as an image.
        headerLayout = header.findViewById(R.id.layHeaderMain);
        pieGraphIncome = header.findViewById(R.id.pieGraphIncome);
        pieGraphExpense = header.findViewById(R.id.pieGraphExpense);

        float density = getResources().getDisplayMetrics().density;
        pieGraphIncome.setThickness((int) (15 * density));
        pieGraphExpense.setThickness((int) (15 * density));

        incomeCount = header.findViewById(R.id.textViewIncomeTransactions);
        expenseCount = header.findViewById(R.id.textViewExpenseTransactions);

    }

    /**
     * Parses a month label in the app's month-name-and-year format, adds i months with Calendar,
     * and formats the result back. Calendar carries the year, so moving forward from December
     * gives January of the next year. On a parse failure it returns "", and later loads compare
     * rows against that empty label.
     */
    private String incrementDate(String dateString, int i) {
        Date date;

        try {
            date = ExpenseUtils.getMonthNameYearFormat(requireActivity()).parse(dateString);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.MONTH, i);
            date = c.getTime();

            return ExpenseUtils.getMonthNameYearFormat(requireActivity()).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Turns a stored transaction date into the same month label that dateText shows. This lets
     * loadTransactions select a month by plain string equality.
     */
    private String formatDate(String dateString) {
        Date d = null;

        try {
            d = isoDateFormat.parse(dateString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ExpenseUtils.getMonthNameYearFormat(requireActivity()).format(d);
    }

    /**
     * getType() decides income versus expense, and getIcon() is the chart label. getAmount() is
     * parsed and summed per label. Example: two income rows with the same icon and
     * amounts 10 and 15 give one slice of 25, and countIncome goes up by 2.
     */
    private void addToLists(TransactionRecord t) {
        // Only the exact string "INCOME" counts as income; every other type goes to the expense
        // side.
        if (t.getType().equals("INCOME")) {

            countIncome++;

            // Labels stay unique within each list, so indexOf finds the one slot to add to.
            if (incomeLabels.contains(t.getIcon())) {
                int index = incomeLabels.indexOf(t.getIcon());
                incomeValues.set(index, incomeValues.get(index) + Float.parseFloat(t.getAmount()));
            } else {
                incomeLabels.add(t.getIcon());
                incomeValues.add(Float.parseFloat(t.getAmount()));
            }

        } else {

            countExpense++;

            if (expenseLabels.contains(t.getIcon())) {
                int index = expenseLabels.indexOf(t.getIcon());
                expenseValues.set(index, expenseValues.get(index) + Float.parseFloat(t.getAmount()));
            } else {
                expenseLabels.add(t.getIcon());
                expenseValues.add(Float.parseFloat(t.getAmount()));
            }
        }
    }

    /**
     * Builds the suggested file name from the app name, with spaces turned into underscores, plus
     * a 17-digit timestamp down to milliseconds. Locale.ENGLISH keeps the digits ASCII whatever
     * the device language.
     */
    private String getExportFileName() {
        SimpleDateFormat sdFormat = new SimpleDateFormat("ddMMyyyyHHmmssSSS", Locale.ENGLISH);
        String dateStr = sdFormat.format(new Date());
        String name = getString(R.string.app_name).replace(" ", "_") + "_" + dateStr;

        return name + (isPDF ? ".pdf" : ".xls");
    }

    /**
     * Opens the pay type dialog with its boxes restored from payTypes. Save rebuilds payTypes from
     * the boxes and starts a new load; Cancel leaves payTypes unchanged.
     */
    private void showFilterDialog() {
        final Dialog dialog = new Dialog(requireActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_analytics_filter);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView title = dialog.findViewById(R.id.textViewTitle);
        // The user's chosen app color, defaulting to colorPrimary, tints the title bar and both
        // buttons.
        int appColor = ExpenseUtils.getIntPref(requireActivity(), "pref_selected_app_color", androidx.core.content.ContextCompat.getColor(requireActivity(), R.color.colorPrimary));

        title.setBackgroundColor(appColor);

        TextView cancel = dialog.findViewById(R.id.textViewCancel);
        TextView save = dialog.findViewById(R.id.textViewSave);

        cancel.setTextColor(appColor);
        save.setTextColor(appColor);

        final CheckBox checkBoxAll = dialog.findViewById(R.id.checkBoxAll);
        final CheckBox checkBoxCash = dialog.findViewById(R.id.checkBoxCash);
        final CheckBox checkBoxCheque = dialog.findViewById(R.id.checkBoxCheque);
        final CheckBox checkBoxBankTransfer = dialog.findViewById(R.id.checkBoxBankTransfer);
        final CheckBox checkBoxCreditCard = dialog.findViewById(R.id.checkBoxCreditCard);
        final CheckBox checkBoxDebitCard = dialog.findViewById(R.id.checkBoxDebitCard);

        // "All" starts checked, and each stored type found in payTypes unchecks it and checks its
        // own box. The listeners are attached only after this, so restoring the state does not set
        // off the clearing logic.
        checkBoxAll.setChecked(true);

        if (payTypes.contains("CASH")) {
            checkBoxAll.setChecked(false);
            checkBoxCash.setChecked(true);
        }
        if (payTypes.contains("CHEQUE")) {
            checkBoxAll.setChecked(false);
            checkBoxCheque.setChecked(true);
        }
        if (payTypes.contains("BANK TRANSFER")) {
            checkBoxAll.setChecked(false);
            checkBoxBankTransfer.setChecked(true);
        }
        if (payTypes.contains("CREDIT CARD")) {
            checkBoxAll.setChecked(false);
            checkBoxCreditCard.setChecked(true);
        }
        if (payTypes.contains("DEBIT CARD")) {
            checkBoxAll.setChecked(false);
            checkBoxDebitCard.setChecked(true);
        }

        // Checking a single pay type clears "All"
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkBoxAll.setChecked(false);
                }
            }
        };

        // Checking "All" clears every single pay type
        CompoundButton.OnCheckedChangeListener allListener = (buttonView, isChecked) -> {
            if (isChecked) {
                checkBoxCash.setChecked(false);
                checkBoxCheque.setChecked(false);
                checkBoxBankTransfer.setChecked(false);
                checkBoxCreditCard.setChecked(false);
                checkBoxDebitCard.setChecked(false);
            }
        };

        // Attaching the listeners here, after the initial checks, keeps the restored state from
        // clearing itself.
        checkBoxAll.setOnCheckedChangeListener(allListener);
        checkBoxCash.setOnCheckedChangeListener(listener);
        checkBoxCheque.setOnCheckedChangeListener(listener);
        checkBoxBankTransfer.setOnCheckedChangeListener(listener);
        checkBoxCreditCard.setOnCheckedChangeListener(listener);
        checkBoxDebitCard.setOnCheckedChangeListener(listener);

        cancel.setOnClickListener(v -> dialog.dismiss());

        // Rebuilds payTypes in a fixed order from the single boxes only. If only "All" is checked,
        // or nothing at all, payTypes stays "" and every pay type is shown.
        save.setOnClickListener(v -> {

            payTypes = "";

            if (checkBoxCash.isChecked()) {
                payTypes = payTypes + "CASH";
            }
            if (checkBoxCheque.isChecked()) {
                payTypes = payTypes + "CHEQUE";
            }
            if (checkBoxBankTransfer.isChecked()) {
                payTypes = payTypes + "BANK TRANSFER";
            }
            if (checkBoxCreditCard.isChecked()) {
                payTypes = payTypes + "CREDIT CARD";
            }
            if (checkBoxDebitCard.isChecked()) {
                payTypes = payTypes + "DEBIT CARD";
            }

            // The load reads payTypes in its worker, so the new value is already in place.
            // updateFilterIcon then reflects whether any filter is active.
            new LoadTransactionsTask().execute();
            dialog.dismiss();
            updateFilterIcon();
        });

        dialog.show();
    }

    /**
     * onPreExecute runs on the UI thread, doInBackground on a worker thread, and onPostExecute
     * back on the UI thread. A task cancelled with cancel(false) may finish its worker step, but
     * AsyncTask then calls onCancelled instead of onPostExecute, so its results are never drawn.
     */
    private class LoadTransactionsTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Fresh lists and zero counters before each load, since loadTransactions and
            // addToLists only append and increment. They are made here on the worker: the
            // default executor runs one load at a time, so an older load never appends to them.
            filteredTransactions = new ArrayList<>();
            allTransactions = new ArrayList<>();
            incomeLabels = new ArrayList<>();
            incomeValues = new ArrayList<>();
            expenseLabels = new ArrayList<>();
            expenseValues = new ArrayList<>();

            // addToLists only increments these, so they must start at zero for each load.
            countIncome = 0;
            countExpense = 0;
            loadTransactions();
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Draws the list, totals and charts from the lists this load filled.
            updateViews();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // The previous load's post step would read the lists while this load fills them.
            if (loadTask != null) {
                loadTask.cancel(false);
            }
            loadTask = this;
            // The spinner replaces the list and the empty message until updateViews runs.
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            noTransactionsText.setVisibility(View.GONE);
            super.onPreExecute();
        }
    }

    /**
     * Runs inside doInBackground. For each cursor row it compares the row's month label with the
     * text of dateText and checks the pay type filter. Matching rows go into allTransactions, and
     * those whose note or category name also contains the search text, ignoring case, go into
     * filteredTransactions and the chart lists. The cursor is closed once all rows are read.
     */
    private void loadTransactions() {

        Cursor cursor;

        cursor = database.getTransactionsByAccount(ExpenseUtils.getStringPref(requireActivity(), "pref_acc_id"));

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String date = cursor.getString(cursor.getColumnIndex("Transaction_Date"));
                    // The weekday form of the date is stored in the record for display.
                    String fullDate = ExpenseUtils.formatDateWithWeekday(date, requireActivity());
                    String rowMonth = formatDate(date);
                    // The shown month is read for every row from dateText, which onClick updates
                    // before it starts a load.
                    String shownMonth = dateText.getText().toString();

                    String payType = cursor.getString(cursor.getColumnIndex("Transaction_PayType"));

                    // Keep only the selected pay types within the shown month
                    if ((payTypes.contains(payType) || payTypes.equals("")) && shownMonth.equals(rowMonth)) {

                        String transId = cursor.getString(cursor.getColumnIndex("Transaction_Id"));
                        String note = cursor.getString(cursor.getColumnIndex("Transaction_Note"));
                        String amount = cursor.getString(cursor.getColumnIndex("Transaction_Amount"));
                        String type = cursor.getString(cursor.getColumnIndex("Transaction_Type"));
                        // The record keeps the localized label, while filtering above used the raw
                        // stored key.
                        String payTypeLabel = ExpenseUtils.paymentModeToLocalized(requireActivity(), payType);
                        String catId = cursor.getString(cursor.getColumnIndex("Transaction_Cat_Id"));
                        // Each matching row costs two more database lookups, one for the category
                        // name and one for the icon name.
                        String catName = database.getCategoryName(catId);
                        String catIcon = database.getCategoryIconName(catId);
                        String day = ExpenseUtils.formatDay(date);
                        String month = ExpenseUtils.formatShortMonth(date, requireActivity());

                        TransactionRecord t = new TransactionRecord(transId, day, month, payTypeLabel, note, amount, catName, catIcon, catId, type, fullDate);
                        // Added before the search check, so the search watcher can later re-filter
                        // this month without querying again.
                        allTransactions.add(t);

                        // An empty search box matches every row, because any string contains "".
                        if (note.toLowerCase().contains(searchEditText.getText().toString().toLowerCase()) || catName.toLowerCase().contains(searchEditText.getText().toString().toLowerCase())) {
                            filteredTransactions.add(new TransactionRecord(transId, day, month, payTypeLabel, note, amount, catName, catIcon, catId, type, fullDate));
                            t = new TransactionRecord(transId, day, month, payTypeLabel, note, amount, catName, catIcon, catId, type, fullDate);
                            addToLists(t);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Both lists are reversed the same way, so they keep the same relative order. The list
        // then shows rows in the reverse of the cursor's order.
        Collections.reverse(filteredTransactions);
        Collections.reverse(allTransactions);
    }

    /**
     * Totals are summed again here as doubles from filteredTransactions, apart from the float
     * chart sums. Example: income 50 and expense 80 give a difference of -30, so the balance shows
     * "-" + currency + the formatted 30. The currency symbol comes from preferences and defaults
     * to "".
     */
    private void updateViews() {

        double in = 0;
        double ex = 0;

        String type;
        String amount;
        for (TransactionRecord t : filteredTransactions) {
            type = t.getType();
            amount = t.getAmount();

            if (type.equals("INCOME")) {
                in = in + Double.parseDouble(amount);
            } else {
                ex = ex + Double.parseDouble(amount);
            }
        }

        // A new adapter is built on each call, so the list always shows the current
        // filteredTransactions object.
        AnalyticsExpandableAdapter adapter = new AnalyticsExpandableAdapter(requireActivity(), filteredTransactions);

        listView.setAdapter(adapter);

        // The charts are redrawn from the label and value lists before the list is shown.
        updateCharts();

        progressBar.setVisibility(View.GONE);

        listView.setVisibility(View.VISIBLE);

        // With no rows the whole list is hidden, chart header included, and only the empty-month
        // message shows.
        if (filteredTransactions.size() == 0) {
            listView.setVisibility(View.GONE);
            noTransactionsText.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            noTransactionsText.setVisibility(View.GONE);
        }

        SharedPreferences mPreferences = requireActivity().getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        String currency = mPreferences.getString("pref_currency_symbol", "");

        incomeText.setText(String.valueOf(currency + ExpenseUtils.formatDecimal(in)));
        expenseText.setText(String.valueOf(currency + ExpenseUtils.formatDecimal(ex)));

        double difference = in - ex;

        balanceText.setText(String.valueOf((difference < 0 ? ("-" + currency) : (currency + "")) + ExpenseUtils.formatDecimal(Math.abs(difference))));
    }

    /**
     * Writes the filtered rows to the chosen document as a spreadsheet. onPreExecute takes the
     * month label on the UI thread, and the worker builds the report only when rows exist and the
     * uri is non-null. The result is true when there were no rows, and onPostExecute then shows
     * the no-record message.
     */
    private class ExportXlsTask extends AsyncTask<Uri, Void, Boolean> {
        ProgressDialog progressDialog;
        String dateString;

        ExportXlsTask() {
            this.dateString = "";
            // Clears any file from an earlier export, so a skipped build does not show an old
            // file.
            file = null;
        }

        protected Boolean doInBackground(Uri... params) {
            Uri uri = params[0];
            // The title passed to the builder is the month summary label plus the account name
            // from preferences in parentheses.
            if (filteredTransactions.size() > 0 && uri != null) {
                file = ExcelExporter.buildReport(requireActivity(), filteredTransactions, dateString, getString(R.string.summary_of_month) + " (" + ExpenseUtils.getStringPref(requireActivity(), "pref_acc_name") + ")", uri, fileName);
            }
            return filteredTransactions.size() == 0;
        }

        protected void onProgressUpdate(Void... unsupportedVoid) {
        }

        protected void onPostExecute(Boolean result) {
            // Dismisses the dialog only when one exists and is still showing.
            if (!(progressDialog == null || !progressDialog.isShowing())) {
                progressDialog.dismiss();
            }
            if (result) {
                ExpenseUtils.showMessageDialog(requireActivity(), getString(R.string.label_no_record_found));
            }

            if (file != null) {
                ExpenseUtils.showFileCreatedDialog(requireActivity(), file, false);
            }
        }

        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(requireActivity());
            this.progressDialog.setMessage(getString(R.string.please_wait));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            this.dateString = dateText.getText().toString();
        }
    }

    /**
     * Same flow as ExportXlsTask, except that it writes a PDF and adds an image of the chart
     * header. That image has to be taken in onPreExecute, on the UI thread.
     */
    private class ExportPdfTask extends AsyncTask<Uri, Void, Boolean> {
        ProgressDialog progressDialog;
        Image target;
        String dateString;

        ExportPdfTask() {
            this.dateString = "";
            file = null;
        }

        protected Boolean doInBackground(Uri... params) {
            Uri uri = params[0];
            if (filteredTransactions.size() > 0 && uri != null) {
                file = ExpensePdfCreator.generateReport(requireActivity(), filteredTransactions, dateString, getString(R.string.summary_of_month) + " (" + ExpenseUtils.getStringPref(requireActivity(), "pref_acc_name") + ")", target, uri, fileName);
            }
            return filteredTransactions.size() == 0;
        }

        protected void onProgressUpdate(Void... unsupportedVoid) {
        }

        protected void onPostExecute(Boolean result) {
            if (!(progressDialog == null || !progressDialog.isShowing())) {
                progressDialog.dismiss();
            }
            if (result) {
                ExpenseUtils.showMessageDialog(requireActivity(), getString(R.string.label_no_record_found));
            }

            if (file != null) {
                ExpenseUtils.showFileCreatedDialog(requireActivity(), file, true);
            }
        }

        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(requireActivity());
            this.progressDialog.setMessage(getString(R.string.please_wait));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            // The chart header is captured on the UI thread for the PDF
            if (filteredTransactions.size() > 0) {
                // With no rows, target stays null, but the worker then skips the builder anyway.
                this.target = ExpenseUtils.captureLayout(headerLayout);
            }
            this.dateString = dateText.getText().toString();
        }
    }

    /**
     * Only request code 12 with RESULT_OK and a non-null data uri starts an export. isPDF still
     * holds the value set by the menu item that opened the picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode == Activity.RESULT_OK && requestCode == 12) {
            Uri uri = null;
            if (resultData != null) {
                uri = resultData.getData();
            }
            if (uri != null) {
                if (isPDF) {
                    new ExportPdfTask().execute(uri);
                } else {
                    new ExportXlsTask().execute(uri);
                }
            }
        }
    }


    /**
     * Opens the system create-document picker. The generated name is stored in fileName and
     * offered as the title in one step, so the builder later gets the same name the picker
     * suggested.
     */
    public void exportReport() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(isPDF ? "application/pdf" : "application/excel");
        intent.putExtra(Intent.EXTRA_TITLE, fileName = getExportFileName());
        // The chosen document is handled in onActivityResult with request code 12
        startActivityForResult(intent, 12);
    }

    /**
     * Clears both graphs, sorts the slices, sets the count texts, and adds one slice per label,
     * colored by the category color for its icon name. An empty side gets one grey slice of value
     * 100, and its count text is replaced by the no-transactions message.
     */
    private void updateCharts() {
        pieGraphIncome.removeSlices();
        pieGraphExpense.removeSlices();

        sortSlices();

        PieSlice slice;

        incomeCount.setText(String.valueOf(countIncome + " " + getString(R.string.income_transactions_found)));

        expenseCount.setText(String.valueOf(countExpense + " " + getString(R.string.expense_transactions_found)));

        // The loops below add nothing for an empty list, so this grey slice is the only one on
        // that graph.
        if (incomeLabels.size() == 0) {
            slice = new PieSlice();
            slice.setColor(androidx.core.content.ContextCompat.getColor(requireActivity(), R.color.backgroundColorGrey));
            slice.setValue(100);
            pieGraphIncome.addSlice(slice);
            incomeCount.setText(getString(R.string.no_income_transactions_found));
        }

        if (expenseLabels.size() == 0) {
            slice = new PieSlice();
            slice.setColor(androidx.core.content.ContextCompat.getColor(requireActivity(), R.color.backgroundColorGrey));
            slice.setValue(100);
            pieGraphExpense.addSlice(slice);
            expenseCount.setText(getString(R.string.no_expense_transactions_found));
        }

        for (int i = 0; i < incomeLabels.size(); i++) {
            slice = new PieSlice();
            slice.setColor(Color.parseColor(ExpenseUtils.getCategoryColor(incomeLabels.get(i))));
            slice.setValue(incomeValues.get(i));
            pieGraphIncome.addSlice(slice);
        }

        for (int i = 0; i < expenseLabels.size(); i++) {
            slice = new PieSlice();
            slice.setColor(Color.parseColor(ExpenseUtils.getCategoryColor(expenseLabels.get(i))));
            slice.setValue(expenseValues.get(i));
            pieGraphExpense.addSlice(slice);
        }

    }

    // Sorts the chart values ascending and keeps each label next to its value
    private void sortSlices() {
        // Works on copies: the values are sorted, then each sorted value is located in the
        // remaining unsorted values, and the label at that same index is taken from the remaining
        // label copy.
        ArrayList<String> incomeLabelsDup = new ArrayList<>(incomeLabels);
        ArrayList<Float> incomeValuesDup = new ArrayList<>(incomeValues);
        ArrayList<String> expenseLabelsDup = new ArrayList<>(expenseLabels);
        ArrayList<Float> expenseValuesDup = new ArrayList<>(expenseValues);

        Collections.sort(incomeValuesDup);
        Collections.sort(expenseValuesDup);

        incomeLabels = new ArrayList<>();
        expenseLabels = new ArrayList<>();

        // Example: labels [a, b, c] with values [30, 10, 20] sort to [10, 20, 30]. 10 is at index
        // 1, giving b and leaving [30, 20] and [a, c]; 20 is then at index 1, giving c; 30 gives
        // a. The result is [b, c, a]. Removing each matched entry pairs equal values with
        // different labels.
        for (float f : incomeValuesDup) {
            int index = incomeValues.indexOf(f);
            incomeValues.remove(index);
            incomeLabels.add(incomeLabelsDup.get(index));
            incomeLabelsDup.remove(index);
        }

        for (float f : expenseValuesDup) {
            int index = expenseValues.indexOf(f);
            expenseValues.remove(index);
            expenseLabels.add(expenseLabelsDup.get(index));
            expenseLabelsDup.remove(index);
        }

        // The removals have emptied the original value lists, so they are replaced with the sorted
        // copies.
        incomeValues = new ArrayList<>(incomeValuesDup);
        expenseValues = new ArrayList<>(expenseValuesDup);
    }

    /**
     * The filter button is drawn highlighted whenever any pay type filter is stored, and plain
     * when payTypes is empty.
     */
    private void updateFilterIcon() {
        if (!payTypes.equals("")) {
            filterButton.setColorFilter(androidx.core.content.ContextCompat.getColor(requireActivity(), R.color.colorWhite));
            filterButton.setBackgroundResource(R.drawable.button_background_filter_dark);
        } else {
            filterButton.setColorFilter(androidx.core.content.ContextCompat.getColor(requireActivity(), R.color.textColorGrey));
            filterButton.setBackgroundResource(R.drawable.button_background_filter);
        }
    }

    /**
     * The ad view is made visible only once an ad has actually loaded.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                //Ad loaded
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Adds the PDF and spreadsheet export actions; setHasOptionsMenu in onCreateView makes this
     * get called.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_analytics, menu);
    }

    /**
     * Builds the view but starts no load; the first load comes from onResume. dateText is set to
     * the current month label here, so that load already has a month to match.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container no view is built, and none of the fields below are set.
        if (container == null) {
            return null;
        }

        setHasOptionsMenu(true);

        View fragmentView = inflater.inflate(R.layout.analytics_fragment_daily, container, false);

        database = new DatabaseHelper(requireActivity());

        noTransactionsText = fragmentView.findViewById(R.id.textViewNoTransactionsFound);
        noTransactionsText.setText(getString(R.string.label_no_transactions_found_in_this_month));
        progressBar = fragmentView.findViewById(R.id.progressBar1);
        listView = fragmentView.findViewById(R.id.expandableListView1);

        // Needs listView to be found first, since the header is added to it.
        addChartHeader();

        dateText = fragmentView.findViewById(R.id.textViewDateText);
        incomeText = fragmentView.findViewById(R.id.textViewIncomeAmount);
        expenseText = fragmentView.findViewById(R.id.textViewExpenseAmount);
        balanceText = fragmentView.findViewById(R.id.textViewBalanceAmount);

        ImageView next = fragmentView.findViewById(R.id.imageViewNext);
        ImageView previous = fragmentView.findViewById(R.id.imageViewPrevious);

        next.setOnClickListener(this);
        previous.setOnClickListener(this);

        next.setColorFilter(androidx.core.content.ContextCompat.getColor(requireActivity(), R.color.textColorSemiDark));
        previous.setColorFilter(androidx.core.content.ContextCompat.getColor(requireActivity(), R.color.textColorSemiDark));

        SimpleDateFormat sdformat = ExpenseUtils.getMonthNameYearFormat(requireActivity());

        Calendar c = Calendar.getInstance();

        // The current month in the same format that incrementDate and formatDate use, so the
        // string comparisons match.
        String currentDate = sdformat.format(c.getTime());

        dateText.setText(currentDate);

        searchEditText = fragmentView.findViewById(R.id.editTextSearch);

        searchEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence cs, int start, int before, int count) {

                // The new text is matched directly here; a load started below reads searchEditText
                // itself.
                String text = cs.toString();

                // While a load runs, its worker fills these lists; a new load applies the text.
                if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    new LoadTransactionsTask().execute();
                    return;
                }

                filteredTransactions = new ArrayList<>();

                incomeLabels = new ArrayList<>();
                incomeValues = new ArrayList<>();
                expenseLabels = new ArrayList<>();
                expenseValues = new ArrayList<>();

                countIncome = 0;
                countExpense = 0;

                // Typing re-filters the month's rows already held in allTransactions, without
                // querying the database again. Here matching is on getNote() and getCategoryName(),
                // and the chart lists and counters are rebuilt from scratch, because addToLists
                // only ever adds.
                for (TransactionRecord record : allTransactions) {
                    if (record.getNote().toLowerCase().contains(text.toLowerCase()) || record.getCategoryName().toLowerCase().contains(text.toLowerCase())) {
                        filteredTransactions.add(record);
                        addToLists(record);
                    }
                }

                // Runs on the UI thread straight away, because no database work is needed.
                updateViews();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        filterButton = fragmentView.findViewById(R.id.imageViewFilter);
        filterButton.setOnClickListener(this);
        updateFilterIcon();

        // Ads are requested only with a network connection and when the pro purchase preference is
        // empty.
        if (ExpenseUtils.isNetworkAvailable(requireActivity())) {
            if (ExpenseUtils.getStringPref(requireActivity(), "pref_pro_app_purchased").equals("")) {
                mAdView = fragmentView.findViewById(R.id.adView);
                loadAd();
            }
        }

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroyView();
    }

    /**
     * Only logs when the fragment becomes visible; loading is driven by onResume.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            Log.d("Fragment Visible", "True");
        }
    }

    /**
     * The arrows move the month label by one and then reload, because loadTransactions selects
     * rows by comparing against that label.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.imageViewNext) {
            dateText.setText(incrementDate(dateText.getText().toString(), 1));
            new LoadTransactionsTask().execute();
        } else if (v.getId() == R.id.imageViewPrevious) {
            dateText.setText(incrementDate(dateText.getText().toString(), -1));
            new LoadTransactionsTask().execute();
        } else if (v.getId() == R.id.imageViewFilter) {
            showFilterDialog();
        }
    }

    /**
     * isPDF is set before exportReport, because both the MIME type and the file extension read it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_pdf:
                isPDF = true;
                exportReport();
                return true;
            case R.id.action_xls:
                isPDF = false;
                exportReport();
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
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * Every resume starts a fresh load, including the first one after onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        new LoadTransactionsTask().execute();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

}
