/*
 * Shows a bar chart of daily income and expense for one account over the month and year picked
 * with arrow buttons, with totals and the balance under it. onCreateView and each arrow click
 * start a ChartLoadTask. In that task, onPreExecute cancels the previous load and shows a dialog,
 * doInBackground calls loadTransactions to rebuild the label and value lists and the totals, and
 * onPostExecute turns them into bar sets and text. The month and year labels are the only filter
 * state; the code reads them back as text when it builds dates and matches rows. An ad view loads
 * only under a check in onCreateView, and it follows the fragment's pause, resume and destroy.
 */
package app.analytics;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment to show income and expense bar chart - Daily, Monthly, Yearly
 */
public class ChartsFragment extends Fragment implements DateFormats, View.OnClickListener {

    /**
     * monthView and yearView hold the selected month name and year as text, and that text is the
     * filter read by loadTransactions, fillEmptyPeriods, getStartDate and getEndDate.
     */
    private TextView monthView, yearView, incomeView, expenseView, balanceView;
    private String currencySymbol = "";
    /**
     * labels, incomeValues and expenseValues are parallel: index i in each is the same bar, so
     * each add to one list is paired with an add to the other two.
     */
    private ArrayList<String> labels = new ArrayList<>();
    private ArrayList<Float> incomeValues = new ArrayList<>();
    private ArrayList<Float> expenseValues = new ArrayList<>();
    /**
     * The totals are summed as doubles from the same amount strings that feed the float bars.
     */
    private double totalIncome = 0, totalExpense = 0;
    private BarChart chart;
    private AdView adView;
    /**
     * The latest load; a newer load or onDestroy cancels it and closes its dialog.
     */
    private ChartLoadTask loadTask;
    private DatabaseHelper dbHelper;
    /**
     * Compared against the R.string period labels; onCreateView sets it to the daily label and
     * nothing in this class changes it, so the daily branches are the ones taken.
     */
    private String period = "Daily";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container the fragment has no place for a view, so none is built and no load
        // starts.
        if (container == null) {
            return null;
        }

        View v = inflater.inflate(R.layout.fragment_charts_daily, container, false);
        period = getString(R.string.daily);
        dbHelper = new DatabaseHelper(requireActivity());
        chart = v.findViewById(R.id.barchart);
        ImageView prevMonthIcon = v.findViewById(R.id.imageViewPreviousMonth);
        ImageView nextMonthIcon = v.findViewById(R.id.imageViewNextMonth);
        ImageView prevYearIcon = v.findViewById(R.id.imageViewPreviousYear);
        ImageView nextYearIcon = v.findViewById(R.id.imageViewNextYear);
        prevMonthIcon.setOnClickListener(this);
        nextMonthIcon.setOnClickListener(this);
        prevYearIcon.setOnClickListener(this);
        nextYearIcon.setOnClickListener(this);
        monthView = v.findViewById(R.id.textViewMonthText);
        yearView = v.findViewById(R.id.textViewYearText);
        // The filter starts on the current year and month.
        yearView.setText(currentYear());
        monthView.setText(currentMonthName());
        incomeView = v.findViewById(R.id.textViewIncomeAmount);
        expenseView = v.findViewById(R.id.textViewExpenseAmount);
        balanceView = v.findViewById(R.id.textViewBalanceAmount);

        // The ad view is looked up and loaded only when the network is available and the
        // pref_pro_app_purchased preference is the empty string; otherwise adView stays null and
        // the lifecycle methods skip it.
        if(ExpenseUtils.isNetworkAvailable(requireActivity()) && ExpenseUtils.getStringPref(requireActivity(), "pref_pro_app_purchased").equals("")){
            adView = v.findViewById(R.id.adView);
            loadAd();
        }

        SharedPreferences preferences = requireActivity().getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        // Read before the first load so onPostExecute can put the symbol in front of the totals.
        currencySymbol = preferences.getString("pref_currency_symbol", "");

        // execute runs onPreExecute at once on the UI thread, so loadTask points at this task
        // before the method returns.
        ChartLoadTask task = new ChartLoadTask();
        task.execute();

