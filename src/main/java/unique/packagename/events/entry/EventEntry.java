/*
 * Binds message-event rows read from a Cursor to list item views in three display modes: in-thread
 * bubbles, starred rows and a common layout. The inflate methods pick a wrapper layout for the
 * mode, place the event-specific layout inside it, cache the child views in a ViewHolder and set
 * that holder as the row's tag. bindView later reads the holder back, rebuilds EventData from the
 * cursor through the factory registered for the event's type and subtype, and fills in name, date,
 * sending state, star and an optional nested reply preview. Contact details arrive asynchronously
 * through ContactLoader, which drops results for rows that have since been rebound. The reply
 * preview entries come from a static map shared by all instances, while the date formatter is
 * created lazily and reused per instance.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactLoaderCallback;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.cache.AdapterScopeCache;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.tiny.entry.ITinyEntryTypeProvider;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.SendingProgressImageView;

public class EventEntry {

    /**
     * Maps each message subtype to the tiny entry its factory supplies. The map is static, so it
     * is built once when the class loads and shared by every EventEntry.
     */
    private static class TinyEntryTypeProvider implements ITinyEntryTypeProvider {

        static final LinkedHashMap<Integer, TinyEventEntry> sTinyEventsMap = new LinkedHashMap<Integer, TinyEventEntry>();

        static {
            // The LinkedHashMap keeps the provider map's iteration order. A factory that returns
            // null here makes getEntryByType return null for its subtype, just as for a subtype
            // that was never registered.
            for (Map.Entry<Integer, IEventFactory> entry : EventFactoryProvider.getMessageSubEventTypeMap().entrySet()) {
                sTinyEventsMap.put(entry.getKey(), entry.getValue().getTinyEventEntry());
            }
        }

        @Override
        public TinyEventEntry getEntryByType(Integer type) {
            // Returns null for a subtype that has no entry in the map.
            return sTinyEventsMap.get(type);
        }

        @Override
        public int getViewTypeCount() {
            // Equals the number of registered subtypes, one per distinct key from the factory map.
            return sTinyEventsMap.size();
        }

    }

    /**
     * Lets the host react when the user taps a reply preview. It receives the reply's data after
     * that data has been converted through its factory.
     */
    public interface OnClickReplayListener {
        void onClickReplay(EventData data);
    }

    /**
     * Obtained once per instance and used by loadContact for every asynchronous contact lookup.
     */
    IContactsDAO mContactDAO = ContactsDAOProvider.getProvider();

    private OnClickReplayListener onClickReplayListener;

    /**
     * Starts as null and is filled by setDate from getDateFormatter the first time a full date is
     * needed. After that it is reused for later binds.
     */
    private SimpleDateFormat dateFormatter;

    private TinyEntryTypeProvider tinyEntryTypeProvider = new TinyEntryTypeProvider();

    /**
     * Per-row cache of child views plus the state of the current bind. The inflate methods store
     * it as the row view's tag, and bindView reads it back. Fields for views a layout lacks stay
     * null, and most setters check for that.
     */
    public static class ViewHolder {

        public ViewHolder(IEntryCache adapterScopeCache) {
            this.adapterScopeCache = adapterScopeCache;
        }
        /**
         * Replaced with a new object on each bindView. ContactLoader compares references against
         * it to detect a rebind.
         */
        public EventData data;
        public ImageView isStarred;
        public TextView name;
        public TextView additionalName;
        public TextView date;
        public TextView secondaryDate;
        public AppImageLoader imageLoader;
        public ImageView avatar;
        public SendingProgressImageView state;
        /**
         * Cleared on every bind. It is set only by ContactLoader when the loaded contact still
         * belongs to the bound data.
         */
        public Contact contact;
        public FrameLayout component;
        /**
         * Read at inflation for in-thread and starred holders only, so common holders keep null. A
         * change to the user's avatar is not picked up by rows that are already inflated.
         */
        public String myAvatarUri;

        public IEntryCache adapterScopeCache;

        /**
         * Fixed at inflation. Selects the branch taken in setContactDetailsView, setAvatar,
         * setDate and setName.
         */
        public IEntryTypeProvider.ViewMode viewMode;
        public EventsSearchQuery searchQuery;


        /**
         * While tinyComponent is null, setupTinyEventEntry does nothing. tinyView and
         * tinyEventEntry persist across binds and are replaced only when the reply's subtype
         * requires a different entry.
         */
        public FrameLayout tinyComponent;
        public TinyEventEntry tinyEventEntry;
        public View tinyView;

    }


    /**
     * Callback for the contact lookup started by loadContact. The result may arrive after the row
     * has been recycled for another cursor position.
     */
    private class ContactLoader implements IContactLoaderCallback {

        private final ViewHolder mHolder;
        private final EventData mData;

        public ContactLoader(ViewHolder holder) {
            mHolder = holder;
            // Snapshot of the data being bound when the request starts. Because bindView always
            // assigns a fresh EventData, a different reference later means the row now shows
            // another event.
            mData = holder.data;
        }

        @Override
        public void onContactLoaded(Contact contact) {
            // Reference comparison, not equals. A rebind to equal data is still treated as stale
            // and ignored.
            if (mHolder.data != mData) {
                return;
            }
            mHolder.contact = contact;
            EventEntry.this.onContactLoaded(mHolder);
        }
    }

    /**
     * Every inflate method obtains its holder through this hook, so a subclass can supply a
     * ViewHolder subtype with extra fields.
     */
    protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCacheData) {
        return new ViewHolder(adapterScopeCacheData);
    }

    public View newView(LayoutInflater inflater, ViewGroup viewGroup, Cursor cursor, IEntryTypeProvider.ViewMode viewMode,
                        IEntryCache adapterScopeCacheData) {
        return null;
    }

    /**
     * Chooses the incoming or outgoing bubble from the incoming flag in column 12, then inflates
     * the event-specific layoutResource into the bubble's component frame.
     */
    protected View inflateInThreadView(LayoutInflater inflater, Cursor cursor, int layoutResource,
                                       IEntryCache adapterScopeCacheData) {
        ViewHolder holder = getViewHolderInstance(adapterScopeCacheData);
        View view;
        if (cursor.getInt(12) == 1) /* incoming */{
            view = inflater.inflate(R.layout.messages_incoming, null);
        } else {
            view = inflater.inflate(R.layout.messages_outgoing, null);
        }

        holder.component = (FrameLayout) view.findViewById(R.id.component);
        // Passing holder.component as the root attaches the inflated content to that frame as a
        // child.
        inflater.inflate(layoutResource, holder.component);

        holder.avatar = (ImageView) view.findViewById(R.id.avatar_image);
        holder.imageLoader = AppImageLoader.getInstance();
        // The tag is what bindView casts back to ViewHolder, so every row built here can be bound.
        view.setTag(holder);

        View tempView = view.findViewById(R.id.date);
        if (tempView != null) {
            holder.date = (TextView) tempView;
        }

        tempView = view.findViewById(R.id.star);
        if (tempView != null) {
            holder.isStarred = (ImageView) tempView;
        }

        tempView = view.findViewById(R.id.state);
        if (tempView != null) {
            holder.state = (SendingProgressImageView) tempView;
        }


       // The name label is looked up and made visible only for incoming rows whose type column is
       // 4. In every other case holder.name stays null, so bindView and setName skip it.
       if (cursor.getInt(12) == 1) /* incoming */{
            if (4 ==  cursor.getInt(6)) {
                tempView = view.findViewById(R.id.name);
                if (tempView != null) {
                    holder.name = (TextView) tempView;
                    holder.name.setVisibility(View.VISIBLE);
                }
            }
        }
        holder.myAvatarUri = AvatarManager.getInstance().getMyAvatarUri();
        holder.viewMode = IEntryTypeProvider.ViewMode.IN_THREAD;
        return view;
    }

    /**
     * Any mode other than IN_THREAD and STARRED, including COMMON, uses the plain layout. viewMode
     * must not be null, because a switch on a null enum throws NullPointerException.
     */
    protected View inflateWrappedView(LayoutInflater inflater, ViewGroup viewGroup, Cursor cursor, int layoutResource, IEntryTypeProvider.ViewMode viewMode,
                                      IEntryCache adapterScopeCacheData) {
        View view;
        switch (viewMode) {
            case IN_THREAD:
                view = inflateInThreadView(inflater, cursor, layoutResource, adapterScopeCacheData);
                break;
            case STARRED:
                view = inflateStarredView(inflater, cursor, layoutResource, adapterScopeCacheData);
                break;
            default:
                view = inflateCommonView(inflater, layoutResource, adapterScopeCacheData);
        }
        return view;
    }

    //==============================
    //             COMMON VIEW
    //==============================
    private View inflateCommonView(LayoutInflater inflater, int layoutResource, IEntryCache adapterScopeCacheData) {

        // The layout is inflated without a wrapper. Each optional child is looked up and left null
        // if absent, and holder.component is never set here.
        View view = inflater.inflate(layoutResource, null);
        ViewHolder holder = getViewHolderInstance(adapterScopeCacheData);

        View tempView = view.findViewById(R.id.name);
        if (tempView != null) {
            holder.name = (TextView) tempView;
        }

        tempView = view.findViewById(R.id.date);
        if (tempView != null) {
            holder.date = (TextView) tempView;
        }

        tempView = view.findViewById(R.id.state);
        if (tempView != null) {
            holder.state = (SendingProgressImageView) tempView;
        }

        tempView = view.findViewById(R.id.avatar_image);
        if (tempView != null) {
            holder.avatar = (ImageView) tempView;
        }

        holder.imageLoader = AppImageLoader.getInstance();
        view.setTag(holder);
        holder.viewMode = IEntryTypeProvider.ViewMode.COMMON;
        return view;
    }

    // common bind view method for view holder
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache adapterScopeCacheData) {
        // Precondition: the view was built by one of the inflate methods, so its tag is a
        // ViewHolder.
        ViewHolder holder = (ViewHolder) view.getTag();
        // Columns 6 and 7 hold the event type and subtype, as the warning message below shows.
        IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(cursor.getInt(6),
                                                                           cursor.getInt(7));
        holder.searchQuery = searchQuery;
        // With no registered factory, the row still renders from a plain EventData built from the
        // cursor.
        if (eventFactory == null) {
            Log.w("EventEntry", "Cannot bind a factory to type:" + cursor.getInt(6) + " and subtype:" +
                                cursor.getInt(7));
            holder.data = new EventData(cursor);
        } else {
            holder.data = eventFactory.newData(cursor);
        }
        // Clears a contact left over from the previous bind, so getDisplayName falls back to event
        // data until the new lookup completes.
        holder.contact = null;

        if (holder.name != null && holder.data.getThread() != null) {
            // The thread name is shown first with search highlighting. setName may overwrite it
            // once a contact loads.
            highlightText(holder.name, holder.data.getThread().getName(), searchQuery);
        }

        // setContactDetailsView runs before the date and state setters and may start an
        // asynchronous lookup whose callback fills name and avatar later. The reply preview is set
        // up last.
        setupBackgroundComponent(holder.component, holder);
        setContactDetailsView(holder);
        setDate(holder);
        setupDate(holder.date, holder.data);
        setState(holder.state, holder.data);
        setStar(holder.isStarred, holder.data);
        setupTinyEventEntry(holder);
    }

    protected void setupBackgroundComponent(FrameLayout component, ViewHolder holder) {
    }

    public void onItemClick(View root, Activity activity, Object holder) {
    }

    public void onItemSelected(View root, Activity activity, Object holder) {
    }

    /**
     * Applies the same fixed colour to the date label on every bind. Subclasses can override it
     * per event kind.
     */
    protected void setupDate(TextView date, EventData data) {
        if (date != null) {
            date.setTextColor(date.getResources().getColor(R.color.text_noneditable_messages));
        }
    }

    /**
     * Decides whether a contact lookup is needed. Outgoing in-thread rows show the user's own
     * avatar and skip the lookup. For starred rows, type 3 always looks up, incoming type 4 looks
     * up, outgoing type 4 shows own avatar and name at once, and any other type skips. COMMON rows
     * always look up, and a null viewMode does nothing.
     */
    protected void setContactDetailsView(final ViewHolder holder) {

        if (holder.viewMode != null) {
            boolean needsContactInfo = true;
            switch (holder.viewMode) {
                case IN_THREAD:
                    if (!holder.data.isIncoming()) {
                        needsContactInfo = false;
                        if (holder.avatar != null) {
                            holder.imageLoader.displayPhoto(holder.myAvatarUri, holder.avatar, getDisplayName(holder), ((holder.viewMode.getPhotoInitialFontSizeDimen())));
                        }
                    }
                    break;
                case STARRED:
                    if (holder.data.getType() == 3) {
                        needsContactInfo = true;
                    } else if (holder.data.getType() == 4) {
                        if (!holder.data.isIncoming()) {
                            needsContactInfo = false;
                            holder.imageLoader.displayPhoto(holder.myAvatarUri, holder.avatar, getDisplayName(holder), ((holder.viewMode.getPhotoInitialFontSizeDimen())));
                            setName(holder);
                        }
                    } else {
                        needsContactInfo = false;
                    }
                    break;
            }
            if (needsContactInfo) {
                loadContact(holder);
            }
        }
    }

    protected String getNumber(ViewHolder holder) {
        // For group chat events the sender comes from getGcFrom. Otherwise the event's own number
        // is used.
        return holder.data.isGroupChatType() ? holder.data.getGcFrom() : holder.data.getNumber();
    }

    private void loadContact(ViewHolder holder) {
        // The result comes back through ContactLoader, which then calls onContactLoaded only if
        // the holder still shows the same data.
        mContactDAO.fetchByEvent(holder.data, false, new ContactLoader(holder));
    }

    /**
     * Runs after a contact loads. Outgoing rows in IN_THREAD and STARRED modes get the user's own
     * avatar, and every other case, including COMMON, takes the contact's thumbnail.
     */
    protected void setAvatar(ViewHolder holder) {
        if (holder.viewMode != null) {
            boolean needsRemoteAvatar = true;
            switch (holder.viewMode) {
                case IN_THREAD:
                case STARRED:
                    if (!holder.data.isIncoming()) {
                        holder.imageLoader.displayPhoto(holder.myAvatarUri, holder.avatar, getDisplayName(holder), ((holder.viewMode.getPhotoInitialFontSizeDimen())));
                        needsRemoteAvatar = false;
                    }
                    break;
            }
            if (needsRemoteAvatar) {
                setRemoteAvatar(holder);
            }
        }
    }

    /**
     * With no contact or no thumbnail, a null URI is passed, so the loader has only the display
     * name and the mode's initial font size to draw from.
     */
    private void setRemoteAvatar(ViewHolder holder) {
        if (holder.avatar != null) {
            if (holder.contact != null && holder.contact.getThumbnailUri() != null) {
                holder.imageLoader.displayPhoto(holder.contact.getThumbnailUri(), holder.avatar, getDisplayName(holder), ((holder.viewMode.getPhotoInitialFontSizeDimen())));
            } else {
                holder.imageLoader.displayPhoto(null, holder.avatar, getDisplayName(holder), ((holder.viewMode.getPhotoInitialFontSizeDimen())));
            }
        }
    }


    protected SimpleDateFormat getDateFormatter() {
        // Day, month and four-digit year separated by dots. A new instance is returned on each
        // call, but setDate caches the first one in dateFormatter.
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    /**
     * IN_THREAD shows time only. STARRED shows the time plus a secondary label of today, yesterday
     * or a full date. Other modes show the time for today's events and the full date otherwise.
     */
    protected void setDate(ViewHolder holder) {
        EventData data = holder.data;

        if (holder.date != null) {
            String textDate = "";
            switch (holder.viewMode) {

                case IN_THREAD:
                    // DateFormat.getTimeFormat follows the device's 12- or 24-hour setting.
                    textDate = DateFormat.getTimeFormat(holder.date.getContext()).format(new Date(data.getTimestamp()));
                    break;
                case STARRED:
                    textDate = DateFormat.getTimeFormat(holder.date.getContext()).format(new Date(data.getTimestamp()));
                    String secondaryDate;
                    if (DateAndTimeFormater.isToday(data.getTimestamp())) {
                        secondaryDate = holder.date.getContext().getString(R.string.date_today);
                    } else if (DateAndTimeFormater.isYesterday(data.getTimestamp())) {
                        secondaryDate = holder.date.getContext().getString(R.string.date_yesterday);
                    } else {
                        if (dateFormatter == null) {
                            dateFormatter = getDateFormatter();
                        }
                        // SimpleDateFormat.format(Object) accepts the numeric timestamp directly
                        // as milliseconds.
                        secondaryDate = dateFormatter.format(data.getTimestamp());
                    }
                    // No inflate method here assigns secondaryDate, so this label is set only when
                    // a holder provides it.
                    if (holder.secondaryDate != null) {
                        holder.secondaryDate.setText(secondaryDate);
                    }
                    break;
                default:
                    if (DateUtils.isToday(data.getTimestamp())) {
                        textDate = DateFormat.getTimeFormat(holder.date.getContext()).format(new Date(data.getTimestamp()));
                    } else {
                        if (dateFormatter == null) {
                            dateFormatter = getDateFormatter();
                        }
                        textDate = dateFormatter.format(data.getTimestamp());
                    }
                    break;
            }
            holder.date.setText(textDate);
        }
    }

    /**
     * Incoming rows hide the sending indicator. For outgoing rows, type 4 always passes true as
     * the third argument, while other types pass the read-receipts setting.
     */
    protected void setState(SendingProgressImageView state, EventData data) {
        if (state != null) {
            if (data.isIncoming()) {
                state.setVisibility(View.GONE);
            } else {
                state.setVisibility(View.VISIBLE);
                if (data.getType() == 4) {
                    state.readyView(data.getState(), data.getError(), true);
                } else {
                    state.readyView(data.getState(), data.getError(),
                            VippieApplication.getSettings().isReadReceiptsEnabled());
                }
            }
        }
    }

    /**
     * Called only from ContactLoader after the stale check. It fills name, then the extra sender
     * label, then the avatar, all using the loaded contact.
     */
    protected void onContactLoaded(ViewHolder holder) {
        setName(holder);
        setAdditionalName(holder);
        setAvatar(holder);
    }

    /**
     * In STARRED mode, type 4 rows with a thread read as sender-to-group or you-to-group, and a
     * type 4 row without a thread keeps its text. Other types read as sender-to-you or
     * you-to-contact.
     */
    protected void setName(ViewHolder holder) {
        if (holder.name != null) {
            switch (holder.viewMode) {
                case STARRED:
                    final int type = holder.data.getType();
                    if (type == 4) {
                        if (holder.data.getThread() != null) {
                            final String groupChatName = holder.data.getThread().getName();
                            if (holder.data.isIncoming()) {
                                holder.name.setText(holder.name.getContext().getString(R.string.starred_he_to_gc,
                                        getDisplayName(holder), groupChatName));
                            } else {
                                holder.name.setText(holder.name.getContext().getString(R.string.starred_you_to_he, groupChatName));
                            }
                        }
                    } else {
                        if (holder.data.isIncoming()) {
                            holder.name.setText(holder.name.getContext().getString(R.string.starred_he_to_you, getDisplayName(holder)));
                        } else {
                            holder.name.setText(holder.name.getContext().getString(R.string.starred_you_to_he, getDisplayName(holder)));
                        }
                    }
                    break;
                case COMMON:
                default:
                    // COMMON and any other mode show the display name with the search match
                    // highlighted.
                    highlightText(holder.name, getDisplayName(holder), holder.searchQuery);
                    break;

            }
        }
    }

    //==============================
    //             UTILS
    //==============================

    protected String getDisplayName(ViewHolder holder) {
        // Precedence: a loaded contact's name, or its number if that name is empty. Without a
        // contact, COMMON rows use a non-empty thread name. Otherwise the event's display name is
        // used, then the number. Without data the result is an empty string.
        String displayName = "";

        if (holder.contact != null) {
            if (TextUtils.isEmpty(holder.contact.getDisplayName())) {
                displayName = getNumber(holder);
            } else {
                displayName = holder.contact.getDisplayName();
            }
        } else {
            if (holder.data != null) {
                if (IEntryTypeProvider.ViewMode.COMMON.equals(holder.viewMode) && holder.data.getThread() != null && !TextUtils.isEmpty(holder.data.getThread().getName())) {
                    displayName = holder.data.getThread().getName();
                } else {
                    displayName = holder.data.getDisplayName();
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = getNumber(holder);
                    }
                }
            }
        }
        return displayName;
    }

    /**
     * Case-insensitive match, compared character by character, so the index is one in string;
     * returns -1 for a null or empty query.
     */
    private int indexOfSearchQuery(String string, String query) {
        if (!TextUtils.isEmpty(query)) {
            // The loop condition keeps the compared region inside string. A query longer than the
            // string runs no iterations and gives -1.
            for (int i = 0; i + query.length() <= string.length(); i++) {
                if (string.regionMatches(true, i, query, 0, query.length())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Styles the first case-insensitive match. For example, text "Group chat" with query "CHAT"
     * gives matchStart 6 and matchEnd 10, so the span covers "chat". Without a query, or without a
     * match, the text is set plain.
     */
    protected void highlightText(TextView textView, CharSequence text, @Nullable EventsSearchQuery searchQuery) {
        if (searchQuery != null && text != null) {
            final int matchStart = indexOfSearchQuery(text.toString(), searchQuery.getTextSearchQuery());
            if (matchStart == -1) {
                textView.setText(text);
            } else {
                final int matchEnd = matchStart + searchQuery.getTextSearchQuery().length();
                SpannableString spannableChatName = new SpannableString(text);
                final Integer styleId = searchQuery.getStyleId();
                // Each span is applied only when the query carries its resource id. A query with
                // neither id yields a SpannableString with no styling.
                if (styleId != null) {
                    spannableChatName.setSpan(new TextAppearanceSpan(textView.getContext(), styleId), matchStart, matchEnd, 0);
                }
                final Integer colorBackgroundId = searchQuery.getColorBackgroundId();
                if (colorBackgroundId != null) {
                    spannableChatName.setSpan(new BackgroundColorSpan(textView.getContext().getResources().getColor(colorBackgroundId)), matchStart, matchEnd, 0);
                }
                textView.setText(spannableChatName);
            }

        } else {
            textView.setText(text);
        }
    }

    /**
     * Starred events show the star icon and others hide it. Rows without a star view are skipped.
     */
    private void setStar(ImageView star, EventData data) {
        if (star != null) {
            if (data.isStar()) {
                star.setVisibility(View.VISIBLE);
                if (data.isIncoming()) {
                }
            } else {
                star.setVisibility(View.GONE);
            }
        }
    }

    public IEntryCache initCache() {
        return null;
    }

    /**
     * Chooses the incoming or outgoing starred row layout from column 12. The content goes into
     * the component frame, but holder.component stays null for starred rows, so
     * setupBackgroundComponent receives null.
     */
    private View inflateStarredView(LayoutInflater inflater, Cursor cursor, int layoutResource, IEntryCache adapterScopeCache) {
        ViewHolder holder = getViewHolderInstance(adapterScopeCache);
        View view;
        // inflate base structure
        if (cursor.getInt(12) == 1) /* incoming */{
            view = inflater.inflate(R.layout.message_starred_row_incoming, null);
        } else {
            view = inflater.inflate(R.layout.message_starred_row_outgoing, null);
        }

        holder.avatar = (ImageView) view.findViewById(R.id.avatar_image);
        holder.imageLoader = AppImageLoader.getInstance();
        view.setTag(holder);

        // inflate starred content
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.component);
        inflater.inflate(layoutResource, frameLayout);

        View tempView = view.findViewById(R.id.date);
        if (tempView != null) {
            holder.date = (TextView) tempView;
        }

        tempView = view.findViewById(R.id.state);
        if (tempView != null) {
            holder.state = (SendingProgressImageView) tempView;
        }

        tempView = view.findViewById(R.id.star);
        if (tempView != null) {
            holder.isStarred = (ImageView) tempView;
        }

        tempView = view.findViewById(R.id.from_to);
        if (tempView != null) {
            // The from/to label acts as the name. In STARRED mode setName writes the sender and
            // recipient phrase into it.
            holder.name = (TextView) tempView;
            holder.name.setVisibility(View.VISIBLE);
        }
        holder.myAvatarUri = AvatarManager.getInstance().getMyAvatarUri();

        holder.viewMode = IEntryTypeProvider.ViewMode.STARRED;
        return view;
    }

    private void setupTinyEventEntry(ViewHolder holder) {
        if (holder.tinyComponent != null) {
            // A row without a reply hides the preview frame, so a recycled row does not show the
            // previous row's reply.
            if (!holder.data.hasReplay()) {
                holder.tinyComponent.setVisibility(View.GONE);
            } else {
                final EventData eventDataReplayNew;
                EventData eventDataReplay = holder.data.getEventDataReplay();
                if (eventDataReplay != null) {
                    IEventFactory replayFactory = EventFactoryProvider.getFactoryByType(eventDataReplay.getType(), eventDataReplay.getSubtype());
                    // Converts the reply through its own factory, as bindView does for the main
                    // row, and falls back to the raw reply data when no factory is registered.
                    eventDataReplayNew = replayFactory != null ? replayFactory.newData(eventDataReplay) : eventDataReplay;
                    // subtype 8 always gets a freshly inflated tiny view
                    final boolean recycle = eventDataReplayNew.getSubtype() == 8
                            || holder.tinyEventEntry != tinyEntryTypeProvider.getEntryByType(eventDataReplayNew.getSubtype());

                    // recycle is computed before this assignment because it compares the old entry
                    // with the one for the new subtype. A different entry means the existing
                    // tinyView belongs to another layout.
                    holder.tinyEventEntry = tinyEntryTypeProvider.getEntryByType(eventDataReplayNew.getSubtype());

                    // The first bind always creates the view. Later binds reuse it unless recycle
                    // is true.
                    if (holder.tinyView == null) {
                        holder.tinyView = holder.tinyEventEntry.newView(LayoutInflater.from(holder.tinyComponent.getContext()), holder.tinyComponent);
                    } else {
                        if (recycle) {
                            // Removes the old preview from tinyComponent before the new entry
                            // builds its view there, so two previews never stack.
                            holder.tinyComponent.removeAllViewsInLayout();
                            holder.tinyView = holder.tinyEventEntry.newView(LayoutInflater.from(holder.tinyComponent.getContext()), holder.tinyComponent);
                        }
                    }

                    // A new listener is attached on each bind so it captures the current reply.
                    // onClickReplayListener is read at click time, so setting it after binding
                    // still takes effect.
                    holder.tinyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onClickReplayListener != null) {
                                onClickReplayListener.onClickReplay(eventDataReplayNew);
                            }
                        }

                    });
                    holder.tinyComponent.setVisibility(View.VISIBLE);

                    holder.tinyEventEntry.bindView(holder.tinyView, eventDataReplayNew);

                } else {
                    // hasReplay reported a reply but no reply data exists, so the preview stays
                    // hidden.
                    holder.tinyComponent.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setOnClickReplayListener(OnClickReplayListener onClickReplayListener) {
        this.onClickReplayListener = onClickReplayListener;
    }

    /**
     * Applies only to incoming group chat rows that have both a cache and an extra-name label.
     */
    private void setAdditionalName(ViewHolder holder) {
        if (holder.adapterScopeCache != null && holder.additionalName != null && holder.data.isGroupChatType() && holder.data.isIncoming()) {
            if (holder.contact == null) {
                // Without a contact, the cache is asked for a name based on display name and
                // number, and the result is shown with a "~ " prefix. Other IEntryCache
                // implementations leave the label untouched, and a loaded contact clears it.
                if (holder.adapterScopeCache instanceof AdapterScopeCache) {
                    final String additionalName = ((AdapterScopeCache) holder.adapterScopeCache).loadAdditionalName(holder.data.getDisplayName(), getNumber(holder),
                            holder.name.getContext());
                    holder.additionalName.setText("~ " + additionalName);
                }
            } else {
                holder.additionalName.setText("");
            }
        }
    }

}
