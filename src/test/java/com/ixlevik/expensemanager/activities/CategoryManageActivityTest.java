/*
 * Tests the category manager screen, reached from the home drawer, by adding, renaming, searching
 * and deleting categories through its dialogs and list. The results are checked through
 * DatabaseHelper and through the toasts the save dialog shows for refused input. save() works on
 * whichever category dialog is open, so a test must open that dialog before calling it.
 */
package com.ixlevik.expensemanager.activities;

import static com.ixlevik.expensemanager.activities.AccountsActivityTest.idle;
import static com.ixlevik.expensemanager.activities.AccountsActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryManageActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = new DatabaseHelper(app);
    private Category_Manage_Activity screen;
    private ListView list;

    private void open() {
        MainActivity home = AccountsActivityTest.home();
        home.findViewById(R.id.layCategory).performClick();
        screen = (Category_Manage_Activity) next(home);
        list = screen.findViewById(R.id.listView1);
    }

    /** In the open category dialog: picks the first icon if asked, types the name and saves. */
    private String save(String name, boolean pickIcon) {
        // Captured before the icon picker opens, because the picker then becomes the latest
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (pickIcon) {
            dialog.findViewById(R.id.imageViewCategoryIcon).performClick();
            ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
        }
        // Clearing old toasts means a null return shows that this save raised no toast.
        ShadowToast.reset();
        ((EditText) dialog.findViewById(R.id.editTextCatName)).setText(name);
        dialog.findViewById(R.id.textViewSave).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private String name(int position) {
        return db.getCategoryName(String.valueOf(position));
    }

    @Test
    public void addEditSearchAndDeleteWithItsRecords() {
        open();
        // The list starts with 16 categories, so the first category added gets id 17, and the
        // first icon in the grid is stored as icn_category_baseball.
        assertEquals(16, list.getCount());
        screen.findViewById(R.id.addNewCategory).performClick();
        assertEquals(null, save("Books", true));
        assertEquals(17, list.getCount());
        assertEquals("icn_category_baseball", db.getCategoryIconName("17"));

        list.performItemClick(null, 0, 0); // Books, first by name
        // Saving without picking an icon keeps the existing icon and renames row 17 in place.
        save("Novels", false);
        assertEquals("Novels", name(17));

        ((EditText) screen.findViewById(R.id.editTextSearch)).setText("oO");
        assertEquals(1, list.getCount()); // Food

        db.insertTransaction("CASH", "2024-01-02", "", "10", "EXPENSE", "4", "1");
        db.insertRecurrent("MONTHLY", "2024-02-02", "CASH", "", "10", "4", "EXPENSE", "1");
        // Row 0 of the filtered list is category 4, which now has one transaction and one
        // recurrent entry. The confirmation message starts with "1".
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1" + app.getString(R.string.are_you_sure_you_wait_to_delete_this_category_2),
                shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After the delete, category 4 has no name, and neither its transaction nor its recurrent
        // entry is left under account "1".
        assertEquals("", name(4));
        assertEquals(16, list.getCount());
        Cursor left = db.getRecurrentsByAccount("1");
        assertEquals(0, left.getCount() + db.getTransactionsByAccount("1").getCount());
        left.close();
    }

    @Test
    public void emptyNameMissingIconAndDuplicateAreRefused() {
        open();
        screen.findViewById(R.id.addNewCategory).performClick();
        // The checks run in order: an empty name is refused first, then a missing icon, then a
        // name that already exists. Each gives its own toast and adds nothing.
        assertEquals(app.getString(R.string.toast_cat_name), save("", false));
        assertEquals(app.getString(R.string.toast_cat_icon), save("Books", false));
        assertEquals(app.getString(R.string.toast_cat_exists), save("Food", true));
        assertEquals(16, list.getCount());

        list.performItemClick(null, 3, 0); // Food
        // When editing Food, taking another category's name is refused, but saving under its own
        // name with a new icon succeeds and changes the icon.
        assertEquals(app.getString(R.string.toast_cat_exists), save("Fuel", false));
        assertEquals(null, save("Food", true));
        assertEquals("Food", name(4));
        assertEquals("icn_category_baseball", db.getCategoryIconName("4"));
    }
}
