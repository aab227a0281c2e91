/*
 * Fills a list with Transaction rows from a caller-supplied ArrayList. getCount reports that
 * list's size, and getView inflates or reuses a row, binds the date, note and a currency-prefixed,
 * locale-formatted amount, and tints the amount by its sign.
 */
package com.telrolia.mubeng.adapter.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.model.Transaction;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class BalanceAdapter extends ArrayAdapter<Transaction> {

    private static final String TAG = BalanceAdapter.class.getSimpleName();

    private Context context;
    private int layoutId;
    /**
     * Held by reference and never passed to the superclass, so the row count and content follow
     * this list. Changes the caller makes appear once the adapter is told the data changed.
     */
    private ArrayList<Transaction> items;

    public BalanceAdapter(Context context, int resource, ArrayList<Transaction> list) {
        super(context, resource);

        this.context = context;
        this.layoutId = resource;
        this.items = list;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Transaction item = items.get(position);
        // A null convertView means no row is offered for reuse, so a new one is inflated without
        // attaching it to parent; the list view adds the returned row itself.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            convertView = layoutInflater.inflate(this.layoutId, parent, false);
        }

        final BalanceViewHolder holder = new BalanceViewHolder(convertView);
        convertView.setTag(holder);

        // Set data
        holder.creationDate.setText(item.creationDate);
        holder.note.setText(item.note);

        NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
        // Example: currency "USD" and amount 1234.5 under a US default locale give "USD 1,234.5".
        String strAmount = String.format(Locale.getDefault(), "%s %s", item.currency, nf.format(item.amount));
        holder.amount.setText(strAmount);

        // Only negative amounts get the credit colour, while zero and positive amounts get the
        // debit colour. Both paths set a colour, so a recycled row never keeps the previous item's
        // tint.
        if (item.amount < 0) {
            holder.amount.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.account_balance_credit));

        } else {
            holder.amount.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.account_balance_debit));
        }

        return convertView;
    }

    public static class BalanceViewHolder {

        public final TextView creationDate;
        public final TextView note;
        public final TextView amount;

        public BalanceViewHolder(View view) {
            this.creationDate = (TextView)view.findViewById(R.id.creation_date);
            this.note = (TextView)view.findViewById(R.id.note);
            this.amount = (TextView)view.findViewById(R.id.amount);
        }
    }
}
