/*
 * Shows a badge for a SIP address, optionally backed by an address-book contact: it shows either a
 * profile video section or a still photo, fills in the name, and supplies action buttons through
 * the overridden getActions. Only the contact's lookup key travels in the arguments, and onCreate
 * reloads the contact from ContactsDAO, so every later step works with that reloaded copy or with
 * null. When the contact's video file is missing locally, a background thread downloads it, and
 * meanwhile the full-screen player streams from the server. When the thread finishes it clears the
 * in-progress flag and refreshes the thumbnail on the UI thread.
 */
package unique.packagename.contacts.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAO;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.views.ImageViewer;
import unique.packagename.features.views.VideoViewer;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

public class ContactBadgeFragment extends DetailsDialogFragment {
    private final static String TAG = "ContactDetailsDialogF";
    private static final String EXTRA_CONTACT_LOOKUP_KEY = "EXTRA_CONTACT_LOOKUP_KEY";
    private static final String EXTRA_URI = "EXTRA_URI";

    private Contact contact;
    private SipFormattedUri uri;
    private AppImageLoader appImageLoader = AppImageLoader.getInstance();

    /**
     * The arguments hold the lookup key rather than the contact itself. A null contact, or one
     * whose key is empty, leaves only the URI, and the badge then uses the URI's display name and
     * the default photo.
     */
    public static ContactBadgeFragment newInstance(SipFormattedUri fragmentUri, @Nullable Contact contact) {
        ContactBadgeFragment fragment = new ContactBadgeFragment();
        Bundle bundle = new Bundle();

        if (contact != null) {
            bundle.putString(EXTRA_CONTACT_LOOKUP_KEY, contact.getLookupKey());
        }

        bundle.putParcelable(EXTRA_URI, fragmentUri);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null only because the fragment is built through newInstance;
        // creating it any other way would fail here.
        String lookupKey = getArguments().getString(EXTRA_CONTACT_LOOKUP_KEY);

        // TextUtils.isEmpty covers both a missing key and an empty one, and in either case contact
        // stays null.
        if (!TextUtils.isEmpty(lookupKey)) {
            this.contact = new ContactsDAO(getContext()).fetchByLookupKey(lookupKey);
        }

        this.uri = getArguments().getParcelable(EXTRA_URI);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This runs after onCreate, so contact has already been reloaded or left null, and a null
        // contact takes its name from the URI.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        String name = (contact == null) ? uri.getDisplayName() : contact.getDisplayName();

        // Video is chosen only for a contact that has one. A null contact always goes to
        // displayPhoto, which passes a null URI to the image loader so the default image shows.
        if (contact != null && contact.hasVideo()) {
            displayVideo();
        } else {
            displayPhoto();
        }

        mName.setText(name);
        return view;

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void displayVideo() {
        setVideoState(true);

        // hasVideo is re-checked here, so a call for a contact without video only switches to the
        // empty video section.
        if (contact.hasVideo()) {
            mVideoIndicator.setImageResource(R.drawable.play_arrow_white);
            setBlinkingVideoView(contact);
            setVideoThumb();
            // The indicator and thumbnail are set first, so a local file or the server thumbnail
            // shows at once. downloadVideoIfNeeded then raises the in-progress flag, which
            // openProfileVideoFullscreen reads to decide whether to stream.
            downloadVideoIfNeeded(contact);

            mVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfileVideoFullscreen();
                }
            });
        }
    }

    public void openProfileVideoFullscreen() {
        File videoUri = new File(contact.getVideoUri());
        Uri uri;

        // The video streams from the server while a download runs or when no local file exists,
        // because the file at the local path may still be incomplete. The URI is whatever
        // createUri returns for "/avatar/video", then "/" and the file id, so an id of 42 ends it
        // with /avatar/video/42.
        if (mDownloadInProgress || !videoUri.exists()) {
            StringBuilder sb = new StringBuilder(VippieApplication.getWAServersProvider().createUri("/avatar/video"));
            sb.append("/");
            sb.append(contact.getVideoFileId());
            uri = Uri.parse(sb.toString());
        } else {
            uri = Uri.fromFile(videoUri);
        }

        // Marking the video seen stops the blinking through setBlinkingVideoView. The change is
        // made on the contact object held by this fragment.
        setVideoAsSeen(contact);
        startActivity(VideoViewer.newInstance(getContext(), uri));
    }

    private void setVideoAsSeen(Contact contact) {
        contact.setVideoSeen(true);
        setBlinkingVideoView(contact);
    }

    private void downloadVideoIfNeeded(Contact contact) {
        File videoUri = new File(contact.getVideoUri());

        if (!videoUri.exists()) {
            // The flag is set on the UI thread before the thread starts, so a tap right after
            // opening already streams.
            mDownloadInProgress = true;
            downloadVideo();
        }
    }

    private void downloadVideo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AvatarManager manager = AvatarManager.getInstance();
                // This blocking download runs off the UI thread. It needs getFirstPhone to be
                // non-null for a contact that has a video.
                int result = manager.downloadVideoAvatar(contact.getFirstPhone().getLogin());

                // any result other than 2 means the download failed; drop the partial file
                if (result != 2) {
                    File file = new File(contact.getVideoUri());

                    if (file.exists()) {
                        file.delete();
                    }
                }

                // This is reached on success and on failure alike, so the flag is cleared either
                // way. After a failed download deletes the file, setVideoThumb falls back to the
                // server thumbnail.
                notifyVideoAvatarDownloaded(ContactBadgeFragment.this);
            }

            private void notifyVideoAvatarDownloaded(final ContactBadgeFragment fragment) {
                // isAdded is checked twice: once before getActivity, which returns null once the
                // fragment is detached, and again inside the posted runnable, because the fragment
                // can be removed between posting and running. The flag is reset even if the
                // fragment has detached by then.
                if (fragment.isAdded()) {
                    Activity activity = fragment.getActivity();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDownloadInProgress = false;

                            if (fragment.isAdded()) {
                                setVideoThumb();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void setVideoState(boolean state) {
        if (state) {
            mVideoSection.setVisibility(View.VISIBLE);
            mPhoto.setVisibility(View.GONE);
        } else {
            mVideoSection.setVisibility(View.GONE);
            mPhoto.setVisibility(View.VISIBLE);
        }
    }

    private void setBlinkingVideoView(Contact contact) {
        // An unseen video restarts the blink with a freshly loaded animation. A seen one cancels
        // the animation only if one was started, so a video seen from the start never touches the
        // indicator's animation.
        if (!contact.isVideoSeen()) {
            mVideoIndicator.clearAnimation();
            animationVideoIndicator = AnimationUtils.loadAnimation(getContext(), R.anim.profile_video_play);
            mVideoIndicator.startAnimation(animationVideoIndicator);
        } else {
            if (animationVideoIndicator != null) {
                animationVideoIndicator.cancel();
                mVideoIndicator.clearAnimation();
            }
        }
    }

    private void setVideoThumb() {
        String uri;

        File videoUri = new File(contact.getVideoUri());
        // The downloaded local file is preferred as the thumbnail source, with the server
        // thumbnail URI as the fallback. The listener ignores every loading callback.
        if (videoUri.exists()) {
            uri = contact.getVideoUri();
        } else {
            uri = contact.getVideoThumbUri();
        }

        mAppImageLoader.displayImage(uri, mVideo, AppImageLoader.OPTIONS_VIDEO_PROFILE_THUMBNAIL,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String uri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String uri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String uri, View view, Bitmap bitmap) {

                    }

                    @Override
                    public void onLoadingCancelled(String uri, View view) {

                    }
                });
    }

    private void displayPhoto() {
        setVideoState(false);

        if (contact == null) {
            appImageLoader.displayImage(null, mPhoto, AppImageLoader.OPTIONS_BIG_PHOTO_WITH_DEFAULT);
        } else {
            appImageLoader.displayImage(contact.getPhotoUri(), mPhoto, AppImageLoader.OPTIONS_BIG_PHOTO_WITH_DEFAULT);
        }

        mPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBuddyPhotoFullscreen(contact);
            }
        });
    }

    /**
     * For example, an internal URI with a contact gives chat, call, video and info (4 actions),
     * while an external URI without a contact gives chat and call (2). Both helpers return new
     * ArrayLists, so adding the info action is allowed.
     */
    @Override
    protected List<DetailAction> getActions() {
        List<DetailAction> list;

        if (uri.isExternal()) {
            list = getOffnetActions();
        } else {
            list = getFreeActions();
        }

        if (contact != null) {
            DetailAction action = new DetailAction();
            action.iconResId = R.drawable.ic_info;
            action.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
                    intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
                    startActivity(intent);
                }
            };

            list.add(action);
        }

        return list;
    }

    private List<DetailAction> getFreeActions() {
        List<DetailAction> list = new ArrayList<>();

        DetailAction action = new DetailAction();
        action.iconResId = R.drawable.contact_info_free_chat;
        action.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = MessagesFragmentActivity.newInstance(getContext(), uri, contact);
                getContext().startActivity(intent);
                // Each action finishes the hosting activity after launching its screen, which
                // closes the badge.
                getActivity().finish();
            }
        };

        list.add(action);

        action = new DetailAction();
        action.iconResId = R.drawable.contact_info_free_call;
        action.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.makeOutgoingCall(getContext(), uri, contact, false);
                getActivity().finish();
            }
        };

        list.add(action);

        action = new DetailAction();
        action.iconResId = R.drawable.contact_info_free_video;
        action.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true requests a video call, where the action above passes false for a
                // voice call.
                CallActivity.makeOutgoingCall(getContext(), uri, contact, true);
                getActivity().finish();
            }
        };

        list.add(action);

        return list;
    }

    /**
     * Off-net addresses get the same chat and voice-call actions as free ones, but no video call.
     */
    private List<DetailAction> getOffnetActions() {
        List<DetailAction> list = new ArrayList<>();

        DetailAction action = new DetailAction();
        action.iconResId = R.drawable.contact_info_free_chat;
        action.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = MessagesFragmentActivity.newInstance(getContext(), uri, contact);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        };
        list.add(action);

        action = new DetailAction();
        action.iconResId = R.drawable.contact_info_free_call;
        action.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.makeOutgoingCall(getContext(), uri, contact, false);
                getActivity().finish();
            }
        };
        list.add(action);

        return list;
    }

    private void openBuddyPhotoFullscreen(Contact contact) {
        // Tapping the photo does nothing when there is no contact or no photo URI.
        if (contact != null && contact.getPhotoUri() != null) {
            Intent intent = ImageViewer.newInstance(getContext(), Uri.parse(contact.getPhotoUri()));
            startActivity(intent);
        }
    }
}
