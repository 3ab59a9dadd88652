/*
 * Shows an audio attachment in the compact reply preview: the body is an EmojiMap label followed
 * by the clip length in brackets, and the image is hidden.
 */
package unique.packagename.events.tiny.entry;

import android.view.View;

import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.EmojiMap;

public class AudioTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(ViewHolder holder) {
		String body = EmojiMap.getContent(holder.body.getContext(), 4);
		String duration = getDurationString((AudioAttachmentEventData) holder.dataReplay);
		String text = body + duration;
		holder.body.setText(text);
	}

	/**
	 * Returns an empty string for zero or negative durations, so no empty brackets are shown.
	 */
	private String getDurationString(final AudioAttachmentEventData payload) {
		final int duration = payload.getDuration();
		return duration > 0 ? " (" + DateAndTimeFormater.formatDurationMilisec(duration) + ")" : "";
	}

	@Override
	protected void setupImage(ViewHolder holder) {
		holder.image.setVisibility(View.GONE);
	}
}
