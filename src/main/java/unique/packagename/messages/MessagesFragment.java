package unique.packagename.messages;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;

/**
 * The conversation with one remote participant (type 3): its messages, the message box, the
 * attachment picker and calls from the menu, typing notices over SIP INFO, and the search within
 * the conversation.
 */
public class MessagesFragment extends BaseMessagesFragment {

    private static final String TYPING_INFO = "<typing_state>%s</typing_state>";
    private static final String INFO_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private Contact mContact;

    public static MessagesFragment newInstance(SipUri uri, Contact contact, String text) {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_URI", uri);
        args.putParcelable(EXTRA_CONTACT, contact);
        args.putString(EXTRA_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A restored draft wins over the text the screen was opened with.
        if (savedInstanceState == null) {
            handleTextExtra(getArguments() != null ? new Intent().putExtras(getArguments()) : getActivity().getIntent());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.messages, menu);
        menu.findItem(R.id.messages_menu_call).setVisible(getMessagesType() == 3);
        menu.findItem(R.id.messages_menu_video_call).setVisible(getMessagesType() == 3);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.messages_menu_attach:
                requestMessageActionPicker();
                return true;
            case R.id.messages_menu_call:
                makeCall(false);
                return true;
            case R.id.messages_menu_video_call:
                makeCall(true);
                return true;
            case R.id.messages_menu_search:
                ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeSearchCallback);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void requestMessageActionPicker() {
        resolverShowDismissMessageActionPicker();
    }

    /**
     * Older history is asked for while no request runs (EnableToSync) and the thread still has
     * some on the server: its row says the per-thread download has not reached the start.
     */
    @Override
    protected boolean chechIsPosibilityToSync() {
        if (!getActivity().getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE)
                .getBoolean("EnableToSync", true)) {
            return false;
        }
        Cursor thread = getActivity().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
                new String[]{ThreadsContract.DataColumns.SYNC_FINISHED}, "th_number=? AND th_type=?",
                new String[]{getReceiverUri().getUser(), String.valueOf(getThreadType())}, null);
        if (thread == null) {
            return false;
        }
        boolean unfinished = thread.moveToFirst() && thread.getInt(0) == 0;
        thread.close();
        return unfinished;
    }

    /**
     * Participants of a paid (external) conversation are no SIP users, so they get no notices.
     */
    @Override
    protected void sendTyping(boolean isTyping) {
        if (!getReceiverUri().isExternal()) {
            sendInfo(getTypingInfo(isTyping), getReceiverUri().buildFormattedUri());
        }
    }

    protected String getTypingInfo(boolean isTyping) {
        return String.format(TYPING_INFO, isTyping ? "start" : "stop");
    }

    /**
     * The notice goes out as the XML document the receiving side takes from an INFO body
     * (SipMessagesManager.getXmlFromSipInfo: "<?xml" up to "</info>").
     */
    protected void sendInfo(final String info, final SipUri to) {
        ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                service.sendInfo(INFO_XML + "<info>" + info + "</info>", to, "application/xml", null);
            }
        });
    }

    @Override
    protected void sendSimpleMessage(String message) {
        EventData eventData = newOutgoingMessage(message);
        eventData.setType(getMessagesType());
        eventData.setEventDataReplay(eventDataReplay);
        // A blocked message is still saved, with state -2.
        if (checkIsBlocked()) {
            eventData.setState(-2);
        }
        eventData.saveForProcessing(getActivity());
        hideReplay();
    }

    protected EventData newOutgoingMessage(String message) {
        return MessageEventData.newOutgoingMessage(getReceiverUri().buildFormattedUri(), message, getCurrentContact());
    }

    @Override
    protected int getMessagesType() {
        return 3;
    }

    @Override
    protected int getThreadType() {
        return getMessagesType();
    }

    @Override
    protected IEntryTypeProvider getEntryTypeProvider() {
        return new InThreadTypeProvider(EntryProvider.Type.MESSAGE);
    }

    @Override
    protected Contact getCurrentContact() {
        if (mContact == null) {
            Bundle extras = getArguments() != null ? getArguments() : getActivity().getIntent().getExtras();
            mContact = extras != null ? (Contact) extras.getParcelable(EXTRA_CONTACT) : null;
        }
        return mContact;
    }

    /**
     * The wallpaper chosen for this conversation in its policy, if any.
     */
    @Override
    protected Uri getBackgroundUriPath() {
        return new PoliciesRepository().fetch(getReceiverUri().getUser(), Policy.EVENT_TYPE_MAP.get(getMessagesType()))
                .getBackgroundImageUri();
    }

    /**
     * True when the participant has blocked the user.
     */
    @Override
    protected boolean checkIsBlocked() {
        Contact contact = getCurrentContact();
        return contact != null && contact.getFirstBuddyPhone() != null && contact.getFirstBuddyPhone().isContactBlockedYou();
    }

    protected Uri getConversationUri() {
        return EventsContract.Message.CONTENT_URI;
    }

    protected String[] getConversationProjection() {
        return EventsContract.DataColumns.PROJECTION;
    }

    protected String getConversationSelection() {
        return "number=? AND pay=?";
    }

    protected List<String> getConversationArgs() {
        List<String> args = new ArrayList<String>();
        args.add(getReceiverUri().getSearchEventReference());
        args.add(getReceiverUri().isExternal() ? "1" : "0");
        return args;
    }

    /**
     * ALL_MESSAGES loads the conversation, oldest first. JUMP_TO_POSITION loads the row with the
     * given timestamp, and the searches the nearest match older (forward) or newer (backward) than
     * the given timestamp; onLoadFinished scrolls to that row.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = getConversationSelection();
        List<String> selectionArgs = getConversationArgs();
        String sortOrder = "timestamp";
        switch (id) {
            case JUMP_TO_POSITION:
                selection += " AND timestamp=?";
                selectionArgs.add(String.valueOf(args.getLong(EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP)));
                break;
            case FORWARD_SEARCH:
            case BACKWARD_SEARCH:
                selection += (id == FORWARD_SEARCH ? " AND timestamp<? AND " : " AND timestamp>? AND ") + SEARCH_SELECTION;
                selectionArgs.add(String.valueOf(args.getLong(EXTRA_SEARCH_TIMESTAMP)));
                String like = "%" + args.getString(EXTRA_SEARCH_TEXT) + "%";
                // SEARCH_SELECTION has six placeholders.
                for (int i = 0; i < 6; i++) {
                    selectionArgs.add(like);
                }
                sortOrder = id == FORWARD_SEARCH ? "timestamp DESC" : "timestamp";
                break;
            default:
                break;
        }
        return new CursorLoader(getActivity(), getConversationUri(), getConversationProjection(), selection,
                selectionArgs.toArray(new String[selectionArgs.size()]), sortOrder);
    }

    /**
     * The conversation goes to the list, and its new incoming messages are marked read. The row a
     * jump or search found is scrolled to, and its loader is then dropped, so later changes of the
     * conversation don't scroll again.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int id = loader.getId();
        if (id == ALL_MESSAGES) {
            super.onLoadFinished(loader, data);
            markIncomingAsRead(data);
            return;
        }
        if (data.moveToFirst()) {
            long timestamp = data.getLong(8);
            if (id != JUMP_TO_POSITION) {
                search_timestamp = timestamp;
            }
            scrollToTimestamp(timestamp);
        } else if (id != JUMP_TO_POSITION) {
            Toast.makeText(getActivity(), R.string.messages_search_highlight_error, Toast.LENGTH_SHORT).show();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    getLoaderManager().destroyLoader(id);
                }
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == ALL_MESSAGES) {
            super.onLoaderReset(loader);
        }
    }

    private void scrollToTimestamp(long timestamp) {
        // Section headers are no cursors; rows give their timestamp in column 8.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Object item = mAdapter.getItem(i);
            if (item instanceof Cursor && ((Cursor) item).getLong(8) == timestamp) {
                getListView().setSelection(i);
                return;
            }
        }
    }

    /**
     * Flags new incoming rows read (state 1) and dirty, so the read notice goes out. The update
     * runs only when the loaded rows hold such a message, as it reloads the conversation.
     */
    private void markIncomingAsRead(Cursor data) {
        for (int i = 0; data != null && data.moveToPosition(i); i++) {
            if (data.getInt(12) == 1 && data.getInt(18) == 1) {
                ContentValues values = new ContentValues();
                values.put("new", 0);
                values.put("state", 1);
                values.put("dirty", 1);
                getActivity().getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, values,
                        "type=? AND number=? AND direction=1 AND new=1",
                        new String[]{String.valueOf(getMessagesType()), data.getString(3)});
                return;
            }
        }
    }

    /**
     * Conversation entries by subtype, with incoming and outgoing rows (column 12) as view types
     * of their own.
     */
    static class InThreadTypeProvider implements IEntryTypeProvider {

        private final EntryProvider.Type mType;

        InThreadTypeProvider(EntryProvider.Type type) {
            mType = type;
        }

        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return EntryProvider.getEventMap(mType);
        }

        @Override
        public int getViewTypeCount() {
            return EntryProvider.getEventMap(mType).size() * 2;
        }

        @Override
        public ViewMode getViewMode() {
            return ViewMode.IN_THREAD;
        }

        @Override
        public EventEntry getEntryByType(Integer type, Integer subType) {
            return EntryProvider.getEntryByType(type, subType);
        }

        @Override
        public int getIndexOfType(Integer type, Integer subType, Cursor cursor) {
            return EntryProvider.getIndexOfType(type, subType, mType) * 2 + cursor.getInt(12);
        }
    }
}
