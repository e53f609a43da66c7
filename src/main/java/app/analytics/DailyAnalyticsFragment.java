/*
 * Shows one day's income and expense transactions for the account saved under "pref_acc_id", with
 * income, expense and balance totals, two pie charts by category, and export of the shown rows to
 * PDF or XLS. The text of the date label drives every load: next, previous and the date picker
 * rewrite it, then a LoadTransactionsTask clears the shared lists on a worker, fills them through
 * loadTransactions and calls updateSummary on the UI thread to draw the list, totals and charts.
 * allTransactions keeps the day's rows that pass the pay-type filter. displayedTransactions and
 * the category totals also need to match the search text, so typing can refilter from
 * allTransactions without reading the database. Export first asks the system create-document
 * screen for a target, then onActivityResult hands the chosen URI to the PDF or XLS task, which
 * writes displayedTransactions.
 */
package app.analytics;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.itextpdf.text.Image;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExcelExporter;
import com.ixlevik.expensemanager.utils.ExpensePdfCreator;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import app.adapter.AnalyticsExpandableAdapter;
import app.model.TransactionRecord;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * The fragment is its own click listener for the filter button, the next and previous arrows and
 * the date label, and onClick routes each click by view id.
 */
public class DailyAnalyticsFragment extends Fragment implements DateFormats, View.OnClickListener {
    private TextView dateText;
    private TextView incomeText;
    private TextView expenseText;
    private TextView balanceText;
    private EditText searchEdit;
    private ImageView filterButton;
    private TextView emptyText;
    private ProgressBar progressBar;
    private ExpandableListView listView;

    private LinearLayout headerLayout;
    /**
     * Rows shown in the list after the pay-type, date and search filters. Totals, charts and both
     * exports read this list.
     */
    private ArrayList<TransactionRecord> displayedTransactions = new ArrayList<>();
    /**
     * The day's rows after the pay-type and date filters only. The search watcher refilters from
     * this list without going back to the database.
     */
    private ArrayList<TransactionRecord> allTransactions = new ArrayList<>();
    private PieGraph incomePieGraph;
    private PieGraph expensePieGraph;
    private TextView incomeCountText;
    private TextView expenseCountText;
    private AdView adView;
    private DatabaseHelper dbHelper;
    /**
     * Set by startExport and passed on by both export tasks, so the written report uses the name
     * that was suggested to the user.
     */
    private String exportFileName = "";
    /**
     * Chosen in onOptionsItemSelected before startExport runs. It sets the MIME type, the file
     * suffix and which export task onActivityResult starts.
     */
    private boolean exportPdf = false;
    /**
     * Checked pay-type names joined with no separator, for example "CASHCREDIT CARD". An empty
     * string means no pay-type filter. The string is matched with contains.
     */
    private String selectedPayTypes = "";
    /**
     * Income category keys (record icons) and their summed amounts, kept as parallel lists.
     * accumulateTransaction fills them and sortCategories reorders them together.
     */
    private ArrayList<String> incomeCategories = new ArrayList<>();
    private ArrayList<Float> incomeAmounts = new ArrayList<>();
    private ArrayList<String> expenseCategories = new ArrayList<>();
    private ArrayList<Float> expenseAmounts = new ArrayList<>();
    /**
     * Counts of income and expense records that passed every filter. They are reset before each
     * load and each search refilter.
     */
    private int incomeCount = 0;
    private int expenseCount = 0;
    /**
     * The latest load; a newer load or onPause cancels it, so its post step never runs late.
     */
    private LoadTransactionsTask loadTask;

