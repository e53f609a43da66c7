/*
 * Shows a list of transactions as rows, one row per item, built from the expense_list_items
 * layout. getView reuses recycled rows through a ViewHolder kept in the row's tag. For each row it
 * adds the currency symbol from shared preferences, a day and short month date, the category name
 * and icon looked up through DatabaseHelper, the notes and the formatted amount. It then colours
 * the symbol, amount and tag view by whether the type is income or expense.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.TransactionItem;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Custom BaseAdapter to set values to views present in list view
 */
public class TransactionAdapter extends BaseAdapter implements DateFormats{

    /**
     * Used only in getView to inflate new rows when no recycled view is offered.
     */
    private LayoutInflater inflater;
    /**
     * Read on every bind, so a change to pref_currency_symbol shows up the next time a row is
     * drawn.
     */
    private SharedPreferences preferences;
    private ArrayList<app.model.TransactionItem> transactions;
    private Context context;
    /**
     * Queried twice per bound row, once for the category name and once for its icon name, both
     * keyed by the item's category id.
     */
    private DatabaseHelper helper;

    public TransactionAdapter(Context context, ArrayList<TransactionItem> transactions){
        this.transactions = transactions;
        this.context = context;
        inflater = LayoutInflater.from(context);
        preferences = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        helper = new DatabaseHelper(context);
    }

    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public TransactionItem getItem(int position) {
        return transactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }



    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ViewHolder holder;

        // A null view means no row can be recycled, so a fresh one is inflated and its holder
        // stored as the tag; a recycled view already carries a holder.
        if(view == null){
            view = inflater.inflate(R.layout.expense_list_items, viewGroup, false);
            holder = new ViewHolder();
            view.setTag(holder);
        }else{
            holder = (ViewHolder)view.getTag();
        }

        holder.iconView = view.findViewById(R.id.imageViewIcon);
        holder.iconView.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.colorWhite));
        holder.circleView = view.findViewById(R.id.imageViewCircle);
        holder.dateView = view.findViewById(R.id.textViewDate);
        holder.categoryView = view.findViewById(R.id.textViewCatName);
        holder.notesView = view.findViewById(R.id.textViewNotes);
        holder.amountView = view.findViewById(R.id.textViewAmount);
        holder.rupeeView = view.findViewById(R.id.textViewRupee);
        holder.tagView = view.findViewById(R.id.viewTag);
        // The tag view is hidden on every bind, yet its background colour is still set by type
        // below.
        holder.tagView.setVisibility(View.GONE);

        holder.rupeeView.setText(preferences.getString("pref_currency_symbol", ""));
        String day = ExpenseUtils.formatDay(transactions.get(position).getDate());
        String month = ExpenseUtils.formatShortMonth(transactions.get(position).getDate(), context);
        String catName = helper.getCategoryName(transactions.get(position).getCategory());
        String catIcon = helper.getCategoryIconName(transactions.get(position).getCategory());
        // Joins the day and the short month name with a single space.
        holder.dateView.setText(String.valueOf(day+" "+month));
        holder.categoryView.setText(catName);
        holder.notesView.setText(transactions.get(position).getNotes());
        // The amount is kept as a string and must parse as a double, or binding this row throws
        // NumberFormatException.
        holder.amountView.setText(ExpenseUtils.formatDecimal(Double.parseDouble(transactions.get(position).getAmount())));
        // The icon name from the database picks both the drawable and, below, the circle's colour
        // string, which Color.parseColor throws IllegalArgumentException on if it cannot read it.
        holder.iconView.setImageResource(ExpenseUtils.getDrawableId(context,catIcon));
        holder.circleView.setCircleBackgroundColor(Color.parseColor(ExpenseUtils.getCategoryColor(catIcon)));

        // Only the exact string INCOME gets income colours; any other type value, whatever its
        // case, is drawn with expense colours, and a null type throws NullPointerException.
        if(transactions.get(position).getType().equals("INCOME")) {
            holder.rupeeView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorIncome));
            holder.amountView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorIncome));
            holder.tagView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorIncome));
        } else {
            holder.rupeeView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorExpense));
            holder.amountView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorExpense));
            holder.tagView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorExpense));
        }

        return view;
    }

    private class ViewHolder{
        TextView dateView;
        TextView categoryView;
        TextView notesView;
        TextView amountView;
        TextView rupeeView;
        ImageView iconView;
        CircleImageView circleView;
        View tagView;
    }
}
