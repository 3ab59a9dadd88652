/*
 * Binds a plain text message row. The message body is turned into HTML, rendered with emoticon
 * images, decorated, and shown with search matches highlighted. newView finds the body and
 * tiny-component views and creates the emoticon image getter that setText later passes to
 * Html.fromHtml.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;

public class MessageEventEntry extends EventEntry {

	/**
	 * Replaced by a new instance on every newView call and shared by all rows this entry binds; it
	 * is null until newView has run once.
	 */
	private EmotIconsImageGetter mEmotIconsImageGetter;

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache cache) {
		return new ViewHolder(cache);
	}
	
	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent,
			Cursor cursor, IEntryTypeProvider.ViewMode mode, IEntryCache cache) {
		View view = inflateWrappedView(inflater, parent, cursor,R.layout.message_plain_item, mode, cache);
		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.body = (TextView) view.findViewById(R.id.messages_list_row_text);
		holder.tinyComponent = (FrameLayout) view.findViewById(R.id.tiny_component);
		mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());
		return view;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor,
			EventsSearchQuery searchQuery, IEntryCache cache) {
		super.bindView(view, context, cursor, searchQuery, cache);
		ViewHolder holder = (ViewHolder) view.getTag();
		setText(holder, searchQuery);
	}
	
	private void setText(ViewHolder holder, EventsSearchQuery searchQuery){
		
		// The body comes from the data1 field. A run of non-breaking spaces is appended, and HTML
		// does not collapse these the way it collapses plain spaces, so the text keeps extra
		// trailing width; outgoing messages get a longer run than incoming ones.
		CharSequence text = holder.data.isIncoming()
				? Html.fromHtml(MessageHtmlFormater.formatAsHtml(holder.data.getData("data1") + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"), mEmotIconsImageGetter,
				null) : Html.fromHtml(MessageHtmlFormater.formatAsHtml(holder.data.getData("data1") + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"),
				mEmotIconsImageGetter, null);
		text = StringDecorator.getDecoratedString(text);
		// Decoration runs before highlighting, so search matches are marked on the already
		// decorated text.
		highlightText(holder.body, text, searchQuery);
	}
	
	public static class ViewHolder extends EventEntry.ViewHolder {
		public TextView body;
		public ViewHolder(IEntryCache cache) {
			super(cache);
		}
	}
}
