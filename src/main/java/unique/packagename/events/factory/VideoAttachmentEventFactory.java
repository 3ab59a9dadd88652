/*
 * Handles video attachment events on top of the base factory for their type. For received videos
 * it makes sure the thumbnail exists before dispatching, and it may also fetch the full video.
 * Whether it does depends on the event's own flag or on the auto-download preference and the
 * current network. For sent videos the event's state chooses between uploading, registering
 * participants, sending, or the same download sequence. Each download or upload runs
 * synchronously, and a non-200 result is saved on the event as error text.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;
import java.net.HttpURLConnection;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.VideoAttachmentDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.VideoAttachmentEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.events.tiny.entry.VideoTinyEventEntry;
import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.util.StorageUtils;

class VideoAttachmentEventFactory extends SubEventFactory {

	/**
	 * A single parser instance is returned by every call to getParser.
	 */
	private static final VideoAttachmentDataParser NEW_INSTANCE_PARSER = new VideoAttachmentDataParser();
	
	@Override
	public EventData newData() {
		return new VideoAttachmentEventData();
	}

	@Override
	public EventData newData(Cursor cursor) {
		return new VideoAttachmentEventData(cursor);
	}

	@Override
	public EventData newData(EventData eventData) {
		return new VideoAttachmentEventData(eventData);
	}

	@Override
	public EventEntry getEntry() {
		return new VideoAttachmentEventEntry();
	}

	@Override
	public TinyEventEntry getTinyEventEntry() {
		return new VideoTinyEventEntry();
	}

	@Override
	public ISipMessageEventParser getParser() {
		return VideoAttachmentEventFactory.NEW_INSTANCE_PARSER;
	}

	@Override
	public void dispatchIncomingEvent(Context context, EventData eventData) {
		// The cast expects only video events to be routed here; any other EventData throws
		// ClassCastException.
		VideoAttachmentEventData videoData = (VideoAttachmentEventData) eventData;
		// With the thumbnail already on disk, the event is dispatched at once. If full content is
		// wanted, dispatchFullVideo then dispatches it a second time once the original is present.
		if (new File(videoData.getThumpPath()).exists()) {
			getBaseFactory(videoData).dispatchIncomingEvent(context, eventData); 
			if (hasDownloadFullContent(videoData)) {
				dispatchFullVideo(context, videoData, false);
			}
		} else {
			// Without a thumbnail, it is fetched first, and the event is dispatched only after
			// that succeeds, either directly or through the full-video path.
			int httpStatusCode = downloadThumbImage(context, videoData);
			if (httpStatusCode == HttpURLConnection.HTTP_OK) {
				if (hasDownloadFullContent(videoData)) {
					dispatchFullVideo(context, videoData, false);
				} else {
					getBaseFactory(videoData).dispatchIncomingEvent(context, eventData);
				}
			} else {
				// A failed thumbnail download is stored as its status code in text, e.g. 404
				// becomes "404", and nothing is dispatched.
				videoData.saveWithError(context, Integer.toString(httpStatusCode));
			}
		}
	}

	/**
	 * An event flagged for full content always gets it; otherwise the stored auto-download
	 * preference and the network that is up now decide.
	 */
	private boolean hasDownloadFullContent(VideoAttachmentEventData videoData) {
		boolean result = true;
		if (!videoData.hasDownloadFullContent()) {
			AutoDownloadPreference.Type downloadFullVideo = VippieApplication.getSettings().hasDownloadVideoAutomatically();
			result = checkAutodownload(downloadFullVideo);
		}
		return result;
	}

	private void dispatchFullVideo(Context context, VideoAttachmentEventData videoData, boolean outgoing) {
		// An original file already on disk skips the download, so a repeat pass does not fetch it
		// again.
		if (new File(videoData.getOrigPath()).exists()) {
			dispatch(context, videoData, outgoing);
		} else {
			int httpStatusCode = downloadFullVideo(context, videoData);
			if (httpStatusCode == HttpURLConnection.HTTP_OK) {
				dispatch(context, videoData, outgoing);
			} else {
				videoData.saveWithError(context, Integer.toString(httpStatusCode));
			}
		}
	}

	/** An event of the user's own goes through the outgoing dispatch, any other through the incoming one. */
	private void dispatch(Context context, VideoAttachmentEventData videoData, boolean outgoing) {
		if (outgoing) {
			getBaseFactory(videoData).dispatchOutgoingEvent(context, videoData);
		} else {
			getBaseFactory(videoData).dispatchIncomingEvent(context, videoData);
		}
	}

	private int downloadFullVideo(Context context, VideoAttachmentEventData eventData) {
		// Unlike the base class helper, this takes the source id from the event's "data1" value;
		// the downloaded size is still added to the event's transferred bytes.
		AttachmentDownloader.Result result = new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG, eventData.getOrigPath(), eventData.getData("data1"), eventData).runInSyncMode();
		eventData.setTransferredBytes(eventData.getTransferredBytes() + result.size);
		return result.statusCode;
	}

	private int downloadThumbImage(Context context, ImageAttachmentEventData eventData) {
		// The thumbnail download passes null where the full-video download passes the event, and
		// its size is likewise added to the transferred bytes.
		AttachmentDownloader.Result result = new AttachmentDownloader(context, AttachmentDownloader.Type.THUMB, eventData.getThumpPath(), eventData.getData("data1"), null).runInSyncMode();
		eventData.setTransferredBytes(eventData.getTransferredBytes() + result.size);
		return result.statusCode;
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData eventData) {
		VideoAttachmentEventData videoData = (VideoAttachmentEventData) eventData;
		// State -2 goes straight to the base outgoing dispatch, and -1 and 0 work from the
		// attachment source id. Any other value runs the thumbnail and full-video sequence used
		// for received videos, but ends in the outgoing dispatch.
		switch (videoData.getState()) {
		case -2:
			getBaseFactory(eventData).dispatchOutgoingEvent(context, videoData);
			break;
		case -1:
			// With no source id yet, the state is set to 0 and the event is saved for processing,
			// so the next pass takes the upload branch below.
			if (TextUtils.isEmpty(videoData.getAttachmentSourceId())) {
				videoData.setState(0);
				videoData.saveForProcessing(context);
			} else {
				// With a source id, the participants are registered on the server first, and the
				// message is sent only when that returns HTTP 200.
				int statusCode = getBaseFactory(eventData).uploadParticipantsToServer(context, videoData.getAttachmentSourceId(), videoData.getNumber());
				if (statusCode == HttpURLConnection.HTTP_OK) {
					getBaseFactory(eventData).sendMessage(videoData, context);
				} else {
					videoData.saveWithError(context, String.valueOf(statusCode));
				}
			}
			break;
        case 0:
        	if (TextUtils.isEmpty(videoData.getAttachmentSourceId())) {
        		// Uploads the temporary original and thumbnail together. A returned text longer
        		// than three characters is kept as the new source id; a result of three or fewer
        		// characters is saved as the error instead.
        		String result = getBaseFactory(eventData).uploadToServer(context, videoData.getNumber(), videoData.getTempOrigPath(), videoData.getAttachmentContentType(), videoData.getTempThumbPath(), videoData);
        		if (result.length() > 3) {
        			videoData.setAttSourceId(result);
        			// The temporary files are renamed to their final paths only after a successful
        			// upload. The temporary name is then cleared and the event saved before the
        			// message is sent.
        			StorageUtils.renameFile(videoData.getTempThumbPath(), videoData.getThumpPath());
        			StorageUtils.renameFile(videoData.getTempOrigPath(), videoData.getOrigPath());
        			videoData.setTemporaryFilemame("");
					videoData.saveForProcessing(context);
					getBaseFactory(eventData).sendMessage(videoData, context);
        		} else {
        			videoData.saveWithError(context, result);
        		}
        	} else {
        		// An attachment that already has a source id is only sent; nothing is uploaded
        		// again.
        		getBaseFactory(videoData).sendMessage(videoData, context);
        	}
        	break;
		default:
			// Here outgoing is true, so every dispatch in this sequence, including the one after
			// the full download, goes through dispatchOutgoingEvent.
			if (new File(videoData.getThumpPath()).exists()) {
				getBaseFactory(videoData).dispatchOutgoingEvent(context, eventData); 
				if (hasDownloadFullContent(videoData)) {
					dispatchFullVideo(context, videoData, true);
				}
			} else {
				int httpStatusCode = downloadThumbImage(context, videoData);
				if (httpStatusCode == HttpURLConnection.HTTP_OK) {
					if (hasDownloadFullContent(videoData)) {
						dispatchFullVideo(context, videoData, true);
					} else {
						getBaseFactory(videoData).dispatchOutgoingEvent(context, eventData);
					}
				} else {
					videoData.saveWithError(context, Integer.toString(httpStatusCode));
				}
			}
			break;
		}
	}	
}
