/*
 * Builds the explorer's row list for one directory at a time. setCurrentPath lists the directory
 * and keeps only entries that FileUtil accepts as folders or files, turning each into a
 * FileListItem. It sorts folders and files by name, ignoring case, and stores them folders-first
 * in expList before telling the listener the new path. The parent and child path helpers work from
 * currentPath, so setCurrentPath must have run first. The starting folder is the external storage
 * root.
 */
package com.lansabex.emm.rs.activity.view;

import android.content.Context;
import android.os.Environment;

import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The folders and files of the explorer's current path, folders first, each group sorted by name.
 */
public class FileListData {
    private static final String TAG = "ERS_" + FileListData.class.getSimpleName();

    public interface IFileListDataListener {
        void onPathChanged(String path);
    }

    /**
     * Gets onPathChanged only after expList has been refilled, so it can redraw from the new rows.
     */
    public IFileListDataListener mFileListDataListener = null;

    public final String initFolderPath;
    /**
     * Null until the first setCurrentPath; getBackPathName and getRealPathName rely on it.
     */
    public String currentPath = null;
    public final List<FileListItem> expList = new ArrayList<FileListItem>();

    /**
     * context is not used; only the external storage root is recorded.
     */
    public FileListData(final Context context) {
        this.initFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Moves to path (the same path reloads it) and reports it to the listener. */
    public void setCurrentPath(final String path) {
        this.currentPath = path;

        final List<FileListItem> folders = new ArrayList<FileListItem>();
        final List<FileListItem> files = new ArrayList<FileListItem>();
        // listFiles gives null when path is not a readable directory. The list then ends up empty,
        // but currentPath still changes and the listener is still called.
        final File[] children = new File(path).listFiles();
        if (children != null) {
            // One formatter per listing, in the device locale, showing dates to the minute.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            for (File f : children) {
                final boolean isFile;
                // The folder test comes first, so an entry accepted by both checks shows as a
                // folder; entries failing both are skipped.
                if (FileUtil.isValidFolder(f)) {
                    isFile = false;
                } else if (FileUtil.isValidFile(f)) {
                    isFile = true;
                } else {
                    continue;
                }
                final FileListItem item = new FileListItem();
                item.mName = f.getName();
                item.mIsFile = isFile;
                // Folders get size 0 here.
                item.mSize = isFile ? f.length() : 0;
                item.mDate = format.format(new Date(f.lastModified()));
                item.mFile = f;
                (isFile ? files : folders).add(item);
            }
        }
        final Comparator<FileListItem> byName = new Comparator<FileListItem>() {
            @Override
            public int compare(final FileListItem a, final FileListItem b) {
                // Case is ignored, so "b.txt" sorts before "C.txt".
                return a.mName.compareToIgnoreCase(b.mName);
            }
        };
        Collections.sort(folders, byName);
        Collections.sort(files, byName);

        // expList is final and refilled in place, so a caller holding the reference from
        // getExpList sees the new rows.
        this.expList.clear();
        this.expList.addAll(folders);
        this.expList.addAll(files);
        ERSCommon.Logi(TAG, "setCurrentPath path = " + path + ", count = " + this.expList.size());

        if (this.mFileListDataListener != null) {
            this.mFileListDataListener.onPathChanged(path);
        }
    }

    public String getCurrentPath() {
        return this.currentPath;
    }

    public String getInitFolderPath() {
        return this.initFolderPath;
    }

    /** where received files land (FileReceiver writes to the public Downloads folder) */
    public String getDownloadFolderPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    public String getBackPathName() {
        // Null at the filesystem root, where File.getParent has no parent to give.
        return new File(this.currentPath).getParent();
    }

    public String getRealPathName(final String childName) {
        // Joins with the platform separator, e.g. currentPath "/a" and child "b" give "/a/b".
        return this.currentPath + File.separator + childName;
    }

    /**
     * Raw List of FileListItem; it is the same live list that each setCurrentPath refills.
     */
    public List getExpList() {
        return this.expList;
    }

    public int getFileListCount() {
        return this.expList.size();
    }
}
