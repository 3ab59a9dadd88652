/*
 * Binds rows of the contacts search cursor. The cursor arrives later through swapCursor, and the
 * buddy map through the base class. bindView reads the display name, status, id and thumbnail
 * columns by their ContactsSearchQuery indexes. When the buddy map holds a photo of the app
 * account, that photo takes precedence over the cursor's thumbnail.
 */
package unique.packagename.contacts.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Contact rows of a ContactsSearchQuery cursor: name with the search text highlighted, status
 * text and photo. Buddies show the photo of the app account when it has one.
 */
public class ContactsCursorAdapter extends ContactsBaseCursorAdapter {

    private final LayoutInflater mInflater;
    private final ContactsSearchQuery mQueryParams;
    private final int mRowLayoutRes;
    private final TextAppearanceSpan mHighlightTextSpan;

    public ContactsCursorAdapter(Activity activity, ContactsSearchQuery queryParams, ContactPickMode pickMode,
                                 int rowLayoutRes) {
        // Starts with no cursor and flags 0; rows appear only once swapCursor hands a cursor in.
        super(activity, null, 0);
        mInflater = LayoutInflater.from(activity);
        mQueryParams = queryParams;
        mRowLayoutRes = rowLayoutRes;
        mHighlightTextSpan = new TextAppearanceSpan(activity, R.style.searchTextHiglight);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Rows are inflated from the layout given at construction, so one adapter serves different
        // row designs.
        View row = mInflater.inflate(mRowLayoutRes, parent, false);
        // The per-row actions popup belongs to the contact tree only.
        View action = row.findViewById(R.id.contacts_actions);
        if (action != null) {
            action.setVisibility(View.GONE);
        }
        return row;
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        String name = cursor.getString(ContactsSearchQuery.DISPLAY_NAME);
        TextView nameView = (TextView) row.findViewById(R.id.contacts_row_name);
        String query = mQueryParams.getTextQuery();
        // Finds the first case-insensitive match of the search text in the name. For example, name
        // "Anna Smith" and query "sm" give start 5 and a highlight over characters 5 to 7. The
        // loop stops at the first hit or when the query no longer fits in the rest of the name.
        int start = -1;
        for (int i = 0; !TextUtils.isEmpty(query) && name != null && start == -1
                && i + query.length() <= name.length(); i++) {
            if (name.regionMatches(true, i, query, 0, query.length())) {
                start = i;
            }
        }
        // An empty query, a null name or no match leaves the name unstyled.
        if (start == -1) {
            nameView.setText(name);
        } else {
            SpannableString highlighted = new SpannableString(name);
            highlighted.setSpan(mHighlightTextSpan, start, start + query.length(), 0);
            nameView.setText(highlighted);
        }

        TextView presence = (TextView) row.findViewById(R.id.contacts_row_presence);
        // Layouts without a presence view skip the status; a null status shows as empty text.
        if (presence != null) {
            String status = cursor.getString(ContactsSearchQuery.STATUS);
            presence.setText(status == null ? "" : status);
        }

        ImageView avatar = (ImageView) row.findViewById(R.id.avatar_image);
        if (avatar != null) {
            ContactPartialViewData partial = getPartialContact(cursor.getLong(ContactsSearchQuery.ID));
            // Uses the app account thumbnail when the contact is in the buddy map and has one;
            // otherwise it uses the cursor's thumbnail column, whether or not the contact is a
            // buddy.
            String photo = partial != null && partial.tumbPhotoUri != null ? partial.tumbPhotoUri
                    : cursor.getString(ContactsSearchQuery.PHOTO_THUMBNAIL_DATA);
            AppImageLoader.getInstance().displayPhoto(photo, avatar, name);
        }
    }
}
