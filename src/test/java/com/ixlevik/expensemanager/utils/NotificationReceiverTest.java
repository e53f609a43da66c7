/*
 * Tests the daily reminder. The settings switch and time picker book an AlarmManager alarm for
 * NotificationReceiver. When fired, the receiver posts the notification and books the same time
 * for the next day. reminderAt is the shared check: exactly one pending alarm, aimed at
 * NotificationReceiver, at the given hour and minute, and still in the future. The first test
 * follows one chain: first start, off, on, a new time, a firing, then opening the notification.
 * The second passes an unreadable stored time straight to the receiver.
 */
package com.ixlevik.expensemanager.utils;

import static com.ixlevik.expensemanager.activities.settings.SettingsActivityTest.app;
import static com.ixlevik.expensemanager.activities.settings.SettingsActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.activities.MainActivity;
import com.ixlevik.expensemanager.activities.settings.Activity_Navigation;
import com.ixlevik.expensemanager.activities.settings.SettingsActivityTest;
import com.ixlevik.expensemanager.activities.settings.Settings_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The one pending reminder: it goes to NotificationReceiver, at hour:minute, in the future. */
    private static ScheduledAlarm reminderAt(int hour, int minute) {
        // Requiring exactly one pending alarm shows that switching on or changing the time
        // replaces the booking instead of adding another.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(NotificationReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        // A time of day already past today must be booked for a later day, so the trigger is never
        // before now.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        return alarm;
    }

    @Test
    public void reminderSwitchTimeAndDailyChain() {
        Settings_Activity s = SettingsActivityTest.settings();
        // Before any time is chosen, the reminder stands at 20:00 and the switch is on.
        reminderAt(20, 0); // booked on the first start
        assertTrue(((CompoundButton) s.findViewById(R.id.switchNotification)).isChecked());

        // Clicking the row toggles the reminder. Off stores "off", cancels the alarm and hides the
        // time row.
        s.findViewById(R.id.linearNotificationOnOff).performClick();
        assertEquals("off", ExpenseUtils.getStringPref(s, "pref_notification_on_off"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(View.GONE, s.findViewById(R.id.linearNotificationTime).getVisibility());

        s.findViewById(R.id.linearNotificationOnOff).performClick();
        reminderAt(20, 0);

        // onTimeSet is called directly with a null picker, as the time dialog would for 7:05. The
        // label shows it on a 12-hour clock with zero padding.
        s.onTimeSet(null, 7, 5);
        reminderAt(7, 5);
        assertEquals("07:05 AM", ((TextView) s.findViewById(R.id.textViewNotificationTime)).getText().toString());

        // Firing the alarm delivers it to the receiver, and idling lets its work finish.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(app().getString(R.string.notification_text), shadowOf(n).getContentText().toString());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reminderAt(7, 5).triggerAtTime);
        at.add(Calendar.DATE, -1); // booked for the next day
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));

        // The notification's content intent opens Activity_Navigation, which goes on to
        // MainActivity.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(SettingsActivityTest.next(Robolectric.buildActivity(Activity_Navigation.class, open).setup().get())
                instanceof MainActivity);
    }

    /** An unreadable stored time books the next reminder at the current hour and minute, a day ahead. */
    @Test
    public void badStoredTimeFallsBackToNow() {
        ExpenseUtils.setStringPref(app(), "pref_notification_time", "later");
        Calendar now = Calendar.getInstance();
        new NotificationReceiver().onReceive(app(), new Intent());
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The window of 23 to 25 hours allows for a daylight-saving shift and for the time between
        // taking now and the receiver's call.
        long ahead = alarm.triggerAtTime - now.getTimeInMillis();
        assertTrue(ahead > 23 * 3600 * 1000L && ahead < 25 * 3600 * 1000L);
    }
}