        return v;
    }

    /**
     * Update the month
     */
    private String shiftMonth(String month, int i){
        // Parses only a month name in the user's locale and moves it by i months, so only the name
        // changes: one step past the last month gives the first month, and the year label is left
        // alone. A parse failure returns the empty string.
        String shiftedMonth = "";
        try {
            SimpleDateFormat df = new SimpleDateFormat("MMMM", ExpenseUtils.getLocale(requireActivity()));
            Date d = df.parse(month);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            cal.add(Calendar.MONTH, i);
            shiftedMonth = df.format(cal.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return shiftedMonth;
    }

    /**
     * Update the year
     */
    private String shiftYear(String year, int i){
        String shiftedYear = "";
        try {
            // Parses a four-digit year with an English locale, so the text round-trips unchanged;
            // for example 1 step turns 2023 into 2024. A parse failure returns the empty string.
            SimpleDateFormat df = new SimpleDateFormat("yyyy", Locale.ENGLISH);
            Date d = df.parse(year);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            cal.add(Calendar.YEAR, i);

            shiftedYear = df.format(cal.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return shiftedYear;
    }

    /**
     * Format month name of the date
     */
    private String formatMonthName(String date){
        // Turns an ISO date from the database into the same month name text that monthView holds,
        // so the two can be compared with equals.
        Date d = null;
        try {
            d = isoDateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ExpenseUtils.getMonthNameFormat(requireActivity()).format(d);
    }

    /**
     * Format year of the date
     */
    private String formatYear(String date){
        Date d = null;
        try {
            d = isoDateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return yearFormat.format(d);
    }

    /**
     * Get current month name
     */
    private String currentMonthName(){
        // Uses the same locale as shiftMonth, so the text it produces can be parsed back there.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("MMMM", ExpenseUtils.getLocale(requireActivity()));
        return df.format(cal.getTime());
    }


    /**
     * Get current year value
     */
    private String currentYear(){
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy", Locale.ENGLISH);
        return df.format(cal.getTime());
    }

    /**
     * Fill labels array with empty values for each period between start and end date
     */
    private void fillEmptyPeriods(String start, String end){
        // Walks day by day from start to end, both inclusive, and adds a zero income and zero
        // expense entry for each label, so days with no transactions still get a bar slot.
        Date startDate = null, endDate = null;
        try {
            startDate = isoDateFormat.parse(start);
            endDate = isoDateFormat.parse(end);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar sDate = Calendar.getInstance();
        sDate.setTime(startDate);

        Calendar eDate = Calendar.getInstance();
        eDate.setTime(endDate);
        while (!sDate.after(eDate))
        {
            String monthName = ExpenseUtils.getMonthNameFormat(requireActivity()).format(sDate.getTime());
            String year = yearFormat.format(sDate.getTime());
            if(monthName.equals(monthView.getText().toString()) && year.equals(yearView.getText().toString())){
                // In the daily branch each day gets its own label, so a 30-day month yields 30
                // slots; the monthly and yearly branches use a contains check so each label is
                // added once.
                if (period.equals(getString(R.string.daily))) {
                    labels.add(displayDateFormat.format(sDate.getTime()));
                    incomeValues.add(0f);
                    expenseValues.add(0f);
                } else if(period.equals(getString(R.string.monthly))){
                    if(!labels.contains(ExpenseUtils.getMonthYearFormat(requireActivity()).format(sDate.getTime()))) {
                        labels.add(ExpenseUtils.getMonthYearFormat(requireActivity()).format(sDate.getTime()));
                        incomeValues.add(0f);
                        expenseValues.add(0f);
                    }
                } else if(period.equals(getString(R.string.yearly))){
                    if(!labels.contains(yearFormat.format(sDate.getTime()))){
                        labels.add(yearFormat.format(sDate.getTime()));
                        incomeValues.add(0f);
                        expenseValues.add(0f);
                    }
                }
            }
            // Advancing one calendar day at a time ends the loop once sDate passes eDate.
            sDate.add(Calendar.DATE, 1);
        }
    }

    /**
     * Get end date of the selected month
     */
    private String getEndDate(){
        // Builds the last day of the selected month as an ISO date from the month and year labels;
        // if they fail to parse, the current date is used instead.
        Date d = new Date();
        try {
            d = ExpenseUtils.getMonthNameYearFormat(requireActivity()).parse(monthView.getText().toString()+" "+yearView.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        // Moving to the next month, setting day 1 and stepping back one day gives the last day of
        // the selected month: for a 30-day month, the first of the next month minus one day is day
        // 30.
        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        System.out.println(cal.getTime());

        return isoDateFormat.format(cal.getTime());
    }

    /**
     * Get start date of the selected month
     */
    private String getStartDate(){
        // Builds the first day of the selected month as an ISO date; if the labels fail to parse,
        // the current month's first day is used.
        Date d = new Date();
        try {
            d = ExpenseUtils.getMonthNameYearFormat(requireActivity()).parse(monthView.getText().toString()+" "+yearView.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        System.out.println(cal.getTime());

        return isoDateFormat.format(cal.getTime());
    }

    /**
     * Load transaction based on filter
     */
    private void loadTransactions(){
        // New list objects replace the old ones and the totals reset, so each load starts empty.
        labels = new ArrayList<>();
        incomeValues = new ArrayList<>();
        expenseValues = new ArrayList<>();
        totalIncome = 0;
        totalExpense = 0;

        // The account comes from the pref_acc_id preference, and rows from every month arrive; the
        // month and year check below filters them.
        Cursor c = dbHelper.getTransactionsByAccount(ExpenseUtils.getStringPref(requireActivity(), "pref_acc_id"));
        if(c != null) {
            String date, monthName, year, amount, type, name = "";
            if (c.moveToFirst()) {
                // Empty slots are filled only when the cursor has at least one row, so an account
                // with no transactions gives no labels and an empty chart.
                fillEmptyPeriods(getStartDate(), getEndDate());
                do {
                    date = c.getString(c.getColumnIndex("Transaction_Date"));
                    monthName = formatMonthName(date);
                    year = formatYear(date);
                    // Rows outside the selected month and year are skipped.
                    if(monthName.equals(monthView.getText().toString()) && year.equals(yearView.getText().toString())){
                        amount = c.getString(c.getColumnIndex("Transaction_Amount"));
                        type = c.getString(c.getColumnIndex("Transaction_Type"));
                        // In daily mode the label is the formatted display date, which matches the
                        // labels that fillEmptyPeriods added for that day.
                        if(period.equals(getString(R.string.daily))) {
                            name = ExpenseUtils.formatDisplayDate(date);
                        } else {
                            name = "";
                        }

                        // Adds to an existing slot: if a day already shows income 20 and an INCOME
                        // row of 5.5 arrives, its bar becomes 25.5 and totalIncome grows by 5.5.
                        // Any type other than INCOME counts as expense.
                        if (labels.contains(name)) {
                            if (type.equals("INCOME")) {
                                float income = incomeValues.get(labels.indexOf(name));
                                incomeValues.set(labels.indexOf(name), income + Float.parseFloat(amount));
                                totalIncome = totalIncome + Double.parseDouble(amount);
                            } else {
                                float expense = expenseValues.get(labels.indexOf(name));
                                expenseValues.set(labels.indexOf(name), expense + Float.parseFloat(amount));
                                totalExpense = totalExpense + Double.parseDouble(amount);
                            }
                        } else {
                            // A label not seen yet gets a new slot, with a zero in the other list
                            // so the three lists keep the same length.
                            labels.add(name);
                            if (type.equals("INCOME")) {
                                incomeValues.add(Float.parseFloat(amount));
                                expenseValues.add(0f);
                                totalIncome = totalIncome + Double.parseDouble(amount);
                            } else {
                                expenseValues.add(Float.parseFloat(amount));
                                incomeValues.add(0f);
                                totalExpense = totalExpense + Double.parseDouble(amount);
                            }
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * AsyncTask to load chart values and set to chart
     */
    private class ChartLoadTask extends AsyncTask<Void, Integer, String> {
        private ProgressDialog dialog;

        /**
         * The result string is unused; the work is the side effect on the shared lists and totals.
         */
        @Override
        protected String doInBackground(Void... voids) {
            loadTransactions();
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            // Each value becomes a BarEntry whose second argument is its list index, which ties it
            // to the label at that index.
            ArrayList<BarEntry> expense = new ArrayList<>();
            for(int i=0;i<expenseValues.size();i++){
                expense.add(new BarEntry(expenseValues.get(i),i));
            }

            ArrayList<BarEntry> income = new ArrayList<>();
            for(int i=0;i<incomeValues.size();i++){
                income.add(new BarEntry(incomeValues.get(i),i));
            }

            // The expense set is added before the income set, so each label shows its expense bar
            // first.
            DataSet<BarEntry> expenseSet = new BarDataSet(expense,"EXPENSE");
            expenseSet.setColor(androidx.core.content.ContextCompat.getColor(requireActivity(), R.color.colorExpense));
            DataSet<BarEntry> incomeSet = new BarDataSet(income,"INCOME");
            incomeSet.setColor(androidx.core.content.ContextCompat.getColor(requireActivity(), R.color.colorIncome));

            ArrayList dataSets = new ArrayList<>();
            dataSets.add(expenseSet);
            dataSets.add(incomeSet);

            // The labels list supplies the x-axis text for the bars.
            com.github.mikephil.charting.data.BarData data = new com.github.mikephil.charting.data.BarData(labels, dataSets);

            chart.invalidate();
            chart.setData(data);

            chart.setDescription("");

            incomeView.setText(String.valueOf(currencySymbol+ExpenseUtils.formatDecimal(totalIncome)));
            expenseView.setText(String.valueOf(currencySymbol+ExpenseUtils.formatDecimal(totalExpense)));
            String balanceAmount = "";
            // A negative balance shows a minus sign in front of the symbol and the absolute value:
            // income 100 and expense 130 give a minus, the symbol and 30 formatted by
            // formatDecimal.
            if((totalIncome - totalExpense) < 0) {
                balanceAmount = "-" + currencySymbol + ExpenseUtils.formatDecimal(Math.abs(totalIncome - totalExpense));
            } else {
                balanceAmount = currencySymbol + ExpenseUtils.formatDecimal(Math.abs(totalIncome - totalExpense));
            }
            balanceView.setText(String.valueOf(balanceAmount));
            // The dialog built in onPreExecute is closed here, or when a newer load or onDestroy
            // cancels this one; a task that fails leaves it showing, and it cannot be cancelled.
            dialog.dismiss();

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the load starts. The previous load is cancelled, so
            // its post step does not read the lists while this load's worker refills them.
            if (loadTask != null) {
                loadTask.cancel(false);
                loadTask.dialog.dismiss();
            }
            loadTask = this;
            // Clears the old bars so the chart stays empty while the new load runs.
            chart.clear();

            dialog = new ProgressDialog(requireActivity());
            dialog.setMessage(getString(R.string.please_wait));
            // The dialog cannot be dismissed by the user, so it stays until onPostExecute, a newer
            // load or onDestroy closes it.
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Load AdView
     */
    private void loadAd(){
        // The listener is attached after the request is sent, and adView is made visible only once
        // an ad has loaded.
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
    public void onClick(View view) {
        // Each arrow changes one label and starts a new load, which cancels the one before it.
        switch(view.getId()){
            case R.id.imageViewNextMonth:
                monthView.setText(shiftMonth(monthView.getText().toString(),1));
                new ChartLoadTask().execute();
                break;
            case R.id.imageViewPreviousMonth:
                monthView.setText(shiftMonth(monthView.getText().toString(),-1));
                new ChartLoadTask().execute();
                break;
            case R.id.imageViewNextYear:
                yearView.setText(shiftYear(yearView.getText().toString(), 1));
                new ChartLoadTask().execute();
                break;
            case R.id.imageViewPreviousYear:
                yearView.setText(shiftYear(yearView.getText().toString(), -1));
                new ChartLoadTask().execute();
                break;
        }
    }

    // Fragment lifecycle callback, forwarded to the ad view
    @Override
    public void onDestroy() {
        // The ad view is torn down before the fragment's own teardown runs. A load still running
        // is cancelled and its dialog closed, so neither outlives the screen.
        if (adView != null) {
            adView.destroy();
        }
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask.dialog.dismiss();
        }
        super.onDestroy();
    }

    // Fragment lifecycle callback, forwarded to the ad view
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    // Fragment lifecycle callback, forwarded to the ad view
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
}
