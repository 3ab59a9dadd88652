package unique.packagename.events.tiny.entry;

import unique.packagename.util.EmojiMap;

/**
 * Reply preview for a file event: the file label and the file name (data5).
 */
public class FileTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(ViewHolder holder) {
		holder.body.setText(EmojiMap.getContent(holder.body.getContext(), 6) + " " + holder.dataReplay.getData("data5"));
	}
}
