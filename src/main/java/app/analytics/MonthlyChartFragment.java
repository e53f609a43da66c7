/*
 * Shows a bar chart of income and expense per month for one year, plus income, expense and balance
 * totals, for the account whose id is stored under pref_acc_id. The year is held as text in
 * yearText, and the previous and next arrows shift it by one and start a new MonthlyLoadTask. Each
 * task shows a blocking progress dialog and runs loadData on a worker thread to rebuild the shared
 * label and value lists and the totals. Back on the UI thread, it turns those lists into chart
 * data and amount texts. Only the latest task is kept in loadTask, and starting one cancels the
 * one before.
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

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MonthlyChartFragment extends Fragment implements DateFormats, View.OnClickListener {
    /**
     * Running sums for the shown year, reset at the start of each loadData; the post step prints
     * them as the three amount texts.
     */
    private double totalIncome = 0, totalExpense = 0;
    private String currencySymbol = "";
    private TextView incomeText, expenseText, balanceText, yearText;
    /**
     * labels, incomeValues and expenseValues are parallel: index i in each refers to the same
     * month, so every add to one list is paired with adds to the other two. loadData replaces all
     * three with new lists on each load.
     */
    private ArrayList<String> labels = new ArrayList<>();
    private ArrayList<Float> incomeValues = new ArrayList<>(), expenseValues = new ArrayList<>();
    /**
     * The latest load; a newer load or onDestroy cancels it and closes its dialog.
     */
    private MonthlyLoadTask loadTask;
    private BarChart chart;
    private DatabaseHelper database;
    private AdView adView;
    /**
     * onCreateView replaces this with the monthly string resource, which fillLabels and loadData
     * compare against; the literal only holds until then.
     */
    private String period = "Monthly";

    /**
     * Shifts a year text read with the yyyy pattern by incrementor years, so -1 gives the year
     * before the shown one. On text that does not parse it prints the error and returns an empty
     * string.
     */
    private String addYear(String date, int incrementor) {
        Date d = null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy", Locale.ENGLISH);

        try {
            d = f.parse(date);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);
            calendar.add(Calendar.YEAR, incrementor);
            return f.format(calendar.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Reduces a stored transaction date to its year text so loadData can compare it with yearText;
     * the date is read with isoDateFormat and written with yearFormat.
     */
    private String convertDate(String date) {
        Date d = null;

        try {
            d = isoDateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return yearFormat.format(d);
    }

    /**
     * The device clock's year in the yyyy pattern, used as the first year shown.
     */
    private String getCurrentYear() {
        Calendar calendar = Calendar.getInstance();
        return new SimpleDateFormat("yyyy", Locale.ENGLISH).format(calendar.getTime());
    }

    /**
     * Pre-creates one zero bucket per month from start to end, stepping a month at a time, so
     * months without transactions still get a bar and appear in calendar order rather than row
     * order. A month is added only when its year matches yearText and the period is monthly, and
     * contains() keeps it from being added twice. With start on the first day of the shown year
     * and end in its December, the loop runs twelve times and yields twelve labels.
     */
    private void fillLabels(String start, String end) {
        Date dStart = null, dEnd = null;

        try {
            dStart = isoDateFormat.parse(start);
            dEnd = isoDateFormat.parse(end);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dStart);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(dEnd);

        while (!calendar.after(endCalendar)) {
            String compareDate = yearFormat.format(calendar.getTime());
            if (yearText.getText().toString().equals(compareDate) && period.equals(getString(R.string.monthly))) {
                if (!labels.contains(ExpenseUtils.getMonthYearFormat(requireActivity()).format(calendar.getTime()))) {
                    labels.add(ExpenseUtils.getMonthYearFormat(requireActivity()).format(calendar.getTime()));
                    incomeValues.add(0f);
                    expenseValues.add(0f);
                }
            }

            calendar.add(Calendar.MONTH, 1);
        }
    }

    /**
     * Gives the end of the month walk in fillLabels. It moves the date parsed from yearText one
     * year ahead and sets the day of year to 1, then sets the day of month to -1. For a parse that
     * lands in January, that day is resolved against January of the next year, and the lenient
     * calendar rolls it back into the shown year's December. If the text does not parse, the
     * current date is the base instead.
     */
    private String getEndDate() {
        Date dEnd = new Date();

        try {
            dEnd = yearFormat.parse(yearText.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(dEnd);
        endCalendar.add(Calendar.YEAR, 1);
        endCalendar.set(Calendar.DAY_OF_YEAR, 1);
        endCalendar.set(Calendar.DAY_OF_MONTH, -1);

        System.out.println(endCalendar.getTime());

        return isoDateFormat.format(endCalendar.getTime());
    }

    /**
     * Gives the start of the month walk: the first day of the year parsed from yearText, formatted
     * with isoDateFormat so fillLabels can parse it back. When the text does not parse, the
     * current date is the base, so the result is the first day of the current year.
     */
    private String getStartDate() {
        Date dStart = new Date();

        try {
            dStart = yearFormat.parse(yearText.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(dStart);
        cal.set(Calendar.DAY_OF_YEAR, 1);

        System.out.println(cal.getTime());

        return isoDateFormat.format(cal.getTime());
    }

    /**
     * Runs on the task's worker thread and rebuilds all shared results from scratch, so repeated
     * loads never add onto earlier sums. Only rows whose year equals yearText count, and each adds
     * its amount to its month's bucket and to one of the two totals. Example: income 100 and
     * expense 40 in March plus expense 10.5 in May give March 100/40, May 0/10.5, totalIncome 100
     * and totalExpense 50.5.
     */
    private void loadData() {
        labels = new ArrayList<>();
        incomeValues = new ArrayList<>();
        expenseValues = new ArrayList<>();
        totalIncome = 0;
        totalExpense = 0;

        Cursor cursor = database.getTransactionsByAccount(ExpenseUtils.getStringPref(requireActivity(), "pref_acc_id"));

        // With no cursor or no rows, fillLabels is skipped, the lists stay empty and the totals
        // stay zero, so the post step draws an empty chart and zero amounts.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fillLabels(getStartDate(), getEndDate());

                do {
                    String tDate = cursor.getString(cursor.getColumnIndex("Transaction_Date"));
                    String tDateFormatted = convertDate(tDate);

                    if (yearText.getText().toString().equals(tDateFormatted)) {
                        String tAmount = cursor.getString(cursor.getColumnIndex("Transaction_Amount")),
                                tType = cursor.getString(cursor.getColumnIndex("Transaction_Type"));

                        String date = "";

                        // Here period is the monthly string, so the month-year text is what
                        // matches the labels fillLabels made; a period matching none of the three
                        // would leave date empty.
                        if (period.equals(getString(R.string.daily)))
                            date = ExpenseUtils.formatDisplayDate(tDate);
                        else if (period.equals(getString(R.string.monthly)))
                            date = ExpenseUtils.formatMonthYear(tDate, requireActivity());
                        else if (period.equals(getString(R.string.yearly)))
                            date = ExpenseUtils.formatYear(tDate);

                        // Every transaction not marked as income counts as an expense
                        if (labels.contains(date)) {
                            // Both branches keep the three lists aligned: a known label adds to
                            // its own index, and an unknown one is appended with a zero in the
                            // other list.
                            if (!tType.equals("INCOME")) {
                                float value = expenseValues.get(labels.indexOf(date));
                                expenseValues.set(labels.indexOf(date), value + Float.parseFloat(tAmount));
                            } else {
                                float value = incomeValues.get(labels.indexOf(date));
                                incomeValues.set(labels.indexOf(date), value + Float.parseFloat(tAmount));
                                totalIncome += Double.parseDouble(tAmount);
                                // continue jumps to the moveToNext() condition, so income rows
                                // never reach the expense total below.
                                continue;
                            }
                        } else {
                            labels.add(date);
                            if (!tType.equals("INCOME")) {
                                expenseValues.add(Float.parseFloat(tAmount));
                                incomeValues.add(0f);
                            } else {
                                incomeValues.add(Float.parseFloat(tAmount));
                                expenseValues.add(0f);
                                totalIncome += Double.parseDouble(tAmount);
                                continue;
                            }
                        }

                        totalExpense += Double.parseDouble(tAmount);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    /**
     * Requests an ad and makes the ad view visible only once one has loaded, so a failed request
     * leaves the view as the layout set it.
     */
    private void loadAd() {
        AdRequest request = new AdRequest.Builder()
                .build();
        adView.loadAd(request);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a parent container no view is built and nothing is loaded.
        if (container == null)
            return null;

        View view = inflater.inflate(R.layout.fragment_charts_monthly, container, false);

        period = getString(R.string.monthly);

        database = new DatabaseHelper(requireActivity());

        chart = view.findViewById(R.id.barchart);

        incomeText = view.findViewById(R.id.textViewIncomeAmount);
        expenseText = view.findViewById(R.id.textViewExpenseAmount);
        balanceText = view.findViewById(R.id.textViewBalanceAmount);

        ImageView previousYear = view.findViewById(R.id.imageViewPreviousYear),
                nextYear = view.findViewById(R.id.imageViewNextYear);

        previousYear.setOnClickListener(this);
        nextYear.setOnClickListener(this);

        yearText = view.findViewById(R.id.textViewYearText);
        // yearText must hold a year before the first load, because loadData, getStartDate and
        // getEndDate all read it.
        yearText.setText(getCurrentYear());

        // Ads appear only with a network and while pref_pro_app_purchased is empty; otherwise
        // adView stays null, which is why the lifecycle methods check it.
        if (ExpenseUtils.isNetworkAvailable(requireActivity()) &&
                ExpenseUtils.getStringPref(requireActivity(), "pref_pro_app_purchased").equals("")) {
            adView = view.findViewById(R.id.adView);
            loadAd();
        }

        SharedPreferences prefs = requireActivity().getSharedPreferences(
                "sharedpreferences", Context.MODE_PRIVATE);
        // Prefixed to every amount text; empty when none was saved.
        currencySymbol = prefs.getString("pref_currency_symbol", "");

        new MonthlyLoadTask().execute();

        return view;
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Each arrow shifts the year text by one and starts a fresh load, which cancels any load
        // still running.
        switch (v.getId()) {
            case R.id.imageViewPreviousYear:
                yearText.setText(addYear(yearText.getText().toString(), -1));

                new MonthlyLoadTask().execute();
                break;
            case R.id.imageViewNextYear:
                yearText.setText(addYear(yearText.getText().toString(), 1));

                new MonthlyLoadTask().execute();
                break;
        }

    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // A load still running is cancelled and its dialog closed, so neither outlives the screen.
        if (loadTask != null) {
            loadTask.cancel(false);
            // progress is set by now, because loadTask is only assigned in onPreExecute, which
            // creates the dialog in the same UI-thread call.
            loadTask.progress.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * One load of the chart: onPreExecute and onPostExecute run on the UI thread around
     * doInBackground, which runs loadData on a worker thread and returns an unused empty string.
     */
    private class MonthlyLoadTask extends AsyncTask<Void, Integer, String> {
        private ProgressDialog progress;

        @Override
        protected String doInBackground(Void... params) {
            loadData();

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Each value becomes an entry whose x index is its list position, matching the label
            // at the same index in BarData.
            ArrayList<BarEntry> expenseEntries = new ArrayList<>();

            for (int i = 0; i < expenseValues.size(); i++) {
                expenseEntries.add(new BarEntry(expenseValues.get(i), i));
            }

            ArrayList<BarEntry> incomeEntries = new ArrayList<>();

            for (int i = 0; i < incomeValues.size(); i++) {
                incomeEntries.add(new BarEntry(incomeValues.get(i), i));
            }

            DataSet<BarEntry> dExpense = new BarDataSet(
                    expenseEntries, "EXPENSE");
            dExpense.setColor(androidx.core.content.ContextCompat.getColor(requireActivity(), R.color.colorExpense));

            DataSet<BarEntry> dIncome = new BarDataSet(
                    incomeEntries, "INCOME");
            dIncome.setColor(androidx.core.content.ContextCompat.getColor(requireActivity(), R.color.colorIncome));

            // The expense set goes in first and income second, which fixes their order in the
            // chart data.
            ArrayList dataSets = new ArrayList<>();
            dataSets.add(dExpense);
            dataSets.add(dIncome);

            BarData data = new BarData(labels, dataSets);

            chart.invalidate();
            chart.setData(data);
            chart.setDescription("");

            incomeText.setText(String.valueOf(currencySymbol + ExpenseUtils.formatDecimal(totalIncome)));
            expenseText.setText(String.valueOf(currencySymbol + ExpenseUtils.formatDecimal(totalExpense)));

            String balanceAmount;
            // A negative balance puts the minus sign before the currency symbol: income 100 and
            // expense 150.5 give "-", then the symbol, then 50.5 as formatDecimal writes it.
            if ((totalIncome - totalExpense) < 0)
                balanceAmount = "-" + currencySymbol + ExpenseUtils.formatDecimal(Math.abs(totalIncome - totalExpense));
            else
                balanceAmount = currencySymbol + ExpenseUtils.formatDecimal(Math.abs(totalIncome - totalExpense));

            balanceText.setText(String.valueOf(balanceAmount));

            // Closing the dialog here ends the blocking begun in onPreExecute.
            progress.dismiss();

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // The previous load is cancelled, so its post step does not read the lists while this
            // load's worker refills them.
            if (loadTask != null) {
                loadTask.cancel(false);
                loadTask.progress.dismiss();
            }
            loadTask = this;
            // Clearing the chart drops the previous year's bars while the new data loads.
            chart.clear();

            progress = new ProgressDialog(requireActivity());
            progress.setMessage(getString(R.string.please_wait));
            // The user cannot dismiss the dialog, so the year arrows stay unreachable until the
            // post step or onDestroy closes it.
            progress.setCancelable(false);
            progress.show();

            super.onPreExecute();
        }

    }

}
