/*
 * Country spinner adapter whose closed view shows only the dialing code instead of the country
 * name.
 */
package unique.packagename.registration.signup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.registration.CountryAdapter;

public class NumberCountryAdapter extends CountryAdapter {

    public NumberCountryAdapter(Context context) {
        super(context);
    }

    @Override
    protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given and inflates the layout only when it is null.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.sign_up_number_spinner_item_closed, null);
        }

        String value = (String) getItem(position);
        // Example: if getCountryCodeFromLabel returns "48" for the label, the view shows "+48".
        String code = "+" + getCountryCodeFromLabel(value);
        ((TextView) convertView.findViewById(R.id.country_code)).setText(code);
        return convertView;
    }

}
