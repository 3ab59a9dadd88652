package unique.packagename.contacts.view;

/**
 * What a list row needs of a buddy contact beyond the contacts cursor: the thumbnail of the photo
 * stored under the app account, or null when that account holds none.
 */
public class ContactPartialViewData {

    public String tumbPhotoUri;
}
