/*
 * Renders a message row that carries a shared contact card (vCard) and offers actions on it.
 * bindView lets the base class load the event data, then shows the card's name with search
 * highlighting, loads an avatar and wires two buttons. When the card has a contact login, the
 * avatar comes from a contact lookup whose callback updates the row, and the left button opens a
 * message thread. Otherwise the avatar is the stored photo and the left button opens the invite
 * screen. The right button always lets the user pick an account and writes the card to the device
 * contacts.
 */
package unique.packagename.events.entry;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import ezvcard.VCard;
import ezvcard.android.ContactOperations;
import ezvcard.parameter.ImageType;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.IContactLoaderCallback;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.widget.SendingProgressImageView;

public class ContactVCardEventEntry extends EventEntry{

	/**
	 * Resolved once, when the class loads, from the application context. It serves as both the
	 * name and the type of the extra local account offered in the save dialog.
	 */
	private static final String LEGACY_PHONE_TYPE = VippieApplication.getContext().getString(R.string.account_phone);
	/**
	 * One field shared by every row this entry binds. Each call to loadBuddyContactForVCard
	 * replaces it, while each loader keeps its own holder.
	 */
	private ContactVCardLoader mVCardContactLoader;
	
	public static class ViewHolder extends EventEntry.ViewHolder {

		public ViewHolder(IEntryCache insufficientImageLoader) {
			super(insufficientImageLoader);
		}

