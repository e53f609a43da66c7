/*
 * Robolectric tests of the home screen. They cover first-run setup, the monthly list with its
 * totals, the sort menu, the month and year arrows, the add and edit navigation, the drawer, a
 * race between two list loads, and the rating prompt on every tenth start. The static helpers are
 * shared with other test classes. `home()` makes `AsyncTask` work run inline and then idles the
 * main looper, so the list and totals are on screen when it returns. Each test inserts rows
 * through `DatabaseHelper` before starting the screen so that the first load sees them.
 */
package com.ixlevik.expensemanager.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.model.TransactionRecord;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.ExpenseUtils;
import com.ixlevik.expensemanager.utils.NotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final Context app = RuntimeEnvironment.getApplication();

    /** Starts the home screen; its list loads inline (AsyncTask) and shows after idle(). */
    static ActivityController<MainActivity> home() {
        // With `Runnable::run` as the executor, background work runs on the calling thread, and
        // its results posted to the main looper are delivered by the `idle()` that follows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return home;
    }

    static MainActivity start() {
        return home().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The transaction types of the home list, top to bottom. */
    static String types(MainActivity a) {
        ListView list = a.findViewById(R.id.listView1);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s.append(((TransactionRecord) list.getAdapter().getItem(i)).getType().charAt(0));
        }
        return s.toString();
    }

    @Test
    public void firstRunSetsUpAccountCategoriesCurrencyAndReminder() {
        start();
        DatabaseHelper db = new DatabaseHelper(app);
        // The first start creates account "1" named "Personal" with 16 categories, sets "$" as the
        // currency and schedules a reminder alarm.
        assertEquals("1", ExpenseUtils.getStringPref(app, "pref_acc_id"));
        assertEquals("Personal", db.getAccountName("1"));
        assertEquals(16, db.getCategoriesByAccount("1").getCount());
        assertEquals("$", ExpenseUtils.getStringPref(app, "pref_currency_symbol"));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // The alarm's pending intent targets `NotificationReceiver`, and its trigger time falls at
        // hour 20.
        assertEquals(NotificationReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));

        // A second start adds no second account and no more categories.
        start();
        assertEquals(1, db.getAllAccounts().getCount());
        assertEquals(16, db.getCategoriesByAccount("1").getCount());
    }

    @Test
    public void monthListTotalsArrowsSortAndNavigation() {
        DatabaseHelper db = new DatabaseHelper(app);
        Calendar c = Calendar.getInstance();
        // `%<tm` reuses the same Calendar argument, giving a prefix such as "2024-03-" for the
        // current month.
        String month = String.format("%tY-%<tm-", c);
        // Three rows fall in account "1" this month: expense 50, income 100 and expense 100. The
        // fourth belongs to account "2" and is left out, so the totals are income 100, expense 150
        // and balance -50.
        db.insertTransaction("CASH", month + "01", "", "50", "EXPENSE", "4", "1");
        db.insertTransaction("CASH", month + "02", "", "100", "INCOME", "4", "1");
        db.insertTransaction("CASH", month + "03", "", "100", "EXPENSE", "4", "1");
        db.insertTransaction("CASH", month + "04", "", "9", "INCOME", "4", "2");
        // In January the extra month is February rather than December, so that it stays in the
        // current year. The arrow tapped later is chosen to match.
        boolean january = c.get(Calendar.MONTH) == 0;
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) + (january ? 1 : -1));
        db.insertTransaction("CASH", String.format("%tY-%<tm-15", c), "", "7", "INCOME", "4", "1");

        MainActivity a = start();
        View root = a.getWindow().getDecorView();
        // In date order the rows are 01 E, 02 I, 03 E. Sorting by income puts the income row
        // first, sorting by expense puts it last, and sorting by date restores "EIE".
        assertEquals("EIE", types(a));
        assertEquals("$100.0", text(root, R.id.textViewIncomeAmount));
        assertEquals("$150.0", text(root, R.id.textViewExpenseAmount));
        assertEquals("-$50.0", text(root, R.id.textViewBalanceAmount));

        shadowOf(a).clickMenuItem(R.id.action_sort_by_income);
        idle();
        assertEquals("IEE", types(a));
        shadowOf(a).clickMenuItem(R.id.action_sort_by_expense);
        idle();
        assertEquals("EEI", types(a));
        shadowOf(a).clickMenuItem(R.id.action_sort_by_date);
        idle();
        assertEquals("EIE", types(a));

        // The other month holds only the income of 7, so its balance is $7.0.
        a.findViewById(january ? R.id.imageViewNextMonth : R.id.imageViewPreviousMonth).performClick();
        idle();
        assertEquals("I", types(a));
        assertEquals("$7.0", text(root, R.id.textViewBalanceAmount));
        // The previous year has no rows, so the list is empty and the no-transactions text is
        // shown.
        a.findViewById(R.id.imageViewPreviousYear).performClick();
        idle();
        assertEquals("", types(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.textViewNoTransactionsFound).getVisibility());
        // Both arrows are tapped before a single `idle()`, and together they return to the current
        // month's three rows.
        a.findViewById(R.id.imageViewNextYear).performClick();
        a.findViewById(january ? R.id.imageViewPreviousMonth : R.id.imageViewNextMonth).performClick();
        idle();
        assertEquals("EIE", types(a));

        // The add button starts `Add_Transaction_Activity` with no extras at all.
        a.findViewById(R.id.fabAddNewTransaction).performClick();
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(Add_Transaction_Activity.class.getName(), add.getComponent().getClassName());
        assertNull(add.getExtras());
        ListView list = a.findViewById(R.id.listView1);
        // Row 1 in date order is the income dated 02, the second row inserted, so its id is "2".
        list.performItemClick(null, 1, 0);
        assertEquals("2", shadowOf(a).getNextStartedActivity().getStringExtra("TRANSACTION_ID"));

        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // The drawer toggle is the `ImageButton` child of the toolbar, and clicking it starts the
        // drawer's slide.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        // A second of looper time lets the slide animation run before its last frame is computed.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        drawer.computeScroll(); // the slide's last frame, which a real screen draws
        idle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Tapping the drawer header reveals the accounts list.
        a.findViewById(R.id.layHeaderTitle).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.listViewAccounts).getVisibility());
    }

    @Test
    public void arrowsTappedBeforeTheLoadEndsListTheMonthOnce() {
        new DatabaseHelper(app).insertTransaction("CASH", String.format("%tY-%<tm-01", Calendar.getInstance()), "", "50", "EXPENSE", "4", "1");
        MainActivity a = start();
        List<Runnable> loads = new ArrayList<>();
        // From here each list load is queued instead of run, so the two arrow taps queue two loads
        // before either finishes. Running them in order must leave the current month's one expense
        // shown once, with a $50.0 expense total.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        a.findViewById(R.id.imageViewNextMonth).performClick();
        a.findViewById(R.id.imageViewPreviousMonth).performClick();
        for (Runnable load : loads) load.run();
        idle();
        assertEquals("E", types(a));
        assertEquals("$50.0", text(a.getWindow().getDecorView(), R.id.textViewExpenseAmount));
    }

    @Test
    public void everyTenthStartAsksForARatingThenFeedbackOrStore() {
        // Starts 1 to 9 show no dialog, and the tenth shows the rating dialog.
        for (int i = 1; i <= 9; i++) {
            start();
            assertNull(ShadowDialog.getLatestDialog());
        }
        MainActivity a = start();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        ((RatingBar) rate.findViewById(R.id.ratingBar1)).setRating(2);
        assertEquals(a.getString(R.string.strRateDialogTitle1), text(rate.getWindow().getDecorView(), R.id.textViewTitle));
        rate.findViewById(R.id.btnRate).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertFalse(rate.isShowing());
        ((EditText) feedback.findViewById(R.id.editTextFeedback)).setText("More charts");
        feedback.findViewById(R.id.textViewSubmit).performClick();
        // The started intent carries the mail intent in `EXTRA_INTENT`. That mail intent is
        // addressed by mailto to the support address and has the typed text as its body.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + Uri.encode(a.getString(R.string.support_email_id)), mail.getDataString());
        assertEquals("More charts", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Setting the count to 9 makes the next start the tenth, so the prompt shows again.
        ExpenseUtils.setIntPref(app, "rate_app_count", 9);
        a = start();
        rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.ratingBar1)).setRating(5);
        rate.findViewById(R.id.btnRate).performClick();
        assertEquals(a.getString(R.string.playstore_url), shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals("RATED", ExpenseUtils.getStringPref(app, "rate_app"));
        // Clearing the latest dialog lets the final null check prove that a tenth start after
        // "RATED" shows no prompt.
        ShadowDialog.reset();
        ExpenseUtils.setIntPref(app, "rate_app_count", 9);
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
