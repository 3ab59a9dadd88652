/*
 * Shows the per-chat options screen for one conversation and keeps its switches, counters and
 * wallpaper in step with a stored Policy and with the events content provider. newInstance packs
 * the arguments, onCreate reads them back and fetches the policy, and onViewCreated binds the
 * views before loadDataDependentComponents sets the initial switch states, wires the listeners,
 * shows or hides rows by chat type and starts three count loaders. Each edit re-fetches the policy
 * from PoliciesRepository, changes it and saves it, so the edit goes on the stored copy rather
 * than on one read earlier. Subclasses change the chat type and the count queries by overriding
 * getChatType and the loader callbacks.
 */
package unique.packagename.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.Calendar;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.contacts.CustomNotificationsActivity;
import unique.packagename.contacts.PersonalDetailsActivity;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.events.EventsContract;
import unique.packagename.features.gallery.GalleryActivity;
import unique.packagename.features.geolocation.MapActivityMultiMarkers;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.features.wallpaper.WallpaperChooserBottomDialog;
import unique.packagename.http.BlockHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * PolicyOptionsChatFragment is controller class for other PolicyOptionsFragments.
 */

public class PolicyOptionsChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Chooses which rows setupChatType shows, whether getPolicyFetchValues asks for policy type 0
     * or 1, and the "chattype" extra sent to the gallery, starred-messages and map screens.
     */
    public enum ChatType {
        FREE_CHAT, GROUP_CHAT
    }

    /**
     * Conversation number; it is the single selection argument of all three count queries and the
     * extra handed to the gallery, starred-messages and map screens.
     */
    protected String mNumber;
    protected static final String KEY_NUMBER = "number";
    private String mLogin;
    protected static final String KEY_LOGIN = "login";
    /**
     * May be null, because the group-chat factory never puts a contact in the arguments; the block
     * code checks for null before using it.
     */
    private Contact mContact;
    private static final String KEY_CONTACT = "contact";

    private static final String MUTE_DIALOG_TAG = "MUTE_DIALOG_TAG";

    /**
     * Read by invalidateMuteComponents and the mute dialog; the mute listener and onActivityResult
     * fetch it again before changing it, so they edit what is currently stored.
     */
    private Policy mPolicy;

    /**
     * Used as the target-fragment request code for the wallpaper dialog and checked again in
     * onActivityResult to pick out that dialog's result.
     */
    private static final int DIALOG_FRAGMENT_REQUEST_CODE = 0;

    private RelativeLayout mMediaLinkAndDocs;
    private TextView mMediaLinksDocsNumber;

    /**
     * Loader ids 1, 2 and 3 must stay distinct, since onCreateLoader and onLoadFinished switch on
     * them; they are protected so the group subclass reuses the same ids.
     */
    protected static final int MESSAGES_COUNT_LOADER = 1;

    private static final String IMAGE_AND_DOCS_SELECTIONS = "number=? AND subtype in (2,3,6,7,4)";

    /**
     * A single aggregate column, so each query returns one row whose column 0 is the count read in
     * onLoadFinished.
     */
    private static final String[] PROJECTION = { "count(events._id)" };

    private RelativeLayout mPersonalDetails;

    private RelativeLayout mStarredMessages;
    private TextView mMStarredMessagesNumber;
    private static final String STARRED_MESSAGES_SELECTION = "number=? AND star=1 AND type in (3,4)";
    protected static final int STARRED_MESSAGES_COUNT = 2;

    private RelativeLayout mCustomNotifications;
    private SwitchCompat mSwitchCompatMute;
    private TextView mMuteDate;

    private ImageView mBackgroundImage;
    private LinearLayout mBackgroundImageButton;

    private LinearLayout mBlockContact;

    private SwitchCompat mBlockContactSwitch;

    /**
     * A loader id, not a count: it selects the recent-locations query in the loader callbacks.
     */
    protected static final int RECENT_LOCATIONS_COUNT = 3;
    private RelativeLayout mRecentLocations;
    private TextView mRecentLocationsNumber;

    private static final String RECENT_LOCATIONS_SELECTION = "number=? AND subtype in (1)";

    private SwitchCompat mSaveMedia;

    /**
     * The values go into the arguments bundle rather than fields, so they survive the fragment
     * being re-created; onCreate reads them back under the same keys.
     */
    public static PolicyOptionsChatFragment newInstance(Contact contact, String login, String number) {
        PolicyOptionsChatFragment fragment = new PolicyOptionsChatFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_CONTACT, contact);
        bundle.putString(KEY_LOGIN, login);
        bundle.putString(KEY_NUMBER, number);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to be built through a factory that sets arguments; without them
        // getArguments returns null and the next line throws.
        Bundle bundle = getArguments();
        mContact = bundle.getParcelable(KEY_CONTACT);
        mLogin = bundle.getString(KEY_LOGIN);
        mNumber = bundle.getString(KEY_NUMBER);
        // Must come after mLogin is read, because getPolicyFetchValues keys the lookup on mLogin
        // and on getChatType.
        mPolicy = getPolicy();

    }

    /**
     * Called from onCreate through getPolicy, so an override must not depend on state set later
     * than the arguments.
     */
    protected ChatType getChatType() {
        return ChatType.FREE_CHAT;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.policy_linear_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // All views are bound before loadDataDependentComponents runs, because each setup step it
        // calls touches these fields.
        mMediaLinkAndDocs = (RelativeLayout) view.findViewById(R.id.contact_info_options_media_links_docs_button);
        mMediaLinksDocsNumber = (TextView) view.findViewById(R.id.contact_info_options_media_links_docs_number);
        mPersonalDetails = (RelativeLayout) view.findViewById(R.id.contact_info_options_personal_details);
        mMStarredMessagesNumber = (TextView) view.findViewById(R.id.contact_info_options_starred_messages_number);
        mStarredMessages = (RelativeLayout) view.findViewById(R.id.contact_info_options_starred_messages);
        mCustomNotifications = (RelativeLayout) view.findViewById(R.id.contact_info_options_custom_notifacations);
        mSwitchCompatMute = (SwitchCompat) view.findViewById(R.id.contact_info_options_mute_switch);
        mMuteDate = (TextView) view.findViewById(R.id.contact_info_options_mute_date);

        mBackgroundImage = (ImageView) view.findViewById(R.id.contact_info_options_background_image_image);
        mBackgroundImageButton = (LinearLayout) view.findViewById(R.id.contact_info_options_background_image_button);

        mBlockContactSwitch = (SwitchCompat) view.findViewById(R.id.contact_info_block_contact_switch);

        mSaveMedia = (SwitchCompat) view.findViewById(R.id.contact_info_options_save_incoming_media_switch);

        mRecentLocations = (RelativeLayout) view.findViewById(R.id.contact_info_recent_location_button);
        mRecentLocationsNumber = (TextView) view.findViewById(R.id.contact_info_recent_location_count);
        mBlockContact = (LinearLayout) view.findViewById(R.id.contact_info_options_block_contact);

        loadDataDependentComponents();
    }

    /**
     * The block and mute states are set before setupButtonListeners attaches the listeners, so
     * those setChecked calls do not open the mute dialog or save the policy.
     */
    private void loadDataDependentComponents() {
        setupBlockCheckedState();
        invalidateMuteComponents();
        setupBackgroundImage();
        setupButtonListeners();
        setupChatType();
        setupSaveMediaSwitchState();

        // initLoader reuses an existing loader with the same id after re-creation instead of
        // querying again; each result arrives in onLoadFinished.
        getLoaderManager().initLoader(MESSAGES_COUNT_LOADER, null, this);
        getLoaderManager().initLoader(STARRED_MESSAGES_COUNT, null, this);
        getLoaderManager().initLoader(RECENT_LOCATIONS_COUNT, null, this);
    }

    /**
     * Only ever turns the switch on; with no contact, no buddy phone or an unblocked phone the
     * switch keeps its layout default.
     */
    private void setupBlockCheckedState() {
        if (mContact != null) {
            Phone contactPhone = mContact.getFirstBuddyPhone();
            if (contactPhone != null && contactPhone.isBlocked()) {
                mBlockContactSwitch.setChecked(true);
            }
        }
    }

    private void setupButtonListeners() {
        mMediaLinkAndDocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMediaLinksDocs();
            }
        });

        mPersonalDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPersonalDetails();
            }
        });

        mStarredMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStarredMessages();
            }
        });

        mCustomNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCustomNotifications();
            }
        });

        mSwitchCompatMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // other screens and switches save this policy too: the mute goes on what is stored
                mPolicy = getPolicy();
                // Turning mute on only opens the dialog, and nothing is saved until it is
                // confirmed; turning it off clears the mute and saves at once.
                if (checked) {
                    createMuteDialog();
                } else {
                    mPolicy.resetMute();
                    mPolicy.save();
                    invalidateMuteComponents();
                }
            }
        });

        mBackgroundImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBackgroundImage();
            }
        });

        // A click listener rather than a checked-change listener, so the setChecked revert further
        // down does not send another request; by the time onClick runs the switch has already
        // toggled, so isChecked is the state the user asked for.
        mBlockContactSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no phone to block, the switch is flipped back to undo the user's toggle and
                // no request is sent.
                if (mContact == null || mContact.getFirstBuddyPhone() == null) {
                    mBlockContactSwitch.setChecked(!mBlockContactSwitch.isChecked());
                    return;
                }
                // The HTTP request runs on its own thread so the main thread is not held while it
                // waits for the server.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Boolean block = mBlockContactSwitch.isChecked();
                        HttpActionResponse response = HttpRequestTask.execute(getContext(), new BlockHttpAction(block, mContact.getFirstBuddyPhone().getLogin()));
                        // On OK the block flag is also written to the local contact through a
                        // batch; on any other status the switch is put back to its previous state.
                        if (response.getStatus() == HttpActionResponse.Status.OK) {
                            // Modify DB
                            BatchOperation batchOperation = new BatchOperation(getContext(), getContext().getContentResolver());
                            ContactOperations.updateExistingContact(getContext(), mContact.getBuddyRawId(), batchOperation).updateBlockPhone(mContact.getFirstBuddyPhone(), block,
                                    mContact);
                            batchOperation.execute();
                        } else {
                            // post runs the revert on the main thread, which owns the view.
                            mBlockContactSwitch.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBlockContactSwitch.setChecked(!block);
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        mSaveMedia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onCheckedSaveIncomingMedia(isChecked);
            }
        });
        mRecentLocations.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickRecentLocations();
            }
        });
    }

    /**
     * Mute end is counted from now by period: 0 adds 8 hours, 1 adds 7 days and 2 adds 1 year, so
     * choosing 0 at 10:00 gives 18:00 the same day; any other period leaves the date at now.
     */
    private void createMuteDialog() {
        final MuteDialogFragment muteDialog = new MuteDialogFragment();
        muteDialog.setOnMuteDialogClickListener(new MuteDialogFragment.OnMuteDialogClickListener() {
            @Override
            public void onButtonClick(int which) {
                Date date = Calendar.getInstance().getTime();
                switch (which) {
                // No break ends this case, so a confirmed choice falls through to the refresh
                // below, the same as a cancel.
                case DialogInterface.BUTTON_POSITIVE: // OK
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
                    // The chosen period id is stored together with the end date and the
                    // notification choice, and all three are written by one save.
                    mPolicy.setMutePeriodId(muteDialog.getSelectedPeriod());
                    mPolicy.setMuteDate(date);
                    mPolicy.setShowNotifications(muteDialog.isShowNotifications());
                    mPolicy.save();
                case DialogInterface.BUTTON_NEGATIVE: // Cancel
                    // On cancel the switch is still checked, so unchecking it here fires the mute
                    // listener, which resets the mute and saves the policy.
                    invalidateMuteComponents(); // Here both cases (positive/negative) have same logic
                }
            }
        });

        muteDialog.show(getChildFragmentManager(), MUTE_DIALOG_TAG);
    }

    /**
     * The result returns through onActivityResult with DIALOG_FRAGMENT_REQUEST_CODE because this
     * fragment is set as the dialog's target.
     */
    private void onClickBackgroundImage() {
        WallpaperChooserBottomDialog imageChooserDialog = new WallpaperChooserBottomDialog();
        imageChooserDialog.setArguments(getWallpaperChooserBundle());
        imageChooserDialog.setTargetFragment(this, DIALOG_FRAGMENT_REQUEST_CODE);
        imageChooserDialog.show(getActivity().getSupportFragmentManager(), "WallpaperChooserBottomDialog");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // After re-creation, re-points a wallpaper dialog that is still showing under the tag used
        // in onClickBackgroundImage at this new instance, so its result is still delivered here.
        WallpaperChooserBottomDialog child = (WallpaperChooserBottomDialog) getFragmentManager().findFragmentByTag("WallpaperChooserBottomDialog");
        if (child != null)
            child.setTargetFragment(this, DIALOG_FRAGMENT_REQUEST_CODE);
    }

    /**
     * Carries the same login and chat-type values as getPolicy, so the dialog works on this chat's
     * policy.
     */
    private Bundle getWallpaperChooserBundle() {
        Bundle bundle = new Bundle();
        Policy.FetchValues.addPolicyFetchValues(bundle, getPolicyFetchValues());
        return bundle;
    }

    /**
     * The policy's mute check decides the state: when it passes, the end date is shown and the
     * switch checked; otherwise the date row is hidden and the switch unchecked.
     */
    private void invalidateMuteComponents() {
        if (mPolicy.isMuteEnabledAndValidate()) {
            String muteDate = DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(getActivity(), mPolicy.getMuteDate());
            mMuteDate.setText(muteDate);
            mMuteDate.setVisibility(View.VISIBLE);
            setMuteSwitchChecked(true);
        } else {
            mMuteDate.setVisibility(View.GONE);
            setMuteSwitchChecked(false);
        }
    }

    private void setupSaveMediaSwitchState() {
        // Reads a freshly fetched policy rather than mPolicy.
        mSaveMedia.setChecked(getPolicy().enableSaveIncomingMedia());
    }

    private void setMuteSwitchChecked(boolean isChecked) {
        mSwitchCompatMute.setChecked(isChecked);
    }

    /**
     * Builds a new repository on each call; the policy returned is the one keyed by login and chat
     * type.
     */
    private Policy getPolicy() {
        Policy.FetchValues values = getPolicyFetchValues();
        return new PoliciesRepository().fetch(values);
    }

    private void onClickCustomNotifications() {
        Intent intent = new Intent(getActivity(), CustomNotificationsActivity.class);
        // Passes the same lookup values, so the notifications screen edits this chat's policy.
        Policy.FetchValues.addPolicyFetchValues(intent, getPolicyFetchValues());
        getActivity().startActivity(intent);
    }

    private void onClickStarredMessages() {
        Intent starredMessagesIntent = new Intent(getActivity(), StarredMessagesActivity.class);
        starredMessagesIntent.putExtra(KEY_NUMBER, mNumber);
        starredMessagesIntent.putExtra("chattype", getChatType());
        getActivity().startActivity(starredMessagesIntent);
    }

    private void onClickMediaLinksDocs() {
        Intent mediaLinksDocsIntent = new Intent(getActivity(), GalleryActivity.class);
        mediaLinksDocsIntent.putExtra("contactnumber", mNumber);
        mediaLinksDocsIntent.putExtra("chattype", getChatType());
        getActivity().startActivity(mediaLinksDocsIntent);
    }

    private void onClickRecentLocations() {
        Intent recentLocationsIntent = new Intent(getActivity(), MapActivityMultiMarkers.class);
        recentLocationsIntent.putExtra("contactnumber", mNumber);
        recentLocationsIntent.putExtra("chattype", getChatType());
        getActivity().startActivity(recentLocationsIntent);
    }

    private void onCheckedSaveIncomingMedia(boolean isSaving) {
        // Saves a freshly fetched copy, so mPolicy does not hold this change until it is fetched
        // again.
        Policy policy = getPolicy();
        policy.setSaveIncomingMedia(isSaving);
        policy.save();
    }

    protected void setMediaLinksAndDocsCount(int number) {
        // A count of zero shows the contact_info_none string instead of "0"; the other count
        // setters behave the same way.
        if (number == 0) {
            mMediaLinksDocsNumber.setText(R.string.contact_info_none);
        } else {
            mMediaLinksDocsNumber.setText(String.valueOf(number));
        }
    }

    protected void setStarredMessagesCount(int number) {
        if (number == 0) {
            mMStarredMessagesNumber.setText(R.string.contact_info_none);
        } else {
            mMStarredMessagesNumber.setText(String.valueOf(number));
        }
    }

    protected void setRecentLocationsCount(int number) {
        if (number == 0) {
            mRecentLocationsNumber.setText(R.string.contact_info_none);
        } else {
            mRecentLocationsNumber.setText(String.valueOf(number));
        }
    }

    /**
     * Opens the details screen for mLogin; this row is visible only for free chats.
     */
    private void onClickPersonalDetails() {
        Intent intent = new Intent(getActivity(), PersonalDetailsActivity.class);
        PersonalDetailsActivity.setExtraLogin(intent, mLogin);
        getActivity().startActivity(intent);
    }

    private void setupChatType() {
        // Group chats hide personal details and blocking and show recent locations; free chats
        // show the reverse.
        if (getChatType() == ChatType.GROUP_CHAT) {
            mPersonalDetails.setVisibility(View.GONE);
            mRecentLocations.setVisibility(View.VISIBLE);
            mBlockContact.setVisibility(View.GONE);
        } else {
            mPersonalDetails.setVisibility(View.VISIBLE);
            mRecentLocations.setVisibility(View.GONE);
            mBlockContact.setVisibility(View.VISIBLE);
        }
    }

    private Policy.FetchValues getPolicyFetchValues() {
        // The chat type becomes the second lookup value: 0 for free chat and 1 for group chat,
        // both keyed by mLogin.
        return getChatType() == ChatType.FREE_CHAT ? new Policy.FetchValues(mLogin, 0) : new Policy.FetchValues(mLogin, 1);
    }

    private void setupBackgroundImage() {
        // Reads a fresh policy, so it shows the image just saved by onActivityResult, including
        // the empty value after a removal.
        Policy policy = getPolicy();
        String uri = policy.getBackgroundImage();
        AppImageLoader.getInstance().displayImage(uri, mBackgroundImage, AppImageLoader.OPTIONS_POLICY_THUMB_WALLPAPER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fetches the policy again before editing; result 0 stores the chosen image from the
        // "extra_uri" extra, 1 stores an empty image, and any other code changes nothing.
        if (requestCode == DIALOG_FRAGMENT_REQUEST_CODE) {
            mPolicy = getPolicy();
            switch (resultCode) {
            case 0: // image chosen
                Uri uri = data.getParcelableExtra("extra_uri");
                mPolicy.setBackgroundImage(uri.toString(), true);
                mPolicy.save();
                setupBackgroundImage();
                break;
            case 1: // image removed
                mPolicy.setBackgroundImage("", true);
                mPolicy.save();
                setupBackgroundImage();
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
        case MESSAGES_COUNT_LOADER:
            loader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI, PROJECTION, IMAGE_AND_DOCS_SELECTIONS, new String[] { mNumber }, null);
            break;
        case STARRED_MESSAGES_COUNT:
            loader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI, PROJECTION, STARRED_MESSAGES_SELECTION, new String[] { mNumber }, null);
            break;
        case RECENT_LOCATIONS_COUNT:
            loader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI, PROJECTION, RECENT_LOCATIONS_SELECTION, new String[] { mNumber }, null);
            break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // When the cursor has no first row, the matching label keeps whatever text it had.
        switch (loader.getId()) {
        case MESSAGES_COUNT_LOADER:
            if (cursor.moveToFirst()) {
                setMediaLinksAndDocsCount(cursor.getInt(0));
            }
            break;
        case STARRED_MESSAGES_COUNT:
            if (cursor.moveToFirst()) {
                setStarredMessagesCount(cursor.getInt(0));
            }
            break;
        case RECENT_LOCATIONS_COUNT:
            if (cursor.moveToFirst()) {
                setRecentLocationsCount(cursor.getInt(0));
            }
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
