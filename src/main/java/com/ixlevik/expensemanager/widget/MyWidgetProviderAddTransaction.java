/*
 * Runs a one-tap widget whose whole area opens the add-transaction screen. It keeps no per-widget
 * data: onUpdate only attaches a click broadcast to each widget. When that broadcast arrives,
 * onReceive starts the screen and then reattaches the click intents on all placed widgets.
 */
package com.ixlevik.expensemanager.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.activities.Add_Transaction_Activity;
import com.ixlevik.expensemanager.utils.DateFormats;

public class MyWidgetProviderAddTransaction extends AppWidgetProvider implements DateFormats {

    /**
     * The widget id in the action keeps each widget's PendingIntent distinct; onReceive only
     * checks the prefix.
     */
    protected PendingIntent createPendingIntent(Context context, String action) {

        Intent intent = new Intent(context, MyWidgetProviderAddTransaction.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Nothing is stored per widget, so there is nothing to remove.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Unlike the summary widget, no widget id is passed to the screen.
        if (intent.getAction().startsWith("ADD_TRANSACTION_ACTIVITY")) {
            Intent addTransactionIntent = new Intent(context, Add_Transaction_Activity.class);
            addTransactionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(addTransactionIntent);
        }

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, MyWidgetProviderAddTransaction.class);
        int[] appWidgetIds = mgr.getAppWidgetIds(cn);
        // Every broadcast, whatever its action, redraws all placed widgets of this provider.
        if (appWidgetIds.length > 0) {
            new MyWidgetProviderAddTransaction().onUpdate(context, mgr, appWidgetIds);
        }
        super.onReceive(context, intent);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {

            int appWidgetId = appWidgetIds[i];

            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout_add_transaction);

            views.setOnClickPendingIntent(R.id.layWidgetMain, createPendingIntent(context, "ADD_TRANSACTION_ACTIVITY" + appWidgetId));
            appWidgetManager.updateAppWidget(appWidgetId, views);

        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
