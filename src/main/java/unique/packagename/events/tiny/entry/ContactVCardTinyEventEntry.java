/*
 * Fills the reply preview for a quoted contact card. The body joins an EmojiMap label with the
 * card's data2 value, and the image shows the card's photo only when it has a photo id or a
 * temporary photo id.
 */
package unique.packagename.events.tiny.entry;

import android.text.TextUtils;
import android.view.View;

import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.util.EmojiMap;

/**
 * Reply preview for a contact card: the card label with the contact name, and its photo if any.
 */
public class ContactVCardTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(ViewHolder holder) {
		holder.body.setText(EmojiMap.getContent(holder.body.getContext(), 5) + " " + holder.dataReplay.getData("data2"));
	}

	@Override
	protected void setupImage(ViewHolder holder) {
		ContactVCardEventData vCard = (ContactVCardEventData) holder.dataReplay;
		// Visibility is set in both branches because the holder's views may last have shown
		// another event.
		if (TextUtils.isEmpty(vCard.getPhotoId()) && TextUtils.isEmpty(vCard.getPhotoTempId())) {
			holder.image.setVisibility(View.GONE);
		} else {
			holder.image.setVisibility(View.VISIBLE);
			holder.imageLoader.displayImage(vCard.resolvePhotoPath(), holder.image, getDisplayOptions(holder.image.getContext()));
		}
	}
}
