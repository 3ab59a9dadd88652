/*
 * A bottom sheet offering four wallpaper sources: the built-in gallery, the camera, the device
 * image picker, and a reset. A gallery pick returns its uri directly. Camera and picker images
 * first pass through CropImageActivity, which writes a new file under attachments; that file
 * becomes mUriToSave. The chosen uri, or a reset, goes to the target fragment's onActivityResult
 * with RESULT_URI_IMAGE or RESULT_RESET, and the uri is placed in the host activity's intent under
 * RESULT_EXTRA_URI. mUriToSave is kept in saved instance state so a pending crop result survives
 * recreation.
 */
package unique.packagename.features.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.camera.CropImageActivity;
import com.jalvatra.util.Log;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.data.EventData;
import unique.packagename.features.policies.Policy;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.VersionManager;

public class WallpaperChooserBottomDialog extends BottomSheetDialogFragment {
    public static final String RESULT_EXTRA_URI = "extra_uri";
    /**
     * Result codes the target fragment receives through onActivityResult.
     */
    public static final int RESULT_URI_IMAGE = 0;
    public static final int RESULT_RESET = 1;
    public static final String TAG = "WallpaperChooserBottomDialog";
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * Source image for the crop step: the camera temp file or the picked image.
     */
    private Uri mPhotoImageUri;
    private static final int PICK_AVATAR_FROM_CAMERA = 11;
    private static final int CROP_AVATAR_FROM_CAMERA = 12;
    private static final int PICK_AVATAR_FROM_FILE = 13;
    private static final int PICK_FROM_WALLPAPER_GALERY_FILE = 100;
    /**
     * Starts as the per-chat wallpaper path built from the policy arguments, then is replaced by a
     * gallery pick or by the crop output file.
     */
    private Uri mUriToSave;
    /**
     * File-name prefixes chosen in getUriWallpaperToSave.
     */
    private static final String TYPE_LOGIN_CHAT = "login";
    private static final String TYPE_LOGIN_G_CHAT = "login_gc";
    private static final String STATE_URI_TO_SAVE = "state_uri_to_save";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before setupDialog runs, so the check there keeps this value instead of
            // rebuilding the default path.
            mUriToSave = savedInstanceState.getParcelable(STATE_URI_TO_SAVE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_URI_TO_SAVE, mUriToSave);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // The arguments must carry Policy fetch values; they decide the default wallpaper file
        // name.
        Policy.FetchValues policyFetch = Policy.FetchValues.getPolicyFetchValues(getArguments());
        if (mUriToSave == null) {
            mUriToSave = getUriWallpaperToSave(policyFetch);
        }
        View contentView = View.inflate(getContext(), R.layout.wallpaper_chooser_dialog, null);
        dialog.setContentView(contentView);
        contentView.findViewById(R.id.wallpaper_galery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WallpaperGalleryActivity.class);
                startActivityForResult(intent, PICK_FROM_WALLPAPER_GALERY_FILE);

            }
        });
        contentView.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startImageCaptureIntent();
            }
        });
        contentView.findViewById(R.id.choose_galery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPickFromFileIntent();
            }
        });
        contentView.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReset();
                dismiss();
            }
        });
        // The content view's parent is the sheet container. Expanding is posted so it runs after
        // layout, and isAdded skips it if the fragment was detached in the meantime.
        mBottomSheetBehavior = BottomSheetBehavior.from((View) contentView.getParent());
        contentView.post(new Runnable() {
            public void run() {
                if (isAdded()) mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    private void startPickFromFileIntent() {
        final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            intent.setType("image/*");
            // EXTRA_LOCAL_ONLY is added only from API level 11 up; if no activity can handle the
            // chooser, the failure is only logged.
            if (VersionManager.getApiLevel() >= 11)
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_AVATAR_FROM_FILE);
        } catch (ActivityNotFoundException e) {
            Log.w("cannot found", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK do nothing here and only reach super.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_FROM_WALLPAPER_GALERY_FILE:
                    // Gallery picks arrive as a Uri under WallpaperGalleryFragment.KEY_RESULT_URI
                    // and are delivered without cropping.
                    mUriToSave = data.getParcelableExtra(WallpaperGalleryFragment.KEY_RESULT_URI);
                    onUriImage(mUriToSave);
                    dismiss();
                    break;
                case PICK_AVATAR_FROM_CAMERA:
                    // mPhotoImageUri is not saved with instance state; getTempUri always returns
                    // the same fixed file, so rebuilding it points to the image the camera wrote.
                    if (mPhotoImageUri == null) {
                        mPhotoImageUri = getTempUri();
                    }
                    startImageCropIntent();
                    break;

                case PICK_AVATAR_FROM_FILE:

                    Uri uri = data.getData();

                    String image_file_path;
                    String path = data.getData().toString();
                    // Uris with either of these two content-provider prefixes are passed on as
                    // they are. Other uris are resolved to a file path by StorageUtils; an empty
                    // path shows a toast and stops before cropping.
                    if (path.startsWith("content://com.android.providers.media.documents")
                            || path.startsWith("content://com.google.android.apps.photos.content")) {
                        image_file_path = path;
                    } else {
                        image_file_path = StorageUtils.getPath(getContext(), uri);
                        if (TextUtils.isEmpty(image_file_path)) {
                            showWrongProviderToast();
                            break;
                        } else {
                            image_file_path = fixImagePath(image_file_path);
                        }
                    }
                    mPhotoImageUri = Uri.parse(image_file_path);
                    // If the parsed string is empty, the uri the picker returned is used instead.
                    if (TextUtils.isEmpty(mPhotoImageUri.toString()))
                        mPhotoImageUri = data.getData();
                    Log.d("Messages attachment path: " + mPhotoImageUri.getPath());
                    startImageCropIntent();
                    break;

                case CROP_AVATAR_FROM_CAMERA:
                    // The crop screen wrote into mUriToSave, which startImageCropIntent set just
                    // before launching it.
                    onUriImage(mUriToSave);
                    dismiss();
                    break;

                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String fixImagePath(String path) {
        if (!path.startsWith("file://"))
            path = "file://" + path;
        return path;
    }

    private void startImageCaptureIntent() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each capture reuses the same temp file, overwriting the previous one.
        mPhotoImageUri = getTempUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoImageUri);
        try {
            startActivityForResult(intent, PICK_AVATAR_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            Log.w("cannot found", e);
        }
    }

    private Uri getTempUri() {
        return Uri.fromFile(new File(StorageUtils.getFolder("wallpaper/") + "temp" + ".jpg"));
    }

    private void startImageCropIntent() {
        System.gc();
        Intent intent = new Intent(getContext(), CropImageActivity.class);
        intent.setDataAndType(mPhotoImageUri, "image/jpeg");
        setCropIntentDimensions(intent);
        intent.putExtra("scale", true);
        // The crop output is a new attachments file named by EventData.generateLocalAttId,
        // replacing the policy-based default in mUriToSave.
        mUriToSave = Uri.fromFile(new File(StorageUtils.getFolder("attachments/"), EventData.generateLocalAttId() + ".jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriToSave);
        startActivityForResult(intent, CROP_AVATAR_FROM_CAMERA);
    }

    /**
     * Takes the screen's longer side minus the toolbar and bar heights as outputX, and the shorter
     * side as outputY; the aspect extras get the same values. For example, a 1080x1920 screen with
     * 315 px of bars gives outputX 1605 and outputY 1080.
     */
    private void setCropIntentDimensions(Intent intent) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int shortSize = point.x;
        int longSize = point.y;
        if (point.y < point.x) {
            shortSize = point.y;
            longSize = point.x;
        }
        int xAspect = longSize - getHeightToSubtracting();
        Log.d("WallpaperChooserBottomDialog setCropIntentProperties: "
                + "\noutputX: " + xAspect
                + "\noutputY: " + shortSize);
        intent.putExtra("outputX", xAspect);
        intent.putExtra("outputY", shortSize);
        intent.putExtra("aspectX", xAspect);
        intent.putExtra("aspectY", shortSize);
        intent.putExtra("scale", true);
    }

    private int getHeightToSubtracting() {
        Resources res = getContext().getResources();
        float toolbarHeight = res.getDimensionPixelSize(R.dimen.toolbar_height);
        float bottomBarHeight = res.getDimensionPixelSize(R.dimen.bars_height);
        Log.d("WallpaperChooserBottomDialog getheightToSubtracting: "
                + "\ntoolbarHeight: " + toolbarHeight
                + "\nbottomBarHeight: " + bottomBarHeight);
        // The two pixel dimensions are summed as floats, then truncated to an int.
        return (int) (toolbarHeight + bottomBarHeight);
    }

    private void showWrongProviderToast() {
        Toast.makeText(getContext(), getString(R.string.wrong_image_provider), Toast.LENGTH_SHORT).show();

    }

    private Uri getUriWallpaperToSave(Policy.FetchValues policyFetch) {
        String type;
        // Type 1 selects the group-chat prefix; any other type uses the chat prefix. For example,
        // type 1 with identifier "42" gives the wallpaper folder path followed by
        // "login_gc42.jpg".
        switch (policyFetch.type) {
            // group chat wallpaper
            case 1:
                type = TYPE_LOGIN_G_CHAT;
                break;
            default:
                type = TYPE_LOGIN_CHAT;
        }
        String path = StorageUtils.getFolder("wallpaper/") + type + policyFetch.identifier + ".jpg";
        return Uri.fromFile(new File(path));
    }

    private void onUriImage(Uri data) {
        // The uri travels in the host activity's own intent, which is then passed straight to the
        // target fragment, so setTargetFragment must have been called before the dialog is shown.
        getActivity().getIntent().putExtra(RESULT_EXTRA_URI, data);
        getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_URI_IMAGE, getActivity().getIntent());
    }

    private void onReset() {
        // Uses the same direct channel as onUriImage but adds no uri extra.
        getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_RESET, getActivity().getIntent());
    }
}
