/*
 * Tests the two home screen widget providers against Robolectric's AppWidgetManager and a database
 * seeded in setUp. setUp creates accounts 1 and 2 and selects account 1 with "$" as the currency
 * symbol. It adds transactions dated today, another day this month, another month this year and
 * one year ago, so each period filter picks a different subset. A widget row stored with
 * insertWidget (period, pay type, account id) decides what that widget totals. The tests read the
 * rendered text through text and totals, and follow taps through the intents they start.
 */
package com.ixlevik.expensemanager.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.activities.Add_Transaction_Activity;
import com.ixlevik.expensemanager.activities.MainActivity;
import com.ixlevik.expensemanager.activities.settings.Activity_Navigation;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = new DatabaseHelper(app);
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);

    private String text(int widgetId, int viewId) {
        // getViewFor gives the view last rendered for that widget id.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** Income, expense and balance as the widget shows them. */
    private String totals(int widgetId) {
        return text(widgetId, R.id.textViewIncome) + " " + text(widgetId, R.id.textViewExpense) + " "
                + text(widgetId, R.id.textViewBalance);
    }

    /**
     * Formats today shifted back by minus units of field as yyyy-MM-dd, the format the rows are
     * stored in. For example, date(Calendar.YEAR, 1) is this day one year ago.
     */
    private static String date(int field, int minus) {
        Calendar c = Calendar.getInstance();
        c.add(field, -minus);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private Intent tap(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Widget clicks go out through PendingIntents, so the started intent is read from the
        // application's shadow.
        return shadowOf(app).getNextStartedActivity();
    }

    @Before
    public void setUp() {
        db.insertAccount("Personal");
        db.insertAccount("Work");
        ExpenseUtils.setStringPref(app, "pref_acc_id", "1");
        ExpenseUtils.setStringPref(app, "pref_acc_name", "Personal");
        ExpenseUtils.setStringPref(app, "pref_currency_symbol", "$");
        ExpenseUtils.setStringPref(app, "pref_selected_language_code", "en");
        // Worked example: if today is 2024-03-17, the month date is 2024-03-01 and the year date
        // is 2024-01-15. If today is 2024-03-01, the month date becomes 2024-03-02. In January,
        // the year date becomes 2024-02-15.
        String today = date(Calendar.DATE, 0);
        // Dates of this month and this year other than today (day 1 / January, or the 2nd of either).
        String month = today.substring(0, 8) + (today.endsWith("-01") ? "02" : "01");
        // Account 2 gets income 100 today, a cash expense of 20 this month, a cheque expense of 3
        // this year and a cash expense of 1000 a year ago. Account 1 gets only income 7 today.
        String year = today.substring(0, 5) + (today.substring(5, 7).equals("01") ? "02" : "01") + "-15";
        db.insertTransaction("CASH", today, "", "100", "INCOME", "1", "2");
        db.insertTransaction("CASH", month, "", "20", "EXPENSE", "1", "2");
        db.insertTransaction("CHEQUE", year, "", "3", "EXPENSE", "1", "2");
        db.insertTransaction("CASH", date(Calendar.YEAR, 1), "", "1000", "EXPENSE", "1", "2");
        db.insertTransaction("CASH", today, "", "7", "INCOME", "1", "1");
    }

    @Test
    public void configuredWidgetShowsTotalsForItsPeriodPayTypeAndAccount() {
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity config = Robolectric.buildActivity(WidgetConfigurationActivity.class, intent).setup().get();
        // Spinner positions: period 2 is Monthly, pay type 1 is Cash and account 1 is Work, as the
        // label assertion confirms.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerPeriod)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.spinnerPayType)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.spinnerAccount)).setSelection(1);
        dialog.findViewById(R.id.textViewOk).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals("(Monthly, Cash, Work)", text(id, R.id.textViewTimePeriod)
                + text(id, R.id.textViewPayType) + text(id, R.id.textViewAccountName));
        // Monthly cash for Work counts income 100 and expense 20, leaving a balance of 80. The
        // cheque row and last year's row are left out.
        assertEquals("$100.0 $20.0 $80.0", totals(id));
    }

    @Test
    public void totalsFollowPeriodPayTypeAndAccount() {
        int[] ids = widgets.createWidgets(MyWidgetProvider.class, R.layout.widget_layout, 6);
        // Each row holds the period, pay type and account id for the widget at the same index.
        String[][] rows = {{"Daily", "ALL", "2"}, {"Monthly", "ALL", "2"}, {"Yearly", "ALL", "2"},
                {"All", "ALL", "2"}, {"All", "CHEQUE", "2"}, {"All", "ALL", "1"}};
        for (int i = 0; i < ids.length; i++) {
            db.insertWidget(String.valueOf(ids[i]), rows[i][0], rows[i][1], rows[i][2]);
        }
        new MyWidgetProvider().onUpdate(app, manager, ids);

        // Daily counts only today's 100. Yearly adds the cheque 3 to the 20, giving 23. All adds
        // last year's 1000, giving 1023 and a balance of 100 - 1023 = -923, shown as " - $923.0".
        // CHEQUE alone gives 3. Account 1 gives 7.
        assertEquals("$100.0 $0.0 $100.0", totals(ids[0]));
        assertEquals("$100.0 $20.0 $80.0", totals(ids[1]));
        assertEquals("$100.0 $23.0 $77.0", totals(ids[2]));
        assertEquals("$100.0 $1023.0  - $923.0", totals(ids[3]));
        assertEquals("$0.0 $3.0  - $3.0", totals(ids[4]));
        assertEquals("$7.0 $0.0 $7.0", totals(ids[5]));
    }

    @Test
    public void widgetsFoundUnstoredCountEveryPayType() {
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        ExpenseUtils.setStringPref(app, "pref_acc_id", "2");
        ExpenseUtils.setStringPref(app, "pref_acc_name", "Work");
        // ensureActiveAccount registers the widget (period and pay type "all") through refreshWidgets.
        ExpenseUtils.ensureActiveAccount(app);

        assertEquals("(All, All, Work)", text(id, R.id.textViewTimePeriod)
                + text(id, R.id.textViewPayType) + text(id, R.id.textViewAccountName));
        // The new row covers every period and pay type for account 2, so its totals match the
        // "All" row above.
        assertEquals("$100.0 $1023.0  - $923.0", totals(id));
    }

    @Test
    public void tappingTheWidgetOpensTheAppOnItsAccount() {
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        db.insertWidget(String.valueOf(id), "All", "ALL", "2");
        Intent opened = tap(id, R.id.layWidgetMain);
        assertEquals(Activity_Navigation.class.getName(), opened.getComponent().getClassName());

        // Activity_Navigation passes the widget's intent on to MainActivity, which makes the
        // widget's account 2 the selected one.
        Activity navigation = Robolectric.buildActivity(Activity_Navigation.class, opened).setup().get();
        Intent main = shadowOf(navigation).getNextStartedActivity();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals("2", ExpenseUtils.getStringPref(app, "pref_acc_id"));
        assertEquals("Work", ExpenseUtils.getStringPref(app, "pref_acc_name"));
    }

    /** The account the add screen adds to, as it hands it to the category list. */
    private String addScreenAccount(Intent intent) {
        // The account is read from the ACCOUNT_ID extra of the category picker that the add screen
        // starts for a result.
        Activity add = Robolectric.buildActivity(Add_Transaction_Activity.class, intent).setup().get();
        add.findViewById(R.id.textViewCategory).performClick();
        return shadowOf(add).getNextStartedActivityForResult().intent.getStringExtra("ACCOUNT_ID");
    }

    @Test
    public void plusOpensTheAddScreenForTheWidgetsAccountElseTheSelectedOne() {
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        db.insertWidget(String.valueOf(id), "All", "ALL", "2");
        Intent add = tap(id, R.id.imageViewAddTransaction);
        assertEquals(Add_Transaction_Activity.class.getName(), add.getComponent().getClassName());
        assertEquals("2", addScreenAccount(add));

        db.deleteWidget(String.valueOf(id));
        // The same intent again, after the widget row is gone: no stored account is found, so the
        // add screen uses the selected account 1.
        assertEquals("1", addScreenAccount(add));
    }

    @Test
    public void addTransactionWidgetOpensTheAddScreen() {
        int id = widgets.createWidget(MyWidgetProviderAddTransaction.class, R.layout.widget_layout_add_transaction);
        Intent add = tap(id, R.id.layWidgetMain);
        assertEquals(Add_Transaction_Activity.class.getName(), add.getComponent().getClassName());
        // The add-transaction widget has no stored row, so the selected account 1 is used.
        assertEquals("1", addScreenAccount(add));
    }

    @Test
    public void removingAWidgetRemovesOnlyItsRow() {
        int[] ids = widgets.createWidgets(MyWidgetProvider.class, R.layout.widget_layout, 2);
        db.insertWidget(String.valueOf(ids[0]), "All", "ALL", "1");
        db.insertWidget(String.valueOf(ids[1]), "All", "ALL", "2");
        // A deletion broadcast naming one widget id removes only that row.
        new MyWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));

        assertEquals("", db.getWidgetAccountId(String.valueOf(ids[0])));
        assertEquals("2", db.getWidgetAccountId(String.valueOf(ids[1])));
    }

    @Test
    public void bootRefreshesBothKindsOfWidgets() {
        int balance = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        int add = widgets.createWidget(MyWidgetProviderAddTransaction.class, R.layout.widget_layout_add_transaction);
        db.insertWidget(String.valueOf(balance), "Daily", "ALL", "2");
        // With views recreated on every update, a refreshed add widget gets a new view object,
        // which assertNotSame detects.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        Object addView = widgets.getViewFor(add);

        // The boot broadcast refreshes both providers, and idling runs any work they post.
        new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The daily widget for account 2 counts only today's income of 100.
        assertEquals("$100.0 $0.0 $100.0", totals(balance));
        assertNotSame(addView, widgets.getViewFor(add));
    }
}
