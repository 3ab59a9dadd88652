package unique.packagename.settings.preference;

import android.content.Context;
import android.preference.PreferenceActivity.Header;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the headers of a settings screen in rows of the given layout, which holds
 * android.R.id.icon, android.R.id.title and android.R.id.summary.
 */
public class CustomHeaderAdapter extends ArrayAdapter<Header> {

	private final LayoutInflater mInflater;
	private final int mLayoutResId;
	private final boolean mRemoveIconIfEmpty;

	/**
	 * @param removeIconIfEmpty whether a header without an icon drops the icon's space (else the
	 *                          space stays, keeping the titles in line)
	 */
	public CustomHeaderAdapter(Context context, List<Header> headers, int layoutResId, boolean removeIconIfEmpty) {
		super(context, 0, headers);
		mInflater = LayoutInflater.from(context);
		mLayoutResId = layoutResId;
		mRemoveIconIfEmpty = removeIconIfEmpty;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(mLayoutResId, parent, false);
		Header header = getItem(position);
		ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
		TextView title = (TextView) view.findViewById(android.R.id.title);
		TextView summary = (TextView) view.findViewById(android.R.id.summary);

		if (icon != null) {
			if (header.iconRes == 0 && mRemoveIconIfEmpty) {
				icon.setVisibility(View.GONE);
			} else {
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(header.iconRes);
			}
		}
		title.setText(header.getTitle(getContext().getResources()));
		if (summary != null) {
			CharSequence text = header.getSummary(getContext().getResources());
			summary.setText(text);
			summary.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		}
		return view;
	}
}
