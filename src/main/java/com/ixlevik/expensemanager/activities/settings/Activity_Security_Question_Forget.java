/*
 * Lets a user who forgot the passcode recover it by answering the stored security question.
 * onCreate shows the saved question in a field that cannot take focus, so it cannot be edited, and
 * binds the answer field and done button. The click passes the typed answer to verifyAnswer, which
 * compares it with the stored answer, ignoring letter case. On a match it shows the stored
 * passcode in a dialog and hides the keyboard. On a mismatch it shows a retry dialog. All values
 * come from the "pin", "question" and "answer" keys of the "sharedpreferences" file that the setup
 * and change screens write.
 */
package com.ixlevik.expensemanager.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

public class Activity_Security_Question_Forget extends AppCompatActivity implements DateFormats{
	/**
	 * answerField is read on each click; pref is opened in onCreate and must be set before
	 * verifyAnswer runs, which the click order guarantees.
	 */
	private EditText answerField;
	private SharedPreferences pref;

	/**
	 * Shows one of two dialogs depending on whether the typed answer matches the stored one.
	 */
	private void verifyAnswer(String answer) {
		// Both sides are lower-cased before equals, so "Paris" typed against a stored "paris"
		// counts as a match.
		if (answer.toLowerCase().equals(pref.getString("answer", "").toLowerCase())) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.pin))
					.setMessage(" " + pref.getString("pin", ""))
					.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int which) {
							// Pressing done on the success dialog also closes the activity and
							// returns to the previous screen.
							finish();
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert).show();

			// The keyboard is hidden only after a match, so it does not cover the dialog;
			// getSystemService may return null, hence the check.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(answerField.getWindowToken(), 0);
			}
		} else {
			// The mismatch dialog's button has an empty handler, so the dialog just closes and the
			// user can type another answer.
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.pin))
					.setMessage(getString(R.string.answer_not_match_please_try_again))
					.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int which) { }
					})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
		}
	}

	/**
	 * Picks the style for the saved colour index 0 to 23 before the layout is inflated; unknown
	 * indexes keep the default theme.
	 */
	private void applyColorTheme() {
		int colorNumber = ExpenseUtils.getIntPref(this, "pref_selected_app_color_number", 0);
		if (colorNumber == 0) {setTheme(R.style.AppThemeForAll);}
		if (colorNumber == 1) {setTheme(R.style.AppThemeForAll1);}
		if (colorNumber == 2) {setTheme(R.style.AppThemeForAll2);}
		if (colorNumber == 3) {setTheme(R.style.AppThemeForAll3);}
		if (colorNumber == 4) {setTheme(R.style.AppThemeForAll4);}
		if (colorNumber == 5) {setTheme(R.style.AppThemeForAll5);}
		if (colorNumber == 6) {setTheme(R.style.AppThemeForAll6);}
		if (colorNumber == 7) {setTheme(R.style.AppThemeForAll7);}
		if (colorNumber == 8) {setTheme(R.style.AppThemeForAll8);}
		if (colorNumber == 9) {setTheme(R.style.AppThemeForAll9);}
		if (colorNumber == 10) {setTheme(R.style.AppThemeForAll10);}
		if (colorNumber == 11) {setTheme(R.style.AppThemeForAll11);}
		if (colorNumber == 12) {setTheme(R.style.AppThemeForAll12);}
		if (colorNumber == 13) {setTheme(R.style.AppThemeForAll13);}
		if (colorNumber == 14) {setTheme(R.style.AppThemeForAll14);}
		if (colorNumber == 15) {setTheme(R.style.AppThemeForAll15);}
		if (colorNumber == 16) {setTheme(R.style.AppThemeForAll16);}
		if (colorNumber == 17) {setTheme(R.style.AppThemeForAll17);}
		if (colorNumber == 18) {setTheme(R.style.AppThemeForAll18);}
		if (colorNumber == 19) {setTheme(R.style.AppThemeForAll19);}
		if (colorNumber == 20) {setTheme(R.style.AppThemeForAll20);}
		if (colorNumber == 21) {setTheme(R.style.AppThemeForAll21);}
		if (colorNumber == 22) {setTheme(R.style.AppThemeForAll22);}
		if (colorNumber == 23) {setTheme(R.style.AppThemeForAll23);}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int color = ExpenseUtils.getIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
		applyColorTheme();
		ExpenseUtils.applySavedLocale(this);
		setContentView(R.layout.activity_security_question);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(getString(R.string.forgot_password));
		}

		// pref must be assigned before the click listener can call verifyAnswer, which reads it.
		pref = getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
		EditText questionField = findViewById(R.id.editText1);
		answerField = findViewById(R.id.editText2);

		// Turning off focus makes the question display-only, while the same layout lets the setup
		// and change screens edit it.
		questionField.setFocusable(false);
		Button done = findViewById(R.id.TextView02);
		done.setBackgroundColor(color);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String answer = answerField.getText().toString();
				verifyAnswer(answer);
			}
		});

		// The question defaults to an empty string when none has been saved.
		questionField.setText(pref.getString("question", ""));
		TextView viewTitle = findViewById(R.id.textView1);
		TextView shortInfo= findViewById(R.id.TextView03);
		// The shared layout's title and hint are relabelled for the recovery case.
		viewTitle.setText(getString(R.string.reset_passcode));
		shortInfo.setText(getString(R.string.please_answer_your_security_question));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow leaves without revealing anything.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}}
