/*
 * Lists the current group's child groups as rows ahead of the contact rows from the cursor,
 * shifting every contact position by the number of group rows. Contact rows show the name with the
 * search text highlighted, presence text and an avatar; tapping the avatar opens the badge screen
 * for the contact's first buddy phone, or else its first phone. For buddy contacts an action
 * button opens a popup with call, video, message and cancel. While that popup is open, dim mode
 * fades the other rows and informs the listener, and each popup button and any outside touch end
 * dim mode. Both the current group and the text query come from the shared mQueryParams.
 */
package unique.packagename.contacts.view.tree;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.util.Log;

import java.util.Locale;

import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.view.ContactPartialViewData;
import unique.packagename.contacts.view.ContactsBaseCursorAdapter;
import unique.packagename.contacts.view.ContactsSearchQuery;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.imageloader.AppImageLoader;

public class ContactsTreeCursorAdapter extends ContactsBaseCursorAdapter {

	/**
	 * Group rows take the leading positions and contact rows follow them, mapped to cursor rows.
	 */
	public static final int SECTION_NORMAL = 0, SECTION_GROUP = 1;
	/**
	 * Must match the number of distinct values getItemViewType returns, so the list recycles group
	 * and contact views separately.
	 */
	private static final int VIEW_TYPE_COUNT = 2;

	private AppImageLoader mImageLoader;
	private Context mContext;
	protected LayoutInflater mInflater;
	protected ContactsSearchQuery mQueryParams;
	/**
	 * One span instance is reused for every highlighted name.
	 */
	private TextAppearanceSpan highlightTextSpan;
	private IFreeActionsVisibilityListener mFreeActionsListener;
	/**
	 * Id of the contact whose popup is open; while mDimModeEnabled is true, bindView compares each
	 * row's id against it.
	 */
	private long mActiveItem;
	private boolean mDimModeEnabled;

	public ContactsTreeCursorAdapter(Context context,
			ContactsSearchQuery queryParams, IFreeActionsVisibilityListener listener) {
		// No cursor is given at construction; null and flags 0 are passed to the base adapter.
		super(context, null, 0);
		mContext = context;
		mImageLoader = AppImageLoader.getInstance();
		mQueryParams = queryParams;
		mFreeActionsListener = listener;
		mInflater = LayoutInflater.from(mContext);
		highlightTextSpan = new TextAppearanceSpan(mContext,
				R.style.searchTextHiglight);
	}
	
	@Override
	public int getItemViewType(int position) {
		// Example: with 3 child groups, positions 0 to 2 are groups and position 3 onward are
		// contacts.
		if (position < getGroupCount()) {
			return SECTION_GROUP;
		}
		return SECTION_NORMAL;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		int type = getItemViewType(position);
		if (type == SECTION_GROUP) {
			// The list position indexes the child list directly because group rows occupy
			// positions 0 up to the group count.
			item = mQueryParams.getCurrentGroup().getChilds().get(position);
		} else {
			// Example: with 3 group rows, list position 5 reads cursor row 2.
			item = super.getItem(position - getGroupCount());
		}
		return item;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	int type = getItemViewType(position);
        if (type == SECTION_GROUP) {
        	// Because the view types are separate, a recycled convertView reaching this branch is
        	// already a group layout.
        	if (convertView == null) {
                convertView = mInflater.inflate(R.layout.contacts_group_item, parent, false);
            }
            final TextView titleView = (TextView) convertView.findViewById(R.id.text);
            if (titleView != null) {
                titleView.setText(((Group) getItem(position)).getName());
            }
        } else {
        	// The base adapter receives the cursor position, not the list position.
        	convertView = super.getView(position - getGroupCount(), convertView, parent);
        }
        return convertView;
    }

    @Override
	public int getCount() {
		return super.getCount() + getGroupCount();
	}

	private int getGroupCount() {
		// With no current group there are no group rows, so the list holds only contacts.
		return mQueryParams.getCurrentGroup() != null ?
				mQueryParams.getCurrentGroup().getChilds().size() : 0;
	}

