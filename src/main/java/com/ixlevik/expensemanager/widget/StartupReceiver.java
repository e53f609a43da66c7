package com.ixlevik.expensemanager.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On receipt, sends update broadcasts to both widget providers.
 */
public class StartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent summaryUpdate = new Intent(context, MyWidgetProvider.class);
        // Each provider refreshes all its widgets on any broadcast it receives.
        summaryUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(summaryUpdate);

        Intent addTransactionUpdate = new Intent(context, MyWidgetProviderAddTransaction.class);
        addTransactionUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(addTransactionUpdate);
    }

}
