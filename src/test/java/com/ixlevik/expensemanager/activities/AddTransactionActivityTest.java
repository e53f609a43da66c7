/*
 * Drives the add and edit transaction screen through Robolectric, starting from the home list,
 * from an intent carrying an account id, or from a bare intent. Small helpers open each activity
 * from the intent the previous screen started, fill fields, and carry a category choice from
 * Category_Select_Activity back to the add screen by hand. Each test then checks the rows written
 * through DatabaseHelper and the totals the home screen shows after a pause and resume. The
 * database and preferences are shared through the application context, so every helper sees what
 * the activities wrote.
 */
package com.ixlevik.expensemanager.activities;

import static com.ixlevik.expensemanager.activities.MainActivityTest.idle;
import static com.ixlevik.expensemanager.activities.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AddTransactionActivityTest {

    /**
     * Built on the Robolectric application, so it opens the same database the activities write to.
     * JUnit creates a new test object per test, so each test gets its own helper.
     */
    final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume, so the returned screen is already showing and has
        // read the intent's extras.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Only replaces the text; the amount is validated by the screen when Save is tapped.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the category field of the add screen and opens the Category_Select_Activity it starts. */
    static Category_Select_Activity categories(Activity add) {
        add.findViewById(R.id.textViewCategory).performClick();
        // Robolectric does not launch the started activity, so the intent is taken from the shadow
        // and opened here. The two screens are not linked, which is why choose() must forward the
        // result itself.
        return open(Category_Select_Activity.class, shadowOf(add).getNextStartedActivityForResult().intent);
    }

    /** Taps the named row of the category list and hands its result back to the add screen. */
    static void choose(Activity add, Category_Select_Activity select, String name) {
        ListView list = select.findViewById(R.id.listView1);
        int i = 0;
        while (!text(list.getAdapter().getView(i, null, list), R.id.textViewCatName).equals(name)) i++;
        list.performItemClick(null, i, 0);
        // The select screen's own intent serves as the request to match, and its recorded result
        // code and data are delivered to the add screen.
        shadowOf(add).receiveResult(select.getIntent(), shadowOf(select).getResultCode(),
                shadowOf(select).getResultIntent());
    }

    static void pick(Activity add, String name) {
        choose(add, categories(add), name);
    }

    static String column(Cursor c, String name) {
        // Always reads the first row only, and fails the test if the cursor is empty.
        assertTrue(c.moveToFirst());
        return c.getString(c.getColumnIndex(name));
    }

    static void confirmDelete(Activity a) {
        a.findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void addEditAndDeleteFromTheHomeScreenWhoseTotalsFollow() {
        ActivityController<MainActivity> home = MainActivityTest.home();
        View root = home.get().getWindow().getDecorView();
        ListView list = home.get().findViewById(R.id.listView1);

        home.get().findViewById(R.id.fabAddNewTransaction).performClick();
        Activity add = open(Add_Transaction_Activity.class, shadowOf(home.get()).getNextStartedActivity());
        type(add, R.id.editTextAmount, "12.5");
        type(add, R.id.editTextNote, "lunch");
        pick(add, "Food");
        add.findViewById(R.id.buttonSave).performClick();
        assertTrue(add.isFinishing());
        // The screen was opened from home with no account extra, so the row is looked up under
        // account "1".
        Cursor c = db.getTransactionsByAccount("1");
        assertEquals(1, c.getCount());
        String id = column(c, "Transaction_Id");
        // One joined string checks five columns at once: EXPENSE and CASH are what the screen
        // saves when neither is changed, the amount is stored as typed, and the date is today's.
        assertEquals("EXPENSE 12.5 CASH lunch " + ExpenseUtils.getCurrentDate(), column(c, "Transaction_Type") + " "
                + column(c, "Transaction_Amount") + " " + column(c, "Transaction_PayType") + " "
                + column(c, "Transaction_Note") + " " + column(c, "Transaction_Date"));
        String food = column(c, "Transaction_Cat_Id");
        assertEquals(1, db.getCategoryCount(food));
        // The totals are only re-read on resume, so the home screen is paused and resumed and its
        // posted work drained before reading them.
        home.pause().resume();
        idle();
        assertEquals("-$12.5", text(root, R.id.textViewBalanceAmount));

        // Tapping a row reopens the same screen in edit mode, filled from the stored row.
        list.performItemClick(null, 0, 0);
        Activity edit = open(Add_Transaction_Activity.class, shadowOf(home.get()).getNextStartedActivity());
        assertEquals("12.5", text(edit.getWindow().getDecorView(), R.id.editTextAmount));
        assertEquals("Food", text(edit.getWindow().getDecorView(), R.id.textViewCategory));
        ((RadioButton) edit.findViewById(R.id.radioButtonIncome)).setChecked(true);
        type(edit, R.id.editTextAmount, "20");
        ((Spinner) edit.findViewById(R.id.spinnerPayType)).setSelection(2);
        edit.findViewById(R.id.textViewDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar first = Calendar.getInstance();
        // Moves the date to the first day of the current month. The expected string is built from
        // the same Calendar with %tY-%<tm-01, giving a four-digit year, a zero-padded month and
        // day 01.
        picker.updateDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        edit.findViewById(R.id.buttonSave).performClick();
        c = db.getTransactionById(id);
        assertEquals("INCOME 20 CHEQUE " + String.format("%tY-%<tm-01", first), column(c, "Transaction_Type") + " "
                + column(c, "Transaction_Amount") + " " + column(c, "Transaction_PayType") + " "
                + column(c, "Transaction_Date"));
        // Still 1 after the edit, so saving over an existing row does not count the category a
        // second time.
        assertEquals(1, db.getCategoryCount(food));
        home.pause().resume();
        idle();
        // Switching the row to INCOME moves all 20 from the expense total to income; totals are
        // printed with one decimal.
        assertEquals("$20.0", text(root, R.id.textViewIncomeAmount));
        assertEquals("$0.0", text(root, R.id.textViewExpenseAmount));
        assertEquals("$20.0", text(root, R.id.textViewBalanceAmount));

        list.performItemClick(null, 0, 0);
        Activity delete = open(Add_Transaction_Activity.class, shadowOf(home.get()).getNextStartedActivity());
        confirmDelete(delete);
        assertTrue(delete.isFinishing());
        // getTransactionById returns an empty cursor once the row is gone, rather than null.
        assertEquals(0, db.getTransactionById(id).getCount());
        home.pause().resume();
        idle();
        assertEquals("$0.0", text(root, R.id.textViewBalanceAmount));
        // With no rows left, the home screen shows its empty-state text.
        assertEquals(View.VISIBLE, root.findViewById(R.id.textViewNoTransactionsFound).getVisibility());
    }

    @Test
    public void addsToTheGivenAccountWithACategoryAddedWhilePicking() {
        db.insertAccount("Personal");
        db.insertAccount("Work");
        // The preferred account is "1" while the intent names "2"; the assertions below show that
        // the extra decides where the row goes.
        ExpenseUtils.setStringPref(RuntimeEnvironment.getApplication(), "pref_acc_id", "1");
        Activity add = open(Add_Transaction_Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Add_Transaction_Activity.class).putExtra("ACCOUNT_ID", "2"));
        type(add, R.id.editTextAmount, "30");
        Category_Select_Activity select = categories(add);
        // The new category is created inside the selection screen before any row is picked, so it
        // has to show up in that same open list.
        select.findViewById(R.id.addNewCategory).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextCatName)).setText("Gifts");
        dialog.findViewById(R.id.imageViewCategoryIcon).performClick();
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
        dialog.findViewById(R.id.textViewSave).performClick();
        choose(add, select, "Gifts");
        add.findViewById(R.id.buttonSave).performClick();

        assertEquals(0, db.getTransactionsByAccount("1").getCount());
        Cursor c = db.getTransactionsByAccount("2");
        assertEquals(1, c.getCount());
        assertEquals("Gifts", db.getCategoryName(column(c, "Transaction_Cat_Id")));
        // The new category belongs to account "2", the account from the intent, and not to the
        // preferred account.
        assertEquals("2", column(db.getCategoriesByAccount("2"), "Category_Account_Id"));
    }

    @Test
    public void refusesAnEmptyOrZeroAmountAndAMissingCategory() {
        ExpenseUtils.setStringPref(RuntimeEnvironment.getApplication(), "pref_acc_id", "1");
        db.insertCategory("Food", "icn_category_food", "0", "1");
        Activity add = open(Add_Transaction_Activity.class, new Intent());
        pick(add, "Food");
        // "0.00" is refused just like "", so the amount is checked by value and not only for being
        // empty. A category is already picked, so only the amount can fail.
        for (String amount : new String[]{"", "0.00"}) {
            type(add, R.id.editTextAmount, amount);
            add.findViewById(R.id.buttonSave).performClick();
            assertEquals(add.getString(R.string.toast_amount), ShadowToast.getTextOfLatestToast());
        }
        // A second screen gets a valid amount but no category, to show that the category check
        // stands on its own.
        Activity noCategory = open(Add_Transaction_Activity.class, new Intent());
        type(noCategory, R.id.editTextAmount, "3");
        noCategory.findViewById(R.id.buttonSave).performClick();
        assertEquals(add.getString(R.string.select_category), ShadowToast.getTextOfLatestToast());
        // Refused saves leave both screens open and write nothing.
        assertFalse(add.isFinishing() || noCategory.isFinishing());
        assertEquals(0, db.getTransactionsByAccount("1").getCount());
    }
}
