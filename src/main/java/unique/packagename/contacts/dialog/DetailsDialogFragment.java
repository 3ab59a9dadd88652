/*
 * Inflates a shared badge layout and keeps its name, video and photo views in protected fields for
 * subclasses to fill. It also builds the action row from getActions. Subclasses call
 * super.onCreateView first and then set the views; the image loader is taken in onCreate, so it is
 * ready by then.
 */
package unique.packagename.contacts.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import unique.packagename.R;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Badge shown in a dialog-like activity: a photo or a profile video section, the name, and one
 * icon for each action the subclass gives.
 */
public abstract class DetailsDialogFragment extends Fragment {

    protected TextView mName;
    protected View mVideoSection;
    protected ImageView mVideo;
    protected ImageView mVideoIndicator;
    protected ImageView mPhoto;
    protected boolean mDownloadInProgress;
    protected Animation animationVideoIndicator;
    protected AppImageLoader mAppImageLoader;

    /**
     * One icon of the action row.
     */
    protected static class DetailAction {
        public int iconResId;
        public View.OnClickListener onClickListener;
    }

    /**
     * Called once per onCreateView, so a subclass must already hold the state its listeners need,
     * for example from its own onCreate.
     */
    protected abstract List<DetailAction> getActions();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppImageLoader = AppImageLoader.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.details_dialog_fragment, container, false);
        mName = (TextView) view.findViewById(R.id.name);
        mVideoSection = view.findViewById(R.id.video_section);
        mVideo = (ImageView) view.findViewById(R.id.video);
        mVideoIndicator = (ImageView) view.findViewById(R.id.video_indicator);
        mPhoto = (ImageView) view.findViewById(R.id.photo);

        LinearLayout actionsRow = (LinearLayout) view.findViewById(R.id.actions_row);
        // Each action gets an icon with zero width and weight 1, so the icons share the row
        // equally: with two actions each takes half the width. An empty list leaves the row empty.
        for (DetailAction action : getActions()) {
            ImageView icon = new ImageView(inflater.getContext());
            icon.setImageResource(action.iconResId);
            icon.setOnClickListener(action.onClickListener);
            actionsRow.addView(icon, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        return view;
    }
}
