/*
 * Packs a file or folder tree into a zip and unpacks a zip into a folder, both streaming through
 * one 8 KB copy loop. Packing walks the tree depth-first, naming each entry by its path from the
 * source's own name down. Unpacking checks every entry's resolved path against the destination
 * before writing, and can rename clashes through FileUtil.checkDuplicate.
 */
package com.lansabex.emm.rs.util;

import com.lansabex.emm.rs.common.ERSCommon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ERSZipUtil {
    public static final String logTag = "ERS_" + ERSZipUtil.class.getSimpleName();

    /** Zips the file (or folder) at srcPath; entries are named from the source's own name down. */
    public static void zip(final String srcPath, final String destZipPath) throws Exception {
        final File src = new File(srcPath);
        final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destZipPath)));
        try {
            // Example: zipping "/sdcard/logs" that holds a.txt gives the entries "logs/" and
            // "logs/a.txt".
            addEntry(zos, src, src.getName());
        } finally {
            zos.close();
        }
    }

    private static void addEntry(final ZipOutputStream zos, final File file, final String name) throws IOException {
        if (file.isDirectory()) {
            final File[] children = file.listFiles();
            // The trailing slash marks a zip entry as a folder; it is written even when listFiles
            // gives null or nothing, so an empty folder comes back on unzip.
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
            if (children != null) {
                for (File child : children) {
                    addEntry(zos, child, name + "/" + child.getName());
                }
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(name));
        final InputStream is = new BufferedInputStream(new FileInputStream(file));
        try {
            copy(is, zos);
        } finally {
            is.close();
        }
        zos.closeEntry();
    }

    /**
     * Extracts zip into destDir and returns the first extracted file. An entry that would land
     * outside destDir is refused. Without overwrite an existing file keeps its place and the entry
     * gets a "name (n)" name.
     */
    public static File unzip(final File zip, final File destDir, final boolean overwrite) throws Exception {
        // The separator is appended so a sibling such as "dest2" can't pass the prefix test for
        // "dest"; canonical paths resolve ".." and symbolic links before the comparison.
        final String basePath = destDir.getCanonicalPath() + File.separator;
        File first = null;
        final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(basePath)) {
                    // One bad entry such as "../x" ends the whole unzip with this exception, and
                    // entries already written stay on disk.
                    throw new IOException("zip entry outside destination : " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are created because an entry may come without its own folder
                    // entries.
                    target.getParentFile().mkdirs();
                    if (!overwrite) {
                        // The renamed target stays in the same folder, so the destination check
                        // above still holds for it.
                        target = FileUtil.checkDuplicate(target, target.getName());
                    }
                    final OutputStream os = new BufferedOutputStream(new FileOutputStream(target));
                    try {
                        // Reading from zis stops at the end of the current entry, not the end of
                        // the archive.
                        copy(zis, os);
                    } finally {
                        os.close();
                    }
                }
                // The first entry is returned, file or folder, with any rename applied; a zip
                // without entries gives null.
                if (first == null) {
                    first = target;
                }
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
        ERSCommon.Logd(logTag, "unzip " + zip.getName() + " -> " + first);
        return first;
    }

    private static void copy(final InputStream is, final OutputStream os) throws IOException {
        final byte[] buf = new byte[8192];
        int len;
        // read returns -1 at the end; the loop also stops on any other count that is not positive.
        while ((len = is.read(buf)) > 0) {
            os.write(buf, 0, len);
        }
    }
}
