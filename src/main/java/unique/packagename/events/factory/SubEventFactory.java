/*
 * Routes an event's lookup and dispatch calls to a base factory chosen by the event's type through
 * EventFactoryProvider. Attachment factories extend it and override only the steps they handle
 * differently. It also offers two shared helpers: a blocking download of an image attachment's
 * original file, and a check of the auto-download preference against the live network state.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;

import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.settings.preference.AutoDownloadPreference;

public abstract class SubEventFactory implements IEventFactory {

	/**
	 * Looks the base factory up again on every call from the event's type alone and keeps no
	 * reference to it; each forwarding method below goes through this lookup.
	 */
	protected IBaseEventFactory getBaseFactory(EventData eventData) {
		return EventFactoryProvider.getBaseEventFactory(eventData.getType());
	}

	@Override
	public List<EventData> findMatched(ContentResolver contentResolver, EventData eventData) {
		return getBaseFactory(eventData).findMatched(contentResolver, eventData);
	}

	@Override
	public EventData findReplayByConfirmationId(ContentResolver contentResolver, EventData eventData) {
		return getBaseFactory(eventData).findReplayByConfirmationId(contentResolver, eventData);
	}

	@Override
	public void dispatchIncomingEvent(Context context, EventData eventData) {
		getBaseFactory(eventData).dispatchIncomingEvent(context, eventData);
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData eventData) {
		getBaseFactory(eventData).dispatchOutgoingEvent(context, eventData);
	}

	@Override
	public void dispatchEventConf(Context context, EventData eventData, Status status, int statusCode) {
		getBaseFactory(eventData).dispatchEventConf(context, eventData, status, statusCode);
	}

	/**
	 * Download image file if it is possible according to
	 * ImageAttachmentEventData. Does not check if file exist.
	 * 
	 * @param context
	 *            application context.
	 * @param eventData
	 *            which contain ImageAttachmentEventData in processing state.
	 * @return http status code after downloading the original file.
	 */
	int downloadFileFromServer(Context context, ImageAttachmentEventData eventData) {
		// Fetches the original file synchronously into the event's original path, using the
		// attachment source id, so the caller is blocked until the download returns.
		AttachmentDownloader.Result result = new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG, eventData.getOrigPath(), eventData.getAttachmentSourceId(), eventData).runInSyncMode();
		// Adds this download's size to the bytes already counted, so bytes from an earlier
		// thumbnail download of the same event stay in the total.
		eventData.setTransferredBytes(eventData.getTransferredBytes() + result.size);
		return result.statusCode;
	}
	
	@Override
	public TinyEventEntry getTinyEventEntry() {
		// Default entry for types without their own tiny entry; subclasses that need one override
		// this.
		return new TinyEventEntry();
	}

	/**
	 * Returns true only when the preference allows a network that is up now. WIFI_AND_3G accepts
	 * mobile or Wi-Fi, WIFI accepts Wi-Fi alone, and any other value gives false. For example,
	 * WIFI with only a mobile link active gives false, so nothing is auto-downloaded.
	 */
	protected boolean checkAutodownload(AutoDownloadPreference.Type t) {
		boolean downloadVideoEnable = false;
		switch (t) {
		case AUTODOWNLOAD_WIFI_AND_3G:
			downloadVideoEnable = VippieApplication.isMobileConnectionActive() || VippieApplication.isWifiConectionActive();
			break;
		case AUTODOWNLOAD_WIFI:
			downloadVideoEnable = VippieApplication.isWifiConectionActive();
			break;
		default:
			break;
		}
		return downloadVideoEnable;
	}

}
