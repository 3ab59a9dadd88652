/*
 * Renders a file-attachment event as a gallery item showing the file name, a formatted size, and
 * an icon and label taken from the MIME type, and opens the file in an external viewer on tap.
 * newView stores the child views in the ViewHolder, and bindView fills them from the holder's
 * FileEventData after the base binding. There is no progress bar and no automatic opening during
 * bind. Tapping a file not yet on disk queues a full download and shows a not-ready toast, and the
 * user must tap again once the file exists.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.MimeTypeResolver;

public class FileGalleryEventEntry extends EventEntry {

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache entryCache) {
		return new ViewHolder(entryCache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent,
			Cursor cursor, IEntryTypeProvider.ViewMode mode, IEntryCache entryCache) {
		View view = inflateWrappedView(inflater, parent, cursor,
				R.layout.file_gallery_attachment_item, mode, entryCache);
		// Relies on the tag being this class's ViewHolder; date is inherited from the base holder.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.fileName = (TextView) view.findViewById(R.id.file_name);
		viewHolder.type = (TextView) view.findViewById(R.id.type);
		viewHolder.image = (ImageView) view.findViewById(R.id.image);
		viewHolder.size = (TextView) view.findViewById(R.id.size);
		viewHolder.date = (TextView) view.findViewById(R.id.date);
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
		// Sizes of zero or below, and formatting that throws NumberFormatException, leave the size
		// label empty.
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
		String mimeType = fileEventData.getData("data6");
		setImageAndType(viewHolder.image, viewHolder.type, mimeType);
	}
	
	/**
	 * Looks up only the subtype: "image/png" looks up "png". A resolver miss shows the generic
	 * icon with the subtype in upper case. Empty types, and any type that does not split into
	 * exactly two parts, show the unknown-type string.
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
	 * A file already on disk opens through ACTION_VIEW with the data6 MIME type. A missing file
	 * with no pending transaction is flagged for full download, queued, and reported as not ready.
	 * A missing file that is already transferring is only reported as not ready.
	 */
	private void openFileInExternalViewer(final Context context, ViewHolder viewHolder) {
		FileEventData data = (FileEventData) viewHolder.data;
		Uri fileUri = data.resolveUri();
		String type = data.getData("data6");
		// The URI string is used as a plain path. If no app accepts the intent, the
		// ActivityNotFoundException is logged and shown to the user as a toast.
		try {
			File file = new File(fileUri.toString());
			if (file.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), type);
				context.startActivity(intent);
			} else if(!data.isPendingTransaction()){
				data.setDownloadFullContent(true);
				data.saveForProcessing(context);
				Toast.makeText(context, R.string.file_not_ready, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, R.string.file_not_ready, Toast.LENGTH_LONG).show();
			}
		} catch (ActivityNotFoundException e) {
			Log.e("File cannot be handled by system path:" + fileUri.toString(), e);
			Toast.makeText(context, R.string.share_document_cannot_open, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Holds the gallery item's views on top of the base holder; unlike the list-row holder, it has
	 * no progress bar field.
	 */
	public static class ViewHolder extends EventEntry.ViewHolder {
		public TextView fileName;
		public ImageView image;
		public TextView size;
		public TextView type;

		public ViewHolder(IEntryCache entryCache) {
			super(entryCache);
		}

	}

}
