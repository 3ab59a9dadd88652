/*
 * Tests the storage helpers on Robolectric's file system: private folders under the external files
 * dir, a public folder named after the app, moving a file between them, and the metadata read for
 * a picked document. FeaturesManager's static instance is cleared before each test so no earlier
 * test's state carries over. Documents come from a registered fake media provider, with their
 * files written into the cache dir.
 */
package unique.packagename.util;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import unique.packagename.R;
import unique.packagename.features.gallery.DeviceMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The folders the app writes attachments, avatars, temporary files and wallpapers into, moving
 * files between them, and what is known of a document picked from another app.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    @Before
    public void newProcess() {
        // Nulling the static field by reflection makes each test build a new instance, as a new
        // process would.
        ReflectionHelpers.setStaticField(unique.packagename.features.FeaturesManager.class, "sInstance", null);
    }

    @Test
    public void theFoldersStandUnderTheAppsFilesAndThePublicFolder() throws Exception {
        // Each folder name ends in "/" and the base ends in a separator, so the expected path is
        // the base plus the name; getFolder must also create the directory.
        String hidden = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath() + File.separator;
        for (String folder : new String[] {"attachments/", "avatars/", "temp/", "wallpaper/"}) {
            String path = StorageUtils.getFolder(folder);
            assertEquals(hidden + folder, path);
            assertTrue(path, new File(path).isDirectory());
        }
        // the bundled wallpapers were put where the gallery reads them
        String[] bundled = RuntimeEnvironment.getApplication().getAssets().list("wallpaper");
        // The asset list must not be empty, or the loop below would prove nothing; each wallpaper
        // asset must exist as a file in the wallpaper folder.
        assertTrue(bundled.length > 0);
        for (String name : bundled) {
            assertTrue(name, new File(StorageUtils.getFolder("wallpaper/"), name).isFile());
        }
        // The public variant sits under the external storage root, in a folder named by the
        // app_name string, for example <root>/<app name>/attachments/.
        String saved = StorageUtils.getFolder("attachments/", StorageUtils.StorageType.PUBLIC);
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.app_name) + "/attachments").getAbsolutePath() + File.separator, saved);
        assertTrue(new File(saved).isDirectory());

        File temp = new File(StorageUtils.getFolder("temp/"), "a.txt");
        // The content is non-ASCII, so reading it back as UTF-8 shows the encoding survived the
        // move.
        StorageUtils.saveStringInFile(temp, "żółw");
        String moved = saved + "a.txt";
        // Moving into another folder returns true and leaves no file at the source.
        assertTrue(StorageUtils.renameFile(temp.getPath(), moved));
        assertFalse(temp.exists());
        assertEquals(Arrays.asList("żółw"), java.nio.file.Files.readAllLines(new File(moved).toPath(), java.nio.charset.Charset.forName("UTF-8")));
        // The source no longer exists, so a second move must return false.
        assertFalse(StorageUtils.renameFile(temp.getPath(), moved + ".2"));
    }

    @Test
    public void aPickedDocumentGivesItsNameSizeTypeAndExtension() throws Exception {
        DeviceMedia.register();
        // The two documents are a 5-byte JPEG in Camera and a 2-byte file with an extension that
        // no type maps to.
        Uri photo = DeviceMedia.add(file("cat.jpeg", "12345"), "Camera");
        Uri bare = DeviceMedia.add(file("notes.unknownext", "ab"), "Download");

        StorageUtils.FileMetadata meta = StorageUtils.dumpImageMetaData(RuntimeEnvironment.getApplication(), photo, null);
        assertEquals("cat.jpeg", meta.filename);
        // The size is the byte count, so "12345" gives 5.
        assertEquals(5, meta.size);
        assertEquals("image/jpeg", meta.contentType);
        // The extension comes from the MIME type, which maps image/jpeg to jpg, not from the
        // "jpeg" in the file name.
        assertEquals("jpg", meta.extension);
        // the type the picker's answer names is taken before the provider's
        assertEquals("png", StorageUtils.dumpImageMetaData(RuntimeEnvironment.getApplication(), photo, "image/png").extension);
        // With no known type the extension falls back to the one in the file name.
        assertEquals("unknownext", StorageUtils.dumpImageMetaData(RuntimeEnvironment.getApplication(), bare, null).extension);
        // An id with no row in the provider gives null instead of metadata.
        assertNull(StorageUtils.dumpImageMetaData(RuntimeEnvironment.getApplication(),
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999), null));

        assertEquals(DeviceMedia.path(photo), StorageUtils.getPath(RuntimeEnvironment.getApplication(), photo));
        // A file URI gives its own path unchanged.
        assertEquals("/sdcard/x.pdf", StorageUtils.getPath(RuntimeEnvironment.getApplication(), Uri.fromFile(new File("/sdcard/x.pdf"))));
    }

    private static File file(String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        StorageUtils.saveStringInFile(file, content);
        return file;
    }
}
