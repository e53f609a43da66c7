/*
 * Tests the settings screen and provides helpers that the other test classes import: app, idle,
 * next and settings. next follows real navigation. It drains the main looper, takes the intent the
 * given activity started, and builds and sets up that activity with the same intent. settings
 * reaches Settings_Activity from the launcher activity through the home screen's drawer row, the
 * path a user takes. The tests check that the chosen theme colour reaches each screen, the widget
 * and the settings text. They also check the intent behind each support row and the two branches
 * of the rate dialog.
 */
package com.ixlevik.expensemanager.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.activities.*;
import com.ixlevik.expensemanager.utils.ExpenseUtils;
import com.ixlevik.expensemanager.widget.MyWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        // Clicks and dialogs post work to the main looper, and Robolectric runs that work only
        // when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity that {@code from} started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        idle();
        // This returns the oldest started intent not yet read and removes it from the queue. If
        // nothing was started it is null, and the next line then fails with a
        // NullPointerException.
        Intent i = shadowOf(from).getNextStartedActivity();
        try {
            // The class is looked up from the intent's component, and the caller's inferred T
            // decides the cast, so a wrong T fails with ClassCastException where the caller uses
            // it.
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's start (language already chosen), then the drawer's Settings row. */
    public static Settings_Activity settings() {
        // A stored language code lets the launcher activity go on to the home screen instead of
        // asking for a language.
        ExpenseUtils.setStringPref(app(), "pref_selected_language_code", "en");
        Activity home = next(Robolectric.buildActivity(Activity_Navigation.class).setup().get());
        home.findViewById(R.id.laySettings).performClick();
        return next(home);
    }

    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Share and feedback go through a chooser, and the real intent sits in its EXTRA_INTENT.
     */
    private static Intent inner(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void chosenColourThemesEveryScreen() {
        Settings_Activity s = settings();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // The widget exists before the colour is picked, so the test can check that picking a
        // colour repaints widgets already placed.
        int widget = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        s.findViewById(R.id.LinearAppTheme).performClick();
        idle();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridViewAppColor);
        // The palette has 24 entries, and the assertions below show that position 5 is
        // colorPrimary5.
        assertEquals(24, grid.getAdapter().getCount());
        grid.getAdapter().getView(5, null, grid).performClick();
        idle();

        int blue = ContextCompat.getColor(app(), R.color.colorPrimary5);
        assertEquals(blue, ExpenseUtils.getIntPref(app(), "pref_selected_app_color", 0));
        for (Class<? extends Activity> c : java.util.Arrays.asList(MainActivity.class, Settings_Activity.class,
                ActivityLanguage.class, Activity_PIN_Setup.class, Activity_PIN_Change.class,
                Activity_Security_Question_Setup.class, Activity_Security_Question_Change.class,
                Activity_Security_Question_Forget.class, Accounts_Activity.class, Analytics_Activity.class,
                Charts_Activity.class, Category_Manage_Activity.class, Currency_Activity.class,
                Recurrent_Transaction_Activity.class, Backup_And_Restore_Activity.class)) {
            // create alone is enough, because the theme attribute is read straight after creation,
            // without starting or resuming.
            Activity a = Robolectric.buildActivity(c).create().get();
            TypedValue v = new TypedValue();
            a.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, v, true);
            // The simple class name is the failure message, so a failure names the screen that
            // kept another colour.
            assertEquals(c.getSimpleName(), blue, v.data);
        }
        GradientDrawable top = (GradientDrawable) widgets.getViewFor(widget).findViewById(R.id.layTop).getBackground();
        assertEquals(blue, top.getColor().getDefaultColor());
        // A new Settings_Activity shows the customise heading in the chosen colour, so the choice
        // outlives the instance that made it.
        Settings_Activity again = Robolectric.buildActivity(Settings_Activity.class).setup().get();
        assertEquals(blue, ((TextView) again.findViewById(R.id.textViewCustomizeTag)).getCurrentTextColor());
    }

    @Test
    public void supportEntriesStartTheirIntents() {
        Settings_Activity s = settings();
        Intent share = inner(click(s, R.id.LineareShare));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.ixlevik.expensemanager"));

        Intent mail = inner(click(s, R.id.LineareFeedback));
        // The feedback intent carries the address as the scheme-specific part of its data URI.
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());

        assertEquals("market://search?q=pub:ixlevik", click(s, R.id.LineareMoreApps).getDataString());
        assertEquals("https://policy.example/privacy", click(s, R.id.LinearePrivacyPolicy).getDataString());
        assertEquals(ActivityLanguage.class.getName(), click(s, R.id.LinearLanguage).getComponent().getClassName());

        click(s, R.id.LineareAbout);
        Dialog about = ShadowDialog.getLatestDialog();
        // The about dialog shows the version name, and its OK view dismisses it.
        assertEquals("1.0.4", ((TextView) about.findViewById(R.id.textViewAppVersion)).getText().toString());
        about.findViewById(R.id.textViewOK).performClick();
        assertFalse(about.isShowing());

        s.onBackPressed();
        // Pressing back sets RESULT_OK for whatever opened settings.
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
    }

    /** 4 stars or more open the store and mark the app rated; 3 or fewer lead to the feedback form. */
    @Test
    public void rateDialogSplitsAtThreeStars() {
        Settings_Activity s = settings();
        // At 4 stars the dialog closes, starts the store URL and stores "RATED" under rate_app.
        Dialog rate = rateWith(s, 4f);
        assertFalse(rate.isShowing());
        assertEquals(app().getString(R.string.playstore_url), shadowOf(s).getNextStartedActivity().getDataString());
        assertEquals("RATED", ExpenseUtils.getStringPref(app(), "rate_app"));

        rateWith(s, 3f);
        Dialog form = ShadowDialog.getLatestDialog();
        TextView submit = form.findViewById(R.id.textViewSubmit);
        EditText text = form.findViewById(R.id.editTextFeedback);
        // Submit starts disabled and becomes disabled again when the text is cleared, so it
        // follows the current text instead of staying on after the first input.
        assertFalse(submit.isEnabled());
        text.setText("more charts");
        text.setText("");
        assertFalse(submit.isEnabled());
        text.setText("more charts");
        submit.performClick();
        // The typed feedback becomes the body of the mail intent.
        Intent mail = inner(shadowOf(s).getNextStartedActivity());
        assertEquals("more charts", mail.getStringExtra(Intent.EXTRA_TEXT));

        click(s, R.id.LineareRate);
        // "Never" stores "NEVER" under the same rate_app key.
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewNever).performClick();
        assertEquals("NEVER", ExpenseUtils.getStringPref(app(), "rate_app"));
    }

    /**
     * Opens the rate dialog from its row, sets the stars, presses rate and idles. It returns the
     * dialog so the caller can check whether it closed.
     */
    private static Dialog rateWith(Settings_Activity s, float stars) {
        click(s, R.id.LineareRate);
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.ratingBar1)).setRating(stars);
        rate.findViewById(R.id.btnRate).performClick();
        idle();
        return rate;
    }
}
