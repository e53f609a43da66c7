/*
 * Shows a list of transactions, one row each with date, category, note, amount and a category icon
 * on a coloured circle. Rows reuse their views through an ExpenseViewHolder kept in the view tag.
 * The currency symbol is read from shared preferences every time a row is drawn, so a change shows
 * on the next redraw. Amount and symbol are coloured by whether the type is INCOME.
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

import androidx.core.content.ContextCompat;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import app.model.TransactionRecord;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ExpenseListAdapter extends BaseAdapter implements DateFormats{

	/**
	 * getCount and getView read this list on every call.
	 */
	private ArrayList<TransactionRecord> transactions;
	private Context context;
	private SharedPreferences pref;
	private LayoutInflater inflater;
	
	private class ExpenseViewHolder{
		ImageView iconView;
		CircleImageView circleView;
		TextView dateView,categoryView,notesView,amountView,currencyView;
		/**
		 * Hidden on every row.
		 */
		View tagView;
	}
	
	public ExpenseListAdapter(Context context, ArrayList<TransactionRecord> transactions) {
		
		this.transactions = transactions;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		pref = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
		
	}

	@Override
	public int getCount() {
		return transactions.size();
	}

	@Override
	public TransactionRecord getItem(int position) {
		return transactions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row shares id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ExpenseViewHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.expense_list_items, parent,false);
			holder = new ExpenseViewHolder();
			convertView.setTag(holder);
		}else{
			holder = (ExpenseViewHolder) convertView.getTag();
		}
		
		// Views are looked up again on each call, even when the holder came from the tag.
		holder.iconView = convertView.findViewById(R.id.imageViewIcon);
		holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite));

		holder.circleView = convertView.findViewById(R.id.imageViewCircle);

		holder.circleView.setCircleBackgroundColor(Color.parseColor(ExpenseUtils.getCategoryColor(transactions.get(position).getIcon())));
		holder.dateView = convertView.findViewById(R.id.textViewDate);

		holder.categoryView = convertView.findViewById(R.id.textViewCatName);
		holder.notesView = convertView.findViewById(R.id.textViewNotes);
		holder.amountView = convertView.findViewById(R.id.textViewAmount);
		holder.currencyView = convertView.findViewById(R.id.textViewRupee);
		holder.tagView = convertView.findViewById(R.id.viewTag);
		holder.tagView.setVisibility(View.GONE);

		// An empty string when the preference is unset.
		holder.currencyView.setText(pref.getString("pref_currency_symbol", ""));
		// Day and month are joined with a single space.
		holder.dateView.setText(transactions.get(position).getDate() + " " + transactions.get(position).getMonth());
		holder.categoryView.setText(transactions.get(position).getCategoryName());
		holder.notesView.setText(transactions.get(position).getNote());
		// getAmount() must parse as a double; a non-numeric value throws while the row is drawn.
		holder.amountView.setText(String.valueOf(ExpenseUtils.formatDecimal(Double.parseDouble(transactions.get(position).getAmount()))));

		holder.iconView.setImageResource(ExpenseUtils.getDrawableId(context, transactions.get(position).getIcon()));
		// Any type other than "INCOME" gives both the symbol and the amount the expense colour.
		if(transactions.get(position).getType().equals("INCOME")){
			holder.currencyView.setTextColor(ContextCompat.getColor(context, R.color.colorIncome));
			holder.amountView.setTextColor(ContextCompat.getColor(context, R.color.colorIncome));
		}else{
			holder.currencyView.setTextColor(ContextCompat.getColor(context, R.color.colorExpense));
			holder.amountView.setTextColor(ContextCompat.getColor(context, R.color.colorExpense));
		}
		
		return convertView;
	}

	

	
}
