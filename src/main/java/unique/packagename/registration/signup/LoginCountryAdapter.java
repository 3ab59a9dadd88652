/*
 * Country spinner adapter whose closed view shows the selected country's name and flag, using its
 * own row layout.
 */
package unique.packagename.registration.signup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.registration.CountryAdapter;

public class LoginCountryAdapter extends CountryAdapter {

    public LoginCountryAdapter(Context context) {
        super(context);
    }

    @Override
    protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given and inflates the layout only when it is null.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.sign_up_login_spinner_item_closed, null);
        }

        // Items are label strings; the same value feeds both the displayed name and the flag
        // lookup.
        String value = (String) getItem(position);
        TextView name = (TextView) convertView.findViewById(R.id.country_name);
        name.setText(prepareCountryName(value));
        updateFlag(convertView, value);
        return convertView;
    }

}
