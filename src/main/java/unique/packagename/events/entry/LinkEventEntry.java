/*
 * Renders a chat row for a link preview. newView stores the headline, description, host, icon and
 * body views in the holder, and creates the emoticon image getter used when the message body is
 * parsed. bindView fills these views from LinkEventData and queues the event for processing while
 * it still has no headline. Clicking the row opens the URL in a browser.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.util.imageloader.AppImageLoader;

public class LinkEventEntry extends EventEntry {

    /**
     * Replaced on every newView call; bindView then uses whichever getter was created last for any
     * row it binds.
     */
    private EmotIconsImageGetter mEmotIconsImageGetter;

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent,
                        Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache entryCache) {
        View retView = inflateWrappedView(inflater, parent, cursor, R.layout.link_attachment_item, viewMode, entryCache);
        ViewHolder holder = (ViewHolder) retView.getTag();
        holder.headline = (TextView) retView
                .findViewById(R.id.headline);
        holder.description = (TextView) retView
                .findViewById(R.id.description);
        holder.uri = (TextView) retView.findViewById(R.id.url);
        holder.image = (ImageView) retView.findViewById(R.id.image);
        holder.body = (TextView) retView.findViewById(R.id.message_body);
        holder.tinyComponent = (FrameLayout) retView.findViewById(R.id.tiny_component);
        mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());
        return retView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor,
                         EventsSearchQuery searchQuery, IEntryCache entryCache) {
        super.bindView(view, context, cursor, searchQuery, entryCache);
        ViewHolder holder = (ViewHolder) view.getTag();
        LinkEventData led = (LinkEventData) holder.data;
        if (TextUtils.isEmpty(led.getUrl())) {
            holder.uri.setText("");
        } else
            holder.uri.setText(Uri.parse(led.getUrl()).getHost());
        // The icon view is hidden when there is no icon link, and made visible again before
        // loading when there is one, since recycled rows may carry either state.
        if (TextUtils.isEmpty(led.getIconLink()))
            holder.image.setVisibility(View.GONE);
        else {
            holder.image.setVisibility(View.VISIBLE);
            AppImageLoader.getInstance().displayImage(led.getIconLink(), holder.image);
        }
        // Without a headline, the raw URL stands in as the title.
        if (TextUtils.isEmpty(led.getHeadLine())) {
            holder.headline.setText(led.getUrl());
        } else
            holder.headline.setText(led.getHeadLine());
        holder.description.setText(led.getDescription());
        setFormattedAndDecoratedText(holder, searchQuery);
        // A missing headline triggers saveForProcessing, but only when the event is neither
        // pending nor in error, so rebinding does not queue it twice.
        if (TextUtils.isEmpty(led.getHeadLine()) && !led.isPendingTransaction() && !led.isError()) {
            led.saveForProcessing(context);
        }
    }

    private void setFormattedAndDecoratedText(ViewHolder holder, EventsSearchQuery searchQuery) {
        // The emoticon getter resolves image tags in the formatted body; no tag handler is passed.
        Spanned formattedText = Html.fromHtml(MessageHtmlFormater.formatAsHtml(((LinkEventData) holder.data).getMessageBody()),mEmotIconsImageGetter, null);

        highlightText(holder.body, StringDecorator.
                getDecoratedString(formattedText), searchQuery);
    }

    @Override
    public void onItemClick(View view, Activity activity, Object extraData) {
        ViewHolder holder = (ViewHolder) view.getTag();
        LinkEventData led = (LinkEventData) holder.data;
        String url = led.getUrl();
        // Clicking a row without a URL does nothing.
        if (TextUtils.isEmpty(url)) return;
        if (!url.startsWith("http"))
            url = "http://" + url;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        activity.startActivity(browserIntent);
    }

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache entryCache) {
        return new ViewHolder(entryCache);
    }

    /**
     * Holds the child views found in newView so bindView does not search the view tree on every
     * bind.
     */
    public static class ViewHolder extends EventEntry.ViewHolder {

        private TextView headline;
        private TextView description;
        private TextView uri;
        private ImageView image;
        private TextView body;

        public ViewHolder(IEntryCache entryCache) {
            super(entryCache);
        }
    }
}
