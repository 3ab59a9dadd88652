/*
 * Shows the user's message and group-chat threads in a list fragment, loading the rows through a
 * CursorLoader whose selection comes from the filter, archive flag and pick mode that newInstance
 * stores as arguments. In normal mode a long-press opens a multi-select action mode whose menu
 * (archive, mute, mark as read, email, delete) is built from the combined state of the selected
 * threads; each action writes to a content provider or to a policy record. Single and multiple
 * pick modes instead report the chosen threads to the hosting activity. Receivers, a SIP info
 * listener and a contacts observer are registered and released in lifecycle pairs; they drive the
 * sync info bar, the unread badge and the typing indicators.
 */
package unique.packagename.messages;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieTabListFragment;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.GroupChatAggregateEventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.MessageAggregateEventEntry;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.features.archive.ArchivedEventsActivity;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.forward.ItemSelectionChangeListener;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.model.MsgThreadsPickMode;
import unique.packagename.messages.search.SearchFragment;
import unique.packagename.notification.NotificationService;
import unique.packagename.sip.IOnSipInfoListener;
import unique.packagename.ui.dialog.FloatingActionButtonIntegrator;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.MuteDialogFragment;

public class MsgThreadsFragment extends VippieTabListFragment
		implements
		LoaderManager.LoaderCallbacks<Cursor>,
		IOnSipInfoListener {
		

	/**
	 * Static, so it is shared by every instance; it is true only between onResume and onPause and
	 * is read through isRunning.
	 */
	private static boolean	sRunning										= false;

	/**
	 * Created only in setupFbi, so it stays null in archive mode and in the pick modes; hideMFbi
	 * checks for that null.
	 */
	protected FloatingActionButtonIntegrator		mFbi;

	private static final String						P_IS_ARCHIVED									= "is_archived";

	/**
	 * Horizontal offset in pixels that the new-chat button slides by while the list scrolls.
	 */
	public static final int							distancetoHide = 1000;
	
	
	/**
	 * Filter mode selecting which threads are loaded.
	 */
	private MsgThreadsFilter						mFilterType			= MsgThreadsFilter.ALL;
	/**
	 * Argument keys for the enums, which are stored as ordinals and turned back into enums in
	 * onCreateView.
	 */
	private static final String	P_FILTER_MODE	= "filter_mode";

	/**
	 * Pick mode. Supported modes are: NORMAL - normal UI, no picks, SINGLE -
	 * pick single thread, MULTIPLE - pick multiple threads
	 */
	private MsgThreadsPickMode	mPickMode		= MsgThreadsPickMode.NORMAL;
	private static final String	P_PICK_MODE		= "pick_mode";

	private BroadcastReceiver						mNotificationCountReceiver						= new NotificationCountBroadcastReceiver();

	private boolean														isArchiveMode									= false;

	/**
	 * In MULTIPLE pick mode, maps the adapter row id to the thread data that was taken when the
	 * row was picked. The map survives cursor reloads, so onLoadFinished can re-check those rows.
	 */
	private Map<Long, EventData>				mCheckedItems									= new HashMap<Long, EventData>();

	private SearchFragment											mSearchFragment;

	private EventsAdapter												mListAdapter;

	private TextView														mMessage;

	private RelativeLayout											mInfoBar;
	private RelativeLayout											mAddNewChatBtn;

	public static final int											REFRESH_AFTER_TEN_SECOND_TYPING_OBJECTS = 10;

	private ContactsContentObserver							contactsContentObserver;

	/**
	 * Each message handled here carries the peer SipUri in obj and the typing id in arg1. The
	 * handler drops that typing user from the messages manager and redraws the rows so the
	 * indicator disappears. onSipInfo passes this handler to the manager when it adds or removes a
	 * typing user.
	 */
	private Handler															mHandler										= new Handler(
																															new Handler.Callback() {
																																@Override
																																public boolean handleMessage(
																																		Message msg) {
																																	SipUri peer = (SipUri) msg.obj;
																																	// arg1 is turned back into the string form that
																																	// onSipInfo uses for typing ids, for example -1
																																	// becomes "-1".
																																	String typeName = String.valueOf(msg.arg1);
																																	VippieApplication
																																			.getSipManager()
																																			.getMassagesManager()
																																			.removeTypingUser(
																																					peer, typeName);
																																	Log.d("TypingManager: Removing message with id: "
																																			+ msg.what);
																																	mListAdapter
																																			.notifyDataSetChanged();
																																	return true;
																																}
																															});

	/**
	 * Enums are stored by ordinal, so any reordering of MsgThreadsFilter or MsgThreadsPickMode
	 * changes how arguments saved before the change are read back.
	 */
	public static MsgThreadsFragment newInstance(
			MsgThreadsFilter mode,
			MsgThreadsPickMode pick, boolean isArchived) {
		MsgThreadsFragment f = new MsgThreadsFragment();

		Bundle b = new Bundle();
		b.putBoolean(
				P_IS_ARCHIVED, isArchived);
		b.putInt(
				P_PICK_MODE, pick.ordinal());
		b.putInt(
				P_FILTER_MODE, mode.ordinal());
		f.setArguments(b);
		return f;
	}
	
	public static MsgThreadsFragment newInstance(
			MsgThreadsFilter mode) {
		return newInstance (mode, MsgThreadsPickMode.NORMAL, false);
	}

	public static MsgThreadsFragment newInstance(
			boolean isArchived) {
		return newInstance (MsgThreadsFilter.ALL, MsgThreadsPickMode.NORMAL, isArchived);
	}

	/**
	 * The joined projection is copied, so the rewrite in the static block below changes only this
	 * fragment's copy and not the shared contract array.
	 */
	private static final String[]	PROJECTION	= Arrays.copyOf(EventsContract.DataColumns.JOINED_PROJECTION, EventsContract.DataColumns.JOINED_PROJECTION.length);
	
	// Threads are grouped, so the new-message flag is summed over each group
	static {
		for (int i = 0; i < PROJECTION.length; i++) {
			if ("new".equals(PROJECTION[i]))
				PROJECTION[i] = "sum(new)";
		}
	}
	private EventsSearchQuery	mQueryParams;

	public MsgThreadsFragment() {
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.messages_threads, container, false);
		
		mQueryParams = new EventsSearchQuery(R.style.searchTextHiglight, null);

		mListAdapter = new EventsAdapter(getActivity(), new EntryTypeProvider(), mQueryParams);
		
		setListAdapter(mListAdapter);
		
		mAddNewChatBtn = (RelativeLayout)view.findViewById(R.id.fab_container);
		
		// The arguments must be read before initLoader, because the loader id and its selection
		// depend on mFilterType and isArchiveMode. Without arguments, the field defaults stay in
		// place: ALL, NORMAL and not archived.
		if (getArguments() != null) {
			isArchiveMode = getArguments().getBoolean(
					P_IS_ARCHIVED, false);
			mPickMode = MsgThreadsPickMode.values()[getArguments().getInt(
					P_PICK_MODE, MsgThreadsPickMode.NORMAL.ordinal())];
			mFilterType = MsgThreadsFilter.values()[getArguments().getInt(
					P_FILTER_MODE, MsgThreadsFilter.ALL.ordinal())];
		}

		if (!isArchiveMode) {
			setHasOptionsMenu(true);
		}
		
		// The floating new-chat button exists only in the normal, non-archived list; in every
		// other case its container is hidden.
		if (!isArchiveMode && mPickMode == MsgThreadsPickMode.NORMAL) {
			setupFbi(view);
		} else {
			mAddNewChatBtn.setVisibility(View.GONE);
		}
		
		mInfoBar = (RelativeLayout) view.findViewById(R.id.info_bar);

		// The filter ordinal doubles as the loader id; onCreateLoader turns it back into a
		// MsgThreadsFilter.
		getLoaderManager().initLoader(
				mFilterType.ordinal(), null, this);

		// The observer is released in onDestroyView, which pairs with this registration made
		// during view creation.
		contactsContentObserver = new ContactsContentObserver(new Handler());

		getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsContentObserver);

		return view;
	}

	@Override
	protected int getBadgeIndex() {
		return 1;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mMessage = (TextView) view.findViewById(android.R.id.empty);
    // Tapping the empty-list message opens the SMS compose screen, which is the same target as the
    // pay-message speed-dial item.
    mMessage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startNewMessageComposeActivity(CHAT_TYPE_SMS);
      }
    });

		setupListView();

		super.onViewCreated(view, savedInstanceState);
	}

	private void setupListView() {
		getListView().setEmptyView(mMessage);
		// Image loading is paused while the list moves. The new-chat button is slid out by
		// distancetoHide while scrolling and slid back to translation 0 once the list is idle.
		getListView().setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true) {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						super.onScrollStateChanged(view, scrollState);
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							mAddNewChatBtn
									.animate()
									.translationXBy(distancetoHide)
									.translationX(0)
									.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
						} else {
							mAddNewChatBtn
									.animate()
									.translationXBy(0)
									.translationX(distancetoHide)
									.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
						}
					}
				});

		getListView().setSelector(R.drawable.messages_row_bg_selector);
		// NORMAL gets the modal multi-select with an action bar, and MULTIPLE gets plain
		// checkboxes. SINGLE keeps the default choice mode, so a tap only reaches onListItemClick.
		if (mPickMode == MsgThreadsPickMode.NORMAL) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			getListView().setMultiChoiceModeListener(
					new AbsListView.MultiChoiceModeListener() {
						@Override
						public boolean onCreateActionMode(
								ActionMode mode,
								Menu menu) {
							return true;
						}

						@Override
						public boolean onPrepareActionMode(
								ActionMode mode,
								Menu menu) {
							// The menu is rebuilt on every check change, because the actions
							// offered depend on the current selection. Returning false when
							// nothing is checked leaves the action bar without items.
							menu.clear();
							
							List<EventData> events = getSelectedEvents();
							
							if (events.size() > 0) {
								mode.setTitle(String.valueOf(events.size()));
								buildContextMenu(menu, events);
								return true;
							}
							return false;
						}

						@Override
						public boolean onActionItemClicked(
								ActionMode mode,
								MenuItem item) {
							// handleContextMenuWrapped always returns true, so any tapped action
							// item also closes the action mode.
							boolean handled = handleContextMenuWrapped(item, getSelectedEvents());
							
							if (handled)
								mode.finish();
							
							return handled;
						}

						@Override
						public void onDestroyActionMode(ActionMode mode) {
						}

						@Override
						public void onItemCheckedStateChanged(
								ActionMode mode,
								int position,
								long id,
								boolean checked) {
							// Invalidation makes onPrepareActionMode run again, which updates the
							// count in the title and the set of actions.
							mode.invalidate();
						}
					});
		} else if (mPickMode == MsgThreadsPickMode.MULTIPLE) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}

		// Register context menu
		if (mPickMode == MsgThreadsPickMode.NORMAL)
			registerForContextMenu(getListView());
	}

	/**
	 * Interface for activities that start MsgThreadsFragment in SINGLE pick mode
	 * to receive the chosen item.
	 * 
	 */
	public interface OnMsgThreadChosenListener {
		public void onThreadChosen(EventData thread);
	}

	/**
	 * Both accessors serve MULTIPLE pick mode; getCheckedEvents returns the map's live values view
	 * rather than a snapshot.
	 */
	public int getCheckedCount() {
		return mCheckedItems.size();
	}

	public Collection<EventData> getCheckedEvents() {
		return mCheckedItems.values();
	}

	/**
	 * Applies one per-thread action to a single event and returns false for ids it does not
	 * handle. Mute and mark-as-read never get here, because they act on the whole selection.
	 */
	private boolean handleMsgByMenuItemId(MenuItem item, EventData event) {
		boolean handled = true;
		final int id = item.getItemId();
		switch (id) {
			case MENU_ITEM_UNMUTE:
				unmuteChat(event);
				break;
			case MENU_ITEM_DELETE:
				deleteChat(event);
				break;
			case MENU_ITEM_ARCHIVE:
				archiveChat(event, true);
				break;
			case MENU_ITEM_UNARCHIVE:
				archiveChat(event, false);
				break;
			case MENU_ITEM_EMAIL_CHAT:
				emailChat(event);
				break;
			default:
				handled = false;
		}
		return handled;
	}

	/**
	 * Works out the mute end time when the dialog is confirmed. Period 0 adds 8 hours to now, 1
	 * adds 7 days and 2 adds one year; any other id leaves the date at the current time. The same
	 * period, date and notification choice are then saved for every selected thread.
	 */
	public void onClickMute(final List<EventData> events) {
		final MuteDialogFragment muteDialog = new MuteDialogFragment();
		muteDialog.setOnMuteDialogClickListener(new MuteDialogFragment.OnMuteDialogClickListener() {

			@Override
			public void onButtonClick(int button) {
				Date date = Calendar.getInstance().getTime();

				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						switch (muteDialog.getSelectedPeriod()) {
							case 0:
								date = DateAndTimeFormater.appendDateHours(date, 8);
								break;
							case 1:
								date = DateAndTimeFormater.appendDateDays(date, 7);
								break;
							case 2:
								date = DateAndTimeFormater.appendDateYears(date, 1);
								break;
						}

						for (EventData event : events) {
							muteChat(event, muteDialog.getSelectedPeriod(), date, muteDialog.isShowNotifications());
						}

						break;

					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}

			}
		});

		muteDialog.show(getChildFragmentManager(), "MUTE_DIALOG_TAG");
	}

	/**
	 * Loads the thread's policy record, overwrites its mute fields and persists it with save.
	 */
	private void muteChat(
			EventData event,
			int period,
			Date muteDate,
			boolean showNotification) {
		Policy policy = getPolicy(event);
		policy.setMutePeriodId(period);
		policy.setMuteDate(muteDate);

		policy.setShowNotifications(showNotification);
		policy.save();
	}

	/**
	 * Mute and mark-as-read receive the whole selection at once; every other id is applied thread
	 * by thread through handleMsgByMenuItemId.
	 */
	private boolean handleContextMenuWrapped(
			MenuItem item,
			ArrayList<EventData> selected) {

		switch (item.getItemId()) {	
			case MENU_ITEM_MUTE:
				onClickMute(selected);
				break;

			case MENU_ITEM_MARK_AS_READ:
				markAsRead(selected);
				break;
			
			default:
				for (EventData event : selected) {
					handleMsgByMenuItemId(item, event);
				}
				break;
		}

		return true;
	}

	/**
	 * Threads are matched by number, so all incoming unread messages that share a selected number
	 * are affected.
	 */
	private void markAsRead(ArrayList<EventData> selected) {
		String[] phoneNumbers = new String[selected.size()];
		
		for (int i = 0; i < selected.size(); i++) {
			phoneNumbers[i] = selected.get(i).getNumber();
		}
		
		markMessagesAsRead(phoneNumbers);
	}

	/**
	 * Builds one placeholder per number. For two numbers the clause is "number in (?,?) AND
	 * direction=1 AND new=1", and the numbers are bound in order. Matching rows get new=0, state=1
	 * and dirty=1.
	 */
	private void markMessagesAsRead(String[] selections) {
		ContentValues cv = new ContentValues();
		cv.put("new", 0);
		cv.put("state", 1);
		cv.put("dirty", 1);
		Character[] placeholders = new Character[selections.length];
		Arrays.fill(placeholders, '?');
		String where = "number in (" + TextUtils.join(",", placeholders) + ") AND direction=1 AND new=1";
		getActivity().getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, cv, where, selections);
	}

	private void unmuteChat(EventData event) {
		Policy policy = getPolicy(event);
		policy.resetMute();
		policy.save();
	}

	private void emailChat(EventData event) {
		Intent emailIntent = EmailChatUtil.getEmailForwardIntent(getActivity(), event.getRemoteSipUri(), event.getType(), true);
		
		startActivity(emailIntent);
	}

	/**
	 * Item ids for the context and action-mode menus, matched in handleMsgByMenuItemId and
	 * handleContextMenuWrapped.
	 */
	private static final int	MENU_ITEM_UNMUTE		= 1;
	private static final int	MENU_ITEM_MUTE			= 2;
	private static final int	MENU_ITEM_MARK_AS_READ	= 3;
	private static final int	MENU_ITEM_DELETE		= 4;
	private static final int	MENU_ITEM_ARCHIVE		= 5;
	private static final int	MENU_ITEM_UNARCHIVE		= 6;
	private static final int	MENU_ITEM_EMAIL_CHAT	= 7;

	/**
	 * Flags for startNewMessageComposeActivity. Any value other than GROUP or FREE falls through
	 * to the SMS branch.
	 */
	private static final int	CHAT_TYPE_GROUP			= 0;
	private static final int	CHAT_TYPE_FREE			= 1;
	private static final int	CHAT_TYPE_SMS			= 2;

	/**
	 * The archive or unarchive action matches the list being shown. Email and delete are always
	 * added. Mute or unmute and mark-as-read are added only when every selected thread has the
	 * same mute state.
	 */
	private void buildContextMenu(Menu menu, List<EventData> selected) {
		MenuItem item;
		if (isArchiveMode) {
			menu.add(Menu.NONE, MENU_ITEM_UNARCHIVE, Menu.NONE, R.string.unarchive_chat);
			item = menu.findItem(MENU_ITEM_UNARCHIVE).setIcon(R.drawable.ic_remove);
		} else {
			menu.add(Menu.NONE, MENU_ITEM_ARCHIVE, Menu.NONE, R.string.archive_chat);
			item = menu.findItem(MENU_ITEM_ARCHIVE).setIcon(R.drawable.ic_save);
		}
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


		// Mask of the two mute bits; the new-message bit 4 is outside this mask.
		int mute = 3;

		// All three bits start set, so ANDing in each thread's factor keeps only the bits that
		// every thread shares.
		int sum = 7;

		// The first thread's policy decides mute versus unmute. That is sound because the menu
		// entry is added only when all selected threads share one mute state.
		Policy policy = getPolicy(selected.get(0));

		// Bit flags of mute and new state, combined over all selected threads
		for (EventData event : selected) {
			// Factor is 1 for a muted thread and 2 for an unmuted one, plus 4 when the thread is
			// new. Mixed mute states give 1 & 2 = 0, so needAction is false and neither mute nor
			// mark-as-read is offered.
			int factor;

			Policy p = getPolicy(event);

			if (p.isMuteEnabledAndValidate()) {
				factor = 1;
			} else {
				factor = 2;
			}

			if (event.isNew()) {
				factor += 4;
			}

			sum = sum & factor;

		}

		// Worked example: two muted threads, one of them new, give 7&5&1 = 1, and 1&3 = 1, so the
		// action is added. One muted and one unmuted thread give 7&1&2 = 0, so it is not.
		if (needAction(sum, mute)) {
			addMuteAction(menu, policy);
		}

		if (needAction(sum, mute)) {
			// Whether mark-as-read appears depends only on the first selected thread's new count.
			addMarkAsReadAction(menu, selected.get(0));
		}

		menu.add(Menu.NONE, MENU_ITEM_EMAIL_CHAT, Menu.NONE, R.string.send_chat_by_emai);
		menu.findItem(MENU_ITEM_EMAIL_CHAT).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string.delete_chat);
		menu.findItem(MENU_ITEM_DELETE).setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	private void addMarkAsReadAction(Menu menu, EventData event) {
		if(event.getNewInt() > 0) {
			menu.add(Menu.NONE, MENU_ITEM_MARK_AS_READ, Menu.NONE, R.string.mark_as_read);
		}
	}

	private void addMuteAction(Menu menu, Policy policy) {
		if (policy.isMuteEnabledAndValidate()) {
			menu.add(Menu.NONE, MENU_ITEM_UNMUTE, Menu.NONE, R.string.contact_info_custom_unmute);
			menu.findItem(MENU_ITEM_UNMUTE).setIcon(R.drawable.ic_mute_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			menu.add(Menu.NONE, MENU_ITEM_MUTE, Menu.NONE, R.string.contact_info_custom_mute);
			menu.findItem(MENU_ITEM_MUTE).setIcon(R.drawable.ic_mute).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	/**
	 * True when the combined flags keep any bit of comparing.
	 */
	private boolean needAction(int sum, int comparing) {
		return ((sum & comparing) != 0) ? true : false;
	}

	/**
	 * Builds a fresh repository for every lookup; buildContextMenu calls this once per selected
	 * thread plus once for the first one.
	 */
	private Policy getPolicy(EventData selected) {
		Policy.FetchValues values = getPolicyFetchValues(selected);

		PoliciesRepository repository = new PoliciesRepository();
		return repository.fetch(values);
	}

	/**
	 * Type 4 rows (the group-chat threads, which deleteChat also routes to the group-chat URI) are
	 * looked up with flag 1; every other type uses 0.
	 */
	public Policy.FetchValues getPolicyFetchValues(EventData selected) {
		return selected.getType() == 4 ? new Policy.FetchValues(selected.getNumber(), 1)
				: new Policy.FetchValues(selected.getNumber(), 0);
	}

	/** returns the events checked in the list */
	private ArrayList<EventData> getSelectedEvents() {
		// Each result is built from the adapter cursor at a checked position, so it reflects the
		// data as loaded when the selection is read.
		ArrayList<EventData> result = new ArrayList<EventData>();
		// The checked-positions array can keep entries whose value is false after a row is
		// unchecked; those entries are skipped below.
		SparseBooleanArray checkedItems = getListView().getCheckedItemPositions().clone();
		for (int i = 0; i < checkedItems.size(); i++) {
			if (!checkedItems.valueAt(i)) {
				continue;
			}

			Cursor cursor = (Cursor) getListAdapter().getItem(checkedItems.keyAt(i));

			result.add(new EventData(cursor));
		}

		return result;
	}

	/**
	 * Everything registered here is released in onPause, so the receivers and the SIP listener are
	 * active only while the fragment is resumed. The info bar is refreshed each time from the
	 * account's sync flags.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setupInfoBar();
		getActivity().registerReceiver(mNotificationCountReceiver, new IntentFilter("com.ccphone.pbx.notification.message"));
		getActivity().registerReceiver(mEventsSyncBroadcastReceiver, new IntentFilter("com.ccphone.pbx.EVENTS_SYNC"));
		VippieApplication.getSipManager().getMassagesManager().addInfoListener(this);
		NotificationService.startServiceAndFireNotifications(getActivity());
		sRunning = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		VippieApplication.getSipManager().getMassagesManager().removeInfoListener(this);

		getActivity().unregisterReceiver(mNotificationCountReceiver);

		getActivity().unregisterReceiver(mEventsSyncBroadcastReceiver);

		sRunning = false;
	}

	public static boolean isRunning() {
		return sRunning;
	}

	/**
	 * Pairs with the registration in onCreateView; the observer touches the list adapter, so it
	 * must not outlive the view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		getActivity().getContentResolver().unregisterContentObserver(contactsContentObserver);
	}

	@Override
	public void onDestroy() {
		Log.d("MsgThreadsFragment onDestroy");
		
		// The adapter is created in onCreateView and released only here.
		mListAdapter.destroy();
		
		super.onDestroy();
	}

	@Override
	public void onListItemClick(
			ListView l,
			View v,
			int position,
			long id) {
		switch (mPickMode) {
			case NORMAL:
        // In normal mode the thread data and contact come from the row's view holder rather than
        // from the cursor.
        EventEntry.ViewHolder vh = (EventEntry.ViewHolder) v.getTag();
        showMessagesThread(vh.data, vh.contact);
				break;
			case SINGLE:
				// SINGLE mode only reports the thread to the host activity, and only when that
				// activity implements the listener.
				if (getActivity() instanceof OnMsgThreadChosenListener) {
					Cursor cursor = (Cursor) getListAdapter().getItem(position);
					EventData thread = new EventData(cursor);
					((OnMsgThreadChosenListener) getActivity()).onThreadChosen(thread);
				}
				break;
			case MULTIPLE:
				// Tapping toggles the row in mCheckedItems by its adapter id; the host activity is
				// told after each change.
				if (mCheckedItems.containsKey(id)) {
					mCheckedItems.remove(id);
				} else {
					Cursor cursor = (Cursor) getListAdapter().getItem(position);
					EventData data = new EventData(cursor);

					mCheckedItems.put(id, data);
				}
				if (getActivity() instanceof ItemSelectionChangeListener) {
					((ItemSelectionChangeListener) getActivity()).onItemSelectionStateChange();
				}
				break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d("MsgThreadsFragment onCreateOptionsMenu");
		
		inflater.inflate(R.menu.search_msg, menu);

		// Bulk archive, delete and show-archived are hidden in the pick modes.
		if (mPickMode != MsgThreadsPickMode.NORMAL) {
			menu.findItem(R.id.action_archive_all).setVisible(false);
			menu.findItem(R.id.action_delete_all).setVisible(false);
			menu.findItem(R.id.action_show_archived).setVisible(false);
		}

		final MenuItem search = menu.findItem(R.id.action_search);

		SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);

		customizeSearchView(searchView);

		// Select Hint
		if (mPickMode == MsgThreadsPickMode.NORMAL) {
			searchView.setQueryHint(getString(R.string.search_message_hint));
		} else {
			searchView.setQueryHint(getString(R.string.contacts_search_hint));
		}

		// Change listener for the query text
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Inline search in normal mode, otherwise filter the list
				if (mPickMode == MsgThreadsPickMode.NORMAL) {
					// In normal mode the search results are shown in a separate child fragment: it
					// is hidden when the query is empty and shown and updated otherwise.
					// mSearchFragment is created in initSearchFragment when the search item
					// expands.
					if (newText.length() == 0) {
						if (mSearchFragment.isVisible())
							getChildFragmentManager()
									.beginTransaction()
									.hide(mSearchFragment)
									.commit();
					} else {
						if (!mSearchFragment.isVisible())
							getChildFragmentManager()
									.beginTransaction()
									.show(mSearchFragment)
									.commit();
						mSearchFragment.updateQueries(newText);
					}
				} else {

					// In the pick modes the query is kept in mQueryParams and the loader is
					// restarted under the same id; onCreateLoader then switches to the
					// text-filtered loader.
					mQueryParams.setTextSearchQuery(newText);
					getLoaderManager().restartLoader(
							mFilterType.ordinal(),
							null,
							MsgThreadsFragment.this);
				}
				return true;
			}
		});

		// Toggle the options while the search view is expanded
		MenuItemCompat.setOnActionExpandListener(
				search,
				new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						// Expanding search in normal mode creates the hidden search fragment if
						// needed and hides the bulk actions while the search is open.
						if (mPickMode == MsgThreadsPickMode.NORMAL) {
							// Init the search fragment
							initSearchFragment();
							setOptionsItemVisibility(
									menu, false);
						}
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						if (mPickMode == MsgThreadsPickMode.NORMAL) {
							setOptionsItemVisibility(
									menu, true);
							// Collapsing search restores the bulk actions and rebuilds the options
							// menu.
							getActivity().invalidateOptionsMenu();
						}
						return true;
					}
				});

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Recolors the support SearchView's text field and replaces its plate background by looking up
	 * the library's internal view ids.
	 */
	private void customizeSearchView(SearchView searchView) {
		SearchView.SearchAutoComplete searchAutoTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		searchAutoTextView.setHintTextColor(getResources().getColor(
				R.color.search_text_hint));
		searchAutoTextView.setTextColor(getResources().getColor(
				R.color.search_text));
		View v = searchView.findViewById(R.id.search_plate);
		v.setBackgroundResource(R.drawable.textfield_default_holo_dark);
	}

	/**
	 * Created once and kept; it is added already hidden, so it appears only after
	 * onQueryTextChange receives a non-empty query.
	 */
	private void initSearchFragment() {
		if (mSearchFragment == null) {
			mSearchFragment = new SearchFragment();
			getChildFragmentManager()
					.beginTransaction()
					.replace(
							R.id.search_fragment_container,
							mSearchFragment)
					.hide(mSearchFragment)
					.commit();
		}
	}

	private void setOptionsItemVisibility(Menu menu, boolean isVisible) {
		menu.findItem(R.id.action_archive_all)
				.setVisible(isVisible);
		menu.findItem(R.id.action_delete_all)
				.setVisible(isVisible);
		menu.findItem(R.id.action_show_archived)
				.setVisible(isVisible);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_archive_all:
				archiveAll();
				break;
			case R.id.action_delete_all:
				deleteAll();
				break;
			case R.id.action_show_archived:
				hideMFbi();
				showArchived();
				break;
			case R.id.action_refresh:
				syncEventsRequest();
				break;
		}
		// Every option falls through to the superclass; this method never consumes an item itself.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Archives every thread of types 3 and 4 in the threads table and sets th_sync so the change
	 * is marked for syncing.
	 */
	private void archiveAll() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("th_archive", 1);
		contentValues.put("th_sync", 1);

		String selection = "th_type in (3,4)";

		getActivity().getContentResolver().update(
				ThreadsContract.DataColumns.CONTENT_URI,
				contentValues,
				selection,
				null);
	}

	/**
	 * Sets the deleted and sync flags on every event of types 3 and 4 instead of removing the
	 * rows.
	 */
	private void deleteAll() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("deleted", 1);
		contentValues.put("sync", 1);

		String selection = "type in (3,4)";

		getActivity().getContentResolver().update(
				EventsContract.DataColumns.CONTENT_URI,
				contentValues,
				selection,
				null);
	}

	private void showArchived() {
		Intent i = new Intent(getContext(), ArchivedEventsActivity.class);
		startActivity(i);
	}

	/**
	 * The archived flag is set on the event's thread object and then persisted through
	 * saveAndFinishProcessing.
	 */
	private void archiveChat(EventData event, boolean isArchive) {
		event.getThread().setArchived(isArchive);
		event.saveAndFinishProcessing(getContext());
	}

	/**
	 * Every row with the thread's number is flagged as deleted on the URI that matches its type: 3
	 * uses the message URI and 4 the group-chat URI. Other types are left unchanged.
	 */
	private void deleteChat(EventData event) {
		ContentValues cv = new ContentValues();
		cv.put("deleted", 1);
		cv.put("sync", 1);
		if (event.getType() == 3) {
			String selection = "number=?";
			getActivity().getContentResolver()
					.update(
							EventsContract.Message.CONTENT_URI,
							cv,
							selection,
							new String[] { event.getNumber() });
		} else if (event.getType() == 4) {
			String selection = "number=?";
			getActivity().getContentResolver()
					.update(
							EventsContract.GroupChat.CONTENT_URI, cv,
							selection, new String[] { event.getNumber() });
		}
	}
	
	/**
	 * Opens the conversation of the given thread.
	 */
	protected void showMessagesThread(EventData event, Contact c) {
		// Types 1 and 3 open the one-to-one conversation and type 4 opens the group chat; any
		// other type does nothing.
		hideMFbi();
		
    switch(event.getType()){
      case 1:
      case 3:
      startActivity(MessagesFragmentActivity.newInstance(getActivity(), event.getRemoteSipUri(), c));
          break;
      case 4:
        if((event.getSubtype() == EventsContract.GroupChatNotification.SubType.NEW_GROUP.getSubtype())
                   && TextUtils.isEmpty(event.getConfId())){
          //Skip, creation is not completed
          event.resetProcessAndSave(getActivity());
        } else{
            startActivity(GroupChatActivity.newInstance(getActivity(), event.getNumber()));
        }
        break;
    }
	}
	
	/**
	 * GROUP opens group-chat creation. FREE opens compose with BUDDY contacts and true. Anything
	 * else opens compose with ALL contacts and false.
	 */
	private void startNewMessageComposeActivity(int flag) {
		hideMFbi();
		
		Intent i;
		
		switch(flag) {
			case CHAT_TYPE_GROUP:
				i = new Intent(getContext(), GroupChatCreateActivity.class);
				break;
			case CHAT_TYPE_FREE:
				i = MessageCreateActivity.newInstance(getContext(), ContactsFilter.BUDDY, true);
				break;
			default:
				i = MessageCreateActivity.newInstance(getContext(), ContactsFilter.ALL, false);
				break;
		}
		
		startActivity(i);
	}

	@Override
	public String getName(Context context) {
		return isArchiveMode ? context.getString(R.string.archive_chat_tittle) : context.getString(R.string.messages_threads_title);
	}

	/**
	 * A non-empty text query takes priority: in that case the filter id is ignored and only the
	 * archive clause and the text match apply.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return TextUtils.isEmpty(mQueryParams.getTextSearchQuery()) ? buildLoaderByTypeFilter(id)
				    : buildFilteredLoader(mQueryParams.getTextSearchQuery());
	}

	private Loader<Cursor> buildFilteredLoader(String query) {
		// Wraps the query for a substring LIKE match, so "ann" becomes "%ann%" and is bound to
		// both placeholders.
		query = "%" + query + "%";

		// "is not 1" also matches rows whose th_archive is NULL, so threads without an archive
		// value appear in the normal list.
		String args = new StringBuilder().append("th_archive").append(isArchiveMode ? " = 1" : " is not 1").toString();
		String selection = "type in (3,4,1) AND " + args
				+ " AND (data1 like ? OR th_name like ?)";
					  
		
		return new CursorLoader(
				getActivity(),
					EventsContract.Message.CONTENT_GROUP_BY_NAME_URI, 
				    PROJECTION,
				    selection, 
				    new String[]{query, query}, 
				    "timestamp DESC");
	}

	@NonNull
	private Loader<Cursor> buildLoaderByTypeFilter(int typeOrdinal) {
		String args = new StringBuilder().append("th_archive").append(isArchiveMode ? " = 1" : " is not 1").toString();
	
		String selection;
		
		// The loader id is the filter ordinal given to initLoader and restartLoader, so it always
		// maps back to a valid filter.
		MsgThreadsFilter f = MsgThreadsFilter.values()[typeOrdinal];
		
		switch(f) {
			// FREE and RECENT share the same selection; ALL and any other filter not listed here
			// fall to the default, which covers types 3, 4 and 1.
			case FREE:
			case RECENT:
				selection = "type in (3,4,1) AND " + args
						+ " AND pay = 0";
				break;
			case PAY:
				selection = "type in (3,4,1) AND " + args
						+ " AND pay = 1";
				break;
			case MESSAGES_ALL:
				selection = "type = 3 AND " + args;
				break;
			case MESSAGES_PAY:
				selection = "type = 3 AND " + args
						+ " AND pay = 1";
				break;
			case MESSAGES_FREE:
				selection = "type = 3 AND " + args
						+ " AND pay = 0";
				break;
			case GROUP_CHAT:
				selection = "type = 4 AND " + args;
				break;	
			default:
				selection = "type in (3,4,1) AND " + args;
		}
		
		return new CursorLoader(
				getActivity(),
					EventsContract.Message.CONTENT_GROUP_BY_NAME_URI, 
					     PROJECTION,
					     selection, null, 
					     "timestamp DESC");
	}

	/**
	 * changeCursor swaps in the new cursor. In MULTIPLE mode the rows whose ids are still in
	 * mCheckedItems are checked again, so picks survive a search restart or a data change.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mListAdapter.changeCursor(data);
		if (mPickMode == MsgThreadsPickMode.MULTIPLE) {
			if (!mCheckedItems.isEmpty()) {
				for (int i = 0; i < mListAdapter.getCount(); i++){ 
					if (mCheckedItems.containsKey(mListAdapter.getItemId(i))) {
						getListView().setItemChecked(i, true);
					}
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Removes the adapter's cursor when the loader is reset.
		mListAdapter.changeCursor(null);
	}

	/**
	 * Broadcasts can arrive off the UI thread, so the badge is updated through runOnUiThread; a
	 * missing count extra is treated as 0.
	 */
	private class NotificationCountBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			getActivity().runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					updateBadge(intent.getIntExtra("count", 0));
				}
			});
		}
	}

	/**
	 * A change to any contact only redraws the rows, so names and photos refresh without running
	 * the threads query again.
	 */
	private class ContactsContentObserver extends ContentObserver {

		ContactsContentObserver(Handler h) {
			super(h);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			mListAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Builds the speed dial around the main FAB. Each of the three items forwards its click to
	 * startNewMessageComposeActivity with the matching chat type.
	 */
	protected void setupFbi(View v) {
		mFbi = new FloatingActionButtonIntegrator(v, new View.OnClickListener() {
			@Override
			public void onClick(View addTabsContact) {
				switch (addTabsContact.getId()) {
					case R.id.messages_new_gc_msg:
						startNewMessageComposeActivity(CHAT_TYPE_GROUP);
						break;
					case R.id.messages_new_free_msg:
						startNewMessageComposeActivity(CHAT_TYPE_FREE);
						break;
					case R.id.messages_new_pay_msg:
						startNewMessageComposeActivity(CHAT_TYPE_SMS);
						break;
				}
			}
		});

		mFbi.setMainFab(R.id.messages_new_fab);
		mFbi.addSpeeddialItem(
				R.id.messages_new_gc_msg, 
				R.id.messages_new_gc_text, 
				R.id.messages_new_gc);
		mFbi.addSpeeddialItem(
				R.id.messages_new_free_msg, 
				R.id.messages_new_free_msg_text, 
				R.id.messages_new_free);
		mFbi.addSpeeddialItem(
				R.id.messages_new_pay_msg, 
				R.id.messages_new_pay_msg_text, 
				R.id.messages_new_pay);
		// Called after the items are added; what it does is inside FloatingActionButtonIntegrator.
		mFbi.registerPredraw();
	}

	@Override
	public void onDestroyOptionsMenu() {
		hideMFbi();
		super.onDestroyOptionsMenu();
	}

	/**
	 * Collapses an expanded speed dial by clicking the main button. It is called before leaving
	 * the screen and when the options menu is destroyed.
	 */
	private void hideMFbi() {
		if (mFbi != null && mFbi.getFabExpanden()) {
			mFbi.getMainFab().performClick();
		}
	}

	/**
	 * Supplies the adapter's row views by event type. The insertion order of the LinkedHashMap
	 * fixes the view-type indices: type 3 is 0, type 4 is 1 and type 1 is 2.
	 */
	private static class EntryTypeProvider implements IEntryTypeProvider{
		
		final static LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();
		
		final static List<Integer> sEventsList;
		
		static{
			sEventsMap.put(3, new MessageAggregateEventEntry());
			sEventsMap.put(4, new GroupChatAggregateEventEntry());
			sEventsMap.put(1, new MessageAggregateEventEntry());
			// The list copies the key order once, so getIndexOfType can turn a type into its
			// view-type index.
			sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
		}

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return sEventsMap.values();
		}

		@Override
		public int getViewTypeCount() {			
			return sEventsMap.size();
		}

		@Override
		public ViewMode getViewMode() {	
			return ViewMode.COMMON;
		}

		/**
		 * The subtype is ignored. A type not in the map gives null here and -1 from
		 * getIndexOfType.
		 */
		@Override
		public EventEntry getEntryByType(Integer type, Integer subtype) {
			return sEventsMap.get(type);
		}

		@Override
		public int getIndexOfType(Integer type, Integer subtype, Cursor c) {
			return sEventsList.indexOf(type);
		}
		
	}

	/**
	 * Account values count only when they equal "true", so a missing value reads as false. The bar
	 * shows while neither the first sync nor the current sync has finished.
	 */
	private void setupInfoBar() {
		Account account = Authenticator.getAccount(getActivity());

		AccountManager am = AccountManager.get(getActivity());

		boolean isFirstTime = "true".equals(am.getUserData(account, "com.ccphone.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED"));

		boolean isFinished = "true".equals(am.getUserData(account, "com.ccphone.pbx.EVENTS_SYNC_FINISHED"));

		boolean isFailed = "true".equals(am.getUserData(account, "com.ccphone.pbx.EVENTS_SYNC_FAILED"));

		if (!isFirstTime && !isFinished) {
			mInfoBar.setVisibility(View.VISIBLE);
		} else {
			mInfoBar.setVisibility(View.GONE);
		}

		// The retry dialog appears only before the first full sync has completed and after a
		// failure has been recorded.
		if (!isFirstTime && isFailed) {
			displayEventsSyncFailedDialog(am, account);
		}
	}

	/**
	 * Sets the custom-sync flag before starting the sync service; the failure dialog's cancel
	 * button sets it back to "false".
	 */
	private void syncEventsRequest() {
		Account account = Authenticator.getAccount(getActivity());
		
		AccountManager am = AccountManager.get(getActivity());
		am.setUserData(account, "com.ccphone.pbx.EVENTS_SYNC_CUSTOM", "true");
		
		boolean isFirstTime = "true".equals(am.getUserData(account, "com.ccphone.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED"));
		
		EventsSyncService.startService(getActivity(), isFirstTime);
	}

	/**
	 * Reads the typing state from an XML-like SIP info body, for example
	 * "<typing_state>start</typing_state>" gives "start". The offsets 14 and 10 are the lengths of
	 * the opening tags. Messages without a group_id use typing id "-1".
	 */
	@Override
	public void onSipInfo(SipUri peer, String message) {
		try {
			String typingState = message.substring(message.indexOf("<typing_state>") + 14, message.indexOf("</typing_state>"));
			String typingId = "-1";

			if (message.contains("<group_id>")) {
				typingId = message.substring(message.indexOf("<group_id>") + 10, message.indexOf("</group_id>"));
			}

			// Any state other than "start" removes the typing user.
			if ("start".equals(typingState)) {
				VippieApplication.getSipManager().getMassagesManager().addTypingUser(peer, typingId, mHandler);
			} else {
				VippieApplication.getSipManager().getMassagesManager().removeTypingUser(peer, typingId, mHandler);
			}

			mListAdapter.notifyDataSetChanged();
		} catch (Exception err) {
			// A body without the typing tags makes substring throw; the exception is logged and
			// the list is not refreshed.
			android.util.Log.e(
					"MsgThreadFragment",
					"",
					err);
		}
	}

	/**
	 * The dialog cannot be dismissed by tapping outside or pressing back, so the user must pick
	 * retry or cancel.
	 */
	private void displayEventsSyncFailedDialog(final AccountManager am, final Account account) {
		new AlertDialog.Builder(getActivity())
				.setMessage(
						R.string.history_sync_fail_message)
				.setPositiveButton(
						R.string.history_sync_failed_retry,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								// Retry reads the first-time flag again when tapped and shows the
								// info bar while the new sync runs.
								boolean isFirstTmeSync = "true".equals(AccountManager.get(getActivity()).getUserData(account, "com.ccphone.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED"));
								EventsSyncService.startService(getActivity(), isFirstTmeSync);
								dialog.dismiss();
								mInfoBar.setVisibility(View.VISIBLE);
							}
						}).setNegativeButton(
						android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								am.setUserData(account, "com.ccphone.pbx.EVENTS_SYNC_CUSTOM", "false");
							}
						}).setCancelable(false).create().show();
	}

	/**
	 * Both events arrive in the same extra, and its value tells them apart. A finished sync hides
	 * the bar and offers a retry if the first-time flag is still empty; a started sync shows the
	 * bar.
	 */
	private BroadcastReceiver	mEventsSyncBroadcastReceiver	= new BroadcastReceiver() {
																	@Override
																	public void onReceive(Context context, Intent intent) {
																		if ("com.ccphone.pbx.EVENTS_SYNC_FINISHED".equals(intent.getStringExtra("com.ccphone.pbx.EVENTS_SYNC"))) {
																			
																			mInfoBar.setVisibility(View.GONE);

																			Account account = Authenticator.getAccount(getActivity());
																			
																			AccountManager am = AccountManager.get(getActivity());
																			
																			boolean hasNotFirstTimeSyncFinished = TextUtils.isEmpty(am.getUserData(account, "com.ccphone.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED"));
																			
																			if (hasNotFirstTimeSyncFinished) {
																				displayEventsSyncFailedDialog(am, account);
																			}
																			
																		}

																		if ("com.ccphone.pbx.EVENTS_SYNC_STARTED".equals(intent.getStringExtra("com.ccphone.pbx.EVENTS_SYNC"))) {
																			mInfoBar.setVisibility(View.VISIBLE);
																		}
																	}
																};
}
