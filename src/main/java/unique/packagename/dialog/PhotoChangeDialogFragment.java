/*
 * Shows a dialog that offers camera, gallery and, optionally, delete, then takes the chosen photo
 * through capture or pick and a square crop before passing the cropped file path to a callback.
 * Each external activity reports back through onActivityResult, keyed by a request code. The image
 * URI is kept in a field that survives recreation, so the crop step can find it. The host activity
 * is the callback when it implements OnPhotoActionChosen. Otherwise a built-in callback
 * recompresses the crop, uploads it through AvatarManager, updates the profile timestamp and the
 * local avatar copy on a worker thread, and removes both temporary files.
 */
package unique.packagename.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.camera.CropImageActivity;
import com.jalvatra.settings.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.operations.MyContactChange;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.VersionManager;
import unique.packagename.util.imageloader.AppImageLoader;

public class PhotoChangeDialogFragment extends DialogFragment {
	private static final String TAG = "PhotoChangeDialogFr";
	/**
	 * Request codes tell the three activity results apart; the camera and file-pick codes both
	 * lead into the crop step, while the crop code ends the flow.
	 */
	private static final int PICK_AVATAR_FROM_CAMERA = 11;
	private static final int CROP_AVATAR_FROM_CAMERA = 12;
    private static final int PICK_AVATAR_FROM_FILE = 13;
	/**
	 * Width and height in pixels requested from the crop activity, giving a 400 by 400 avatar.
	 */
	private static final int  AVATAR_SIZE = 400;

	/**
	 * The image to crop: the camera output file or the picked image. It is written before an
	 * external activity is launched and read when the result arrives, which can be after the
	 * fragment was recreated, so it is saved to and restored from the instance state bundle.
	 */
	private Uri mPhotoImageUri;
    private OnPhotoActionChosen mCallback;

    /**
     * The flag decides whether a third, delete, row is listed; it travels in the arguments bundle
     * so it is still available after recreation.
     */
    public static PhotoChangeDialogFragment newInstance(boolean showDeleteOption) {
        PhotoChangeDialogFragment f = new PhotoChangeDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean("showDelOption", showDeleteOption);
        f.setArguments(arguments);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on first creation, so the URI is restored only on recreation;
        // otherwise it stays null until an option is chosen.
        if(savedInstanceState != null) {
            mPhotoImageUri = savedInstanceState.getParcelable("photoImageUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoImageUri", mPhotoImageUri);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that implements OnPhotoActionChosen receives the results directly; any other host
        // falls back to the built-in callback, which updates the user's own profile avatar.
        try {
            mCallback = (OnPhotoActionChosen)activity;
        } catch(ClassCastException e) {
            mCallback = new UpdateMyProfileAvatarCallback(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayAdapter<String> adapter = null;
        String[] options;
        boolean showDel = getArguments().getBoolean("showDelOption");

        if(showDel) {
            options = new String[] { getString(R.string.profile_camera), getString(R.string.profile_phone), getString(R.string.date_delete) };
        } else {
            options = new String[] { getString(R.string.profile_camera), getString(R.string.profile_phone) };
        }

        adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_dialog_item, options);

        View rootView = inflater.inflate(R.layout.photo_chooser_dialog, container, false);

        ListView list = (ListView) rootView.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows map by position: 0 is camera, 1 is gallery, and anything else is delete,
                // which can only be reached when the third row was added. Camera and gallery leave
                // the dialog open until the crop result arrives, while delete dismisses at once.
                if(position == 0) {
                    startImageCaptureIntent();
                } else if(position == 1) {
                    startPickFromFileIntent();
                } else {
                    mCallback.deletePhotoChosen();
                    dismiss();
                }
            }
        });

        Dialog dialog = getDialog();
        dialog.setTitle(R.string.profile_select_image);

