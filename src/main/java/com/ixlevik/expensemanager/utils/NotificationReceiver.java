/*
 * Acts as a daily reminder. Each broadcast posts a notification that opens Activity_Navigation,
 * then books this same receiver for the preferred time on the next day. The alarms chain this way,
 * one broadcast scheduling the next.
 */
package com.ixlevik.expensemanager.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.activities.settings.Activity_Navigation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NotificationReceiver extends BroadcastReceiver implements DateFormats {

    @Override
    public void onReceive(Context context, Intent intent) {

        showNotification(context);

        String reminderTimeStr = ExpenseUtils.getStringPrefWithDefault(context, "pref_notification_time", "20:00");
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        Date fireDate = new Date();
        try {
            // On an unreadable preference the exception is only printed, and fireDate keeps the
            // current time, so the next alarm uses the present hour and minute.
            fireDate = sdf.parse( reminderTimeStr );
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        // Only hour and minute are read from the parsed value; its date part is ignored.
        cal.setTime( fireDate );
        int hour = cal.get( Calendar.HOUR_OF_DAY );
        int minute = cal.get( Calendar.MINUTE );
        scheduleAlarm( context, hour, minute );
    }

    private void scheduleAlarm( Context context, int hour, int minute ) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        // The fixed request code, same target and FLAG_UPDATE_CURRENT give back the same
        // PendingIntent, so a new alarm replaces the pending one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1122, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        // Seconds and milliseconds keep their current values, and one day is always added. A
        // broadcast at 20:00:03 with 20:00 set books 20:00:03 the next day.
        Calendar cal = Calendar.getInstance();

        cal.set( Calendar.HOUR_OF_DAY, hour );
        cal.set( Calendar.MINUTE, minute );
        cal.add( Calendar.DATE, 1 );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        }
    }

    private void showNotification(Context context){
        Intent notificationIntent = new Intent(context, Activity_Navigation.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setTicker(context.getString(R.string.app_name));
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.notification_text));
        // This call replaces the DEFAULT_ALL set above, so default vibration is dropped and only
        // default sound and lights remain.
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(contentIntent);
        builder.setContentInfo("Info");
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each reminder replace the previous one instead of stacking.
        notificationManager.notify(1, notification);
    }
}
