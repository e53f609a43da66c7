/*
 * Static helpers for an Android expense tracker. They translate between the stored codes for
 * payment modes, periods and recurrences and their labels in the current language. They read and
 * write app settings in one private preferences file and use those settings for the locale of
 * dates and for the active account. They reformat date strings through the formatters inherited
 * from DateFormats. They also build dialogs and an email share for exported files, capture a
 * layout as a PDF image, and sync home-screen widgets with their database rows after the active
 * account is checked.
 */
package com.ixlevik.expensemanager.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.itextpdf.text.Image;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.activities.MainActivity;
import com.ixlevik.expensemanager.widget.MyWidgetProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds no state of its own: every method is static, and the unqualified formatters such as
 * isoDateFormat come from the DateFormats interface. The deprecation warning is silenced for APIs
 * used below, such as the drawing cache, NetworkInfo, Configuration.locale and
 * updateConfiguration.
 */
@SuppressWarnings("deprecation")
public class ExpenseUtils implements DateFormats {

    /**
     * Turns a label shown in the current language back into the stored payment code. Labels are
     * compared with getString in the active locale, so a label saved under another language
     * matches nothing.
     */
    public static String localizedToPaymentMode(Context context, String value) {
        if (value.equals(context.getString(R.string.cash))) {
            return "CASH";
        } else if (value.equals(context.getString(R.string.bank_transfer))) {
            return "BANK TRANSFER";
        } else if (value.equals(context.getString(R.string.cheque))) {
            return "CHEQUE";
        } else if (value.equals(context.getString(R.string.credit_card))) {
            return "CREDIT CARD";
        } else if (value.equals(context.getString(R.string.debit_card))) {
            return "DEBIT CARD";
        }
        // Unknown or unmatched labels fall back to "CASH", so this method never returns "ALL".
        // localizedToPaymentFilter below handles the "ALL" case.
        return "CASH";
    }

    /**
     * Same mapping as localizedToPaymentMode but meant for filter spinners, where no match means
     * no filtering.
     */
    public static String localizedToPaymentFilter(Context context, String value) {
        if (value.equals(context.getString(R.string.cash))) {
            return "CASH";
        } else if (value.equals(context.getString(R.string.bank_transfer))) {
            return "BANK TRANSFER";
        } else if (value.equals(context.getString(R.string.cheque))) {
            return "CHEQUE";
        } else if (value.equals(context.getString(R.string.credit_card))) {
            return "CREDIT CARD";
        } else if (value.equals(context.getString(R.string.debit_card))) {
            return "DEBIT CARD";
        }
        // The fallback "ALL" is the code a widget row is created with in refreshWidgets, so the
        // two must stay spelled the same.
        return "ALL";
    }

    /**
     * Reverse of localizedToPaymentMode. switch on a String throws NullPointerException for null,
     * and any unknown code is shown as the cash label.
     */
    public static String paymentModeToLocalized(Context context, String value) {
        switch (value) {
            case "CASH":
                return context.getString(R.string.cash);
            case "BANK TRANSFER":
                return context.getString(R.string.bank_transfer);
            case "CHEQUE":
                return context.getString(R.string.cheque);
            case "CREDIT CARD":
                return context.getString(R.string.credit_card);
            case "DEBIT CARD":
                return context.getString(R.string.debit_card);
            default:
                return context.getString(R.string.cash);
        }
    }

    /**
     * Reverse of localizedToPaymentFilter. An unknown code, including "ALL", shows the "all"
     * label.
     */
    public static String paymentFilterToLocalized(Context context, String value) {
        switch (value) {
            case "CASH":
                return context.getString(R.string.cash);
            case "BANK TRANSFER":
                return context.getString(R.string.bank_transfer);
            case "CHEQUE":
                return context.getString(R.string.cheque);
            case "CREDIT CARD":
                return context.getString(R.string.credit_card);
            case "DEBIT CARD":
                return context.getString(R.string.debit_card);
            default:
                return context.getString(R.string.all);
        }
    }

