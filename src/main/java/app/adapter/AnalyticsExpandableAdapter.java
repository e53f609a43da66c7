/*
 * Builds an expandable list for analytics: the constructor folds a list of transactions into one
 * running income and expense total per category name, and maps each total to that category's rows.
 * The getters then read both structures by position. A group position indexes categories, and that
 * element is the key into transactionsByCategory. Group rows show the name, both totals, the row
 * count and a coloured icon. Child rows show one transaction and open Add_Transaction_Activity
 * with its id when tapped. Totals are held as strings and are parsed as doubles again, both while
 * summing and while drawing.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.activities.Add_Transaction_Activity;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import app.model.CategoryTotal;
import app.model.TransactionRecord;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Groups one month's transactions into one header row per distinct getCategoryName() value, each
 * with a running income and expense total, and the rows of that group as children.
 */
public class AnalyticsExpandableAdapter extends BaseExpandableListAdapter implements DateFormats{

	private Context context;
	/**
	 * Group order: element i is group position i, and each element is also a key in
	 * transactionsByCategory.
	 */
	private ArrayList<CategoryTotal> categories;
	/**
	 * Filled only after every total is final, using the same objects that categories holds, so
	 * get(categories.get(i)) finds group i's rows.
	 */
	private LinkedHashMap<CategoryTotal,ArrayList<TransactionRecord>> transactionsByCategory;
	
	/**
	 * Read once, when the adapter is built. It is an empty string when the preference is unset,
	 * and amounts then show with no symbol.
	 */
	private String currencySymbol;

