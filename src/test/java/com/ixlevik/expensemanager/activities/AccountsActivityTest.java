/*
 * Tests account management under Robolectric along the paths a user takes: the account list in the
 * home screen's drawer and the accounts screen reached from the home screen. The static helpers
 * start the app with AsyncTasks run inline and the language preset. They also build whichever
 * activity was started last, idle the main looper and fill the account-name dialog. Tests then
 * compare the database and the stored active-account preferences with what was done on screen.
 * Where rows are written straight to the database, the accounts screen is built again so its list
 * is filled from them.
 */
package com.ixlevik.expensemanager.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixlevik.expensemanager.R;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same database the app opens, so tests can seed rows and inspect what the screens wrote.
     */
    private final DatabaseHelper db = new DatabaseHelper(app);

    /** Starts the app from its launcher activity (language already chosen) to the home screen. */
    static ActivityController<MainActivity> start() {
        // AsyncTasks run on the calling thread at execute, and the stored language makes the
        // launcher's next started intent the one for MainActivity.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ExpenseUtils.setStringPref(RuntimeEnvironment.getApplication(), "pref_selected_language_code", "en");
        Activity launcher = Robolectric.buildActivity(Activity_Navigation.class).setup().get();
        // Returned as a controller so a caller can still drive the lifecycle; home only needs the
        // activity.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    static MainActivity home() {
        return start().get();
    }

    /** Starts the activity that the given one started last. */
    static Activity next(Activity from) {
        // Requires that from has started an explicit intent; the class named in it is built with
        // that intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the name into the open account dialog and saves; returns the toast shown, if any. */
    private static String save(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Earlier toasts are cleared first, so a save that shows no toast returns null, as a
        // successful save is expected to.
        ShadowToast.reset();
        ((EditText) dialog.findViewById(R.id.editTextAccName)).setText(name);
        dialog.findViewById(R.id.textViewSave).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private Accounts_Activity accountsScreen() {
        MainActivity home = home();
        home.findViewById(R.id.layAccounts).performClick();
        return (Accounts_Activity) next(home);
    }

    private static View row(Activity activity, int position, int id) {
        ListView list = activity.findViewById(R.id.listViewAccounts);
        // Idles first so the list has laid out its rows. getChildAt counts visible rows, which
        // match adapter positions while the list is scrolled to the top.
        idle();
        return list.getChildAt(position).findViewById(id);
    }

    private int count(android.database.Cursor cursor) {
        // Counts and then closes the cursor, so callers can pass a fresh query straight in.
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void drawerAddsAccountWithCategoriesAndSwitchesToIt() {
        MainActivity home = home();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        home.findViewById(R.id.layHeaderTitle).performClick();
        ListView accounts = home.findViewById(R.id.listViewAccounts);
        // The second-to-last entry opens the new-account dialog. Saving Work with no toast adds
        // account 2 with 16 categories and brings the list to 4 entries; the entry at position 1
        // then makes Work active and shows its name in the header.
        accounts.performItemClick(null, accounts.getCount() - 2, 0);
        assertEquals(null, save("Work"));

        assertEquals(4, accounts.getCount());
        assertEquals(16, count(db.getCategoriesByAccount("2")));
        accounts.performItemClick(null, 1, 0);
        idle();
        assertEquals("2", ExpenseUtils.getStringPref(app, "pref_acc_id"));
        assertEquals("Work", ((TextView) home.findViewById(R.id.textViewAccountName)).getText().toString());
    }

    @Test
    public void accountsScreenAddsRenamesAndSelects() {
        Accounts_Activity screen = accountsScreen();
        screen.findViewById(R.id.fabAddNew).performClick();
        // An empty name and the existing name Personal are each refused with their own toast; Work
        // then saves with no toast.
        assertEquals(app.getString(R.string.toast_acc_name), save(""));
        assertEquals(app.getString(R.string.toast_acc_exists), save("Personal"));
        assertEquals(null, save("Work"));
        assertEquals(16, count(db.getCategoriesByAccount("2")));

        // A tap on the active account's row renames it; the drawer's name follows.
        ((ListView) screen.findViewById(R.id.listViewAccounts)).performItemClick(null, 0, 0);
        save("Home");
        assertEquals("Home", db.getAccountName("1"));
        assertEquals("Home", ExpenseUtils.getStringPref(app, "pref_acc_name"));
        // The edit icon on the same row renames it again, and the stored active name follows.
        row(screen, 0, R.id.imageViewEdit).performClick();
        save("House");
        assertEquals("House", ExpenseUtils.getStringPref(app, "pref_acc_name"));

        // Ticking row 1's checkbox makes Work the active account, both its id and its name.
        row(screen, 1, R.id.checkBox1).performClick();
        assertEquals("2", ExpenseUtils.getStringPref(app, "pref_acc_id"));
        assertEquals("Work", ExpenseUtils.getStringPref(app, "pref_acc_name"));
    }

    @Test
    public void deleteTakesTheAccountsDataAndIsRefusedForTheLast() {
        Accounts_Activity screen = accountsScreen();
        // With only account 1 present, delete shows a refusal alert; its negative button closes
        // it, and account 1 is still the last one.
        row(screen, 0, R.id.imageViewDelete).performClick();
        android.app.AlertDialog refusal = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.you_can_not_delete_this_account),
                shadowOf(refusal).getMessage().toString());
        refusal.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("1", db.getLastAccountId());

        // Gives account 2 a category, a transaction, a recurrent entry and widget 7, and makes it
        // active, so the delete has something of each kind to clear.
        db.insertAccount("Work");
        db.insertCategory("Rent", "icn_category_home", "0", "2");
        db.insertTransaction("CASH", "2024-01-02", "", "10", "EXPENSE", "17", "2");
        db.insertRecurrent("MONTHLY", "2024-02-02", "CASH", "", "10", "17", "EXPENSE", "2");
        db.insertWidget("7", "MONTH", "ALL", "2");
        ExpenseUtils.setStringPref(app, "pref_acc_id", "2");
        // A new screen lists the account that was written straight to the database.
        screen = (Accounts_Activity) Robolectric.buildActivity(Accounts_Activity.class).setup().get();
        row(screen, 1, R.id.imageViewDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // After confirming, account 2's name reads as empty and its rows are gone; widget 7 moves
        // to account 1, which also becomes active again.
        assertEquals("", db.getAccountName("2"));
        assertEquals(0, count(db.getTransactionsByAccount("2")));
        assertEquals(0, count(db.getCategoriesByAccount("2")));
        assertEquals(0, count(db.getRecurrentsByAccount("2")));
        assertEquals("1", db.getWidgetAccountId("7"));
        assertEquals("1", ExpenseUtils.getStringPref(app, "pref_acc_id"));
        assertEquals(1, ((ListView) screen.findViewById(R.id.listViewAccounts)).getCount());
    }

    @Test
    public void plusOnARowAddsATransactionToThatAccount() {
        Accounts_Activity screen = accountsScreen();
        db.insertAccount("Work");
        screen = (Accounts_Activity) Robolectric.buildActivity(Accounts_Activity.class).setup().get();
        // Row 1's plus icon opens the add screen for account 2, and the category picker started
        // from there gets the same account id.
        row(screen, 1, R.id.imageViewAddTransaction).performClick();
        Activity add = next(screen);
        assertEquals("2", add.getIntent().getStringExtra("ACCOUNT_ID"));

        ((EditText) add.findViewById(R.id.editTextAmount)).setText("25");
        add.findViewById(R.id.textViewCategory).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals("2", pick.getStringExtra("ACCOUNT_ID"));
        // Answers the picker with category 3; saving then writes one transaction to account 2 and
        // none to the active account 1.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("CAT_ID", "3").putExtra("CAT_NAME", "Education"));
        add.findViewById(R.id.buttonSave).performClick();
        assertEquals(1, count(db.getTransactionsByAccount("2")));
        assertEquals(0, count(db.getTransactionsByAccount("1")));
    }

    @Test
    public void recycledRowDoesNotSwitchTheActiveAccount() {
        Accounts_Activity screen = accountsScreen();
        db.insertAccount("Work");
        screen = (Accounts_Activity) Robolectric.buildActivity(Accounts_Activity.class).setup().get();
        ListView list = screen.findViewById(R.id.listViewAccounts);
        // Binding position 1 and then reusing that view for position 0 works the way list
        // recycling does; the rebind must leave the active account at 1.
        View recycled = list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(0, recycled, list);
        assertEquals("1", ExpenseUtils.getStringPref(app, "pref_acc_id"));
    }

    @Test
    public void refreshClosesEachAccountsTransactions() {
        db.insertAccount("Personal");
        ActivityController<Accounts_Activity> screen = Robolectric.buildActivity(Accounts_Activity.class).setup();
        final List<Cursor> opened = new ArrayList<>();
        // Swaps the screen's helper for one that records every transactions cursor it returns.
        // Pausing and resuming then refreshes the list; the one cursor opened must be closed
        // afterwards.
        ReflectionHelpers.setField(screen.get(), "expenseDbHelper", new DatabaseHelper(app) {
            @Override
            public Cursor getTransactionsByAccount(String accountId) {
                opened.add(super.getTransactionsByAccount(accountId));
                return opened.get(opened.size() - 1);
            }
        });
        screen.pause().resume();
        assertEquals(1, opened.size());
        assertTrue(opened.get(0).isClosed());
    }
}
