/*
 * Collects content that another app shares through a send or send-multiple intent, then turns each
 * item into an outgoing event for every chosen receiver. onCreate parses the launch intent into
 * sharedFilesMap (file Uri to MIME type) and plainTextToShare, and processItems later reads both
 * from a background thread. Images, videos and audio are copied into an attachments folder first,
 * with a JPEG thumbnail for images and videos. vCards are read into text, and any other file
 * becomes a file event built from its metadata. processItems starts the worker, opens the tabs
 * screen and finishes the activity without waiting for sending to end.
 */
package unique.packagename.messages.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.ShareForwardActivityAbstract;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.FileUtils;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class ShareMessagesActivity extends ShareForwardActivityAbstract {
    private static final String TAG = "ShareMessagesActivity";
    private static final String SHARE_TYPE_IMAGE = "image/";
    private static final String SHARE_TYPE_AUDIO = "audio/";
    private static final String SHARE_TYPE_VIDEO = "video/";
    private static final String SHARE_TYPE_VCARD = "text/x-vcard";
    private String plainTextToShare;
    /**
     * Keyed by Uri, so a Uri shared twice is kept once. A value may be null when no type could be
     * resolved. HashMap iteration order is unspecified, so files are sent in no fixed order.
     */
    private Map<Uri, String> sharedFilesMap = new HashMap<Uri, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before processItems, which only reads the fields filled here.
        handleShareIntent(getIntent());
    }

    @Override
    public void processItems(final Collection<ItemReceiver> receivers) {
        // Copying files, decoding thumbnails and contact lookups block, so they run off the UI
        // thread. The thread keeps reading sharedFilesMap and plainTextToShare after finish() has
        // been called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventData data;
                for (ItemReceiver receiver : receivers) {
                    for (Map.Entry<Uri, String> entry : sharedFilesMap.entrySet()) {
                        // Switches on the MIME prefix up to and including the first slash. For
                        // "image/png", indexOf gives 5 and substring(0, 6) gives "image/". A type
                        // with no slash gives -1 + 1 = 0, so an empty string, and a null type also
                        // maps to "". Both fall through to the default branch.
                        switch (entry.getValue() == null ? "" : entry.getValue().substring(0, entry.getValue().indexOf("/") + 1)) {
                            case SHARE_TYPE_IMAGE:
                                data = shareImage(entry.getKey(), receiver.getUri());
                                break;
                            case SHARE_TYPE_VIDEO:
                                data = shareVideo(entry.getKey(), receiver.getUri());
                                break;
                            case SHARE_TYPE_AUDIO:
                                data = shareAudio(entry.getKey(), receiver.getUri());
                                break;
                            default:
                                // "text/x-vcard" has the prefix "text/", which no case matches, so
                                // the vCard check needs the full type here. A null type goes to
                                // shareDocument with a null MIME type.
                                if (SHARE_TYPE_VCARD.equals(entry.getValue())) {
                                    data = shareContact(entry.getKey(), receiver.getUri());
                                } else {
                                    data = shareDocument(entry.getKey(), entry.getValue(), receiver.getUri());
                                }
                                break;
                        }
                        // Each share method returns null on failure, and sendData skips null, so a
                        // failed item is dropped without stopping the other items or receivers.
                        sendData(data, receiver.getType());
                    }
                    if (!TextUtils.isEmpty(plainTextToShare)) {
                        // A single URL match anywhere in the text sends the whole text as one link
                        // event instead of a text message.
                        if (hasLinkInside(plainTextToShare)) {
                            data = shareLink(plainTextToShare, receiver.getUri());
                        } else {
                            // shareText returns null for receiver types other than 3 and 4, so the
                            // text is not sent to those receivers.
                            data = shareText(plainTextToShare, receiver.getUri(), receiver.getType());
                        }
                        sendData(data, receiver.getType());
                    }
                }
            }
        }).start();

        // Runs right after the thread starts, without waiting for any item to be saved.
        Intent launchIntent = new Intent(ShareMessagesActivity.this, TabsFragmentActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launchIntent);
        finish();
    }

    protected void handleShareIntent(Intent intent) {
        // A send intent that carries a stream is treated only as a file, so any text extra
        // alongside it is ignored. Actions other than the two send actions leave both fields
        // empty, and nothing is sent.
        if (intent.getAction().equals(Intent.ACTION_SEND)) {
            if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
                handleShareSingleFile(intent);
            } else {
                handleSharePlainText(intent);
            }
        } else if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            handleShareMultipleFiles(intent);
        }
    }

    private void handleShareSingleFile(Intent data) {
        String type = data.getType();
        sharedFilesMap.put(data.getParcelableExtra(Intent.EXTRA_STREAM), type);
    }

    private void handleSharePlainText(Intent data) {
        plainTextToShare = data.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void handleShareMultipleFiles(Intent data) {
        ArrayList<Uri> multimediaUris = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String type = data.getType();
        boolean isGenericType = type.startsWith("*/");

        for (Uri multimediaUri : multimediaUris) {
            if (isGenericType) {
                type = resolveTypeForUri(multimediaUri);
            }
            sharedFilesMap.put(multimediaUri, type);
        }
    }

    /**
     * Asks the content resolver first. If it knows no type, the type is guessed from the URL's
     * file extension, and the result stays null if neither source knows it.
     */
    @Nullable
    private String resolveTypeForUri(Uri uri) {
        String contentType = getContext().getContentResolver().getType(uri);
        if (contentType == null) {
            String url = uri.toString();
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (fileExtension != null) {
                contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            }
        }
        return contentType;
    }

    private EventData shareText(String data, SipFormattedUri sipFormattedUri, int messageType) {
        EventData mimicData = null;
        // Type 3 builds a message event with the contact looked up by SIP URI, type 4 builds a
        // group chat event, and any other type returns null.
        if (messageType == 3) {
            mimicData = MessageEventData.newOutgoingMessage(sipFormattedUri, data, ContactsDAOProvider.getProvider().fetchBySipUri(sipFormattedUri));
        } else if (messageType == 4) {
            mimicData = GroupChatEventData.newOutgoingMessage(sipFormattedUri, data);
        }
        return mimicData;
    }

    private EventData shareLink(String data, SipFormattedUri sipFormattedUri) {
        return LinkEventData.newOutgoingLink(sipFormattedUri, data);
    }

    private EventData shareAudio(Uri data, SipFormattedUri sipFormattedUri) {
        AudioAttachmentEventData newData = null;
        // The copy is always named with a generated attachment id and the ".wav" extension,
        // whatever the source format.
        File copiedFile = new File(new File(StorageUtils.getFolder("attachments/"), EventData.generateLocalAttId() +
                ".wav").getPath());
        try {
            StorageUtils.copyFromUriToFile(getContext(), data, copiedFile);
            newData = AudioAttachmentEventData.newOutgoingAttachment(sipFormattedUri, copiedFile.getPath());
        } catch (IOException ex) {
            // When the copy fails, null is returned and nothing is sent for this item.
            Log.e(TAG, "", ex);
        }
        return newData;
    }

    private EventData shareVideo(Uri data, SipFormattedUri sipFormattedUri) {
        VideoAttachmentEventData newData = null;
        File copiedFile = new File(new File(StorageUtils.getFolder("attachments/"), EventData.generateLocalAttId() +
                ".mp4").getPath());
        try {
            StorageUtils.copyFromUriToFile(getContext(), data, copiedFile);
            // The thumbnail is decoded from the copied video. The event is built only when the
            // copy exists and a thumbnail was produced; otherwise null is returned.
            Bitmap thumbnail = AppImageLoader.getInstance().loadPhotoSync(copiedFile.getPath(), null);
            if (copiedFile.exists() && thumbnail != null) {
                // The thumbnail goes in the same folder; for example "123.mp4" becomes
                // "thumb_123.jpg". replace() swaps every "mp4" in the name, not only the
                // extension.
                String thumbnailFileName = "thumb_" + copiedFile.getName().replace("mp4", "jpg");
                File outputFile = new File(copiedFile.getParent(), thumbnailFileName);
                FileOutputStream stream = new FileOutputStream(outputFile);
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                stream.close();
                newData = VideoAttachmentEventData.newOutgoingAttachment(sipFormattedUri, copiedFile.getPath());
            }
        } catch (IOException ex) {
            Log.e(TAG, "", ex);
        }
        return newData;
    }

    private EventData shareImage(Uri data, SipFormattedUri sipFormattedUri) {
        ImageAttachmentEventData newData = null;
        File copiedFile = new File(new File(StorageUtils.getFolder("attachments/"), EventData.generateLocalAttId() +
                ".jpg").getPath());
        // thumbnail sits next to the image, its file name prefixed with "thumb_"
        StringBuilder sb = new StringBuilder(copiedFile.getPath());
        // Replaces the last slash with "/thumb_", so ".../attachments/123.jpg" becomes
        // ".../attachments/thumb_123.jpg".
        sb.replace(copiedFile.getPath().lastIndexOf("/"), copiedFile.getPath().lastIndexOf("/") + 1, "/thumb_");
        File thumbFile = new File(sb.toString());
        try {
            StorageUtils.copyFromUriToFile(getContext(), data, copiedFile);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Caps the decoded thumbnail at 70% of the screen in each dimension. On a 1080x1920
            // display that is 756x1344.
            ImageSize scaledSize = new ImageSize((int) (size.x * 0.7f), (int) (size.y * 0.7f));
            Bitmap allowedSizeThumb = AppImageLoader.getInstance().loadPhotoSync(copiedFile.getPath(), scaledSize, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT_THUMB);
            // If no thumbnail can be decoded, the method returns null and the image is not sent.
            if (allowedSizeThumb == null) {
                return newData;
            }
            FileOutputStream thumbOutputStream = new FileOutputStream(thumbFile);
            allowedSizeThumb.compress(Bitmap.CompressFormat.JPEG, 50, thumbOutputStream);
            thumbOutputStream.flush();
            thumbOutputStream.close();
            newData = ImageAttachmentEventData.newOutgoingAttachment(sipFormattedUri, FileUtils.fixImagePath(copiedFile.getPath()));
        } catch (IOException ex) {
            Log.e(TAG, "", ex);
        }
        return newData;
    }

    private EventData shareContact(Uri data, SipFormattedUri sipFormattedUri) {
        ContactVCardEventData mimicData = null;
        InputStream is = null;
        StringBuilder readVCard = new StringBuilder();
        BufferedReader reader = null;
        try {
            is = getContentResolver().openInputStream(data);
            // openInputStream can return null, and then no vCard event is built.
            if (is == null) {
                return mimicData;
            }
            reader = new BufferedReader(new InputStreamReader(is));
            // readLine drops line terminators, so each line is joined with a CRLF break.
            String line;
            while ((line = reader.readLine()) != null) {
                readVCard.append(line).append("\r\n");
            }
            mimicData = ContactVCardEventData.newOutgoingVCard(sipFormattedUri, readVCard.toString());
        } catch (IOException | NullPointerException ex) {
            Log.e(TAG, "", ex);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ShareMessagesActivity.this, R.string.share_vcard_failed, Toast.LENGTH_LONG).show();
                }
            });
        } finally {
            // Closing the reader also closes the wrapped input stream.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    Log.e(TAG, "", ex);
                }
            }
        }
        return mimicData;
    }

    private EventData shareDocument(Uri data, String mimeType, SipFormattedUri sipFormattedUri) {
        EventData newData = null;
        // A null result means the file's metadata could not be read. The user then gets a toast
        // and null is returned.
        StorageUtils.FileMetadata file = StorageUtils.dumpImageMetaData(getContext(), data, mimeType);
        if (file != null) {
            newData = FileEventData.newOutgoingFile(sipFormattedUri, file);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ShareMessagesActivity.this, R.string.share_document_failed, Toast.LENGTH_LONG).show();
                }
            });
        }
        return newData;
    }

    /**
     * Type 3 events addressed to a contact that reports blocking the user get state -2 before
     * saving. The receiver's type is then set on every event, whichever factory built it.
     */
    private void sendData(EventData data, int messageType) {
        if (data != null) {
            if (messageType == 3) {
                if (checkIsBlocked(data.getRemoteSipUri())) {
                    data.setState(-2);
                }
            }

            data.setType(messageType);
            data.saveForProcessing(getContext());
        }
    }

    private boolean hasLinkInside(String text) {
        Matcher matcher = MessageHtmlFormater.WEB_URL_PATTERN.matcher(text);
        return matcher.find();
    }

    protected boolean checkIsBlocked(SipFormattedUri receiverUri) {
        Contact contact = ContactsDAOProvider.getProvider().fetchBySipUri(receiverUri);
        // Returns false when no contact matches the URI or the contact has no first buddy phone.
        if (contact != null && contact.getFirstBuddyPhone() != null) {
            return contact.getFirstBuddyPhone().isContactBlockedYou();
        }
        return false;
    }
}
