/*
 * Backs a list view of PlaceItem rows, each showing a name, an address and an icon loaded by URL
 * through the shared image loader. It keeps the caller's list itself rather than a copy, so the
 * caller's changes show after notifyDataSetChanged. getView reuses recycled rows through a
 * ViewHolder kept in the row's tag.
 */
package unique.packagename.features.geolocation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.util.imageloader.AppImageLoader;

class LocationsAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;

	private ImageLoader mImageLoader;

	private List<PlaceItem> addresses;

	public LocationsAdapter(Context context, List<PlaceItem> places) {
		addresses = new ArrayList<PlaceItem>();
		addresses = places;
		mImageLoader = AppImageLoader.getInstance();
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Compares every entry with equals and returns the index of the last match, or -1 if none
	 * matches.
	 */
	public int getPlacePosition(PlaceItem item){
		int position = -1;
		for(int i=0;i<addresses.size();i++) {
			if(addresses.get(i).equals(item))
				position = i;
		}
		return position;
	}

	@Override
	public int getCount() {
		return addresses.size();
	}

	@Override
	public PlaceItem getItem(int position) {
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0L;
	}

	private class ViewHolder {
		TextView address;
		TextView name;
		ImageView avatar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			holder = new ViewHolder();
			// The row is inflated with no parent, so layout params on its root element are not
			// applied.
			convertView = mLayoutInflater.inflate(R.layout.location_list_row,
					null);
			holder.address = (TextView) convertView
					.findViewById(R.id.map_row_address);
			holder.name = (TextView) convertView.findViewById(R.id.map_row_name);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.map_row_avatar);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set on both paths, and on reuse it is the same holder that was read.
		convertView.setTag(holder);

		PlaceItem data = addresses.get(position);
		Log.d("MapActivity place details url: " + data.getUrl());
		holder.name.setText(data.getName());
		holder.address.setText(data.getAddress());
		// The icon arrives after the row is returned, because the image loader fetches it in the
		// background.
		mImageLoader.displayImage(data.getIconUrl(), holder.avatar);

		return convertView;
	}

	public boolean isEmpty() {
		return addresses.isEmpty();
	}
}
