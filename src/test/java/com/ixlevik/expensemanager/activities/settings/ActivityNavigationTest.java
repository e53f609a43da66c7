/*
 * Robolectric tests of the launch router `Activity_Navigation`. With no stored language it starts
 * `ActivityLanguage`, with a language it starts `MainActivity`, and with a PIN stored as well it
 * starts `Activity_Login`. The second test follows a `WIDGET_ID` extra from the router through a
 * correct PIN entry to the home screen.
 */
package com.ixlevik.expensemanager.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixlevik.expensemanager.R;

import com.ixlevik.expensemanager.activities.MainActivity;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityNavigationTest {

    /**
     * Builds a fresh router, which reads the preferences on setup, and returns the class name of
     * the activity it started.
     */
    private static String routed() {
        Activity activity = Robolectric.buildActivity(Activity_Navigation.class).setup().get();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launchRoutesByLanguageAndPin() {
        assertEquals(ActivityLanguage.class.getName(), routed());

        ExpenseUtils.setStringPref(RuntimeEnvironment.getApplication(), "pref_selected_language_code", "en");
        assertEquals(MainActivity.class.getName(), routed());

        // Once both preferences are set, the PIN sends the launch to the login screen instead of
        // home.
        ExpenseUtils.setStringPref(RuntimeEnvironment.getApplication(), "pin", "1234");
        assertEquals(Activity_Login.class.getName(), routed());
    }

    @Test
    public void widgetIdIsHandedOnThroughTheLogin() {
        ExpenseUtils.setStringPref(RuntimeEnvironment.getApplication(), "pref_selected_language_code", "en");
        ExpenseUtils.setStringPref(RuntimeEnvironment.getApplication(), "pin", "1111");
        Intent widget = new Intent().putExtra("WIDGET_ID", "7");
        Activity navigation = Robolectric.buildActivity(Activity_Navigation.class, widget).setup().get();
        Intent login = shadowOf(navigation).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Activity_Login.class, login).setup().get();
        // Four taps on the "1" key enter 1111, which matches the stored PIN. The login then starts
        // home with the same `WIDGET_ID` "7" it received from the router.
        for (int i = 0; i < 4; i++) activity.findViewById(R.id.layOne).performClick();

        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("7", main.getStringExtra("WIDGET_ID"));
    }
}
