/*
 * Lets the user pick the app's language from a fixed list and saves the choice. onCreate applies
 * the saved theme, reads the current language name and code from preferences, and then calls
 * loadLanguages, which fills two parallel lists and attaches the adapter. Tapping a row changes
 * only the selection fields and redraws the list so the check mark moves. Nothing is saved until
 * Continue, which writes both preferences, starts Activity_Navigation and closes the activities of
 * the task.
 */
package com.ixlevik.expensemanager.activities.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import java.util.ArrayList;

public class ActivityLanguage extends AppCompatActivity implements DateFormats, View.OnClickListener {

	/**
	 * Names and codes are parallel: index i in one list belongs with index i in the other, so both
	 * lists must keep the same order and size.
	 */
	private ArrayList<String> languageNames = new ArrayList<>();
	private ArrayList<String> languageCodes = new ArrayList<>();
	private ListView languageListView;
	/**
	 * The current selection, read from preferences in onCreate and replaced on each row tap; only
	 * the Continue button saves it.
	 */
	private String selectedLanguageName, selectedLanguageCode;

	/**
	 * Adapter over languageNames; the click listener works from the row position alone and looks
	 * up the name and code in the parallel lists.
	 */
	BaseAdapter languageAdapter = new BaseAdapter() {

		@Override
		public int getCount() {

			return languageNames.size();
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		// a new row is inflated every time, the selected language gets the check mark
		@Override
		@SuppressLint("ViewHolder")
		public View getView(int position, View convertView, ViewGroup parent) {

            int colorOrange = androidx.core.content.ContextCompat.getColor(ActivityLanguage.this, R.color.textColorOrange);

            convertView = LayoutInflater.from(ActivityLanguage.this).inflate(R.layout.activiy_language_list_items, parent, false);

			TextView tvLanguageName = (TextView) convertView.findViewById(R.id.textViewLanguage);
			ImageView selectedIcon = (ImageView) convertView.findViewById(R.id.imageViewSelected);

            selectedIcon.setColorFilter(colorOrange);

            tvLanguageName.setText(languageNames.get(position));
			// selectedLanguageCode must be non-null here; onCreate sets it before loadLanguages
			// attaches the adapter. For example, a saved code of "fr" makes only the row at index
			// 3 show the icon.
			if (selectedLanguageCode.equals(languageCodes.get(position))) {
				selectedIcon.setVisibility(View.VISIBLE);
			} else {
				selectedIcon.setVisibility(View.GONE);
			}

			return convertView;
		}

	};

	/**
	 * Builds the names from string resources, adding a second resource string in parentheses to
	 * every entry but English; for example, index 3 pairs the French entry with code "fr".
	 * languageListView must already be found, because this method ends by setting the adapter.
	 */
	private void loadLanguages() {

		languageNames = new ArrayList<>();
		languageNames.add(getString(R.string.english));
		languageNames.add(getString(R.string.portuguese) + " (" + getString(R.string.portuguesePortuguese) + ")");
		languageNames.add(getString(R.string.spanish) + " (" + getString(R.string.spanishSpanish) + ")");
		languageNames.add(getString(R.string.french) + " (" + getString(R.string.frenchFrench) + ")");
		languageNames.add(getString(R.string.russian) + " (" + getString(R.string.russianRussian) + ")");
		languageNames.add(getString(R.string.chinese) + " (" + getString(R.string.chineseChinese) + ")");
		languageNames.add(getString(R.string.hindi) + " (" + getString(R.string.hindiHindi) + ")");
		languageNames.add(getString(R.string.german) + " (" + getString(R.string.germanGerman) + ")");

		languageNames.add(getString(R.string.japanese) + " (" + getString(R.string.japaneseJapanese) + ")");

		// The codes are in the same order as the names above, so a new language has to be appended
		// to both lists at the same position.
		languageCodes = new ArrayList<>();
		languageCodes.add("en");
		languageCodes.add("pt");
		languageCodes.add("es");
		languageCodes.add("fr");
		languageCodes.add("ru");
		languageCodes.add("zh");
		languageCodes.add("hi");
		languageCodes.add("de");
		languageCodes.add("ja");

		languageListView.setAdapter(languageAdapter);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// applyTheme runs before setContentView so the chosen style applies to the inflated
		// layout.
		applyTheme();
		ExpenseUtils.applySavedLocale(this);
		setContentView(R.layout.activity_language);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setTitle(getString(R.string.select_language));
		languageListView = (ListView) findViewById(R.id.listViewLanguage);

		// The defaults are the English string and "en" when nothing is saved, so a first visit
		// shows English checked.
		selectedLanguageName = ExpenseUtils.getStringPrefWithDefault(this, "pref_selected_language",
				getString(R.string.english));

		selectedLanguageCode = ExpenseUtils.getStringPrefWithDefault(this, "pref_selected_language_code", "en");

		loadLanguages();

		languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only the in-memory selection changes here; notifyDataSetChanged re-runs getView
				// for the visible rows, which moves the check mark to the tapped row.
				selectedLanguageName = languageNames.get(position);
				selectedLanguageCode = languageCodes.get(position);
				languageAdapter.notifyDataSetChanged();
			}

		});

		Button btnContinue = (Button) findViewById(R.id.btnContinue);
        int colorPrimary = androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary);
		// The button uses the saved app colour preference and falls back to colorPrimary.
		btnContinue.setBackgroundColor(ExpenseUtils.getIntPref(this,"pref_selected_app_color", colorPrimary));
		btnContinue.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// The Up arrow closes this screen without saving a changed selection.
		if (id == android.R.id.home) {

			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);

	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		if (id == R.id.btnContinue) {

			// Saving a non-empty code lets Activity_Navigation, which sends an empty code back to
			// this screen, move on to the main or login screen.
			ExpenseUtils.setStringPref(this, "pref_selected_language", selectedLanguageName);
			ExpenseUtils.setStringPref(this, "pref_selected_language_code", selectedLanguageCode);

			Intent i = new Intent(ActivityLanguage.this,
					Activity_Navigation.class);
			startActivity(i);

			// finishAffinity closes this activity and the ones below it in the task, so
			// Activity_Navigation is left as the start of a fresh stack.
			finishAffinity();
		}

	}

	/**
	 * Maps the saved colour index 0 to 23 onto the matching AppThemeForAll style; the default of 0
	 * gives AppThemeForAll. Any other value matches no branch and leaves the activity's current
	 * theme.
	 */
	private void applyTheme() {
		int colorSelectedIndex = ExpenseUtils.getIntPref(this, "pref_selected_app_color_number", 0);

		if (colorSelectedIndex == 0) {
			setTheme(R.style.AppThemeForAll);
		}

		if (colorSelectedIndex == 1) {
			setTheme(R.style.AppThemeForAll1);
		}

		if (colorSelectedIndex == 2) {
			setTheme(R.style.AppThemeForAll2);
		}

		if (colorSelectedIndex == 3) {
			setTheme(R.style.AppThemeForAll3);
		}

		if (colorSelectedIndex == 4) {
			setTheme(R.style.AppThemeForAll4);
		}

		if (colorSelectedIndex == 5) {
			setTheme(R.style.AppThemeForAll5);
		}

		if (colorSelectedIndex == 6) {
			setTheme(R.style.AppThemeForAll6);
		}

		if (colorSelectedIndex == 7) {
			setTheme(R.style.AppThemeForAll7);
		}

		if (colorSelectedIndex == 8) {
			setTheme(R.style.AppThemeForAll8);
		}

		if (colorSelectedIndex == 9) {
			setTheme(R.style.AppThemeForAll9);
		}

		if (colorSelectedIndex == 10) {
			setTheme(R.style.AppThemeForAll10);
		}

		if (colorSelectedIndex == 11) {
			setTheme(R.style.AppThemeForAll11);
		}

		if (colorSelectedIndex == 12) {
			setTheme(R.style.AppThemeForAll12);
		}

		if (colorSelectedIndex == 13) {
			setTheme(R.style.AppThemeForAll13);
		}

		if (colorSelectedIndex == 14) {
			setTheme(R.style.AppThemeForAll14);
		}

		if (colorSelectedIndex == 15) {
			setTheme(R.style.AppThemeForAll15);
		}

		if (colorSelectedIndex == 16) {
			setTheme(R.style.AppThemeForAll16);
		}

		if (colorSelectedIndex == 17) {
			setTheme(R.style.AppThemeForAll17);
		}

		if (colorSelectedIndex == 18) {
			setTheme(R.style.AppThemeForAll18);
		}

		if (colorSelectedIndex == 19) {
			setTheme(R.style.AppThemeForAll19);
		}

		if (colorSelectedIndex == 20) {
			setTheme(R.style.AppThemeForAll20);
		}

		if (colorSelectedIndex == 21) {
			setTheme(R.style.AppThemeForAll21);
		}

		if (colorSelectedIndex == 22) {
			setTheme(R.style.AppThemeForAll22);
		}

		if (colorSelectedIndex == 23) {
			setTheme(R.style.AppThemeForAll23);
		}
	}

}
