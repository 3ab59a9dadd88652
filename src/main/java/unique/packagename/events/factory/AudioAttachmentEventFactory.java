/*
 * Handles audio attachment events. It creates the audio data and entry types and makes sure an
 * incoming file is on disk before passing the event on. Outgoing uploads move through numbered
 * states before being handed to the base factory from getBaseFactory. Each network step reports an
 * HTTP status, and any status other than 200 is stored with saveWithError, which ends that step.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.parser.AudioAttachmentDataParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.AudioAttachmentEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.tiny.entry.AudioTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.util.StorageUtils;

class AudioAttachmentEventFactory extends SubEventFactory {

    /**
     * One parser instance is shared by every instance of this factory and returned by getParser.
     */
    private final static AudioAttachmentDataParser NEW_INSTANCE_PARSER = new AudioAttachmentDataParser();

    @Override
    public EventData newData() {
        return new AudioAttachmentEventData();
    }

    @Override
    public EventData newData(Cursor c) {
        return new AudioAttachmentEventData(c);
    }

    @Override
    public EventData newData(EventData proto) {
        return new AudioAttachmentEventData(proto);
    }

    @Override
    public EventEntry getEntry() {
        return new AudioAttachmentEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new AudioTinyEventEntry();
    }

    @Override
    public void dispatchIncomingEvent(Context context, EventData data) {

        AudioAttachmentEventData eventData = (AudioAttachmentEventData)data;
        File f = new File(eventData.getOrigPath());

        // Downloads only when the file is absent and full content is wanted; otherwise the event
        // is passed on as is, even with no local file.
        if(!f.exists() && hasDownloadFullContent(eventData)){
            int result = downloadFileFromServer(context, eventData);
            // On failure the status code text is saved as the error, and the base factory never
            // sees the event.
            if(result != 200){
                //not downloaded
                eventData.saveWithError(context, Integer.toString(result));
                return;
            }
        }

        getBaseFactory(eventData).dispatchIncomingEvent(context, data);
    }

    /**
     * The event's own flag wins; only when it is false does the audio auto-download setting
     * decide, through checkAutodownload.
     */
    private boolean hasDownloadFullContent(AudioAttachmentEventData eventData){
        return eventData.hasDownloadFullContent() ? true :
                checkAutodownload(VippieApplication.getSettings().hasDownloadAudioAutomatically());
    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData data) {

        int retCode;

        ImageAttachmentEventData eventData = (ImageAttachmentEventData)data;

        // States -1 and 0 do upload work here and stop. Any other state goes to the base factory
        // once the original file is local.
        switch (eventData.getState()){
            case -1: {

                // With no source id yet there is nothing to register participants for, so the
                // event moves to state 0 and is saved to be processed again.
                if(TextUtils.isEmpty(eventData.getAttachmentSourceId())) {
                    eventData.setState(0);
                    eventData.saveForProcessing(context);
                }else {
                    retCode = getBaseFactory(data).uploadParticipantsToServer(context,
                            eventData.getAttachmentSourceId(), eventData.getNumber());

                    if(retCode == 200) {
                        getBaseFactory(data).sendMessage(eventData, context);
                    }else {
                        eventData.saveWithError(context, String.valueOf(retCode));
                    }
                }
            }
            break;

            case 0: {

                if(TextUtils.isEmpty(eventData.getAttachmentSourceId())) {
                    String mid = getBaseFactory(data).uploadToServer(context, eventData.getNumber(),
                            eventData.getTempOrigPath(), eventData.getAttachmentContentType(), null, eventData);

                    // A returned id longer than three characters counts as success; a shorter
                    // string is itself saved as the error text.
                    if (mid.length() > 3) {
                        eventData.setAttSourceId(mid);
                        // The temp file is renamed to the original path and the temporary name
                        // cleared, and the event is saved before sendMessage.
                        StorageUtils.renameFile(eventData.getTempOrigPath(),
                                eventData.getOrigPath());
                        eventData.setTemporaryFilemame("");
                        eventData.saveForProcessing(context);
                        getBaseFactory(data).sendMessage(eventData, context);
                    }else {
                        eventData.saveWithError(context, mid);
                    }
                }else {
                    // Already uploaded, so only the message is sent.
                    getBaseFactory(data).sendMessage(eventData, context);
                }
            }
            break;

            default:
                // If the local file is present the event passes straight on; otherwise it is
                // downloaded first and passed on only on 200.
                if(new File(eventData.getOrigPath()).exists()){
                    getBaseFactory(data).dispatchOutgoingEvent(context,eventData);
                }else {
                    int result = downloadFileFromServer(context, eventData);
                    if (result == 200) {
                        getBaseFactory(data).dispatchOutgoingEvent(context, eventData);
                    }else {
                        eventData.saveWithError(context, Integer.toString(result));
                    }
                }
        }
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }
}
