/*
 * Shows the profile of a user found by search and offers to save them as a new phone-book contact.
 * The FoundUser travels as a parcel in the fragment arguments: onCreate reads it, onCreateView
 * inflates the layout and caches its views, and onResume calls load() to fill the numbers list,
 * avatar, title and presence status. load() needs both the user and the views, so it relies on
 * that lifecycle order. Tapping the add-new panel starts a PhoneBookActionsHandler action, and its
 * result comes back through onActivityResult, which reloads on RESULT_OK. The app bar offset
 * listener hides the collapsing header once the bar is nearly collapsed.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvatra.contacts.Phone;

import java.util.HashMap;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.search.FoundUser;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.CollapseActionBarView;
import unique.packagename.widget.LinearListView;

public class FoundUserInfoFragment extends VippieFragment implements AppBarLayout.OnOffsetChangedListener,View.OnTouchListener {

    private static final String TAG = "FoundUserInfoFragment";
    private FoundUser mFoundUser;
    private CollapseActionBarView collapsingHeaderView;
    private AppBarLayout mAppBarLAyout;
    /**
     * True while the collapsing header is shown. It starts false, becomes true the first time the
     * bar is less than 90% collapsed, and turns false again when the header is hidden, so
     * setVisibility runs only when the threshold is crossed.
     */
    private boolean isHideToolbarView = false;
    private static final String P_FOUNDUSER = "p_founduser";
    private LinearLayout mFoundUserSaveSection, mFoundUserCreateNew;
    private ImageView mImage;
    private LinearListView mNumbersView;
    private PhoneBookActionsHandler mPhoneBookActionsHandler;
    private static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 4;

    /**
     * Handed to the NumbersListAdapter built in loadNumbersSection; this fragment itself never
     * adds entries to it.
     */
    public HashMap<String, ICheckRateHandler.RateInfo> mRatesMap = new HashMap<>();

    private boolean mStartActivityWithUserFound = false;

    /**
     * Set when the add-contact action starts; onResume checks it after load(), and
     * onHandleContactsChanged clears it.
     */
    private boolean mContactChanged = false;

    /**
     * The user is stored in the argument bundle rather than a field, so the framework hands it
     * back when it recreates the fragment; onCreate reads it under the same key.
     */
    public static Fragment newInstance(FoundUser foundUser) {
        FoundUserInfoFragment fragment = new FoundUserInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(P_FOUNDUSER, foundUser);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle saved) {

        super.onCreate(saved);
        mFoundUser = getArguments().getParcelable(P_FOUNDUSER);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds every section on each resume, including the return from the add-contact screen,
        // so presence text and the adapter are fresh each time.
        load();
        if(mContactChanged){
            onHandleContactsChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // See if one of our able handlers can handle the result given the
        // sent intent request code
        if (mPhoneBookActionsHandler != null) {
            // The handler is null until createNewContact has run; every request code is passed
            // along as is.
            mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
        }

        // We only handle return Activity result as back from modal dialog
        if (resultCode == Activity.RESULT_OK) {
            // User modified something within this context so check and eventually
            // reload
            load();
        }

    }

    /**
     * All five steps read mFoundUser and the views cached by init, so this must not run before
     * onCreateView.
     */
    private void load() {
        loadNumbersSection();
        loadAvatar();
        setContactName();
        setSipStatus();
        setupSaveFoundUserListener();
    }

    private void onHandleContactsChanged() {
        mContactChanged = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mStartActivityWithUserFound) {
                    mStartActivityWithUserFound = false;
                }
            }
        });
    }

    private void setSipStatus() {
        // A Phone built from the user's number and login supplies the formatted SIP URI that keys
        // the presence lookup.
        String text = VippieApplication.getSipManager().getPresenceManager().getPresenceInfo(new Phone(mFoundUser.getPhoneNumber(),mFoundUser.getLogin(),0,null,false).buildFormattedUri(),-1L).getPresenceText();
        if (!TextUtils.isEmpty(text)) {
            // Non-empty presence text is shown in quotes, e.g. Busy becomes "Busy"; empty text
            // leaves the status already bound in place.
            collapsingHeaderView.bindStatus("\"" + text + "\"");
        }

    }

    private void setupSaveFoundUserListener() {
        // setOnClickListener replaces any earlier listener, so reloading does not stack handlers
        // and a tap starts a single action.
        mFoundUserCreateNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FoundUserInfoFragment.this.createNewContact();
            }
        });
    }

    private void createNewContact() {
        // The flag is set before the action starts, so the next onResume after the add-contact
        // screen closes runs onHandleContactsChanged. The returned handler is kept for
        // onActivityResult.
        mContactChanged = true;
        mPhoneBookActionsHandler = new PhoneBookActionsHandler.AddOrUpdateContactAction()
                .setData(mFoundUser).perform(this);
    }

    private void setContactName() {
        // First and last name are joined with a space and trimmed, e.g. "Ann" and "" give "Ann".
        // When both are empty the trimmed result is empty and the login becomes the title.
        String name = (mFoundUser.getFirstName()+" "+mFoundUser.getLastName()).trim();
        if(TextUtils.isEmpty(name)){
            name = mFoundUser.getLogin();
        }
        collapsingHeaderView.bindTitle(name);
    }


    private void loadNumbersSection() {

        String number = mFoundUser.getPhoneNumber();
        String login = mFoundUser.getLogin();
        // Users without a phone number fall back to their email, so the single row shows whichever
        // contact point exists.
        if (TextUtils.isEmpty(number)) {
            number = mFoundUser.getEmail();
        }
        Phone phone = new Phone(number , login, 0,
                null, false);

        // The list always holds exactly this one entry.
        NumbersListAdapter adapter = new NumbersListAdapter(getActivity(), new Phone[]{phone},
                null, mRatesMap, mFoundUser,false);
        Log.e(TAG, "loading number section for foundUserInfo");
        mNumbersView.setAdapter(adapter);
    }

    /**
     * Returns a path only when the user reports an existing file and has a login. For example,
     * login bob gives the temp folder followed by bob_thumbnail.jpg; otherwise the empty string is
     * passed to the image loader.
     */
    private String providePhotoUri() {
        String uri = "";
        boolean isFileExists = mFoundUser.isFileExist();
        if(isFileExists){
            String login = mFoundUser.getLogin();
            if(!TextUtils.isEmpty(login)) {
                String folder = StorageUtils.getFolder("temp/");
                uri = folder + login + "_thumbnail.jpg";
            }
        }
        return uri;
    }


    private void loadAvatar() {
        String uri = providePhotoUri();
        AppImageLoader.getInstance().displayImage(uri,mImage, AppImageLoader.OPTIONS_PHOTO_DEFAULT);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.founduser_info, container, false);
        init(root);
        return root;
    }

    private void init(View rootView) {
        collapsingHeaderView = (CollapseActionBarView) rootView.findViewById(R.id.float_header_view);
        mImage = (ImageView) rootView.findViewById(R.id.avatar_image);
        mNumbersView = (LinearListView) rootView.findViewById(R.id.contact_numbers_list);
        mAppBarLAyout = (AppBarLayout) rootView.findViewById(R.id.appbar);
        // Lets onOffsetChanged drive the header's visibility while the bar scrolls.
        mAppBarLAyout.addOnOffsetChangedListener(this);
        mFoundUserSaveSection = (LinearLayout) rootView.findViewById(R.id.panel_found_user_save);
        // The save panel is forced visible for found users; its add-new row gets its click
        // listener in load().
        mFoundUserSaveSection.setVisibility(View.VISIBLE);
        mFoundUserCreateNew = (LinearLayout) rootView.findViewById(R.id.panel_found_user_add_new);
        setupToolbar(rootView);
    }

    private void setupToolbar(View view) {
        // The toolbar is installed as the action bar only when the host is an InnerActivity; other
        // hosts keep their own bar.
        if( getActivity() instanceof InnerActivity) {
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            ((InnerActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((InnerActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

        }
    }

    @Override
    public String getName(Context context) {
        return null;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        final int maxScroll = appBarLayout.getTotalScrollRange();
        // Fraction of the bar that is collapsed. An offset of -270 with a range of 300 gives 0.9,
        // which hides the header; -150 gives 0.5, which shows it again.
        final float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

//Collapse
        if (percentage >= 0.9f && isHideToolbarView) {

            // Combined with the flag check, each branch runs once per crossing of the 0.9 mark
            // rather than on every scroll event.
            collapsingHeaderView.setVisibility(View.GONE);

            isHideToolbarView = !isHideToolbarView;

        } else if (percentage < 0.9 && !isHideToolbarView) {

            collapsingHeaderView.setVisibility(View.VISIBLE);
            isHideToolbarView = !isHideToolbarView;

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
