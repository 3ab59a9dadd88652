package unique.packagename.events.tiny.entry;

import android.text.TextUtils;
import android.view.View;

import unique.packagename.events.data.LinkEventData;

/**
 * Reply preview for a link: the page headline (or the URL) and the page icon when there is one.
 */
public class LinkTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(ViewHolder holder) {
		LinkEventData link = (LinkEventData) holder.dataReplay;
		holder.body.setText(TextUtils.isEmpty(link.getHeadLine()) ? link.getMessageBody() : link.getHeadLine());
	}

	@Override
	protected void setupImage(ViewHolder holder) {
		String icon = ((LinkEventData) holder.dataReplay).getIconLink();
		if (TextUtils.isEmpty(icon)) {
			holder.image.setVisibility(View.GONE);
		} else {
			holder.image.setVisibility(View.VISIBLE);
			holder.imageLoader.displayImage(icon, holder.image, getDisplayOptions(holder.image.getContext()));
		}
	}
}
