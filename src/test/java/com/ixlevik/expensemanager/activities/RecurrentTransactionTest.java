/*
 * A single end-to-end Robolectric test of recurring rules, driven through helpers of
 * `AddTransactionActivityTest`. A rule is added from the rules screen through the add screen with
 * its recurrence spinner, is listed, and is turned into one transaction on its date by a home
 * start. It is then edited through the edit screen and finally deleted. Reads go straight to
 * `DatabaseHelper` cursors through the `column` helper.
 */
package com.ixlevik.expensemanager.activities;

import static com.ixlevik.expensemanager.activities.AddTransactionActivityTest.column;
import static com.ixlevik.expensemanager.activities.AddTransactionActivityTest.confirmDelete;
import static com.ixlevik.expensemanager.activities.AddTransactionActivityTest.open;
import static com.ixlevik.expensemanager.activities.AddTransactionActivityTest.pick;
import static com.ixlevik.expensemanager.activities.AddTransactionActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecurrentTransactionTest {

    @Test
    public void ruleIsAddedListedTurnedIntoATransactionOnceOnItsDateEditedAndDeleted() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The home screen is started first, which on a first run creates account "1" and its
        // categories, including "Fun".
        MainActivityTest.start();
        ActivityController<Recurrent_Transaction_Activity> rules =
                Robolectric.buildActivity(Recurrent_Transaction_Activity.class).setup();
        ListView list = rules.get().findViewById(R.id.listView1);

        rules.get().findViewById(R.id.fabAddNewTransaction).performClick();
        Activity add = open(Add_Transaction_Activity.class, shadowOf(rules.get()).getNextStartedActivity());
        // Opened from the rules screen, the add screen shows the recurrence spinner.
        assertEquals(View.VISIBLE, add.findViewById(R.id.spinnerRecurrence).getVisibility());
        type(add, R.id.editTextAmount, "40");
        pick(add, "Fun");
        add.findViewById(R.id.buttonSave).performClick();
        assertTrue(add.isFinishing());
        // Saving creates a rule and no transaction. The rule's type is DAILY and its next date is
        // today.
        assertEquals(0, db.getTransactionsByAccount("1").getCount());
        String today = ExpenseUtils.getCurrentDate();
        String rule = column(db.getRecurrentsByAccount("1"), "Recurrent_Column_Id");
        assertEquals("DAILY " + today, column(db.getRecurrentById(rule), "Recurrent_Type") + " "
                + column(db.getRecurrentById(rule), "Recurrent_Next_Date"));
        // Pausing and resuming the rules screen reloads its list, which then holds the new rule.
        rules.pause().resume();
        assertEquals(1, list.getAdapter().getCount());

        // Two home starts yield only one transaction of 40 dated today. The first start uses the
        // due rule and moves its next date to tomorrow, so the second start finds nothing due.
        MainActivityTest.start();
        MainActivityTest.start();
        assertEquals(1, db.getTransactionsByAccount("1").getCount());
        assertEquals("40 " + today, column(db.getTransactionsByAccount("1"), "Transaction_Amount") + " "
                + column(db.getTransactionsByAccount("1"), "Transaction_Date"));
        // Tomorrow is computed by the same utility that advances the rule, so the check does not
        // depend on month or year ends.
        String tomorrow = ExpenseUtils.nextRecurrenceDate(add, "DAILY", today);
        assertEquals(tomorrow, column(db.getRecurrentById(rule), "Recurrent_Next_Date"));

        // Tapping the rule opens the edit screen with Daily selected. There the amount becomes 45
        // and spinner item 2 sets MONTHLY. After saving, the next date is still the earlier
        // tomorrow, since changing the type does not recompute it.
        list.performItemClick(null, 0, 0);
        Intent editIntent = shadowOf(rules.get()).getNextStartedActivity();
        Activity edit = open(Recurrent_Transaction_Edit_Activity.class, editIntent);
        assertEquals(add.getString(R.string.recc_daily),
                ((Spinner) edit.findViewById(R.id.spinnerRecurrence)).getSelectedItem());
        type(edit, R.id.editTextAmount, "45");
        ((Spinner) edit.findViewById(R.id.spinnerRecurrence)).setSelection(2);
        edit.findViewById(R.id.buttonSave).performClick();
        assertEquals("MONTHLY 45 " + tomorrow, column(db.getRecurrentById(rule), "Recurrent_Type") + " "
                + column(db.getRecurrentById(rule), "Recurrent_Amount") + " "
                + column(db.getRecurrentById(rule), "Recurrent_Next_Date"));

        // The same edit intent is opened again to delete the rule. Afterwards the rule's cursor is
        // empty and the reloaded list shows the no-transactions text.
        Activity delete = open(Recurrent_Transaction_Edit_Activity.class, editIntent);
        confirmDelete(delete);
        assertEquals(0, db.getRecurrentById(rule).getCount());
        rules.pause().resume();
        assertEquals(View.VISIBLE, rules.get().findViewById(R.id.textViewNoTransactionsFound).getVisibility());
    }
}
