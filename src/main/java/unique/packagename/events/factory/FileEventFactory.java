/*
 * Handles generic file attachment events: it supplies the file-specific data, entry, tiny entry
 * and parser objects, and it makes sure the file is present locally or uploaded before handing an
 * event to the base factory from getBaseFactory. For incoming events, it downloads the original
 * when the original is missing and full download is allowed. Outgoing events take a different path
 * for state -2, -1, 0 or any other state, copying, uploading, renaming or downloading as that
 * state needs. Each download and upload adds its size to the event's transferred byte count. A
 * failure ends in saveWithError with a status code instead of the base dispatch.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.parser.FileDataParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.FileEventEntry;
import unique.packagename.events.tiny.entry.FileTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.util.StorageUtils;

public class FileEventFactory extends SubEventFactory {

    private static final String TAG = "FileEventFactory";
    /**
     * Being static, this one parser instance is shared by every call to getParser on every
     * instance of this factory.
     */
    private static final FileDataParser NEW_INSTANCE_PARSER = new FileDataParser();
    
    @Override
    public EventData newData() {
        return new FileEventData();
    }
    
    @Override
    public EventData newData(Cursor c) {
        return new FileEventData(c);
    }
    
    @Override
    public EventData newData(EventData data) {
        return new FileEventData(data);
    }

    @Override
    public EventEntry getEntry() {
        return new FileEventEntry();
    }
    
    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new FileTinyEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }
    
    @Override
    public void dispatchIncomingEvent(Context context, EventData data) {
        FileEventData fileData = (FileEventData)data;
        // A download happens only when the original is missing and either the event asks for full
        // content or the auto-download setting allows it. Otherwise the event goes straight to the
        // base factory, even without a local file.
        if(!new File(fileData.getOrigPath()).exists() && hasDownloadFullContent(fileData)) {
            int statusCode = downloadFile(context, fileData);
            // Any status other than 200 is recorded as the error and ends the dispatch, so the
            // base factory never sees an event whose download failed.
            if(statusCode != 200) {
                fileData.saveWithError(context, Integer.toString(statusCode));
                return;
            }
        }
        getBaseFactory(fileData).dispatchIncomingEvent(context, fileData);
    }

    /**
     * The event's own full-content flag wins; only without it does the file auto-download setting
     * decide, through checkAutodownload.
     */
    private boolean hasDownloadFullContent(FileEventData fileData) {
        if(fileData.hasDownloadFullContent()) {
            return true;
        }
        return checkAutodownload(VippieApplication.getSettings().hasDownloadFileAutomatically());
    }
    
    @Override
    public void dispatchOutgoingEvent(Context context, EventData data) {
        FileEventData fileData = (FileEventData)data; 
        switch(fileData.getState()) {
        // State -2 needs no attachment work and goes straight to the base outgoing dispatch.
        case -2:
            getBaseFactory(fileData).dispatchOutgoingEvent(context, fileData);
            break;
        case -1:
            // With a source id already known, the participants are registered under it and then
            // the message is sent. Without one, the event is moved to state 0 and saved for
            // processing, state 0 being the one whose branch performs the upload.
            if(!TextUtils.isEmpty(fileData.getAttachmentSourceId())) {
                String confid = fileData.getAttachmentSourceId();
                int statusCode = getBaseFactory(data).uploadParticipantsToServer(context, confid, fileData.getNumber());
                if(statusCode != 200) {
                    fileData.saveWithError(context, String.valueOf(statusCode));
                    break;
                }
                getBaseFactory(data).sendMessage(fileData, context);
                break;
            } else {
                fileData.setState(0);
                fileData.saveForProcessing(context);
            }
            break;
        case 0:
            // A content URI without a temporary filename means the content has not been copied
            // yet. A fresh local id becomes the filename, the content is copied to the temporary
            // path, and the URI is cleared and saved, so this copy step is skipped once it has
            // succeeded.
            if(!TextUtils.isEmpty(fileData.getTemporaryUri()) && TextUtils.isEmpty(fileData.getTemporaryFilename())) {
                try {
                    fileData.setTemporaryFilemame(EventData.generateLocalAttId());
                    StorageUtils.copyFromUriToFile(context, Uri.parse(fileData.getTemporaryUri()), new File(fileData.getTempOrigPath()));
                    fileData.setTemporaryUri("");
                    fileData.saveForProcessing(context);
                } catch(IOException ex) {
                    Log.e(TAG, "Cannot copy from Uri to file", ex);
                    // A failed copy is recorded with code 998 and the upload is not attempted.
                    fileData.saveWithError(context, Integer.toString(998));
                    break;
                }
            }
            // The temporary file is uploaded with no body. A returned string longer than three
            // characters is taken as the new source id, while a shorter one is a status code; for
            // example "500" has length 3 and is saved as the error.
            if(TextUtils.isEmpty(fileData.getAttachmentSourceId())) {
                String attsourceid = getBaseFactory(data).uploadToServer(context, fileData.getNumber(), fileData.getTempOrigPath(), fileData.getAttachmentContentType(), null, fileData);
                if(attsourceid.length() > 3) {
                    fileData.setAttSourceId(attsourceid);
                    // Only after a successful upload is the temporary file renamed to its final
                    // path and the temporary filename cleared, so a failed upload leaves the
                    // temporary copy in place.
                    StorageUtils.renameFile(fileData.getTempOrigPath(), fileData.getOrigPath());
                    fileData.setTemporaryFilemame("");
                    fileData.saveForProcessing(context);
                    getBaseFactory(fileData).sendMessage(data, context);

                } else {
                    fileData.saveWithError(context, attsourceid);
                }
            } else {
                getBaseFactory(fileData).sendMessage(data, context);
            }
            break;
        default:
            // Other states only need the file locally: if it already exists at the resolved URI it
            // is dispatched at once, otherwise it is downloaded first and any non-200 status is
            // saved as an error.
            if(new File(fileData.resolveUri().toString()).exists()) {
                getBaseFactory(fileData).dispatchOutgoingEvent(context, fileData);
                return;
            }

            int statusCode = downloadFile(context, fileData);
            if(statusCode == 200) {
                getBaseFactory(fileData).dispatchOutgoingEvent(context, fileData);
                return;
            }
            fileData.saveWithError(context, Integer.toString(statusCode));

            break;
        }
    }



    /**
     * Synchronously downloads the original from the location held in data1 to the original path,
     * adds the bytes received to the running transferred total, and returns the status code, where
     * callers take 200 as success.
     */
    private int downloadFile(Context context, FileEventData fileData) {
        AttachmentDownloader downloader = new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG, fileData.getOrigPath(), fileData.getData("data1"), fileData);
        AttachmentDownloader.Result someSize = downloader.runInSyncMode();
        fileData.setTransferredBytes(fileData.getTransferredBytes() + someSize.size);
        return someSize.statusCode;

    }

}
