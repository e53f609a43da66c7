/*
 * Robolectric tests walk the real app from its launcher screen into Analytics, then check the
 * daily, monthly and custom-range tabs against six seeded transactions from last month. Five of
 * those rows use account "1" and one uses account "2", so the 999 row never appears in any
 * expected total. openAnalytics must run first: it stores the controller in the static analytics
 * field and makes AsyncTask loads run inline. hold swaps that executor for a queue so tests can
 * start several loads before any of them runs, and run drains the queue in order.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.activities.Add_Transaction_Activity;
import com.ixlevik.expensemanager.activities.Analytics_Activity;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Set by openAnalytics so a test can step the screen through lifecycle changes.
     */
    static ActivityController<Analytics_Activity> analytics;

    /** Day d of the previous month, as stored (yyyy-MM-dd), or as a Calendar. */
    static Calendar day(int d) {
        // If d is larger than the previous month's length, Calendar rolls the date into the next
        // month; the tests use only days 1 to 25.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, d);
        return c;
    }

    static String iso(int d) {
        // %tF formats the date as yyyy-MM-dd, the stored form passed to insertTransaction.
        return String.format("%tF", day(d));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app as a launcher would, adds the transactions and opens Analytics from the drawer. */
    static FragmentActivity openAnalytics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Loads run at once on the calling thread, so the results are ready after the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ExpenseUtils.setStringPref(app, "pref_selected_language_code", "en");
        // The launcher screen starts the next activity, and its class is loaded from that Intent's
        // name, so the test follows whichever main screen the app opens.
        Intent next = shadowOf(Robolectric.buildActivity(Activity_Navigation.class).setup().get()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Activity main = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        DatabaseHelper db = new DatabaseHelper(app);
        // Expected day 15 for account 1: income 100, and expenses 30 + 20 = 50. Day 14 adds an
        // expense of 7 and day 25 an expense of 50.
        db.insertTransaction("CASH", iso(15), "salary", "100", "INCOME", "10", "1");
        db.insertTransaction("CASH", iso(15), "lunch", "30", "EXPENSE", "4", "1");
        db.insertTransaction("CHEQUE", iso(15), "taxi", "20", "EXPENSE", "16", "1");
        db.insertTransaction("CASH", iso(14), "dinner", "7", "EXPENSE", "4", "1");
        db.insertTransaction("CASH", iso(25), "rent", "50", "EXPENSE", "9", "1");
        db.insertTransaction("CASH", iso(15), "other account", "999", "EXPENSE", "4", "2");
        main.findViewById(R.id.layAnalytics).performClick();
        analytics = Robolectric.buildActivity(Analytics_Activity.class, shadowOf(main).getNextStartedActivity()).setup();
        FragmentActivity act = analytics.get();
        idle();
        return act;
    }

    /** Shows tab i and returns its view. */
    static View tab(FragmentActivity act, int i) {
        ((ViewPager) act.findViewById(R.id.viewpager)).setCurrentItem(i, false);
        idle();
        return page(act, i);
    }

    /** The view of tab i, shown or kept beside the shown one. */
    static View page(FragmentActivity act, int i) {
        // FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and the
        // position. The pager also keeps the pages beside the shown one, so a test can read tab 0
        // and tab 2 while tab 1 is shown.
        return act.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i).getView();
    }

    /** From now on a started load waits, as behind a busy worker, until run() runs the waiting ones in order. */
    static List<Runnable> hold() {
        List<Runnable> waiting = new ArrayList<>();
        // Each started load is added to the list instead of running.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        return waiting;
    }

    static void run(List<Runnable> waiting) {
        // Runs in the order queued, and then idle delivers the results to the main thread.
        for (Runnable r : waiting) r.run();
        idle();
    }

    static void pick(int d) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = day(d);
        // The month comes from the previous-month Calendar, while the day is d itself.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), d);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void click(View v, int id) {
        v.findViewById(id).performClick();
        idle();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Income, expense and balance as shown. */
    static String totals(View v) {
        return text(v, R.id.textViewIncomeAmount) + " " + text(v, R.id.textViewExpenseAmount) + " " + text(v, R.id.textViewBalanceAmount);
    }

    private static List<Float> slices(View v, int pie) throws Exception {
        // Reads the graph's private slices list by reflection, keeping the order in which the
        // slices were added.
        Field f = PieGraph.class.getDeclaredField("slices");
        f.setAccessible(true);
        List<Float> out = new ArrayList<>();
        for (Object s : (List<?>) f.get(v.findViewById(pie))) out.add(((PieSlice) s).getValue());
        return out;
    }

    @Test
    public void dailyTabShowsTheDaysTotalsPiesAndGroupsAndOpensARow() throws Exception {
        FragmentActivity act = openAnalytics();
        View daily = tab(act, 0);
        click(daily, R.id.textViewDateText);
        pick(15);
        // Day 15 gives income 100, expenses 30 + 20 = 50 and a balance of 100 - 50 = 50.
        assertEquals("$100.0 $50.0 $50.0", totals(daily));
        assertEquals(List.of(100f), slices(daily, R.id.pieGraphIncome));
        // The cheque taxi row (20) comes before lunch (30).
        assertEquals(List.of(20f, 30f), slices(daily, R.id.pieGraphExpense));
        assertEquals("2 " + act.getString(R.string.expense_transactions_found), text(daily, R.id.textViewExpenseTransactions));

        ExpandableListView list = daily.findViewById(R.id.expandableListView1);
        // Three category groups: salary, lunch and taxi each have a different category id.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        int food = 0;
        while (!((app.model.CategoryTotal) list.getExpandableListAdapter().getGroup(food)).getName().equals("Food")) food++;
        View row = list.getExpandableListAdapter().getChildView(food, 0, true, null, list);
        assertEquals("lunch", text(row, R.id.textViewDescription));
        row.performClick();
        Intent edit = shadowOf(act).getNextStartedActivity();
        assertEquals(Add_Transaction_Activity.class.getName(), edit.getComponent().getClassName());
        // Lunch was the second row inserted, so it gets id 2 in the fresh database.
        assertEquals("2", edit.getStringExtra("TRANSACTION_ID"));
        assertEquals("lunch", text(Robolectric.buildActivity(Add_Transaction_Activity.class, edit).setup().get().getWindow().getDecorView(), R.id.editTextNote));

        click(daily, R.id.imageViewPrevious);
        // The day before is day 14, which has only the dinner expense of 7.
        assertEquals("$0.0 $7.0 -$7.0", totals(daily));
        click(daily, R.id.imageViewNext);
        assertEquals("$100.0 $50.0 $50.0", totals(daily));
    }

    @Test
    public void monthlyArrowsAndCustomRangeSumTheirPeriod() throws Exception {
        FragmentActivity act = openAnalytics();
        View monthly = tab(act, 1);
        click(monthly, R.id.imageViewPrevious);
        assertEquals(String.format("%tB %<tY", day(1)), text(monthly, R.id.textViewDateText));
        // The whole month gives income 100, expenses 30 + 20 + 7 + 50 = 107, and a balance of -7.
        assertEquals("$100.0 $107.0 -$7.0", totals(monthly));
        click(monthly, R.id.imageViewNext);
        // The current month has no seeded rows, so every total is zero.
        assertEquals("$0.0 $0.0 $0.0", totals(monthly));

        View custom = tab(act, 2);
        click(custom, R.id.layEditDates);
        Dialog range = ShadowDialog.getLatestDialog();
        range.findViewById(R.id.layStartDate).performClick();
        pick(14);
        range.findViewById(R.id.layEndDate).performClick();
        pick(20);
        range.findViewById(R.id.textViewSave).performClick();
        idle();
        // Days 14 to 20 leave out the day-25 rent: expenses 30 + 20 + 7 = 57, and a balance of 43.
        assertEquals("$100.0 $57.0 $43.0", totals(custom));
    }

    @Test
    public void searchMatchesNoteOrCategoryAndFilterKeepsChosenPayTypes() throws Exception {
        FragmentActivity act = openAnalytics();
        View daily = tab(act, 0);
        click(daily, R.id.textViewDateText);
        pick(15);
        TextView search = daily.findViewById(R.id.editTextSearch);
        search.setText("LUNCH");
        idle();
        // The search ignores case: "LUNCH" matches only the lunch note.
        assertEquals("$0.0 $30.0 -$30.0", totals(daily));
        search.setText("transport");
        idle();
        // "transport" matches no note, so the 20 here shows it matched the taxi row by its
        // category.
        assertEquals("$0.0 $20.0 -$20.0", totals(daily));
        search.setText("");
        idle();

        click(daily, R.id.imageViewFilter);
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.checkBoxCheque).performClick();
        filter.findViewById(R.id.textViewSave).performClick();
        idle();
        // With the cheque box clicked, only the CHEQUE taxi row stays, so income drops to 0.
        assertEquals("$0.0 $20.0 -$20.0", totals(daily));
    }

    /** A load started while the one before it has not run yet: each row is still counted once. */
    @Test
    public void aLoadStartedBeforeTheLastOneRanCountsEachRowOnce() throws Exception {
        FragmentActivity act = openAnalytics();
        click(page(act, 0), R.id.textViewDateText);
        pick(15);
        View monthly = tab(act, 1);
        click(monthly, R.id.imageViewPrevious);
        View daily = page(act, 0), custom = page(act, 2);
        List<Runnable> waiting = hold();
        // Every click from here on only queues its load, so several loads per tab are waiting
        // before any of them runs.
        click(daily, R.id.imageViewNext);
        click(daily, R.id.imageViewPrevious);
        click(monthly, R.id.imageViewNext);
        click(monthly, R.id.imageViewPrevious);
        click(custom, R.id.layEditDates);
        Dialog range = ShadowDialog.getLatestDialog();
        range.findViewById(R.id.layStartDate).performClick();
        pick(14);
        range.findViewById(R.id.layEndDate).performClick();
        pick(20);
        range.findViewById(R.id.textViewSave).performClick();
        click(custom, R.id.imageViewFilter);
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewSave).performClick();
        // If rows from an earlier load were added on top of a later one, these totals would come
        // out doubled or mixed.
        run(waiting);
        assertEquals("$100.0 $50.0 $50.0", totals(daily));
        assertEquals("$100.0 $107.0 -$7.0", totals(monthly));
        assertEquals("$100.0 $57.0 $43.0", totals(custom));
    }

    /** Leaving the screen right after coming back, while each tab's load waits, ends those loads quietly. */
    @Test
    public void leavingWhileTheTabsLoadEndsTheLoads() throws Exception {
        tab(openAnalytics(), 1);
        List<Runnable> waiting = hold();
        // Pausing and resuming starts the loads, and the screen is destroyed before any of them
        // runs.
        analytics.pause().resume().pause().stop().destroy();
        run(waiting);
        // One queued load for each of the three tabs, all run after destroy without throwing.
        assertEquals(3, waiting.size());
    }
}
