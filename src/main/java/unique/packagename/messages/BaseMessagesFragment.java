/*
 * Runs a conversation screen: it lists a thread's events through a Cursor loader and lets the user
 * send text, link, voice, image, video, location, contact and document messages to the receiver
 * SipUri, which it reads from the fragment arguments or the host intent. Each outgoing event gets
 * the message type, the pending reply event and, when checkIsBlocked is true, state -2; it is then
 * saved for processing, the reply preview is hidden and the list scrolls down. A multi-choice
 * action mode builds its menu from bit flags intersected across the selected events, and
 * dispatches a click either once for the whole selection or once per event. Jumping, searching and
 * the main load each restart a numbered loader handled by this fragment's LoaderCallbacks. Sync
 * state, read from account user data and a private preference file, drives an info bar, a retry
 * dialog and a background sync started by scrolling.
 */
package unique.packagename.messages;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.CropImageActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipMediaManager;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.VippieListFragment;
import unique.packagename.attachement.Progress;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.vcard.CreateVcardFromContactActivity;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.events.sync.ThreadsEventsSyncAdapter;
import unique.packagename.events.tiny.entry.ITinyEntryTypeProvider;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.events.view.EventsWithSectionAdapter;
import unique.packagename.features.attachment.MultiAttachmentsActivity;
import unique.packagename.features.attachment.Recorder;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.messages.info.EventDetailsActivity;
import unique.packagename.messages.picker.MessageActionPickerFragment;
import unique.packagename.messages.picker.MessageActionPickerItem;
import unique.packagename.messages.picker.MessageActionPickerListener;
import unique.packagename.messages.picker.MessageActionPickerTypes;
import unique.packagename.messages.widget.EmotIconsPicker;
import unique.packagename.messages.widget.HorizontalEmotIconsPicker;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.KeyguardUtil;
import unique.packagename.util.ObjectUtil;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.DefocusableEditText;