	/**
	 * monthlyList must not hold null records or null getCategoryName()/getType() values; every
	 * getAmount() must parse as a double or construction throws NumberFormatException.
	 */
	public AnalyticsExpandableAdapter(Context context, ArrayList<TransactionRecord> monthlyList) {

		this.context = context;
		SharedPreferences pref = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
		this.currencySymbol = pref.getString("pref_currency_symbol", "");
		// Group the transactions by their Category Name
		this.transactionsByCategory = new LinkedHashMap<>();

		// Find Different Categories from the Transactions
		ArrayList<String> categoryNames = new ArrayList<>();
		categories = new ArrayList<>();
		// Groups keep the order in which each getCategoryName() value first appears in monthlyList,
		// because categoryNames and categories grow together and share indexes.
		for (int i = 0; i < monthlyList.size(); i++) {
			TransactionRecord tr = monthlyList.get(i);
			// contains and indexOf scan categoryNames linearly, so matching costs one pass over
			// the distinct names for each transaction.
			if (!categoryNames.contains(tr.getCategoryName())) {
				// Add this Category Name in the LIST
				categoryNames.add(tr.getCategoryName());

				// Any type other than "INCOME" counts as expense. The first row of a category
				// seeds the other total with "0".
				if (tr.getType().equals("INCOME")) {
					categories.add(new CategoryTotal(tr.getCategoryName(), tr.getId(), tr.getAmount(), "0", tr.getIcon()));
				} else {
					categories.add(new CategoryTotal(tr.getCategoryName(), tr.getId(), "0", tr.getAmount(), tr.getIcon()));

				}
			} else {
				// Add the totals
				int index = categoryNames.indexOf(tr.getCategoryName());
				CategoryTotal categoryTotal;
				if (tr.getType().equals("INCOME")) {
					// The sum is stored back as a string through String.valueOf. For example,
					// income "10.0" plus amount "5" gives "15.0".
					String income = String.valueOf(Double.parseDouble(categories.get(index).getIncome()) + Double.parseDouble(tr.getAmount()));
					// The total is rebuilt rather than changed, and takes the latest row's id and
					// icon, so a group header shows the icon of its last transaction in input
					// order.
					categoryTotal = new CategoryTotal(tr.getCategoryName(), tr.getId(), income, categories.get(index).getExpense(), tr.getIcon());
				} else {
					String expense = String.valueOf(Double.parseDouble(categories.get(index).getExpense()) + Double.parseDouble(tr.getAmount()));
					categoryTotal = new CategoryTotal(tr.getCategoryName(), tr.getId(), categories.get(index).getIncome(), expense, tr.getIcon());
				}
				// set keeps the same index, so categoryNames and categories stay aligned.
				categories.set(index, categoryTotal);
			}
		}
		
		// Now create map for expandable list view
		for (CategoryTotal ct : categories) {
			ArrayList<TransactionRecord> trl = new ArrayList<>();
			for (int i = 0; i < monthlyList.size(); i++) {
				TransactionRecord tr = monthlyList.get(i);
				// Matches on name alone, the same key the first loop grouped by.
				if (ct.getName().equals(tr.getCategoryName())) {
					trl.add(tr);
				}
			}
			this.transactionsByCategory.put(ct, trl);
		}

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this.transactionsByCategory.get(this.categories.get(groupPosition));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are plain positions, which fits hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// A reused view is rebound in full below, so every field is set on each call.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(
					R.layout.analytics_child_list_items, parent, false);
		}

		TextView textViewDay = convertView
				.findViewById(R.id.textViewDay);
		TextView textViewMonth = convertView
				.findViewById(R.id.textViewMonth);
		TextView textViewDescription = convertView
				.findViewById(R.id.textViewDescription);
		TextView textViewAmount = convertView
				.findViewById(R.id.textViewAmount);
		TextView textViewPayType = convertView
				.findViewById(R.id.textViewPayType);

		// Declared final so that the click listener below captures this row.
		final TransactionRecord tr =
				this.transactionsByCategory.get(this.categories.get(groupPosition)).get(childPosition);

		textViewDay.setText(tr.getDate());
		textViewMonth.setText(tr.getMonth());
		textViewDescription.setText(tr.getNote());
		textViewPayType.setText(tr.getPayType());

		// The amount colour, not its sign, marks income or expense, so getAmount() is expected to be
		// a positive number.
		textViewAmount.setText(this.currencySymbol+ExpenseUtils.formatDecimal(Double.parseDouble(tr.getAmount())));

		// Uses the same INCOME test as the constructor, so the colour agrees with the total this
		// row fed into.
		if (tr.getType().equals("INCOME")) {
			textViewAmount.setTextColor(ContextCompat.getColor(context, R.color.colorIncome));
		} else {
			textViewAmount.setTextColor(ContextCompat.getColor(context, R.color.colorExpense));
		}

		// A new listener replaces the old one on a reused view, so a tap opens the transaction
		// bound most recently.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, Add_Transaction_Activity.class);
				// The activity receives the transaction id under the "TRANSACTION_ID" extra.
				intent.putExtra("TRANSACTION_ID", tr.getId());
				context.startActivity(intent);

			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// This equals the number of rows sharing the group's category name.
		return this.transactionsByCategory
				.get(this.categories.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {

		return this.categories.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.categories.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, final ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(
					R.layout.analytics_header_list_items, parent, false);
		}

		TextView catNameTextView = convertView.findViewById(R.id.textViewCatName);
		TextView incomeTextView = convertView.findViewById(R.id.textViewIncome);
		TextView expenseTextView = convertView.findViewById(R.id.textViewExpense);
		TextView textViewTransactionCount = convertView.findViewById(R.id.textViewTransactionCount);

		catNameTextView.setText(this.categories.get(groupPosition).getName());

		// Totals are parsed again from their strings. For example, income "15.0" shows as "In ",
		// then the symbol, then formatDecimal(15.0).
		incomeTextView.setText("In "+this.currencySymbol+ExpenseUtils.formatDecimal(Double.parseDouble(this.categories.get(groupPosition).getIncome())));
		expenseTextView.setText("Ex "+this.currencySymbol+ExpenseUtils.formatDecimal(Double.parseDouble(this.categories.get(groupPosition).getExpense())));

		// Same count as getChildrenCount, followed by a localised label.
		textViewTransactionCount.setText(this.transactionsByCategory.get(this.categories.get(groupPosition)).size()+" "+context.getString(R.string.label_transactions));

		ImageView catIcon = convertView.findViewById(R.id.imageViewCatIcon);
		CircleImageView circle = convertView.findViewById(R.id.imageViewCircle);

		// Color.parseColor throws IllegalArgumentException if getCategoryColor returns a string it
		// cannot parse.
		circle.setCircleBackgroundColor(Color.parseColor(ExpenseUtils.getCategoryColor(this.categories.get(groupPosition).getIcon())));
		// The icon is tinted white so it stands out on the coloured circle.
		catIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite));

		catIcon.setImageResource(ExpenseUtils.getDrawableId(context, this.categories.get(groupPosition).getIcon()));

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are only positions, with no lasting key behind them.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
