/*
 * Fills the reply preview for a quoted image event. The body is an EmojiMap label, followed by the
 * caption when there is one, and the image view always shows the thumbnail path that the event
 * data resolves.
 */
package unique.packagename.events.tiny.entry;

import android.text.TextUtils;
import android.view.View;

import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.util.EmojiMap;

/**
 * Reply preview for an image event: the image label with the caption, and the thumbnail.
 */
public class ImageTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(ViewHolder holder) {
		String body = EmojiMap.getContent(holder.body.getContext(), 2);
		String caption = ((ImageAttachmentEventData) holder.dataReplay).getCaption();
		// An empty or null caption leaves the label on its own, with no trailing space.
		holder.body.setText(TextUtils.isEmpty(caption) ? body : body + " " + caption);
	}

	@Override
	protected void setupImage(ViewHolder holder) {
		holder.image.setVisibility(View.VISIBLE);
		String path = ((ImageAttachmentEventData) holder.dataReplay).resolveThumpPath();
		holder.imageLoader.displayImage(path, holder.image, getDisplayOptions(holder.image.getContext()));
	}
}
