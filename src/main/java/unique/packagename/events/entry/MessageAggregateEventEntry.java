package unique.packagename.events.entry;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.EmojiMap;

/**
 * Row in the message threads list. Its summary line depends on typing state, the event type and
 * the subtype.
 */
public class MessageAggregateEventEntry extends EventEntry {
	
	/**
	 * This is replaced on every newView, so bindView always uses the getter from the latest
	 * inflation.
	 */
	private EmotIconsImageGetter mEmotIconsImageGetter;
	
	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache cache) {
		return new ViewHolder(cache);
	}
	
	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent,
			Cursor cursor, IEntryTypeProvider.ViewMode mode, IEntryCache cache) {

		mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());
		
		View view = inflateWrappedView(inflater, parent, cursor,R.layout.messages_threads_list_row, mode, cache);
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.actionIcon = (ImageView) view.findViewById(R.id.messages_threads_list_row_add_contact);
		viewHolder.body = (TextView) view.findViewById(R.id.body);
		viewHolder.newCount = (TextView) view.findViewById(R.id.messages_threads_list_number);
		viewHolder.paySign = (ImageView) view.findViewById(R.id.messages_threads_list_row_external);
		viewHolder.isThreadArchived = (TextView) view.findViewById(R.id.messages_thread_archived);
		return view;
	}
	
	@Override
	public void bindView(View view, final Context ctx, Cursor cursor,EventsSearchQuery searchQuery, IEntryCache cache) {
		
		super.bindView(view, ctx, cursor, searchQuery, cache);
		final ViewHolder holder = (ViewHolder) view.getTag();

		// newCount and paySign may be missing from the layout. Both branches set the date colour
		// because rows are reused with other threads.
		if(holder.newCount != null) {
			int count = holder.data.getNewInt();
			if(count > 0){
				holder.newCount.setVisibility(View.VISIBLE);
				holder.newCount.setText(Integer.toString(count));
				holder.date.setTextColor(ctx.getResources().getColor(R.color.vippie_violet));
			} else {
				holder.newCount.setVisibility(View.GONE);
				
				holder.date.setTextColor(ctx.getResources().getColor(R.color.vippie_dark_gray));
			}
		}
		
		if(holder.paySign != null) {
			holder.paySign.setVisibility(holder.data.isPay() ? View.VISIBLE : View.GONE);
		}

		setBody(holder, ctx);
		
		// Archived threads show the archived label in place of the state indicator.
		if(holder.data.getThread().isArchived()){
			holder.isThreadArchived.setVisibility(View.VISIBLE);
			holder.state.setVisibility(View.GONE);
		}
		
		// The listener is set on every bind, so a reused row opens the badge for its current
		// thread's remote SIP URI.
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent =  ContactBadgeFragmentActivity.newInstance(ctx, holder.data.getRemoteSipUri(), holder.contact);
				ctx.startActivity(intent);
			}
		});
		
	}
	
	/**
	 * Order of precedence: typing indicator first, then call events, then subtype summaries, and
	 * last the formatted message body.
	 */
	private void setBody(ViewHolder holder, Context ctx){
		
		// The typing map is keyed by thread number. A non-empty value means someone in the thread
		// is typing.
		String data = VippieApplication.getSipManager().getMassagesManager().getTypingUsers().get(holder.data.getThread().getNumber());
		if(!TextUtils.isEmpty(data)) {
			holder.body.setText(Html.fromHtml(ctx.getString(R.string.message_typing)));
			holder.body.setTextColor(ctx.getResources().getColor(R.color.vippie_violet));
		} else {
			holder.body.setTextColor(ctx.getResources().getColor(R.color.vippie_dark_gray));
			// type 1 is a call event
			if(holder.data.getType() == 1){
				holder.body.setText("Call");
				holder.state.setVisibility(View.GONE);
			}else{
				// Each summary starts with the EmojiMap prefix for its subtype. Subtypes 3 and 4
				// add the duration from data4, 5 adds data2 and 6 adds data5. Subtype 7 and
				// unknown subtypes fall through to the message body.
				switch (holder.data.getSubtype()) {
				case 1:
					holder.body.setText(EmojiMap.getContent(ctx, 1));
					break;
				case 2:
					holder.body.setText(EmojiMap.getContent(ctx, 2));
					break;
				case 3:
					holder.body.setText(EmojiMap.getContent(ctx, 3) + " " + DateAndTimeFormater.getDuration(holder.data.getData("data4")));
					break;
				case 4:
					holder.body.setText(EmojiMap.getContent(ctx, 4)+ " " + DateAndTimeFormater.getDuration(holder.data.getData("data4")));
					break;
				case 5:
					holder.body.setText(EmojiMap.getContent(ctx, 5)+ " " + holder.data.getData("data2"));
					break;
				case 6:
					holder.body.setText(EmojiMap.getContent(ctx, 6)+ " " + holder.data.getData("data5"));
					break;
				case 8:
					holder.body.setText(EmojiMap.getContent(ctx, 8));
					break;
				default:
					setFormattedAndDecoraredText(holder);
					break;
				}
			}
		}
		
	}
	
	
	/**
	 * The body is rendered as HTML with emoticon images, then decorated, then highlighted with the
	 * search terms.
	 */
	private void setFormattedAndDecoraredText(ViewHolder holder){
		String messageBody = holder.data.getMessageBody();
		Spanned formatted = Html.fromHtml(MessageHtmlFormater.formatAsHtml(messageBody),
				mEmotIconsImageGetter, null);
		CharSequence text = StringDecorator.getDecoratedString(formatted);
		highlightText(holder.body, text,
				holder.searchQuery);
	}

	public static class ViewHolder extends EventEntry.ViewHolder {
		
		public Animation animationVideoIndicator;
		public TextView newCount;
		public ImageView paySign;
		public ImageView contactVideoIndicator;
		public View actionIcon;
		public TextView body;
		public TextView isThreadArchived;
		
		public ViewHolder(IEntryCache cache) {
			super(cache);
		}
	}

}
