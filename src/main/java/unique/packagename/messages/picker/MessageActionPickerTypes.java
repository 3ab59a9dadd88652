package unique.packagename.messages.picker;

import unique.packagename.R;

/**
 * What can be attached to a message, with the icon and label the picker shows for it. Parcelled as
 * its ordinal.
 */
public enum MessageActionPickerTypes {
    GALLERY(R.drawable.files, R.string.gallery_attachment),
    PHOTO(R.drawable.ic_select_picture_contact_default, R.string.image_attachment),
    VIDEO(R.drawable.contact_info_free_video, R.string.video_attachment),
    LOCATION(R.drawable.map_marker_place, R.string.location_attachment),
    CONTACT(R.drawable.ic_list_contact, R.string.notification_vcard_attachment),
    DOCUMENT(R.drawable.ic_doc, R.string.notification_file_attachment);

    private final int mIdIcon;
    private final int mIdName;

    MessageActionPickerTypes(int idIcon, int idName) {
        mIdIcon = idIcon;
        mIdName = idName;
    }

    public int getIdIcon() {
        return mIdIcon;
    }

    public int getIdName() {
        return mIdName;
    }
}
