/*
 * Shows each account as a list row with its balance, selection state and controls, and keeps the
 * chosen account in the "pref_acc_id" and "pref_acc_name" preferences. getView builds each row and
 * binds listeners that read the row's position from the tapped view's tag. Every selection path
 * writes both preferences, updates the cached selectedAccountId and calls notifyDataSetChanged, so
 * the rows redraw from that cache. Deleting and renaming go through deleteAccount and
 * showEditDialog, which change the DatabaseHelper rows and the in-memory list together; deleting
 * also refreshes the home-screen widgets.
 */
package app.adapter;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.activities.Add_Transaction_Activity;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;
import com.ixlevik.expensemanager.widget.MyWidgetProvider;

import java.util.ArrayList;

import app.model.CategorySummary;
import androidx.core.content.ContextCompat;

public class AccountsAdapter extends BaseAdapter implements DateFormats {

    private ArrayList<CategorySummary> accounts;
    private LayoutInflater inflater;
    private Context context;
    private DatabaseHelper database;
    /**
     * Cached copy of "pref_acc_id", read once in the constructor and updated by every selection
     * path, so getView compares ids against it without reading preferences for each row.
     */
    private String selectedAccountId;
    /**
     * Tint for the edit dialog's title and buttons, falling back to colorPrimary when no colour
     * preference is stored.
     */
    private int selectedColor;
    private String currencySymbol;

