/*
 * Builds and binds list rows for aggregated call-log entries, on top of the shared EventEntry row
 * logic. newView inflates the row and stores the extra views in a ViewHolder kept as the view's
 * tag. bindView lets the base class fill the holder's data and contact, then reads them to set the
 * direction label with its count, the pay sign and the click handlers. Tapping the row itself,
 * handled by onItemClick, places an outgoing call to the entry's remote SIP URI, while the avatar
 * and the details area open other screens.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.text.SimpleDateFormat;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.callslog.CallsLogInfoActivity;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;

public class CallAggregateEventEntry extends EventEntry {

	/**
	 * Supplies this subclass's holder type, so the base inflation stores one that has the extra
	 * view fields declared below.
	 */
	@Override
	protected CallAggregateEventEntry.ViewHolder getViewHolderInstance(IEntryCache entryCache) {
		return new ViewHolder(entryCache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache entryCache) {
		final View view = inflateWrappedView(inflater, parent, cursor, R.layout.callslog_list_row, viewMode, entryCache);
		// The holder was attached as the view's tag during inflateWrappedView. Only the call-log
		// views are looked up here, once per inflated row, so binding needs no further
		// findViewById calls.
		final CallAggregateEventEntry.ViewHolder holder = (ViewHolder) view.getTag();

		holder.actionContainer = view.findViewById(R.id.callslog_list_details_container);
		holder.callDirection = (TextView) view.findViewById(R.id.calllog_row_status);
		holder.paySign = (ImageView) view.findViewById(R.id.callslog_list_row_external);

		view.setTag(holder);
		return view;
	}
	
	@Override
	public void bindView(View view, final Context context, Cursor cursor, EventsSearchQuery messagesSearchQuery, IEntryCache entryCache) {
		// The base bind must run first, because the steps below read holder.data and
		// holder.contact, which this method never sets itself.
		super.bindView(view, context, cursor, messagesSearchQuery, entryCache);

		final ViewHolder holder = (ViewHolder) view.getTag();
		setActionButton(holder, context);
		setCallDirection(holder, context);
		setPayCallSign(holder);
		// The listener is created again on each bind, so a recycled row opens the badge for its
		// current data and contact, not for the row it showed before.
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent litIntent = ContactBadgeFragmentActivity.newInstance(context, holder.data.getRemoteSipUri(), holder.contact);
				context.startActivity(litIntent);
				
			}
		});

	}


	/**
	 * Shows the video indicator only when a contact is attached and it has video. In both other
	 * cases the view is hidden and its animation cleared, so a recycled row does not keep
	 * blinking.
	 */
	private void setupContactVideoIndicator(ViewHolder holder) {
		Contact contact = holder.contact;
		if (holder.contact != null) {
			if (contact.hasVideo()) {
				holder.contactVideoIndicator.setVisibility(View.VISIBLE);
				setVideoAvatarBlinkingPlay(holder.contactVideoIndicator.getContext(), holder);
			} else {
				holder.contactVideoIndicator.setVisibility(View.GONE);
				holder.contactVideoIndicator.clearAnimation();
			}
		}else{
			holder.contactVideoIndicator.setVisibility(View.GONE);
			holder.contactVideoIndicator.clearAnimation();
		}
	}
	
	private void setVideoAvatarBlinkingPlay(Context context, CallAggregateEventEntry.ViewHolder holder){
			// An unseen video starts a freshly loaded blink animation. Clearing first stops any
			// animation left over from an earlier bind.
			if (!holder.contact.isVideoSeen()){
				holder.contactVideoIndicator.clearAnimation();
				holder.animationVideoIndicator = AnimationUtils.loadAnimation(context, R.anim.profile_video_play);
				holder.contactVideoIndicator.startAnimation(holder.animationVideoIndicator);
			}else{
				// Once the video is seen, the animation is cancelled only if this holder stored
				// one, since the field stays null until the blink first starts.
				if(holder.animationVideoIndicator!=null){
					holder.animationVideoIndicator.cancel();
					holder.contactVideoIndicator.clearAnimation();
				}
			}
	}
	
	@Override
	protected void setDate(EventEntry.ViewHolder holder) {
		// Writes the yesterday-or-date-with-time form of the entry timestamp. The base setDate
		// runs afterwards, so anything it writes to the same view replaces this text.
		String dateText = DateAndTimeFormater.formatDateYesterdayOrDatewithMonthAndAfterPointTime(holder.date.getContext(),
				new Date(holder.data.getTimestamp()));
		holder.date.setText(dateText);
		super.setDate(holder);
	}

	@Override
	protected SimpleDateFormat getDateFormatter() {
		return new SimpleDateFormat("dd.MM.yyyy");
	}


	private void setPayCallSign(ViewHolder holder) {
		holder.paySign.setVisibility(holder.data.isPay() ? View.VISIBLE : View.GONE);
	}

	private void setCallDirection(ViewHolder holder, Context context) {
		// Expects this entry to be bound only to CallEventData, because the row count and
		// direction come from that type.
		CallEventData callEventData = (CallEventData) holder.data;
		int count = callEventData.getRowCount();
		StringBuilder builder = new StringBuilder(context.getString(getTextForCallType(callEventData.getDirection(), count)));
		// The suffix appears only for aggregates. A count of 3 missed calls gives the plural
		// missed text followed by " (3)", while a count of 1 gives the singular text alone.
		if (count > 1) {
			builder.append(" (").append(count).append(")"); //$NON-NLS-1$//$NON-NLS-2$
		}
		holder.callDirection.setText(builder.toString());

	}

	private void setActionButton(final ViewHolder holder, final Context context) {
		holder.actionContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				// Without a resolved contact, the info screen gets only the call data; otherwise
				// the contact id is passed as well.
				if (holder.contact == null) {
					intent = CallsLogInfoActivity.newInstance(context, holder.data);
				} else {
					intent = CallsLogInfoActivity.newInstance(context, holder.data, holder.contact.getId());
				}
				context.startActivity(intent);
			}
		});
	}

	// type: 0 outgoing, 1 incoming, 2 missed, 3 failed
	private int getTextForCallType(int type, int count) {
		// Picks the singular or plural string by count: type 1 with count 1 gives the single
		// incoming text, and with count 2 the plural one. Failed calls use one string for any
		// count, and any type outside 0 to 3 returns 0.
		int textId = 0;
		switch (type) {
		case 0:
			textId = count == 1 ? R.string.calllog_outgoing_call : R.string.calllog_outgoing_calls;
			break;
		case 1:
			textId = count == 1 ? R.string.calllog_incoming_call : R.string.calllog_incoming_calls;
			break;
		case 2:
			textId = count == 1 ? R.string.calllog_missed_call : R.string.calllog_missed_calls;
			break;
		case 3:
			textId = R.string.calllog_failed_call;
			break;
		}
		return textId;
	}


	@Override
	public void onItemClick(View view, Activity activity, Object itemMetaData) {
		// Reads the holder back from the clicked row's tag. The call goes to the SIP URI of the
		// bound data, together with the bound contact, which may be null.
		CallAggregateEventEntry.ViewHolder holder = (CallAggregateEventEntry.ViewHolder) view.getTag(); 
		CallEventData callEventData = (CallEventData) holder.data;
		CallActivity.makeOutgoingCall(activity, callEventData.getRemoteSipUri(), holder.contact, false);		
	}

	
	/**
	 * Holder that adds the call-row views. Only the fields assigned in newView are filled, and
	 * animationVideoIndicator keeps the blink animation so it can be cancelled later.
	 */
	public class ViewHolder extends EventEntry.ViewHolder{

		TextView callDirection; // "missed (1)", "incoming (2)"
		ImageView callDirectionImage;
		ImageView paySign;
		ImageView checkedImage;
		View actionContainer;
		View actionIcon;
		ImageView contactVideoIndicator;
		Animation animationVideoIndicator;

		public ViewHolder(IEntryCache insufficientImageLoader) {
			super(insufficientImageLoader);
		}
		
	}

}
