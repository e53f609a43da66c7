/*
 * Lets the user list, search, add, rename, re-icon and delete the categories of the account whose
 * id is stored in preferences. Rows are read through DatabaseHelper into two lists: a full set and
 * a filtered set that the search box rebuilds from the full one on every keystroke. The add and
 * edit dialogs share the selectedIconName and categoryIconView fields with the icon picker, which
 * writes the chosen icon back into whichever dialog opened it. Each successful save or delete
 * reloads both lists from the database. A banner ad is loaded only after a network and preference
 * check, and the lifecycle callbacks pause, resume and destroy it when it exists.
 */
package com.ixlevik.expensemanager.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.view.WindowManager;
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
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

//category activity for categories management (like add, update, delete)
public class Category_Manage_Activity extends AppCompatActivity implements DateFormats{
    /**
     * Created in onCreate before any list or dialog callback can run; every category read and
     * write goes through it.
     */
    private DatabaseHelper dbHelper;
    /**
     * Backs categoryAdapter and both list click handlers, so a list position indexes into this
     * list. It is replaced wholesale, never mutated, by loadCategories and the search watcher.
     */
    private ArrayList<CategoryItem> displayedCategories = new ArrayList<>();
    /**
     * Unfiltered rows from the last loadCategories; the search watcher filters from it and never
     * changes it.
     */
    private ArrayList<CategoryItem> allCategories = new ArrayList<>();
    /**
     * Read from the "pref_acc_id" preference in onCreate; it scopes the category query, the
     * duplicate-name checks and new inserts to one account.
     */
    private String accountId = "";
    /**
     * Refilled by populateIconNames each time the picker opens; grid positions map directly into
     * it.
     */
    private ArrayList<String> iconNames = new ArrayList<>();
    /**
     * Points at the icon view of whichever add or edit dialog was opened last. The picker paints
     * into this view, so the picker only works when one of those dialogs has set it.
     */
    private ImageView categoryIconView;
    /**
     * Shared state: the add dialog resets it to "", the edit dialog preloads the existing icon,
     * and the picker overwrites it. Both save handlers refuse an empty value.
     */
    private String selectedIconName = "";
    private ListView categoryListView;
    /**
     * Stays null unless loadAdBanner runs, which is why each lifecycle method checks it.
     */
    private AdView adView;


