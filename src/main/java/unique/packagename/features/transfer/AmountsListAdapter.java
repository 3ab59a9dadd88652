/*
 * Backs a list of transfer products. Each row shows a product's destination amount as the price
 * and its source amount as the cost. Rows are inflated once and reused through a view holder
 * stored in the row tag. The product list reference comes from setEntries, and getCount reports
 * zero until it is set.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import unique.packagename.R;

public class AmountsListAdapter extends BaseAdapter {

    private ArrayList<TransferProduct> mEntries;
    private LayoutInflater mLayoutInflater;

    public AmountsListAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setEntries(ArrayList<TransferProduct> entries) {
        mEntries = entries;
    }

    @Override
    public int getCount() {
        // A null list, which is the state before setEntries, counts as empty, so no row is
        // requested.
        return mEntries != null ? mEntries.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AmountsViewHolder holder;

        // A new row is inflated and its holder is cached in the tag; a recycled row reuses that
        // holder, so findViewById runs once per inflated row.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.amounts_list_row, null);
            holder = AmountsViewHolder.createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AmountsViewHolder) convertView.getTag();
        }
        // The price label shows the destination amount and the cost label the source amount, both
        // pre-formatted by TransferProduct.
        holder.price.setText(mEntries.get(position).getDestAmountFormatted());
        holder.cost.setText(mEntries.get(position).getSrcAmountFormatted());

        return convertView;
    }

    private static class AmountsViewHolder {
        TextView price;
        TextView cost;
        AmountsRow row;

        public static AmountsViewHolder createViewHolder(View view) {
            AmountsViewHolder holder = new AmountsViewHolder();
            holder.price = (TextView) view.findViewById(R.id.recharge_row_desc);
            holder.cost = (TextView) view.findViewById(R.id.recharge_row_value);
            holder.row = (AmountsRow) view.findViewById(R.id.amounts_row);
            // Each row's AmountsRow is given that same row's RadioButton through setRadio.
            holder.row.setRadio((RadioButton) view.findViewById(R.id.amounts_radio));

            return holder;
        }
    }
}
