/*
 * Robolectric tests of the language picker. One test reaches it from the launch router on a first
 * start and the other from settings. Choosing a row and continuing stores a language code,
 * finishes the picker and restarts the app, after which the home screen, settings and the date
 * helpers of `ExpenseUtils` use that locale. Helpers from `SettingsActivityTest` supply the
 * application, the started-activity follower and the settings screen.
 */
package com.ixlevik.expensemanager.activities.settings;

import static com.ixlevik.expensemanager.activities.settings.SettingsActivityTest.app;
import static com.ixlevik.expensemanager.activities.settings.SettingsActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.activities.MainActivity;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /** Which rows of the language list carry the check mark. */
    private static String marked(ActivityLanguage lang) {
        // Each row is built through `adapter.getView`, not read from the list's children, so rows
        // off screen are checked too. Indexes with a visible check mark are joined, giving for
        // example "0".
        ListView list = lang.findViewById(R.id.listViewLanguage);
        String s = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.imageViewSelected).getVisibility() == View.VISIBLE) s += i;
        }
        return s;
    }

    /** Picks row {@code position}, continues, and follows the restart to the home screen. */
    private static MainActivity choose(ActivityLanguage lang, int position) {
        ((ListView) lang.findViewById(R.id.listViewLanguage)).performItemClick(null, position, 0);
        lang.findViewById(R.id.btnContinue).performClick();
        assertTrue(lang.isFinishing());
        return next(next(lang));
    }

    @Test
    public void firstStartChoiceRestartsTheAppInThatLocale() {
        ActivityLanguage lang = next(Robolectric.buildActivity(Activity_Navigation.class).setup().get());
        // Row 0 is marked by default, and row 3 chooses French.
        assertEquals("0", marked(lang));
        MainActivity home = choose(lang, 3);
        assertEquals("fr", ExpenseUtils.getStringPref(app(), "pref_selected_language_code"));
        // After the restart, the home screen's configuration locale is "fr", and the month header
        // matches the current month formatted in French.
        assertEquals("fr", home.getResources().getConfiguration().locale.getLanguage());
        assertEquals(new SimpleDateFormat("MMMM", Locale.FRENCH).format(new Date()),
                ((TextView) home.findViewById(R.id.textViewMonthText)).getText().toString());
        // `formatFullMonth` gives "mars" for a March date.
        assertEquals("mars", ExpenseUtils.formatFullMonth("2024-03-05", home));
        String labels = "";
        // Each amount's label is the first child of its parent layout, and the three French labels
        // are joined with trailing spaces.
        for (int id : new int[]{R.id.textViewIncomeAmount, R.id.textViewExpenseAmount, R.id.textViewBalanceAmount}) {
            labels += ((TextView) ((ViewGroup) home.findViewById(id).getParent()).getChildAt(0)).getText() + " ";
        }
        assertEquals("Revenu Dépense Solde ", labels);
    }

    @Test
    public void fromSettingsTheSavedChoiceIsShownAndMarked() {
        Settings_Activity s = SettingsActivityTest.settings();
        s.findViewById(R.id.LinearLanguage).performClick();
        ActivityLanguage lang = next(s);
        assertEquals("0", marked(lang));
        // Row 7 chooses German. A new settings screen then shows "German (Deutsch)", a new picker
        // marks row 7, and the full date format gives "Di., 05 März 2024".
        choose(lang, 7);

        Activity again = Robolectric.buildActivity(Settings_Activity.class).setup().get();
        assertEquals("German (Deutsch)",
                ((TextView) again.findViewById(R.id.textViewSelectedLanguage)).getText().toString());
        assertEquals("7", marked(Robolectric.buildActivity(ActivityLanguage.class).setup().get()));
        assertEquals("Di., 05 März 2024", ExpenseUtils.getFullDateFormat(again)
                .format(ExpenseUtils.parseDate("2024-03-05")));
    }
}