    // function to load ad
    private void loadAdBanner(){
        AdRequest adRequest= new AdRequest.Builder().build();
        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(adRequest);
        // Until onAdLoaded fires, the view keeps whatever visibility the layout gives it; the
        // listener reveals it only once an ad has arrived.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }


    //function to add category
    private void showAddCategoryDialog()
    {
        // Reset so an icon picked in an earlier dialog does not carry over; the user must pick an
        // icon here before save passes its check.
        selectedIconName = "";
        final Dialog dialog = new Dialog(Category_Manage_Activity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_category);
        Window window = dialog.getWindow();
        if(window != null)
        {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // Falls back to colorPrimary when no colour preference is stored. The colour tints the
        // title bar and both buttons to match the chosen theme.
        int selectedAppColor =  ExpenseUtils.getIntPref(Category_Manage_Activity.this, "pref_selected_app_color", ContextCompat.getColor(Category_Manage_Activity.this, R.color.colorPrimary));
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(selectedAppColor);

        TextView textViewCancel = (TextView) dialog.findViewById(R.id.textViewCancel);
        TextView textViewSave = (TextView) dialog.findViewById(R.id.textViewSave);
        textViewCancel.setTextColor(selectedAppColor);
        textViewSave.setTextColor(selectedAppColor);

        final EditText categoryNameEdit = (EditText) dialog.findViewById(R.id.editTextCatName);

        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        textViewSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order (empty name, then missing icon, then duplicate name), so one
                // tap shows at most one toast.
                if(categoryNameEdit.getText().toString().equals(""))
                {
                    Toast.makeText(Category_Manage_Activity.this, getString(R.string.toast_cat_name), Toast.LENGTH_LONG).show();
                }
                else if(selectedIconName.equals(""))
                {
                    Toast.makeText(Category_Manage_Activity.this, getString(R.string.toast_cat_icon), Toast.LENGTH_LONG).show();
                }
                else
                {
                    // On a duplicate name the dialog stays open so the user can change it;
                    // otherwise the row is inserted, the list is reloaded from the database, and
                    // only then is the dialog closed.
                    if(!dbHelper.categoryExists(categoryNameEdit.getText().toString(), accountId))
                    {
                        dbHelper.insertCategory(categoryNameEdit.getText().toString(), selectedIconName, "0", accountId);
                        loadCategories();
                        dialog.dismiss();
                    }
                    else
                    {
                        Toast.makeText(Category_Manage_Activity.this, getString(R.string.toast_cat_exists), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Assigning the shared field lets the icon picker paint its choice into this dialog's
        // view.
        categoryIconView = (ImageView) dialog.findViewById(R.id.imageViewCategoryIcon);
        categoryIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIconPickerDialog();
            }
        });

        dialog.show();
    }

    //function to edit category
    private void showEditCategoryDialog(final CategoryItem category)
    {
        selectedIconName = "";
        final Dialog dialog = new Dialog(Category_Manage_Activity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_category);

        Window window = dialog.getWindow();
        if(window != null)
        {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        // Reuses the add layout; only the title text and the prefilled values differ.
        textViewTitle.setText(getString(R.string.label_dialog_title2));
        int selectedAppColor =  ExpenseUtils.getIntPref(Category_Manage_Activity.this, "pref_selected_app_color", ContextCompat.getColor(Category_Manage_Activity.this, R.color.colorPrimary));
        textViewTitle.setBackgroundColor(selectedAppColor);

        TextView textViewCancel = (TextView) dialog.findViewById(R.id.textViewCancel);
        TextView textViewSave = (TextView) dialog.findViewById(R.id.textViewSave);
        textViewCancel.setTextColor(selectedAppColor);
        textViewSave.setTextColor(selectedAppColor);

        final EditText categoryNameEdit = (EditText) dialog.findViewById(R.id.editTextCatName);

        categoryNameEdit.setText(category.getName());
        // Moves the cursor to the end of the prefilled name so typing appends rather than inserts
        // at the start.
        categoryNameEdit.setSelection(categoryNameEdit.getText().toString().length());

        // Preloads the current icon so saving without opening the picker keeps it and passes the
        // empty-icon check.
        selectedIconName = category.getIcon();

        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        textViewSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(categoryNameEdit.getText().toString().equals(""))
                {
                    Toast.makeText(Category_Manage_Activity.this, getString(R.string.toast_cat_name), Toast.LENGTH_LONG).show();
                }
                else if(selectedIconName.equals(""))
                {
                    Toast.makeText(Category_Manage_Activity.this, getString(R.string.toast_cat_icon), Toast.LENGTH_LONG).show();
                }
                else
                {
                    // When the name is unchanged, the existence check is skipped because it would
                    // otherwise match the category itself. Example: changing only the icon of
                    // "Food" makes the first test true, so it updates. Renaming "Food" to "Bills"
                    // while "Bills" exists makes both tests false, so a toast shows and the dialog
                    // stays open.
                    if(category.getName().equals(categoryNameEdit.getText().toString()) || !dbHelper.categoryExists(categoryNameEdit.getText().toString(), accountId))
                    {
                        // The row is updated by its id, so only its name and icon change.
                        dbHelper.updateCategory(categoryNameEdit.getText().toString(), selectedIconName, category.getId());
                        loadCategories();
                        dialog.dismiss();
                    }
                    else
                    {
                        Toast.makeText(Category_Manage_Activity.this, getString(R.string.toast_cat_exists), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        categoryIconView = (ImageView) dialog.findViewById(R.id.imageViewCategoryIcon);

        // Shows the current icon tinted white over the colour derived from its icon name, matching
        // how the picker repaints this view after a choice.
        categoryIconView.setColorFilter(ContextCompat.getColor(Category_Manage_Activity.this, R.color.colorWhite));
        categoryIconView.setBackgroundColor(Color.parseColor(ExpenseUtils.getCategoryColor(category.getIcon())));

        categoryIconView.setImageResource(ExpenseUtils.getDrawableId(Category_Manage_Activity.this, category.getIcon()));

        categoryIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIconPickerDialog();
            }
        });

        dialog.show();
    }


    //function to populate all the icons in icon picker dialog
    private void populateIconNames()
    {
        // A new list on each call, so reopening the picker does not append duplicates. The order
        // of these 57 names is the grid order.
        iconNames = new ArrayList<String>();

        iconNames.add("icn_category_baseball");
        iconNames.add("icn_category_basketball");
        iconNames.add("icn_category_bed");
        iconNames.add("icn_category_beer");
        iconNames.add("icn_category_bicycle");
        iconNames.add("icn_category_book");
        iconNames.add("icn_category_bus");
        iconNames.add("icn_category_cake1");
        iconNames.add("icn_category_cake2");
        iconNames.add("icn_category_call_center");
        iconNames.add("icn_category_car");
        iconNames.add("icn_category_cloths");
        iconNames.add("icn_category_cricket");
        iconNames.add("icn_category_dress");
        iconNames.add("icn_category_drinks");
        iconNames.add("icn_category_dumbell");
        iconNames.add("icn_category_education");
        iconNames.add("icn_category_factory");
        iconNames.add("icn_category_flight");
        iconNames.add("icn_category_food");
        iconNames.add("icn_category_football");
        iconNames.add("icn_category_fuel");
        iconNames.add("icn_category_fun");
        iconNames.add("icn_category_gift");
        iconNames.add("icn_category_glass");
        iconNames.add("icn_category_health");
        iconNames.add("icn_category_home");
        iconNames.add("icn_category_hotel");
        iconNames.add("icn_category_label");
        iconNames.add("icn_category_merchandise");
        iconNames.add("icn_category_personal");
        iconNames.add("icn_category_pets");
        iconNames.add("icn_category_pizza");
        iconNames.add("icn_category_plumber");
        iconNames.add("icn_category_question");
        iconNames.add("icn_category_restaurent");
        iconNames.add("icn_category_restaurent2");
        iconNames.add("icn_category_bank");
        iconNames.add("icn_category_road");
        iconNames.add("icn_category_rugby");
        iconNames.add("icn_category_sandle");
        iconNames.add("icn_category_school");
        iconNames.add("icn_category_computer");
        iconNames.add("icn_category_scooter");
        iconNames.add("icn_category_shoes");
        iconNames.add("icn_category_taxi");
        iconNames.add("icn_category_telephone");
        iconNames.add("icn_category_tickets");
        iconNames.add("icn_category_tip");
        iconNames.add("icn_category_train");
        iconNames.add("icn_category_transport");
        iconNames.add("icn_category_tshirt");
        iconNames.add("icn_category_boat");
        iconNames.add("icn_category_headphone");
        iconNames.add("icn_category_mechanic");
        iconNames.add("icn_category_mechanic_tools");
        iconNames.add("icn_category_laptop");
    }

    //adapter for showing icons in dialog (function as an grid view adapter)
    BaseAdapter iconAdapter = new BaseAdapter() {

        // Inflates a fresh cell for every position without reusing convertView. It paints the icon
        // white over the colour string ExpenseUtils derives from the icon name; Color.parseColor
        // throws IllegalArgumentException if that string is not a colour it can parse.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(Category_Manage_Activity.this);
            convertView = inflater.inflate(R.layout.dialog_activity_category_manage_category_icon_list_items, parent, false);

            ImageView imageViewCatIcon = (ImageView) convertView.findViewById(R.id.imageViewCatIcon);
            imageViewCatIcon.setColorFilter(ContextCompat.getColor(Category_Manage_Activity.this, R.color.colorWhite));
            imageViewCatIcon.setBackgroundColor(Color.parseColor(ExpenseUtils.getCategoryColor(iconNames.get(position))));

            imageViewCatIcon.setImageResource(ExpenseUtils.getDrawableId(Category_Manage_Activity.this, iconNames.get(position)));

            return convertView;
        }

        // getItemId returns 0 and getItem returns null, so the picker's click handler indexes
        // iconNames by position instead of asking the adapter.
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            // Reads the current iconNames field, which showIconPickerDialog fills before attaching
            // this adapter to the grid.
            return iconNames.size();
        }
    };


    //adapter for showing category information on screen
    BaseAdapter categoryAdapter = new BaseAdapter() {

        // Builds each category row from displayedCategories: the name, plus the icon over a circle
        // coloured from the icon name, so two categories with the same icon share a colour.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(Category_Manage_Activity.this);
            convertView = inflater.inflate(R.layout.activity_category_select_list_items, parent, false);

            ImageView imageViewCatIcon = (ImageView) convertView.findViewById(R.id.imageViewCatIcon);
            imageViewCatIcon.setColorFilter(ContextCompat.getColor(Category_Manage_Activity.this, R.color.colorWhite));

            TextView textViewCatName = (TextView) convertView.findViewById(R.id.textViewCatName);
            textViewCatName.setText(displayedCategories.get(position).getName());

            imageViewCatIcon.setImageResource(ExpenseUtils.getDrawableId(Category_Manage_Activity.this, displayedCategories.get(position).getIcon()));
            CircleImageView imageViewCircle = (CircleImageView) convertView.findViewById(R.id.imageViewCircle);
            imageViewCircle.setCircleBackgroundColor(Color.parseColor(ExpenseUtils.getCategoryColor(displayedCategories.get(position).getIcon())));

            return convertView;
        }

        // As with the icon adapter, the list click handlers index displayedCategories by position
        // rather than relying on these values.
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            // Tracks whichever list object displayedCategories currently holds. That field is
            // swapped rather than edited, and the adapter is set again after each swap to redraw.
            return displayedCategories.size();
        }
    };


    //dialog to pick icon for category
    private void showIconPickerDialog()
    {
        // Opens on top of the add or edit dialog, which stays open underneath.
        Dialog dialog = new Dialog(Category_Manage_Activity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_activity_category_manage_category_icon);

        Window window = dialog.getWindow();
        if(window != null)
        {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        int selectedAppColor =  ExpenseUtils.getIntPref(Category_Manage_Activity.this, "pref_selected_app_color", ContextCompat.getColor(Category_Manage_Activity.this, R.color.colorPrimary));
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(selectedAppColor);

        GridView gv = (GridView) dialog.findViewById(R.id.gridView1);
        // Must run before setAdapter so getCount and getView see the full icon list.
        populateIconNames();
        gv.setAdapter(iconAdapter);

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("rawtypes")
            @Override
            public void onItemClick(AdapterView parent, final View v, final int position, long id) {
                // The grid's adapter is backed by iconNames, so the clicked position indexes it
                // directly. The value lands in the shared field that the underlying dialog's save
                // handler checks.
                selectedIconName = iconNames.get(position);

                // Repaints the underlying dialog's icon through the shared categoryIconView, then
                // closes only the picker.
                categoryIconView.setColorFilter(ContextCompat.getColor(Category_Manage_Activity.this, R.color.colorWhite));
                categoryIconView.setImageResource(ExpenseUtils.getDrawableId(Category_Manage_Activity.this, selectedIconName));
                categoryIconView.setBackgroundColor(Color.parseColor(ExpenseUtils.getCategoryColor(selectedIconName)));
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    //function to load categories
    private void loadCategories()
    {
        // New list objects on every call, so any reference to the old lists held elsewhere no
        // longer reflects the list.
        displayedCategories = new ArrayList<>();
        allCategories = new ArrayList<>();

        Cursor cursor= dbHelper.getCategoriesByAccount(accountId);
        // A null cursor leaves both lists empty, and the list shows no rows.
        if (cursor != null) {

            // moveToFirst returns false for an empty result, which skips the loop.
            if (cursor.moveToFirst()) {
                do {
                    String categoryID = cursor.getString(cursor.getColumnIndex("Category_Id"));
                    String categoryName = cursor.getString(cursor.getColumnIndex("Category_Name"));
                    String categoryIconName = cursor.getString(cursor.getColumnIndex("Category_Icon_Name"));
                    // Integer.parseInt throws NumberFormatException if this column holds null or
                    // non-numeric text, which would stop the load.
                    int categoryCount = Integer.parseInt(cursor.getString(cursor
                            .getColumnIndex("Category_Count")));

                    // Two separate CategoryItem objects are built per row: displayedCategories is the
                    // filtered view shown in the list, while allCategories stays the full set that
                    // the search box filters from.
                    displayedCategories.add(new CategoryItem(categoryIconName, categoryName, (categoryID)));
                    allCategories.add(new CategoryItem(categoryIconName, categoryName, (categoryID)));
                } while (cursor.moveToNext());
            }
            // Closed once every row has been copied into the two lists, so nothing reads the
            // cursor afterwards.
            cursor.close();
        }

        // Setting the adapter again makes the list redraw from the newly assigned
        // displayedCategories.
        categoryListView.setAdapter(categoryAdapter);
    }


    //Set app theme according to selection made by user
    private void applyThemeFromPrefs() {
        // Defaults to 0, which gives AppThemeForAll, when nothing is stored. Values outside 0–23
        // match no branch and leave the activity's declared theme. This must run before
        // setContentView so the inflated views pick up the theme.
        int selectedAppColorNumber = ExpenseUtils.getIntPref(Category_Manage_Activity.this, "pref_selected_app_color_number", 0 );

        if (selectedAppColorNumber == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (selectedAppColorNumber == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (selectedAppColorNumber == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (selectedAppColorNumber == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (selectedAppColorNumber == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (selectedAppColorNumber == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (selectedAppColorNumber == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (selectedAppColorNumber == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (selectedAppColorNumber == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (selectedAppColorNumber == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (selectedAppColorNumber == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (selectedAppColorNumber == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (selectedAppColorNumber == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (selectedAppColorNumber == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (selectedAppColorNumber == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (selectedAppColorNumber == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (selectedAppColorNumber == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (selectedAppColorNumber == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (selectedAppColorNumber == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (selectedAppColorNumber == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (selectedAppColorNumber == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (selectedAppColorNumber == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (selectedAppColorNumber == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (selectedAppColorNumber == 23) {
            setTheme(R.style.AppThemeForAll23);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // calling function to set app theme according to pref
        applyThemeFromPrefs();

        // Runs before setContentView and before the getString calls that follow, so later
        // resources are resolved after the saved locale is applied.
        ExpenseUtils.applySavedLocale(Category_Manage_Activity.this);

        setContentView(R.layout.activity_category_select);

        //adding back arrow to activity toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.manage_category));

        // The helper and accountId must both be ready before loadCategories runs at the end of
        // onCreate.
        dbHelper = new DatabaseHelper(Category_Manage_Activity.this);

        accountId = ExpenseUtils.getStringPref(Category_Manage_Activity.this, "pref_acc_id");

        categoryListView = (ListView) findViewById(R.id.listView1);

        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes displayedCategories, the same list the adapter drew, so the
                // item tapped opens even while a search filter is active.
                showEditCategoryDialog(displayedCategories.get(position));
            }
        });

        categoryListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long rowId) {

                // Captured as final so the delete button acts on the long-pressed category even if
                // the displayed list changes before confirmation.
                final String id = displayedCategories.get(pos).getId();

                // The transaction count only chooses the message. With 3 matching transactions the
                // text becomes "3" followed by the second string; with none, the plain question is
                // used.
                Cursor cursor = dbHelper.getTransactionsByCategory(id);

                String messageText = getString(R.string.are_you_sure_you_wait_to_delete_this_category);
                if(cursor.getCount() > 0)
                {
                    messageText = cursor.getCount() + getString(R.string.are_you_sure_you_wait_to_delete_this_category_2);
                }
                cursor.close();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        Category_Manage_Activity.this);
                alertDialogBuilder.setMessage(messageText);
                alertDialogBuilder.setPositiveButton(getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {

                                // Removes the category's transactions and recurring entries first,
                                // then the category row itself, and then reloads the list.
                                dbHelper.deleteTransactionsByCategory(id);
                                dbHelper.deleteRecurrentsByCategory(id);
                                dbHelper.deleteCategory(id);
                                loadCategories();
                                dialog.cancel();
                            }
                        });

                alertDialogBuilder.setNegativeButton(getString(R.string.label_dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
                // Returning true consumes the long press, so the plain click handler does not also
                // open the edit dialog.
                return true;
            }
        });

        FloatingActionButton addNewCategory = (FloatingActionButton) findViewById(R.id.addNewCategory);

        addNewCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddCategoryDialog();
            }
        });


        EditText editTextSearch = (EditText) findViewById(R.id.editTextSearch);
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds the filtered list from allCategories on each keystroke as a
                // case-insensitive substring match. For example, "foo" matches "Food" because
                // "food".indexOf("foo") is 0. Empty text matches every category because
                // indexOf("") returns 0.
                displayedCategories = new ArrayList<>();
                String searchString = s.toString();

                for(CategoryItem cat: allCategories)
                {
                    if(cat.getName().toLowerCase().indexOf(searchString.toLowerCase()) > -1)
                    {
                        displayedCategories.add(cat);
                    }
                }
                // Re-setting the adapter redraws the list from the new filtered list.
                categoryListView.setAdapter(categoryAdapter);
            }
        });

        // The first load happens after all listeners are attached and dbHelper and accountId are
        // set.
        loadCategories();

        // The ad loads only when ExpenseUtils reports a network and the stored
        // "pref_pro_app_purchased" value equals the empty string; otherwise adView stays null.
        if(ExpenseUtils.isNetworkAvailable(Category_Manage_Activity.this) && ExpenseUtils.getStringPref(Category_Manage_Activity.this, "pref_pro_app_purchased").equals(""))
        {
            loadAdBanner();
        }

    }

    //this method will fires when back button is pressed.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // android.R.id.home is the toolbar back arrow enabled in onCreate; finishing closes this
        // screen.
        if (id == android.R.id.home) {

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDestroy() {
        // Releases the ad view before the activity itself is torn down.
        if(adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    @Override
    public void onPause() {
        if(adView != null) {
            // Pauses the ad before the activity pauses; onResume resumes it only after
            // super.onResume.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adView != null) {
            adView.resume();
        }
    }
}
