/*
 * Renders a file-attachment event as a list row showing the file name, a short human-readable
 * size, a type icon and label taken from the MIME type, and a download progress bar, and opens the
 * file in an external viewer when tapped. newView looks up the child views once and stores them in
 * the ViewHolder, and bindView fills them from the holder's FileEventData after the base binding.
 * Tapping a file not yet on disk sets the download-full-content flag and queues the event. A later
 * bind that finds the file present, with no pending transaction and the flag still set, clears the
 * flag, saves, and launches the viewer, so the tap path and the bind path must keep that flag in
 * step.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.MimeTypeResolver;

public class FileEventEntry extends EventEntry {

	/**
	 * Supplies the file-specific holder so that the casts of view.getTag() in this class succeed.
	 */
	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache entryCache) {
		return new ViewHolder(entryCache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent,
			Cursor cursor, IEntryTypeProvider.ViewMode mode, IEntryCache entryCache) {
		View view = inflateWrappedView(inflater, parent, cursor,
				R.layout.messages_file_attachment, mode, entryCache);
		// The cast relies on the tag being this class's ViewHolder; date and tinyComponent are
		// fields inherited from the base holder.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.fileName = (TextView) view.findViewById(R.id.file_name);
		viewHolder.type = (TextView) view.findViewById(R.id.type);
		viewHolder.image = (ImageView) view.findViewById(R.id.image);
		viewHolder.size = (TextView) view.findViewById(R.id.size);
		viewHolder.date = (TextView) view.findViewById(R.id.date);
		viewHolder.progressBar = (ProgressBar) view
				.findViewById(R.id.file_progress_bar);
		viewHolder.tinyComponent = (FrameLayout) view.findViewById(R.id.tiny_component);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor,
			EventsSearchQuery searchQuery, IEntryCache entryCache) {
		super.bindView(view, context, cursor, searchQuery, entryCache);
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		FileEventData fileEventData = (FileEventData) viewHolder.data;
		highlightText(viewHolder.fileName, fileEventData.getData("data5"),
				searchQuery);
		// A size of zero or below shows an empty label, and a NumberFormatException raised while
		// formatting also falls back to an empty label.
		long fileSize = fileEventData.getSize();
		if (fileSize > 0) {
			try {
				viewHolder.size.setText(Formatter.formatShortFileSize(context,
						fileSize));
			} catch (NumberFormatException e) {
				Log.w("Incorrect format number:" + fileSize);
				viewHolder.size.setText("");
			}
		} else {
			viewHolder.size.setText("");
		}
		// data6 holds the MIME type, which drives the icon and label here and is also the intent
		// type when the file is opened.
		String mimeType = fileEventData.getData("data6");
		setImageAndType(viewHolder.image, viewHolder.type, mimeType);
		// Besides toggling the bar, this step may open a file whose tap-requested download has
		// finished.
		setupProgressBar(context, viewHolder, fileEventData);
	}
	
	/**
	 * Uses only the subtype after the slash: "application/pdf" splits into two parts and "pdf" is
	 * looked up in MimeTypeResolver, while an unresolved "application/x-foo" gets the generic icon
	 * and the label "X-FOO". Null or empty types, types without a slash, types with more than one
	 * slash, and "image/" (the trailing empty part is dropped, leaving one part) all get the
	 * generic icon and the unknown-type string.
	 */
	private void setImageAndType(ImageView image, TextView typeView, String type) {
		if (TextUtils.isEmpty(type)) {
			image.setImageResource(R.drawable.ic_doc);
			typeView.setText(R.string.document_type_unknown);
			return;
		}
		String[] parts = type.split("/");
		if (parts.length != 2) {
			image.setImageResource(R.drawable.ic_doc);
			typeView.setText(R.string.document_type_unknown);
			return;
		}
		MimeTypeResolver.Res typeForType = MimeTypeResolver.getResourcesByMimetype(parts[1]);
		if (typeForType != null) {
			image.setImageResource(typeForType.getIconId());
			typeView.setText(typeForType.getStringId());
		} else {
			image.setImageResource(R.drawable.ic_doc);
			typeView.setText(parts[1].toUpperCase());
		}
	}
	
	@Override
	public void onItemClick(View view, Activity activity, Object contextData) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		openFileInExternalViewer(activity, viewHolder);
	}

	/**
	 * Has three outcomes. A file already on disk goes to ACTION_VIEW with its MIME type. A missing
	 * file with no pending transaction is flagged for full download and queued through
	 * saveForProcessing, with no message shown. A missing file that is already transferring only
	 * shows a not-ready toast.
	 */
	private void openFileInExternalViewer(
			final Context context, ViewHolder viewHolder) {
		FileEventData data = (FileEventData) viewHolder.data;
		Uri fileUri = data.resolveUri();
		String type = data.getData("data6");

		try {
			// The string form of the resolved URI is used directly as a filesystem path for the
			// existence check.
			File file = new File(fileUri.toString());
			if (file.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), type);
				context.startActivity(intent);
			} else if(!data.isPendingTransaction()){
				data.setDownloadFullContent(true);
				data.saveForProcessing(context);
			} else {
				Toast.makeText(context, R.string.file_not_ready, Toast.LENGTH_LONG).show();
			}
		} catch (ActivityNotFoundException e) {
			Log.e("File cannot be handled by system path:" + fileUri.toString(), e);
			Toast.makeText(context, R.string.share_document_cannot_open, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The bar is visible only while the file is absent and a transaction is still pending.
	 */
	private void setupProgressBar(final Context context, ViewHolder viewHolder,
			FileEventData fileEventData) {
		Uri fileUri = fileEventData.resolveUri();
		File file = new File(fileUri.toString());
		if (!file.exists() && fileEventData.isPendingTransaction()) {
			viewHolder.progressBar.setVisibility(View.VISIBLE);
		} else {
			viewHolder.progressBar.setVisibility(View.GONE);
		}
		// Completes a download started by a tap. The flag is cleared and saved before the viewer
		// launches, so later binds of the same row do not open the file again.
		if (file.exists() && !fileEventData.isPendingTransaction() && fileEventData.hasDownloadFullContent()) {
			
			fileEventData.setDownloadFullContent(false);
			fileEventData.saveAndFinishProcessing(context);
			
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file),
						fileEventData.getData("data6"));
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e("File cannot be handled by system path:" + fileUri.toString(), e);
				Toast.makeText(context, R.string.share_document_cannot_open, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Adds the file row's views to the base holder; progressBar is package-private and is used
	 * only in this class.
	 */
	public static class ViewHolder extends EventEntry.ViewHolder {
		public TextView fileName;
		public TextView type;
		public ImageView image;
		public TextView size;
		ProgressBar progressBar;
		
		public ViewHolder(IEntryCache entryCache) {
			super(entryCache);
		}
	}

}
