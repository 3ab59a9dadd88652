/*
 * Handles contact card events whose card may carry a photo. A card with a photo id needs that
 * photo file on disk before the base factory gets the event, and the photo is downloaded when
 * missing. Outgoing cards go through numbered states. One state registers participants for the
 * uploaded photo, one uploads a temp photo and swaps in the server id, and the others make sure
 * the photo is local before passing the card on. Any status other than 200, or a short upload id,
 * is saved with saveWithError and stops processing.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ContactVCardDataParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.ContactVCardEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.tiny.entry.ContactVCardTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.util.StorageUtils;

public class ContactVCardEventFactory extends SubEventFactory {

    /**
     * A shared parser instance returned by getParser.
     */
    private final static ContactVCardDataParser NEW_INSTANCE_PARSER = new ContactVCardDataParser();

    @Override
    public EventData newData() {
        return new ContactVCardEventData();
    }

    @Override
    public EventData newData(Cursor c) {
        return new ContactVCardEventData(c);
    }

    @Override
    public EventData newData(EventData proto) {
        return new ContactVCardEventData(proto);
    }

    @Override
    public EventEntry getEntry() {
        return new ContactVCardEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new ContactVCardTinyEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }

    @Override
    public void dispatchIncomingEvent(Context context, EventData data) {

        ContactVCardEventData vcardData = (ContactVCardEventData)data;

        // No photo id means there is nothing to fetch, so the event goes straight on.
        if(TextUtils.isEmpty(vcardData.getPhotoId())){
            getBaseFactory(data).dispatchIncomingEvent(context, data);

        }else {

            File f = new File(vcardData.getPhotoPath());
            if(f.exists()){
               getBaseFactory(data).dispatchIncomingEvent(context, data);
            }else {
                int retResponseCode = downloadPhoto(context, vcardData);

                if (retResponseCode == 200) {
                    getBaseFactory(data).dispatchIncomingEvent(context, data);
                } else {
                    data.saveWithError(context, Integer.toString(retResponseCode));
                }
            }
        }
    }

    /**
     * Downloads the original photo for the card's photo id to its photo path synchronously, so
     * callers block until it finishes. The reported size is added to the transferred byte count
     * whatever the status, and the status code is returned.
     */
    private int downloadPhoto(Context context, ContactVCardEventData vcardData){

        AttachmentDownloader downloader = new AttachmentDownloader(context,
                AttachmentDownloader.Type.ORIG, vcardData.getPhotoPath(), vcardData.getPhotoId(),
                null);

        AttachmentDownloader.Result downloadResult = downloader.runInSyncMode();

        vcardData.setTransferredBytes(vcardData.getTransferredBytes() + downloadResult.size);

        return downloadResult.statusCode;

    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData data) {

        int retResponseCode;

        ContactVCardEventData vcardData = (ContactVCardEventData)data;

        switch (vcardData.getState()){
            // State -2 skips all upload work.
            case -2:
                getBaseFactory(data).dispatchOutgoingEvent(context, vcardData);
            break;

            case -1: {

                // Without a photo id no participants can be registered, so the card moves to state
                // 0 and is saved to be processed again.
                if(TextUtils.isEmpty(vcardData.getPhotoId())){
                    vcardData.setState(0);
                    vcardData.saveForProcessing(context);
                    break;
                }

                retResponseCode = getBaseFactory(data).uploadParticipantsToServer(context,
                        vcardData.getPhotoId(), vcardData.getNumber());

                if(retResponseCode == 200){
                    getBaseFactory(data).sendMessage(vcardData, context);
                }else {
                    vcardData.saveWithError(context, String.valueOf(retResponseCode));
                }
            }
            break;

            case 0: {

                // The card is sent as is when there is no temp photo to upload or the photo
                // already has a server id.
                if(TextUtils.isEmpty(vcardData.getPhotoTempId()) ||
                        !TextUtils.isEmpty(vcardData.getPhotoId())){
                    getBaseFactory(data).sendMessage(vcardData, context);
                    break;
                }

                String sourceId = getBaseFactory(data).uploadToServer(context,
                        vcardData.getNumber(), vcardData.getPhotoTempPath(),
                        vcardData.getPhotoContentType(), null, vcardData);

                // A returned id longer than three characters is taken as success; a shorter string
                // is saved as the error text.
                if(sourceId.length() > 3){
                    // The server id replaces the temp id, the temp file moves to the photo path,
                    // and the temp id is cleared. The card is then saved before sendMessage, so
                    // the stored card no longer refers to the temp photo.
                    vcardData.replaceTempPhotoId(sourceId);
                    vcardData.setPhotoId(sourceId);
                    StorageUtils.renameFile(vcardData.getPhotoTempPath(), vcardData.getPhotoPath());
                    vcardData.setPhotoTempId("");
                    vcardData.saveForProcessing(context);
                    getBaseFactory(data).sendMessage(vcardData, context);
                }else {
                    vcardData.saveWithError(context, sourceId);
                }
            }
            break;

            default:

                // A card without a photo needs no file check.
                if(TextUtils.isEmpty(vcardData.getPhotoId())){
                    getBaseFactory(data).dispatchOutgoingEvent(context,vcardData);
                    return;
                }

                File f = new File(vcardData.getPhotoPath());
                // An existing photo passes straight on; otherwise the photo is downloaded first
                // and the card passed on only on 200.
                if(f.exists()){
                    getBaseFactory(data).dispatchOutgoingEvent(context, vcardData);
                }else {
                    int downstatus = downloadPhoto(context, vcardData);
                    if(downstatus == 200){
                        getBaseFactory(data).dispatchOutgoingEvent(context, vcardData);
                    }else {
                        vcardData.saveWithError(context, Integer.toString(downstatus));
                    }
                }
        }
    }
}