public abstract class BaseMessagesFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, Recorder.OnStateChangedListener,
        EmotIconsPicker.IEmotIconPickedListener {

    /**
     * EXTRA_TEXT pre-fills the message field in handleTextExtra; a null or empty value leaves the
     * field untouched.
     */
    public static final String EXTRA_TEXT = "EXTRA_TEXT";

    /**
     * A true boolean under this key makes handleAttachmentExtra request the attachment picker once
     * the root view has processed its pending work.
     */
    public static final String EXTRA_ATTACHMENT = "EXTRA_ATTACHMENT";

    public static final String EXTRA_CONTACT = "EXTRA_CONTACT";

    /**
     * String extra copied as is into the message field by handleShareIntent.
     */
    public static final String EXTRA_PLAIN_TEXT_ATTACHMENT = "EXTRA_PLAIN_TEXT_ATTACHMENT";

    /**
     * Long extra that onActivityCreated reads from the host intent and onLoadFinished turns into
     * one JUMP_TO_POSITION loader; the same key carries the timestamp inside loader args.
     */
    public static final String EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP = "EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP";

    private static final String TAG = "BaseMessagesFragment";

    /**
     * Anchor timestamp for the next search step, with -1 meaning none; forwardSearch and
     * backwardSearch then start from the visible edge of the list, and typing new search text
     * resets it to -1.
     */
    protected long search_timestamp = -1;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each must
     * stay distinct.
     */
    public static final int PICK_AUDIO_FROM_RECORD = 0;

    public static final int PICK_IMAGE_FROM_CAMERA = 2;

    public static final int PICK_IMAGE_VIDEO_FROM_MEDIA_GALLERY = 3;

    public static final int PICK_VIDEO_FROM_RECORD = 5;

    public static final int CROP_FROM_CAMERA = 6;

    public static final int PICK_LOCATION_FROM_MAPS = 8;

    public static final int PICK_CONTACT_FOR_SHARE = 31;

    public static final int PICK_DOCUMENT = 32;

    public static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 7;

    public static final int PICK_MULTI_ATTACHMENTS = 9;

    public static final int PICK_VCARD_CONTACT = 10;

    public static final String MEDIA_PROVIDER = "content://com.android.providers.media" + ".documents";

    public static final String GOOGLE_PHOTOS_PROVIDER = "content://com.google.android" + ".apps." +
            "photos.content";

    /**
     * Extra key under which the media picker returns its ArrayList of chosen Uris.
     */
    public static final String MULTI_CAPTURE_URIS = "multi_uris";

    /**
     * Loader ids: onActivityCreated loads the thread with id 0, and the other ids are restarted
     * with Bundle args to jump to a timestamp or to search.
     */
    public static final int ALL_MESSAGES = 0;

    public static final int JUMP_TO_POSITION = 1;

    public static final int GO_TO_POSITION = 2;
    public static final int FORWARD_SEARCH = 3;
    public static final int BACKWARD_SEARCH = 4;
    protected static final String EXTRA_SEARCH_TEXT = "EXTRA_SEARCH_TEXT";
    protected static final String EXTRA_SEARCH_TIMESTAMP = "EXTRA_SEARCH_TIMESTAMP";

    /**
     * Selection with six LIKE placeholders, each paired with one subtype, so the caller must bind
     * exactly six arguments; subtypes 0 and 7 match on data1, subtype 5 on data2, subtypes 2, 3
     * and 6 on data5.
     */
    protected static final String SEARCH_SELECTION =
            "((data1 like ? AND subtype==0 ) OR (data5 like ? AND subtype==6 ) OR (data1 like ? AND subtype==7 ) OR (data5 like ? AND subtype==2 ) OR (data5 like ? AND subtype==3 ) OR (data2 like ? AND subtype==5 ))";

    /**
     * Minutes and zero-padded seconds, filled in by updateTimerView.
     */
    private static final String RECORD_TIME_FORMAT = "%s:%s";

    /**
     * Bundle key for the draft text that handleSaveInstanceState restores.
     */
    private static final String SAVED_MSG = "saved_msg";

    /**
     * Limit that updateTimerView compares with the elapsed value; it is also the divisor for the
     * progress percentage.
     */
    private static final int RECORD_MAX_TIME = 30;

    /**
     * Each menu id is a single bit, so a set of allowed actions fits in one int and sets can be
     * intersected with &; 0 means no action.
     */
    private static final int MENU_NO_ITEM = 0x0000;

    private static final int MENU_ITEM_CALL = 0x0001;

    private static final int MENU_ITEM_RESEND = 0x0002;

    private static final int MENU_ITEM_DELETE = 0x0004;

    private static final int MENU_ITEM_COPY = 0x0008;

    private static final int MENU_ITEM_STAR = 0x0010;

    private static final int MENU_ITEM_UNSTAR = 0x0020;

    /**
     * 0x03FF sets bits 0 to 9, covering every flag up to MENU_ITEM_REPLAY (0x200);
     * buildContextMenu starts from it before intersecting.
     */
    private static final int MENU_ALL_ITEMS = 0x03FF;

    /**
     * 0x03C8 equals COPY | SHARE | INFO | FORWARD | REPLAY; items inside this mask are handled
     * once for the whole selection, all others once per selected event.
     */
    private static final int MENU_COLLECTION_HANDLE_ITEMS = 0x03C8;

    private static final boolean SHOW_CALL_ACTION_IN_CAB = false;

    /**
     * Up to this many items in the action mode are shown as always-visible actions; items added
     * after that are shown only if there is room.
     */
    private static final int MAX_CAB_ACTION_ITEMS = 5;

    private static final int MENU_ITEM_SHARE = 0x40;

    /**
     * Horizontal release offset, in pixels from the press point, below which a voice sample is
     * discarded instead of sent.
     */
    private static final float SWIPE_DISCARD_REC_MIN_DISTANCE = -500;

    /**
     * Back-stack name given to fragments shown in the extra container.
     */
    private static final String BACK_STACK_EXTRA_FRAGMENT = "BACK_STACK_EXTRA_FRAGMENT";

    /**
     * The only type code for which getOutputMediaFile returns a Uri.
     */
    private static final int MEDIA_TYPE_VIDEO = 2;

    private static final int MENU_ITEM_INFO = 0x80;

    /**
     * Target of the camera capture and source for cropping; being static, it is shared by all
     * instances of this class and outlives any single fragment instance.
     */
    protected static Uri mPhotoImageUri;

    private static final int MENU_ITEM_FORWARD = 0x100;

    private static final int MENU_ITEM_REPLAY = 0x200;

    private SipUri mReceiverUri;

    protected PopupWindow mAttachmentsActionsPw;

    protected View mBottomMainPanel;

    protected EditText mMessageEditText;

    protected ImageButton mMessagePicoCandyButton;

    protected ImageButton mMessageSendButton;

    /**
     * True while the message field has focus; it guards sendTyping so that only focus transitions
     * send.
     */
    protected boolean mIsTyping;

    protected EventsWithSectionAdapter mAdapter;

    protected View activityRootView;

    /**
     * Event being replied to, or null; every send path attaches it to the outgoing event and then
     * clears it through hideReplay.
     */
    protected EventData eventDataReplay;

    protected Handler mHandler = new Handler();

    private FrameLayout mReplayLayout;

    private View replayView;

    private TinyEntryTypeProvider tinyEntryTypeProvider;

    /**
     * Keeps the send button enabled in step with the monitored message field.
     */
    protected ViewEnableController mViewEnableController;

    private boolean mLockedAttachments;

    /**
     * Timestamp to jump to after the first load finishes; -1 means no jump is pending.
     */
    private long mJumpToTimestamp = -1;

    private RelativeLayout mInfoBar;

    private LinearLayout mRecProgressContainer;

    private TextView mRecTime;

    private ProgressBar mRecProgressBar;

    private ImageButton mRecordVoiceButton;

    private Recorder mRecorder = null;

    private ImageButton mMessageAttachmentButton;

    private SharedPreferences prefs;

    /**
     * Cached result of chechIsPosibilityToSync; it is recomputed on every change in the
     * PastSynchronizationPreference file and cleared once a scroll-triggered sync starts.
     */
    private boolean isPosibilityToSync;

    /**
     * Shared with the adapter, so search text set here changes what the adapter highlights after
     * notifyDataSetChanged.
     */
    private EventsSearchQuery mQueryParams;

    /**
     * Kept in a field so the same instance can be unregistered in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceListener;

    /**
     * Tracks the pico candy panel; handlePicoClick, openPicoCandy and closePicoCandy keep it
     * current.
     */
    private boolean candyBoxVisible;

    /**
     * Output Uri of the last video capture, read back when PICK_VIDEO_FROM_RECORD returns; it is
     * null if getOutputMediaFile could not build a path.
     */
    private Uri mVideoFileUri;

    protected ActionMode.Callback mActionModeSearchCallback = new SearchCallback();
    private MessageActionPickerFragment messageActionPickerFragment;
    private HorizontalEmotIconsPicker mEmotIconsPicker;

    protected SipUri getReceiverUri() {
        return mReceiverUri;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The listener below recomputes the sync flag whenever any key in this file changes,
        // including the EnableToSync writes made by the scroll listener and by the delayed
        // runnable.
        prefs = getActivity().getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE);

        sharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                isPosibilityToSync = chechIsPosibilityToSync();
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(sharedPreferenceListener);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The receiver must be resolved before initBasicWidgets, which reads getReceiverUri() to
        // choose how the send button behaves.
        handleUri();
        tinyEntryTypeProvider = new TinyEntryTypeProvider();

        final View view = inflater.inflate(getLayout(), container, false);
        KeyguardUtil.addPermanentUnlockParams(getActivity());

        // initVariables runs before the widgets are built, so the recorder exists before the
        // record button can start it.
        initVariables();
        initBasicWidgets(view);

        return view;
    }

    protected abstract boolean chechIsPosibilityToSync();

    /**
     * An empty list counts as being at the top; otherwise the first visible child must sit exactly
     * at the top edge, so a row scrolled by one pixel gives false.
     */
    private boolean listIsAtTop() {

        if (getListView().getChildCount() == 0) return true;
        return getListView().getChildAt(0).getTop() == 0;
    }

    /**
     * Fragment arguments take precedence over the host activity's intent; in each source the
     * Parcelable extra is tried first, and the string form, deserialized with ObjectUtil, is used
     * only when the Parcelable is absent.
     */
    private void handleUri() {

        if (getArguments() != null) {
            mReceiverUri = getArguments().getParcelable("EXTRA_URI");
            if (mReceiverUri == null) {

                final String uriAsString = getArguments().getString("EXTRA_URI_STRING");
                mReceiverUri = (SipUri) ObjectUtil.stringToObject(uriAsString, SipUri.class);

            }
        } else {

            mReceiverUri = getActivity().getIntent().getParcelableExtra("EXTRA_URI");
            if (mReceiverUri == null) {
                String uri = getActivity().getIntent().getStringExtra("EXTRA_URI_STRING");
                mReceiverUri = (SipUri) ObjectUtil.stringToObject(uri, SipUri.class);
            }
        }
    }

    /**
     * With no Uri the default gradient is set; a Uri whose file does not exist leaves the current
     * background unchanged; an IOException while decoding falls back to the gradient.
     */
    protected void setupBackgroundImage() {

        Uri uriPath = getBackgroundUriPath();

        if (uriPath == null) {
            setBackgroundDefault();
            return;
        }
        File imgFile = new File(uriPath.getPath());
        if (imgFile.exists()) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uriPath);
                final BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                if (activityRootView != null) {
                    activityRootView.setBackgroundDrawable(drawable);
                }
            } catch (IOException ioe) {
                Log.e(TAG, "setupBackgBackground ", ioe);
                setBackgroundDefault();
            }
        }

    }

    private void setBackgroundDefault() {
        if (activityRootView != null) {
            activityRootView.setBackgroundResource(R.drawable.bg_gradient);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Draft text is restored here, after onCreateView has created the message field; the list
        // is configured before super runs, and mJumpToTimestamp is consumed later in
        // onLoadFinished.
        handleSaveInstanceState(savedInstanceState);

        setupListView();
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().initLoader(0, null, this);
        mJumpToTimestamp = getActivity().getIntent().getLongExtra(EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP, -1);
        isPosibilityToSync = chechIsPosibilityToSync();
    }

    /**
     * Sets up multi-select: a long press enters an action mode whose title and menu are rebuilt
     * from the checked rows on every check change.
     */
    protected void setupListView() {
        registerForContextMenu(getListView());
        getListView().setOnTouchListener(getOnTouchListView());
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Intentionally blank
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    listIsAtTop();
                }
            }
        });
        // Pauses image loading during scroll and fling and may start a background history sync;
        // see PauseAndListenOnScrollListener.
        getListView().setOnScrollListener(new PauseAndListenOnScrollListener(AppImageLoader.getInstance(), true, true));
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setSelector(R.drawable.messages_row_bg_selector);

        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {

                // The menu is rebuilt from scratch because the allowed actions depend on the
                // current selection; false is returned when no event could be built from the
                // checked rows.
                menu.clear();
                ArrayList<EventData> events = getSelectedEvents();

                if (events.size() > 0) {
                    final String selectedCount = String.valueOf(events.size());
                    mode.setTitle(selectedCount);
                    buildContextMenu(menu, events);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                // handleContextMenuWrapped returns true for every item, so any click ends the
                // action mode.
                final boolean handled = handleContextMenuWrapped(item, getSelectedEvents());
                if (handled) {
                    mode.finish();
                }
                return handled;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                // Intentionally blank
            }

            @Override
            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
                // Invalidating triggers onPrepareActionMode, so the title count and the menu
                // follow the selection.
                mode.invalidate();
            }
        });
    }

    /**
     * Builds one EventData per checked row from the adapter's cursor, reading the type from column
     * 6 and the subtype from column 7; rows whose pair has no factory are skipped, so the result
     * can be shorter than the number of checked rows.
     */
    private ArrayList<EventData> getSelectedEvents() {
        ArrayList<EventData> events = new ArrayList<EventData>();
        SparseBooleanArray array = getListView().getCheckedItemPositions().clone();
        for (int i = 0; i < array.size(); i++) {
            if (array.valueAt(i)) {
                Cursor cursor = (Cursor) mAdapter.getItem(array.keyAt(i));
                final int type = cursor.getInt(6);
                final int subtype = cursor.getInt(7);

                final IEventFactory factory = EventFactoryProvider.getFactoryByType(type, subtype);
                if (factory != null) {
                    events.add(factory.newData(cursor));
                }
            }
        }
        return events;
    }

    /**
     * A collection item (see MENU_COLLECTION_HANDLE_ITEMS) receives the whole list once; any other
     * item is applied to each event in turn, so DELETE on three rows marks all three.
     */
    private boolean handleContextMenuWrapped(MenuItem item, ArrayList<EventData> events) {
        if (isCollectionHandleMenuItem(item)) {
            handleMessagesByMenuItemId(item, events);
        } else {
            for (EventData event : events) {
                handleMsgByMenuItemId(item, event);
            }
        }
        return true;
    }

    private boolean isCollectionHandleMenuItem(MenuItem item) {
        return (item.getItemId() & MENU_COLLECTION_HANDLE_ITEMS) != 0;
    }

    /**
     * Share, info and reply act only on the first selected event.
     */
    private boolean handleMessagesByMenuItemId(MenuItem item, ArrayList<EventData> events) {
        boolean handled = true;
        switch (item.getItemId()) {
            case MENU_ITEM_CALL:
                makeCall();
                break;
            case MENU_ITEM_COPY:
                copyMessageToClipboard(events);
                break;
            case MENU_ITEM_SHARE:
                shareAttachment(events.get(0));
                break;
            case MENU_ITEM_INFO:
                showMessageInfo(events.get(0));
                break;
            case MENU_ITEM_FORWARD:
                forwardAttachments(events);
                break;
            case MENU_ITEM_REPLAY:
                showReplay(events.get(0));
                break;
            default:
                handled = false;
                break;
        }
        return handled;

    }

    private void showMessageInfo(EventData event) {
        startActivity(EventDetailsActivity.newInstance(getActivity(), event));
    }

    /**
     * Joins each event's data1 with newline separators: events holding a, b and c give a, b and c
     * on three lines, with no trailing newline.
     */
    private void copyMessageToClipboard(List<EventData> events) {
        final ClipboardManager clipboard = (ClipboardManager) getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < events.size(); i++) {
            sb.append(events.get(i).getData("data1"));
            if (i < events.size() - 1) {
                sb.append("\n");
            }
        }
        clipboard.setText(sb.toString());
    }

    /**
     * Looks up the item just added, sets its icon and chooses its placement from the menu's
     * current size: the first five items added get SHOW_AS_ACTION_ALWAYS, and the sixth and later
     * get SHOW_AS_ACTION_IF_ROOM.
     */
    private MenuItem setParamsForActionMenu(Menu menu, int itemId, int iconResource) {
        final MenuItem menuItem = menu.findItem(itemId).setIcon(iconResource);
        if (menu.size() <= MAX_CAB_ACTION_ITEMS) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return menuItem;
    }

    /**
     * Creates the recorder with a .wav path in the attachments folder, named from the Date string
     * of the current time, and registers this fragment for its state and error callbacks.
     */
    protected void initVariables() {

        mHandler = new Handler();

        Calendar cal = Calendar.getInstance();
        String filePath = Uri.fromFile(new File(StorageUtils.getFolder("attachments/") + cal.getTime() + ".wav")).getPath();
        mRecorder = new Recorder(filePath);
        mRecorder.setOnStateChangedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Background and info bar are refreshed on each resume; the sync receiver registered here
        // is unregistered in onPause, so the two calls must stay paired.
        setupBackgroundImage();
        setupInfoBar();

        getActivity().registerReceiver(mEventsSyncBroadcastReceiver, new IntentFilter("com.ccphone.pbx.EVENTS_SYNC"));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Applies only to a row context menu while the fragment is visible to the user;
        // MENU_ITEM_CALL is consumed here and every other id goes to the superclass.
        if (info != null && getUserVisibleHint()) {
            switch (item.getItemId()) {
                case MENU_ITEM_CALL:
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Each add*Action called with a null menu only reports its flag, so the loop computes the
     * actions that apply to each event and intersects them; the second pass then adds only the
     * common items, labelled from the first event. Example: one starred and one unstarred event
     * give STAR 0x10 and UNSTAR 0x20, whose AND is 0, so no star item appears.
     */
    protected void buildContextMenu(Menu menu, List<EventData> events) {

        int actions = MENU_ALL_ITEMS;

        // Reply is allowed only for a single selection, so a multi-selection never gets
        // MENU_ITEM_REPLAY.
        boolean button_replay_visble = showButtonReplay(events);

        EventData first = events.get(0);

        for (EventData event : events) {
            int actions_per_event = MENU_NO_ITEM;
            actions_per_event += addCopyToClipboardAction(null, event);
            actions_per_event += addResendAction(null, event);
            actions_per_event += addShareAction(null, event);
            actions_per_event += addStarAction(null, event);
            actions_per_event += addDeleteAction(null, event);
            actions_per_event += addInfoAction(null, event);
            actions_per_event += addForwardAction(null, event);

            if (button_replay_visble) {
                actions_per_event += addReplayAction(null, event);
            }
            // Each add result is a distinct bit, so adding them acts as an OR; the & keeps only
            // the actions every event so far allows.
            actions = actions_per_event & actions;
        }

        // The order of these additions decides which items fall within the first five: reply,
        // share, star, delete, info, forward, copy, resend.
        if (button_replay_visble && needAction(actions, MENU_ITEM_REPLAY))
            addReplayAction(menu, first);

        if (needAction(actions, MENU_ITEM_SHARE))
            addShareAction(menu, first);
        // One check covers both star flags; addStarAction then adds whichever flag matches the
        // first event.
        if (needAction(actions, MENU_ITEM_STAR | MENU_ITEM_UNSTAR))
            addStarAction(menu, first);
        if (needAction(actions, MENU_ITEM_DELETE))
            addDeleteAction(menu, first);
        if (needAction(actions, MENU_ITEM_INFO))
            addInfoAction(menu, first);
        if (needAction(actions, MENU_ITEM_FORWARD))
            addForwardAction(menu, first);
        if (needAction(actions, MENU_ITEM_COPY))
            addCopyToClipboardAction(menu, first);
        if (needAction(actions, MENU_ITEM_RESEND))
            addResendAction(menu, first);
    }

    /**
     * A single incoming event always allows reply, and a single outgoing one only in state 1, 2 or
     * 3; an empty or multiple selection gives false.
     */
    private boolean showButtonReplay(List<EventData> events) {

        boolean result = true;

        if (events.size() == 1) {
            EventData event = events.get(0);

            if (!event.isIncoming()) {

                final boolean handling = event.getState() == 1;
                final boolean processing = event.getState() == 2;
                final boolean sent = event.getState() == 3;

                result = handling | processing | sent;
            }

        } else {
            result = false;
        }
        return result;
    }

    /**
     * True if any bit of action is set in actions, so a combined mask such as STAR | UNSTAR passes
     * when either flag is present.
     */
    private boolean needAction(int actions, final int action) {
        return (actions & action) != MENU_NO_ITEM;
    }

    /**
     * With a null menu this only returns the flag without touching a menu; every add*Action method
     * follows this contract.
     */
    protected int addDeleteAction(Menu menu, EventData event) {
        if (menu != null) {
            menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
            setParamsForActionMenu(menu, MENU_ITEM_DELETE, R.drawable.ic_delete);
        }
        return MENU_ITEM_DELETE;
    }

    protected int addInfoAction(Menu menu, EventData event) {
        int result = MENU_NO_ITEM;
        // Info is offered only for outgoing events and only when exactly one row is checked, a
        // count read again from the list's checked state.
        if (!event.isIncoming() && getSelectedEvents().size() == 1) {
            if (menu != null) {
                menu.add(0, MENU_ITEM_INFO, 0, R.string.messages_menu_info_label);
                setParamsForActionMenu(menu, MENU_ITEM_INFO, R.drawable.ic_info);
            }
            result = MENU_ITEM_INFO;
        }
        return result;
    }

    protected int addForwardAction(Menu menu, EventData event) {
        if (menu != null) {
            menu.add(0, MENU_ITEM_FORWARD, 0, R.string.menu_forward);
            setParamsForActionMenu(menu, MENU_ITEM_FORWARD, R.drawable.ic_forward);
        }
        return MENU_ITEM_FORWARD;
    }

    /**
     * Offered only for events of type 3 or 4.
     */
    protected int addCallAction(Menu menu, EventData first) {
        int result = MENU_NO_ITEM;
        if (first.getType() == 3 || first.getType() == 4) {
            if (menu != null) {
                menu.add(0, MENU_ITEM_CALL, 0, R.string.menu_call);
                setParamsForActionMenu(menu, MENU_ITEM_CALL, R.drawable.contact_info_free_call);
            }
            result = MENU_ITEM_CALL;
        }
        return result;
    }

    /**
     * Copy is offered only for events of subtype 0.
     */
    protected int addCopyToClipboardAction(Menu menu, EventData event) {
        int result = MENU_NO_ITEM;
        if (event.getSubtype() == 0) {
            if (menu != null) {
                menu.add(0, MENU_ITEM_COPY, 0, R.string.menu_copy_to_clipboard);
                setParamsForActionMenu(menu, MENU_ITEM_COPY, R.drawable.ic_copy);
            }
            result = MENU_ITEM_COPY;
        }
        return result;
    }

    /**
     * Resend needs an outgoing event in error state whose type is 3 or 4; every other case returns
     * MENU_NO_ITEM.
     */
    protected int addResendAction(Menu menu, EventData event) {
        if (event.isError() && !event.isIncoming()) {
            final int type = event.getType();
            switch (type) {
                case 3:
                case 4:
                    if (menu != null) {
                        menu.add(0, MENU_ITEM_RESEND, 0, R.string.menu_resend);
                        setParamsForActionMenu(menu, MENU_ITEM_RESEND, R.drawable
                                .ic_action_notification_sms_failed);
                    }
                    return MENU_ITEM_RESEND;
            }
        }
        return MENU_NO_ITEM;
    }

    protected int addReplayAction(Menu menu, EventData event) {
        if (menu != null) {
            menu.add(0, MENU_ITEM_REPLAY, 0, R.string.menu_resend);
            setParamsForActionMenu(menu, MENU_ITEM_REPLAY, R.drawable.ic_replay);
        }
        return MENU_ITEM_REPLAY;
    }

    /**
     * Offered for any subtype other than 0; shareAttachment itself acts only on image attachments
     * and shows a failure toast for anything else.
     */
    protected int addShareAction(Menu menu, EventData event) {
        int result = MENU_NO_ITEM;
        if (event.getSubtype() != 0) {
            if (menu != null) {
                menu.add(0, MENU_ITEM_SHARE, 0, getString(R.string.contact_info_share));
                setParamsForActionMenu(menu, MENU_ITEM_SHARE, R.drawable.ic_share);
            }
            result = MENU_ITEM_SHARE;
        }
        return result;
    }

    /**
     * Always returns one of the two flags: UNSTAR for a starred event, STAR otherwise.
     */
    protected int addStarAction(Menu menu, EventData event) {
        int result = MENU_NO_ITEM;
        if (event.isStar()) {
            if (menu != null) {
                menu.add(0, MENU_ITEM_UNSTAR, 0, R.string.button_start_gc);
                setParamsForActionMenu(menu, MENU_ITEM_UNSTAR, R.drawable
                        .ic_starred_message_off);
            }
            result = MENU_ITEM_UNSTAR;
        } else {
            if (menu != null) {
                menu.add(0, MENU_ITEM_STAR, 0, R.string.button_start_gc);
                setParamsForActionMenu(menu, MENU_ITEM_STAR, R.drawable.ic_starred_message);
            }
            result = MENU_ITEM_STAR;
        }
        return result;
    }

    /**
     * Looks up the compact entry by the event's subtype, removes any earlier preview from the
     * reply container, binds the event and shows the container; the entry's cancel callback hides
     * the preview and clears eventDataReplay.
     */
    protected void showReplay(EventData event) {

        TinyEventEntry tinyEventEntry = tinyEntryTypeProvider.getEntryByType(event.getSubtype());
        tinyEventEntry.setTinyEventEntryListener(new TinyEventEntry.TinyEventEntryListener() {
            @Override
            public void cancel() {
                hideReplay();
            }
        });
        if (replayView != null) {
            mReplayLayout.removeAllViewsInLayout();
        }
        replayView = tinyEventEntry.newView(LayoutInflater.from(getContext()), mReplayLayout);
        eventDataReplay = event;
        tinyEventEntry.bindView(replayView, eventDataReplay);
        mReplayLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing the reply target means the next send carries no reply.
     */
    protected void hideReplay() {
        eventDataReplay = null;
        mReplayLayout.setVisibility(View.GONE);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Row taps go to the adapter; multi-select starts with a long press through the modal
        // choice mode.
        mAdapter.onItemSelected(position, view, getActivity());
    }

    @Override
    public void onPause() {
        // Stopping here ends a recording that is still running when the screen leaves the
        // foreground.
        super.onPause();
        mRecorder.stop();
        getActivity().unregisterReceiver(mEventsSyncBroadcastReceiver);
    }

    /**
     * Per-event handler for items outside MENU_COLLECTION_HANDLE_ITEMS; star, unstar and delete
     * change a flag on the event and persist it with saveAndFinishProcessing.
     */
    private boolean handleMsgByMenuItemId(MenuItem item, EventData event) {
        boolean handled = true;
        switch (item.getItemId()) {
            case MENU_ITEM_DELETE:
                addToDeleteMessage(event);
                break;
            case MENU_ITEM_COPY:
                copyMessageToClipboard(event);
                break;
            case MENU_ITEM_RESEND:
                resendMessage(event);
                break;
            case MENU_ITEM_CALL:
                makeCall();
                break;
            case MENU_ITEM_STAR:
                addStarToMessage(event);
                break;
            case MENU_ITEM_UNSTAR:
                removeStarFromMessage(event);
                break;
            case MENU_ITEM_SHARE:
                shareAttachment(event);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private void removeStarFromMessage(EventData event) {
        event.setStar(false);
        event.saveAndFinishProcessing(getContext());
    }

    private void addStarToMessage(EventData event) {
        event.setStar(true);
        event.saveAndFinishProcessing(getContext());
    }

    private void addToDeleteMessage(EventData event) {
        // Soft delete: the event is flagged and saved, not removed.
        event.setDeleted(true);
        event.saveAndFinishProcessing(getContext());
    }

    protected void shareAttachment(EventData event) {

        boolean isShared = false;
        ImageAttachmentEventData imageEvent = null;
        Intent intent = null;

        if (event instanceof ImageAttachmentEventData) {
            imageEvent = (ImageAttachmentEventData) event;

        }
        if (imageEvent != null) {

            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imageEvent.getOrigPath()));
            intent.setType(imageEvent.getAttachmentContentType());

            startActivity(Intent.createChooser(intent, getResources().getText(R.string.menu_quit)));
            isShared = true;
        }
        if (!isShared) {
            Toast.makeText(getActivity(), getString(R.string.share_document_failed), Toast.LENGTH_LONG).show();
        }
    }

    protected void forwardAttachments(ArrayList<EventData> events) {
        startActivity(ForwardMessagesActivity.newInstance(getActivity(), events));
    }

    private void copyMessageToClipboard(EventData event) {
        // Wraps the single event in a list so the multi-event join is reused.
        copyMessageToClipboard(arrayFromMessage(event));
    }

    @NonNull
    protected List<EventData> arrayFromMessage(EventData event) {
        List<EventData> events = new ArrayList<>();
        events.add(event);
        return events;
    }

    @Override
    public void onDestroyView() {
        // The scroll listener is detached before the adapter is destroyed, so no later scroll
        // callback reaches the destroyed adapter.
        getListView().setOnScrollListener(null);
        mAdapter.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        prefs.unregisterOnSharedPreferenceChangeListener(sharedPreferenceListener);
        super.onDestroy();
    }

    /**
     * Override to use another layout; it must still contain every view id that initBasicWidgets
     * looks up.
     */
    protected int getLayout() {
        return R.layout.messages;
    }

    /**
     * Wires the composer, adapter, record button, emoticon picker and info bar; activityRootView
     * set here is later used by setupBackgroundImage and performClickOnAttachmentsBtn.
     */
    protected void initBasicWidgets(final View view) {

        activityRootView = view.findViewById(R.id.messages_layout);

        // mBottomMainPanel is assigned again below from main_panel, and that later view is the one
        // kept.
        mBottomMainPanel = (RelativeLayout) view.findViewById(R.id.messages_bottom_bar);
        mMessageEditText = (DefocusableEditText) view.findViewById(R.id.edt_message_content);
        mReplayLayout = (FrameLayout) view.findViewById(R.id.replay_component);
        mReplayLayout.setVisibility(View.GONE);

        mMessageSendButton = (ImageButton) view.findViewById(R.id.btn_message_send);
        mMessageSendButton.setOnClickListener(this);

        mMessagePicoCandyButton = (ImageButton) view.findViewById(R.id.btn_messages_pico_candy);
        mMessagePicoCandyButton.setOnClickListener(this);

        mBottomMainPanel = view.findViewById(R.id.main_panel);
        mViewEnableController = new ViewEnableController(mMessageSendButton);
        mViewEnableController.addMonitoredView(mMessageEditText);

        // Starts with no search text; the second argument is the highlight colour resource.
        mQueryParams = new EventsSearchQuery(null, R.color.yellow);

        mAdapter = new EventsWithSectionAdapter(getActivity(), getEntryTypeProvider(), mQueryParams);
        // Tapping a quoted reply restarts the JUMP_TO_POSITION loader with the timestamp of the
        // event that was replied to.
        mAdapter.setOnClickReplayListener(new EventEntry.OnClickReplayListener() {
            @Override
            public void onClickReplay(EventData event) {
                Bundle args = new Bundle();
                args.putLong(EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP, event.getTimestamp());
                getLoaderManager().restartLoader(JUMP_TO_POSITION, args, BaseMessagesFragment.this);
            }
        });
        setListAdapter(mAdapter);

        mMessageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                handleEditTextFocus(hasFocus);
            }
        });

        mMessageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePicoCandy(false);
            }
        });
        mMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's action sends as the button does, and like the button only while
                // there is text (ViewEnableController).
                if ((actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE) && mMessageSendButton.isEnabled()) {
                    mMessageSendButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });



        mRecordVoiceButton = (ImageButton) view.findViewById(R.id.btn_message_rec_voice);
        // A press starts recording and a release stops it; the sample is sent unless the finger
        // moved left by more than 500 pixels. Example: pressed at x=600 and released at x=50 gives
        // delta -550, so the sample is discarded. Other actions, cancel included, are not handled.
        mRecordVoiceButton.setOnTouchListener(new View.OnTouchListener() {

            private float mLastTouchX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastTouchX = event.getX();
                        startRecording();
                        break;
                    case MotionEvent.ACTION_UP:
                        float delta = event
                                .getX() - mLastTouchX;
                        stopRecording();
                        if (delta > SWIPE_DISCARD_REC_MIN_DISTANCE) {
                            saveAndSendSample();
                        }
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });

        // For an external receiver the send button is always shown; otherwise it swaps with the
        // record button and is visible only while the field holds text.
        if (getReceiverUri().isExternal()) {
            setVisibleSendButton(true);
        } else {
            setVisibleSendButton(false);
            mMessageEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 0) {
                        setVisibleSendButton(false);
                    } else {
                        setVisibleSendButton(true);
                    }
                }
            });

        }

        mRecProgressContainer = (LinearLayout) view
                .findViewById(R.id.msg_compose_progress_container);
        mRecTime = (TextView) view.findViewById(R.id.msg_compose_rec_time);
        mRecProgressBar = (ProgressBar) view.findViewById(R.id.msg_compose_rec_progress_bar);
        mRecProgressBar.setProgress(40);

        mEmotIconsPicker = (HorizontalEmotIconsPicker) view.findViewById(R.id.emot_icons_picker);
        mEmotIconsPicker.setEmotIconPickedListener(this);

        mInfoBar = (RelativeLayout) view.findViewById(R.id.info_bar);

    }

    /**
     * Hides the progress row; updateTimerView also calls this once the limit is reached.
     */
    protected void stopRecording() {
        mRecorder.stop();
        mRecProgressContainer.setVisibility(View.GONE);
    }

    /**
     * Subtype 4 falls to the audio branch of newOutgoingData; a sample of length 0 sends nothing.
     */
    private void saveAndSendSample() {
        if (mRecorder.sampleLength() > 0) {
            sendAttachementTypedMessage(mRecorder.sampleFile().getAbsolutePath(),
                    4);
        }
    }

    /**
     * Records only while external storage is mounted and shows the insert-SD-card toast otherwise;
     * updateTimerView then keeps refreshing itself once a second.
     */
    private void startRecording() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            mRecProgressContainer.setVisibility(View.VISIBLE);
            mRecorder.startRecording(2, ".wav",
                    getActivity());
            updateTimerView();
        } else {
            mRecProgressContainer.setVisibility(View.GONE);
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.insert_sd_card), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Send path: text that contains a web URL is sent as a link event, anything else through
     * sendSimpleMessage; the field is then cleared, the sent tone played and the list scrolled
     * down.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView == mMessageSendButton) {
            String message = getMessageEditTextMessage();

            if (hasLinkInside(message)) {
                sendLinkMessage(message);
            } else {
                sendSimpleMessage(message);
            }

            updateViewsAfterMessageSend();
            playMessageSent();
            scroolToBottom();
        } else if (clickedView == mMessageAttachmentButton) {
            requestMessageActionPicker();
        } else if (clickedView == mMessagePicoCandyButton) {
            handlePicoClick();
        }
    }

    private void handleEmotClick() {
        setEmotIconsPickerVisible(!isEmotIconsPickerVisible(), true);
        closePicoCandy(false);
    }

    private boolean isEmotIconsPickerVisible() {
        return mEmotIconsPicker.getVisibility() == View.VISIBLE;
    }

    public void setPagerKeyboardVisible(boolean visible) {
        // Intentionally blank
    }

    /**
     * Showing the picker hides the keyboard and closes the candy panel; hiding it brings the
     * keyboard back and refocuses the message field only when showKeyboardWhenHidden is true.
     */
    private void setEmotIconsPickerVisible(boolean visible, boolean showKeyboardWhenHidden) {
        mEmotIconsPicker.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            hideKeyboard();
            closePicoCandy(false);
        } else if (showKeyboardWhenHidden) {
            showKeyboard();
            mMessageEditText.clearFocus();
            mMessageEditText.requestFocus();
        }
    }

    /**
     * A single match anywhere in the text is enough to send the message as a link.
     */
    private boolean hasLinkInside(String message) {
        Matcher matcher = MessageHtmlFormater.WEB_URL_PATTERN.matcher(message);
        return matcher.find();
    }

    /**
     * Plays only when a media manager exists and conversation tones are enabled in settings.
     */
    private void playMessageSent() {
        ISipMediaManager mediaManager = VippieApplication.getSipManager().getMediaManager();
        if (mediaManager != null) {
            if (VippieApplication.getSettings().enableConversationTones()) {
                mediaManager.playMessageSent();
            }
        }
    }

    private void setVisibleSendButton(boolean visible) {
        if (visible) {
            mMessageSendButton.setVisibility(View.VISIBLE);
            mRecordVoiceButton.setVisibility(View.GONE);
        } else {
            mMessageSendButton.setVisibility(View.GONE);
            mRecordVoiceButton.setVisibility(View.VISIBLE);
        }

    }

    private void updateViewsAfterMessageSend() {
        mMessageEditText.setText("");
    }

    /**
     * A touch-down while the field has focus drops focus and hides the keyboard, candy panel and
     * emoticon picker; every touch event that reaches the list also pops the top back-stack entry,
     * and returning false lets the list handle the touch as usual.
     */
    protected View.OnTouchListener getOnTouchListView() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                if (mMessageEditText.hasFocus() && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mMessageEditText.clearFocus();
                    hideKeyboard();
                    closePicoCandy(false);
                    setEmotIconsPickerVisible(false, false);
                    setPagerKeyboardVisible(false);
                }
                dismissLastExtraFragment();
                return false;
            }
        };
    }

    protected void handleShareIntent(final Intent intent) {
        Uri path = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (path != null) {
            mPhotoImageUri = Uri.parse(fixImagePath(getPath(path)));
            if (TextUtils.isEmpty(mPhotoImageUri.toString())) {
                mPhotoImageUri = intent.getData();
            }
            Log.d(TAG, "Messages attachment path: " + mPhotoImageUri.getPath());
            startImageCropIntent();
        }
        String stringAttachment = intent.getStringExtra(EXTRA_PLAIN_TEXT_ATTACHMENT);
        if (stringAttachment != null) {
            mMessageEditText.setText(stringAttachment);
        }
    }

    /**
     * Restores a non-empty draft saved under SAVED_MSG.
     */
    private void handleSaveInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String msg = savedInstanceState.getString(SAVED_MSG);
            if (!TextUtils.isEmpty(msg)) {
                mMessageEditText.setText(msg);
            }
        }
    }

    // picker methods
    protected void resolverShowDismissMessageActionPicker() {

        // Toggles: a visible picker is dismissed, otherwise a new one is created and shown.
        final boolean shown = messageActionPickerFragment != null &&
                              messageActionPickerFragment.isVisible();

        if (shown) {
            dismissMessageActionPicker();
        } else {
            showMessageActionPicker();
        }
    }

    protected void showMessageActionPicker() {

        // A fresh picker instance is created on every show, with the six entries from
        // getMessageActionPickerItemList.
        messageActionPickerFragment = MessageActionPickerFragment.newInstance(getMessageActionPickerItemList());
        messageActionPickerFragment.setMessageActionPickerListener(getMessageActionPickerListener());
        showExtraFragment(messageActionPickerFragment);

    }

    private void dismissMessageActionPicker() {
        dismissLastExtraFragment();
    }

    private ArrayList<MessageActionPickerItem> getMessageActionPickerItemList() {

        final ArrayList<MessageActionPickerItem> result = new ArrayList<>();
        result.add(new MessageActionPickerItem(MessageActionPickerTypes.GALLERY));
        result.add(new MessageActionPickerItem(MessageActionPickerTypes.PHOTO));
        result.add(new MessageActionPickerItem(MessageActionPickerTypes.VIDEO));
        result.add(new MessageActionPickerItem(MessageActionPickerTypes.LOCATION));
        result.add(new MessageActionPickerItem(MessageActionPickerTypes.CONTACT));
        result.add(new MessageActionPickerItem(MessageActionPickerTypes.DOCUMENT));
        return result;
    }

    /**
     * Each choice starts its activity for a result and then closes the picker; the contact choice
     * opens the contact list in pick mode under PICK_CONTACT_FOR_SHARE.
     */
    private MessageActionPickerListener getMessageActionPickerListener() {
        return new MessageActionPickerListener() {
            @Override
            public void onMessageActionPicker(MessageActionPickerItem item) {
                switch (item.getMessageActionPickerType()) {
                    case GALLERY:
                        startImageGalleryChooseIntent();
                        break;
                    case PHOTO:
                        startImageCaptureIntent();
                        break;
                    case VIDEO:
                        startVideoRecordIntent();
                        break;
                    case LOCATION:
                        startLocationIntent();
                        break;
                    case CONTACT:
                        final Intent i = ContactsFragmentActivity.newInstance(getContext(), ContactPickMode.PICK_CONTACT_ID, ContactsFilter.ALL);
                        startActivityForResult(i, PICK_CONTACT_FOR_SHARE);
                        break;
                    case DOCUMENT:
                        openChooserFile();
                        break;
                }
                dismissMessageActionPicker();

            }

            @Override
            public void onDismiss() {
                dismissMessageActionPicker();
            }
        };
    }

    /**
     * Pops the previous back-stack entry, then places the new fragment in the extra container and
     * adds it to the back stack, so a single pop removes it again.
     */
    private void showExtraFragment(Fragment f) {
        dismissLastExtraFragment();
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content_extra_fragment, f);
        ft.addToBackStack(BACK_STACK_EXTRA_FRAGMENT);
        ft.commit();
    }

    protected void dismissLastExtraFragment() {
        // Guards against popping while the fragment is not attached to an activity.
        if (isAdded()) {
            getFragmentManager().popBackStack();
        }
    }
    // end picker

    protected void handleAttachmentExtra(Intent intent) {
        if (intent != null) {
            mLockedAttachments = intent.getBooleanExtra(EXTRA_ATTACHMENT, false);
            if (mLockedAttachments) {
                performClickOnAttachmentsBtn();
            }
        }
    }

    protected void handleTextExtra(Intent intent) {
        if (intent != null) {
            String text = intent.getStringExtra(EXTRA_TEXT);
            // An empty or missing text leaves the field as it was.
            if (!TextUtils.isEmpty(text)) {
                mMessageEditText.setText(text);
            }
        }

    }

    private void performClickOnAttachmentsBtn() {
        // Posting defers the picker request until the root view has processed its pending work,
        // after the current setup finishes.
        activityRootView.post(new Runnable() {
            @Override
            public void run() {
                requestMessageActionPicker();
            }
        });
    }

    /**
     * No-op in this class, so the attachment button and EXTRA_ATTACHMENT have no effect unless
     * this method is overridden.
     */
    protected void requestMessageActionPicker() {
        // Intentionally blank
    }

    /**
     * Soft-deletes the whole conversation: rows whose number matches the receiver's search
     * reference get deleted=1 and sync=1, in the Message table for type 3 or the GroupChat table
     * for type 4; any other type changes nothing.
     */
    protected void deleteMessages() {

        final ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("sync", 1);
        if (getMessagesType() == 3) {
            getActivity().getContentResolver().update(EventsContract.Message.CONTENT_URI,
                    values, "number=?", new String[]{getReceiverUri().getSearchEventReference()});
        } else if (getMessagesType() == 4) {
            getActivity().getContentResolver().update(EventsContract.GroupChat.CONTENT_URI, values,
                    "number=?", new String[]{getReceiverUri().getSearchEventReference()});
        }

    }

    /**
     * Lets any app return a file of any MIME type, handled under PICK_DOCUMENT; when no app can
     * handle the intent, the exception is only logged.
     */
    private void openChooserFile() {
        Intent intent = new Intent();
        try {
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_DOCUMENT);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    public void onEmotIconPicked(EmotIcons.Entry entry) {
        Log.d(TAG, "onEmotIconPicked: " + entry);
        int selStart = mMessageEditText.getSelectionStart();
        int selEnd = mMessageEditText.getSelectionEnd();

        String emotToAdd = entry.emotString() + " ";
        mMessageEditText.getText().replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd), emotToAdd, 0, emotToAdd.length());
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, and the superclass is called only in that case; camera,
        // gallery and video results go through MultiAttachmentsActivity and contacts through the
        // vCard screen, both given the reply target, and their own OK results clear it through
        // hideReplay.
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<Uri> array = new ArrayList<>();
            String path;
            switch (requestCode) {
                case PICK_AUDIO_FROM_RECORD:
                    // Audio returned under this code is sent directly as subtype 4.
                    path = data.getStringExtra("path");
                    Log.d(TAG, "Message activity result code: " + requestCode + " data: " + path);
                    sendAttachementTypedMessage(path, 4);
                    break;
                case PICK_IMAGE_FROM_CAMERA:
                    Log.d(TAG, "picked image uri: " + mPhotoImageUri);
                    // mPhotoImageUri is the output Uri that startImageCaptureIntent passed to the
                    // camera intent.
                    array.add(mPhotoImageUri);
                    startActivityForResult(MultiAttachmentsActivity.newInstance(getActivity(),
                            array, getReceiverUri(), getMessagesType(), eventDataReplay, getCurrentContact()), PICK_MULTI_ATTACHMENTS);
                    break;
                case PICK_IMAGE_VIDEO_FROM_MEDIA_GALLERY:
                     // Gallery results carry the list of Uris returned by the media picker.
                     if (data != null) {
                        final ArrayList<Uri> list = data.getParcelableArrayListExtra(MULTI_CAPTURE_URIS);
                         startActivityForResult(MultiAttachmentsActivity.newInstance(getActivity(),
                                 list, getReceiverUri(), getMessagesType(), eventDataReplay, getCurrentContact()), PICK_MULTI_ATTACHMENTS);
                    }
                    break;
                case CROP_FROM_CAMERA:
                    // The returned Uri is sent as an image attachment.
                    handleCroppedImage(data.getData());
                    break;
                case PICK_VIDEO_FROM_RECORD:
                    array.add(mVideoFileUri);
                    startActivityForResult(MultiAttachmentsActivity.newInstance(getActivity(),
                            array, getReceiverUri(), getMessagesType(), eventDataReplay, getCurrentContact()), PICK_MULTI_ATTACHMENTS);
                    break;
                case PICK_LOCATION_FROM_MAPS:
                    // The map extras are turned into a JSON array before the location message is
                    // built.
                    Bundle extras = data.getExtras();
                    List markers = (List) extras.get("intent_markers");
                    float zoom = extras.getFloat("intent_zoom");
                    String placeName = extras.getString("intent_place_name");
                    String placeUrl = extras.getString("intent_place_url");
                    String placeAddress = extras.getString("intent_place_address");
                    final JSONArray locationInJsonFormat = GeolocationManager.createLocationInJsonFormat(markers, zoom,
                            placeUrl, placeName, placeAddress);
                    sendLocationMessage(locationInJsonFormat);
                    break;
                case PICK_CONTACT_FOR_SHARE:
                    // -1 is the fallback contact id when the extra is missing.
                    long contactId = data.getLongExtra("contact_id", -1);
                    String contactLookUpKey = data.getStringExtra("contact_lookup_key");

                    startActivityForResult(CreateVcardFromContactActivity.newInstance(getActivity(), contactId,
                            contactLookUpKey, getReceiverUri(), getMessagesType(), eventDataReplay, getCurrentContact()), PICK_VCARD_CONTACT);
                    break;
                case PICK_VCARD_CONTACT:
                case PICK_MULTI_ATTACHMENTS:
                    hideReplay();
                    break;

                case PICK_DOCUMENT:
                    // Metadata is read for the returned Uri; a null result shows the failure toast
                    // and sends nothing.
                    final StorageUtils.FileMetadata metaData = StorageUtils.dumpImageMetaData(getActivity(), data.
                            getData(), data.getType());
                    boolean documentSendResult = false;
                    if (metaData != null) {
                        sendDocumentMessage(metaData);
                        documentSendResult = true;
                    }

                    if (!documentSendResult) {
                        Toast.makeText(getActivity(), R.string
                                .share_document_failed, Toast.LENGTH_LONG).show();
                    }
                    break;

                default:
                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected String fixImagePath(String filePath) {
        if (!filePath.startsWith("file://")) {
            return "file://" + filePath;
        }
        return filePath;
    }

    protected void handleCroppedImage(Uri uri) {
        // Subtype 2 makes newOutgoingData build an image attachment.
        sendAttachementTypedMessage(uri.getPath(), 2);
    }

    private void resendMessage(EventData event) {
        // Resets the failed event's processing and saves it so that it is processed again.
        event.resetProcessAndSave(getActivity());
    }

    /**
     * Called only on focus transitions, from handleEditTextFocus.
     */
    protected abstract void sendTyping(boolean isTyping);

    protected String getMessageEditTextMessage() {
        return mMessageEditText.getText().toString();
    }

    protected abstract void sendSimpleMessage(String message);

    /**
     * Stored on every outgoing event and used by deleteMessages to pick a table.
     */
    protected abstract int getMessagesType();

    protected abstract IEntryTypeProvider getEntryTypeProvider();

    protected abstract Contact getCurrentContact();

    protected abstract Uri getBackgroundUriPath();

    @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swaps in the new cursor; a pending jump timestamp is used at most once and then reset to
        // -1.
        mAdapter.changeCursor(data);
        if (mJumpToTimestamp > -1) {
            Bundle args = new Bundle();
            args.putLong(EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP, mJumpToTimestamp);
            // initLoader reuses an existing JUMP_TO_POSITION loader with its earlier args instead
            // of restarting it.
            getLoaderManager().initLoader(JUMP_TO_POSITION, args, this);
            mJumpToTimestamp = -1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }


    protected final void showToast(String str) {
        Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
    }

    private void sendSticker(String strMessage) {
    }

    private void sendLinkMessage(String message) {

        // Follows the shared send steps: set the type, attach the reply target, set state -2 when
        // blocked, saveForProcessing, then hideReplay; scrolling is left to onClick.
        EventData eventData = LinkEventData.newOutgoingLink(getReceiverUri().buildFormattedUri(), message);
        eventData.setType(getMessagesType());
        eventData.setEventDataReplay(eventDataReplay);

        boolean isBlocked = checkIsBlocked();
        if (isBlocked) {
            eventData.setState(-2);
        }
        eventData.saveForProcessing(getActivity());
        hideReplay();
    }

    protected void sendDocumentMessage(StorageUtils.FileMetadata metaData) {

        // Same steps as sendLinkMessage, but this path scrolls the list itself before hiding the
        // reply preview.
        EventData eventData = FileEventData.newOutgoingFile(getReceiverUri().buildFormattedUri(), metaData);
        eventData.setType(getMessagesType());
        eventData.setEventDataReplay(eventDataReplay);
        boolean isBlocked = checkIsBlocked();
        if (isBlocked) {
            eventData.setState(-2);
        }
        eventData.saveForProcessing(getContext());
        scroolToBottom();
        hideReplay();
    }

    /**
     * Passed to the scroll-triggered sync as a string.
     */
    protected abstract int getThreadType();

    /**
     * Subtype 2 (a cropped image) yields an image attachment; any other subtype an audio one.
     */
    protected EventData newOutgoingData(String path, int subtype) {
        EventData eventData = null;

        switch (subtype) {
            case 2:
                eventData = ImageAttachmentEventData.newOutgoingAttachment(getReceiverUri().buildFormattedUri(), path);
                break;
            default:
                eventData = AudioAttachmentEventData.newOutgoingAttachment(getReceiverUri().buildFormattedUri(), path);
        }
        return eventData;
    }

    /**
     * When true, outgoing events are saved with state -2.
     */
    protected abstract boolean checkIsBlocked();

    private void sendAttachementTypedMessage(String path, int subtype) {

        // The scroll at the end runs even when no event is built.
        final EventData eventData = newOutgoingData(path, subtype);
        if (eventData != null) {
            eventData.setType(getMessagesType());
            eventData.setEventDataReplay(eventDataReplay);
            boolean isBlocked = checkIsBlocked();
            if (isBlocked) {
                eventData.setState(-2);
            }
            eventData.saveForProcessing(getActivity());
            hideReplay();
        }

        scroolToBottom();
    }

    private void scroolToBottom() {

        // The 500 ms delay gives the new row time to appear; isAdded skips the scroll if the
        // fragment has left its activity meanwhile, and selecting position getCount() targets the
        // end of the list.
        getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    getListView().setSelection(mAdapter.getCount());
                }
            }
        }, 500);
    }

    private void sendLocationMessage(JSONArray array) {
        try {
            final String json = GeolocationManager.buildLocationMessage(array);
            EventData eventData = LocationEventData.newOutgoingMessage(getReceiverUri().buildFormattedUri(), json);
            eventData.setType(getMessagesType());
            eventData.setEventDataReplay(eventDataReplay);
            boolean isBlocked = checkIsBlocked();
            if (isBlocked) {
                eventData.setState(-2);
            }
            eventData.saveForProcessing(getActivity());
            hideReplay();
        } catch (UnsupportedEncodingException ue) {
            Log.e(TAG, "cannot encode JSON location to base64");
        }

        scroolToBottom();
    }

    /**
     * Only a change of state sends: gaining focus sends true once and losing it sends false once,
     * while repeated events in the same state do nothing.
     */
    private void handleEditTextFocus(boolean hasFocus) {
        if (!mIsTyping && hasFocus) {
            mIsTyping = true;
            sendTyping(mIsTyping);
            closePicoCandy(false);
            setPagerKeyboardVisible(true);
        } else if (mIsTyping && !hasFocus) {
            mIsTyping = false;
            sendTyping(mIsTyping);
            setPagerKeyboardVisible(false);
        }
    }

    protected void makeCall() {
        // Passes true as the video flag; the overload below lets the caller choose.
        CallActivity.makeOutgoingCall(getActivity(), getReceiverUri().buildFormattedUri(), true);
    }

    protected void makeCall(boolean toVideoCall) {
        CallActivity.makeOutgoingCall(getActivity(), getReceiverUri().buildFormattedUri(), toVideoCall);
    }

    public String getPath(Uri uri) {
        return StorageUtils.getPathOld(getActivity(), uri);
    }

    private void startImageCaptureIntent() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to one fixed file in the external storage root, so each capture
        // replaces the previous one.
        mPhotoImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                "tmp_sms_img.jpg"));

        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoImageUri);
        try {
            startActivityForResult(intent, PICK_IMAGE_FROM_CAMERA);
        } catch (ActivityNotFoundException ene) {
            ene.printStackTrace();
        }
    }

    private void startVideoRecordIntent() {
        // If getOutputMediaFile returns null, no output location is set, and onActivityResult
        // later forwards that null Uri.
        mVideoFileUri = getOutputMediaFile(MEDIA_TYPE_VIDEO);
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // limit the video to 10 seconds
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoFileUri);

        startActivityForResult(intent, PICK_VIDEO_FROM_RECORD);
    }

    //Crop image here
    private void startImageCropIntent() {

        System.gc();
        Intent intent = new Intent(getActivity(), CropImageActivity.class);
        intent.setDataAndType(mPhotoImageUri, "image/jpeg");
        setCropIntentDimensions(intent);

        intent.putExtra("scale", true);
        // The crop screen writes a JPEG named from a new local attachment id into the attachments
        // folder.
        Uri outPath = (Uri.fromFile(new File(StorageUtils.getFolder("attachments/"),
                EventData.generateLocalAttId() + ".jpg")));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPath);

        startActivityForResult(intent, CROP_FROM_CAMERA);
    }

    /**
     * Override to change the crop; the defaults request a 1280 by 768 output with a 16:9 aspect
     * ratio.
     */
    protected void setCropIntentDimensions(Intent intent) {
        intent.putExtra("outputX", 1280);
        intent.putExtra("outputY", 768);
        intent.putExtra("aspectX", 16);
        intent.putExtra("aspectY", 9);
    }

    private void startLocationIntent() {
        Intent intentMapPicker = new Intent(getActivity(), MapActivity.class);
        // The result comes back under PICK_LOCATION_FROM_MAPS with the marker, zoom and place
        // extras that onActivityResult reads.
        intentMapPicker.putExtra("intent_markers", true);
        startActivityForResult(intentMapPicker, PICK_LOCATION_FROM_MAPS);
    }

    private void startImageGalleryChooseIntent() {
        Intent intent = new Intent();


        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            intent.setType("image/*,video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // the in-app media picker is started instead of the intent prepared above
            startActivityForResult(new Intent(getContext(), MediaPickerActivity.class), PICK_IMAGE_VIDEO_FROM_MEDIA_GALLERY);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a path of the form VID_yyyyMMdd_HHmmss.mp4 in the attachments folder, creating the
     * folder if needed; any type other than MEDIA_TYPE_VIDEO, or a folder that cannot be created,
     * gives null.
     */
    public Uri getOutputMediaFile(int type) {
        Uri fileUri = null;
        // get the Uri to an OutputMediaFile
        if (Environment.getExternalStorageState() != null)
        {
            // get a folder to fetch the MediaFile from
            File mediaStorageDir = new File(StorageUtils.getFolder("attachments/"));
            // Create the storage directory if it does not exist
            if (mediaStorageDir.exists() || mediaStorageDir.mkdirs())
            {
                // create a timestamp
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                        .format(new Date());
                // if the MediaFile is a video:
                if (type == MEDIA_TYPE_VIDEO) {
                    // Create the media file:
                    fileUri = Uri.fromFile(new File(mediaStorageDir.getPath()
                            + File.separator + "VID_" + timeStamp + ".mp4"));
                }
            }
        }
        return fileUri; // get the Uri of the media
    }

    protected void showKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // A forced toggle; any failure is logged and not rethrown.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
            Log.e(TAG, "Problem showing keyboard, will not show", e);
        }
    }

    /**
     * Warns only when SIP is neither registered nor started by a push notification; the toast is
     * posted to the UI thread, so this method can be called from any thread.
     */
    protected void checkSipAction() {
        boolean isRegister = VippieApplication.getSipManager().isRegistered();
        boolean isStartedByPush = VippieApplication.getSipManager().isStartedFromPushNotification();
        if ((!isRegister) && (!isStartedByPush)) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getActivity(), getActivity().
                            getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public String getName(Context context) {
        return "";
    }

    /**
     * Uses live progress while the state is 1 or 2 and the finished sample length otherwise,
     * treating the value as seconds. Example: 15 gives 0:15 and progress 15*100/30 = 50. While
     * recording is ongoing it schedules itself again every second on mHandler.
     */
    private void updateTimerView() {
        int state = mRecorder.state();
        boolean ongoing = state == 1 || state == 2;

        long time = ongoing ? mRecorder.progress() : mRecorder.sampleLength();
        // The cast happens before the modulo, so 75 gives sec 15 and the text 1:15.
        int sec = (int) time % 60;

        String secStr;
        if (sec < 10) {
            secStr = "0" + sec;
        } else {
            secStr = String.valueOf(sec);
        }
        String timeStr = String.format(RECORD_TIME_FORMAT, (time / 60), secStr);
        float progress = (float) sec * 100 / RECORD_MAX_TIME;
        mRecProgressBar.setProgress((int) progress);

        mRecTime.setText(timeStr);

        if (ongoing) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateTimerView();
                }
            }, 1000);
        }

        // The limit is checked after scheduling, so the tick that stops the recording has already
        // posted one more refresh.
        if (time >= RECORD_MAX_TIME) {
            stopRecording();
        }
    }

    /**
     * Recorder error 1 shows the storage-access message and 2 the internal-error message; any
     * other code shows nothing.
     */
    @Override
    public void onError(int error) {
        Resources res = getResources();

        String message = null;
        switch (error) {
            case 1:
                message = res.getString(R.string.error_sdcard_access);
                break;
            case 2:
                message = res.getString(R.string.error_app_internal);
                break;
        }
        if (message != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onStateChanged(int state) {
        // Intentionally blank
    }


    /**
     * Toggles the candy panel from candyBoxVisible; closing it this way brings the keyboard back.
     */
    private void handlePicoClick() {
        if (!candyBoxVisible) {
            openPicoCandy();
        } else {
            closePicoCandy(true);
        }
    }

    @NonNull
    protected void openPicoCandy() {
        setEmotIconsPickerVisible(false, false);
        candyBoxVisible = true;
        hideKeyboard();
    }

    /**
     * With showKeyboard true, focus is cleared and requested again so the field ends up focused
     * with the keyboard shown.
     */
    protected void closePicoCandy(boolean showKeyboard) {
        candyBoxVisible = false;
        if (showKeyboard) {
            showKeyboard();
            mMessageEditText.clearFocus();
            mMessageEditText.requestFocus();
        }
    }

    // search methods
    private class SearchCallback implements ActionMode.Callback {
        /**
         * Search field in the action mode's custom view, assigned in onCreateActionMode.
         */
        public EditText mEditText;

        /**
         * Inflates the search bar into the action mode; each text change resets the search anchor
         * and updates the highlight, and the prev and next buttons share handleClickId with the
         * menu items.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View customView = inflater.inflate(R.layout.messages_search_cab_layout, null);
            mode.setCustomView(customView);
            mEditText = (EditText) customView.findViewById(R.id.menu_search_item);
            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Intentionally blank
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Intentionally blank
                }

                @Override
                public void afterTextChanged(Editable s) {
                    search_timestamp = -1;
                    mQueryParams.setTextSearchQuery(s.toString());
                    mAdapter.notifyDataSetChanged();
                }
            });
            customView.findViewById(R.id.menu_search_prev).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleClickId(v.getId());
                        }
                    });
            customView.findViewById(R.id.menu_search_next).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleClickId(v.getId());
                        }
                    });
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Focus and keyboard go to the search field each time the mode is prepared.
            mEditText.requestFocus();
            UIHelper.showKeyboardForView(mEditText);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return handleClickId(item.getItemId());
        }

        protected boolean handleClickId(final int itemId) {
            boolean handled = true;
            switch (itemId) {
                case R.id.menu_search_next:
                    forwardSearch();
                    break;
                case R.id.menu_search_prev:
                    backwardSearch();
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mEditText.clearFocus();
            VippieActivity.hideKeyboard(getActivity());
            // Clearing the query removes the highlight when the search ends.
            mQueryParams.setTextSearchQuery(null);
            mAdapter.notifyDataSetChanged();
        }
    }

    protected void forwardSearch() {

        // An empty query shows a toast and stops; otherwise the start point is search_timestamp
        // when set, or else column 8 of the first visible message, and the FORWARD_SEARCH loader
        // is restarted with that timestamp and the text.
        final String searchQuery = mQueryParams.getTextSearchQuery();

        if (TextUtils.isEmpty(searchQuery)) {
            Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
            return;
        }
        Bundle args = new Bundle();

        if (search_timestamp > -1) {
            args.putLong(EXTRA_SEARCH_TIMESTAMP, search_timestamp);
        } else {
            final int firstVisiblePosition = getListView().getFirstVisiblePosition();
            // a date header at the top is no message: the search starts at the message under it
            Object first = getListAdapter().getItem(firstVisiblePosition);
            Cursor item = (Cursor) (first instanceof Cursor ? first : getListAdapter().getItem(firstVisiblePosition + 1));
            args.putLong(EXTRA_SEARCH_TIMESTAMP, item.getLong(8));
        }
        args.putString(EXTRA_SEARCH_TEXT, searchQuery);
        getLoaderManager().restartLoader(FORWARD_SEARCH, args, this);
    }

    protected void backwardSearch() {
        // Mirror of forwardSearch: it starts from the last visible message and restarts
        // BACKWARD_SEARCH.
        final String searchQuery = mQueryParams.getTextSearchQuery();

        if (TextUtils.isEmpty(searchQuery)) {
            Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
            return;
        }
        Bundle args = new Bundle();

        if (search_timestamp > -1) {
            args.putLong(EXTRA_SEARCH_TIMESTAMP, search_timestamp);
        } else {
            final int position = getListView().getLastVisiblePosition();
            // a date header at the bottom is no message: the search starts at the message above it
            Object last = getListAdapter().getItem(position);
            Cursor item = (Cursor) (last instanceof Cursor ? last : getListAdapter().getItem(position - 1));
            args.putLong(EXTRA_SEARCH_TIMESTAMP, item.getLong(8));
        }
        args.putString(EXTRA_SEARCH_TEXT, searchQuery);
        getLoaderManager().restartLoader(BACKWARD_SEARCH, args, this);
    }

    /**
     * Delivered on the main thread while registered between onStart and onStop; the list is
     * redrawn only when the adapter reports a changed progress value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChanged(Progress event) {

        if (mAdapter.onProgressChanged(event)) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    /**
     * One action carries both phases in an extra of the same name: FINISHED hides the info bar and
     * shows the retry dialog when the account has no first-sync-finished value, and STARTED shows
     * the bar.
     */
    private BroadcastReceiver mEventsSyncBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.ccphone.pbx.EVENTS_SYNC_FINISHED".equals(
                    intent.getStringExtra("com.ccphone.pbx.EVENTS_SYNC"))) {

                mInfoBar.setVisibility(View.GONE);

                Account account = Authenticator.getAccount(getActivity());
                AccountManager am = AccountManager.get(getActivity());
                String status = am.getUserData(account, "com.ccphone.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED");

                if (TextUtils.isEmpty(status)) {
                    displayEventsSyncFailedDialog(am, account);
                }

            }
            if ("com.ccphone.pbx.EVENTS_SYNC_STARTED".equals(
                    intent.getStringExtra("com.ccphone.pbx.EVENTS_SYNC"))) {

                mInfoBar.setVisibility(View.VISIBLE);

            }
        }
    };

    /**
     * The bar shows while neither the first sync nor a regular sync is marked true; with both
     * false it is visible, and with either true it is hidden. A first sync that is unfinished and
     * marked failed also raises the retry dialog. Any value other than true, null included, counts
     * as false.
     */
    private void setupInfoBar() {

        Account account = Authenticator.getAccount(getActivity());
        AccountManager am = AccountManager.get(getActivity());
        final boolean isFirstTimeSyncFinished = "true".equals(am.getUserData(account,
                "com.ccphone.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED"));

        final boolean isSyncFinished = "true".equals(am.getUserData(account,
                "com.ccphone.pbx.EVENTS_SYNC_FINISHED"));
        final boolean isFailed = "true".equals(am
                .getUserData(account, "com.ccphone.pbx.EVENTS_SYNC_FAILED"));

        if (!isFirstTimeSyncFinished && !isSyncFinished) {
            mInfoBar.setVisibility(View.VISIBLE);
        } else {
            mInfoBar.setVisibility(View.GONE);
        }

        if (!isFirstTimeSyncFinished && isFailed) {
            displayEventsSyncFailedDialog(am, account);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose: retry starts EventsSyncService and
     * shows the bar, while cancel stores false under EVENTS_SYNC_CUSTOM in the account.
     */
    private void displayEventsSyncFailedDialog(final AccountManager am, final Account account) {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.history_sync_fail_message)
                .setPositiveButton(R.string.history_sync_failed_retry,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().startService(new Intent(getActivity(),
                                        EventsSyncService.class));
                                dialog.dismiss();
                                mInfoBar.setVisibility(View.VISIBLE);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        am.setUserData(account, "com.ccphone.pbx.EVENTS_SYNC_CUSTOM", "false");
                    }
                }).setCancelable(false).create().show();
    }

    /**
     * Keeps the image loader's pause-on-scroll behavior and adds an on-demand history sync when
     * the user reaches the top or the thread is short.
     */
    public class PauseAndListenOnScrollListener extends PauseOnScrollListener {

        /**
         * Constructor
         *
         * @param pauseOnScroll Whether {@linkplain ListView list view} will be paused during quick scrolling
         * @param pauseOnFling  Whether {@linkplain ListView list view} will be paused during fling
         */
        public PauseAndListenOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
            super(imageLoader, pauseOnScroll, pauseOnFling);
        }

        @Override
        public void onScroll(
                final AbsListView view,
                final int firstVisibleItem,
                final int visibleItemCount,
                final int totalItemCount
        ) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            // Triggers when sync is allowed and either the first row sits exactly at the top or
            // the adapter holds 1 to 14 rows; for example 10 rows trigger it without scrolling,
            // while 0 rows do not.
            if (isPosibilityToSync && ((firstVisibleItem == 0 && listIsAtTop()) || mAdapter.getCount() != 0 && mAdapter.getCount() < 15)) {
                Account account = Authenticator.getAccount(getActivity());
                AccountManager am = AccountManager.get(getActivity());
                final boolean isFirstTimeSyncFinished = "true".equals(am.getUserData(account, "com.ccphone.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED"));

                final boolean isSyncFinished = "true".equals(am.getUserData(account, "com.ccphone.pbx.EVENTS_SYNC_FINISHED"));
                final boolean isFailed = "true".equals(am.getUserData(account, "com.ccphone.pbx.EVENTS_SYNC_FAILED"));
                // Runs only after both the first-time sync and the regular sync are marked
                // finished.
                if (isFirstTimeSyncFinished && isSyncFinished) {
                    final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE);

                    // Blocks further scroll syncs: EnableToSync is set to false, so the preference
                    // listener recomputes isPosibilityToSync, and runnable sets it back to true
                    // after 10 seconds unless the sync thread finishes first and removes it.
                    mHandler.postDelayed(runnable, 10000);
                    sharedPreferences.edit().putBoolean("EnableToSync", false).apply();
                    isPosibilityToSync = false;
                    // The sync runs on a plain background thread, for this receiver's user and
                    // thread type only.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ThreadsEventsSyncAdapter
                                    .getInstance(getContext(), true, getReceiverUri()
                                                    .getUser(), String.valueOf(getThreadType()),
                                            getReceiverUri().isExternal())
                                    .onPerformSync(Authenticator.getAccount(getContext()),
                                    null, null, null, new SyncResult());
                            Log.e("TESTY", "sync finished");
                            mHandler.removeCallbacks(runnable);
                        }
                    }).start();
                }
            }
        }
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Skipped when the fragment is no longer attached to an activity.
            if (getActivity() != null){
                final SharedPreferences preferences = getActivity().getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE);
                preferences.edit().putBoolean("EnableToSync", true).apply();
            }

        }
    };

    /**
     * Maps each message subtype to the compact entry its factory supplies; showReplay uses it for
     * the reply preview.
     */
    private static class TinyEntryTypeProvider implements ITinyEntryTypeProvider {

        static final LinkedHashMap<Integer, TinyEventEntry> sTinyEventsMap;

        static {
            // Built once when the class loads and shared by every fragment; LinkedHashMap keeps
            // the iteration order of the factory map.
            sTinyEventsMap = new LinkedHashMap<>();
            for (Map.Entry<Integer, IEventFactory> factoryEntry : EventFactoryProvider.getMessageSubEventTypeMap().entrySet()) {

                sTinyEventsMap.put(factoryEntry.getKey(), factoryEntry.getValue().getTinyEventEntry());

            }
        }

        @Override
        public TinyEventEntry getEntryByType(Integer type) {

            // Returns null for a subtype that has no factory.
            return sTinyEventsMap.get(type);
        }

        @Override
        public int getViewTypeCount() {
            return sTinyEventsMap.size();
        }
    }

}
