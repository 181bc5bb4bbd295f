/*
 * Static helpers for storage paths, creating folders, copying files, measuring folder sizes and
 * deleting recursively. getDirSize and deleteFile both walk a tree through listFiles. A null
 * listing, as for a plain file or an unreadable folder, counts as having no children.
 * formatDirUnitSize turns getDirSize's byte count into megabytes for display.
 */
package rc.letshow.common.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FileUtils {

    /**
     * True only when external storage is mounted for reading and writing; a read-only mount
     * reports a different state and gives false.
     */
    public static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The external storage folder, ending in a separator. */
    public static String getSDCardDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/";
    }

    /** The app's private files folder, ending in a separator. */
    public static String getAppFilesDir(Context context) {
        return context.getFilesDir().getPath() + "/";
    }

    public static void makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdirs also creates any missing parent folders along the path.
            dir.mkdirs();
        }
    }

    public static void copyfile(File from, File to, boolean overwrite) throws IOException {
        // An existing target is left as it is unless overwrite is set; with overwrite,
        // FileOutputStream truncates it before writing.
        if (to.exists() && !overwrite) {
            return;
        }
        // Creates the target's folders first, so copying into a folder that does not exist yet
        // works.
        File parent = to.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at end of file. Try-with-resources
            // closes both streams even when a read or write throws.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        // A plain file adds its own length and ends the recursion.
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getDirSize(f);
            }
        }
        return size;
    }

    /** Bytes as megabytes with two decimals, e.g. "1.50M"; an empty folder gives "0.00M". */
    public static String formatDirUnitSize(long size) {
        // Divides by 1048576, e.g. 1572864 bytes gives "1.50M"; Locale.US keeps the decimal point
        // a dot whatever the device language.
        return String.format(Locale.US, "%.2fM", size / (1024.0 * 1024.0));
    }

    public static void deleteFile(String path) {
        deleteFile(new File(path));
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children go first because File.delete removes only an empty folder; for a plain file
        // listFiles returns null and the loop is skipped.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFile(f);
            }
        }
        file.delete();
    }
}
