package unique.packagename.registration;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;

/**
 * Country list of the registration and login screens. The drop-down shows the country name and
 * flag only, as the region list of ChooseLocationActivity does; the calling code is shown beside
 * the spinner.
 */
public class ChooseLocationCountryAdapter extends CountryAdapter
{
    public ChooseLocationCountryAdapter(Activity activity)
    {
        super(activity);
    }


    @Override
    public View getDropDownView(int index, View convertView, ViewGroup parent)
    {
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item, null);

        final String item = (String) getItem(index);
        ((TextView) convertView.findViewById(R.id.label)).setText(prepareCountryName(item));
        updateFlag(convertView, item);
        return convertView;
    }
}
