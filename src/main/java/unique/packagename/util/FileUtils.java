package unique.packagename.util;

import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    static final int BUFFER = 2048;

    /**
     * Each file is stored with its absolute path as the entry name and copied in 2048-byte chunks.
     * Any exception is logged and swallowed; nothing is reported back to the caller.
     */
    public static void zipfiles(Set<File> files, String out) {
        BufferedInputStream origin = null;
        FileOutputStream dest = null;
        ZipOutputStream zipOut = null;
        try {
            dest = new FileOutputStream(out);
            zipOut = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];
            Iterator i = files.iterator();
            while (i.hasNext()) {
                File file = (File) i.next();
                Log.d(String.format("FileUtils Zipping file: %s into: %s", file.getAbsoluteFile(), out));
                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(file.getAbsolutePath());
                zipOut.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    zipOut.write(data, 0, count);
                }
                origin.close();
            }
            zipOut.close();
            Log.d("FileUtils Zipping finished");
        } catch (Exception e) {
            Log.e("FileUtils exception during zipping files", e);
        } finally {
            closeQuietly(origin);
            // If the ZipOutputStream was never built, the bare file stream is closed instead;
            // closing the zip stream also closes the file stream beneath it.
            closeQuietly(zipOut != null ? zipOut : dest);
        }
    }

    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    public static String fixImagePath(String path_to_gif) {
        if (!path_to_gif.startsWith("file://")) {
            path_to_gif = "file://" + path_to_gif;
        }
        return path_to_gif;
    }
}
