/*
 * Renders a chat row for a video attachment and handles taps on it. newView inflates the wrapped
 * layout, stores its child views in the ViewHolder kept as the view's tag, colors the thumbnail
 * corners by message direction and makes the thumbnail square. bindView then fills in the
 * thumbnail, duration, caption, transfer progress and play icon from holder.data. Transfer
 * progress is read from a ProgressEntryCache keyed by event id, which initCache creates and
 * bindView casts back, so those two methods must stay paired. A tap opens the local video through
 * a built task stack, or falls back to the attachment viewer when the file is missing.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.File;

import unique.packagename.R;
import unique.packagename.attachement.Progress;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.StringDecorator;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.RoundedImageView;

/**
 * Declares no instance fields of its own; per-row views live in ViewHolder and per-list transfer
 * state lives in the ProgressEntryCache.
 */
public class VideoAttachmentEventEntry extends EventEntry {

    /**
     * Fraction of the display width used for both sides of the thumbnail; a 1080 px wide display
     * gives 810 x 810.
     */
    private static final float VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN = 0.75F;

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache cache) {
        // newView and bindView cast the view's tag to this ViewHolder, so this override must
        // return this subclass.
        return new ViewHolder(cache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache cache) {
        View view = inflateWrappedView(inflater, parent, cursor, R.layout.message_video_item, viewMode, cache);
        ViewHolder holder = (ViewHolder) view.getTag();
        // These holder fields are assigned only here, at inflation, and bindView relies on them on
        // every rebind of a recycled view.
        holder.videoPicture = (RoundedImageView) view.findViewById(R.id.video_image);
        holder.videoDuration = (TextView) view.findViewById(R.id.video_duration);
        holder.caption = (TextView) view.findViewById(R.id.caption);

        // column 12 holds the direction; 1 means incoming
        if (cursor.getInt(12) == 1) {
            holder.videoPicture.setRoundedCorners(
                    R.color.messages_incoming_row_bg,
                    30);
        } else {
            holder.videoPicture.setRoundedCorners(
                    R.color.messages_outgoing_row_bg,
                    30);
        }

        // Sizing happens only at inflation, so a recycled view keeps the size set here.
        setScreenProportionalSquareImageView(parent, holder.videoPicture);

        holder.loading = (ProgressBar) view.findViewById(R.id.loading);
        holder.tinyComponent = (FrameLayout) view.findViewById(R.id.tiny_component);
        holder.progressUploadDownload = (DonutProgress) view.findViewById(R.id.progress_uploader_downloader);
        holder.videoPlayer = view.findViewById(R.id.video_play);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache cache) {
        // The steps below read holder.data and holder.searchQuery, which this class never assigns.
        super.bindView(view, context, cursor, searchQuery, cache);

        ViewHolder holder = (ViewHolder) view.getTag();
        setVideoImage(context, holder);
        setVideoDuration(holder);

        // Works only because initCache returns a ProgressEntryCache; any other cache type would
        // throw ClassCastException here.
        ProgressEntryCache progressEntryCache = (ProgressEntryCache) cache;
        // A null result means no transfer is tracked for this id; both setProgress and
        // setVideoPlayer treat that as the idle state.
        Progress progress = progressEntryCache.getProgress(holder.data.getId());
        setProgress(holder, progress, progressEntryCache);
        setVideoPlayer(holder, progress);

        // The caption view can be absent from the layout, in which case findViewById left the
        // field null.
        if (holder.caption != null) {
            setCaption(holder);
        }
    }

    private void setScreenProportionalSquareImageView(ViewGroup parent, RoundedImageView videoPicture) {
        WindowManager wm = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        ViewGroup.LayoutParams params = videoPicture.getLayoutParams();
        // Display width in pixels times 0.75, truncated to int; 720 px gives 540, then reused as
        // the height.
        params.width = (int) (display.getWidth() * VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN);
        params.height = params.width;
    }

    private void setVideoImage(Context context, ViewHolder holder) {
        ImageAttachmentEventData videoAttachmentEventData = ((ImageAttachmentEventData) holder.data);
        String thumbPath = videoAttachmentEventData.resolveThumpPath();
        File thumbFile = new File(thumbPath);
        // Cleared first so a recycled view never keeps the previous row's thumbnail while the new
        // one loads or when none exists yet.
        holder.videoPicture.setImageDrawable(null);
        if (thumbFile.exists()) {
            holder.imageLoader.displayImage(
                    thumbPath,
                    holder.videoPicture,
                    AppImageLoader.OPTIONS_IMAGE_ATTACHMENT, null);
        } else if (!videoAttachmentEventData.isPendingTransaction()
                && !videoAttachmentEventData.isError()) {
            // With no thumbnail on disk, the event is queued only if it is neither pending nor
            // failed; otherwise the picture stays empty.
            videoAttachmentEventData.saveForProcessing(context);
        }
    }

    private void setVideoDuration(ViewHolder holder) {
        String str = getDurationString(((VideoAttachmentEventData) holder.data));
        holder.videoDuration.setText(str);
    }

    private String getDurationString(VideoAttachmentEventData data) {
        int duration = data.getDuration();
        String durationTxt = "";
        // A duration of zero or less leaves the label empty instead of showing a formatted zero.
        if (duration > 0) {
            durationTxt = DateAndTimeFormater.formatDurationMilisec(duration);
        }
        return durationTxt;
    }

    @Override
    public void onItemClick(View view, Activity activity, Object holder) {
        ViewHolder vh = (ViewHolder) view.getTag();
        VideoAttachmentEventData data = (VideoAttachmentEventData) vh.data;
        File filePath = new File(data.resolveOrigPath());

        // A readable local file opens a three-level stack: the chat with its parent stack, then
        // the attachment viewer, then an external ACTION_VIEW player on top. The last added intent
        // is on top, so Back from the player returns to the viewer and then to the chat.
        if (filePath.exists() && filePath.canRead()) {
            // Group chats are opened by number, one-to-one chats by the remote SIP URI.
            Intent recentChat = data.isGroupChatType()
                    ? GroupChatActivity.newInstance(activity, data.getNumber())
                    : MessagesFragmentActivity.newInstance(activity, data.getRemoteSipUri(), null);

            Intent openInGallery = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("file://" + filePath.getPath());
            openInGallery.setDataAndType(uri, "video/mp4");

            Intent goToAttachment = new Intent(activity, AttachmentViewerActivity.class);
            AttachmentViewerActivity.addExtraDataToIntent(goToAttachment, data);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
            stackBuilder.addNextIntentWithParentStack(recentChat);
            stackBuilder.addNextIntent(goToAttachment);
            stackBuilder.addNextIntent(openInGallery);
            stackBuilder.startActivities();
        } else {
            // When the file is missing or unreadable, only the attachment viewer is started, on
            // the current task.
            Intent attachmentViewer = new Intent(activity, AttachmentViewerActivity.class);
            AttachmentViewerActivity.addExtraDataToIntent(attachmentViewer, data);
            activity.startActivity(attachmentViewer);
        }
    }

    @Override
    public IEntryCache initCache() {
        return new ProgressEntryCache();
    }

    /**
     * null progress hides the ring, and clears its animation only when no finish animation is
     * flagged, so a running one is not cut short by a rebind. UPDATE shows the percent. SUCCESSFUL
     * shows the final percent, deletes the progress so the next bind sees null, flags the id and
     * starts the finish animation, whose end clears the flag. Any other state clears the animation
     * and hides the ring.
     */
    private void setProgress(ViewHolder holder, Progress progress, ProgressEntryCache progressEntryCache) {
        if (progress == null) {
            if (!progressEntryCache.hasAnimateProgressBar(holder.data.getId())) {
                holder.progressUploadDownload.clearAnimation();
            }
            holder.progressUploadDownload.setVisibility(View.GONE);
        } else if (progress.getState() == Progress.State.UPDATE) {
            holder.progressUploadDownload.setProgress(progress.getPercentProgress());
            holder.progressUploadDownload.setVisibility(View.VISIBLE);
        } else if (progress.getState() == Progress.State.SUCCESSFUL) {
            holder.progressUploadDownload.setProgress(progress.getPercentProgress());
            holder.progressUploadDownload.setVisibility(View.VISIBLE);
            progressEntryCache.deleteProgress(holder.data.getId());
            progressEntryCache.updateAnimateProgressBar(holder.data.getId(), true);
            animateProgressUploadDownload(holder, progressEntryCache);
        } else {
            holder.progressUploadDownload.clearAnimation();
            holder.progressUploadDownload.setVisibility(View.GONE);
        }
    }

    private void setVideoPlayer(ViewHolder holder, Progress progress) {
        // The play icon is hidden only while a transfer reports UPDATE; idle, finished and other
        // states show it.
        if (progress == null) {
            holder.videoPlayer.setVisibility(View.VISIBLE);
        } else if (progress.getState() == Progress.State.UPDATE) {
            holder.videoPlayer.setVisibility(View.GONE);
        } else {
            holder.videoPlayer.setVisibility(View.VISIBLE);
        }
    }

    private void setCaption(ViewHolder holder) {
        String caption = ((VideoAttachmentEventData) holder.data).getCaption();
        if (!TextUtils.isEmpty(caption)) {
            setFormattedAndDecoratedText(holder, caption);
            holder.caption.setVisibility(View.VISIBLE);
            holder.caption.setFocusable(false);
        } else {
            holder.caption.setVisibility(View.GONE);
        }
    }

    private void setFormattedAndDecoratedText(ViewHolder holder, String text) {
        // The caption is turned into HTML, parsed back into a Spanned, decorated, and finally
        // highlighted against the row's search query.
        Spanned formattedText = Html.fromHtml(MessageHtmlFormater.formatAsHtml(text));
        CharSequence decoratedText = StringDecorator.getDecoratedString(formattedText);
        highlightText(holder.caption, decoratedText, holder.searchQuery);
    }

    private void animateProgressUploadDownload(ViewHolder holder, final ProgressEntryCache progressEntryCache) {
        // The id is captured now so the end callback clears the flag for this event even if the
        // holder is rebound to another row first.
        final long idEventEntry = holder.data.getId();
        final Animation animation = AnimationUtils.loadAnimation(holder.progressUploadDownload.getContext().getApplicationContext(), R.anim.progress);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progressEntryCache.updateAnimateProgressBar(idEventEntry, false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        holder.progressUploadDownload.startAnimation(animation);
    }

    /**
     * Holds the views of one video row; newView fills the fields and the base class carries the
     * shared row state such as data and searchQuery.
     */
    public static class ViewHolder extends EventEntry.ViewHolder {

        LinearLayout statusContainer;
        RoundedImageView videoPicture;
        TextView videoDuration;
        ProgressBar loading;
        TextView caption;
        DonutProgress progressUploadDownload;
        View videoPlayer;

        public ViewHolder(IEntryCache cache) {
            super(cache);
        }
    }
}