    /**
     * Period codes are capitalised words ("All", "Monthly"), unlike the upper-case payment codes,
     * so callers must not mix the two sets. Unmatched labels become "Monthly".
     */
    public static String localizedToPeriod(Context context, String value) {
        if (value.equals(context.getString(R.string.all))) {
            return "All";
        } else if (value.equals(context.getString(R.string.daily))) {
            return "Daily";
        } else if (value.equals(context.getString(R.string.monthly))) {
            return "Monthly";
        } else if (value.equals(context.getString(R.string.yearly))) {
            return "Yearly";
        }
        return "Monthly";
    }

    /**
     * Reverse of localizedToPeriod. Anything unrecognised, for example "ALL" in upper case, is
     * shown as the monthly label.
     */
    public static String periodToLocalized(Context context, String value) {
        switch (value) {
            case "All":
                return context.getString(R.string.all);
            case "Daily":
                return context.getString(R.string.daily);
            case "Monthly":
                return context.getString(R.string.monthly);
            case "Yearly":
                return context.getString(R.string.yearly);
            default:
                return context.getString(R.string.monthly);
        }
    }

    /**
     * Recurrence codes are upper case. "NEVER" and any unknown code both map to the "never" label.
     */
    public static String recurrenceToLocalized(Context context, String value) {
        switch (value) {
            case "DAILY":
                return context.getString(R.string.recc_daily);
            case "WEEKLY":
                return context.getString(R.string.recc_weekly);
            case "MONTHLY":
                return context.getString(R.string.recc_monthly);
            case "NEVER":
                return context.getString(R.string.recc_never);
            default:
                return context.getString(R.string.recc_never);
        }
    }

    /**
     * Reverse of recurrenceToLocalized. An unmatched label yields "NEVER", which
     * nextRecurrenceDate turns into an empty date.
     */
    public static String localizedToRecurrence(Context context, String value) {
        if (value.equals(context.getString(R.string.recc_never))) {
            return "NEVER";
        } else if (value.equals(context.getString(R.string.recc_daily))) {
            return "DAILY";
        } else if (value.equals(context.getString(R.string.recc_weekly))) {
            return "WEEKLY";
        } else if (value.equals(context.getString(R.string.recc_monthly))) {
            return "MONTHLY";
        }
        return "NEVER";
    }

    /**
     * Rounds to cents. BigDecimal.valueOf goes through Double.toString and toPlainString drops exponent notation.
     * For example, 1.0E7 becomes "10000000" and 0.1 stays "0.1".
     */
    public static String formatDecimal(double value) {
        // Math.round returns a long, so dividing by 100.0 brings back the fraction. For example,
        // 3.14159 gives 314.159, then 314, then "3.14". Whole values keep one decimal, so 5 gives
        // "5.0", not "5".
        return BigDecimal.valueOf(Math.round(value * 100) / 100.0).toPlainString();
    }

    public static String getTypeLabel(Context context, String type) {
        // Any type other than exactly "INCOME", including lower-case "income", is labelled as an
        // expense.
        return context.getString(type.equals("INCOME") ? R.string.label_income : R.string.label_expense);
    }

    /**
     * Computes the date after lastDate for one step of the recurrence. Both strings use the
     * isoDateFormat pattern. "NEVER" and unknown codes return "", which callers can treat as no
     * next date.
     */
    public static String nextRecurrenceDate(Context context, String recurrence, String lastDate) {
        switch (recurrence) {
            case "DAILY":
                return addDays(lastDate, 1);
            case "WEEKLY":
                return addDays(lastDate, 7);
            case "MONTHLY":
                // Month steps go through Calendar.add, which clamps the day to the new month's
                // length. For example, January 31 plus one month gives the last day of February.
                return addMonths(lastDate, 1);
            default:
                return "";
        }
    }

