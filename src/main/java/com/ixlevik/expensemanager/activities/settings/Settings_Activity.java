/*
 * Shows the app's settings screen and writes each choice to preferences that other screens read.
 * onCreate reads the stored accent colour and palette index, applies the matching theme and
 * locale, then wires every row to the single onClick switch. onResume re-reads the stored PIN and
 * language each time the screen returns, so changes made in the PIN or language screens appear
 * without a restart. Picking a colour stores it and recreates the activity so the new theme
 * applies. Notification settings keep a stored "on"/"off" flag and an "H:m" time in step with one
 * daily alarm, which scheduleNotification and cancelNotificationAlarm both find by the same
 * request code.
 */
package com.ixlevik.expensemanager.activities.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;
import com.ixlevik.expensemanager.utils.NotificationReceiver;
import com.ixlevik.expensemanager.widget.MyWidgetProvider;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own click listener for every settings row and as the time-set callback for the
 * notification time picker, so one object handles all user input on this screen.
 */
public class Settings_Activity extends AppCompatActivity implements View.OnClickListener,
        DateFormats, TimePickerDialog.OnTimeSetListener {

    /**
     * Accent colour read once in onCreate and used to tint section headers, dialog buttons and the
     * palette checkmark; it changes only through recreate() after a new colour is picked.
     */
    private int themeColor;
    /**
     * Passcode rows whose visibility onResume switches depending on whether a PIN is stored; the
     * notification time row is shown only while notifications are on.
     */
    private LinearLayout securityQuestionLayout, passcodeChangeLayout, passcodeDisableLayout, passcodeSetupLayout,
            notificationTimeLayout;
    /**
     * Dividers that are shown or hidden together with the rows above them, so no stray separator
     * is left when a row is gone.
     */
    private View notificationTimeDivider, passcodeSetupDivider, passcodeChangeDivider, passcodeDisableDivider;
    private TextView notificationTimeText, selectedLanguageText;
    private SwitchCompat notificationSwitch;
    /**
     * Kept as a field so the palette adapter's click handler can dismiss the dialog that
     * showColorDialog opened.
     */
    private Dialog colorDialog;
    /**
     * Parallel to darkColorList: the same index selects a primary colour, its dark variant and the
     * theme number used by applyAppTheme.
     */
    private final ArrayList<Integer> colorList = new ArrayList<>();
    /**
     * Refilled with colorList in loadColorLists, so both lists always have the same length and
     * order.
     */
    private final ArrayList<Integer> darkColorList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before applyAppTheme and setContentView because the header tints below use it; with
        // no stored value the base primary colour is used, which also matches palette entry 0.
        themeColor = ExpenseUtils.getIntPref(Settings_Activity.this, "pref_selected_app_color",
                ContextCompat.getColor(this, R.color.colorPrimary));
        // setTheme only affects views inflated afterwards, so the theme has to be applied before
        // setContentView.
        applyAppTheme();
        // The saved locale is applied before inflating the layout and calling getString so that
        // labels come out in the chosen language.
        ExpenseUtils.applySavedLocale(Settings_Activity.this);
        setContentView(R.layout.activity_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.settings));
        LinearLayout linearAppTheme = findViewById(R.id.LinearAppTheme);
        LinearLayout linearRate = findViewById(R.id.LineareRate);
        LinearLayout linearShare = findViewById(R.id.LineareShare);
        LinearLayout linearMoreApps = findViewById(R.id.LineareMoreApps);
        LinearLayout linearFeedback = findViewById(R.id.LineareFeedback);
        LinearLayout linearPrivacyPolicy = findViewById(R.id.LinearePrivacyPolicy);
        LinearLayout linearAbout = findViewById(R.id.LineareAbout);
        LinearLayout linearLanguage = findViewById(R.id.LinearLanguage);
        linearAppTheme.setOnClickListener(this);
        linearRate.setOnClickListener(this);
        linearShare.setOnClickListener(this);
        linearMoreApps.setOnClickListener(this);
        linearFeedback.setOnClickListener(this);
        linearPrivacyPolicy.setOnClickListener(this);
        linearAbout.setOnClickListener(this);
        linearLanguage.setOnClickListener(this);
        TextView textViewCustomizeTag = findViewById(R.id.textViewCustomizeTag);
        TextView textViewPasscodeTag = findViewById(R.id.textViewPasscodeTag);
        TextView textViewNotificationTag = findViewById(R.id.textViewNotificationTag);
        TextView textViewSupportUsTag = findViewById(R.id.textViewSupportUsTag);
        TextView textViewOthersTag = findViewById(R.id.textViewOthersTag);
        textViewCustomizeTag.setTextColor(themeColor);
        textViewPasscodeTag.setTextColor(themeColor);
        textViewNotificationTag.setTextColor(themeColor);
        textViewSupportUsTag.setTextColor(themeColor);
        textViewOthersTag.setTextColor(themeColor);
        LinearLayout linearNotificationOnOff = findViewById(R.id.linearNotificationOnOff);
        notificationTimeLayout = findViewById(R.id.linearNotificationTime);
        notificationTimeDivider = findViewById(R.id.viewNotificationTime);
        linearNotificationOnOff.setOnClickListener(this);
        notificationTimeLayout.setOnClickListener(this);
        notificationTimeText = findViewById(R.id.textViewNotificationTime);
        notificationSwitch = findViewById(R.id.switchNotification);
        // Sets the switch and shows or hides the time row from the stored flag, which counts as
        // "on" when nothing has been saved yet.
        updateNotificationViews();
        // Shows the stored time in 12-hour form; with nothing saved the "20:00" default is shown
        // as "08:00 PM".
        updateNotificationTimeText();
        passcodeSetupLayout = findViewById(R.id.layPasscodeSetup);
        passcodeChangeLayout = findViewById(R.id.layPasscodeChange);
        passcodeDisableLayout = findViewById(R.id.layPasscodeDisable);
        securityQuestionLayout = findViewById(R.id.laySecurityQuestionChange);
        passcodeSetupLayout.setOnClickListener(this);
        passcodeChangeLayout.setOnClickListener(this);
        passcodeDisableLayout.setOnClickListener(this);
        securityQuestionLayout.setOnClickListener(this);
        passcodeSetupDivider = findViewById(R.id.viewPasscodeSetup);
        passcodeChangeDivider = findViewById(R.id.viewPasscodeChange);
        passcodeDisableDivider = findViewById(R.id.viewPasscodeDisable);
        selectedLanguageText = findViewById(R.id.textViewSelectedLanguage);
        TextView textViewAppVersion = findViewById(R.id.textViewAppVersion);
        // The version label is a fixed string here and in the About dialog, so both must be edited
        // together.
        textViewAppVersion.setText("1.0.4");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so the caller gets the same RESULT_OK
        // either way.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with the launching intent on every exit, so the caller can refresh
        // after any settings change, whether or not something changed.
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent i;
        // One switch handles every row; each case either opens another screen, opens a dialog or
        // changes a preference.
        switch (v.getId()) {
            case R.id.laySecurityQuestionChange:
                i = new Intent(Settings_Activity.this, Activity_Security_Question_Change.class);
                startActivity(i);
                break;
            case R.id.LinearAppTheme:
                showColorDialog();
                break;
            case R.id.LineareRate:
                showRateDialog();
                break;
            case R.id.LineareShare:
                // Share text is the app name, a short tagline and the store page built from this
                // package name, so it stays correct for any build id.
                String playStoreLink = getString(R.string.app_name) +
                        ", Easily manage Income and Expense!\nDownload URL: https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                shareIntent.putExtra(Intent.EXTRA_TEXT, playStoreLink);
                i = Intent.createChooser(shareIntent, "Share Via");
                startActivity(i);
                break;
            case R.id.LineareMoreApps:
                // The store-app URI is tried first; if no app can handle it,
                // ActivityNotFoundException leads to the same developer search in a browser.
                try {
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pub:" + getString(R.string.dev_pub_account)));
                    startActivity(storeIntent);
                } catch (ActivityNotFoundException ex) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/developer?id=" + getString(R.string.dev_pub_account)));
                    startActivity(webIntent);
                }
                break;
            case R.id.LineareFeedback:
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the subject
                // includes the package name so support mail can be told apart.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getString(R.string.support_email_id), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Mail to " + getString(R.string.app_name) +
                        " (" + getPackageName() + ")");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                i = Intent.createChooser(emailIntent, "Send email...");
                startActivity(i);
                break;
            case R.id.LinearePrivacyPolicy:
                Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy"));
                startActivity(privacyIntent);
                break;
            case R.id.LineareAbout:
                showAboutDialog();
                break;
            case R.id.LinearLanguage:
                i = new Intent(Settings_Activity.this, ActivityLanguage.class);
                startActivity(i);
                break;
            case R.id.layPasscodeSetup:
                i = new Intent(Settings_Activity.this, Activity_PIN_Setup.class);
                startActivity(i);
                break;
            case R.id.layPasscodeChange:
                i = new Intent(Settings_Activity.this, Activity_PIN_Change.class);
                startActivity(i);
                break;
            case R.id.layPasscodeDisable:
                AlertDialog.Builder builder = new AlertDialog.Builder(Settings_Activity.this);
                builder.setTitle(getString(R.string.alert));
                builder.setMessage(getString(R.string.are_you_sure_you_want_to_disable_passcode));
                // Cancel only closes the dialog; no preference is touched.
                builder.setNegativeButton(getString(R.string.label_dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty string under "pin" is what onResume treats as no passcode, so
                        // blanking it together with the security question and answer turns the
                        // lock off.
                        SharedPreferences.Editor editor =
                                getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE).edit();
                        editor.putString("pin", "");
                        editor.putString("question", "");
                        editor.putString("answer", "");
                        editor.apply();
                        dialog.cancel();
                        // Called directly to re-run the PIN check and switch the rows back to "set
                        // up passcode" right away, since the dialog does not pause the activity.
                        onResume();
                        Toast.makeText(Settings_Activity.this, getString(R.string.passcode_disabled), Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
                break;
            case R.id.linearNotificationOnOff:
                String notificationOnOff = ExpenseUtils.getStringPrefWithDefault(this,
                        "pref_notification_on_off", "on");
                // Treats an unset flag as "on", matching updateNotificationViews, so the first tap
                // always turns notifications off.
                if (notificationOnOff.equals("on")) {
                    ExpenseUtils.setStringPref(this, "pref_notification_on_off", "off");
                    updateNotificationViews();
                    // Turning off clears the pending alarm as well as the flag, otherwise a
                    // reminder already set would still fire.
                    cancelNotificationAlarm();
                } else {
                    ExpenseUtils.setStringPref(this, "pref_notification_on_off", "on");
                    updateNotificationViews();

                    // Turning back on re-arms the alarm from the stored time rather than asking
                    // again; "20:00" is used if none was ever chosen.
                    String notificationTime = ExpenseUtils.getStringPrefWithDefault(this,
                            "pref_notification_time", "20:00");
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                    Date timeToSet = new Date();
                    try {
                        // If parsing fails the stack trace is printed and the current time of day
                        // is used for the alarm instead.
                        timeToSet = timeFormat.parse(notificationTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(timeToSet);
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);

                    scheduleNotification(hour, minute);
                }
                break;
            case R.id.linearNotificationTime:
                String notificationTime = ExpenseUtils.getStringPrefWithDefault(this,
                        "pref_notification_time", "20:00");
                // Passes the stored time so the picker opens at the current setting instead of the
                // device clock.
                showTimePicker(notificationTime);
                break;
        }
    }

    @Override
    public void onResume() {
        // The stored PIN decides which passcode rows show: empty means only "set up" is offered,
        // anything else offers change, disable and security question.
        String pin = ExpenseUtils.getStringPref(this, "pin");

        if (pin.equals("")) {
            passcodeSetupLayout.setVisibility(View.VISIBLE);
            passcodeChangeLayout.setVisibility(View.GONE);
            // The setup divider is hidden in both branches, so it never shows.
            passcodeSetupDivider.setVisibility(View.GONE);
            passcodeDisableLayout.setVisibility(View.GONE);
            passcodeChangeDivider.setVisibility(View.GONE);
            securityQuestionLayout.setVisibility(View.GONE);
            passcodeDisableDivider.setVisibility(View.GONE);
        } else {
            passcodeSetupLayout.setVisibility(View.GONE);
            passcodeSetupDivider.setVisibility(View.GONE);
            passcodeChangeLayout.setVisibility(View.VISIBLE);
            passcodeDisableLayout.setVisibility(View.VISIBLE);
            passcodeChangeDivider.setVisibility(View.VISIBLE);
            securityQuestionLayout.setVisibility(View.VISIBLE);
            passcodeDisableDivider.setVisibility(View.VISIBLE);
        }

        // Update selected language display
        String defaultLanguage = getString(R.string.english);
        // The stored value is shown as text; with no saved language the localized "English" label
        // is shown.
        String selectedLanguage = ExpenseUtils.getStringPrefWithDefault(this, "pref_selected_language", defaultLanguage);
        selectedLanguageText.setText(selectedLanguage);

        // super.onResume() runs after the views are updated; when onResume is called directly from
        // the disable dialog it runs again as well.
        super.onResume();
    }

    private void showAboutDialog() {
        final Dialog dialog = new Dialog(Settings_Activity.this);
        // Removing the title bar must be done before setContentView, otherwise the window feature
        // request fails.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_about);
        TextView textViewOK = dialog.findViewById(R.id.textViewOK);
        textViewOK.setTextColor(themeColor);
        textViewOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView textViewAppVersion = dialog.findViewById(R.id.textViewAppVersion);
        // Same fixed version string as the settings row.
        textViewAppVersion.setText("1.0.4");
        dialog.show();
    }

    private void showRateDialog() {
        final Dialog dialog = new Dialog(Settings_Activity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_app);
        Window window = dialog.getWindow();
        if (window != null) {
            // Stretches the dialog to full width; the null check covers a dialog without a window.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        final TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
        final TextView textViewDescription = dialog.findViewById(R.id.textViewDescription);
        TextView textViewNever = dialog.findViewById(R.id.textViewNever);
        final RatingBar ratingBar = dialog.findViewById(R.id.ratingBar1);
        Button btnRate = dialog.findViewById(R.id.btnRate);
        btnRate.setBackgroundColor(themeColor);
        textViewNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "NEVER" under "rate_app" records that the user refused, for whatever code reads
                // that key.
                ExpenseUtils.setStringPref(Settings_Activity.this, "rate_app", "NEVER");
                dialog.dismiss();
            }
        });
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only the text changes here; the split at 3 matches the Rate button, e.g. 3 stars
                // shows the first title and text, 4 stars the second.
                if (rating <= 3) {
                    textViewTitle.setText(getString(R.string.strRateDialogTitle1));
                    textViewDescription.setText(getString(R.string.strRateDialogDescription1));
                } else {
                    textViewTitle.setText(getString(R.string.strRateDialogTitle2));
                    textViewDescription.setText(getString(R.string.strRateDialogDescription2));
                }
            }
        });
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Same threshold as the wording: 3.5 stars goes to the store page.
                final float numStars = ratingBar.getRating();

                // 3 or fewer stars opens the in-app feedback form instead of the store, e.g. a
                // rating of 2 leads to showFeedbackDialog.
                if (numStars <= 3) {
                    showFeedbackDialog();
                } else {
                    // "RATED" is stored before leaving for the store page, so it is recorded even
                    // if the user backs out there.
                    ExpenseUtils.setStringPref(Settings_Activity.this, "rate_app", "RATED");

                    Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.playstore_url)));
                    startActivity(storeIntent);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Hour and minute are joined without zero padding, e.g. 9:05 is stored as "9:5"; the
        // "HH:mm" parsers elsewhere still read that back as 09:05 because numeric parsing accepts
        // fewer digits.
        ExpenseUtils.setStringPref(this, "pref_notification_time", hourOfDay + ":" + minute);
        // Rescheduling with the same request code replaces the earlier alarm instead of adding a
        // second one.
        scheduleNotification(hourOfDay, minute);
        // The label is refreshed from the just-saved preference, so it shows what was actually
        // stored.
        updateNotificationTimeText();
    }

    private void showFeedbackDialog() {
        final Dialog dialog = new Dialog(Settings_Activity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_feedback_suggestions);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        final TextView textViewSubmit = dialog.findViewById(R.id.textViewSubmit);
        TextView textViewNotNow = dialog.findViewById(R.id.textViewNotNow);
        final EditText editTextFeedback = dialog.findViewById(R.id.editTextFeedback);
        textViewSubmit.setTextColor(themeColor);
        textViewNotNow.setTextColor(themeColor);
        editTextFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submit is greyed, unclickable and disabled whenever the field is empty, and
                // enabled with the accent colour as soon as any character is typed.
                if (s.toString().length() <= 0) {
                    textViewSubmit.setTextColor(ContextCompat.getColor(Settings_Activity.this, R.color.textColorGrey));
                    textViewSubmit.setClickable(false);
                    textViewSubmit.setEnabled(false);

                } else {
                    textViewSubmit.setTextColor(themeColor);
                    textViewSubmit.setClickable(true);
                    textViewSubmit.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        textViewSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text becomes the email body; the subject uses only the app name,
                // unlike the feedback row, which adds the package name.
                String suggestions = editTextFeedback.getText().toString();
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getResources().getString(R.string.support_email_id), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Mail to " +
                        getResources().getString(R.string.app_name));
                emailIntent.putExtra(Intent.EXTRA_TEXT, suggestions);
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                dialog.dismiss();
            }
        });
        textViewNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showColorDialog() {
        // A new dialog is built on each open and saved in the field, so the adapter always
        // dismisses the one currently shown.
        colorDialog = new Dialog(Settings_Activity.this);
        colorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        colorDialog.setContentView(R.layout.dialog_app_color);
        TextView textViewTitle = colorDialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(themeColor);
        GridView gridViewAppColor = colorDialog.findViewById(R.id.gridViewAppColor);
        // Lists are refilled before the adapter is attached so the grid shows the current palette.
        loadColorLists();
        gridViewAppColor.setAdapter(colorAdapter);
        colorDialog.show();
    }

    private void loadColorLists() {
        // Clearing first stops entries from piling up when the dialog is opened again, which keeps
        // indexes 0 to 23 matching the theme numbers.
        colorList.clear();
        darkColorList.clear();
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary1));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark1));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary2));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark2));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary3));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark3));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary4));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark4));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary5));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark5));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary6));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark6));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary7));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark7));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary8));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark8));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary9));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark9));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary10));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark10));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary11));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark11));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary12));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark12));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary13));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark13));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary14));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark14));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary15));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark15));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary16));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark16));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary17));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark17));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary18));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark18));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary19));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark19));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary20));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark20));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary21));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark21));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary22));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark22));

        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary23));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark23));
    }

    /**
     * Draws one swatch per colorList entry; item lookup and ids are not used because each swatch
     * keeps its index in its view tag.
     */
    private BaseAdapter colorAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return colorList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            // A new row is inflated on every call and any recycled view is ignored, so tags and
            // listeners are always fresh.
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dialog_app_color_list_items, null);

            CircleImageView colorView = view.findViewById(R.id.viewColor1);
            ImageView checkImage = view.findViewById(R.id.ImageViewColor1);

            // The position stored as tag is what the click handler reads back to choose the
            // colour, its dark variant and the theme number.
            view.setTag(position);

            colorView.setImageDrawable(new ColorDrawable(colorList.get(position)));
            // The checkmark appears on any swatch whose colour equals the current accent, e.g.
            // entry 0 on first use, when the default accent is the base primary colour.
            checkImage.setVisibility(colorList.get(position) == themeColor ? View.VISIBLE : View.GONE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes the three values that describe one palette choice; the number is what
                    // applyAppTheme turns into a style when the activity is recreated.
                    ExpenseUtils.setIntPref(Settings_Activity.this, "pref_selected_app_color", colorList.get((Integer) v.getTag()));
                    ExpenseUtils.setIntPref(Settings_Activity.this, "pref_selected_app_color_dark", darkColorList.get((Integer) v.getTag()));
                    ExpenseUtils.setIntPref(Settings_Activity.this, "pref_selected_app_color_number", (Integer) v.getTag());
                    // Widgets are updated before the activity restarts so home-screen items do not
                    // wait for their own update cycle.
                    updateWidgets();
                    // Dismissing before recreate() keeps the dialog from being left attached to
                    // the activity that is being destroyed.
                    if (colorDialog.isShowing()) {
                        colorDialog.dismiss();
                    }

                    // Re-runs onCreate, which reads the new colour and theme number and rebuilds
                    // every view with them.
                    recreate();
                }
            });
            return view;
        }
    };

    private void showTimePicker(String notificationTime) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        Date timeToSet = new Date();
        try {
            // On a parse failure the picker opens at the current time of day instead of the stored
            // one.
            timeToSet = timeFormat.parse(notificationTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(timeToSet);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        // Passes this activity as the listener so the chosen time arrives in onTimeSet; the final
        // true gives a 24-hour picker, matching the stored format.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, this, hour, minute, true);
        timePickerDialog.show();
    }

    private void scheduleNotification(int hour, int minute) {
        Intent intent = new Intent(Settings_Activity.this, NotificationReceiver.class);
        // The same request code and target are used in cancelNotificationAlarm, which is what lets
        // that method find and cancel this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(Settings_Activity.this, 1122, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Starts from today and replaces only the time fields, zeroing seconds and milliseconds so
        // the alarm fires exactly on the minute.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time already past or equal to now moves to tomorrow, e.g. choosing 20:00 at 21:15
        // schedules 20:00 the next day.
        if (calendar.getTime().getTime() <= new Date().getTime()) {
            calendar.add(Calendar.DATE, 1);
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // From Marshmallow on, setExactAndAllowWhileIdle lets the alarm fire even when the device
        // is idle; older versions fall back to setExact and then to plain set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    private void cancelNotificationAlarm() {
        Intent intent = new Intent(Settings_Activity.this, NotificationReceiver.class);
        // The PendingIntent rebuilt here matches the one from scheduleNotification because the
        // target and request code are the same, so cancel removes that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(Settings_Activity.this, 1122, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private void updateNotificationTimeText() {
        String notificationTime = ExpenseUtils.getStringPrefWithDefault(this,
                "pref_notification_time", "20:00");
        // Stored as 24-hour "H:m" and shown in 12-hour form, e.g. "20:00" becomes "08:00 PM"; if
        // parsing fails the current time is shown instead.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        Date date = new Date();
        try {
            date = sdf.parse(notificationTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        notificationTimeText.setText(displayFormat.format(date));
    }

    private void updateNotificationViews() {
        String notificationOnOff = ExpenseUtils.getStringPrefWithDefault(this,
                "pref_notification_on_off", "on");
        // Any stored value other than "on", including a malformed one, is treated as off.
        if (notificationOnOff.equals("on")) {
            notificationSwitch.setChecked(true);
            notificationTimeLayout.setVisibility(View.VISIBLE);
            notificationTimeDivider.setVisibility(View.VISIBLE);
        } else {
            notificationSwitch.setChecked(false);
            notificationTimeLayout.setVisibility(View.GONE);
            notificationTimeDivider.setVisibility(View.GONE);
        }
    }

    private void applyAppTheme() {
        // Turns the palette index saved by the colour picker into a theme style; 0 is the default,
        // and an index outside 0 to 23 matches no branch, so the manifest theme stays.
        int selectedColor = ExpenseUtils.getIntPref(this, "pref_selected_app_color_number", 0);

        if (selectedColor == 0) {
            setTheme(R.style.AppThemeForAll);
        }

        if (selectedColor == 1) {
            setTheme(R.style.AppThemeForAll1);
        }

        if (selectedColor == 2) {
            setTheme(R.style.AppThemeForAll2);
        }

        if (selectedColor == 3) {
            setTheme(R.style.AppThemeForAll3);

        }

        if (selectedColor == 4) {
            setTheme(R.style.AppThemeForAll4);
        }

        if (selectedColor == 5) {
            setTheme(R.style.AppThemeForAll5);
        }

        if (selectedColor == 6) {
            setTheme(R.style.AppThemeForAll6);

        }

        if (selectedColor == 7) {
            setTheme(R.style.AppThemeForAll7);
        }

        if (selectedColor == 8) {
            setTheme(R.style.AppThemeForAll8);
        }

        if (selectedColor == 9) {
            setTheme(R.style.AppThemeForAll9);
        }

        if (selectedColor == 10) {
            setTheme(R.style.AppThemeForAll10);
        }

        if (selectedColor == 11) {
            setTheme(R.style.AppThemeForAll11);
        }

        if (selectedColor == 12) {
            setTheme(R.style.AppThemeForAll12);
        }

        if (selectedColor == 13) {
            setTheme(R.style.AppThemeForAll13);
        }

        if (selectedColor == 14) {
            setTheme(R.style.AppThemeForAll14);
        }

        if (selectedColor == 15) {
            setTheme(R.style.AppThemeForAll15);
        }

        if (selectedColor == 16) {
            setTheme(R.style.AppThemeForAll16);
        }

        if (selectedColor == 17) {
            setTheme(R.style.AppThemeForAll17);
        }

        if (selectedColor == 18) {
            setTheme(R.style.AppThemeForAll18);
        }

        if (selectedColor == 19) {
            setTheme(R.style.AppThemeForAll19);
        }

        if (selectedColor == 20) {
            setTheme(R.style.AppThemeForAll20);
        }

        if (selectedColor == 21) {
            setTheme(R.style.AppThemeForAll21);
        }

        if (selectedColor == 22) {
            setTheme(R.style.AppThemeForAll22);
        }

        if (selectedColor == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
    }

    private void updateWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(
                getApplicationContext());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this,
                MyWidgetProvider.class));
        // The provider's onUpdate is called only when at least one widget of this type is on the
        // home screen, and then for all of them at once.
        if (appWidgetIds.length > 0) {
            new MyWidgetProvider().onUpdate(this, appWidgetManager, appWidgetIds);
        }
    }
}
