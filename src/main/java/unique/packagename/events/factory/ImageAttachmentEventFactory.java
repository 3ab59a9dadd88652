/*
 * Handles image attachment events, which carry both a thumbnail and an original file. It supplies
 * the image-specific data, entry, tiny entry and parser objects, and it prepares the files before
 * passing events to the base factory from getBaseFactory. Events received, and outgoing events in
 * other states, first make sure the thumbnail exists, downloading it at half the display size if
 * needed. They then fetch the original when the event or the image auto-download setting allows
 * it. Outgoing events in states -2, -1 and 0 instead go through upload and send steps, with the
 * thumbnail uploaded together with the original, and every transfer adds its size to the event's
 * transferred bytes.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.ImageAttachmentDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.ImageAttachmentEventEntry;
import unique.packagename.events.tiny.entry.ImageTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.util.StorageUtils;

class ImageAttachmentEventFactory extends SubEventFactory {

    /**
     * Being static, this one parser instance is shared by every call to getParser on every
     * instance of this factory.
     */
    private static final ImageAttachmentDataParser NEW_INSTANCE_PARSER = new ImageAttachmentDataParser();
    
    /**
     * Scales the display size down to the requested thumbnail size; for example, a 1080 by 1920
     * display asks for a 540 by 960 thumbnail.
     */
    private double THUMB_FACTOR = 0.5f;
    
    @Override
    public EventData newData() {
        return new ImageAttachmentEventData();
    }
    
    @Override
    public EventData newData(Cursor c) {
        return new ImageAttachmentEventData(c);
    }
    
    @Override
    public EventData newData(EventData data) {
        return new ImageAttachmentEventData(data);
    }

    @Override
    public EventEntry getEntry() {
        return new ImageAttachmentEventEntry();
    }
    
    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new ImageTinyEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }
    
    @Override
    public void dispatchIncomingEvent(Context context, EventData data) {
        ImageAttachmentEventData imageData = (ImageAttachmentEventData)data;
        // With the thumbnail already present, the event is dispatched at once and the original
        // fetched afterwards. When full download is allowed, the base incoming dispatch therefore
        // runs a second time from dispatchFullImage, and a failed original download then saves an
        // error on an event already dispatched.
        if(new File(imageData.getThumpPath()).exists()) {
            getBaseFactory(imageData).dispatchIncomingEvent(context, data);
            if(allowFullDownload(imageData)) {
                dispatchFullImage(context, imageData, false);
            }
            return;
        }
        int statusCode = downloadThumbImage(context, imageData);
        // After a fresh thumbnail download, the event is dispatched once: through
        // dispatchFullImage if the original may be fetched, otherwise directly. A non-200
        // thumbnail status is saved as the error.
        if(statusCode == 200) {
            if(allowFullDownload(imageData)) {
                dispatchFullImage(context, imageData, false);
                return;
            }                
            getBaseFactory(imageData).dispatchIncomingEvent(context, data);
            return;
        }
        imageData.saveWithError(context, Integer.toString(statusCode));
    }

    /**
     * An explicit full-content flag on the event wins; otherwise the image auto-download setting
     * decides through checkAutodownload.
     */
    private boolean allowFullDownload(ImageAttachmentEventData imageData) {
        if(imageData.hasDownloadFullContent()) {
            return true;
        }
        return checkAutodownload(VippieApplication.getSettings().hasDownloadImageAutomatically());
    }

    /**
     * Dispatches in the given direction once the original is on disk, downloading it first when it
     * is missing. A non-200 status is saved as the error and nothing is dispatched.
     */
    private void dispatchFullImage(Context context, ImageAttachmentEventData imageData, boolean outgoing) {
        if(new File(imageData.getOrigPath()).exists()) {
            dispatch(context, imageData, outgoing);
            return;
        }
        int statusCode = downloadFullImage(context, imageData);
        if(statusCode == 200) {
            dispatch(context, imageData, outgoing);
            return;
        }
        imageData.saveWithError(context, Integer.toString(statusCode));
    }

    /** An event of the user's own goes through the outgoing dispatch, any other through the incoming one. */
    private void dispatch(Context context, ImageAttachmentEventData imageData, boolean outgoing) {
        if(outgoing) {
            getBaseFactory(imageData).dispatchOutgoingEvent(context, imageData);
        } else {
            getBaseFactory(imageData).dispatchIncomingEvent(context, imageData);
        }
    }

    /**
     * Synchronously downloads the original from the location in data1 to the original path, and
     * adds the received size to the transferred bytes before returning the status code.
     */
    private int downloadFullImage(Context context, ImageAttachmentEventData imageData) {
        AttachmentDownloader downloader = new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG, imageData.getOrigPath(), imageData.getData("data1"), imageData);
        AttachmentDownloader.Result someSize = downloader.runInSyncMode();
        imageData.setTransferredBytes(imageData.getTransferredBytes() + someSize.size);
        return someSize.statusCode;
    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData data) {
        ImageAttachmentEventData imageData = (ImageAttachmentEventData)data;
        switch(imageData.getState()) {
        case -2:
            getBaseFactory(data).dispatchOutgoingEvent(context, imageData);
            break;
        case -1:
            // A known source id means the upload is done, so only the participant list is sent
            // under it before the message. Without one, the event is set to state 0 and saved for
            // processing, state 0 being the one whose branch uploads.
            if(!TextUtils.isEmpty(imageData.getAttachmentSourceId())) {
                String confid = imageData.getAttachmentSourceId();
                int statusCode = getBaseFactory(data).uploadParticipantsToServer(context, confid, imageData.getNumber());
                if(statusCode != 200) {
                    imageData.saveWithError(context, String.valueOf(statusCode));
                    break;
                }

                getBaseFactory(data).sendMessage(imageData, context);
                break;
            } else {
                imageData.setState(0);
                imageData.saveForProcessing(context);
            }
            break;
        case 0:
            // The upload passes the temporary thumbnail path along with the temporary original. A
            // result longer than three characters is the new source id; anything shorter, such as
            // "404", is a status code saved as the error.
            if(TextUtils.isEmpty(imageData.getAttachmentSourceId())) {
                String attsourceid = getBaseFactory(data).uploadToServer(context, imageData.getNumber(), imageData.getTempOrigPath(), imageData.getAttachmentContentType(), imageData.getTempThumbPath(), imageData);
                if(attsourceid.length() > 3) {
                    imageData.setAttSourceId(attsourceid);
                    // Both temporary files are renamed to their final paths only after a
                    // successful upload, and the temporary filename is cleared and saved before
                    // the message is sent.
                    StorageUtils.renameFile(imageData.getTempThumbPath(), imageData.getThumpPath());
                    StorageUtils.renameFile(imageData.getTempOrigPath(), imageData.getOrigPath());
                    imageData.setTemporaryFilemame("");
                    imageData.saveForProcessing(context);
                    getBaseFactory(data).sendMessage(imageData, context);

                } else {
                    imageData.saveWithError(context, attsourceid);
                }
            } else {
                getBaseFactory(data).sendMessage(imageData, context);
            }

            break;
        default:
            // Other states only need the files locally and follow the incoming flow in the
            // outgoing direction. The event is dispatched at once when the thumbnail exists,
            // otherwise the thumbnail is downloaded first, and then the original is fetched if
            // allowed.
            if(new File(imageData.getThumpPath()).exists()) {
                getBaseFactory(data).dispatchOutgoingEvent(context, imageData);
                if(allowFullDownload(imageData)) {
                    dispatchFullImage(context, imageData, true);
                }
                return;
            }
            int statusCode = downloadThumbImage(context, imageData);
            if(statusCode == 200) {
                if(allowFullDownload(imageData)) {
                    dispatchFullImage(context, imageData, true);
                    return;
                }
                getBaseFactory(data).dispatchOutgoingEvent(context, imageData);
                return;
            }
            imageData.saveWithError(context, Integer.toString(statusCode));
            break;
        }
    }

    /**
     * Requests a thumbnail of half the default display's width and height, truncated to int, from
     * the location in data1, and stores it at the thumbnail path. The received size is added to
     * the transferred bytes.
     */
    private int downloadThumbImage(Context context, ImageAttachmentEventData imageData) {

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        AttachmentDownloader downloader = new AttachmentDownloader(context, AttachmentDownloader.Type.THUMB, imageData.getThumpPath(), imageData.getData("data1"), (int)(display.getWidth() * THUMB_FACTOR), (int)(display.getHeight() * THUMB_FACTOR), imageData);
        AttachmentDownloader.Result someSize = downloader.runInSyncMode();
        imageData.setTransferredBytes(imageData.getTransferredBytes() + someSize.size);
        return someSize.statusCode;
    }
}