    /**
     * Parses with isoDateFormat and returns only the year text of yearFormat. It does the same
     * work as formatYear below.
     */
    public static String reformatDate(String date) {
        Date parsedDate = null;
        try {
            parsedDate = isoDateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return yearFormat.format(parsedDate);
    }

    /**
     * False when no network is active. An active network that is not yet connected also counts as
     * unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * All preference helpers use the same private file "sharedpreferences", so keys such as
     * "pref_acc_id" are shared across the app. A missing key reads as "".
     */
    public static String getStringPref(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public static String getStringPrefWithDefault(Context context, String key, String defValue) {
        SharedPreferences sp = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

    public static int getIntPref(Context context, String key, int defValue) {
        SharedPreferences sp = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        return sp.getInt(key, defValue);
    }

    public static long getLongPref(Context context, String key, long defValue) {
        SharedPreferences sp = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        return sp.getLong(key, defValue);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after this sees the new value.
     */
    public static void setStringPref(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putString(key, value);
        prefEdit.apply();
    }

    public static void setIntPref(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putInt(key, value);
        prefEdit.apply();
    }

    public static void setLongPref(Context context, String key, long value) {
        SharedPreferences prefs = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putLong(key, value);
        prefEdit.apply();
    }

    /**
     * Makes sure every placed widget of MyWidgetProvider has a database row, then forces all of
     * them to redraw. Ids from the database are kept as strings, so placed ids are converted with
     * String.valueOf before the contains check.
     */
    private static void refreshWidgets(Context context) {
        ArrayList<String> widgetIdList = new ArrayList<>();

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        Cursor listCursor = databaseHelper.getAllWidgets();
        if (listCursor != null) {
            if (listCursor.moveToFirst()) {
                do {
                    // The cursor must have the "Widget_Widget_Id" column. The row order does not
                    // matter, since the list is only used for membership checks.
                    widgetIdList.add(listCursor.getString(listCursor.getColumnIndex("Widget_Widget_Id")));
                } while (listCursor.moveToNext());
            }
            listCursor.close();
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        // These are the ids the launcher currently has for this provider. Rows for widgets that
        // were removed are left in the database here.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // Register widgets that are placed on the home screen but not yet stored
        for (int widgetId : allWidgetIds) {
            if (!widgetIdList.contains(String.valueOf(widgetId))) {
                // A newly found widget starts with period "All" and pay type "ALL" and is bound to
                // the currently selected account.
                databaseHelper.insertWidget(String.valueOf(widgetId), "All", "ALL", getStringPref(context, "pref_acc_id"));
            }
        }

        // Calls onUpdate directly on a new provider instance instead of sending a broadcast, so
        // the redraw happens synchronously on the caller's thread. With no placed widgets it is
        // skipped.
        if (allWidgetIds.length > 0) {
            MyWidgetProvider myWidgetProvider = new MyWidgetProvider();
            myWidgetProvider.onUpdate(context, appWidgetManager, allWidgetIds);
        }
    }

    /**
     * Builds a send intent with a subject and a text body made from string resources, attaches the
     * file, and lets the user pick an app. The recipient array holds one empty entry, so the
     * address field starts blank.
     */
    private static void shareFile(Context context, File file) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        String[] emailList = {""};
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailList);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.expense_record));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.file_generated_from) + " " + context.getString(R.string.app_name) + ".\n\n " + context.getString(R.string.download_link) + " " + context.getString(R.string.playstore_url));
        if (file.exists() && file.canRead()) {
            // The authority is the package name plus ".provider", and it must match a FileProvider
            // declared in the manifest with a path covering this file, or getUriForFile throws
            // IllegalArgumentException.
            Uri fileUri = androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_email)));
        } else {
            // When the file is missing or unreadable, only a short toast is shown and no chooser
            // opens.
            Toast.makeText(context, context.getString(R.string.attachment_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pushes the saved language code, "en" by default and lower-cased, into the app's resource
     * configuration. Later getString calls then return that language. The call must come before
     * views or labels are loaded to take effect on them.
     */
    public static void applySavedLocale(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        Locale locale = new Locale(getStringPrefWithDefault(context, "pref_selected_language_code", "en").toLowerCase());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Unlike the format helpers below, a parse failure here is caught and the method returns the
     * current time, since date starts as new Date().
     */
    public static Date parseDate(String strDate) {
        Date date = new Date();
        try {
            date = isoDateFormat.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Offers three actions on an exported file. Open dispatches to the PDF or Excel viewer
     * according to isPdf, Email goes through shareFile, and Cancel just closes. Each handler
     * dismisses the dialog itself after acting.
     */
    public static void showFileCreatedDialog(final Context context, final File file, final boolean isPdf) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(context.getString(R.string.choose_action));
        dialog.setMessage(context.getString(R.string.successfully_created_file_in));
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.label_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.open), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (isPdf) {
                    ExpensePdfCreator.openPdf(file, context);
                } else {
                    ExcelExporter.openExcelFile(context, file);
                }
                dialog.dismiss();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.email), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                shareFile(context, file);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows msg with a single OK button. The empty listener is enough because AlertDialog closes
     * itself when a button is pressed.
     */
    public static void showMessageDialog(Context context, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(msg).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Builds the same dialog as showMessageDialog: the alert icon with a single OK button.
     */
    public static void showAlertDialog(Context context, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(msg).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * If the date does not parse, the Calendar keeps the current time, so the result is today plus
     * the given number of days rather than an error. For example, a date plus 7 days moves it
     * forward one week across month ends.
     */
    private static String addDays(String date, int days) {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(isoDateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE, days);
        return isoDateFormat.format(c.getTime());
    }

    /**
     * Same fallback as addDays: an unparsable date is counted from now. Negative months move
     * backwards.
     */
    private static String addMonths(String date, int months) {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(isoDateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.MONTH, months);
        return isoDateFormat.format(c.getTime());
    }

    /**
     * Checks that the stored account id still names an account whose name equals the stored
     * "pref_acc_name". If not, it switches to the first account returned by getAllAccounts.
     * Widgets are refreshed in every case, even when no switch happens.
     */
    public static void ensureActiveAccount(Context context) {

        String accountId = getStringPref(context, "pref_acc_id");
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        String accountName = databaseHelper.getAccountName(accountId);

        // A deleted account gives an empty name, and a renamed one gives a name that differs from
        // the cached one. Both trigger the reset.
        if (accountName.equals("") || !accountName.equals(getStringPref(context, "pref_acc_name"))) {

            Cursor cursor = databaseHelper.getAllAccounts();
            // With no accounts at all, the preferences stay as they were and no restart happens.
            if (cursor != null && cursor.moveToFirst()) {

                String defaultAccId = cursor.getString(cursor.getColumnIndex("Account_Id"));
                String defaultAccName = cursor.getString(cursor.getColumnIndex("Account_Name"));
                ExpenseUtils.setStringPref(context, "pref_acc_id", defaultAccId);
                ExpenseUtils.setStringPref(context, "pref_acc_name", defaultAccName);

                // After the switch, MainActivity is started fresh and the calling screen is
                // closed. This requires context to be an Activity whenever a reset can occur.
                Intent intent = new Intent(context, MainActivity.class);
                context.startActivity(intent);
                ((Activity) context).finish();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        refreshWidgets(context);
    }

    /**
     * Parses a date shown with getFullDateFormat in the saved locale, for example a weekday, day,
     * short month and year, and returns it in the isoDateFormat pattern for storage. The text must
     * be in the same language as the current setting.
     */
    public static String parseLocalizedDate(String strDate, Context context) {
        Date date = null;
        try {
            date = getFullDateFormat(context).parse(strDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isoDateFormat.format(date);
    }

    /**
     * Reformats a stored date string into displayDateFormat. Like the other format helpers here, a
     * parse failure is only logged before formatting.
     */
    public static String formatDisplayDate(String date) {
        Date dt = null;
        try {
            dt = isoDateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return displayDateFormat.format(dt);
    }

    /**
     * Returns the short month and four-digit year of a stored date, spelled in the saved language.
     */
    public static String formatMonthYear(String date, Context context) {
        Date dt = null;
        try {
            dt = isoDateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getMonthYearFormat(context).format(dt);
    }

    public static String formatYear(String date) {
        Date dt = null;
        try {
            dt = isoDateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return yearFormat.format(dt);
    }

    /**
     * Converts a stored date into the localized form with a weekday, the inverse of
     * parseLocalizedDate.
     */
    public static String formatDateWithWeekday(String date, Context context) {
        Date dt = null;
        try {
            dt = isoDateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getFullDateFormat(context).format(dt);
    }

    /**
     * Maps a category icon resource name to a hex colour string. Names not listed, for example
     * "icn_category_unknown", return "", so callers must handle an empty colour before parsing it.
     */
    public static String getCategoryColor(String categoryImage) {
        String color = "";
        switch (categoryImage) {
            case "icn_category_baseball":
                color = "#EF5350";
                break;
            case "icn_category_basketball":
                color = "#C62828";
                break;
            case "icn_category_bed":
                color = "#FF1744";
                break;
            case "icn_category_beer":
                color = "#C51162";
                break;
            case "icn_category_bicycle":
                color = "#FF4081";
                break;
            case "icn_category_boat":
                color = "#D81B60";
                break;
            case "icn_category_book":
                color = "#BA68C8";
                break;
            case "icn_category_bus":
                color = "#8E24AA";
                break;
            case "icn_category_cake1":
                color = "#E040FB";
                break;
            case "icn_category_cake2":
                color = "#7E57C2";
                break;
            case "icn_category_call_center":
                color = "#5E35B1";
                break;
            case "icn_category_car":
                color = "#29B6F6";
                break;
            case "icn_category_cloths":
                color = "#304FFE";
                break;
            case "icn_category_cricket":
                color = "#F06292";
                break;
            case "icn_category_dress":
                color = "#1E88E5";
                break;
            case "icn_category_drinks":
                color = "#FF9800";
                break;
            case "icn_category_dumbell":
                color = "#448AFF";
                break;
            case "icn_category_education":
                color = "#01579B";
                break;
            case "icn_category_factory":
                color = "#00B0FF";
                break;
            case "icn_category_flight":
                color = "#0097A7";
                break;
            case "icn_category_food":
                color = "#006064";
                break;
            case "icn_category_football":
                color = "#00E5FF";
                break;
            case "icn_category_fuel":
                color = "#00BFA5";
                break;
            case "icn_category_fun":
                color = "#009688";
                break;
            case "icn_category_gift":
                color = "#4DB6AC";
                break;
            case "icn_category_glass":
                color = "#00796B";
                break;
            case "icn_category_headphone":
                color = "#00695C";
                break;
            case "icn_category_health":
                color = "#00C853";
                break;
            case "icn_category_home":
                color = "#43A047";
                break;
            case "icn_category_hotel":
                color = "#1B5E20";
                break;
            case "icn_category_label":
                color = "#64DD17";
                break;
            case "icn_category_mechanic":
                color = "#558B2F";
                break;
            case "icn_category_mechanic_tools":
                color = "#33691E";
                break;
            case "icn_category_merchandise":
                color = "#827717";
                break;
            case "icn_category_personal":
                color = "#C0CA33";
                break;
            case "icn_category_pets":
                color = "#69F0AE";
                break;
            case "icn_category_pizza":
                color = "#FF6E40";
                break;
            case "icn_category_plumber":
                color = "#546E7A";
                break;
            case "icn_category_question":
                color = "#FDD835";
                break;
            case "icn_category_restaurent":
                color = "#795548";
                break;
            case "icn_category_restaurent2":
                color = "#A1887F";
                break;
            case "icn_category_road":
                color = "#424242";
                break;
            case "icn_category_rugby":
                color = "#757575";
                break;
            case "icn_category_sandle":
                color = "#DD2C00";
                break;
            case "icn_category_school":
                color = "#FF3D00";
                break;
            case "icn_category_scooter":
                color = "#BF360C";
                break;
            case "icn_category_shoes":
                color = "#E64A19";
                break;
            case "icn_category_taxi":
                color = "#F57F17";
                break;
            case "icn_category_telephone":
                color = "#FFD600";
                break;
            case "icn_category_tickets":
                color = "#FBC02D";
                break;
            case "icn_category_tip":
                color = "#0D47A1";
                break;
            case "icn_category_train":
                color = "#E65100";
                break;
            case "icn_category_transport":
                color = "#FFC107";
                break;
            case "icn_category_tshirt":
                color = "#00E676";
                break;
            case "icn_category_bank":
                color = "#3BFFEB";
                break;
            case "icn_category_computer":
                color = "#EB3BFF";
                break;
            case "icn_category_laptop":
                color = "#B1FF3B";
                break;
        }
        return color;
    }

    /**
     * Today's date in the same string pattern used for stored dates, so it can be passed straight
     * to nextRecurrenceDate or the format helpers.
     */
    public static String getCurrentDate() {
        Calendar c = Calendar.getInstance();
        return isoDateFormat.format(c.getTime());
    }

    /**
     * Each getter creates a new SimpleDateFormat in the saved locale. This picks up language
     * changes at once and avoids sharing one formatter between threads.
     */
    public static SimpleDateFormat getFullDateFormat(Context context) {
        return new SimpleDateFormat("EEE, dd MMM yyyy", getLocale(context));
    }

    public static SimpleDateFormat getMonthNameFormat(Context context) {
        return new SimpleDateFormat("MMMM", getLocale(context));
    }

    public static SimpleDateFormat getShortMonthFormat(Context context) {
        return new SimpleDateFormat("MMM", getLocale(context));
    }

    public static SimpleDateFormat getMonthYearFormat(Context context) {
        return new SimpleDateFormat("MMM yyyy", getLocale(context));
    }

    public static SimpleDateFormat getMonthNameYearFormat(Context context) {
        return new SimpleDateFormat("MMMM yyyy", getLocale(context));
    }

    /**
     * Returns only the day part of a stored date, as laid out by dayFormat.
     */
    public static String formatDay(String date) {
        Date dt = null;
        try {
            dt = isoDateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dayFormat.format(dt);
    }

    /**
     * Looks up a drawable by name, as stored for category icons. getIdentifier returns 0 when no
     * drawable has that name.
     */
    public static int getDrawableId(Context context, String drawableName) {
        Resources r = context.getResources();
        return r.getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    // Renders the layout to a JPEG and wraps it as an image element for the PDF export
    public static Image captureLayout(LinearLayout layout) {
        Image pdfImage = null;
        // The cache is built synchronously so the view is drawn into a bitmap even if it is not on
        // screen yet. The bitmap is taken before the cache is turned off.
        layout.setDrawingCacheEnabled(true);
        layout.buildDrawingCache(true);
        Bitmap bitmap = Bitmap.createBitmap(layout.getDrawingCache());
        layout.setDrawingCacheEnabled(false);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 50 keeps the PDF small, and the bitmap has no transparency to preserve.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        try {
            pdfImage = Image.getInstance(stream.toByteArray());
            pdfImage.setAlignment(Image.MIDDLE);
            // The size is fixed at 320 by 150 points whatever the layout's aspect ratio, so a
            // wider or taller capture is stretched. If iText rejects the bytes, null is returned.
            pdfImage.scaleAbsolute(320f, 150f);
        } catch (com.itextpdf.text.BadElementException | IOException e) {
            e.printStackTrace();
        }
        return pdfImage;
    }

    /**
     * Builds the locale used by every date formatter here from the saved language code, defaulting
     * to "en" when none is saved.
     */
    public static Locale getLocale(Context context) {
        return new Locale(getStringPrefWithDefault(context, "pref_selected_language_code", "en"));
    }

    /**
     * Short month name of a stored date, such as the three-letter form in English, in the saved
     * language.
     */
    public static String formatShortMonth(String date, Context context) {
        Date dt = null;
        try {
            dt = isoDateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getShortMonthFormat(context).format(dt);
    }

    /**
     * Full month name of a stored date in the saved language, without the year.
     */
    public static String formatFullMonth(String date, Context context) {
        Date dt = null;
        try {
            dt = isoDateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getMonthNameFormat(context).format(dt);
    }

    /**
     * Full month name plus four-digit year, used where the month must be told apart across years.
     */
    public static String formatFullMonthYear(String date, Context context) {
        Date dt = null;
        try {
            dt = isoDateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getMonthNameYearFormat(context).format(dt);
    }

}
