/*
 * Building the model from a content or file Uri sets the type from the MIME type and makes sure
 * the file lies in the attachments folder. It then derives the thumbnail Uri from the file name;
 * it does not create the thumbnail file itself. The model travels between components as a
 * Parcelable, and its write and read orders must match field for field.
 */
package unique.packagename.features.attachment;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.IOException;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.util.StorageUtils;

/**
 * One picked photo or video (type 2 or 3) waiting to be sent, with its caption. The file is kept
 * in the attachments folder, copied there unless it already lies there, and its thumbnail goes
 * beside it as thumb_NAME.jpg, the paths the attachment events rebuild from the file name.
 */
public class MultiAttachmentModel implements Parcelable {

    private final Uri mFullPath;
    private final Uri mThumbPath;
    private final int mType;
    /**
     * The only mutable field; the caption travels with the model through the parcel.
     */
    private String mCaption;

    /**
     * Throws IOException when the item cannot be copied; no partial copy is left.
     */
    public MultiAttachmentModel(Context context, Uri uri) throws IOException {
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType == null) {
            // Falls back to the MIME type mapped from the extension in the Uri's text.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }
        // Anything not reported as video, including an unknown type, is treated as an image (type
        // 2).
        mType = mimeType != null && mimeType.startsWith("video/") ? 3 : 2;
        String extension = mType == 3 ? VideoAttachmentEventData.EXTENSION : ImageAttachmentEventData.EXTENSION;
        String folder = StorageUtils.getFolder("attachments/");

        File file = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
        // The file is used in place only for a file Uri whose parent directory, with a separator
        // appended, equals the attachments folder path and whose name ends with the expected
        // extension. Any other Uri is copied.
        if (file == null || !(file.getParent() + File.separator).equals(folder) || !file.getName().endsWith(extension)) {
            // Items picked together can share the millisecond the name is made of.
            String localId = EventData.generateLocalAttId();
            file = new File(folder, localId + extension);
            // Appends _1, _2 and so on to the generated id until the name is free, so two items
            // never overwrite each other.
            for (int i = 1; file.exists(); i++) {
                file = new File(folder, localId + "_" + i + extension);
            }
            try {
                StorageUtils.copyFromUriToFile(context, uri, file);
            } catch (IOException e) {
                Log.e("MultiAttachmentModel cannot copy " + uri, e);
                file.delete();
                throw e;
            }
        }
        String name = file.getName();
        mFullPath = Uri.fromFile(file);
        mThumbPath = Uri.fromFile(new File(folder, ImageAttachmentEventData.THUMB_PREFIX
                + name.substring(0, name.lastIndexOf('.')) + ImageAttachmentEventData.EXTENSION));
    }

    private MultiAttachmentModel(Parcel in) {
        mFullPath = in.readParcelable(Uri.class.getClassLoader());
        mThumbPath = in.readParcelable(Uri.class.getClassLoader());
        mType = in.readInt();
        mCaption = in.readString();
    }

    public Uri getFullPath() {
        return mFullPath;
    }

    public Uri getThumbPath() {
        return mThumbPath;
    }

    public int getType() {
        return mType;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mFullPath, flags);
        dest.writeParcelable(mThumbPath, flags);
        dest.writeInt(mType);
        dest.writeString(mCaption);
    }

    /**
     * Lets Android rebuild models from a Parcel, for example when a list of them is put in an
     * Intent or a Bundle.
     */
    public static final Creator<MultiAttachmentModel> CREATOR = new Creator<MultiAttachmentModel>() {
        @Override
        public MultiAttachmentModel createFromParcel(Parcel source) {
            return new MultiAttachmentModel(source);
        }

        @Override
        public MultiAttachmentModel[] newArray(int size) {
            return new MultiAttachmentModel[size];
        }
    };
}