    /**
     * Parses the shown date with the app's full date format, moves it by deltaDays and formats it
     * back. Calendar.add carries into the month and year, so one day after 31 December gives 1
     * January of the next year.
     */
    private String shiftDate(String dateStr, int deltaDays) {
        try {
            Date date = ExpenseUtils.getFullDateFormat(requireActivity()).parse(dateStr);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DATE, deltaDays);
            Date newDate = calendar.getTime();
            return ExpenseUtils.getFullDateFormat(requireActivity()).format(newDate);
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable date text gives an empty string, and onClick writes that into the
            // date label.
            return "";
        }
    }

    /**
     * Must run after listView is assigned, because the header is inflated against it and added to
     * it. The header holds the two pie charts and their count labels.
     */
    private void initHeaderView() {
        ViewGroup header = (ViewGroup) requireActivity().getLayoutInflater().inflate(R.layout.analytics_fragment_header_view_chart_view, listView, false);
        // The header is added as not selectable, so taps on the charts are not treated as list
        // items.
        listView.addHeaderView(header, null, false);
        headerLayout = header.findViewById(R.id.layHeaderMain);
        incomePieGraph = header.findViewById(R.id.pieGraphIncome);
        expensePieGraph = header.findViewById(R.id.pieGraphExpense);
        // The ring thickness is given as 15 density-independent units and turned into pixels, so a
        // screen density of 2.0 gives 30 pixels.
        float density = getResources().getDisplayMetrics().density;
        incomePieGraph.setThickness((int) (15 * density));
        expensePieGraph.setThickness((int) (density * 15));

        incomeCountText = header.findViewById(R.id.textViewIncomeTransactions);
        expenseCountText = header.findViewById(R.id.textViewExpenseTransactions);
    }

    /**
     * Keeps categories and amounts as parallel lists: index i of a category list always pairs with
     * index i of its amount list. getType() equal to "INCOME" routes the record to the income
     * side and anything else to the expense side. getIcon() is the grouping key and getAmount() is
     * parsed as a float. A non-numeric getAmount() throws NumberFormatException.
     */
    private void accumulateTransaction(TransactionRecord transactionRecord) {
        ArrayList<String> categories;
        ArrayList<Float> amounts;
        if (transactionRecord.getType().equals("INCOME")) {
            incomeCount++;
            categories = incomeCategories;
            amounts = incomeAmounts;
        } else {
            expenseCount++;
            categories = expenseCategories;
            amounts = expenseAmounts;
        }

        // Two records that share an icon, with amounts "10" and "5.5", end up as one entry holding
        // 15.5. A new icon is appended to both lists at the same index.
        if (categories.contains(transactionRecord.getIcon())) {
            int index = categories.indexOf(transactionRecord.getIcon());
            float total = amounts.get(index);
            float amount = Float.parseFloat(transactionRecord.getAmount());
            amounts.set(index, total + amount);
        } else {
            categories.add(transactionRecord.getIcon());
            amounts.add(Float.parseFloat(transactionRecord.getAmount()));
        }
    }

    /**
     * Gives the day of month of the shown date for the date picker, or 0 when the text does not
     * parse.
     */
    private int getDayOfMonth(String dateStr) {
        Date date = new Date();
        try {
            date = ExpenseUtils.getFullDateFormat(requireActivity()).parse(dateStr);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar.get(Calendar.DAY_OF_MONTH);
        } catch (ParseException e) {
            e.printStackTrace();
            System.out.println(date);
            return 0;
        }
    }

    /**
     * The app name has spaces replaced by underscores and is followed by a timestamp down to
     * milliseconds, so repeated exports get distinct suggested names. The suffix follows exportPdf.
     */
    private String buildExportFileName() {
        // Day, month, year, hours, minutes, seconds and milliseconds make 17 digits.
        // Locale.ENGLISH fixes the formatting locale whatever the device setting is.
        String format = new SimpleDateFormat("ddMMyyyyHHmmssSSS", Locale.ENGLISH).format(new Date());
        return getString(R.string.app_name).replace(" ", "_") + "_" + format + (this.exportPdf ? ".pdf" : ".xls");
    }

    /**
     * Calendar.MONTH is zero-based, so March gives 2. That is the form DatePickerDialog takes. A
     * parse failure gives 0.
     */
    private int getMonth(String dateStr) {
        Date date = new Date();
        try {
            date = ExpenseUtils.getFullDateFormat(requireActivity()).parse(dateStr);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar.get(Calendar.MONTH);
        } catch (ParseException e) {
            e.printStackTrace();
            System.out.println(date);
            return 0;
        }
    }

    /**
     * Gives the four-digit year of the shown date for the date picker, or 0 when the text does not
     * parse.
     */
    private int getYear(String dateStr) {
        Date date = new Date();
        try {
            date = ExpenseUtils.getFullDateFormat(requireActivity()).parse(dateStr);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar.get(Calendar.YEAR);
        } catch (ParseException e) {
            e.printStackTrace();
            System.out.println(date);
            return 0;
        }
    }

    /**
     * Builds a dialog that shows the current pay-type selection and saves a new one into
     * selectedPayTypes. The header and button colours come from the "pref_selected_app_color"
     * preference, with the primary colour as the default.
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
        int appColor = ExpenseUtils.getIntPref(requireActivity(), "pref_selected_app_color", ContextCompat.getColor(requireActivity(), R.color.colorPrimary));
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
        // "All" stays checked only when none of the five pay-type names is found in the saved
        // string. The listeners are attached after this, so restoring the state does not trigger
        // them.
        checkBoxAll.setChecked(true);
        if (selectedPayTypes.contains("CASH")) {
            checkBoxAll.setChecked(false);
            checkBoxCash.setChecked(true);
        }
        if (selectedPayTypes.contains("CHEQUE")) {
            checkBoxAll.setChecked(false);
            checkBoxCheque.setChecked(true);
        }
        if (selectedPayTypes.contains("BANK TRANSFER")) {
            checkBoxAll.setChecked(false);
            checkBoxBankTransfer.setChecked(true);
        }
        if (selectedPayTypes.contains("CREDIT CARD")) {
            checkBoxAll.setChecked(false);
            checkBoxCreditCard.setChecked(true);
        }
        if (selectedPayTypes.contains("DEBIT CARD")) {
            checkBoxAll.setChecked(false);
            checkBoxDebitCard.setChecked(true);
        }
        // Checking "All" clears every specific pay type. Unchecking it changes nothing else.
        checkBoxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkBoxCash.setChecked(false);
                    checkBoxCheque.setChecked(false);
                    checkBoxBankTransfer.setChecked(false);
                    checkBoxCreditCard.setChecked(false);
                    checkBoxDebitCard.setChecked(false);
                }
            }
        });
        // Checking any specific pay type clears "All". The next four listeners do the same for
        // their boxes.
        checkBoxCash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkBoxAll.setChecked(false);
                }
            }
        });
        checkBoxCheque.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkBoxAll.setChecked(false);
                }
            }
        });
        checkBoxBankTransfer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkBoxAll.setChecked(false);
                }
            }
        });
        checkBoxCreditCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkBoxAll.setChecked(false);
                }
            }
        });
        checkBoxDebitCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkBoxAll.setChecked(false);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Saving rebuilds the filter string from the specific boxes only. With none checked, or
        // only "All" checked, the string is empty and every pay type passes.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared first, because the names below are appended.
                DailyAnalyticsFragment.this.selectedPayTypes = "";
                if (checkBoxCash.isChecked()) {
                    DailyAnalyticsFragment.this.selectedPayTypes += "CASH";
                }
                if (checkBoxCheque.isChecked()) {
                    DailyAnalyticsFragment.this.selectedPayTypes += "CHEQUE";
                }
                if (checkBoxBankTransfer.isChecked()) {
                    DailyAnalyticsFragment.this.selectedPayTypes += "BANK TRANSFER";
                }
                if (checkBoxCreditCard.isChecked()) {
                    DailyAnalyticsFragment.this.selectedPayTypes += "CREDIT CARD";
                }
                if (checkBoxDebitCard.isChecked()) {
                    DailyAnalyticsFragment.this.selectedPayTypes += "DEBIT CARD";
                }
                // The list reloads from the database with the new filter, and the filter icon
                // changes to show whether a filter is active. Cancel leaves selectedPayTypes as it
                // was.
                new LoadTransactionsTask().execute();
                dialog.dismiss();
                DailyAnalyticsFragment.this.updateFilterIcon();
            }
        });
        dialog.show();
    }

    /**
     * Walks every transaction row of the saved account and keeps those whose date, formatted with
     * its weekday, equals the text shown in the date label. Rows go only into the lists that
     * doInBackground has just replaced. A null cursor leaves them empty.
     */
    private void loadTransactions() {
        Cursor cursor = this.dbHelper.getTransactionsByAccount(ExpenseUtils.getStringPref(requireActivity(), "pref_acc_id"));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (true) {
                    String date = cursor.getString(cursor.getColumnIndex("Transaction_Date"));
                    String fullDate = ExpenseUtils.formatDateWithWeekday(date, requireActivity());
                    String shownDate = this.dateText.getText().toString();
                    String payType = cursor.getString(cursor.getColumnIndex("Transaction_PayType"));
                    // An empty filter string passes every row. Otherwise the row's pay type must
                    // appear somewhere in the joined string.
                    if (this.selectedPayTypes.contains(payType) || this.selectedPayTypes.equals("")) {
                        if (shownDate.equals(fullDate)) {
                            String transId = cursor.getString(cursor.getColumnIndex("Transaction_Id"));
                            String note = cursor.getString(cursor.getColumnIndex("Transaction_Note"));
                            String amount = cursor.getString(cursor.getColumnIndex("Transaction_Amount"));
                            String type = cursor.getString(cursor.getColumnIndex("Transaction_Type"));
                            String payTypeLabel = ExpenseUtils.paymentModeToLocalized(requireActivity(), payType);
                            String catId = cursor.getString(cursor.getColumnIndex("Transaction_Cat_Id"));
                            String categoryName = this.dbHelper.getCategoryName(catId);
                            String categoryIconName = this.dbHelper.getCategoryIconName(catId);
                            String day = ExpenseUtils.formatDay(date);
                            String month = ExpenseUtils.formatShortMonth(date, requireActivity());
                            // Every row for the shown day goes into allTransactions, whatever the
                            // search text, so a later search can refilter it without the database.
                            this.allTransactions.add(new TransactionRecord(transId, day, month, payTypeLabel, note, amount, categoryName, categoryIconName, catId, type, fullDate));
                            // The search is case-insensitive against the note or the category
                            // name. An empty search matches every row, because every string
                            // contains "". Separate record objects go to the displayed list and to
                            // the totals.
                            if (note.toLowerCase().contains(this.searchEdit.getText().toString().toLowerCase()) || categoryName.toLowerCase().contains(this.searchEdit.getText().toString().toLowerCase())) {
                                this.displayedTransactions.add(new TransactionRecord(transId, day, month, payTypeLabel, note, amount, categoryName, categoryIconName, catId, type, fullDate));
                                accumulateTransaction(new TransactionRecord(transId, day, month, payTypeLabel, note, amount, categoryName, categoryIconName, catId, type, fullDate));
                            }
                        }
                    }
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
            cursor.close();
        }
        // Both lists end up in the reverse of the cursor's row order.
        Collections.reverse(this.displayedTransactions);
        Collections.reverse(this.allTransactions);
    }

    /**
     * Opens a date picker set to the shown date. Picking a date rewrites the label in the full
     * date format and starts a reload.
     */
    private void showDatePicker() {
        new DatePickerDialog(requireActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                // monthOfYear from the picker is zero-based, as Calendar.set expects. The time of
                // day stays at the current time, and only the formatted date is kept.
                calendar.set(year, monthOfYear, dayOfMonth);
                DailyAnalyticsFragment.this.dateText.setText(ExpenseUtils.getFullDateFormat(DailyAnalyticsFragment.this.requireActivity()).format(calendar.getTime()));
                new LoadTransactionsTask().execute();
            }
        }, getYear(this.dateText.getText().toString()), getMonth(this.dateText.getText().toString()), getDayOfMonth(this.dateText.getText().toString())).show();
    }

    /**
     * Adds up the displayed rows as doubles: type "INCOME" adds to income and any other type adds
     * to expense. It then rebuilds the list adapter and the charts and updates the total labels.
     * It runs on the UI thread after a load or a search refilter.
     */
    private void updateSummary() {
        double income = 0.0d;
        double expense = 0.0d;
        for (TransactionRecord record : this.displayedTransactions) {
            String type = record.getType();
            String amount = record.getAmount();
            if (type.equals("INCOME")) {
                income += Double.parseDouble(amount);
            } else {
                expense += Double.parseDouble(amount);
            }
        }

        AnalyticsExpandableAdapter analyticsExpandableAdapter = new AnalyticsExpandableAdapter(requireActivity(), this.displayedTransactions);
        this.listView.setAdapter(analyticsExpandableAdapter);
        updateCharts();
        this.progressBar.setVisibility(View.GONE);
        this.listView.setVisibility(View.VISIBLE);
        // An empty day hides the list and shows the empty-day message in its place.
        if (this.displayedTransactions.size() == 0) {
            this.listView.setVisibility(View.GONE);
            this.emptyText.setVisibility(View.VISIBLE);
        } else {
            this.listView.setVisibility(View.VISIBLE);
            this.emptyText.setVisibility(View.GONE);
        }
        // The currency symbol comes from the "sharedpreferences" file and is empty when none is
        // saved.
        String symbol = requireActivity().getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE).getString("pref_currency_symbol", "");
        this.incomeText.setText(symbol + ExpenseUtils.formatDecimal(income));
        this.expenseText.setText(symbol + ExpenseUtils.formatDecimal(expense));
        double balance = income - expense;
        // The sign goes before the symbol. With income 50 and expense 80 the balance is -30, shown
        // as "-", the symbol, then 30 formatted.
        this.balanceText.setText((balance < 0.0d ? "-" : "") + symbol + ExpenseUtils.formatDecimal(Math.abs(balance)));
    }

    /**
     * An active pay-type filter shows the icon in white on the dark background. An empty filter
     * shows it in grey on the plain background.
     */
    private void updateFilterIcon() {
        if (!this.selectedPayTypes.equals("")) {
            this.filterButton.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorWhite));
            this.filterButton.setBackgroundResource(R.drawable.button_background_filter_dark);
            return;
        }
        this.filterButton.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.textColorGrey));
        this.filterButton.setBackgroundResource(R.drawable.button_background_filter);
    }

    /**
     * Redraws both pie charts from the category lists, whose slices follow ascending amounts after
     * sortCategories. The count labels are set first and then replaced by the "none found" text
     * when a side has no categories.
     */
    private void updateCharts() {
        this.incomePieGraph.removeSlices();
        this.expensePieGraph.removeSlices();
        sortCategories();
        this.incomeCountText.setText(this.incomeCount + " " + getString(R.string.income_transactions_found));
        this.expenseCountText.setText(this.expenseCount + " " + getString(R.string.expense_transactions_found));
        // A side with no categories still draws a full grey ring as a single slice of value 100.
        if (this.incomeCategories.size() == 0) {
            PieSlice slice = new PieSlice();
            slice.setColor(ContextCompat.getColor(requireActivity(), R.color.backgroundColorGrey));
            slice.setValue(100.0f);
            this.incomePieGraph.addSlice(slice);
            this.incomeCountText.setText(getString(R.string.no_income_transactions_found));
        }
        if (this.expenseCategories.size() == 0) {
            PieSlice slice = new PieSlice();
            slice.setColor(ContextCompat.getColor(requireActivity(), R.color.backgroundColorGrey));
            slice.setValue(100.0f);
            this.expensePieGraph.addSlice(slice);
            this.expenseCountText.setText(getString(R.string.no_expense_transactions_found));
        }
        // Each slice's colour comes from the category key through getCategoryColor and
        // Color.parseColor, and its size is the summed amount at the same index.
        for (int i = 0; i < this.incomeCategories.size(); i++) {
            PieSlice slice = new PieSlice();
            slice.setColor(Color.parseColor(ExpenseUtils.getCategoryColor(this.incomeCategories.get(i))));
            slice.setValue(this.incomeAmounts.get(i));
            this.incomePieGraph.addSlice(slice);
        }
        for (int i = 0; i < this.expenseCategories.size(); i++) {
            PieSlice slice = new PieSlice();
            slice.setColor(Color.parseColor(ExpenseUtils.getCategoryColor(this.expenseCategories.get(i))));
            slice.setValue(this.expenseAmounts.get(i));
            this.expensePieGraph.addSlice(slice);
        }
    }

    // Reorders the category lists so they follow their amounts in ascending order
    private void sortCategories() {
        // Copies are taken so the working lists can be emptied while the sorted amounts are
        // matched back to their categories.
        ArrayList<String> oldIncomeCategories = new ArrayList<>(incomeCategories);
        ArrayList<Float> sortedIncomeAmounts = new ArrayList<>(incomeAmounts);
        ArrayList<String> oldExpenseCategories = new ArrayList<>(expenseCategories);
        ArrayList<Float> sortedExpenseAmounts = new ArrayList<>(expenseAmounts);
        Collections.sort(sortedIncomeAmounts);
        Collections.sort(sortedExpenseAmounts);
        incomeCategories = new ArrayList<>();
        expenseCategories = new ArrayList<>();
        // The first match of each sorted amount is found in the shrinking amount list, and the
        // category at that index is taken from the copy, which shrinks in step, so equal amounts
        // keep their own categories. For amounts [30, 10, 30] with categories [A, B, C], the
        // result is [B, A, C] with amounts [10, 30, 30].
        Iterator<Float> iterator = sortedIncomeAmounts.iterator();
        while (iterator.hasNext()) {
            int index = incomeAmounts.indexOf(iterator.next());
            incomeAmounts.remove(index);
            incomeCategories.add(oldIncomeCategories.get(index));
            oldIncomeCategories.remove(index);
        }
        Iterator<Float> iterator2 = sortedExpenseAmounts.iterator();
        while (iterator2.hasNext()) {
            int index = expenseAmounts.indexOf(iterator2.next());
            expenseAmounts.remove(index);
            expenseCategories.add(oldExpenseCategories.get(index));
            oldExpenseCategories.remove(index);
        }
        // The original amount lists have been emptied by the loops above, so they are replaced
        // with the sorted amounts.
        incomeAmounts = new ArrayList<>(sortedIncomeAmounts);
        expenseAmounts = new ArrayList<>(sortedExpenseAmounts);
    }

    /**
     * The ad view stays in its layout state until an ad loads, and is then made visible.
     */
    private void loadAd() {
        this.adView.loadAd(new AdRequest.Builder().build());
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                DailyAnalyticsFragment.this.adView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The result carries the URI of the document the user created, and exportPdf picks which
        // writer fills it.
        if (resultCode == Activity.RESULT_OK && requestCode == 12 && intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                if (this.exportPdf) {
                    new ExportPdfTask().execute(uri);
                } else {
                    new ExportXlsTask().execute(uri);
                }
            }
        }
    }

    /**
     * Opens the system screen for creating a document with a suggested name. Request code 12 ties
     * the result back to onActivityResult. exportPdf must already be set, because it picks the
     * MIME type and the suffix.
     */
    public void startExport() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(this.exportPdf ? "application/pdf" : "application/excel");
        this.exportFileName = buildExportFileName();
        intent.putExtra(Intent.EXTRA_TITLE, this.exportFileName);
        startActivityForResult(intent, 12);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_analytics, menu);
    }

    /**
     * Returns no view when there is no container. Otherwise it wires the views, sets the date
     * label to today and attaches the search watcher. No load starts here, because onResume starts
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.analytics_fragment_daily, container, false);
        this.dbHelper = new DatabaseHelper(getContext());
        this.emptyText = view.findViewById(R.id.textViewNoTransactionsFound);
        this.emptyText.setText(getString(R.string.label_no_transactions_found_in_this_day));
        this.progressBar = view.findViewById(R.id.progressBar1);
        this.listView = view.findViewById(R.id.expandableListView1);
        // Called only after listView is assigned, because initHeaderView adds its header to that
        // list.
        initHeaderView();
        this.dateText = view.findViewById(R.id.textViewDateText);
        this.dateText.setOnClickListener(this);
        this.incomeText = view.findViewById(R.id.textViewIncomeAmount);
        this.expenseText = view.findViewById(R.id.textViewExpenseAmount);
        this.balanceText = view.findViewById(R.id.textViewBalanceAmount);
        ImageView next = view.findViewById(R.id.imageViewNext);
        ImageView previous = view.findViewById(R.id.imageViewPrevious);
        next.setOnClickListener(this);
        previous.setOnClickListener(this);
        next.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.textColorSemiDark));
        previous.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.textColorSemiDark));
        this.dateText.setText(ExpenseUtils.getFullDateFormat(requireActivity()).format(Calendar.getInstance().getTime()));
        this.searchEdit = view.findViewById(R.id.editTextSearch);
        this.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                // While a load runs, its worker fills these lists; a new load applies the text.
                if (DailyAnalyticsFragment.this.loadTask != null && DailyAnalyticsFragment.this.loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    new LoadTransactionsTask().execute();
                    return;
                }
                // When no load is running, the lists and counters are rebuilt from allTransactions
                // with the new text. allTransactions itself is not changed.
                DailyAnalyticsFragment.this.displayedTransactions = new ArrayList<>();
                DailyAnalyticsFragment.this.incomeCategories = new ArrayList<>();
                DailyAnalyticsFragment.this.incomeAmounts = new ArrayList<>();
                DailyAnalyticsFragment.this.expenseCategories = new ArrayList<>();
                DailyAnalyticsFragment.this.expenseAmounts = new ArrayList<>();
                DailyAnalyticsFragment.this.incomeCount = 0;
                DailyAnalyticsFragment.this.expenseCount = 0;
                Iterator<TransactionRecord> it = DailyAnalyticsFragment.this.allTransactions.iterator();
                while (it.hasNext()) {
                    TransactionRecord transactionRecord = it.next();
                    if (transactionRecord.getNote().toLowerCase().contains(text.toLowerCase()) || transactionRecord.getCategoryName().toLowerCase().contains(text.toLowerCase())) {
                        DailyAnalyticsFragment.this.displayedTransactions.add(transactionRecord);
                        DailyAnalyticsFragment.this.accumulateTransaction(transactionRecord);
                    }
                }
                DailyAnalyticsFragment.this.updateSummary();
            }
        });
        this.filterButton = view.findViewById(R.id.imageViewFilter);
        this.filterButton.setOnClickListener(this);
        updateFilterIcon();
        // The ad view is assigned and loaded only when a network is available and the
        // "pref_pro_app_purchased" preference is empty. Otherwise adView stays null, and onPause,
        // onResume and onDestroy skip it.
        if (ExpenseUtils.isNetworkAvailable(requireActivity()) && ExpenseUtils.getStringPref(requireActivity(), "pref_pro_app_purchased").equals("")) {
            this.adView = view.findViewById(R.id.adView);
            loadAd();
        }
        return view;
    }

    /**
     * Releases the ad view when one was set up.
     */
    @Override
    public void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Only logs when the fragment becomes visible to the user. Loading is started from onResume.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Log.d("Fragment Visible", "True");
        }
    }

    /**
     * Each arrow moves the shown date by one day and reloads. A tap on the date label opens the
     * picker, and the filter button opens the filter dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageViewFilter:
                showFilterDialog();
                return;
            case R.id.imageViewNext:
                this.dateText.setText(shiftDate(this.dateText.getText().toString(), 1));
                new LoadTransactionsTask().execute();
                return;
            case R.id.imageViewPrevious:
                this.dateText.setText(shiftDate(this.dateText.getText().toString(), -1));
                new LoadTransactionsTask().execute();
                return;
            case R.id.textViewDateText:
                showDatePicker();
                return;
            default:
                return;
        }
    }

    /**
     * The PDF and XLS menu items set the export format and start the export. Every other item goes
     * to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_pdf) {
            this.exportPdf = true;
        } else if (itemId == R.id.action_xls) {
            this.exportPdf = false;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        startExport();
        return true;
    }

    @Override
    public void onPause() {
        // onResume loads again, so a load still running is dropped before the fragment can go.
        if (this.loadTask != null) {
            this.loadTask.cancel(false);
        }
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    /**
     * Each resume reloads the shown day, so changes made elsewhere appear when the fragment comes
     * back.
     */
    @Override
    public void onResume() {
        super.onResume();
        new LoadTransactionsTask().execute();
        if (this.adView != null) {
            this.adView.resume();
        }
    }

    /**
     * Writes the displayed rows, a summary title with the account name from "pref_acc_name", and a
     * picture of the chart header to the chosen URI as a PDF. The Boolean result means "no
     * records", not success.
     */
    private class ExportPdfTask extends AsyncTask<Uri, Void, Boolean> {

        ProgressDialog progressDialog;
        Image headerSnapshot;
        File exportFile;
        String selectedDate;


        private ExportPdfTask() {
            headerSnapshot = null;
            exportFile = null;
            selectedDate = "";
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(DailyAnalyticsFragment.this.requireActivity());
            this.progressDialog.setMessage(DailyAnalyticsFragment.this.getString(R.string.please_wait));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            // The header with the charts is captured on the UI thread, and only when there are
            // rows to export. Otherwise the snapshot stays null.
            if (DailyAnalyticsFragment.this.displayedTransactions.size() > 0) {
                this.headerSnapshot = ExpenseUtils.captureLayout(DailyAnalyticsFragment.this.headerLayout);
            }
            // The date text is read here on the UI thread and passed to the report from the
            // worker.
            this.selectedDate = DailyAnalyticsFragment.this.dateText.getText().toString();
        }

        /**
         * The report is built only when there are rows and a URI, and exportFile stays null
         * otherwise. The return value is true only for an empty list.
         */
        @Override
        protected Boolean doInBackground(Uri... params) {
            Uri uri = params[0];
            boolean noRecords = false;
            if (DailyAnalyticsFragment.this.displayedTransactions.size() > 0 && uri != null) {
                this.exportFile = ExpensePdfCreator.generateReport(DailyAnalyticsFragment.this.requireActivity(), DailyAnalyticsFragment.this.displayedTransactions, this.selectedDate, DailyAnalyticsFragment.this.getString(R.string.summary_of_day) + " (" + ExpenseUtils.getStringPref(DailyAnalyticsFragment.this.requireActivity(), "pref_acc_name") + ")", this.headerSnapshot, uri, DailyAnalyticsFragment.this.exportFileName);
            }
            if (DailyAnalyticsFragment.this.displayedTransactions.size() == 0) {
                noRecords = true;
            }
            return noRecords;
        }

        /**
         * Dismisses the progress dialog. It then shows the no-record message for an empty export,
         * or the created-file dialog when a file was produced.
         */
        @Override
        protected void onPostExecute(Boolean noRecords) {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            if (noRecords) {
                ExpenseUtils.showMessageDialog(DailyAnalyticsFragment.this.requireActivity(), DailyAnalyticsFragment.this.getString(R.string.label_no_record_found));
            }
            if (this.exportFile != null) {
                ExpenseUtils.showFileCreatedDialog(DailyAnalyticsFragment.this.requireActivity(), this.exportFile, true);
            }
        }
    }

    /**
     * Works like the PDF task, but writes an XLS report without a chart snapshot, and its
     * created-file dialog is opened with false instead of true.
     */
    private class ExportXlsTask extends AsyncTask<Uri, Void, Boolean> {

        ProgressDialog progressDialog;
        String selectedDate = "";
        File exportFile = null;

        ExportXlsTask() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(DailyAnalyticsFragment.this.requireActivity());
            this.progressDialog.setMessage(DailyAnalyticsFragment.this.getString(R.string.please_wait));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            this.selectedDate = DailyAnalyticsFragment.this.dateText.getText().toString();
        }

        /**
         * The XLS report is written only when there are rows and a URI, and the result is true
         * only when there are no rows.
         */
        @Override
        protected Boolean doInBackground(Uri... params) {
            Uri uri = params[0];
            boolean noRecords = false;
            if (DailyAnalyticsFragment.this.displayedTransactions.size() > 0 && uri != null) {
                this.exportFile = ExcelExporter.buildReport(DailyAnalyticsFragment.this.requireActivity(), DailyAnalyticsFragment.this.displayedTransactions, this.selectedDate, DailyAnalyticsFragment.this.getString(R.string.summary_of_day) + " (" + ExpenseUtils.getStringPref(DailyAnalyticsFragment.this.requireActivity(), "pref_acc_name") + ")", uri, DailyAnalyticsFragment.this.exportFileName);
            }
            if (DailyAnalyticsFragment.this.displayedTransactions.size() == 0) {
                noRecords = true;
            }
            return noRecords;
        }

        /**
         * Dismisses the progress dialog and reports either the empty export or the created file.
         */
        @Override
        protected void onPostExecute(Boolean noRecords) {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            if (noRecords) {
                ExpenseUtils.showMessageDialog(DailyAnalyticsFragment.this.requireActivity(), DailyAnalyticsFragment.this.getString(R.string.label_no_record_found));
            }
            if (this.exportFile != null) {
                ExpenseUtils.showFileCreatedDialog(DailyAnalyticsFragment.this.requireActivity(), this.exportFile, false);
            }
        }
    }

    /**
     * One reload of the shown day. Each new task cancels the one in loadTask before taking its
     * place, so only the latest load reaches updateSummary.
     */
    private class LoadTransactionsTask extends AsyncTask<Void, Integer, String> {
        private LoadTransactionsTask() {
        }

        /**
         * All lists and counters are replaced before loadTransactions runs, because
         * loadTransactions and accumulateTransaction only append. This happens on the worker: the
         * default executor runs one load at a time, so an older load never appends to them.
         */
        @Override
        protected String doInBackground(Void... params) {
            DailyAnalyticsFragment.this.displayedTransactions = new ArrayList<>();
            DailyAnalyticsFragment.this.allTransactions = new ArrayList<>();
            DailyAnalyticsFragment.this.incomeCategories = new ArrayList<>();
            DailyAnalyticsFragment.this.incomeAmounts = new ArrayList<>();
            DailyAnalyticsFragment.this.expenseCategories = new ArrayList<>();
            DailyAnalyticsFragment.this.expenseAmounts = new ArrayList<>();
            DailyAnalyticsFragment.this.incomeCount = 0;
            DailyAnalyticsFragment.this.expenseCount = 0;
            DailyAnalyticsFragment.this.loadTransactions();
            return "";
        }

        /**
         * The previous load is cancelled, so its post step does not read the lists while this
         * load's worker fills them.
         */
        @Override
        protected void onPreExecute() {
            if (DailyAnalyticsFragment.this.loadTask != null) {
                DailyAnalyticsFragment.this.loadTask.cancel(false);
            }
            DailyAnalyticsFragment.this.loadTask = this;
            DailyAnalyticsFragment.this.progressBar.setVisibility(View.VISIBLE);
            DailyAnalyticsFragment.this.listView.setVisibility(View.GONE);
            DailyAnalyticsFragment.this.emptyText.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs only for a load that was not cancelled, and draws the lists, totals and charts
            // that this load filled.
            DailyAnalyticsFragment.this.updateSummary();
            super.onPostExecute(result);
        }
    }
}
