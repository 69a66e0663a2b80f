/*
 * Checks the fixed rules of file transfer against real files made in a temporary folder: the
 * padded wire size, the name cleaning and duplicate numbering, the size texts, the path-length
 * limit and unzip. Every file comes from the file helper, which creates the missing parent folders
 * and fills the file with zero bytes of the given size.
 */
package com.lansabex.emm.rs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lansabex.emm.rs.filemanager.FileSender;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules file transfer rests on: sizes on the wire, names, duplicates, size texts, the path limit. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown()
    {
        // The download path limit is static, and 0 means no limit; resetting it keeps one test's
        // limit from failing another test.
        FileUtil.setDownloadPathLen(0);
    }

    File file(String name, int size) throws IOException
    {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    public void paddedSizeIsTheAesStreamLengthAndNamesLoseReservedCharacters() throws Exception
    {
        FileSender sender = new FileSender(null, null);
        // The sizes follow AES block padding, which always adds at least one byte: 0 and 15 bytes
        // round up to 16, and exactly 16 bytes grows to 32.
        assertEquals(16, sender.getPaddedSize(file("e", 0)));
        assertEquals(16, sender.getPaddedSize(file("f", 15)));
        assertEquals(32, sender.getPaddedSize(file("g", 16)));
        // Each of the characters \ / : * ? " < > | becomes an underscore, and the extension is
        // kept.
        assertEquals("a_b_c_d_e_f_g_h_i_j.txt", sender.sanitizeFileName("a\\b/c:d*e?f\"g<h>i|j.txt"));
    }

    @Test
    public void duplicateNamesCountUpBeforeTheExtension() throws Exception
    {
        File a = file("a.txt", 1);
        assertEquals(new File(tmp.getRoot(), "b.txt"), FileUtil.checkDuplicate(new File(tmp.getRoot(), "b.txt"), "b.txt"));
        // A name that is free comes back unchanged; a taken name gets " (n)" before the extension,
        // with n counting past the copies that already exist, or at the end when there is no
        // extension.
        assertEquals("a (1).txt", FileUtil.checkDuplicate(a, "a.txt").getName());
        file("a (1).txt", 1);
        assertEquals("a (2).txt", FileUtil.checkDuplicate(a, "a.txt").getName());
        assertEquals("README (1)", FileUtil.checkDuplicate(file("README", 1), "README").getName());
    }

    @Test
    public void readableSizesUseBinaryUnits()
    {
        assertEquals("0 B", FileUtil.readableFileSize(0));
        // 1023 is still shown in bytes with a digit group; from 1024 up the units step by 1024, so
        // 1536 is 1.5 KB and 209715200 is 200 MB.
        assertEquals("1,023 B", FileUtil.readableFileSize(1023));
        assertEquals("1.5 KB", FileUtil.readableFileSize(1536));
        assertEquals("200 MB", FileUtil.readableFileSize(209715200L));
        assertEquals("2 GB", FileUtil.readableFileSize(2L * 1024 * 1024 * 1024));
    }

    @Test
    public void pathLimitCountsThePathBelowTheSelectedFolderDownToTheDeepestFile() throws Exception
    {
        File folder = new File(tmp.getRoot(), "sel");
        file("sel/short.txt", 1);
        File deep = file("sel/sub/deeper/name.txt", 1);
        // Only the part of the path below the temporary root is measured.
        // "/sel/sub/deeper/name.txt" is 24 characters, so a limit of 24 passes the folder and a
        // limit of 23 fails it, while "/sel/short.txt" at 14 characters still passes. The deepest
        // offending path is kept for getOverLimitedFullFilePath.
        int parentLen = tmp.getRoot().getAbsolutePath().length();

        FileUtil.setDownloadPathLen(0);
        assertFalse("no limit given", FileUtil.isOverLimitedFullFilePathLen(deep, parentLen));
        FileUtil.setDownloadPathLen("/sel/sub/deeper/name.txt".length());
        assertFalse(FileUtil.isOverLimitedFullFilePathLen(folder, parentLen));
        FileUtil.setDownloadPathLen("/sel/sub/deeper/name.txt".length() - 1);
        assertFalse(FileUtil.isOverLimitedFullFilePathLen(new File(folder, "short.txt"), parentLen));
        assertTrue(FileUtil.isOverLimitedFullFilePathLen(folder, parentLen));
        assertEquals(deep.getAbsolutePath(), FileUtil.getOverLimitedFullFilePath());
    }

    @Test
    public void unzipGivesTheFirstFileKeepsExistingOnesAndRefusesEntriesOutsideTheFolder() throws Exception
    {
        File src = file("in/doc.txt", 100);
        File zip = new File(tmp.getRoot(), "doc.zip");
        ERSZipUtil.zip(src.getPath(), zip.getPath());
        File out = tmp.newFolder("out");
        file("out/doc.txt", 1);
        // out already holds a doc.txt, so the extracted copy is named doc (1).txt and must keep
        // all 100 bytes.
        File first = ERSZipUtil.unzip(zip, out, false);
        assertEquals("doc (1).txt", first.getName());
        assertEquals(100, first.length());

        File evil = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(evil)))
        {
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write(1);
            zos.closeEntry();
        }
        try
        {
            // An entry named ../escaped.txt would land outside out; unzip must throw IOException
            // and write nothing there.
            ERSZipUtil.unzip(evil, out, false);
            fail("entry outside the folder was extracted");
        }
        catch (IOException expected)
        {
            assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        }
    }
}
