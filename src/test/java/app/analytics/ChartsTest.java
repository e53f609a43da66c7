/*
 * Drives the charts screen end to end under Robolectric. Each test writes transactions into the
 * app database, walks from the launcher through the home screen's drawer to the charts activity
 * and clicks a tab. It then reads the bar chart's data and the income, expense and balance labels.
 * The helpers share the static controller of the last opened charts activity and the replaced
 * AsyncTask executor, so open must come before hold, click or any lifecycle step. Loads normally
 * run inline; after hold they queue up and the test releases them one at a time to force
 * completion out of order.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.activities.Charts_Activity;
import com.ixlevik.expensemanager.activities.MainActivity;
import com.ixlevik.expensemanager.activities.settings.Activity_Navigation;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Charts from the drawer: bars (set 0 expense, set 1 income) and totals from the active account's rows. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    /**
     * Read once when the class loads, so every date a test writes and every label it expects come
     * from the same moment.
     */
    private static final Calendar NOW = Calendar.getInstance();
    private static final int YEAR = NOW.get(Calendar.YEAR);
    /**
     * Opens the database the app itself reads, so rows inserted here are what the charts load.
     */
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    /**
     * Held statically so a test can drive the lifecycle of the charts activity that open created
     * last; each call to open replaces it.
     */
    private static ActivityController<Charts_Activity> charts;

    private static String format(String pattern, Calendar c, int day) {
        // Works on a copy so NOW stays fixed; Locale.ENGLISH keeps month names from patterns such
        // as MMMM in line with the English language chosen in open.
        Calendar d = (Calendar) c.clone();
        d.set(Calendar.DAY_OF_MONTH, day);
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(d.getTime());
    }

    private void add(String date, String amount, String type, String account) {
        // Every row gets payment mode CASH, the same note and the same sixth argument; only date,
        // amount, type and account vary, and the charts are expected to count account 1's rows
        // only.
        db.insertTransaction("CASH", date, "note", amount, type, "1", account);
    }

    private static void idle() {
        // Runs everything queued on the paused main looper, such as posted load results and
        // committed fragment changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app as a user does, picks Charts in the drawer, then the tab; returns the tab's view. */
    private static View open(int tab, Class<? extends Fragment> type) {
        // Makes each AsyncTask run on the calling thread at execute time, so a load is already
        // done when the click that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With a language already stored, the launcher's next started activity is built as
        // MainActivity directly.
        ExpenseUtils.setStringPref(RuntimeEnvironment.getApplication(), "pref_selected_language_code", "en");
        Activity start = Robolectric.buildActivity(Activity_Navigation.class).setup().get();
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.layCharts).performClick();
        // Builds the charts activity from the intent the drawer click started and keeps its
        // controller in charts.
        charts = Robolectric.buildActivity(Charts_Activity.class, shadowOf(main).getNextStartedActivity()).setup();
        FragmentActivity act = charts.get();
        ((ViewGroup) ((ViewGroup) act.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(tab).performClick();
        // The tab strip's first child holds one view per tab; the click commits a fragment change
        // that only takes effect once the looper idles.
        idle();
        // Returns the view of the first attached fragment of the requested type; if there is none,
        // the AssertionError names that type.
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type);
    }

    /** From now on a started load waits, as behind a busy worker, until the test runs it. */
    private static List<Runnable> hold() {
        List<Runnable> waiting = new ArrayList<>();
        // From here on, each execute only appends its work to the list, so the test decides when
        // and in which order loads run; a load nobody runs never finishes.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        return waiting;
    }

    private static void click(View v, int id) {
        v.findViewById(id).performClick();
        idle();
    }

    private static BarData data(View v) {
        return ((BarChart) v.findViewById(R.id.barchart)).getData();
    }

    /**
     * Data set 0 holds expense bars and set 1 income bars; x is the index of the day, month or
     * year label.
     */
    private static float bar(View v, int set, int x) {
        return data(v).getDataSets().get(set).getYVals().get(x).getVal();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Income, expense and balance in that order, e.g. income 100 and expense 50.5 read "$100.0
     * $50.5 $49.5".
     */
    private static String totals(View v) {
        return text(v, R.id.textViewIncomeAmount) + " " + text(v, R.id.textViewExpenseAmount) + " "
                + text(v, R.id.textViewBalanceAmount);
    }

    /**
     * Account 1 has income 100 and expense 30 on day 1 and expense 20.5 on day 3. Day index 2
     * therefore shows expense 20.5 and income 0, although account 2 has 1000 of income that day.
     */
    @Test
    public void dailyTabBarsEachDayOfTheMonthAndItsArrowsStepMonthOrYear() {
        // The month arrow changes the month name only: the year label stays.
        Calendar prev = (Calendar) NOW.clone();
        // Day 1 is set before stepping back a month, so the arithmetic starts from a day every
        // month has. The year is then forced back, so in January the expected month is December of
        // the same year.
        prev.set(Calendar.DAY_OF_MONTH, 1);
        prev.add(Calendar.MONTH, -1);
        prev.set(Calendar.YEAR, YEAR);
        add(format("yyyy-MM-dd", NOW, 1), "100", "INCOME", "1");
        add(format("yyyy-MM-dd", NOW, 1), "30", "EXPENSE", "1");
        add(format("yyyy-MM-dd", NOW, 3), "20.5", "EXPENSE", "1");
        add(format("yyyy-MM-dd", NOW, 3), "1000", "INCOME", "2");
        add(format("yyyy-MM-dd", prev, 2), "7", "EXPENSE", "1");

        View v = open(0, ChartsFragment.class);
        assertEquals(NOW.getActualMaximum(Calendar.DAY_OF_MONTH), data(v).getXVals().size());
        assertEquals(format("dd-MM-yyyy", NOW, 3), data(v).getXVals().get(2));
        assertEquals(30f, bar(v, 0, 0), 0);
        assertEquals(100f, bar(v, 1, 0), 0);
        assertEquals(20.5f, bar(v, 0, 2), 0);
        assertEquals(0f, bar(v, 1, 2), 0);
        assertEquals("$100.0 $50.5 $49.5", totals(v));

        // The previous month holds only the 7 expense on day 2, at index 1, so the balance is
        // -7.0.
        click(v, R.id.imageViewPreviousMonth);
        assertEquals(format("MMMM", prev, 1), text(v, R.id.textViewMonthText));
        assertEquals(String.valueOf(YEAR), text(v, R.id.textViewYearText));
        assertEquals(prev.getActualMaximum(Calendar.DAY_OF_MONTH), data(v).getXVals().size());
        assertEquals(7f, bar(v, 0, 1), 0);
        assertEquals("$0.0 $7.0 -$7.0", totals(v));

        // The next-year arrow keeps the shown month, so the first label is day 01 of that month
        // one year later, where no rows exist.
        click(v, R.id.imageViewNextYear);
        assertEquals(String.valueOf(YEAR + 1), text(v, R.id.textViewYearText));
        assertEquals("01-" + format("MM-", prev, 1) + (YEAR + 1), data(v).getXVals().get(0));
        assertEquals("$0.0 $0.0 $0.0", totals(v));
    }

    /**
     * January's 40 and 10 add up to one expense bar of 50 at index 0, and March's 25 of income
     * lands at index 2. Account 2's 500 and last year's 60 stay out of this year's totals.
     */
    @Test
    public void monthlyTabBarsTheTwelveMonthsOfTheShownYear() {
        add(YEAR + "-01-15", "40", "EXPENSE", "1");
        add(YEAR + "-01-31", "10", "EXPENSE", "1");
        add(YEAR + "-03-05", "25", "INCOME", "1");
        add(YEAR + "-03-06", "500", "INCOME", "2");
        add((YEAR - 1) + "-07-04", "60", "INCOME", "1");

        View v = open(1, MonthlyChartFragment.class);
        assertEquals(12, data(v).getXVals().size());
        assertEquals("Jan " + YEAR, data(v).getXVals().get(0));
        assertEquals("Dec " + YEAR, data(v).getXVals().get(11));
        assertEquals(50f, bar(v, 0, 0), 0);
        assertEquals(25f, bar(v, 1, 2), 0);
        assertEquals("$25.0 $50.0 -$25.0", totals(v));

        // Stepping back a year brings in the July income of 60 at index 6, with no expenses.
        click(v, R.id.imageViewPreviousYear);
        assertEquals(String.valueOf(YEAR - 1), text(v, R.id.textViewYearText));
        assertEquals("Jul " + (YEAR - 1), data(v).getXVals().get(6));
        assertEquals(60f, bar(v, 1, 6), 0);
        assertEquals("$60.0 $0.0 $60.0", totals(v));
    }

    /**
     * The labels run from two years back to this year with no gap, although only account 2 has a
     * row in the middle year. That 999 is left out, so that year's expense bar is 0. Totals:
     * income 80, expense 20 + 15 = 35, balance 45.
     */
    @Test
    public void yearlyTabBarsEveryYearFromTheFirstToTheLastTransaction() {
        add((YEAR - 2) + "-06-01", "80", "INCOME", "1");
        add((YEAR - 2) + "-12-31", "20", "EXPENSE", "1");
        add(YEAR + "-02-02", "15", "EXPENSE", "1");
        add((YEAR - 1) + "-05-05", "999", "EXPENSE", "2");

        View v = open(2, YearlyChartFragment.class);
        assertEquals(java.util.List.of(String.valueOf(YEAR - 2), String.valueOf(YEAR - 1), String.valueOf(YEAR)),
                data(v).getXVals());
        assertEquals(80f, bar(v, 1, 0), 0);
        assertEquals(20f, bar(v, 0, 0), 0);
        assertEquals(0f, bar(v, 0, 1), 0);
        assertEquals(15f, bar(v, 0, 2), 0);
        assertEquals("$80.0 $35.0 $45.0", totals(v));
    }

    /**
     * The previous month's load runs before the switch back, so its result reaches the main thread
     * during the next click's idle. The chart must not draw it, and later shows only the current
     * month's 30 expense.
     */
    @Test
    public void anOlderLoadDoesNotDrawOverTheMonthShownNow() {
        add(format("yyyy-MM-dd", NOW, 1), "30", "EXPENSE", "1");
        View v = open(0, ChartsFragment.class);
        List<Runnable> waiting = hold();
        click(v, R.id.imageViewPreviousMonth);
        waiting.remove(0).run();
        click(v, R.id.imageViewNextMonth);
        // While the newer load is still queued, the chart holds no data at all, for either month.
        assertNull(data(v));
        waiting.remove(0).run();
        idle();
        assertEquals(30f, bar(v, 0, 0), 0);
        assertEquals("$0.0 $30.0 -$30.0", totals(v));
    }

    @Test
    public void leavingWhileTheChartLoadsClosesItsDialogAndDropsTheLoad() {
        // Covers the daily and monthly tabs. open replaces charts on each round, so each destroy
        // hits the activity just opened.
        for (Class<? extends Fragment> tab : List.of(ChartsFragment.class, MonthlyChartFragment.class)) {
            View v = open(tab == ChartsFragment.class ? 0 : 1, tab);
            List<Runnable> waiting = hold();
            click(v, R.id.imageViewNextYear);
            // The year step's queued load has left its waiting dialog as the latest one shown.
            Dialog wait = ShadowDialog.getLatestDialog();
            charts.pause().stop().destroy();
            assertFalse(wait.isShowing());
            // The load is released only after destroy; running it and idling must finish without
            // failing the test.
            waiting.remove(0).run();
            idle();
        }
    }
}
