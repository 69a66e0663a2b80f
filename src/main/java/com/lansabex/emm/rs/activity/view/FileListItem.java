/*
 * Plain holder for one explorer row, filled by FileListData.setCurrentPath; the selection state,
 * total size and icon start empty and are set later.
 */
package com.lansabex.emm.rs.activity.view;

import android.graphics.Bitmap;

import java.io.File;

/**
 * One row of the file explorer: a folder or a file of the current path.
 */
public class FileListItem {
    public String mName;
    public boolean mIsFile;
    public boolean mIsSelected = false;
    /** size counted when the row was selected (a folder's whole content) */
    public long mTotalSize = 0;
    /**
     * Length in bytes for a file, 0 for a folder.
     */
    public long mSize;
    public String mDate;
    public Bitmap mIcon = null;
    public File mFile;
}
