/*
 * Builds and fills the small reply-preview row: newView inflates the layout and caches its child
 * views in a ViewHolder stored as the view tag, and bindView runs a fixed sequence of setup steps
 * over that holder. Subclasses replace only the body and image steps. The sender name is first
 * taken from the event and then refreshed when the contacts DAO delivers a contact. A callback for
 * a holder already rebound to other data is dropped.
 */
package unique.packagename.events.tiny.entry;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.jalvatra.contacts.Contact;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactLoaderCallback;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.util.imageloader.RoundedRightCornersBitmapDisplayer;

public class TinyEventEntry {

	/**
	 * Set by setTinyEventEntryListener and cleared at the end of every bindView, so the cancel
	 * button shows only on the first bind after a listener is set.
	 */
	private boolean visibleCancel = false;

	protected IContactsDAO mContactDAO = ContactsDAOProvider.getProvider();
	private TinyEventEntryListener tinyEventEntryListener;

	public void setTinyEventEntryListener(TinyEventEntryListener listener) {
		visibleCancel = true;
		this.tinyEventEntryListener = listener;
	}

	public View newView(LayoutInflater inflater, ViewGroup parent) {
		// With a non-null parent, inflate attaches the layout to it and returns the parent, so the
		// lookups and the tag below apply to the parent.
		final View view = inflater.inflate(R.layout.messages_replay, parent);
		ViewHolder holder = getViewHolderInstance();

		holder.line = view.findViewById(R.id.line);
		holder.name = (TextView) view.findViewById(R.id.name);
		holder.body = (TextView) view.findViewById(R.id.body);
		holder.image = (ImageView) view.findViewById(R.id.image);
		holder.buttoncancel = (ImageView) view.findViewById(R.id.button_cancel);
		holder.imageLoader = AppImageLoader.getInstance();

		view.setTag(holder);
		return view;
	}

	public void bindView(View view, EventData dataReplay) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.dataReplay = dataReplay;
		// Cleared before setupName so a contact from the previous binding is not shown; setupName
		// then falls back to the event's display name until a contact arrives.
		holder.contact = null;
		setupName(holder);
		loadContact(holder);
		setupBody(holder);
		setupButtonCancel(holder);
		setupLine(holder);
		setupImage(holder);
		visibleCancel = false;
		view.setTag(holder);
	}

	private void setupLine(ViewHolder holder) {
		if (holder.dataReplay.isIncoming()) {
			holder.line.setBackgroundResource(R.drawable.line_replay_incoming);
		} else {
			holder.line.setBackgroundResource(R.drawable.line_replay_outgoing);
		}
	}

	protected void setupImage(ViewHolder holder) {
		holder.image.setVisibility(View.GONE);
	}

	protected void setupBody(ViewHolder holder) {
		holder.body.setText(holder.dataReplay.getMessageBody());
	}

	/**
	 * Outgoing events always show the fixed "you" string; incoming ones prefer the loaded
	 * contact's name over the name stored in the event.
	 */
	public void setupName(ViewHolder holder) {
		if (!holder.dataReplay.isIncoming()) {
			holder.name.setText(R.string.message_replay_you);
		} else if (holder.contact != null) {
			holder.name.setText(holder.contact.getDisplayName());
		} else {
			holder.name.setText(holder.dataReplay.getDisplayName());
		}
	}

	protected void onContactLoaded(ViewHolder holder) {
		setupName(holder);
	}

	private void setupButtonCancel(ViewHolder holder) {
		if (visibleCancel) {
			holder.buttoncancel.setVisibility(View.VISIBLE);
			holder.buttoncancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tinyEventEntryListener.cancel();
				}
			});
		} else {
			holder.buttoncancel.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds image options with the right corners rounded by the replay_corners dimension, RGB_565
	 * bitmaps, memory and disc caching, and a transparent placeholder while loading.
	 */
	protected DisplayImageOptions getDisplayOptions(Context context) {
		float corners = context.getResources().getDimension(R.dimen.replay_corners);
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.transparent_bg)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true)
				.resetViewBeforeLoading(true)
				.displayer(new RoundedRightCornersBitmapDisplayer((int)corners))
				.cacheOnDisc(true)
				.build();
	}

	/**
	 * Overridable so a subclass can return its own holder type; newView fills only the base
	 * fields.
	 */
	protected ViewHolder getViewHolderInstance() {
		return new ViewHolder();
	}

	protected void loadContact(ViewHolder holder) {
		ContactLoader loader = new ContactLoader(holder);
		mContactDAO.fetchByEvent(holder.dataReplay, false, loader);
	}

	private class ContactLoader implements IContactLoaderCallback {
		private final ViewHolder mHolder;
		private final EventData mData;

		public ContactLoader(ViewHolder holder) {
			mHolder = holder;
			mData = holder.dataReplay;
		}

		@Override
		public void onContactLoaded(Contact contact) {
			// Ignores a result for a holder that has since been bound to another event, so a late
			// callback cannot overwrite the newer name.
			if (mHolder.dataReplay != mData) {
				return;
			}
			mHolder.contact = contact;
			TinyEventEntry.this.onContactLoaded(mHolder);
		}
	}

	public static class ViewHolder {
		public View line;
		public TextView name;
		public TextView body;
		public ImageView image;
		public ImageView buttoncancel;
		public AppImageLoader imageLoader;
		public EventData dataReplay;
		public Contact contact;
	}

	public interface TinyEventEntryListener {
		public void cancel();
	}
}
