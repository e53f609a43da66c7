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

/**
 * Each alarm both shows the reminder and books the next one, so the daily chain lasts only as long
 * as alarms keep firing.
 */
public class NotificationReceiver extends BroadcastReceiver implements DateFormats {

    @Override
    public void onReceive(Context context, Intent intent) {

        showNotification(context);

        // The stored time is expected as 24-hour "HH:mm"; "20:00" is used when none is set.
        String reminderTimeStr = ExpenseUtils.getStringPrefWithDefault(context, "pref_notification_time", "20:00");
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        Date fire_date = new Date();
        try {
            // On a bad string the current date and time stay in place, so the next reminder falls
            // at this moment's hour and minute.
            fire_date = sdf.parse( reminderTimeStr );
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime( fire_date );
        int hour = cal.get( Calendar.HOUR_OF_DAY );
        int minute = cal.get( Calendar.MINUTE );
        scheduleAlarm( context, hour, minute );
    }

    private void scheduleAlarm( Context context, int hour, int minute ) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        // Fixed request code 1122 with FLAG_UPDATE_CURRENT, so each call replaces the single
        // pending reminder instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1122, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        Calendar cal = Calendar.getInstance();

        cal.set( Calendar.HOUR_OF_DAY, hour );
        cal.set( Calendar.MINUTE, minute );
        // Always pushes to the next day, since this runs right after today's reminder fired;
        // seconds are left as they are now.
        cal.add( Calendar.DATE, 1 );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Exact and allowed in Doze so the reminder still arrives while the device is idle.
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
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(-1);
        Notification notification;
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setTicker(context.getString(R.string.app_name));
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(context.getString(R.string.notification_text));
        mBuilder.setDefaults(5);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setContentInfo("Info");
        notification = mBuilder.build();
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = 1;
        // Fixed id 1, so a new reminder replaces an unread one rather than stacking.
        mNM.notify(id, notification);
    }
}
