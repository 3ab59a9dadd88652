package unique.packagename.events.factory;

import android.content.Context;

import unique.packagename.events.data.EventData;

/**
 * Factory of a conversation type (3 one-to-one, 4 group chat) that the subtype factories hand
 * their sending and attachment transfers to.
 */
public interface IBaseEventFactory extends IEventFactory {

	void sendMessage(EventData eventData, Context context);

	/**
	 * Uploads a file for the recipients and returns the attachment id, or an error code of at most
	 * three characters.
	 */
	String uploadToServer(Context context, String number, String path, String contentType, String thumbPath, EventData eventData);

	/**
	 * Grants the recipients access to an already uploaded attachment; returns the HTTP status.
	 */
	int uploadParticipantsToServer(Context context, String attachmentId, String number);
}
