/*
 * File helpers for transfer and cleanup: a length check for paths sent below the helper's download
 * folder, filters that skip hidden and unreadable entries, size text, clash-free names, free
 * space, recursive delete, and flattening a selection into files. The path limit lives in static
 * state: setDownloadPathLen stores the relay's value, isOverLimitedFullFilePathLen reads it and
 * records the offending path, and getOverLimitedFullFilePath returns that record.
 */
package com.lansabex.emm.rs.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.lansabex.emm.rs.common.ERSCommon;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
    public static final String logTag = "ERS_" + FileUtil.class.getSimpleName();

    /** the relay's DOWNPATHLENGTH: longest path allowed below the helper's download folder (0 = none given) */
    public static int downloadPathLen = 0;
    /**
     * Holds the last offending path; a check that finds none leaves the old value in place.
     */
    public static String overLimitedFullFilePath = null;

    public static void setDownloadPathLen(final int len) {
        downloadPathLen = len;
    }

    public static String getOverLimitedFullFilePath() {
        return overLimitedFullFilePath;
    }

    /**
     * True when the path of the file (or of any file inside the folder) below the selected folder,
     * i.e. after the first parentPathLen characters, is longer than the relay allows. The offending
     * path is kept for getOverLimitedFullFilePath.
     */
    public static boolean isOverLimitedFullFilePathLen(final File file, final int parentPathLen) {
        // A zero or negative limit means no limit, and nothing is recorded.
        if (downloadPathLen <= 0) {
            return false;
        }
        final String path = file.getAbsolutePath();
        // Example: parentPathLen 16 for "/sdcard/Download" and a limit of 15;
        // "/sdcard/Download/photos/img_0001.jpg" is 36 long, and 36 - 16 = 20 > 15, so it is over.
        if (path.length() - parentPathLen > downloadPathLen) {
            overLimitedFullFilePath = path;
            return true;
        }
        if (file.isDirectory()) {
            final File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Hidden and unreadable children are skipped, the same filter getFileList
                    // applies, so only what would be sent is measured; the first offender ends the
                    // walk.
                    if ((isValidFolder(child) || isValidFile(child)) && isOverLimitedFullFilePathLen(child, parentPathLen)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isValidFile(final File file) {
        return file.isFile() && !file.isHidden() && file.canRead();
    }

    public static boolean isValidFolder(final File file) {
        return file.isDirectory() && !file.isHidden() && file.canRead();
    }

    /** "1.5 MB" style size text */
    public static String readableFileSize(final long size) {
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // The unit index is the base-1024 logarithm rounded down: 1536 gives about 1.06, so group
        // 1 and "1.5 KB", while 1023 stays in group 0 as "1,023 B".
        int group = (int) (Math.log10(size) / Math.log10(1024));
        // Sizes of 1024 TB and above stay in TB.
        if (group >= units.length) {
            group = units.length - 1;
        }
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /** The file itself when free, else "name (n).ext" beside it with the first free n. */
    public static File checkDuplicate(final File file, final String name) throws Exception {
        if (!file.exists()) {
            return file;
        }
        final int dot = name.lastIndexOf('.');
        // A dot at position 0, as in ".profile", is not taken as an extension, so the whole name
        // is the base. A clash on "report.txt" gives "report (1).txt", then "report (2).txt" if
        // that exists too.
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String ext = dot > 0 ? name.substring(dot) : "";
        File result;
        int n = 1;
        do {
            // The new name comes from the name argument, not from file's own name, and is placed
            // in file's parent folder.
            result = new File(file.getParentFile(), base + " (" + n + ")" + ext);
            n++;
        } while (result.exists());
        ERSCommon.Logd(logTag, "checkDuplicate " + file.getAbsolutePath() + " -> " + result.getName());
        return result;
    }

    public static long getAvailableExternalStorage() {
        try {
            final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Both factors are long, so large volumes don't overflow int.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure reads as 0 free bytes, the same as a full volume.
            return 0;
        }
    }

    public static void clearCacheDir(final Context context) {
        try {
            // Only the contents are deleted; the cache folder itself stays.
            final File[] children = context.getCacheDir().listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void delete(final File file) throws Exception {
        // Children go first because a folder has to be empty before it can be deleted.
        if (file.isDirectory()) {
            final File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        // A failed delete is only logged, so the caller isn't told, and a file that is already
        // missing is skipped.
        if (file.exists() && !file.delete()) {
            ERSCommon.Logw(logTag, "delete failed : " + file.getAbsolutePath());
        }
    }

    public static void delete(final String path) throws Exception {
        delete(new File(path));
    }

    public static boolean exists(final String path) {
        return path != null && new File(path).exists();
    }

    public static void mkdirs(final String path) {
        new File(path).mkdirs();
    }

    /** The selected paths as files; a selected folder gives every valid file below it. */
    public static ArrayList<File> getFileList(final List<String> paths) throws Exception {
        final ArrayList<File> files = new ArrayList<File>();
        for (String path : paths) {
            // A selected path is added as given even when it is hidden, unreadable or missing;
            // only entries found inside a folder are filtered.
            addFiles(new File(path), files);
        }
        return files;
    }

    private static void addFiles(final File file, final ArrayList<File> files) {
        // Folders themselves are never added, only the files below them, so an empty folder adds
        // nothing.
        if (!file.isDirectory()) {
            files.add(file);
            return;
        }
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (isValidFolder(child) || isValidFile(child)) {
                    addFiles(child, files);
                }
            }
        }
    }
}
