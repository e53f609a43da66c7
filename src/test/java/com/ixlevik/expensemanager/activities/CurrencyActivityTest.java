/*
 * Robolectric tests of the currency picker: opening it from the home screen, narrowing its list by
 * search text, saving a pick into the `pref_currency_text` preference and seeing its symbol on the
 * home amounts, and the confirm dialog shown on back when a pick is unsaved. It reuses the
 * `start`, `next` and `idle` helpers of `AccountsActivityTest`, where `next` returns the activity
 * that the given one started.
 */
package com.ixlevik.expensemanager.activities;

import static com.ixlevik.expensemanager.activities.AccountsActivityTest.idle;
import static com.ixlevik.expensemanager.activities.AccountsActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CurrencyActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Clicks the currency row on the home screen, takes the screen it started, then lets a second
     * of main-looper time pass so that work the screen posts or delays has run before any
     * assertion reads the list.
     */
    private static Currency_Activity open(MainActivity home) {
        home.findViewById(R.id.layCurrency).performClick();
        Currency_Activity screen = (Currency_Activity) next(home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    @Test
    public void pickedCurrencyIsSavedShownAtHomeAndCheckedAgain() {
        ActivityController<MainActivity> home = AccountsActivityTest.start();
        Currency_Activity screen = open(home.get());
        ListView list = screen.findViewById(R.id.listView1);
        // The unfiltered list has 51 rows; typing "DONG" into the search box leaves the single
        // Vietnamese Dong row, which is then at position 0.
        assertEquals(51, list.getCount());
        ((EditText) screen.findViewById(R.id.editTextSearch)).setText("DONG");
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        // Saving finishes the screen and writes the full "code - name - symbol" text to the
        // preference.
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertTrue(screen.isFinishing());
        assertEquals("VND - Vietnamese Dong - ₫", ExpenseUtils.getStringPref(app, "pref_currency_text"));

        // Pausing and resuming the home screen makes it show the new symbol, so the income amount
        // now starts with "₫".
        home.pause().resume();
        idle();
        assertTrue(((TextView) home.get().findViewById(R.id.textViewIncomeAmount)).getText().toString().startsWith("₫"));

        // Opened again, the list scrolls to the saved currency, whose row is checked.
        list = open(home.get()).findViewById(R.id.listView1);
        // The list's children hold only the visible rows, so the saved row's absolute position 50
        // (the last of 51) is turned into a child index. For example, if the first visible
        // position is 45, child 5 is read.
        RadioButton last = list.getChildAt(50 - list.getFirstVisiblePosition()).findViewById(R.id.textViewCurrancy);
        assertEquals("VND - Vietnamese Dong - ₫", last.getText().toString());
        assertTrue(last.isChecked());
    }

    @Test
    public void leavingWithAnUnsavedChoiceAsksFirst() {
        // Built on its own, without the home screen, so the currency preference is still the empty
        // string.
        Currency_Activity screen = Robolectric.buildActivity(Currency_Activity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView1);
        // Picking row 1 without saving leaves an unsaved choice, so back shows a dialog instead of
        // leaving.
        list.performItemClick(null, 1, 0);
        screen.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button keeps the screen open and saves nothing. The positive button below
        // then leaves, still without saving.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(screen.isFinishing());
        assertEquals("", ExpenseUtils.getStringPref(app, "pref_currency_text"));
        screen.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());

        // On a fresh screen with no pick, back finishes at once with no dialog.
        screen = Robolectric.buildActivity(Currency_Activity.class).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
