/*
 * Renders a chat row for a shared location: a square static map image with an optional place
 * label. newView makes the map a square three quarters of the screen width and colors its corners
 * by message direction. bindView shows the place text from data7 and data5 and loads a map image
 * for the latitude in data2 and the longitude in data1. Clicking opens MapActivity with one marker
 * built from data1, data2 and data4, and an optional zoom from data3.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Locale;

import unique.packagename.R;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.features.geolocation.VippieMark;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.widget.RoundedImageView;

public class LocationEventEntry extends EventEntry {

    public static final String TAG = "LocationEventEntry";

    /**
     * Fraction of the display width used for both sides of the square map; a 720-pixel display
     * gives 540 by 540.
     */
    private static final float VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN = 0.75f;

    private EmotIconsImageGetter mEmotIconsImageGetter;

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache entryCache) {
        View newView = inflateWrappedView(inflater, parent, cursor, R.layout.location_item, viewMode, entryCache);
        LocationEventEntry.ViewHolder holder = (LocationEventEntry.ViewHolder) newView.getTag();
        holder.imageMap = (RoundedImageView) newView.findViewById(R.id.location_image);
        // column 12 flags incoming events
        if (cursor.getInt(12) == 1) {
            holder.imageMap.setRoundedCorners(R.color.messages_incoming_row_bg, 30);
        } else {
            holder.imageMap.setRoundedCorners(R.color.messages_outgoing_row_bg, 30);
        }
        // Done once at inflation, so a recycled row keeps its original size.
        setScreenProportionalSquareImageView(parent, holder.imageMap);
        holder.placeText = (TextView) newView.findViewById(R.id.messages_list_row_text);
        holder.tinyComponent = (FrameLayout) newView.findViewById(R.id.tiny_component);
        mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());

        return newView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache entryCache) {
        super.bindView(view, context, cursor, searchQuery, entryCache);
        LocationEventEntry.ViewHolder holder = (LocationEventEntry.ViewHolder) view.getTag();
        setPlaceText(holder);
        setLocation(holder);
    }

    private void setScreenProportionalSquareImageView(ViewGroup parent, ImageView image) {
        WindowManager wm = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = (int) (display.getWidth() * VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN);
        params.height = params.width;
    }

    /**
     * With data7 "Cafe" and data5 "Main St 1", the text shows "Cafe" on one line and "Main St 1"
     * on the next.
     */
    public void setPlaceText(LocationEventEntry.ViewHolder holder) {
        // data7 alone decides visibility. If data5 is empty, only data7 is shown.
        if (TextUtils.isEmpty(holder.data.getData("data7"))) {
            holder.placeText.setVisibility(View.GONE);
        } else {
            holder.placeText.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(holder.data.getData("data5"))) {
                holder.placeText.setText(holder.data.getData("data7"));
            } else {
                holder.placeText.setText(holder.data.getData("data7") + "\n" + holder.data.getData("data5"));
            }
        }
    }

    void setLocation(LocationEventEntry.ViewHolder holder) {
        try {
            // data2 holds the latitude and data1 the longitude; when either cannot be parsed, the
            // warning is logged and no map image is requested.
            double latitude = Double.parseDouble(holder.data.getData("data2"));
            double longitude = Double.parseDouble(holder.data.getData("data1"));
            // The request asks for 300 by 300, and the scale factor 2 in the URL doubles this to a
            // 600 by 600 pixel image.
            int width = 300;
            int height = 300;
            String url = provideMapURL(latitude, longitude, width, height);
            holder.imageLoader.displayImage(url, holder.imageMap);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Could not parse doubles", e);
        }
    }

    private String provideMapURL(double latitude, double longitude, int width, int height) {
        // Locale.US keeps '.' as the decimal separator; a locale using ',' would turn 52.5 into
        // "52,500000" and break the "lat,lng" pair. %f prints six decimals. "%%7C" emits a literal
        // "%7C", the URL-encoded '|' between the marker color and its coordinates. Zoom is fixed
        // at 14.
        return String.format(Locale.US, "http://maps.googleapis.com/maps/api/staticmap?center=%f,%f&zoom=%d&size=%dx%d&scale=%d&markers=color:blue%%7C%f,%f&sensor=true&visual_refresh=true",
                latitude,
                longitude,
                14,
                width,
                height,
                2, //scale 2 means double size image
                latitude,
                longitude);
    }

    @Override
    public void onItemClick(View view, Activity activity, Object extraData) {
        LocationEventEntry.ViewHolder holder = (LocationEventEntry.ViewHolder) view.getTag();
        final EventData data = holder.data;
        Intent intent = new Intent(activity, MapActivity.class);
        // Exactly one mark is added, and the list is passed to MapActivity as a serializable
        // extra.
        LinkedList<VippieMark> marks = new LinkedList<>();
        // A missing or malformed data1 or data2 is logged and the map is not opened.
        try {
            marks.add(new VippieMark(Double.parseDouble(data.getData("data1")),
                    Double.parseDouble(data.getData("data2")), data.getData("data4")));
        } catch (NumberFormatException | NullPointerException e) {
            Log.w(TAG, "Could not parse location", e);
            return;
        }
        // The markers are put only after parsing succeeded, so MapActivity is never started
        // without a marker.
        intent.putExtra("intent_received_markers", marks);
        // data3 is parsed as a float and passed as the map zoom; without a valid one the map
        // keeps its own zoom.
        try {
            intent.putExtra("intent_zoom", Float.parseFloat(data.getData("data3")));
        } catch (NumberFormatException | NullPointerException e) {
            Log.w(TAG, "Could not parse zoom", e);
        }
        activity.startActivity(intent);
    }

    @Override
    protected LocationEventEntry.ViewHolder getViewHolderInstance(IEntryCache entryCache) {
        return new LocationEventEntry.ViewHolder(entryCache);
    }

    /**
     * Holds the place label and map image found in newView, for reuse on every bind.
     */
    public static class ViewHolder extends EventEntry.ViewHolder {
        TextView placeText;

        RoundedImageView imageMap;

        public ViewHolder(IEntryCache entryCache) {
            super(entryCache);
        }
    }
}
