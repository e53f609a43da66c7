/*
 * Routes to the next screen and then closes itself. With no saved language code it opens the
 * language picker; otherwise an empty stored PIN goes straight to MainActivity, and a non-empty
 * one goes to the PIN login. The WIDGET_ID extra it received is passed unchanged to whichever
 * screen opens.
 */
package com.ixlevik.expensemanager.activities.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.activities.MainActivity;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

public class Activity_Navigation extends AppCompatActivity implements DateFormats {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ExpenseUtils.applySavedLocale(this);
		setContentView(R.layout.activity_navigation);

		Intent intent;

		SharedPreferences pref = getSharedPreferences("sharedpreferences",
				MODE_PRIVATE);

		String pin = pref.getString("pin", "");

		String selectedLanguageCode = ExpenseUtils.getStringPrefWithDefault(this,
				"pref_selected_language_code", "");

		if(selectedLanguageCode.equals("")) {
			intent = new Intent(Activity_Navigation.this, ActivityLanguage.class);
		} else if(pin.equals("")) {
			intent = new Intent(Activity_Navigation.this, MainActivity.class);
		} else {
			intent = new Intent(Activity_Navigation.this, Activity_Login.class);
		}
		intent.putExtra("WIDGET_ID", getIntent().getStringExtra("WIDGET_ID"));

		startActivity(intent);
		// finish keeps this routing activity out of the back stack.
		finish();
	}

}
