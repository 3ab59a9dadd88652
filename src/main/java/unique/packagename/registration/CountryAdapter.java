/*
 * Fixed SpinnerAdapter over an array of country labels of the form "Poland (+48) [PL]", loaded
 * once in the constructor from countries_list or, in subclasses, from another array. The closed
 * spinner shows only the flag of the selected label, while drop-down rows show the label text and
 * the flag. Codes are pulled out of the labels by regex or by substring search, and flags are read
 * from the assets at flags/<iso>.png with the ISO lowercased. Observer registration does nothing,
 * so changing mEntries later would not notify the spinner.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.R;

public class CountryAdapter implements SpinnerAdapter
{
    protected Context mContext;
    protected String[] mEntries;

    /**
     * The regex strings are compile-time constants, so their values are inlined and these patterns
     * compile correctly even though the strings are declared below.
     */
    private static final Pattern COUNTRY_ISO_REGEX_PATTERN = Pattern.compile(CountryAdapter.COUNTRY_ISO_REGEX);
    private static final Pattern COUNTRY_CODE_REGEX_PATTERN = Pattern.compile(CountryAdapter.COUNTRY_CODE_REGEX);
    /**
     * The greedy match takes the last "[...]": "Poland (+48) [PL]" gives group 1 "PL".
     */
    private static final String COUNTRY_ISO_REGEX = ".+\\[(.+)\\]";
    /**
     * Group 1 is the text between "(+" and the last ")": "Poland (+48) [PL]" gives "48".
     */
    private static final String COUNTRY_CODE_REGEX = ".+\\(\\+(.+)\\)";
    private static final String PROFILE_COUNTRY_TRIM_SEQ = " (";

    public CountryAdapter(Context context)
    {
        mContext = context;
        // loadEntries runs from the constructor, before any subclass field initializers, so an
        // override should use only the context parameter and mEntries.
        loadEntries(context);
    }


    protected void loadEntries(Context context)
    {
        try
        {
            mEntries = context.getResources().getStringArray(R.array.countries_list);
        }
        catch (Resources.NotFoundException e)
        {
            Log.w("RegistrationActivity error loading country spiner entries: " + e);
            // A missing array leaves an empty list, so getCount returns 0 and isEmpty returns
            // true.
            mEntries = new String[0];
        }
    }


    @Override
    public View getDropDownView(int index, View convertView, ViewGroup parent)
    {
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item, null);

        final String item = (String) getItem(index);
        ((TextView) convertView.findViewById(R.id.label)).setText(item);
        updateFlag(convertView, item);
        return convertView;
    }


    protected View getSpinnerView(int index, View convertView, ViewGroup parent)
    {
        // The closed view shows the flag only; no label text is set here.
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_closed, null);
        updateFlag(convertView, (String) getItem(index));
        return convertView;
    }


    /**
     * Returns the bracketed ISO lowercased with Locale.US, such as "pl", or null when the label
     * has no "[...]" part or parsing fails.
     */
    protected String getCountryIsoFromLabel(String label)
    {
        String data = null;
        try
        {
            Matcher matcher = COUNTRY_ISO_REGEX_PATTERN.matcher(label);
            if (matcher.find())
            {
                data = matcher.group(1).toLowerCase(Locale.US);
            }
        }
        catch (Exception error)
        {
            Log.w("RegistrationActivity error parsing country prefix: " + error);
        }
        return data;
    }


    /**
     * Returns the digits inside "(+...)", such as "48", or null when there are none.
     */
    protected String getCountryCodeFromLabel(String label)
    {
        String data = null;
        try
        {
            Matcher matcher = COUNTRY_CODE_REGEX_PATTERN.matcher(label);
            if (matcher.find())
            {
                data = matcher.group(1).toLowerCase();
            }
        }
        catch (Exception error)
        {
            Log.w("RegistrationActivity error parsing country prefix: " + error);
        }
        return data;
    }


    public String getCountryCode(int pos)
    {
        return getCountryCodeFromLabel((String) getItem(pos));
    }


    public String getCountryIso(int pos)
    {
        return getCountryIsoFromLabel((String) getItem(pos));
    }


    private String getAssetFlagFilePathForPrefix(String iso2)
    {
        return String.format("flags/%s.png", iso2);
    }


    /**
     * Any failure to load the flag, including a missing asset file, is logged and the image is
     * cleared, so a recycled row never keeps the flag of an earlier label. Example: "Poland (+48)
     * [PL]" loads "flags/pl.png".
     */
    protected void updateFlag(View row, String holder)
    {
        boolean isFlagSet = false;
        final String rawPrefix = getCountryIsoFromLabel(holder);
        final ImageView fl = ((ImageView) row.findViewById(R.id.flag));
        if (rawPrefix != null)
        {
            try
            {
                fl.setImageBitmap(getBitmapFromAsset(getAssetFlagFilePathForPrefix(rawPrefix)));
                isFlagSet = true;
            }
            catch (Throwable th)
            {
                Log.w(String.format("RegistrationActivity error loading flag for prefix:%s e:%s", rawPrefix, th));
            }
        }

        if (!isFlagSet)
            fl.setImageBitmap(null);
    }


    private Bitmap getBitmapFromAsset(String filePath) throws IOException
    {
        AssetManager assManager = mContext.getAssets();
        InputStream is = null;
        try
        {
            is = assManager.open(filePath);
            return BitmapFactory.decodeStream(is);
        }
        finally
        {
            // The stream is closed in every case, and errors from closing are ignored.
            try
            {
                is.close();
            }
            catch (Exception ignored)
            {
            }
        }
    }


    @Override
    public int getCount()
    {
        return mEntries.length;
    }


    @Override
    public Object getItem(int position)
    {
        return mEntries[position];
    }


    @Override
    public long getItemId(int position)
    {
        // Every item reports id 0 and hasStableIds is false, so the spinner cannot rely on ids.
        return 0;
    }


    @Override
    public int getItemViewType(int position)
    {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getSpinnerView(position, convertView, parent);
    }


    @Override
    public int getViewTypeCount()
    {
        return 1;
    }


    @Override
    public boolean hasStableIds()
    {
        return false;
    }


    @Override
    public boolean isEmpty()
    {
        return getCount() == 0;
    }


    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
    }


    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
    }
    
    
    /**
     * Keeps the text before " (": "Poland (+48) [PL]" becomes "Poland".
     */
    protected final String prepareCountryName(String countryName)
    {
        if (countryName != null)
            return countryName.substring(0, countryName.indexOf(PROFILE_COUNTRY_TRIM_SEQ));

        return countryName;
    }

    /**
     * Returns the first index whose label contains "[XX]" with the ISO uppercased, or 0 for an
     * empty ISO or no match.
     */
    public int findCountryPosByIso(String iso)
    {
        if (!iso.equals(""))
        {
            for (int i = 0; i < mEntries.length; i++)
            {
                if (mEntries[i].toString().contains("[" + iso.toUpperCase() + "]"))
                    return i;
            }
        }
        return 0;
    }

    /**
     * Returns the code of the first label containing the uppercased ISO in brackets, so "pl" gives
     * "48"; an empty ISO or no match gives "".
     */
    public String findCountryCodeByIso(String iso)
    {
        if (!iso.equals(""))
        {
            for (int i = 0; i < mEntries.length; i++)
            {
                if (mEntries[i].contains("[" + iso.toUpperCase() + "]"))
                    return getCountryCodeFromLabel(mEntries[i]);
            }
        }
        return "";
    }


}
