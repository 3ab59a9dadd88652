/*
 * Renders a chat row for an image attachment. newView inflates the wrapped row layout, stores its
 * child views in a ViewHolder, colors the image corners by message direction and makes the image a
 * square three quarters of the screen width. bindView runs after the superclass has filled
 * holder.data. It loads the thumbnail asynchronously while a spinner shows, or queues the event
 * for processing when the thumbnail file is missing. It then reads this event's transfer progress
 * from the ProgressEntryCache and shows the caption. bindView casts its cache to
 * ProgressEntryCache, so it must receive the cache built by initCache.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import unique.packagename.R;
import unique.packagename.attachement.Progress;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.RoundedImageView;

public class ImageAttachmentEventEntry extends EventEntry {
    /**
     * Fraction of the display width used for both sides of the square image; a 1080-pixel-wide
     * display gives 810 by 810.
     */
    private static final float VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN = 0.75f;

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
                        IEntryTypeProvider.ViewMode viewMode, IEntryCache entryCache) {
        // The cast on the next line relies on the tag being the holder produced by
        // getViewHolderInstance, so child views found here are stored on that same object for
        // bindView.
        View retView = inflateWrappedView(inflater, parent, cursor, R.layout.image_attachement_item, viewMode, entryCache);
        ViewHolder holder = (ViewHolder) retView.getTag();
        holder.image = (RoundedImageView) retView.findViewById(R.id.body_image);
        holder.tinyComponent = (FrameLayout) retView.findViewById(R.id.tiny_component);
        holder.caption = (TextView) retView.findViewById(R.id.caption);
        // column 12 flags incoming events
        if (cursor.getInt(12) == 1) {
            // Only the corner color differs between incoming and outgoing rows; the radius is 30
            // in both.
            holder.image.setRoundedCorners(R.color.messages_incoming_row_bg, 30);
        } else {
            holder.image.setRoundedCorners(R.color.messages_outgoing_row_bg, 30);
        }
        // The size is set once at inflation, so a recycled row keeps the size computed when it was
        // first created.
        setScreenProportionalSquareImageView(parent, holder.image);
        holder.loading = (ProgressBar) retView.findViewById(R.id.loading);
        holder.progressUploadDownload = (DonutProgress) retView.findViewById(R.id.progress_uploader_downloader);
        return retView;
    }

    private void setScreenProportionalSquareImageView(ViewGroup parent, RoundedImageView image) {
        WindowManager wm = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        ViewGroup.LayoutParams params = image.getLayoutParams();
        // The int cast truncates: a 1081-pixel width times 0.75 is 810.75, which becomes 810.
        params.width = (int) (display.getWidth() * VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN);
        params.height = params.width;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor,
                         EventsSearchQuery searchQuery, IEntryCache entryCache) {
        super.bindView(view, context, cursor, searchQuery, entryCache);
        ViewHolder holder = (ViewHolder) view.getTag();

        // The image is set before progress because setImage only reads holder.data, which
        // super.bindView has just filled for this row.
        setImage(holder, context);

        ProgressEntryCache progressForAdapter = (ProgressEntryCache) entryCache;

        // A null result means no transfer is tracked for this event id, which setProgress treats
        // as "hide the ring".
        Progress progress = progressForAdapter.getProgress(holder.data.getId());

        setProgress(holder, progress, progressForAdapter);


        // The layout may lack a caption view, in which case findViewById left this field null and
        // the caption is skipped.
        if (holder.caption != null)
            setCaption(holder);
    }

    private void setImage(final ViewHolder holder, Context context) {
        ImageAttachmentEventData ied = (ImageAttachmentEventData) holder.data;
        String thumbPath = ied.resolveThumpPath();
        // The old drawable is cleared first so a recycled row never shows the previous event's
        // picture while loading, or when there is no thumbnail.
        holder.image.setImageDrawable(null);
        if (!TextUtils.isEmpty(thumbPath)) {
            File tmpFile = new File(thumbPath);
            if (tmpFile.exists()) {
                // The listener shows the spinner when loading starts and hides it on every
                // terminal outcome: failure, completion or cancellation.
                holder.imageLoader.displayImage(thumbPath, holder.image, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        holder.loading.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        holder.loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        holder.loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        holder.loading.setVisibility(View.GONE);
                    }
                });
            } else if (!ied.isPendingTransaction() && !ied.isError()) {
                // The thumbnail file is absent. The event is queued only when it is neither
                // already pending nor in error, so repeated binds of the same row do not queue it
                // again.
                ied.saveForProcessing(context);
            }
        }
    }

    public static class ViewHolder extends EventEntry.ViewHolder {
        RoundedImageView image;
        LinearLayout statusContainer;
        ProgressBar loading;

        TextView caption;

        DonutProgress progressUploadDownload;

        public ViewHolder(IEntryCache entryCache) {
            super(entryCache);
        }
    }

    @Override
    public void onItemClick(View view, Activity activity, Object extraData) {
        // The clicked row's tag is the holder filled in newView and bindView, so holder.data is
        // the event currently shown.
        ViewHolder holder = (ViewHolder) view.getTag();

        ImageAttachmentEventData iaed = (ImageAttachmentEventData) holder.data;

        Intent viewerIntent = new Intent(activity, AttachmentViewerActivity.class);
        AttachmentViewerActivity.addExtraDataToIntent(viewerIntent, iaed);
        activity.startActivity(viewerIntent);
    }

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache entryCache) {
        return new ViewHolder(entryCache);
    }

    @Override
    public IEntryCache initCache() {
        // Each adapter gets its own progress cache, which bindView casts back to
        // ProgressEntryCache.
        return new ProgressEntryCache();
    }

    /**
     * UPDATE shows the current percent. SUCCESSFUL shows the final percent, deletes the stored
     * progress, marks the id as animating and starts the closing animation. Null and every other
     * state hide the ring.
     */
    private void setProgress(final ViewHolder holder, Progress progress, final ProgressEntryCache progressEntryCache) {
        if (progress == null) {
            // After a SUCCESSFUL bind the progress is deleted, so the next bind of this id arrives
            // here with null; while the animating flag is still set, the running animation is not
            // cancelled.
            if (!progressEntryCache.hasAnimateProgressBar(holder.data.getId()))
                holder.progressUploadDownload.clearAnimation();
            holder.progressUploadDownload.setVisibility(View.GONE);
        } else if (progress.getState() == Progress.State.UPDATE) {
            holder.progressUploadDownload.setProgress(progress.getPercentProgress());
            holder.progressUploadDownload.setVisibility(View.VISIBLE);
        } else if (progress.getState() == Progress.State.SUCCESSFUL) {
            holder.progressUploadDownload.setProgress(progress.getPercentProgress());
            holder.progressUploadDownload.setVisibility(View.VISIBLE);
            // Deleting before animating means a later rebind takes the null branch instead of
            // restarting the animation; the flag set next tells that branch to leave the animation
            // alone.
            progressEntryCache.deleteProgress(holder.data.getId());
            progressEntryCache.updateAnimateProgressBar(holder.data.getId(), true);
            animateProgressUploadDownload(holder, progressEntryCache);
        } else {
            // Any state other than UPDATE or SUCCESSFUL stops any running animation and hides the
            // ring.
            holder.progressUploadDownload.clearAnimation();
            holder.progressUploadDownload.setVisibility(View.GONE);
        }
    }

    private void setCaption(ViewHolder holder) {
        String caption = ((ImageAttachmentEventData) holder.data).getCaption();
        if (!TextUtils.isEmpty(caption)) {
            setFormattedAndDecoratedText(holder, caption);
            holder.caption.setVisibility(View.VISIBLE);
            // Making the caption non-focusable keeps it from taking focus away from the list row.
            holder.caption.setFocusable(false);
        } else
            holder.caption.setVisibility(View.GONE);
    }

    private void setFormattedAndDecoratedText(ViewHolder holder, String caption) {
        // The caption is converted to HTML, parsed into a Spanned, decorated, then highlighted
        // against the holder's current search query.
        Spanned formattedText = Html.fromHtml(MessageHtmlFormater.formatAsHtml(caption));
        highlightText(holder.caption, StringDecorator.
                getDecoratedString(formattedText), holder.searchQuery);
    }

    private void animateProgressUploadDownload(final ViewHolder holder, final ProgressEntryCache progressEntryCache) {
        // The id is captured now because the holder can be rebound to another event before the
        // animation ends; the listener must clear the flag for this event, not for whatever the
        // row shows later.
        final long idEventEntry = holder.data.getId();
        Animation progressAnimation = AnimationUtils.loadAnimation(holder.progressUploadDownload.getContext().getApplicationContext(), R.anim.progress);
        progressAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the flag lets a later null-progress bind of this id cancel animations
                // again.
                progressEntryCache.updateAnimateProgressBar(idEventEntry, false);
            }
        });
        holder.progressUploadDownload.startAnimation(progressAnimation);
    }
}