    public AccountsAdapter(Context context, ArrayList<CategorySummary> accountList) {
        super();
        accounts = accountList;
        database = new DatabaseHelper(context); //Instance of the database to get values
        this.context = context;
        selectedAccountId = ExpenseUtils.getStringPref(context, "pref_acc_id");
        currencySymbol = ExpenseUtils.getStringPref(context, "pref_currency_symbol");
        selectedColor = ExpenseUtils.getIntPref(context, "pref_selected_app_color", ContextCompat.getColor(context, R.color.colorPrimary));
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public CategorySummary getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; rows are told apart by position only.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final View v;

        // A new row is inflated only when the list has no recycled view to offer; otherwise the
        // holder stored in the recycled view's tag is reused.
        if (convertView == null) {
            v = inflater.inflate(R.layout.activity_accounts_list_items, parent, false);
            holder = new ViewHolder();

            v.setTag(holder); //Set ViewHolder as tag of the converted views;
        } else { //If converted view is not null use Tag as view of Holder
            v = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        // The holder fields are looked up again on every call, so a recycled row always ends up
        // pointing at the views of the row being bound.
        holder.selectedIcon = v.findViewById(R.id.imageViewSelected);
        holder.nameView = v.findViewById(R.id.textViewName);
        holder.amountView = v.findViewById(R.id.textViewAmount);
        holder.activeFlagView = v.findViewById(R.id.textViewActiveFlag);
        holder.menuButton = v.findViewById(R.id.imageViewMenu);
        holder.checkBox = v.findViewById(R.id.checkBox1);
        holder.editIcon = v.findViewById(R.id.imageViewEdit);
        holder.deleteIcon = v.findViewById(R.id.imageViewDelete);
        holder.addTransactionIcon = v.findViewById(R.id.imageViewAddTransaction);
        holder.activeSwitch = v.findViewById(R.id.switchOnOff);

        // The menu button stores its position because its listener is shared with the row's later
        // uses and must read the position at click time.
        holder.menuButton.setTag(position);

        // Negative sums are shown with a leading minus and the expense colour, for example -12.5
        // becomes "-", the currency symbol, then formatDecimal(12.5); zero and positive sums get
        // the income colour.
        double balance = getAccountBalance(position);
        if (balance < 0) {
            holder.amountView.setText(String.valueOf("-" + currencySymbol + "" +
                    String.valueOf(ExpenseUtils.formatDecimal(Math.abs(balance)))));
            holder.amountView.setTextColor(ContextCompat.getColor(context, R.color.colorExpense));
        } else {
            holder.amountView.setText(String.valueOf(currencySymbol + "" +
                    ExpenseUtils.formatDecimal(Math.abs(balance))));
            holder.amountView.setTextColor(ContextCompat.getColor(context, R.color.colorIncome));
        }

        // An account counts as selected when its getId() value equals the stored "pref_acc_id".
        // A reused row keeps its previous position's listeners: they are dropped before the
        // setters below, so setting the row's state writes no account to the preferences.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.activeSwitch.setOnCheckedChangeListener(null);
        if (accounts.get(position).getId().equals(selectedAccountId)) {
            holder.selectedIcon.setVisibility(View.GONE);
            holder.checkBox.setChecked(true);
            holder.activeSwitch.setChecked(true);
            holder.activeFlagView.setText(context.getString(R.string.active));
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
            holder.activeSwitch.setChecked(false);
            holder.activeFlagView.setText(context.getString(R.string.inactive));
        }

        // The name shown here is the one stored as "pref_acc_name" on selection.
        holder.nameView.setText(accounts.get(position).getName());
        holder.nameView.setTag(position);
        // Tapping the name selects that account even if it is already selected; the refresh
        // redraws every row against the new selectedAccountId.
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag();
                ExpenseUtils.setStringPref(context, "pref_acc_id", accounts.get(pos).getId());
                ExpenseUtils.setStringPref(context, "pref_acc_name", accounts.get(pos).getName());
                selectedAccountId = accounts.get(pos).getId();
                notifyDataSetChanged(); //Update ListView
            }
        });

        holder.checkBox.setTag(position);
        // Unchecking writes nothing, but the refresh still runs and redraws the row from
        // selectedAccountId, so the selected row's box comes back checked and cannot be cleared by
        // tapping it.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    int pos = (int) compoundButton.getTag();
                    ExpenseUtils.setStringPref(context, "pref_acc_id", accounts.get(pos).getId());
                    ExpenseUtils.setStringPref(context, "pref_acc_name", accounts.get(pos).getName());
                    selectedAccountId = accounts.get(pos).getId();
                }
                notifyDataSetChanged(); //Update ListView
            }
        });

        holder.activeSwitch.setTag(position);
        // Behaves like the checkbox: switching on selects the account, while switching off is
        // undone by the redraw when this row is the selected one.
        holder.activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked){
                    int pos = (int) compoundButton.getTag();
                    ExpenseUtils.setStringPref(context, "pref_acc_id", accounts.get(pos).getId());
                    ExpenseUtils.setStringPref(context, "pref_acc_name", accounts.get(pos).getName());
                    selectedAccountId = accounts.get(pos).getId();
                }
                notifyDataSetChanged(); //Update ListView

            }
        });

        holder.editIcon.setColorFilter(ContextCompat.getColor(context, R.color.textColorGrey));
        holder.editIcon.setTag(position);
        // Passes the current id, name and totals so that a save can rebuild the list entry without
        // reading the database again.
        holder.editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag(); // Position stored as the view's tag
                showEditDialog(pos, accounts.get(pos).getId(), accounts.get(pos).getName(),
                        accounts.get(pos).getIncome(), accounts.get(pos).getExpense());
            }
        });

        holder.deleteIcon.setColorFilter(ContextCompat.getColor(context, R.color.textColorGrey));
        holder.deleteIcon.setTag(position);
        // The position comes from the tag at click time, so it matches the row's current binding,
        // not the one at creation.
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag(); // Position stored as the view's tag
                deleteAccount(pos);
            }
        });

        holder.addTransactionIcon.setColorFilter(ContextCompat.getColor(context, R.color.textColorGrey));
        holder.addTransactionIcon.setTag(position);
        // Opens the add-transaction screen for this row's account, whether or not it is the
        // selected one, passing its id as the "ACCOUNT_ID" extra.
        holder.addTransactionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag(); // Position stored as the view's tag
                String accountId = accounts.get(pos).getId();
                context.startActivity(new Intent(context, Add_Transaction_Activity.class)
                        .putExtra("ACCOUNT_ID", accountId));
            }
        });

        // Inside this listener the position from the tag replaces the getView parameter, so the
        // popup acts on the row the button is bound to now.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final int position = (int) view.getTag(); // Position stored as the view's tag

                PopupMenu popup = new PopupMenu(context, view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.accounts_popup_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each menu entry repeats an action of the row's own controls; unknown ids
                        // fall through, and the click is still reported as handled.
                        switch (item.getItemId()) {
                            case R.id.select:
                                ExpenseUtils.setStringPref(context, "pref_acc_id", accounts.get(position).getId());
                                ExpenseUtils.setStringPref(context, "pref_acc_name", accounts.get(position).getName());
                                selectedAccountId = accounts.get(position).getId();
                                notifyDataSetChanged(); //Update ListView
                                break;

                            case R.id.edit:
                                showEditDialog(position, accounts.get(position).getId(), accounts.get(position).getName(),
                                        accounts.get(position).getIncome(), accounts.get(position).getExpense());
                                break;

                            case R.id.delete:
                                deleteAccount(position);
                                break;
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });

        return v;
    }

    private void deleteAccount(final int position){
        // The last account cannot be deleted, so later steps can rely on accounts.get(0) after a
        // removal.
        if (accounts.size() == 1) {
            ExpenseUtils.showAlertDialog(context, context.getString(R.string.you_can_not_delete_this_account));
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(context.getString(R.string.delete_account));
            alert.setMessage(context.getString(R.string.are_you_sure_you_want_to_delete_this_account));
            alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // The account and its transactions, categories and recurring entries are all
                    // removed by its id before the list entry is dropped.
                    database.deleteAccount(accounts.get(position).getId());
                    database.deleteTransactionsByAccount(accounts.get(position).getId());
                    database.deleteCategoriesByAccount(accounts.get(position).getId());
                    database.deleteRecurrentsByAccount(accounts.get(position).getId());

                    // The id is taken before remove(), because afterwards the same position holds
                    // the next account.
                    String accountId = accounts.get(position).getId();

                    accounts.remove(position);

                    // Widgets bound to the deleted account are moved to the first remaining
                    // account.
                    database.updateWidgetAccount(accountId, accounts.get(0).getId());

                    // The selection moves to the first remaining account only when the deleted one
                    // was selected; any other selection is kept.
                    if (selectedAccountId.equals(accountId)) {
                        ExpenseUtils.setStringPref(context, "pref_acc_id", accounts.get(0).getId());
                        ExpenseUtils.setStringPref(context, "pref_acc_name", accounts.get(0).getName());
                        selectedAccountId = accounts.get(0).getId();
                    }

                    notifyDataSetChanged(); //Update ListView
                    // Runs after the database changes so the widgets show the reassigned account's
                    // data.
                    refreshWidgets();
                }
            });
            alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // do nothing
                }
            });
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.show();
        }
    }

    private void showEditDialog(final int position, final String accountId, String name,
                                final double income, final double expense) {
        // The dialog has no title bar and fills the width; the layout's own title view shows the
        // heading instead.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_acount);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        TextView title = dialog.findViewById(R.id.textViewTitle);
        title.setText(context.getString(R.string.label_dialog_title_account_edit));

        TextView cancel = dialog.findViewById(R.id.textViewCancel);
        TextView save = dialog.findViewById(R.id.textViewSave);

        title.setBackgroundColor(selectedColor);
        cancel.setTextColor(selectedColor);
        save.setTextColor(selectedColor);

        final EditText text = dialog.findViewById(R.id.editTextAccName);
        text.setText(name);
        // Puts the cursor after the current name so typing continues at its end.
        text.setSelection(name.length());

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;

                // An empty name or one that accountExists already reports shows a toast and leaves
                // the dialog open; saving the unchanged name also counts as existing.
                if (text.getText().toString().equals("")) {
                    message = context.getString(R.string.toast_acc_name);
                    Toast.makeText(context, context.getString(R.string.toast_acc_name), Toast.LENGTH_LONG).show();
                } else if (database.accountExists(text.getText().toString())) {
                    message = context.getString(R.string.toast_acc_exists);
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                } else {
                    // An empty id means a new account, and then only the database is written; a
                    // non-empty id renames an existing one.
                    if (accountId.equals("")) {
                        database.insertAccount(text.getText().toString());
                    } else {
                        database.updateAccountName(accountId, text.getText().toString());
                        if (accountId.equals(selectedAccountId)) {
                            ExpenseUtils.setStringPref(context, "pref_acc_name", text.getText().toString());
                        }

                        // The entry is rebuilt with the old income and expense, so the balance
                        // shown stays the same after a rename.
                        accounts.set(position, new CategorySummary(accountId, text.getText().toString(), income, expense));

                        notifyDataSetChanged(); //Update ListView
                    }
                    // The dialog closes only after a save gets past both checks.
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * The balance is the plain sum of the two totals, so the sign of the stored expense value
     * decides whether it lowers the result.
     */
    private double getAccountBalance(int position) {
        double income = accounts.get(position).getIncome();
        double expense = accounts.get(position).getExpense();
        return income + expense;
    }

    /**
     * Calls the provider's onUpdate directly, and only when at least one widget of that provider
     * is on the home screen.
     */
    private void refreshWidgets() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));

        if (widgetIds.length > 0) {
            new MyWidgetProvider().onUpdate(context, widgetManager, widgetIds);
        }
    }

    /**
     * Carries references to a row's views; getView fills them on every bind.
     */
    private class ViewHolder {
        TextView nameView, amountView, activeFlagView;
        ImageView selectedIcon, editIcon, deleteIcon, addTransactionIcon;
        SwitchCompat activeSwitch;
        ImageButton menuButton;
        CheckBox checkBox;
    }
}
