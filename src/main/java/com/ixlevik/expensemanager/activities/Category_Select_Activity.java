/*
 * Lets the user pick a category for one account and hands its name and id back to the activity
 * that opened this screen. onCreate reads ACCOUNT_ID, builds the list adapter and calls
 * loadCategories, which fills allCategories and displayedCategories from the database. Typing in
 * the search box rebuilds displayedCategories from allCategories, and tapping a row returns the
 * item at that position in displayedCategories. The floating button opens an add-category dialog
 * whose icon view opens a grid picker; the two dialogs share iconName and categoryIconView. A
 * banner ad is requested only when the network check passes and the pro purchase preference is
 * empty.
 */
package com.ixlevik.expensemanager.activities;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.model.CategoryItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class Category_Select_Activity extends AppCompatActivity implements DateFormats{

	/**
	 * Created in onCreate and used by loadCategories and the save handler; every category query
	 * and insert passes accountId.
	 */
	private DatabaseHelper myDbHelper;
	/**
	 * The list that categoryAdapter shows and that item clicks index into. The search filter and
	 * loadCategories both replace it, so a clicked position always refers to the list on
	 * screen.
	 */
	private ArrayList<CategoryItem> displayedCategories = new ArrayList<CategoryItem>();
	/**
	 * Full category list for the account, filled only by loadCategories. The search filter reads
	 * it but never changes it, so clearing the query brings back every category.
	 */
	private ArrayList<CategoryItem> allCategories = new ArrayList<CategoryItem>();
	private AdView adView;
	/**
	 * Built in onCreate before loadCategories runs. Its getCount and getView read the
	 * displayedCategories field on each call, so the list is refreshed by replacing that field and
	 * setting this adapter on the ListView again.
	 */
	BaseAdapter categoryAdapter;
	private ListView listView;

	/**
	 * Icon resource names shown by the picker grid. loadIcons rebuilds it before each picker
	 * opens, and a grid position indexes straight into it.
	 */
	private ArrayList<String> catIcon = new ArrayList<String>();
	/**
	 * Null until the first add dialog opens. showIconPicker dereferences it, so the picker is only
	 * opened from the add dialog's icon view.
	 */
	private ImageView categoryIconView;
	/**
	 * Resource name of the icon chosen in the picker. showAddCategoryDialog resets it to empty,
	 * and the save handler refuses to save while it is empty.
	 */
	private String iconName = "";

	/**
	 * Grid adapter for the icon picker; each cell shows the catIcon entry at its position, tinted
	 * white over that icon's category color. getItem and getItemId return null and 0 because the
	 * click handler reads catIcon by position directly.
	 */
	BaseAdapter iconAdapter = new BaseAdapter() {

		@Override
		public int getCount() {

			return catIcon.size();
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = LayoutInflater.from(Category_Select_Activity.this).inflate(
					R.layout.dialog_activity_category_manage_category_icon_list_items,
					parent, false);

			ImageView imageView = (ImageView) vi
					.findViewById(R.id.imageViewCatIcon);

			imageView.setColorFilter(ContextCompat.getColor(Category_Select_Activity.this,
                    R.color.colorWhite));
			// ExpenseUtils.getCategoryColor has to return a string that Color.parseColor accepts,
			// or parseColor throws IllegalArgumentException.
			imageView.setBackgroundColor(Color.parseColor(ExpenseUtils
					.getCategoryColor(catIcon.get(position))));
			imageView.setImageResource(ExpenseUtils.getDrawableId(Category_Select_Activity.this, catIcon
					.get(position)));

			return vi;

		}

	};

	/**
	 * Requests a banner into the layout's adView and makes it visible only once onAdLoaded fires.
	 * It also sets the adView field, which the lifecycle methods check for null, so they only
	 * touch the ad after this has run.
	 */
	private void loadAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Builds and shows a new add-category dialog tinted with the saved app color. Save needs a
	 * non-empty name and a chosen icon. It then inserts the category for accountId unless
	 * categoryExists reports that name, reloads the list and closes the dialog. Any failed check
	 * shows a toast and leaves the dialog open, so the user can correct the input.
	 */
	private void showAddCategoryDialog() {

        // Clears any icon picked in an earlier dialog, so a new category cannot reuse it without
        // the user choosing again.
        iconName = "";
        final Dialog newCategoryDialog = new Dialog(Category_Select_Activity.this);
        newCategoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        newCategoryDialog.setContentView(R.layout.dialog_add_category);

        Window window = newCategoryDialog.getWindow();
        // MATCH_PARENT stretches the dialog across the screen width instead of the window's
        // default size.
        if (window!=null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Saved app color, with colorPrimary passed as the default. It tints the title bar and
        // both buttons.
        int myColor = ExpenseUtils.getIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this,
                R.color.colorPrimary));

        TextView textViewTitle = (TextView) newCategoryDialog.findViewById(R.id.textViewTitle);

        textViewTitle.setBackgroundColor(myColor);

        TextView textViewCancel = (TextView) newCategoryDialog.findViewById(R.id.textViewCancel);
        TextView textViewSave = (TextView) newCategoryDialog.findViewById(R.id.textViewSave);

        textViewCancel.setTextColor(myColor);
        textViewSave.setTextColor(myColor);

        final EditText editTextCategoryName = newCategoryDialog.findViewById(R.id.editTextCatName);

        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newCategoryDialog.dismiss();

            }

        });

        textViewSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is checked first and then the icon. The database is only touched when
                // both checks pass.
                if (editTextCategoryName.getText().toString().equals("")) {
                    Toast.makeText(
                            Category_Select_Activity.this,
                            Category_Select_Activity.this.getString(R.string.toast_cat_name),
                            Toast.LENGTH_LONG).show();
                } else if (iconName.equals("")) {
                    Toast.makeText(
                            Category_Select_Activity.this,
                            Category_Select_Activity.this.getString(R.string.toast_cat_icon),
                            Toast.LENGTH_LONG).show();
                } else {

                    // categoryExists is asked about the same text and account that insertCategory
                    // would use. A name already stored for this account therefore produces the
                    // exists toast instead of a second row.
                    if (!myDbHelper
                            .categoryExists(
                                    editTextCategoryName
                                            .getText()
                                            .toString(),
                                    accountId)) {
                        myDbHelper
                                .insertCategory(
                                        editTextCategoryName
                                                .getText()
                                                .toString(),
                                        iconName,
                                        "0", accountId);

                        // Reloads from the database so that both allCategories and
                        // displayedCategories include the new row. The search box's filter is not
                        // applied again here.
                        loadCategories();
                        newCategoryDialog.dismiss();
                    } else {

                        Toast.makeText(
                                Category_Select_Activity.this,
                                Category_Select_Activity.this
                                        .getString(R.string.toast_cat_exists),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        ImageView imageViewIcon = (ImageView) newCategoryDialog.findViewById(R.id.imageViewCategoryIcon);


        // The picker writes its choice into this dialog's icon view through the categoryIconView
        // field. Each new dialog replaces that reference.
        categoryIconView = imageViewIcon;

        imageViewIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showIconPicker();
            }
        });

        newCategoryDialog.show();
    }
	
	/**
	 * Replaces catIcon with a new list of 57 drawable names in a fixed order. That order is the
	 * order of cells in the picker grid.
	 */
	private void loadIcons() {
		catIcon = new ArrayList<String>();
		catIcon.add("icn_category_baseball");
		catIcon.add("icn_category_basketball");
		catIcon.add("icn_category_bed");
		catIcon.add("icn_category_beer");
		catIcon.add("icn_category_bicycle");
		catIcon.add("icn_category_book");
		catIcon.add("icn_category_bus");
		catIcon.add("icn_category_cake1");
		catIcon.add("icn_category_cake2");
		catIcon.add("icn_category_call_center");
		catIcon.add("icn_category_car");
		catIcon.add("icn_category_cloths");
		catIcon.add("icn_category_cricket");
		catIcon.add("icn_category_dress");
		catIcon.add("icn_category_drinks");
		catIcon.add("icn_category_dumbell");
		catIcon.add("icn_category_education");
		catIcon.add("icn_category_factory");
		catIcon.add("icn_category_flight");
		catIcon.add("icn_category_food");
		catIcon.add("icn_category_football");
		catIcon.add("icn_category_fuel");
		catIcon.add("icn_category_fun");
		catIcon.add("icn_category_gift");
		catIcon.add("icn_category_glass");
		catIcon.add("icn_category_health");
		catIcon.add("icn_category_home");
		catIcon.add("icn_category_hotel");
		catIcon.add("icn_category_label");
		catIcon.add("icn_category_merchandise");
		catIcon.add("icn_category_personal");
		catIcon.add("icn_category_pets");
		catIcon.add("icn_category_pizza");
		catIcon.add("icn_category_plumber");
		catIcon.add("icn_category_question");
		catIcon.add("icn_category_restaurent");
		catIcon.add("icn_category_restaurent2");
		catIcon.add("icn_category_bank");
		catIcon.add("icn_category_road");
		catIcon.add("icn_category_rugby");
		catIcon.add("icn_category_sandle");
		catIcon.add("icn_category_school");
		catIcon.add("icn_category_computer");
		catIcon.add("icn_category_scooter");
		catIcon.add("icn_category_shoes");
		catIcon.add("icn_category_taxi");
		catIcon.add("icn_category_telephone");
		catIcon.add("icn_category_tickets");
		catIcon.add("icn_category_tip");
		catIcon.add("icn_category_train");
		catIcon.add("icn_category_transport");
		catIcon.add("icn_category_tshirt");
		catIcon.add("icn_category_boat");
		catIcon.add("icn_category_headphone");
		catIcon.add("icn_category_mechanic");
		catIcon.add("icn_category_mechanic_tools");
		catIcon.add("icn_category_laptop");
	}

	/**
	 * Shows a grid of the catIcon entries. A tap stores the name in iconName, paints that icon and
	 * its category color onto categoryIconView in the add dialog, and closes only the picker,
	 * leaving the add dialog open for Save.
	 */
	private void showIconPicker() {
		final Dialog dialogIconPicker = new Dialog(
				Category_Select_Activity.this);

		dialogIconPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogIconPicker
				.setContentView(R.layout.dialog_activity_category_manage_category_icon);
		if (dialogIconPicker.getWindow() != null) {
			dialogIconPicker.getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int myColor = ExpenseUtils.getIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this,
                R.color.colorPrimary));
		TextView textViewTitle = (TextView) dialogIconPicker
				.findViewById(R.id.textViewTitle);
		textViewTitle.setBackgroundColor(myColor);
		GridView gridView = (GridView) dialogIconPicker
				.findViewById(R.id.gridView1);

		// Has to run before setAdapter. iconAdapter reads the catIcon field, and loadIcons
		// replaces that field with a new list.
		loadIcons();
		gridView.setAdapter(iconAdapter);

		gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// position indexes catIcon because the grid is backed by iconAdapter over that
				// same list.
				iconName = catIcon.get(position);
				categoryIconView.setColorFilter(ContextCompat.getColor(Category_Select_Activity.this,
                        R.color.colorWhite));
				categoryIconView.setImageResource(ExpenseUtils.getDrawableId(
						Category_Select_Activity.this, iconName));
				categoryIconView.setBackgroundColor(Color.parseColor(ExpenseUtils
						.getCategoryColor(iconName)));
				dialogIconPicker.dismiss();

			}
		});

		dialogIconPicker.show();

	}

	/**
	 * Queries the account's categories and builds a separate CategoryItem for each row in both
	 * allCategories and displayedCategories. It then attaches categoryAdapter so the list draws
	 * the new data. A null cursor or an empty result leaves both lists empty. The cursor is closed
	 * after reading.
	 */
	private void loadCategories() {
		displayedCategories = new ArrayList<CategoryItem>();
		allCategories = new ArrayList<CategoryItem>();
		Cursor cursor = myDbHelper.getCategoriesByAccount(accountId);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String cat_id = cursor
							.getString(cursor
									.getColumnIndex("Category_Id"));
					String catName = cursor
							.getString(cursor
									.getColumnIndex("Category_Name"));
					String icon_name = cursor
							.getString(cursor
									.getColumnIndex("Category_Icon_Name"));
					int count = Integer
							.parseInt(cursor
									.getString(cursor
											.getColumnIndex("Category_Count")));
					displayedCategories.add(new CategoryItem(icon_name, catName,
							cat_id));
					allCategories.add(new CategoryItem(icon_name, catName,
							cat_id));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		listView.setAdapter(categoryAdapter);
	}

	/**
	 * Picks one of 24 styles by the saved pref_selected_app_color_number, with 0 passed as the
	 * default. Each branch calls setTheme with the array entry at that index, so 5 selects
	 * AppThemeForAll5. A stored value outside 0 to 23 matches no branch, and setTheme is not
	 * called.
	 */
	private void applyTheme() {

		final int THEME_RES_IDS[] = { R.style.AppThemeForAll,
				R.style.AppThemeForAll1, R.style.AppThemeForAll2,
				R.style.AppThemeForAll3, R.style.AppThemeForAll4,
				R.style.AppThemeForAll5, R.style.AppThemeForAll6,
				R.style.AppThemeForAll7, R.style.AppThemeForAll8,
				R.style.AppThemeForAll9, R.style.AppThemeForAll10,
				R.style.AppThemeForAll11, R.style.AppThemeForAll12,
				R.style.AppThemeForAll13, R.style.AppThemeForAll14,
				R.style.AppThemeForAll15, R.style.AppThemeForAll16,
				R.style.AppThemeForAll17, R.style.AppThemeForAll18,
				R.style.AppThemeForAll19, R.style.AppThemeForAll20,
				R.style.AppThemeForAll21, R.style.AppThemeForAll22,
				R.style.AppThemeForAll23 };
        int themeNum = ExpenseUtils.getIntPref(this, "pref_selected_app_color_number", 0);

		if (themeNum == 0)
		{
			setTheme(THEME_RES_IDS[themeNum]);
		}

		if (themeNum == 1)
		{
			setTheme(THEME_RES_IDS[themeNum]);
		}

		if (themeNum == 2)
		{
			setTheme(THEME_RES_IDS[themeNum]);
		}

		if (themeNum == 3)
		{
			setTheme(THEME_RES_IDS[themeNum]);
		}

		if (themeNum == 4) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 5) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 6) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 7) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 8) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 9) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 10) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 11) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 12) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 13) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 14) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 15) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 16) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 17) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 18) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 19) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 20) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 21) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 22) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum == 23) {
			setTheme(THEME_RES_IDS[themeNum]);
		}

	}

	/**
	 * Account whose categories are listed and created. onCreate sets it from the ACCOUNT_ID extra;
	 * it stays empty when the intent carries no extras.
	 */
	private String accountId = "";

	/**
	 * Order matters here. The theme is set after super.onCreate but before setContentView, because
	 * Android applies a theme only to views inflated after setTheme. accountId is read before
	 * loadCategories queries with it, and categoryAdapter is built before loadCategories attaches
	 * it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		applyTheme();
		ExpenseUtils.applySavedLocale(this);

		setContentView(R.layout.activity_category_select);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setTitle(getString(R.string.select_category));

		myDbHelper = new DatabaseHelper(this);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {

			accountId = bundle.getString("ACCOUNT_ID");
		}

		listView = (ListView) findViewById(R.id.listView1);

		// pos indexes displayedCategories, which is the filtered list the adapter is showing. The
		// chosen name and id go back as CAT_NAME and CAT_ID with RESULT_OK, and the activity
		// closes.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				Intent i = new Intent();
				i.putExtra("CAT_NAME", displayedCategories.get(pos).getName());
				i.putExtra("CAT_ID", displayedCategories.get(pos).getId());
				setResult(RESULT_OK, i);
				finish();
			}
		});

		FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.addNewCategory);

		floatingActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showAddCategoryDialog();

			}
		});

		final EditText editTextSearch = (EditText) findViewById(R.id.editTextSearch);

		// Filters on every keystroke with a case-insensitive substring match on the name. An empty
		// query matches every item in allCategories.
		editTextSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// A new list is built rather than clearing the old one, so allCategories is never
				// touched. For example, typing "ba" keeps names such as "Bank" and "Baseball" and
				// drops the rest.
				displayedCategories = new ArrayList<>();

				String text = s.toString();

				for (CategoryItem categoryItem : allCategories) {
					if (categoryItem.getName().toLowerCase()
							.contains(text.toLowerCase())) {
						displayedCategories.add(categoryItem);
					}
				}
				// Setting the adapter again makes the list redraw from the new displayedCategories.
				listView.setAdapter(categoryAdapter);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The list adapter must be created before loadCategories, which attaches it to the
		// ListView.
		categoryAdapter = new BaseAdapter() {

			@Override
			public int getCount() {

				return displayedCategories.size();
			}

			@Override
			public Object getItem(int position) {

				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View vi = LayoutInflater.from(Category_Select_Activity.this).inflate(
						R.layout.activity_category_select_list_items, parent,
						false);

				ImageView imageView = (ImageView) vi
						.findViewById(R.id.imageViewCatIcon);
				imageView.setColorFilter(ContextCompat.getColor(Category_Select_Activity.this,
                        R.color.colorWhite));
				TextView textView = (TextView) vi
						.findViewById(R.id.textViewCatName);

				textView.setText(displayedCategories.get(position).getName());
				imageView
						.setImageResource(ExpenseUtils
								.getDrawableId(Category_Select_Activity.this,
										displayedCategories.get(position)
												.getIcon()));

				// The circle's color is looked up from the category's icon name, not from its
				// category name.
				CircleImageView circleImageView = (CircleImageView) vi
						.findViewById(R.id.imageViewCircle);
				circleImageView
						.setCircleBackgroundColor(Color.parseColor(ExpenseUtils
								.getCategoryColor(displayedCategories.get(position)
										.getIcon())));
				return vi;
			}
		};
		loadCategories();

		// The banner is requested only when the network check passes and pref_pro_app_purchased
		// reads back as an empty string. Otherwise adView stays null, and the lifecycle overrides
		// below skip it.
		boolean isNetworkConnectionWorking = ExpenseUtils
				.isNetworkAvailable(this);

		if (isNetworkConnectionWorking) {

			String proAppPurchased = ExpenseUtils.getStringPref(this,
					"pref_pro_app_purchased");

			if (proAppPurchased.equals("")) {
				loadAd();
			}
		}
	}

	/**
	 * Releases the ad view before the activity is torn down; adView is null when no ad was
	 * requested.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Up finishes the activity without calling setResult, so the caller gets RESULT_CANCELED and
	 * no category.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Pauses the ad view with the activity, and onResume resumes it; both skip it when no ad was
	 * requested.
	 */
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

}
