/*
 * Main screen of the expense manager. It shows one account's transactions for a chosen month and
 * year, with income, expense and balance totals, and hosts a navigation drawer for switching
 * accounts and opening other screens. onCreate applies the saved theme and locale before inflating
 * the layout. It then seeds first-run data: an account, default categories, a currency symbol and
 * a reminder alarm. For users without the pro flag who are online, it also binds the billing
 * service and loads ads. Each onResume rereads the active account from preferences, inserts any
 * due recurrent transactions and starts a TransactionLoadTask, which fills the shared transactions
 * list and totals off the UI thread and then rebuilds the list adapter. Purchases flow from
 * purchaseProduct through request code 1001 to onActivityResult, which stores the pro flag and
 * hides the upgrade entries and ads.
 */
package com.ixlevik.expensemanager.activities;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.adapter.DrawerAdapter;
import app.adapter.ExpenseListAdapter;
import app.model.Account;
import app.model.TransactionRecord;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.activities.settings.Settings_Activity;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;
import com.ixlevik.expensemanager.utils.NotificationReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick method serves the add button, the four month and year arrows, the drawer header and
 * every drawer row, because each of those views registers this activity as its listener.
 */
public class MainActivity extends AppCompatActivity implements
    View.OnClickListener, DateFormats
{
    /**
     * appColorNumber is the theme index (0 to 23) that picks both the activity style and the
     * upgrade dialog drawables. themeColor is the color value read in onCreate, which onResume
     * compares with the stored preference to detect a change made elsewhere.
     */
    private int appColorNumber, themeColor;
    private DatabaseHelper dbHelper;
    /**
     * Empty until onCreate fills it from preferences, from the first-launch default or from a
     * widget extra. Every database query in this class is scoped to this id.
     */
    private String accountId = "";
    /**
     * Replaced by a new list at the start of each load and filled on the background thread.
     * onPostExecute then hands it to the adapter, and the list click handler indexes into it by
     * position.
     */
    private ArrayList<TransactionRecord> transactions = new ArrayList<>();
    private ProgressBar progressBar;
    private ListView transactionList, accountsList;
    private TextView noTransactionsText, yearText, monthText, incomeText,
        expenseText, balanceText, accountNameText;
    private LinearLayout upgradeLayout, navDrawerLayout;
    private ImageView sideArrow;
    /**
     * Holds one of "Date", "Income" or "Expense". loadTransactions compares these exact strings,
     * so any other value would leave the list empty while the totals are still summed.
     */
    private String sortOrder = "Date";
    /**
     * Written by loadTransactions on the background thread and read by onPostExecute on the UI
     * thread after the task completes.
     */
    private double incomeTotal = 0, expenseTotal = 0;
    /**
     * The most recently started load. onPreExecute cancels whatever task is stored here before
     * replacing it.
     */
    private TransactionLoadTask loadTask;

    // In-app billing
    private Map<String, String> skuPriceMapOptional = new HashMap<>();
    /**
     * SKU ids passed to getSkuDetails in purchaseProduct. bindBillingService appends the upgrade
     * product id each time it runs.
     */
    ArrayList<String> itemIdList = new ArrayList<>();
    /**
     * Null before onServiceConnected and again after onServiceDisconnected. purchaseProduct uses
     * the null state to decide between binding first and buying directly, and onDestroy uses it to
     * decide whether to unbind.
     */
    IInAppBillingService billingService;
    /**
     * Set by purchaseProduct when a purchase is requested before the service is connected, so the
     * connection callback can start the purchase once the binder arrives.
     */
    private boolean pendingUpgrade = false;
    /**
     * Assigned in setupNavigationClicks and hidden together with upgradeLayout whenever the pro
     * state is detected.
     */
    private View upgradeView;
    /**
     * Stays null unless loadAdBanner ran, which happens only when online and not pro. Each later
     * use of it checks for null first.
     */
    private AdView adView;
    private InterstitialAd interstitialAd;
    private NavigationView navigationView;

    /**
     * On connect, restores the pro state from the purchases the store reports as owned, and then
     * continues a purchase that was deferred while the service was unbound.
     */
    ServiceConnection billingConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1)
        {
            billingService = IInAppBillingService.Stub.asInterface(arg1);

            Bundle skuBundle = new Bundle();
            skuBundle.putStringArrayList("ITEM_ID_LIST", itemIdList);

            try
            {
                // Query Inventory
                Bundle ownedItems =
                    billingService.getPurchases(3, getPackageName(), "inapp", null);
                // The purchase data, signature and item lists in this bundle are parallel, so
                // index i of each describes the same purchase. The loop below relies on this when
                // it reads signatureList.get(i) with the index of the data list.
                int response = ownedItems.getInt("RESPONSE_CODE");

                // 0 is the "OK" response code
                if(response == 0)
                {
                    String signature;

                    ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String>  purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String>  signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    String continuationToken =
                        ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    Log.d("tools.expensemanager", "continuationToken: "
                        + continuationToken);

                    // A missing data list becomes an empty one, so the loop is skipped and the pro
                    // flag is left unchanged.
                    if(purchaseDataList == null)
                    {
                        purchaseDataList = new ArrayList<>();
                    }

                    for(int i = 0; i < purchaseDataList.size(); i++)
                    {
                        String purchaseData = purchaseDataList.get(i);
                        // Starts empty so that purchase data failing to parse as JSON keeps a name
                        // that cannot equal the app's package, and that entry is not counted as a
                        // purchase.
                        String packageName = "";

                        try
                        {
                            JSONObject jo = new JSONObject(purchaseData);
                            packageName = jo.getString("packageName");
                            String purchaseTime = jo.getString("purchaseTime");
                            Log.d("tools.expensemanager",
                                "Purchase Time: " + purchaseTime);
                        }
                        catch(JSONException e)
                        {
                            e.printStackTrace();
                        }

                        if(signatureList != null)
                        {
                            signature = signatureList.get(i);
                            Log.d("tools.expensemanager", "Signature: " + signature);
                        }

                        // Any owned in-app purchase whose packageName matches this app turns on
                        // the pro flag. The purchased SKU itself is not compared at this point.
                        if(ownedSkus != null && packageName.equals(getPackageName()))
                        {
                            // Save the app as premium version status
                            ExpenseUtils.setStringPref(MainActivity.this,
                                "pref_pro_app_purchased",
                                "true");
                            // This needs upgradeLayout and upgradeView, which
                            // setupNavigationClicks assigns in onCreate before bindBillingService
                            // is ever called. The connection callback arrives later on the main
                            // thread, so both fields are set by then.
                            hideUpgradeAndAds();
                        }
                    }
                }
            }
            catch(RemoteException e)
            {
                // If the inventory query fails, the error is logged and the stored pro state stays
                // as it was. A deferred purchase below still goes ahead.
                e.printStackTrace();
            }

            // billingService is non-null at this point, so purchaseProduct takes its SKU lookup
            // and buy-intent path instead of binding again.
            if(pendingUpgrade)
            {
                // Start the purchase flow
                purchaseProduct("gsw_expense_manager_pro_upgrade");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Clearing the reference makes the next purchaseProduct call rebind, and makes
            // onDestroy skip unbindService.
            billingService = null;
        }
    };

    /**
     * Binds to the store app's billing service with BIND_AUTO_CREATE. The binder arrives
     * asynchronously in billingConnection.onServiceConnected, not before this method returns.
     */
    private void bindBillingService()
    {
        Intent serviceIntent =
            new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires from Android
        // 5.0 on; an implicit service intent throws there.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, BIND_AUTO_CREATE);
        // This runs before the connection callback, because that callback is posted to the main
        // thread this method is running on, so the SKU list is already filled when purchaseProduct
        // reads it.
        itemIdList.add("gsw_expense_manager_pro_upgrade");
    }

    /**
     * Loads the transactions of accountId for the month and year labels and the current sortOrder,
     * then shows totals and the list. Callers create a new instance for each reload because an
     * AsyncTask can be executed only once.
     */
    private class TransactionLoadTask extends AsyncTask<Void, Integer, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            // Reset totals before they are calculated again; loads run one after another, so an
            // earlier load has finished before this one resets
            incomeTotal = 0;
            expenseTotal = 0;

            // Clear array list so that records don't get added repeatedly
            transactions = new ArrayList<>();

            // Background work here
            loadTransactions();
            // The returned string carries nothing; onPostExecute reads the transactions list and
            // the two totals that loadTransactions filled.
            return "";
        }

        @Override
        protected void onPreExecute()
        {
            // An earlier load still under way shows nothing; only the latest one fills the list
            if(loadTask != null)
            {
                loadTask.cancel(false);
            }
            // Stored after the cancel so the next load can cancel this one in turn.
            loadTask = this;

            // The list stays hidden, with only the spinner visible, until onPostExecute binds the
            // new data. This also keeps list clicks from reaching rows while transactions is being
            // rebuilt.
            transactionList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            noTransactionsText.setVisibility(View.GONE);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The label is the stored currency symbol followed by ExpenseUtils.formatDecimal of
            // the total, so an empty symbol preference would show the bare number.
            incomeText.setText(String.valueOf(
                ExpenseUtils.getStringPref(MainActivity.this,
                    "pref_currency_symbol") +
                    ExpenseUtils.formatDecimal(incomeTotal)));

            expenseText.setText(String.valueOf(
                ExpenseUtils.getStringPref(MainActivity.this, "pref_currency_symbol") +
                    ExpenseUtils.formatDecimal(expenseTotal)));

            // Example: income 100 and expense 150 give a balance of -50. The label is then "-",
            // the symbol and formatDecimal(50), so the minus sign comes before the currency symbol
            // rather than after it.
            double balance = (incomeTotal - expenseTotal);

            balanceText.setText(String.valueOf(
                (balance < 0 ? "-" + ExpenseUtils.getStringPref(MainActivity.this,
                    "pref_currency_symbol")
                    : ExpenseUtils.getStringPref(MainActivity.this, "pref_currency_symbol")) +
                    ExpenseUtils.formatDecimal(Math.abs(incomeTotal - expenseTotal))));

            // Load transactions into ListView
            ExpenseListAdapter expenseListAdapter =
                new ExpenseListAdapter(MainActivity.this, transactions);
            // A fresh adapter is built for each load around the list object this load filled,
            // which is the same object the item click handler reads through the field.
            transactionList.setAdapter(expenseListAdapter);

            transactionList.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // The empty-state text appears when no row matched the displayed month and year.
            // Totals are then both zero.
            if(transactions.size() == 0)
            {
                noTransactionsText.setVisibility(View.VISIBLE);
            }
            else
            {
                noTransactionsText.setVisibility(View.GONE);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Inserts the default category set for the given account: 16 categories with localized names
     * and fixed icon names, the same set that addDefaultCategoriesOnce adds for the first account.
     * showAddAccountDialog calls this right after creating an account.
     */
    private void addCategories(String accountId)
    {
        dbHelper.insertCategory(getString(R.string.cloths),
            "icn_category_cloths", "0", accountId);

        dbHelper.insertCategory(getString(R.string.drinks),
            "icn_category_drinks","0", accountId);

        dbHelper.insertCategory(getString(R.string.education),
            "icn_category_education", "0", accountId);

        dbHelper.insertCategory(getString(R.string.food),
            "icn_category_food", "0", accountId);

        dbHelper.insertCategory(getString(R.string.fuel),
            "icn_category_fuel", "0", accountId);

        dbHelper.insertCategory(getString(R.string.fun),
            "icn_category_fun", "0", accountId);

        dbHelper.insertCategory(getString(R.string.health),
            "icn_category_health", "0", accountId);

        dbHelper.insertCategory(getString(R.string.highway),
            "icn_category_road", "0", accountId);

        dbHelper.insertCategory(getString(R.string.hotel),
            "icn_category_hotel", "0", accountId);

        dbHelper.insertCategory(getString(R.string.merchandise),
            "icn_category_merchandise", "0", accountId);

        dbHelper.insertCategory(getString(R.string.other),
            "icn_category_question", "0", accountId);

        dbHelper.insertCategory(getString(R.string.personnal),
            "icn_category_personal", "0", accountId);

        dbHelper.insertCategory(getString(R.string.pets),
            "icn_category_pets", "0", accountId);

        dbHelper.insertCategory(getString(R.string.restaurant),
            "icn_category_restaurent", "0", accountId);

        dbHelper.insertCategory(getString(R.string.tips),
            "icn_category_tip", "0", accountId);

        dbHelper.insertCategory(getString(R.string.transport),
            "icn_category_transport", "0", accountId);
    }

    /**
     * Runs on the background thread. It walks every transaction of accountId, keeps only rows
     * whose month and year match the labels, adds each kept amount to the income or expense total
     * and builds TransactionRecords in the order sortOrder asks for.
     */
    private void loadTransactions()
    {
        // Temporary array lists, used when sorting by Income or Expense
        ArrayList<TransactionRecord> incomeRecords = new ArrayList<>();
        ArrayList<TransactionRecord> expenseRecords = new ArrayList<>();

        String id, date, month, payType, note, amount, category, categoryIcon,
            transactionType, categoryId, day;

        Map<String, String> hashMap = new HashMap<>();

        // A null cursor or an empty result adds nothing, so the list stays empty and both totals
        // stay at zero.
        Cursor cursor = dbHelper.getTransactionsByAccount(accountId);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                do
                {
                    String transactionDate =
                        cursor.getString(cursor.getColumnIndex("Transaction_Date"));

                    // The weekday label, full month name and month-year text are all derived from
                    // the stored date string by ExpenseUtils, so the label comparison below
                    // depends on those helpers and currentMonthName using matching formats and
                    // locale.
                    day = ExpenseUtils.formatDateWithWeekday(transactionDate, MainActivity.this);
                    String monthName = ExpenseUtils.formatFullMonth(transactionDate, MainActivity.this);
                    String monthYear = ExpenseUtils.reformatDate(transactionDate);

                    // Add to array list only if the month and year matches with those of view
                    if(monthText.getText().toString().contains(monthName)
                        && monthYear.contains(yearText.getText().toString()))
                    {
                        id = cursor.getString(cursor.getColumnIndex("Transaction_Id"));
                        payType = cursor.getString(cursor.getColumnIndex("Transaction_PayType"));
                        note = cursor.getString(cursor.getColumnIndex("Transaction_Note"));
                        amount = cursor.getString(cursor.getColumnIndex("Transaction_Amount"));
                        transactionType = cursor.getString(cursor.getColumnIndex("Transaction_Type"));

                        // Only the exact type "INCOME" counts as income; every other type value is
                        // added to the expense total. A stored amount that is not numeric makes
                        // Double.parseDouble throw, which ends the background task.
                        if(transactionType.equals("INCOME"))
                        {
                            incomeTotal = incomeTotal + Double.parseDouble(amount);
                        }
                        else
                        {
                            expenseTotal = expenseTotal + Double.parseDouble(amount);
                        }

                        categoryId = cursor.getString(cursor.getColumnIndex("Transaction_Cat_Id"));
                        // Each matching row costs two extra database lookups, one for the category
                        // name and one for its icon name.
                        category = dbHelper.getCategoryName(categoryId);
                        categoryIcon = dbHelper.getCategoryIconName(categoryId);

                        date = ExpenseUtils.formatDay(transactionDate);
                        month = ExpenseUtils.formatShortMonth(transactionDate, MainActivity.this);

                        // In Date mode records are appended in cursor order, and the reversal at
                        // the end flips that order.
                        if(sortOrder.equals("Date"))
                        {
                            // This will create an array list ordered by date
                            transactions.add(new TransactionRecord(id, date, month, payType, note, amount,
                                category, categoryIcon, categoryId, transactionType, day));
                        }
                        else if(sortOrder.equals("Income") || sortOrder.equals("Expense"))
                        {
                            // This will create two temporary array lists first
                            // and can be added to main array list
                            if(transactionType.equals("INCOME"))
                            {
                                incomeRecords.add(new TransactionRecord(id, date, month, payType, note, amount,
                                    category, categoryIcon, categoryId, transactionType, day));
                            }
                            else
                            {
                                expenseRecords.add(new TransactionRecord(id, date, month, payType, note, amount,
                                    category, categoryIcon, categoryId, transactionType, day));
                            }
                        }
                    }
                }
                while(cursor.moveToNext());
            }
            cursor.close();
        }

        // Example: cursor rows E1, I1, E2 in Income mode become [E1, E2, I1] here and [I1, E2, E1]
        // after the reversal, so incomes come first, each group in reverse cursor order. Expense
        // mode mirrors this and puts expenses first.
        if(sortOrder.equals("Income"))
        {
            transactions.addAll(expenseRecords);
            transactions.addAll(incomeRecords);
        }
        else if(sortOrder.equals("Expense"))
        {
            transactions.addAll(incomeRecords);
            transactions.addAll(expenseRecords);
        }
        // The reversal applies to all three modes. In Date mode the display order is simply the
        // reverse of the cursor's order.
        Collections.reverse(transactions);
    }

    /**
     * Catches up recurrent entries. For each recurrent row of accountId, it inserts one real
     * transaction for every scheduled date up to and including today, then stores the first date
     * after today as the row's next date. onResume calls it on the main thread before starting a
     * load, so the new rows show up in that load.
     */
    private void processRecurrentTransactions()
    {
        String rId, recurrentType, nextDate, payType, amount, note, catId, transactionType;

        Cursor cursor = dbHelper.getRecurrentsByAccount(accountId);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                do
                {
                    rId = cursor.getString(cursor.getColumnIndex("Recurrent_Column_Id"));
                    recurrentType = cursor.getString(cursor.getColumnIndex("Recurrent_Type"));
                    nextDate = cursor.getString(cursor.getColumnIndex("Recurrent_Next_Date"));
                    payType = cursor.getString(cursor.getColumnIndex("Recurrent_PayType"));
                    note = cursor.getString(cursor.getColumnIndex("Recurrent_Note"));
                    amount = cursor.getString(cursor.getColumnIndex("Recurrent_Amount"));
                    catId = cursor.getString(cursor.getColumnIndex("Recurrent_Cat_Id"));
                    transactionType = cursor.getString(cursor.getColumnIndex("Recurrent_Transaction_Type"));

                    // Today's date is re-read for every recurrent row and parsed with the same
                    // helper as the stored next date, so both dates are compared at the resolution
                    // of that date format.
                    String todaysDate = ExpenseUtils.getCurrentDate();

                    Date nextRecurrentDate = ExpenseUtils.parseDate(nextDate);
                    Date todayDate = ExpenseUtils.parseDate(todaysDate);

                    // Check if there are any pending transactions from the date of last transaction
                    // till today
                    while(nextRecurrentDate.equals(todayDate) || nextRecurrentDate.before(todayDate))
                    {
                        // The inserted transaction carries the scheduled date, not today. Example:
                        // if the stored next date is two periods behind today, this inserts three
                        // transactions (both missed dates and today's, when today falls on the
                        // schedule) before the loop stops.
                        dbHelper.insertTransaction(payType, nextDate, note, String.valueOf(amount),
                            transactionType, catId, accountId);

                        // The loop ends only once nextRecurrenceDate moves the date past today.
                        // The new date is saved after every insert, so the stored next date always
                        // matches the transactions inserted so far.
                        nextDate = ExpenseUtils.nextRecurrenceDate(MainActivity.this, recurrentType, nextDate);
                        nextRecurrentDate = ExpenseUtils.parseDate(nextDate);

                        dbHelper.updateRecurrentNextDate(nextDate, rId);
                    }
                }
                while(cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Hides the drawer's upgrade row and its companion view, plus the banner when one was created.
     * It requires setupNavigationClicks to have run first, because that method assigns both
     * upgrade views.
     */
    private void hideUpgradeAndAds()
    {
        upgradeLayout.setVisibility(View.GONE);
        upgradeView.setVisibility(View.GONE);
        if(adView != null)
        {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets a one-shot alarm for the next occurrence of hour:minute that broadcasts to
     * NotificationReceiver. The alarm is not repeating, so any further scheduling has to come from
     * elsewhere.
     */
    private void scheduleNotification(int hour, int minute)
    {
        Intent intent = new Intent(this, NotificationReceiver.class);

        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
        // call, and AlarmManager replaces an alarm set with an equal PendingIntent, so calling
        // this again moves the alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
            1122, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager;

        // Set the alarm to start at the time set in settings
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // If the time is in past consider next day to start the alarm
        Date currentTime = new Date();
        // Example: for 20:00 requested at 21:15, today's 20:00 is already past, so the alarm goes
        // to 20:00 tomorrow. A time equal to the current instant also moves to the next day.
        if(calendar.getTime().getTime() <= currentTime.getTime())
        {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // From Marshmallow on, the alarm is exact and allowed to fire in Doze. Lollipop uses
        // setExact, and older versions fall back to set, which the system may deliver late.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if(alarmManager != null)
            {
                // Wakes up the device in Doze Mode
                // Deliver the alarm even if device is in Idle state
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), pendingIntent);
            }
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if(alarmManager != null)
            {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), pendingIntent);
            }
        }
        else
        {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if(alarmManager != null)
            {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), pendingIntent);
            }
        }
    }

    /**
     * Stores "$" as the symbol and the matching descriptive text only while no symbol has been
     * chosen, so a user's later choice is never overwritten here.
     */
    private void setDefaultCurrency()
    {
        String preferenceName = "pref_currency_symbol";

        String value = ExpenseUtils.getStringPref(this, preferenceName);
        String defaultCurrency = "USD - United States Dollar - $";

        // Check if a currency is selected by user
        if(value.equals(""))
        {
            ExpenseUtils.setStringPref(this,
                preferenceName,"$");

            ExpenseUtils.setStringPref(this,
                "pref_currency_text", defaultCurrency);
        }
    }

    /**
     * Runs its body only while the notification time preference is empty. On first launch it
     * stores "20:00" and schedules the reminder for that time; later launches schedule nothing
     * from here.
     */
    private void setupNotificationTime()
    {
        String preferenceName = "pref_notification_time";

        String value = ExpenseUtils.getStringPrefWithDefault(this, preferenceName, "");

        if(value.equals(""))
        {
            ExpenseUtils.setStringPref(this, preferenceName, "20:00");

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            // Reads back the value just written, with "20:00" as the fallback, so both paths parse
            // the same text.
            String timeStamp = ExpenseUtils.getStringPrefWithDefault(this,
                preferenceName, "20:00");

            // If parsing fails, date keeps the current moment, so the alarm would be set for the
            // current hour and minute and pushed to the next day.
            Date date = new Date();
            try
            {
                // Example: "20:00" parses to a Date whose Calendar fields give hour 20 and minute
                // 0, and those two numbers are all that scheduleNotification uses.
                date = simpleDateFormat.parse(timeStamp);
            }
            catch(ParseException e)
            {
                e.printStackTrace();
            }

            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            scheduleNotification(hour, minute);
        }
    }

    /**
     * Shows the about layout in an untitled dialog that its OK text simply dismisses.
     */
    private void showAboutDialog()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_about);

        TextView ok = (TextView) dialog.findViewById(R.id.textViewOK);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Maps the stored index 0 to AppTheme and 1 through 23 to the numbered styles. Any other value
     * matches no branch and leaves the manifest theme in place. It must run before setContentView,
     * and it also sets appColorNumber, which showUpgradeDialog reads later.
     */
    private void applyAppTheme()
    {
        // Has to be before setContentView
        appColorNumber = ExpenseUtils.getIntPref(this,
            "pref_selected_app_color_number", 0);

        if(appColorNumber == 0)
        {
            setTheme(R.style.AppTheme);
        }

        if(appColorNumber == 1)
        {
            setTheme(R.style.AppTheme1);
        }

        if(appColorNumber == 2)
        {
            setTheme(R.style.AppTheme2);
        }

        if(appColorNumber == 3)
        {
            setTheme(R.style.AppTheme3);
        }

        if(appColorNumber == 4)
        {
            setTheme(R.style.AppTheme4);
        }

        if(appColorNumber == 5)
        {
            setTheme(R.style.AppTheme5);
        }

        if(appColorNumber == 6)
        {
            setTheme(R.style.AppTheme6);
        }

        if(appColorNumber == 7)
        {
            setTheme(R.style.AppTheme7);
        }

        if(appColorNumber == 8)
        {
            setTheme(R.style.AppTheme8);
        }

        if(appColorNumber == 9)
        {
            setTheme(R.style.AppTheme9);
        }

        if(appColorNumber == 10)
        {
            setTheme(R.style.AppTheme10);
        }

        if(appColorNumber == 11)
        {
            setTheme(R.style.AppTheme11);
        }

        if(appColorNumber == 12)
        {
            setTheme(R.style.AppTheme12);
        }

        if(appColorNumber == 13)
        {
            setTheme(R.style.AppTheme13);
        }

        if(appColorNumber == 14)
        {
            setTheme(R.style.AppTheme14);
        }

        if(appColorNumber == 15)
        {
            setTheme(R.style.AppTheme15);
        }

        if(appColorNumber == 16)
        {
            setTheme(R.style.AppTheme16);
        }

        if(appColorNumber == 17)
        {
            setTheme(R.style.AppTheme17);
        }

        if(appColorNumber == 18)
        {
            setTheme(R.style.AppTheme18);
        }

        if(appColorNumber == 19)
        {
            setTheme(R.style.AppTheme19);
        }

        if(appColorNumber == 20)
        {
            setTheme(R.style.AppTheme20);
        }

        if(appColorNumber == 21)
        {
            setTheme(R.style.AppTheme21);
        }

        if(appColorNumber == 22)
        {
            setTheme(R.style.AppTheme22);
        }

        if(appColorNumber == 23)
        {
            setTheme(R.style.AppTheme23);
        }
    }

    /**
     * Starts the in-app purchase of productId. With no bound service, it records the request and
     * binds, and the connection callback calls back in. With a bound service, it looks up SKU
     * details and launches the store's buy screen, whose result comes back to onActivityResult
     * with request code 1001.
     */
    private void purchaseProduct(String productId)
    {
        Bundle skuBundle = new Bundle();
        skuBundle.putStringArrayList("ITEM_ID_LIST", itemIdList);

        try
        {
            // Binding is asynchronous, so this branch returns right away and the purchase
            // continues from onServiceConnected once pendingUpgrade is seen there.
            if(billingService == null)
            {
                pendingUpgrade = true;
                bindBillingService();
            }
            else
            {
                // Check if selected SKU is available in inventory
                Bundle skuResponse =
                    billingService.getSkuDetails(3, getPackageName(), "inapp", skuBundle);
                int response = skuResponse.getInt("RESPONSE_CODE");

                if(response == 0)
                {
                    ArrayList<String> responseList =
                        skuResponse.getStringArrayList("DETAILS_LIST");

                    if(responseList == null)
                    {
                        responseList = new ArrayList<>();
                    }

                    // Choose the product from list according to user selection
                    String wantedPrice = "";
                    // Scans the returned details JSON for the entry whose productId matches and
                    // keeps its price. An entry that fails to parse is logged and skipped.
                    for(String thisResponse : responseList)
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject(thisResponse);
                            String sku = jsonObject.getString("productId");
                            if(sku.equals(productId))
                            {
                                wantedPrice = jsonObject.getString("price");
                            }
                            Log.d("PRICE", wantedPrice);
                        }
                        catch(JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Start purchase intent
                    Bundle buyIntentBundle =
                        billingService.getBuyIntent(3, getPackageName(),
                        productId, "inapp", "");
                    // When the bundle carries no BUY_INTENT, nothing is shown and the method ends
                    // without notifying the user.
                    PendingIntent pendingIntent =
                        buyIntentBundle.getParcelable("BUY_INTENT");

                    if(pendingIntent != null)
                    {
                        try
                        {
                            // Request code 1001 must match the check in onActivityResult, which is
                            // the only place the purchase result is handled.
                            startIntentSenderForResult(pendingIntent.getIntentSender(),
                                1001, new Intent(), 0, 0, 0);
                        }
                        catch(IntentSender.SendIntentException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        catch(RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the drawer's account list from the database on every call. It is called from
     * onResume and again after a new account is saved, so the click handler always refers to the
     * accounts list built in the same call.
     */
    private void loadAccountsList()
    {
        String id, name;
        final ArrayList<Account> accounts = new ArrayList<>();

        Cursor cursor = dbHelper.getAllAccounts();
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                do
                {
                    id = cursor.getString(cursor.getColumnIndex("Account_Id"));
                    name = cursor.getString(cursor.getColumnIndex("Account_Name"));

                    accounts.add(new Account(id, name));
                }
                while(cursor.moveToNext());
            }
            cursor.close();
        }

        // Add a button at the end of list to add new account
        // and to manage all accounts option
        accounts.add(new Account("-1", getString(R.string.add_new_account)));
        accounts.add(new Account("-1", getString(R.string.manage_accounts)));

        // At this point the last two entries are the add row and the manage row, both with id
        // "-1". The click handler tells them apart by position, not by id.
        DrawerAdapter drawerAdapter =
            new DrawerAdapter(MainActivity.this, accounts);
        accountsList.setAdapter(drawerAdapter);
        accountsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // The last position opens account management, the one before it opens the add
                // dialog, and every lower position is a real account.
                if(pos == accounts.size() - 1)
                {
                    startActivity(new Intent(MainActivity.this,
                        Accounts_Activity.class));
                    onBackPressed();
                }
                else if(pos == accounts.size() - 2)
                {
                    showAddAccountDialog();
                }
                else
                {
                    // The chosen account is persisted rather than kept in a field, because
                    // onResume and other screens read the active account from these preferences.
                    ExpenseUtils.setStringPref(MainActivity.this,
                        "pref_acc_id", accounts.get(pos).getId());

                    ExpenseUtils.setStringPref(MainActivity.this,
                        "pref_acc_name", accounts.get(pos).getName());

                    // onBackPressed closes the open drawer, and the direct onResume call then
                    // rereads pref_acc_id, runs recurrent catch-up and reloads the list for the
                    // new account.
                    onBackPressed();
                    onResume();
                }
            }
        });
    }

    /**
     * Counts calls in rate_app_count. Example: from 0, the first nine calls raise it to 9. The
     * tenth call, if rate_app is still "LATER", resets it to 0 and shows the dialog, so the prompt
     * comes back every tenth call. Once rate_app becomes "NEVER" or "RATED", the count sits at 9
     * and the dialog is not shown again from here.
     */
    private void checkRateAppPrompt()
    {
        String isRated = ExpenseUtils.getStringPrefWithDefault(this,
            "rate_app","LATER");

        int actions = ExpenseUtils.getIntPref(this, "rate_app_count",
            0);

        if(actions < 9)
        {
            actions++;
            ExpenseUtils.setIntPref(this, "rate_app_count", actions);
        }
        else if(isRated.equals("LATER"))
        {
            ExpenseUtils.setIntPref(this, "rate_app_count", 0);
            showRateAppDialog();
        }
    }

    /**
     * Shows the upgrade offer styled for the current theme index. Its button starts the purchase
     * only when a network is available.
     */
    private void showUpgradeDialog()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_upgrade_to_pro);

        if(dialog.getWindow() != null)
        {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // A transparent window background lets the layout's own rounded border drawable show as
        // the dialog's shape.
        dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        LinearLayout layRoundBorder = (LinearLayout) dialog.findViewById(R.id.layRoundBorder);
        TextView btnUpgrade = (TextView) dialog.findViewById(R.id.buttonUpgrade);
        ImageView imgHalfCircle = (ImageView) dialog.findViewById(R.id.imageViewHalfCircle);

        // Change look of Upgrade Dialog depending on selected theme color
        if(appColorNumber == 1)
        {
            // Index 0, and any value outside 1 to 23, skips every branch and keeps the layout's
            // default drawables. Each numbered branch swaps all three backgrounds to the drawables
            // with the same suffix.
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle1);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade1);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border1);
        }

        if(appColorNumber == 2)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle2);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade2);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border2);
        }

        if(appColorNumber == 3)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle3);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade3);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border3);
        }

        if(appColorNumber == 4)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle4);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade4);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border4);
        }

        if(appColorNumber == 5)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle5);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade5);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border5);
        }

        if(appColorNumber == 6)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle6);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade6);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border6);
        }

        if(appColorNumber == 7)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle7);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade7);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border7);
        }

        if(appColorNumber == 8)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle8);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade8);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border8);
        }

        if(appColorNumber == 9)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle9);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade9);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border9);
        }

        if(appColorNumber == 10)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle10);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade10);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border10);
        }

        if(appColorNumber == 11)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle11);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade11);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border11);
        }

        if(appColorNumber == 12)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle12);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade12);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border12);
        }

        if(appColorNumber == 13)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle13);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade13);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border13);
        }

        if(appColorNumber == 14)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle14);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade14);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border14);
        }

        if(appColorNumber == 15)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle15);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade15);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border15);
        }

        if(appColorNumber == 16)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle16);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade16);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border16);
        }

        if(appColorNumber == 17)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle17);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade17);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border17);
        }

        if(appColorNumber == 18)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle18);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade18);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border18);
        }

        if(appColorNumber == 19)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle19);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade19);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border19);
        }

        if(appColorNumber == 20)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle20);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade20);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border20);
        }

        if(appColorNumber == 21)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle21);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade21);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border21);
        }

        if(appColorNumber == 22)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle22);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade22);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border22);
        }

        if(appColorNumber == 23)
        {
            imgHalfCircle.setBackgroundResource(R.drawable.background_half_circle23);
            btnUpgrade.setBackgroundResource(R.drawable.button_upgrade23);
            layRoundBorder.setBackgroundResource(R.drawable.textview_round_border23);
        }

        TextView upgradeToPro =
            (TextView) dialog.findViewById(R.id.textViewUpgradeToProTag);
        // The tag text takes the saved theme color rather than a drawable, so it follows
        // themeColor even for indexes without a matching branch.
        upgradeToPro.setTextColor(themeColor);

        btnUpgrade.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Offline, the dialog stays open and a message is shown instead. Online, the
                // purchase starts and the dialog closes before the store screen appears.
                if(ExpenseUtils.isNetworkAvailable(MainActivity.this))
                {
                    purchaseProduct("gsw_expense_manager_pro_upgrade");
                    dialog.dismiss();
                }
                else
                {
                    ExpenseUtils.showMessageDialog(MainActivity.this,
                        getString(R.string.InterconnOffline));
                }
            }
        });
        dialog.show();
    }

    /**
     * Assigns adView, which is what the null checks in onPause, onResume, onDestroy and
     * hideUpgradeAndAds test. The banner is made visible only once an ad has actually loaded.
     */
    private void loadAdBanner()
    {
        AdRequest adRequest =
            new AdRequest.Builder().build();
        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                // If hideUpgradeAndAds hid the banner before this callback fires, this sets it
                // visible again.
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Requests a full-screen ad and shows it as soon as it loads. onCreate calls this only on
     * every fifth creation while online and not pro.
     */
    private void loadInterstitialAd()
    {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_id_interstitial));
        AdRequest adReq =
            new AdRequest.Builder().build();
        interstitialAd.loadAd(adReq);

        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                // Showing straight from the load callback means the ad appears whenever loading
                // completes, even after the user has moved on within this screen.
                showInterstitialAd();
            }
        });
    }

    /**
     * Asks for a star rating. Ratings of 3 or less lead to the feedback dialog, and higher ratings
     * mark the app as rated and open the store page. "Never" stops future prompts by setting
     * rate_app to "NEVER".
     */
    private void showRateAppDialog()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_app);

        if(dialog.getWindow() != null)
        {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        final TextView title = (TextView) dialog.findViewById(R.id.textViewTitle);
        final TextView description = (TextView) dialog.findViewById(R.id.textViewDescription);
        final RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar1);

        final Button btnRate = (Button) dialog.findViewById(R.id.btnRate);
        // The rate button takes the theme color so the dialog matches the selected app color.
        btnRate.setBackgroundColor(themeColor);

        TextView dontShow = (TextView) dialog.findViewById(R.id.textViewNever);
        dontShow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ExpenseUtils.setStringPref(MainActivity.this,
                    "rate_app", "NEVER");
                dialog.dismiss();
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
        {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
            {
                // The texts switch on the float rating, so half-star values above 3, such as 3.5,
                // already show the second title and description.
                if(rating <= 3)
                {
                    title.setText(getString(R.string.strRateDialogTitle1));
                    description.setText(getString(R.string.strRateDialogDescription1));
                }
                else
                {
                    title.setText(getString(R.string.strRateDialogTitle2));
                    description.setText(getString(R.string.strRateDialogDescription2));
                }
            }
        });

        btnRate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                // Low ratings ask for feedback, high ratings open the store page
                if((int)ratingBar.getRating() <= 3)
                {
                    showFeedbackDialog();
                }
                else
                {
                    // Storing "RATED" stops checkRateAppPrompt from showing the dialog again.
                    ExpenseUtils.setStringPref(MainActivity.this,
                        "rate_app", "RATED");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        getResources().getString(R.string.playstore_url))));
                }
            }
        });
        dialog.show();
    }

    /**
     * The flag is global, not per account, so the default categories go only to the account active
     * on first launch. Accounts created through showAddAccountDialog get the same set through
     * addCategories.
     */
    private void addDefaultCategoriesOnce()
    {
        String preferenceName = "pref_default_category_added";

        String value = ExpenseUtils.getStringPref(this, preferenceName);

        // Add the default categories only once
        if(value.equals(""))
        {
            dbHelper.insertCategory(getString(R.string.cloths),
                "icn_category_cloths","0", accountId);

            dbHelper.insertCategory(getString(R.string.drinks),
                "icn_category_drinks","0", accountId);

            dbHelper.insertCategory(getString(R.string.education),
                "icn_category_education","0", accountId);

            dbHelper.insertCategory(getString(R.string.food),
                "icn_category_food","0", accountId);

            dbHelper.insertCategory(getString(R.string.fuel),
                "icn_category_fuel","0", accountId);

            dbHelper.insertCategory(getString(R.string.fun),
                "icn_category_fun","0", accountId);

            dbHelper.insertCategory(getString(R.string.health),
                "icn_category_health","0", accountId);

            dbHelper.insertCategory(getString(R.string.highway),
                "icn_category_road","0", accountId);

            dbHelper.insertCategory(getString(R.string.hotel),
                "icn_category_hotel","0", accountId);

            dbHelper.insertCategory(getString(R.string.merchandise),
                "icn_category_merchandise","0", accountId);

            dbHelper.insertCategory(getString(R.string.other),
                "icn_category_question","0", accountId);

            dbHelper.insertCategory(getString(R.string.personnal),
                "icn_category_personal","0", accountId);

            dbHelper.insertCategory(getString(R.string.pets),
                "icn_category_pets","0", accountId);

            dbHelper.insertCategory(getString(R.string.restaurant),
                "icn_category_restaurent","0", accountId);

            dbHelper.insertCategory(getString(R.string.tips),
                "icn_category_tip","0", accountId);

            dbHelper.insertCategory(getString(R.string.transport),
                "icn_category_transport","0", accountId);

            // The flag is written only after all inserts, so an interruption before this line lets
            // the next launch insert the whole set again.
            ExpenseUtils.setStringPref(this,
                preferenceName,"true");
        }
    }

    /**
     * Shifts a month name by a number of months in the app's locale. Parsing only "MMMM" leaves
     * the other date fields at their defaults, so the year is irrelevant and the month wraps.
     * Example: December plus 1 gives January, and January minus 1 gives December. Text that does
     * not parse yields an empty string.
     */
    private String addMonths(String monthName, int months)
    {
        try
        {
            SimpleDateFormat sdf =
                new SimpleDateFormat("MMMM", ExpenseUtils.getLocale(this));
            Date date = sdf.parse(monthName);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.MONTH, months);
            return sdf.format(cal.getTime());
        }
        catch(ParseException e)
        {
            e.printStackTrace();
            // An empty label matches no month name, so the following load shows no transactions
            // until the label is valid again.
            return "";
        }
    }

    /**
     * Shifts a four-digit year label by the given count, for example adding 1 to any year gives
     * the next year. Text that does not parse yields an empty string, like addMonths.
     */
    private String addYears(String year, int years)
    {
        try
        {
            SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy", ExpenseUtils.getLocale(this));
            Date date = sdf.parse(year);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.YEAR, years);
            return sdf.format(cal.getTime());
        }
        catch(ParseException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Collects a new account name. Saving validates it, inserts the account with its default
     * categories and refreshes the drawer list. The active account does not change.
     */
    private void showAddAccountDialog()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_acount);

        Window window = dialog.getWindow();
        if(window != null)
        {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView titleBar =
            dialog.findViewById(R.id.textViewTitle);

        TextView cancelBtn =
            dialog.findViewById(R.id.textViewCancel);

        TextView saveBtn = dialog.findViewById(R.id.textViewSave);

        titleBar.setBackgroundColor(themeColor);
        cancelBtn.setTextColor(themeColor);
        saveBtn.setTextColor(themeColor);

        final EditText nameEdit =
            dialog.findViewById(R.id.editTextAccName);

        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // An empty name only shows a toast, and a name that accountExists reports as taken
                // shows a different toast. In both cases the dialog stays open for another try.
                if(nameEdit.getText().toString().equals(""))
                {
                    Toast.makeText(MainActivity.this,
                        getString(R.string.toast_acc_name),
                        Toast.LENGTH_LONG).show();
                }
                else if(!dbHelper.accountExists(nameEdit.getText().toString()))
                {
                    dbHelper.insertAccount(nameEdit.getText().toString());
                    // This local accountId shadows the field, so the new account gets categories
                    // without becoming the active account. getLastAccountId must be read right
                    // after the insert to refer to this account.
                    String accountId = dbHelper.getLastAccountId();
                    addCategories(accountId);
                    // Reloading rebuilds the drawer list, so the new account appears above the two
                    // fixed rows.
                    loadAccountsList();
                    dialog.dismiss();
                }
                else
                {
                    Toast.makeText(MainActivity.this,
                        getString(R.string.toast_acc_exists),
                        Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows a feedback box whose submit action opens a mail chooser addressed to the support
     * address from resources, with the typed text as the body.
     */
    private void showFeedbackDialog()
    {
        final Dialog dialog =
            new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_feedback_suggestions);

        if(dialog.getWindow() != null)
        {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView submit = (TextView) dialog.findViewById(R.id.textViewSubmit);

        TextView notNow = (TextView) dialog.findViewById(R.id.textViewNotNow);

        final EditText feedbackEdit =
            (EditText) dialog.findViewById(R.id.editTextFeedback);

        submit.setTextColor(themeColor);
        notNow.setTextColor(themeColor);

        feedbackEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The watcher fires only on text changes, so until the first edit the submit
                // button keeps whatever enabled state the layout gives it. After that, clearing
                // the text greys it out and disables it.
                if(s.toString().length() > 0)
                {
                    submit.setTextColor(themeColor);
                    submit.setClickable(true);
                    submit.setEnabled(true);
                }
                else
                {
                    submit.setTextColor(ContextCompat.getColor(MainActivity.this,
                        R.color.textColorGrey));
                    submit.setClickable(false);
                    submit.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        submit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The body is read at click time, so it holds the final text. Uri.fromParts with
                // the "mailto" scheme builds the SENDTO target from the support address.
                String body = feedbackEdit.getText().toString();

                Intent i = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", getResources().
                        getString(R.string.support_email_id), null));

                i.putExtra(Intent.EXTRA_SUBJECT, "Mail to " + getResources().getString(R.string.app_name));

                i.putExtra(Intent.EXTRA_TEXT, body);

                startActivity(Intent.createChooser(i, "Send email..."));

                dialog.dismiss();
            }
        });

        notNow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Guards against a missing ad object or an ad that has not finished loading.
     */
    private void showInterstitialAd()
    {
        if(interstitialAd != null && interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
    }

    /**
     * Uses the same locale as addMonths, so the initial label parses correctly when the month
     * arrows are pressed.
     */
    private String currentMonthName()
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf =
            new SimpleDateFormat("MMMM", ExpenseUtils.getLocale(this));
        return sdf.format(cal.getTime());
    }

    /**
     * Formats with Locale.ENGLISH, so the year label is written with Western digits whatever the
     * app locale is.
     */
    private String currentYear()
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf =
            new SimpleDateFormat("yyyy", Locale.ENGLISH);
        return sdf.format(cal.getTime());
    }

    /**
     * Looks up each drawer row and routes its clicks to this activity's onClick. It also assigns
     * the upgradeLayout and upgradeView fields, which hideUpgradeAndAds needs, so it must run
     * before any pro-state check that hides them.
     */
    private void setupNavigationClicks()
    {
        LinearLayout layAnalytics =
            (LinearLayout) navigationView.findViewById(R.id.layAnalytics);

        LinearLayout layCharts =
            (LinearLayout) navigationView.findViewById(R.id.layCharts);

        LinearLayout layCurrency =
            (LinearLayout) navigationView.findViewById(R.id.layCurrency);

        LinearLayout layRecurrent =
            (LinearLayout) navigationView.findViewById(R.id.layRecurrent);

        LinearLayout layCategory =
            (LinearLayout) navigationView.findViewById(R.id.layCategory);

        LinearLayout layBackupRestore =
            (LinearLayout) navigationView.findViewById(R.id.layBackupRestore);

        upgradeLayout =
            (LinearLayout) navigationView.findViewById(R.id.layUpgradeToPro);

        LinearLayout layAccounts =
            (LinearLayout) navigationView.findViewById(R.id.layAccounts);

        LinearLayout laySettings =
            (LinearLayout) navigationView.findViewById(R.id.laySettings);

        LinearLayout layAbout =
            (LinearLayout) navigationView.findViewById(R.id.layAbout);

        LinearLayout layEmailUs =
            (LinearLayout) navigationView.findViewById(R.id.layEmailUs);

        LinearLayout layShareApp =
            (LinearLayout) navigationView.findViewById(R.id.layShareApp);

        LinearLayout layRateApp =
            (LinearLayout) navigationView.findViewById(R.id.layRateApp);

        LinearLayout layMoreApps =
            (LinearLayout) navigationView.findViewById(R.id.layMoreApps);

        upgradeView =
            navigationView.findViewById(R.id.viewUpgradeToPro);

        // Every row shares one listener, and onClick tells the rows apart by view id.
        layAnalytics.setOnClickListener(this);
        layCharts.setOnClickListener(this);
        layCurrency.setOnClickListener(this);
        layRecurrent.setOnClickListener(this);
        layCategory.setOnClickListener(this);
        layBackupRestore.setOnClickListener(this);
        upgradeLayout.setOnClickListener(this);
        layAccounts.setOnClickListener(this);
        laySettings.setOnClickListener(this);
        layAbout.setOnClickListener(this);
        layEmailUs.setOnClickListener(this);
        layShareApp.setOnClickListener(this);
        layRateApp.setOnClickListener(this);
        layMoreApps.setOnClickListener(this);
    }

    /**
     * Gives each drawer icon its own color resource and every label one shared semi-dark text
     * color. The more-apps row gets only its label colored here.
     */
    private void setupNavigationColors()
    {
        int txtColor =
            ContextCompat.getColor(this, R.color.textColorSemiDark);

        ImageView imgAnalytics =
            (ImageView) navigationView.findViewById(R.id.imageViewAlytics);

        ImageView imgCharts =
            (ImageView) navigationView.findViewById(R.id.imageViewCharts);

        ImageView imgCurrency =
            (ImageView) navigationView.findViewById(R.id.imageViewCurrency);

        ImageView imgRecurrent =
            (ImageView) navigationView.findViewById(R.id.imageViewnRecurrent);

        ImageView imgCategory =
            (ImageView) navigationView.findViewById(R.id.imageViewCategory);

        ImageView imgBackupRestore =
            (ImageView) navigationView.findViewById(R.id.imageViewBackupRestore);

        ImageView imgUpgradeToPro =
            (ImageView) navigationView.findViewById(R.id.imageViewUpgradeToPro);

        ImageView imgAccounts =
            (ImageView) navigationView.findViewById(R.id.imageViewAccounts);

        ImageView imgSettings =
            (ImageView) navigationView.findViewById(R.id.imageViewSettings);

        ImageView imgAbout =
            (ImageView) navigationView.findViewById(R.id.imageViewAbout);

        ImageView imgEmailUs =
            (ImageView) navigationView.findViewById(R.id.imageViewEmailUs);

        ImageView imgShareApp =
            (ImageView) navigationView.findViewById(R.id.imageViewShare);

        ImageView imgRateApp =
            (ImageView) navigationView.findViewById(R.id.imageViewRate);

        // setColorFilter tints the icon drawables, so the same icons can take the per-item colors
        // without separate assets.
        imgAnalytics.setColorFilter(ContextCompat.getColor(this, R.color.colorAnalytics));
        imgCharts.setColorFilter(ContextCompat.getColor(this, R.color.colorCharts));
        imgCurrency.setColorFilter(ContextCompat.getColor(this, R.color.colorCurrency));

        imgRecurrent.setColorFilter(ContextCompat.getColor(this,
            R.color.colorRecurrentTransactions));

        imgCategory.setColorFilter(ContextCompat.getColor(this,
            R.color.colorCategoryManagement));

        imgBackupRestore.setColorFilter(ContextCompat.getColor(this,
            R.color.colorBackupRestore));

        imgUpgradeToPro.setColorFilter(ContextCompat.getColor(this,
            R.color.colorUpgradeToPro));

        imgAccounts.setColorFilter(ContextCompat.getColor(this,
            R.color.colorAccounts));

        imgSettings.setColorFilter(ContextCompat.getColor(this, R.color.colorSettings));
        imgAbout.setColorFilter(ContextCompat.getColor(this, R.color.colorAboutApp));
        imgEmailUs.setColorFilter(ContextCompat.getColor(this, R.color.colorEmailUs));
        imgShareApp.setColorFilter(ContextCompat.getColor(this, R.color.colorShareApp));
        imgRateApp.setColorFilter(ContextCompat.getColor(this, R.color.colorRateApp));

        TextView txtAnalytics =
            (TextView) navigationView.findViewById(R.id.textViewAnalytics);

        TextView txtCharts =
            (TextView) navigationView.findViewById(R.id.textViewCharts);

        TextView txtCurrency =
            (TextView) navigationView.findViewById(R.id.textViewCurrency);

        TextView txtRecurrent =
            (TextView) navigationView.findViewById(R.id.textVieRecurrent);

        TextView txtCategory =
            (TextView) navigationView.findViewById(R.id.textVieCategory);

        TextView txtBackupRestore =
            (TextView) navigationView.findViewById(R.id.textVieBackupRestore);

        TextView txtUpgradeToPro =
            (TextView) navigationView.findViewById(R.id.textVieUpgradeToPro);

        TextView txtAccounts =
            (TextView) navigationView.findViewById(R.id.textVieAccounts);

        TextView txtSettings =
            (TextView) navigationView.findViewById(R.id.textVieSettings);

        TextView txtAbout =
            (TextView) navigationView.findViewById(R.id.textVieAbout);

        TextView txtEmailUs =
            (TextView) navigationView.findViewById(R.id.textViewEmailUs);

        TextView txtShareApp =
            (TextView) navigationView.findViewById(R.id.textVieShareApp);

        TextView txtRateApp =
            (TextView) navigationView.findViewById(R.id.textVieRateApp);

        TextView txtMoreApps =
            (TextView) navigationView.findViewById(R.id.textVieMoreApps);

        txtAnalytics.setTextColor(txtColor);
        txtCharts.setTextColor(txtColor);
        txtCurrency.setTextColor(txtColor);
        txtRecurrent.setTextColor(txtColor);
        txtCategory.setTextColor(txtColor);
        txtBackupRestore.setTextColor(txtColor);
        txtUpgradeToPro.setTextColor(txtColor);
        txtAccounts.setTextColor(txtColor);
        txtSettings.setTextColor(txtColor);
        txtAbout.setTextColor(txtColor);
        txtEmailUs.setTextColor(txtColor);
        txtShareApp.setTextColor(txtColor);
        txtRateApp.setTextColor(txtColor);
        txtMoreApps.setTextColor(txtColor);
    }

    /**
     * Handles the purchase result from the buy screen that purchaseProduct launched with request
     * code 1001. Other request codes are left to the superclass call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1001)
        {
            // The signature and purchase data are read from the returned intent's extras before
            // the result code is checked, so this relies on data being non-null.
            String signature =
                data.getStringExtra("INAPP_DATA_SIGNATURE");
            String purchaseData =
                data.getStringExtra("INAPP_PURCHASE_DATA");
            Log.d("tools.expensemanager", "Signature Data: " + signature);
            // A result of RESULT_OK with parsable purchase data turns on the pro flag. Any other
            // result code counts as a cancelled purchase.
            if(resultCode == RESULT_OK)
            {
                try
                {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    Log.d("tools.expensemanager",
                        "Purchased product ID" + sku);

                    // Unlock the premium version here
                    ExpenseUtils.setStringPref(this,
                        "pref_pro_app_purchased","true");

                    hideUpgradeAndAds();
                }
                catch(JSONException e)
                {
                    // Purchase data that is not valid JSON shows a failure alert and leaves the
                    // pro flag unset, even though the result code was OK.
                    ExpenseUtils.showAlertDialog(MainActivity.this,
                        getString(R.string.failed_to_purchase_data));
                    e.printStackTrace();
                }
            }
            else
            {
                // Any result other than RESULT_OK, including a user cancel, shows the cancelled
                // message.
                ExpenseUtils.showAlertDialog(MainActivity.this,
                    getString(R.string.purchase_cancelled));
            }
        }
    }

    /**
     * Back first closes an open drawer and only otherwise leaves the screen. Drawer rows call this
     * to close the drawer before they act.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer =
            (DrawerLayout) findViewById(R.id.drawer_layout);

        if(drawer.isDrawerOpen(Gravity.START))
        {
            drawer.closeDrawer(Gravity.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Shared click handler. Arrow clicks change a label and reload. Drawer rows close the drawer
     * through onBackPressed, which works because the drawer is open when its rows are tapped, and
     * then open a screen, a dialog or an external intent.
     */
    @Override
    public void onClick(View v)
    {
        Intent intent;

        switch(v.getId())
        {
            case R.id.fabAddNewTransaction:
            {
                intent = new Intent(this, Add_Transaction_Activity.class);
                startActivity(intent);
                break;
            }

            case R.id.imageViewNextMonth:
            {
                // The month label moves on its own; wrapping from December to January does not
                // change the year label. The reload then filters by the new pair of labels.
                monthText.setText(addMonths(monthText.getText().toString(), 1));
                new TransactionLoadTask().execute();
                break;
            }

            case R.id.imageViewNextYear:
            {
                // Only the year label changes here; the month label stays as it is.
                yearText.setText(addYears(yearText.getText().toString(), 1));
                new TransactionLoadTask().execute();
                break;
            }

            case R.id.imageViewPreviousMonth:
            {
                monthText.setText(addMonths(monthText.getText().toString(), -1));
                new TransactionLoadTask().execute();
                break;
            }

            case R.id.imageViewPreviousYear:
            {
                yearText.setText(addYears(yearText.getText().toString(), -1));
                new TransactionLoadTask().execute();
                break;
            }

            case R.id.layAbout:
            {
                // The dialog opens after the drawer begins closing, so it sits over the main
                // content.
                onBackPressed();
                showAboutDialog();
                break;
            }

            case R.id.layAccounts:
            {
                onBackPressed();
                intent = new Intent(this, Accounts_Activity.class);
                startActivity(intent);
                break;
            }

            case R.id.layAnalytics:
            {
                onBackPressed();
                intent = new Intent(this, Analytics_Activity.class);
                startActivity(intent);
                break;
            }

            case R.id.layBackupRestore:
            {
                onBackPressed();
                intent = new Intent(this, Backup_And_Restore_Activity.class);
                startActivity(intent);
                break;
            }

            case R.id.layCategory:
            {
                onBackPressed();
                intent = new Intent(this, Category_Manage_Activity.class);
                startActivity(intent);
                break;
            }

            case R.id.layCharts:
            {
                onBackPressed();
                intent = new Intent(this, Charts_Activity.class);
                startActivity(intent);
                break;
            }

            case R.id.layCurrency:
            {
                onBackPressed();
                intent = new Intent(this, Currency_Activity.class);
                startActivity(intent);
                break;
            }

            case R.id.layEmailUs:
            {
                onBackPressed();
                // Opens a mail chooser to the support address, with the app name and package name
                // in the subject and an empty body.
                Intent i = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", getString(R.string.support_email_id),
                        null));

                i.putExtra(Intent.EXTRA_SUBJECT, "Mail to "
                    + getString(R.string.app_name)
                    + " (" + getPackageName() + ")");

                i.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(i, "Send email..."));
                break;
            }

            case R.id.layHeaderTitle:
            {
                // Toggles the drawer between the account list and the menu, and turns the arrow
                // 180 degrees to show which one is open. onDrawerClosed resets this to the menu
                // view.
                if(accountsList.getVisibility() == View.VISIBLE)
                {
                    accountsList.setVisibility(View.GONE);
                    navDrawerLayout.setVisibility(View.VISIBLE);
                    sideArrow.setRotation(0.0f);
                }
                else
                {
                    accountsList.setVisibility(View.VISIBLE);
                    navDrawerLayout.setVisibility(View.GONE);
                    sideArrow.setRotation(180.0f);
                }
                break;
            }

            case R.id.layMoreApps:
            {
                onBackPressed();
                // Tries the store app's publisher search first and falls back to the store website
                // in a browser when no app can handle the market scheme.
                try
                {
                    // Open publisher page in Play store app
                    intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=pub:"
                            + getString(R.string.dev_pub_account)));
                    startActivity(intent);
                }
                catch(ActivityNotFoundException anfe)
                {
                    // If Play store app is not found in device,
                    // open browser with corresponding Play store website
                    intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/developer?id="
                            + getString(R.string.dev_pub_account)));
                    startActivity(intent);
                }
                break;
            }

            case R.id.layRateApp:
            {
                onBackPressed();
                // Opens the app's store page through the market scheme. The
                // ActivityNotFoundException fallback used by the more-apps row is not applied
                // here.
                intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
                break;
            }

            case R.id.layRecurrent:
            {
                onBackPressed();
                intent = new Intent(this, Recurrent_Transaction_Activity.class);
                startActivity(intent);
                break;
            }

            case R.id.laySettings:
            {
                onBackPressed();
                intent = new Intent(this, Settings_Activity.class);
                startActivity(intent);
                break;
            }

            case R.id.layShareApp:
            {
                onBackPressed();
                // The shared text combines the app name, a tagline and a store link built from
                // this app's package name.
                String desc = getString(R.string.app_name)
                    + ", Easily manage Income and Expense!\n" +
                    "Download URL: https://play.google.com/store/apps/details?id=" + getPackageName();

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                intent = Intent.createChooser(shareIntent, "Share Via");
                startActivity(intent);
                break;
            }

            case R.id.layUpgradeToPro:
            {
                onBackPressed();
                showUpgradeDialog();
                break;
            }
        }
    }

    /**
     * Setup order matters here. The theme and locale come before setContentView, accountId is
     * settled before any database seeding, and the drawer views are assigned before the pro check
     * can hide them. Data loading is left to onResume, which follows onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Read before applyAppTheme so onResume can later compare it with the stored color and
        // recreate the activity when it changes.
        themeColor =
            ExpenseUtils.getIntPref(this, "pref_selected_app_color",
                ContextCompat.getColor(this, R.color.colorPrimary));

        // Has to be before setContentView
        applyAppTheme();

        // Applied before setContentView so the inflated layout and the strings it loads use the
        // saved locale.
        ExpenseUtils.applySavedLocale(this);

        setContentView(R.layout.activity_main);

        Toolbar toolbar =
            (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle ties the toolbar's navigation button to the drawer; syncState below makes the
        // icon match the drawer's current state.
        ActionBarDrawerToggle toggle =
            new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Close accounts section when the nav drawer gets closed
        drawer.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerStateChanged(int newState)
            {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {

            }

            @Override
            public void onDrawerOpened(View drawerView)
            {

            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                // Each close returns the drawer to its menu view, so it reopens on the menu even
                // if the account list was showing.
                accountsList.setVisibility(View.GONE);
                navDrawerLayout.setVisibility(View.VISIBLE);
                sideArrow.setRotation(0.0f);
            }
        });
        toggle.syncState();

        dbHelper = new DatabaseHelper(this);

        // An empty value means first launch, since no account has been stored yet.
        accountId = ExpenseUtils.getStringPref(this, "pref_acc_id");

        // Pre-configure an account on first launch
        if(accountId.equals(""))
        {
            // On first launch the active account id is set to "1" and the name to "Personal",
            // alongside inserting an account with that name.
            ExpenseUtils.setStringPref(MainActivity.this,
                "pref_acc_id", "1");

            ExpenseUtils.setStringPref(MainActivity.this,
                "pref_acc_name", "Personal");

            dbHelper.insertAccount("Personal");
            accountId = "1";
        }

        // Get widget id passed from widget
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            // Get accountId from widget id
            String widgetId = bundle.getString("WIDGET_ID");
            // A launch from a widget carries WIDGET_ID. A non-empty id switches the active account
            // to the one linked to that widget and persists it, so onResume loads that account.
            if(widgetId != null && !widgetId.equals(""))
            {
                accountId = dbHelper.getWidgetAccountId(widgetId);

                ExpenseUtils.setStringPref(MainActivity.this,
                    "pref_acc_id", accountId);

                ExpenseUtils.setStringPref(MainActivity.this,
                    "pref_acc_name", dbHelper.getAccountName(accountId));
            }
        }

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        RelativeLayout navHeader = navigationView.findViewById(R.id.layNavHeader);
        navHeader.setBackgroundColor(themeColor);

        accountNameText = (TextView) navigationView.findViewById(R.id.textViewAccountName);

        // The header shows the name stored in preferences; onResume refreshes it after an account
        // switch.
        accountNameText.setText(ExpenseUtils.getStringPref(this, "pref_acc_name"));

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        noTransactionsText = (TextView) findViewById(R.id.textViewNoTransactionsFound);
        transactionList = (ListView) findViewById(R.id.listView1);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabAddNewTransaction);
        fab.setOnClickListener(this);

        yearText = (TextView) findViewById(R.id.textViewYearText);
        monthText = (TextView) findViewById(R.id.textViewMonthText);
        incomeText =  (TextView) findViewById(R.id.textViewIncomeAmount);
        expenseText = (TextView) findViewById(R.id.textViewExpenseAmount);
        balanceText = (TextView) findViewById(R.id.textViewBalanceAmount);

        ImageView nextMonth = (ImageView) findViewById(R.id.imageViewNextMonth);
        ImageView previousMonth = (ImageView) findViewById(R.id.imageViewPreviousMonth);
        ImageView nextYear = (ImageView) findViewById(R.id.imageViewNextYear);
        ImageView previousYear = (ImageView) findViewById(R.id.imageViewPreviousYear);

        nextMonth.setOnClickListener(this);
        previousMonth.setOnClickListener(this);
        nextYear.setOnClickListener(this);
        previousYear.setOnClickListener(this);

        nextMonth.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        previousMonth.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        nextYear.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        previousYear.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));

        // Set current month and year
        yearText.setText(currentYear());
        // These starting labels come from the current date, and the first load in onResume filters
        // by them.
        monthText.setText(currentMonthName());

        accountsList = (ListView) navigationView.findViewById(R.id.listViewAccounts);
        navDrawerLayout = (LinearLayout) navigationView.findViewById(R.id.layNavDrawer);
        sideArrow = (ImageView) navigationView.findViewById(R.id.imageViewSideArrow);

        LinearLayout layHeaderTitle = (LinearLayout) navigationView.findViewById(R.id.layHeaderTitle);
        layHeaderTitle.setOnClickListener(this);

        // setupNavigationClicks must precede the pro check below, because hideUpgradeAndAds uses
        // the upgrade views that method assigns.
        setupNavigationColors();
        setupNavigationClicks();

        // Runs after accountId is settled, so the first launch's categories attach to the account
        // chosen above.
        addDefaultCategoriesOnce();

        setDefaultCurrency();

        // Counts this creation toward the rate prompt, so the dialog can appear on every tenth
        // start.
        checkRateAppPrompt();

        // On first launch this also schedules the reminder alarm for the default time.
        setupNotificationTime();

        // Billing and ads are set up only when online and the pro preference is empty. Offline,
        // nothing binds and adView stays null, which the later null checks allow for.
        if(ExpenseUtils.isNetworkAvailable(this))
        {
            if(ExpenseUtils.getStringPref(this, "pref_pro_app_purchased").equals(""))
            {
                bindBillingService();
                loadAdBanner();
                // pref_ads_main_activity counts creations. Example: from 0, four creations raise
                // it to 4, and the fifth resets it and loads an interstitial, so one full-screen
                // ad is requested every five qualifying starts.
                if(ExpenseUtils.getIntPref(this,
                    "pref_ads_main_activity", 0) >= 4)
                {
                    ExpenseUtils.setIntPref(this,"pref_ads_main_activity", 0);
                    loadInterstitialAd();
                }
                else
                {
                    ExpenseUtils.setIntPref(this,"pref_ads_main_activity",
                        ExpenseUtils.getIntPref(this,
                            "pref_ads_main_activity", 0) + 1);
                }
            }
        }

        // This applies the stored pro state on every start, online or not, so ads and the upgrade
        // row stay hidden after a purchase.
        if(ExpenseUtils.getStringPref(this, "pref_pro_app_purchased").equals("true"))
        {
            hideUpgradeAndAds();
        }

        // Open selected transaction on edit
        transactionList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
            {
                Intent intent = new Intent(MainActivity.this,
                    Add_Transaction_Activity.class);
                // pos indexes the transactions field directly. This stays aligned because the list
                // is hidden while a load rebuilds that field.
                intent.putExtra("TRANSACTION_ID", transactions.get(pos).getId());
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Releases the billing connection and the banner when the activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unbind billing service
        if(billingService != null)
        {
            // Unbinding happens only while billingService is set. If the service disconnected, or
            // never connected, unbindService is skipped.
            unbindService(billingConnection);
        }

        // Destroy ad views
        if(adView != null)
        {
            adView.destroy();
        }
    }

    /**
     * Each sort item stores the new mode before starting a load, because loadTransactions reads
     * sortOrder on the background thread.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if(id == R.id.action_sort_by_date)
        {
            // Date mode shows rows in reverse cursor order, without grouping by type.
            sortOrder = "Date";
            new TransactionLoadTask().execute();
            return true;
        }

        if(id == R.id.action_sort_by_income)
        {
            sortOrder = "Income";
            new TransactionLoadTask().execute();
            return true;
        }

        if(id == R.id.action_sort_by_expense)
        {
            sortOrder = "Expense";
            new TransactionLoadTask().execute();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses the banner, if one exists, before the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        if(adView != null)
        {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Runs after onCreate and on every return to this screen, including the direct call made after
     * an account is picked in the drawer.
     */
    @Override
    public void onResume()
    {
        // Recreate the activity if the theme color was changed
        if(themeColor != ExpenseUtils.getIntPref(this, "pref_selected_app_color",
            ContextCompat.getColor(this, R.color.colorPrimary)))
        {
            // recreate restarts the activity with the new theme. The rest of this method still
            // runs in the current instance.
            recreate();
        }
        // Rereading the active account picks up switches made in the drawer, in the accounts
        // screen or through a widget launch.
        accountId = ExpenseUtils.getStringPref(this, "pref_acc_id");
        accountNameText.setText(ExpenseUtils.getStringPref(this, "pref_acc_name"));
        // Recurrent catch-up runs before the load is started, so transactions inserted here appear
        // in the list that follows.
        processRecurrentTransactions();
        new TransactionLoadTask().execute();
        // The drawer list is rebuilt so accounts added or renamed in other screens appear.
        loadAccountsList();
        super.onResume();
        if(adView != null)
        {
            adView.resume();
        }
    }
}
