/*
 * Turns a list of RateEntry objects into rows showing a country and its rate, used for both the
 * call list and the SMS list on the rates screen. Until setEntries is called the list is null,
 * getCount reports 0 and no rows are shown.
 */
package unique.packagename.features.rates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import unique.packagename.R;

public class RatesListAdapter extends BaseAdapter {

    private ArrayList<RateEntry> mEntries;
    private LayoutInflater mLayoutInflater;

    public RatesListAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the given list itself rather than a copy; the caller must then call
     * notifyDataSetChanged to redraw, as handleRates does.
     */
    public void setEntries(ArrayList<RateEntry> entries) {
        mEntries = entries;
    }

    @Override
    public int getCount() {
        return mEntries != null ? mEntries.size() : 0 ;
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
        View v = mLayoutInflater.inflate(R.layout.rates_list_row, null);
        TextView countryWidget = (TextView)v.findViewById(R.id.rate_row_country);
        TextView rateWidget = (TextView)v.findViewById(R.id.rate_row_rate);
        // Each row shows the country text and the already formatted rate string of the entry at
        // this position.
        countryWidget.setText(mEntries.get(position).getCountry());
        rateWidget.setText(mEntries.get(position).getRate());
        return v;
    }
}
