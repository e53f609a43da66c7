/*
 * Checks DatabaseHelper against Robolectric's SQLite on the test application. The database is
 * empty at the start of each test, so the first account, category or widget row inserted can be
 * referred to as id "1". Rows are inserted, then read back through the getters that return a
 * cursor, using column. The string lookups are checked for their empty-string answer when an id is
 * absent and for following updates.
 */
package com.ixlevik.expensemanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    private static List<String> column(Cursor c, String name) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(name)));
        c.close();
        return out;
    }

    @Test
    public void transactionsAreReadByAccountInDateOrderUpdatedAndDeleted() {
        // The last argument is the account id that getTransactionsByAccount filters on. Here the
        // first two rows belong to account 1 and the third to account 2.
        db.insertTransaction("CASH", "2024-03-10", "late", "5", "EXPENSE", "1", "1");
        db.insertTransaction("CASH", "2024-01-02", "early", "7.5", "INCOME", "1", "1");
        db.insertTransaction("CHEQUE", "2024-02-01", "other account", "9", "EXPENSE", "1", "2");

        // Rows come back ordered by date ascending, not by insertion: 2024-01-02 comes before
        // 2024-03-10.
        assertEquals(List.of("early", "late"), column(db.getTransactionsByAccount("1"), "Transaction_Note"));

        String id = column(db.getTransactionsByAccount("2"), "Transaction_Id").get(0);
        // Here the row id is the sixth argument and the account is the last. Moving the row to
        // account 1 dated 2024-02-02 places it between the other two.
        db.updateTransaction("DEBIT CARD", "2024-02-02", "moved", "10", "INCOME", id, "3", "1");
        assertEquals(List.of("early", "moved", "late"), column(db.getTransactionsByAccount("1"), "Transaction_Note"));
        assertEquals(List.of("10"), column(db.getTransactionById(id), "Transaction_Amount"));

        // deleteTransaction returns the number of rows removed, which is 1 here.
        assertEquals(1, (int) db.deleteTransaction(id));
        assertTrue(column(db.getTransactionById(id), "Transaction_Id").isEmpty());
    }

    @Test
    public void deletingAnAccountsRowsLeavesOtherAccounts() {
        db.insertAccount("Personal");
        db.insertAccount("Work");
        db.insertTransaction("CASH", "2024-01-01", "a", "1", "EXPENSE", "1", "1");
        db.insertTransaction("CASH", "2024-01-01", "b", "1", "EXPENSE", "2", "2");
        db.insertCategory("Food", "icn_category_food", "0", "1");
        db.insertCategory("Food", "icn_category_food", "0", "2");
        db.insertRecurrent("MONTHLY", "2024-02-01", "CASH", "rent", "100", "1", "EXPENSE", "1");

        // Each table is cleared by its own call, and account 2's transaction, category and account
        // row all survive.
        db.deleteTransactionsByAccount("1");
        db.deleteCategoriesByAccount("1");
        db.deleteRecurrentsByAccount("1");
        db.deleteAccount("1");

        assertTrue(column(db.getTransactionsByAccount("1"), "Transaction_Id").isEmpty());
        assertTrue(column(db.getCategoriesByAccount("1"), "Category_Id").isEmpty());
        assertTrue(column(db.getRecurrentsByAccount("1"), "Recurrent_Column_Id").isEmpty());
        assertEquals(List.of("b"), column(db.getTransactionsByAccount("2"), "Transaction_Note"));
        assertFalse(db.categoryExists("Food", "1"));
        assertTrue(db.categoryExists("Food", "2"));
        assertEquals(List.of("Work"), column(db.getAllAccounts(), "Account_Name"));
        assertTrue(db.accountExists("Work"));
        assertFalse(db.accountExists("Personal"));
    }

    @Test
    public void lookupsAnswerEmptyWhenAbsentAndFollowUpdates() {
        // An absent id gives "" rather than null or an exception.
        assertEquals("", db.getCategoryName("42"));
        assertEquals("", db.getCategoryIconName("42"));
        assertEquals("", db.getAccountName("42"));
        assertEquals("", db.getWidgetAccountId("7"));

        db.insertCategory("Food", "icn_category_food", "0", "1");
        // The count comes first and the category id second, and it reads back as the int 3.
        db.updateCategoryCount("3", "1");
        db.updateCategory("Meals", "icn_category_pizza", "1");
        assertEquals("Meals", db.getCategoryName("1"));
        assertEquals("icn_category_pizza", db.getCategoryIconName("1"));
        assertEquals(3, db.getCategoryCount("1"));

        db.insertWidget("7", "MONTHLY", "ALL", "1");
        db.updateWidgetAccount("1", "2");
        assertEquals("2", db.getWidgetAccountId("7"));
        // Once the row is deleted, the lookup goes back to "".
        db.deleteWidget("7");
        assertEquals("", db.getWidgetAccountId("7"));
    }
}
