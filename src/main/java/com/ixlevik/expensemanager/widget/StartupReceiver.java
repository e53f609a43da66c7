package com.ixlevik.expensemanager.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On receipt, sends start requests naming both widget providers.
 */
public class StartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent myIntent = new Intent(context, MyWidgetProvider.class);
        // The providers are receivers, not services, so these start calls find no matching
        // service.
        context.startService(myIntent);

        Intent myIntent2 = new Intent(context, MyWidgetProviderAddTransaction.class);
        context.startService(myIntent2);
    }

}
