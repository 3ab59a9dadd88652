/*
 * Shows a video attachment in the compact reply preview: an EmojiMap label with the clip length in
 * brackets as the body, and the video thumbnail in the image view.
 */
package unique.packagename.events.tiny.entry;

import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.EmojiMap;
import unique.packagename.util.imageloader.AppImageLoader;

public class VideoTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(ViewHolder holder) {
		String body = EmojiMap.getContent(holder.body.getContext(), 3);
		String durationString = getDurationString((VideoAttachmentEventData) holder.dataReplay);
		String text = body + durationString;
		holder.body.setText(text);
	}

	/**
	 * Returns an empty string for zero or negative durations, so no empty brackets are shown.
	 */
	private String getDurationString(final VideoAttachmentEventData payload) {
		final int duration = payload.getDuration();
		return duration > 0 ? " (" + DateAndTimeFormater.formatDurationMilisec(duration) + ")" : "";
	}

	@Override
	protected void setupImage(ViewHolder holder) {
		// Unlike the base and audio entries, the image stays visible; the loader fills it from the
		// thumbnail path using the attachment image options.
		String data = ((VideoAttachmentEventData) holder.dataReplay).resolveThumpPath();
		holder.imageLoader.displayImage(data, holder.image, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT);
	}
}