	/**
	 * Case-insensitive match, compared character by character. Returns the start index in
	 * displayName, or -1 when there is no query or no match.
	 */
	private int indexOfSearchQuery(String displayName) {
		String query = mQueryParams.getTextQuery();
		if (TextUtils.isEmpty(query)) {
			return -1;
		}
		// Example: name "Anna" and query "nn" try i = 0, 1 and 2, and the match is at 1; a query
		// longer than the name skips the loop and gives -1.
		for (int i = 0; i + query.length() <= displayName.length(); i++) {
			if (displayName.regionMatches(true, i, query, 0, query.length())) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Caches a row's child views; newView stores it as the row's tag so bindView avoids repeated
	 * lookups.
	 */
	private class ViewHolder {
		TextView name;
		ImageView presenceIcon;
		TextView presenceText;
		ImageView avatar;
		View action;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		View child =  mInflater.inflate(R.layout.contacts_list_row, parent, false);
		
		ViewHolder holder = new ViewHolder();
		
		holder.name = (TextView) child.findViewById(R.id.contacts_row_name);
		holder.presenceIcon = (ImageView) child.findViewById(R.id.avatar_status_icon);
		holder.presenceText = (TextView) child.findViewById(R.id.contacts_row_presence);
		holder.avatar = (ImageView) child.findViewById(R.id.avatar_image);
		// The action view may be absent from the layout, so bindView checks it for null before
		// use.
		holder.action = (View) child.findViewById(R.id.contacts_actions);
		
		child.setTag(holder);
		
		return child;
	}
	
	@Override
	public void bindView(View child, final Context context, Cursor cursor) {
		
		ViewHolder holder = (ViewHolder) child.getTag();
		
		// A row without a holder was not built by newView and is left unbound.
		if(holder == null || holder.name == null){
			return;
		}
        
		// Column 1 supplies the shown name, column 0 the contact id, column 2 the photo and column
		// 5 the presence text.
		String text = cursor.getString(1);
		int startIndex = indexOfSearchQuery(text);
		
		if (startIndex == -1) {
            holder.name.setText(text);
        } else {
            final SpannableString highlightedName = new SpannableString(text);
            // The span covers exactly query-length characters, because regionMatches matched that
            // many at startIndex.
            highlightedName.setSpan(highlightTextSpan, startIndex, 
            		startIndex + mQueryParams.getTextQuery().length(), 0);
            holder.name.setText(highlightedName);
        }
		
		
		// A null presence column clears the text so a recycled row shows nothing stale.
		if(cursor.getString(5) == null){
			holder.presenceText.setText("");
		}else{
			holder.presenceText.setText(cursor.getString(5));
		}
		
		final long contactId = cursor.getLong(0);
		
		// The partial contact's thumbnail is preferred; otherwise the photo value from cursor
		// column 2 is used, with the name passed as the third argument.
		ContactPartialViewData partialContact = getPartialContact(contactId);
			
		if (partialContact != null) {
			if (partialContact.tumbPhotoUri != null) {
				mImageLoader.displayPhoto(partialContact.tumbPhotoUri, holder.avatar, text);
			} else {
				mImageLoader.displayPhoto(cursor.getString(2), holder.avatar, text);
			}
		} else {
			mImageLoader.displayPhoto(cursor.getString(2), holder.avatar, text);
		}
		
		if (holder.action != null) {
			bindActionBtn(cursor, holder);
		}
		
		// setDimMode and disableDimMode call notifyDataSetChanged, so every visible row is rebound
		// through here and its alpha updated.
		if (mDimModeEnabled) {
			// set items which are not selected dimmed
			long id = getItemId(cursor.getPosition());
			if (id != mActiveItem) {
				child.setAlpha(0.1f);
			}
		} else {
			// restore alpha to default value
			child.setAlpha(1f);
		}
		
		// The listener is set on every bind so a recycled avatar carries this row's contact id;
		// with no phone at all the tap does nothing.
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Contact c =
						ContactsDAOProvider.getProvider().fetchByContactId(Long.valueOf(contactId));
				
				Phone phone = c.getFirstBuddyPhone();
				
				if(phone == null){
					phone = c.getFirstPhone();
				}
				
				if (phone == null) {
					return;
				}
				
				final Intent i = ContactBadgeFragmentActivity.newInstance(context, phone.buildFormattedUri(), c);
				context.startActivity(i);
					
			}
		});
		
	}

	/**
	 * Receives true when a popup dims the list and false when dim mode ends.
	 */
	public interface IFreeActionsVisibilityListener {
		public void onVisibilityChange(boolean visible);
	}

	/**
	 * Records the active contact, informs the listener, then rebinds all rows so bindView applies
	 * the dimming.
	 */
	private void setDimMode(long contactId) {
		mDimModeEnabled = true;
		mActiveItem = contactId;
		if (mFreeActionsListener != null) {
			mFreeActionsListener.onVisibilityChange(mDimModeEnabled);
		}
		notifyDataSetChanged();
	}
	
	private void disableDimMode() {
		// mActiveItem is kept as it is; only the flag is read while dim mode is off.
		mDimModeEnabled = false;
		if (mFreeActionsListener != null) {
			mFreeActionsListener.onVisibilityChange(mDimModeEnabled);
		}
		notifyDataSetChanged();	
	}
	
	/**
	 * Only buddy contacts get the button. INVISIBLE keeps its space in the row, and clearing the
	 * listener stops a recycled row from opening the popup for its previous contact.
	 */
	private void bindActionBtn(Cursor cursor, final ViewHolder holder) {
		final long contactId = cursor.getLong(0);
		if (isBuddyContact(contactId)) {
			holder.action.setVisibility(View.VISIBLE);
			holder.action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFreeActions(holder.action.getContext(), holder.action, contactId);
				}
			});
		} else {
			holder.action.setVisibility(View.INVISIBLE);
			holder.action.setOnClickListener(null);
		}
	}
	
	protected void showFreeActions(Context context, View anchor, final long contactId) {

        final View layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.contact_actions, null);
       
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // Dim mode starts before the popup is shown, and every route that closes the popup calls
        // disableDimMode.
        setDimMode(contactId);
        setContactActionsPopupListeners(context, pw, layout, contactId);
        
        pw.setFocusable(true);
        pw.setTouchable(true);
        pw.setAnimationStyle(R.style.contacts_actions_animation);
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.setOutsideTouchable(true);
        // This later call decides the final state, so the popup is shown not focusable.
        pw.setFocusable(false);
        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	// An outside touch ends dim mode and closes the popup; returning false leaves all
            	// touches to normal handling.
            	if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            		disableDimMode();
            		pw.dismiss();
            	}
                return false;
            }
        });
        
        Rect rect = new Rect();
        anchor.getGlobalVisibleRect(rect);
        // The popup's top-left corner goes to the anchor's on-screen centre, raised by 31 dp.
        int x = rect.centerX();
        int y = rect.centerY();
        Log.d("Contacts: clicked at x,y: " + x + " , "+ y);
        
        UIHelper.getDpAsPx(context, 85);
        int popupWindowOffset = UIHelper.getDpAsPx(context, 31);

        pw.showAtLocation(anchor, Gravity.NO_GRAVITY, x , y - popupWindowOffset);
        
	}

	/**
	 * Each of the three action buttons fetches the contact again and uses its first buddy phone;
	 * all four buttons, cancel included, dismiss the popup and end dim mode.
	 */
	private void setContactActionsPopupListeners(final Context ctx,
			final PopupWindow pw, View layout, final long contactId) {

		ImageView callButton =
				(ImageView) layout.findViewById(R.id.contact_actions_call);
		ImageView videoButton =
				(ImageView) layout.findViewById(R.id.contact_actions_video);
		ImageView smsButton =
				(ImageView) layout.findViewById(R.id.contact_actions_sms);
		FrameLayout cancelBtn =
				(FrameLayout) layout.findViewById(R.id.contact_actions_cancel);
		
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Contacts: free call clicked");
				Contact c = ContactsDAOProvider.getProvider().fetchByContactId(Long.valueOf(contactId));
				Phone dest = c.getFirstBuddyPhone();
				// The final argument is false here and true in the video handler.
				CallActivity.makeOutgoingSipToSipCall(ctx, dest.buildFormattedUri(), c, false);
				pw.dismiss();
				disableDimMode();
			}
		});
		
		videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Contacts: free vid clicked");
				Contact c = ContactsDAOProvider.getProvider().fetchByContactId(Long.valueOf(contactId));
				Phone dest = c.getFirstBuddyPhone();
				CallActivity.makeOutgoingSipToSipCall(ctx, dest.buildFormattedUri(), c, true);
				pw.dismiss();
				disableDimMode();
			}
		});
		
		smsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Contacts: free sms clicked");
				Contact c = ContactsDAOProvider.getProvider().fetchByContactId(Long.valueOf(contactId));
				Phone dest = c.getFirstBuddyPhone();
				ctx.startActivity(MessagesFragmentActivity.newInstance(ctx, dest, c));
				pw.dismiss();
				disableDimMode();
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				disableDimMode();
			}
		});
	}
}