        return rootView;
    }

    private void startImageCaptureIntent() {
        final Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its full-size picture to this fixed temp file named in EXTRA_OUTPUT,
        // so the result intent need not carry the image. The same path is overwritten on each
        // capture and deleted after upload by the built-in callback.
        File file = new File(StorageUtils.getFolder("avatars/") + "VippieAvatarTemp.jpg");
        mPhotoImageUri = Uri.fromFile(file);
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoImageUri);
        try {
            // When no camera app can handle the intent, the exception is only logged and the
            // dialog stays open.
            startActivityForResult(photoIntent, PICK_AVATAR_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startImageCaptureIntent ActivityNotFoundException", e);
        }
    }

    private void startPickFromFileIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
		// EXTRA_LOCAL_ONLY asks pickers for images already on the device, and is set only from
		// Honeycomb onward.
		if(VersionManager.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		}

        try {
            startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_AVATAR_FROM_FILE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startImageCaptureIntent ActivityNotFoundException", e);
        }
    }

    private void startImageCropIntent() {
		// CropImageActivity reads the source from the intent data and the size, aspect and scale
		// extras. The 1:1 aspect with 400 by 400 output makes a square avatar, which is written to
		// a second fixed temp file rather than over the source.
		Intent intent = new Intent(getActivity(), CropImageActivity.class);

        intent.setDataAndType(mPhotoImageUri, "image/*");
        intent.putExtra("outputX", AVATAR_SIZE);
        intent.putExtra("outputY", AVATAR_SIZE);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);

        File file = new File(StorageUtils.getFolder("avatars/") + "VippieCropTemp.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

        startActivityForResult(intent, CROP_AVATAR_FROM_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, leaving the dialog open so the user can choose
		// again.
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
				case PICK_AVATAR_FROM_FILE:
					Uri uri = data.getData();

					String uriStr = uri.toString();

					// Documents and Google Photos URIs are passed on as they are; others are resolved to a file path
					if(!uriStr.startsWith("content://com.android.providers.media.documents") &&
							!uriStr.startsWith("content://com.google.android.apps.photos.content")) {
						String path = StorageUtils.getPath(getActivity(), uri);
						if(TextUtils.isEmpty(path)) {
							showWrongProviderToast();
							return;
						}

						uriStr = fixImagePath(path);
					}

					// If the parsed URI string comes out empty, the raw URI from the result is
					// used instead.
					mPhotoImageUri = Uri.parse(uriStr);
					if(TextUtils.isEmpty(mPhotoImageUri.toString())) {
						mPhotoImageUri = data.getData();
					}
				// The file-pick case has no break, so after setting mPhotoImageUri it falls
				// through into the camera case, and both start the crop with that URI.
				case PICK_AVATAR_FROM_CAMERA:
					startImageCropIntent();
				break;
				case CROP_AVATAR_FROM_CAMERA:
					// The crop activity returns its output location in the result data; only the
					// path part is passed on, so the callback gets a plain file path rather than a
					// URI.
					uri = data.getData();
					String path = uri.getPath();
					mCallback.onCrop(path);

					dismiss();
				break;
			}
		}
    }

	private void showWrongProviderToast() {
		Toast.makeText(getActivity(), getString(R.string.wrong_image_provider), Toast.LENGTH_SHORT).show();
	}

	private String fixImagePath(String path) {
		if(!path.startsWith("file://")) {
			return "file://" + path;
		}
		return path;
	}

	/**
	 * Optional interface on the host activity; the built-in callback calls photoChanged after a
	 * successful upload or a delete so the host can refresh.
	 */
	public interface OnMyProfilePhotoChanged {
        public void photoChanged();
    }

    public interface OnPhotoActionChosen {
        public void onCrop(String url);
        public void deletePhotoChosen();
    }

    /**
     * Holds the activity weakly so background upload work does not keep a finished activity alive;
     * each call does nothing if the activity has already been collected.
     */
    private static class UpdateMyProfileAvatarCallback implements OnPhotoActionChosen {
        private final WeakReference<Activity> mActivity;

        UpdateMyProfileAvatarCallback(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onCrop(String url) {
            final Activity activity = mActivity.get();

            if(activity != null && url != null) {
                // The crop file is decoded on the calling thread, before the worker starts; both
                // compress calls then share that bitmap.
                final Bitmap photo = BitmapFactory.decodeFile(url);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Recompresses the crop into the camera temp file at JPEG quality 95
                            // and uploads that file, not the crop file itself.
                            File file = new File(StorageUtils.getFolder("avatars/") + "VippieAvatarTemp.jpg");
                            OutputStream out = new FileOutputStream(file);
                            try {
                                photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
                                out.flush();
                            } finally {
                                out.close();
                            }

                            String time = AvatarManager.sendAvatar(file.getPath());
                            Settings applicationSettings = VippieApplication.getSettings();
                            // Only a returned string longer than three characters counts as
                            // success. In that case the profile timestamp is stored, the same
                            // bitmap is saved as the user's local avatar file, the device contact
                            // is updated, and the cached image for that path is evicted so the new
                            // picture gets loaded.
                            if(time.length() > 3) {
                                IUserProfile userProfile = UserProfileProvider.getMyProfile();
                                userProfile.edit().setAvatarTimestamp(time).commit();

                                File avatarFile = new File(StorageUtils.getFolder("avatars/") + applicationSettings.getUserName() + "av.jpg");
                                OutputStream avatarOut = new FileOutputStream(avatarFile);
                                photo.compress(Bitmap.CompressFormat.JPEG, 95, avatarOut);
                                avatarOut.flush();
                                avatarOut.close();

                                new MyContactChange().findAndUpdateMyContact(activity, photo, userProfile.getAvatarTimestamp());
                                AppImageLoader.getInstance().removeFromCache(StorageUtils.getFolder("avatars/") + applicationSettings.getUserName() + "av.jpg");

                                // photoChanged runs on this worker thread, not on the main thread,
                                // so an implementation that touches views must post to the UI
                                // itself.
                                if(activity instanceof OnMyProfilePhotoChanged) {
                                    ((OnMyProfilePhotoChanged)activity).photoChanged();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception is only logged; the finally block still deletes both
                            // temp files, so a later capture or crop starts fresh.
                            com.jalvatra.util.Log.e("MyProfileActivity: error sending avatar", e);
                        } finally {
                            File file = new File(StorageUtils.getFolder("avatars/") + "VippieAvatarTemp.jpg");
                            if(file.exists()) {
                                file.delete();
                            }
                            file = new File(StorageUtils.getFolder("avatars/") + "VippieCropTemp.jpg");
                            if(file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }).start();
            }
        }

        @Override
        public void deletePhotoChosen() {
            final Activity activity = mActivity.get();
            if(activity != null) {
                Settings applicationSettings = VippieApplication.getSettings();
                String username = applicationSettings.getUserName();

                // Local avatar state is cleared right away on the calling thread, before the
                // server delete, so the old picture disappears from this device whatever the
                // server call later returns.
                AvatarManager.getInstance().deleteAvatar(username);
                File avatarFile = new File(StorageUtils.getFolder("avatars/") + username + "av.jpg");
                avatarFile.delete();
                AppImageLoader.getInstance().removeFromCache(StorageUtils.getFolder("avatars/") + username + "av.jpg");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Server deletion runs on a worker thread; a null or empty result leaves
                        // the profile timestamp and the contact untouched.
                        String time = AvatarManager.deleteMyAvatar();
                        if(time != null && !time.equals("")) {
                            IUserProfile userProfile = UserProfileProvider.getMyProfile();
                            userProfile.edit().setAvatarTimestamp(time).commit();

                            new MyContactChange().findAndUpdateMyContact(activity, null, userProfile.getAvatarTimestamp());
                        }
                    }
                }).start();

                // The host is notified at once, without waiting for the worker's server call,
                // unlike the upload path, which notifies only after success.
                if(activity instanceof OnMyProfilePhotoChanged) {
                    ((OnMyProfilePhotoChanged)activity).photoChanged();
                }
            }
        }
    }
}
