/*
 * Fills the navigation drawer's account list: each account gets a round letter icon, and the last
 * two entries are shown as fixed action rows with drawable icons in place of the letter. Rows are
 * recycled through a holder kept in the view's tag, and visibility is reset on every bind so a
 * reused row never keeps an earlier row's hidden icon.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DateFormats;

import java.util.ArrayList;

import app.model.Account;

public class DrawerAdapter extends BaseAdapter implements DateFormats {

    /**
     * The empty list given here is replaced by the constructor's list, so the adapter works
     * directly on the caller's list.
     */
    private ArrayList<Account> items = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;

    public DrawerAdapter(Context context, ArrayList<Account> items) {
        super();
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Account getItem(int i) {
        return items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0; callers tell rows apart by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DrawerViewHolder holder;
        final View v;
        if (convertView == null) {
            v = inflater.inflate(R.layout.activity_main_nav_drawer_accounts_list_items, parent, false);
            holder = new DrawerViewHolder();

            v.setTag(holder); //Set ViewHolder as tag of the converted views;
        } else { //If converted view is not null use Tag as view of Holder
            v = convertView;
            holder = (DrawerViewHolder) convertView.getTag();
        }

        holder.nameView = v.findViewById(R.id.textViewName);
        holder.icon = v.findViewById(R.id.imageViewIcon);
        holder.secondaryIcon = v.findViewById(R.id.imageViewIcon2);

        // Both icons are shown first because a recycled row may have one hidden from its earlier
        // position.
        holder.icon.setVisibility(View.VISIBLE);
        holder.secondaryIcon.setVisibility(View.VISIBLE);

        holder.nameView.setText(items.get(position).getName());

        // With five items, position 3 gets the add icon, position 4 the settings icon, and
        // positions 0 to 2 letter icons; with a single item it gets the settings icon.
        if (position == items.size() - 2) {
            holder.secondaryIcon.setImageResource(R.drawable.ic_add_drawer);
            holder.icon.setVisibility(View.GONE);
        } else if (position == items.size() - 1) {
            holder.secondaryIcon.setImageResource(R.drawable.ic_settings_drawer);
            holder.icon.setVisibility(View.GONE);
        } else {
            // Letter icon built from the first character of the name
            int color = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL.getColor(items.get(position).getName().substring(0, 1).toUpperCase());
            com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder;

            // The icon shows the first letter of the name in upper case, in white bold on a round
            // background; the colour is picked from that letter, so names starting with the same
            // letter share a colour, and an empty name makes substring(0, 1) throw.
            builder = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
            builder.textColor(Color.WHITE);
            builder.bold();

            com.amulyakhare.textdrawable.TextDrawable drawable = builder.endConfig().buildRound(items.get(position).getName().substring(0, 1).toUpperCase(), color);
            holder.icon.setImageDrawable(drawable);
            holder.secondaryIcon.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Holds the row's views; getView finds them again on every call.
     */
    private class DrawerViewHolder {
        TextView nameView;
        ImageView icon;
        ImageView secondaryIcon;
    }
}
