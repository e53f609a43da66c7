/*
 * Robolectric tests of the PIN login screen. Each test first stores English, the PIN 1234 and a
 * security question with its answer, then follows the router to `Activity_Login`. The keypad fills
 * four dot indicators, one enabled circle per digit, and back removes the last digit. A correct
 * PIN opens home, while a wrong PIN locks the keys, then clears them and shows an error. The
 * forgot-passcode link leads through a popup to the question screen, which reveals the PIN for a
 * matching answer.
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

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.activities.MainActivity;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Activity_Login login;

    @Before
    public void startWithPin() {
        ExpenseUtils.setStringPref(app(), "pref_selected_language_code", "en");
        ExpenseUtils.setStringPref(app(), "pin", "1234");
        ExpenseUtils.setStringPref(app(), "question", "First pet?");
        ExpenseUtils.setStringPref(app(), "answer", "Rex");
        login = next(Robolectric.buildActivity(Activity_Navigation.class).setup().get());
    }

    private void keys(int... ids) {
        for (int id : ids) login.findViewById(id).performClick();
    }

    /**
     * An enabled circle counts as "*" and a disabled one as "-", so two digits entered give
     * "**--".
     */
    private String dots() {
        String s = "";
        for (int id : new int[] {R.id.buttonCircle1, R.id.buttonCircle2, R.id.buttonCircle3, R.id.buttonCircle4}) {
            s += login.findViewById(id).isEnabled() ? "*" : "-";
        }
        return s;
    }

    private String shown() {
        return ((TextView) login.findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void rightPinOpensHomeAndBackClearsADot() {
        keys(R.id.layOne, R.id.layTwo);
        assertEquals("**--", dots());
        // Back removes the last digit, leaving "1" in the entry text and one dot filled.
        login.BACK(null);
        assertEquals("1", shown());
        assertEquals("*---", dots());
        // Entering 2, 3 and 4 completes 1234, which starts home and finishes the login screen.
        keys(R.id.layTwo, R.id.layThree, R.id.layFour);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPinIsRefusedAndCleared() {
        // The entry 1111 is wrong, and the keys stop being clickable right after it.
        keys(R.id.layOne, R.id.layOne, R.id.layOne, R.id.layOne);
        assertFalse(login.findViewById(R.id.layTwo).isClickable());
        // After 500 ms of looper time the entry and dots are cleared, the error text is shown and
        // the keys are clickable again. Nothing has been started and the screen stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("", shown());
        assertEquals("----", dots());
        assertEquals(app().getString(R.string.wrong_passcode_try_again),
                ((TextView) login.findViewById(R.id.textView2)).getText().toString());
        assertTrue(login.findViewById(R.id.layTwo).isClickable());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotPasscodeAnswersTheQuestion() {
        // The forgot link opens a popup whose content view is either the list itself or a group
        // holding the list as its first child. Item 0 opens the question screen.
        login.findViewById(R.id.TextView01).performClick();
        idle();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView items = menu instanceof ListView ? (ListView) menu : (ListView) ((ViewGroup) menu).getChildAt(0);
        items.performItemClick(null, 0, 0);
        Activity_Security_Question_Forget forget = next(login);
        assertEquals("First pet?", ((TextView) forget.findViewById(R.id.editText1)).getText().toString());

        // "Max" is refused, while "rEX" matches "Rex" with letter case ignored and shows the PIN
        // after a leading space. The positive button then finishes the screen.
        assertEquals(app().getString(R.string.answer_not_match_please_try_again), answer(forget, "Max"));
        assertEquals(" 1234", answer(forget, "rEX"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(forget.isFinishing());
    }

    /**
     * Types the answer, taps submit, idles, and returns the message of the latest alert.
     */
    private static String answer(Activity_Security_Question_Forget forget, String text) {
        ((TextView) forget.findViewById(R.id.editText2)).setText(text);
        forget.findViewById(R.id.TextView02).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}
