/*
 * Shows a bar chart of income and expense per year over all transactions of the account whose id
 * is stored under pref_acc_id, with income, expense and balance totals. onCreateView starts one
 * YearlyLoadTask, which shows a blocking progress dialog and runs loadData on a worker thread to
 * rebuild the shared label and value lists and totals. Back on the UI thread, it builds the chart
 * data and amount texts. The latest task is kept in loadTask so that onDestroy can cancel it and
 * close its dialog.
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class YearlyChartFragment extends Fragment implements DateFormats {
    /**
     * Totals over every row of the account, reset at the start of each loadData.
     */
    private double totalIncome = 0, totalExpense = 0;
    private String currencySymbol = "";
    private TextView incomeText, expenseText, balanceText;
    private ArrayList<String> labels = new ArrayList<>();
    /**
     * labels, incomeValues and expenseValues are parallel: index i in each refers to the same
     * bucket, and every add to one list is paired with adds to the other two.
     */
    private ArrayList<Float> incomeValues = new ArrayList<>(), expenseValues = new ArrayList<>();
    /**
     * The latest load; a newer load or onDestroy cancels it and closes its dialog.
     */
    private YearlyLoadTask loadTask;
    private BarChart chart;
    private DatabaseHelper database;
    private AdView adView;
    /**
     * onCreateView sets this to the yearly string resource; fillLabels and loadData branch on it,
     * so only their yearly branches run here.
     */
    private String period = "Yearly";

    /**
     * Walks one day at a time from start to end and creates a zero bucket for each new label of
     * the current period: every day for daily, and each distinct month or year otherwise, checked
     * with contains(). For a range spanning parts of two years under the yearly period, the walk
     * adds two labels, one per year.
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
            if (period.equals(getString(R.string.daily))) {
                labels.add(displayDateFormat.format(calendar.getTime()));
                incomeValues.add(0f);
                expenseValues.add(0f);
            } else if (period.equals(getString(R.string.monthly))) {
                if (!labels.contains(ExpenseUtils.getMonthYearFormat(requireActivity()).format(calendar.getTime()))) {
                    labels.add(ExpenseUtils.getMonthYearFormat(requireActivity()).format(calendar.getTime()));
                    incomeValues.add(0f);
                    expenseValues.add(0f);
                }
            } else if (period.equals(getString(R.string.yearly))) {
                if (!labels.contains(yearFormat.format(calendar.getTime()))) {
                    labels.add(yearFormat.format(calendar.getTime()));
                    incomeValues.add(0f);
                    expenseValues.add(0f);
                }
            }

            // Stepping by day rather than by month or year lets one loop serve all three periods,
            // at one iteration per day of the range.
            calendar.add(Calendar.DATE, 1);
        }
    }

    private void loadData() {
        labels = new ArrayList<>();
        incomeValues = new ArrayList<>();
        expenseValues = new ArrayList<>();
        totalIncome = 0;
        totalExpense = 0;

        Cursor cursor = database.getTransactionsByAccount(ExpenseUtils.getStringPref(requireActivity(), "pref_acc_id"));

        if (cursor != null) {
            // With no rows, the labels stay empty and the totals zero, so an empty chart is drawn.
            if (cursor.moveToFirst()) {

                // The first and last rows bound the label range, so buckets come out in date order
                // when the query returns rows by date. If the first row is later than the last,
                // fillLabels adds nothing and labels follow row order instead.
                String startDate = cursor.getString(cursor.getColumnIndex("Transaction_Date"));
                cursor.moveToLast();
                String endDate = cursor.getString(cursor.getColumnIndex("Transaction_Date"));
                // Rewinds so that the loop below starts from the first row.
                cursor.moveToFirst();

                fillLabels(startDate, endDate);

                // Every row counts here, with no filter by year.
                do {
                    String tDate = cursor.getString(cursor.getColumnIndex("Transaction_Date")),
                            tAmount = cursor.getString(cursor.getColumnIndex("Transaction_Amount")),
                            tType = cursor.getString(cursor.getColumnIndex("Transaction_Type"));

                    String date = "";

                    // formatYear builds the row's label. When it matches the text yearFormat gave
                    // in fillLabels, the amount lands in a prepared bucket; otherwise a new label
                    // is appended.
                    if (period.equals(getString(R.string.daily)))
                        date = ExpenseUtils.formatDisplayDate(tDate);
                    else if (period.equals(getString(R.string.monthly)))
                        date = ExpenseUtils.formatMonthYear(tDate, requireActivity());
                    else if (period.equals(getString(R.string.yearly)))
                        date = ExpenseUtils.formatYear(tDate);

                    // Every transaction not marked as income counts as an expense
                    if (labels.contains(date)) {
                        // Both branches keep the three lists aligned: a known label adds to its
                        // own index, and an unknown one is appended with a zero in the other list.
                        if (!tType.equals("INCOME")) {
                            float value = expenseValues.get(labels.indexOf(date));
                            expenseValues.set(labels.indexOf(date), value + Float.parseFloat(tAmount));
                        } else {
                            float value = incomeValues.get(labels.indexOf(date));
                            incomeValues.set(labels.indexOf(date), value + Float.parseFloat(tAmount));
                            totalIncome += Double.parseDouble(tAmount);
                            // continue jumps to the moveToNext() condition, so income rows never
                            // reach the expense total below.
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
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    /**
     * Requests an ad and makes the ad view visible only once one has loaded.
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

        View view = inflater.inflate(R.layout.fragment_charts, container, false);

        period = getString(R.string.yearly);

        database = new DatabaseHelper(requireActivity());

        chart = view.findViewById(R.id.barchart);

        incomeText = view.findViewById(R.id.textViewIncomeAmount);
        expenseText = view.findViewById(R.id.textViewExpenseAmount);
        balanceText = view.findViewById(R.id.textViewBalanceAmount);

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

        new YearlyLoadTask().execute();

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
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // A load still running is cancelled and its dialog closed, so neither outlives the screen.
        if (loadTask != null) {
            // progress is set by now, because loadTask is only assigned in onPreExecute, which
            // creates the dialog in the same UI-thread call.
            loadTask.cancel(false);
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
     * doInBackground, which runs loadData on a worker thread.
     */
    private class YearlyLoadTask extends AsyncTask<Void, Integer, String> {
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
            // Clearing the chart drops earlier bars while the new data loads.
            chart.clear();

            progress = new ProgressDialog(requireActivity());
            progress.setMessage(getString(R.string.please_wait));
            // The user cannot dismiss the dialog; only the post step or onDestroy closes it.
            progress.setCancelable(false);
            progress.show();

            super.onPreExecute();
        }

    }

}
