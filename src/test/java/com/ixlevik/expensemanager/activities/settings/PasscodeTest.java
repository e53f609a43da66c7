/*
 * Drives the passcode screens as a user would, then checks the stored "pin", "question" and
 * "answer" preferences. Each screen is reached by a click in the settings screen, and the activity
 * that click started is then built. fill is the shared step for all three form screens: it enters
 * both fields, presses the button, drains the main looper and returns the same activity so calls
 * can chain. The first test must run its steps in order, because each later step relies on the
 * preferences the one before it stored. The second test checks that invalid input starts nothing,
 * finishes nothing and leaves the stored values alone.
 */
package com.ixlevik.expensemanager.activities.settings;

import static com.ixlevik.expensemanager.activities.settings.SettingsActivityTest.app;
import static com.ixlevik.expensemanager.activities.settings.SettingsActivityTest.idle;
import static com.ixlevik.expensemanager.activities.settings.SettingsActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    /** Types the two fields (editText1 and the second one) and taps the screen's button. */
    private static <T extends Activity> T fill(T a, int second, String first, String other) {
        ((EditText) a.findViewById(R.id.editText1)).setText(first);
        ((EditText) a.findViewById(second)).setText(other);
        a.findViewById(R.id.TextView02).performClick();
        // Draining the main looper lets posted work finish, so started intents and toasts are
        // recorded before the caller looks for them.
        idle();
        return a;
    }

    private static String pref(String key) {
        return ExpenseUtils.getStringPref(app(), key);
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void setUpChangeAndDisableFromSettings() {
        // A fresh install has no pin, so only the setup row is visible.
        Settings_Activity s = SettingsActivityTest.settings();
        assertTrue(shown(s, R.id.layPasscodeSetup));
        assertFalse(shown(s, R.id.layPasscodeChange));

        s.findViewById(R.id.layPasscodeSetup).performClick();
        Activity_PIN_Setup setup = next(s);
        // Matching PINs on the setup screen start the question screen, and next builds it with the
        // intent it received. The pin is only checked once the question has been saved too.
        Activity_Security_Question_Setup question = next(fill(setup, R.id.EditText01, "1234", "1234"));
        assertTrue(setup.isFinishing());
        assertTrue(fill(question, R.id.editText2, "First pet?", "Rex").isFinishing());
        assertEquals("1234", pref("pin"));
        assertEquals("First pet?", pref("question"));
        assertEquals("Rex", pref("answer"));
        // The test calls onResume by hand so the settings screen reads the new pin again and
        // switches its rows from setup to change, disable and question change.
        s.onResume();
        assertFalse(shown(s, R.id.layPasscodeSetup));
        assertTrue(shown(s, R.id.layPasscodeChange) && shown(s, R.id.layPasscodeDisable)
                && shown(s, R.id.laySecurityQuestionChange));

        s.findViewById(R.id.layPasscodeChange).performClick();
        assertTrue(fill(next(s), R.id.EditText01, "5678", "5678").isFinishing());
        assertEquals("5678", pref("pin"));

        s.findViewById(R.id.laySecurityQuestionChange).performClick();
        Activity change = next(s);
        // The question change screen opens already filled with the stored question and answer.
        assertEquals("First pet?", ((EditText) change.findViewById(R.id.editText1)).getText().toString());
        assertEquals("Rex", ((EditText) change.findViewById(R.id.editText2)).getText().toString());
        assertTrue(fill(change, R.id.editText2, "Home town?", "Oslo").isFinishing());
        assertEquals("Home town?", pref("question"));
        assertEquals("Oslo", pref("answer"));

        s.findViewById(R.id.layPasscodeDisable).performClick();
        idle();
        // The disable row asks first. Its positive button clears all three preferences, so their
        // concatenation comes back empty.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", pref("pin") + pref("question") + pref("answer"));
        assertEquals(app().getString(R.string.passcode_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(s, R.id.layPasscodeSetup));
        assertFalse(shown(s, R.id.layPasscodeChange));
    }

    @Test
    public void pinNeedsFourMatchingDigitsAndAnAnswer() {
        Activity_PIN_Setup setup = Robolectric.buildActivity(Activity_PIN_Setup.class).setup().get();
        // Started intents queue until they are read, so the single null check below covers both
        // this empty entry and the mismatched one that follows.
        fill(setup, R.id.EditText01, "", "");
        fill(setup, R.id.EditText01, "1234", "1243");
        assertNull(shadowOf(setup).getNextStartedActivity());
        // Three matching digits fail the length check with a toast, and the screen neither starts
        // the next one nor finishes.
        fill(setup, R.id.EditText01, "123", "123");
        assertEquals(app().getString(R.string.passcode_must_be_4_characters_long), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertFalse(setup.isFinishing());

        // The question screen gets the PIN through the "PIN" extra, the way the setup screen hands
        // it over.
        Intent withPin = new Intent(app(), Activity_Security_Question_Setup.class).putExtra("PIN", "1234");
        Activity question = Robolectric.buildActivity(Activity_Security_Question_Setup.class, withPin).setup().get();
        fill(question, R.id.editText2, "First pet?", "");
        assertEquals(app().getString(R.string.answer_must_not_be_blank), ShadowToast.getTextOfLatestToast());
        assertFalse(question.isFinishing());
        // A blank answer also keeps the PIN from being saved, so "pin" still reads back empty.
        assertEquals("", pref("pin"));

        // An answer is stored first so that rejecting a blank answer on the change screen shows up
        // as the old value surviving.
        ExpenseUtils.setStringPref(app(), "answer", "Rex");
        Activity change = Robolectric.buildActivity(Activity_Security_Question_Change.class).setup().get();
        assertFalse(fill(change, R.id.editText2, "Home town?", "").isFinishing());
        assertEquals("Rex", pref("answer"));
    }
}