		ImageView vcardPicture;
		Contact vcardContact;		
		TextView nameVCard;
		TextView date;
		View actionComponent;
		SendingProgressImageView state;
		TextView actionLeft;
		TextView actionRight;
		
	}
	
	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache entryCache) {
		final View view = inflateWrappedView(inflater, parent, cursor, R.layout.messages_contact_vcard, viewMode, entryCache);
		final ContactVCardEventEntry.ViewHolder holder = (ViewHolder) view.getTag();
		holder.nameVCard = (TextView) view.findViewById(R.id.name_contact_vCard);
		holder.vcardPicture = (ImageView) view.findViewById(R.id.contact_avatar_image);
		holder.date = (TextView) view.findViewById(R.id.date);
		holder.state = (SendingProgressImageView) view.findViewById(R.id.state);
		holder.actionLeft = (TextView) view.findViewById(R.id.action_left);
		holder.actionRight = (TextView) view.findViewById(R.id.action_right);
		// tinyComponent is a field of the base holder; it is filled here because this layout
		// provides that view.
		holder.tinyComponent = (FrameLayout) view.findViewById(R.id.tiny_component); 
		return view;
	}
	
	@Override
	protected ContactVCardEventEntry.ViewHolder getViewHolderInstance(
			IEntryCache insufficientImageLoader) {
		return new ViewHolder(insufficientImageLoader);
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor, EventsSearchQuery messagesSearchQuery, IEntryCache entryCache) {
		super.bindView(view, context, cursor, messagesSearchQuery, entryCache);

		final ViewHolder holder = (ViewHolder) view.getTag();
		final ContactVCardEventData contactVCardEventData = (ContactVCardEventData) holder.data;
		
		// The name comes from the "data2" key of the card data and is highlighted against the
		// active search query.
		highlightText(holder.nameVCard, contactVCardEventData.getData("data2"), messagesSearchQuery); //$NON-NLS-1$
		loadAvatar(holder, contactVCardEventData);
		setActionsButton(context, contactVCardEventData, contactVCardEventData.isIncoming(), holder);
	}

	private void loadAvatar(ViewHolder holder, ContactVCardEventData messageData) {
		// A card without a login uses the stored photo file and passes the card name along. A card
		// with a login waits for the contact lookup instead.
		if (TextUtils.isEmpty(messageData.getContactLogin())) {
			holder.imageLoader.displayPhoto(messageData.resolvePhotoPath(), holder.vcardPicture, messageData.getData("data2"));
		} else {
			loadBuddyContactForVCard(holder, messageData.getContactLogin());
		}
	}
	
	protected void loadBuddyContactForVCard(ViewHolder holder, String contact) {
		mVCardContactLoader = new ContactVCardLoader(holder);
		// An empty login skips the lookup, so the avatar is left unchanged.
		if (!TextUtils.isEmpty(contact)) {
			mContactDAO.fetchByPhoneNumber(contact, false, mVCardContactLoader);
		}
	}
	
	private void onVCardContactLoaded(ViewHolder h) {
		// A found contact supplies its thumbnail and display name. Otherwise a null photo is
		// shown, with the name already in the row.
		if (h.vcardContact != null) {
			h.imageLoader.displayPhoto(h.vcardContact.getThumbnailUri(), h.vcardPicture, h.vcardContact.getDisplayName());
		}else{
			h.imageLoader.displayPhoto(null, h.vcardPicture, String.valueOf(h.nameVCard.getText()));
		}
	}
	
	private void setActionsButton(final Context context, final ContactVCardEventData contactVCardEventData, boolean isIncomin, ViewHolder holder) {
		
		// Both branches make the left button visible and replace its listener, so a recycled row
		// never keeps the action of a previous card.
		if (!TextUtils.isEmpty(contactVCardEventData.getContactLogin())){
			holder.actionLeft.setVisibility(View.VISIBLE);
			holder.actionLeft.setText(R.string.push_notyfication_sms);
			holder.actionLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToSendMessagePage(contactVCardEventData.getContactLogin(), contactVCardEventData.getVCard(), context);
				}
			});
		}else{
			holder.actionLeft.setVisibility(View.VISIBLE);
			holder.actionLeft.setText(R.string.share_contact_action_invite);
			holder.actionLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, TellFriendActivity.class);
					// The invite screen gets the card's first non-empty number, or null when no
					// number has text.
					i.putExtra(TellFriendActivity.EXTRA_NUMBER, getFirstNoEmptyTelNumber(contactVCardEventData.getVCard()));
					context.startActivity(i);
				}
			});
		}
		
		// The save action is wired for every card, whatever its login or direction.
		holder.actionRight.setText(R.string.save_contact);
		holder.actionRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogWithAccounts(context, contactVCardEventData.getVCard(), contactVCardEventData);		
			}
		});
	}
	
	private void goToSendMessagePage(String contactLogin, VCard vCard, Context context){
		String number = getFirstNoEmptyTelNumber(vCard);
		// Builds the message target from the login plus the card's first number; the other two
		// parts are left null.
		SipUri sipUri = new SipUri(contactLogin, null, number, null);
		Intent intent = MessagesFragmentActivity.newInstance(context, sipUri, null);
		context.startActivity(intent);		
	}
	
	private String getFirstNoEmptyTelNumber(VCard vCard){
		// Returns the first number that has text, skipping empty entries: numbers "" and "555"
		// give "555". An empty list, or one with only empty entries, gives null.
		String resutl = null;
		List<Telephone> listNumbers = vCard.getTelephoneNumbers();
		for (Telephone telephone : listNumbers) {
			if (!TextUtils.isEmpty(telephone.getText())){
				resutl = telephone.getText();
				break;
			}
			
		}
		return resutl;
	}
	
	/**
	 * Callback for the contact lookup: it stores the result in the holder it was created with,
	 * then refreshes that holder's avatar.
	 */
	private class ContactVCardLoader implements IContactLoaderCallback {

		private final ViewHolder mHolder;

		public ContactVCardLoader(ViewHolder holder) {
			mHolder = holder;
		}

		@Override
		public void onContactLoaded(final Contact contact) {
			mHolder.vcardContact = contact;
			onVCardContactLoaded(mHolder);
		}
	};
	
	private void showDialogWithAccounts(final Context context, final VCard vCard, final ContactVCardEventData contactVCardEventData){
		  final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		  builder.setIcon(R.drawable.icon);
	      builder.setTitle(R.string.contact_add_choose_account);
	      // Only Google accounts are listed, and then one local entry is appended. Two Google
	      // accounts give three choices with the local one last; none gives the local entry alone.
	      Account[] bareAccounts = AccountManager.get(context).getAccountsByType("com.google");
	      Account[] accounts = Arrays.copyOf(bareAccounts, bareAccounts.length+1);
	      accounts[accounts.length - 1] = new Account(LEGACY_PHONE_TYPE, LEGACY_PHONE_TYPE);
	      final AccountArrayAdapter adapter = new AccountArrayAdapter(context, 0, accounts);
	      builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	    	  @Override
	    	  public void onClick(DialogInterface dialog, int item) {
	    		  // The chosen position maps back to the account through the adapter, and that
	    		  // account decides where the card is saved.
	    		  Account account = adapter.getItem(item);
	    		  saveContactToNativePhoneBook(account, vCard, contactVCardEventData, context);
	    	  }
	      });
	      builder.show();
	}
	
	private void saveContactToNativePhoneBook(Account account, VCard vCard, ContactVCardEventData contactVCardEventData, Context context){
		// The target account's name and type go into the insert operations, so the contact is
		// stored under the account picked in the dialog.
		ContactOperations operations = new ContactOperations(context, account.name, account.type);
		try {

			String location = contactVCardEventData.resolvePhotoPath();
			File photoFile = new File(location);
			// The stored photo is attached as JPEG only if the file exists; otherwise the card is
			// saved without a photo.
			if (photoFile.exists()) {
				vCard.addPhoto(new Photo(photoFile, ImageType.JPEG)); 
			}
			operations.insertContact(vCard);
			Toast.makeText(context, R.string.save_contact_success, Toast.LENGTH_SHORT).show();
			
		} catch (RemoteException | OperationApplicationException | IOException e) { 
			// Any of the three failures is logged and reported with a failure toast. The success
			// toast shows only after insertContact returns.
			Log.e(e);	
			Toast.makeText(context, R.string.save_contact_failed, Toast.LENGTH_SHORT).show();
		} 
		
	}
	
	private class AccountArrayAdapter extends ArrayAdapter<Account> {

		private LayoutInflater layoutInflater;
		
		public AccountArrayAdapter(Context context, int textViewResourceId, Account[] objects) {
			// The resource id 0 passed up is never inflated, because getView below builds each row
			// from its own layout.
			super(context, textViewResourceId, objects);
			layoutInflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Account account = getItem(position);
			// Reuses the recycled row when one is given, and only updates the account name text.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.select_dialog_account_choice, null);
			}
			TextView accountName = (TextView) convertView.findViewById(R.id.choice_account_name);
			accountName.setText(account.name);
			return convertView;
		}
	}	
	
}
