/*
 * Opens as a title-less window and places a GroupChatBadgeFragment in its frame, passing on the
 * group chat id it was started with. The fragment loads the group in onCreate and fills the
 * inherited badge views in onCreateView. It offers two actions, opening the chat and opening its
 * info screen, and both close the badge window afterwards.
 */
package unique.packagename.contacts.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.features.views.VideoViewer;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Badge of a group chat in a window without a title bar: its photo or video, its subject, and
 * chat and info actions.
 */
public class GroupChatBadgeFragmentActivity extends AppCompatActivity {
    /**
     * Key of the group chat id, used both in the activity intent and in the fragment arguments.
     */
    private static final String EXTRA_GC_ID = "EXTRA_GC_ID";

    public static Intent newInstance(Context context, String gcId) {
        return new Intent(context, GroupChatBadgeFragmentActivity.class).putExtra(EXTRA_GC_ID, gcId);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.details_dialog_activity);
        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second badge in the frame.
        if (savedInstanceState == null) {
            GroupChatBadgeFragment fragment = new GroupChatBadgeFragment();
            Bundle args = new Bundle();
            args.putString(EXTRA_GC_ID, getIntent().getStringExtra(EXTRA_GC_ID));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.frame, fragment).commit();
        }
    }

    public static class GroupChatBadgeFragment extends DetailsDialogFragment {
        private String mGcId;
        private GroupChatThreadData mGroup;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The id comes from the arguments, so it survives recreation; the group is looked up
            // once here and may be null.
            mGcId = getArguments().getString(EXTRA_GC_ID);
            mGroup = GroupEntityImpl.getInstance().fetchGroup(getContext(), mGcId);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // With no group found, the badge shows the raw id as its name and sets no photo or
            // video.
            if (mGroup == null) {
                mName.setText(mGcId);
                return view;
            }
            mName.setText(mGroup.getSubject());
            // A group with a profile video shows the video section with a play indicator over the
            // thumbnail and hides the photo; tapping the thumbnail plays the video file.
            if (mGroup.hasVideo()) {
                mVideoSection.setVisibility(View.VISIBLE);
                mPhoto.setVisibility(View.GONE);
                mVideoIndicator.setImageResource(R.drawable.play_arrow_white);
                mAppImageLoader.displayImage("file://" + mGroup.getVideoThumbUri(), mVideo, AppImageLoader.OPTIONS_VIDEO_PROFILE_THUMBNAIL);
                mVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(VideoViewer.newInstance(getContext(), Uri.fromFile(new File(mGroup.getVideoUri()))));
                    }
                });
            } else {
                // Passes null when no photo exists, along with the subject, to the loader's
                // displayPhoto.
                mAppImageLoader.displayPhoto(mGroup.isPhotoExist() ? "file://" + mGroup.getPhotoPath() : null, mPhoto,
                        mGroup.getSubject(), true);
            }
            return view;
        }

        @Override
        protected List<DetailAction> getActions() {
            List<DetailAction> list = new ArrayList<>();
            DetailAction action = new DetailAction();
            action.iconResId = R.drawable.contact_info_free_chat;
            action.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(GroupChatActivity.newInstance(getContext(), mGcId));
                    // Closes the badge window once the chat has been opened.
                    getActivity().finish();
                }
            };
            list.add(action);

            action = new DetailAction();
            action.iconResId = R.drawable.ic_info;
            action.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(GroupChatInfoActivity.newInstance(getContext(), mGcId));
                    getActivity().finish();
                }
            };
            list.add(action);
            return list;
        }
    }
}
