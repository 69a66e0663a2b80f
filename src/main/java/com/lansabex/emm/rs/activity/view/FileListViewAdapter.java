/*
 * Backs a file-explorer list: it binds each FileListItem from a FileListData to a reusable row
 * view and keeps a running selection made of absolute paths, a byte total and a count. Selection
 * changes come through selectAllItem, clearAllSelectItem, addFileInfo and removeFileInfo, and they
 * all act on the shared selectedFiles, selectedSize and selectedCount fields, which must stay in
 * step with each item's mIsSelected flag. Totals and user notices are not drawn here but posted as
 * Messages to the supplied Handler, whose owner renders them. The context must be a
 * FileExplorerActivity, because the bulk selection methods cast it to check whether a transfer is
 * running.
 */
package com.lansabex.emm.rs.activity.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.activity.FileExplorerActivity;
import com.lansabex.emm.rs.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListViewAdapter extends BaseAdapter {
    private static final String TAG = "ERS_" + FileListViewAdapter.class.getSimpleName();
    public final Context context;
    public final int itemLayoutResId;
    /**
     * When true, getView shows each row's checkbox checked from mIsSelected; when false the
     * checkbox is hidden, and visible rows only change after the list is rebound.
     */
    public boolean selectMode = false;
    /**
     * Absolute paths of selected entries; being a plain list, a path added twice is held twice and
     * removed one copy at a time.
     */
    public final List<String> selectedFiles;
    /**
     * Byte total of the selected entries; for a folder this is the recursive sum from getFileSize,
     * which may stop just past the 200 MB cap.
     */
    public long selectedSize;
    public final FileListData fileList;
    public int selectedCount;
    public final Handler handler;

    public interface IFileLongClickListener {
        public void onLongClick();
    }

    /**
     * Starts with an empty selection and immediately posts a 0 bytes / 0 files update so the
     * display begins from zero.
     */
    public FileListViewAdapter(final Context context, final int itemLayoutResId, final FileListData fileList, final IFileLongClickListener longClickListener, Handler handler) {
        super();
        this.selectedFiles = new ArrayList();
        this.selectedSize = 0;
        this.selectedCount = 0;

        this.context = context;
        this.itemLayoutResId = itemLayoutResId;
        this.fileList = fileList;
        this.handler = handler;

        // Must run after handler is assigned, because it posts through the handler; called any
        // earlier it would throw on the null field.
        this.setSelectFileInfoClear();
    }

    /**
     * Returns 0 instead of throwing when the item list cannot be read, so the list simply shows no
     * rows.
     */
    public int getCount() {
        try {
            return this.fileList.getExpList().size();
        } catch (final Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns null for an out-of-range position or an unreadable list instead of passing the
     * exception on.
     */
    public Object getItem(final int pos) {
        try {
            return this.fileList.getExpList().get(pos);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The position doubles as the id, so ids change whenever the list is reloaded or reordered.
     */
    public long getItemId(final int pos) {
        return pos;
    }

    /**
     * Resolves the string resource in the adapter's context and sends it through the text
     * overload.
     */
    public void sendUIMag(final int resId) {
        this.sendUIMag(this.context.getString(resId));
    }
    public void sendUIMag(final String msg) {
        // The what code marks a plain text notice for the handler; the text travels in obj.
        this.handler.sendMessage(this.handler.obtainMessage(210721, msg));
    }

    public void sendUILimitedPathLengthMag(final String filePath) {
        // Uses its own what code so the handler can treat an over-long path apart from a plain
        // notice; obj carries the path FileUtil reported.
        this.handler.sendMessage(this.handler.obtainMessage(210732, filePath));
    }

    /**
     * Packs both totals into one message: obj holds the byte count as a boxed Long and arg1 the
     * entry count, so files of 1024 and 2048 bytes give obj 3072 and arg1 2.
     */
    public final void sendUISelectInfo(final long fileSize, final int fileCount) {
        final Message message = this.handler.obtainMessage(210720);
        message.obj = fileSize;
        message.arg1 = fileCount;
        this.handler.sendMessage(message);
    }

    public boolean isSelectMode() {
        return this.selectMode;
    }

    public void setSelectMode(final boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * Recycles rows through the ViewHolder kept as each view's tag, so findViewById runs only when
     * a row is first inflated. Folders get a folder drawable and hide the size line; files get
     * mIcon, an extension-based background and a readable size. Each branch sets checkbox,
     * visibility and icon explicitly, because a recycled row still carries the previous item's
     * state. Any exception is logged and whatever view exists is returned.
     */
    public View getView(final int pos, View convertView, final ViewGroup parent) {
        try {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                final LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                try {
                    convertView = vi.inflate(this.itemLayoutResId, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.file_explorer_checkBox);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.file_explorer_item_icon);
                viewHolder.title = (TextView) convertView.findViewById(R.id.file_explorer_item_title);
                viewHolder.size = (TextView) convertView.findViewById(R.id.file_explorer_item_size);
                viewHolder.date = (TextView) convertView.findViewById(R.id.file_explorer_item_date);
                viewHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.file_explorer_itemlayout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final FileListItem item = (FileListItem) this.fileList.getExpList().get(pos);
            final String fileName = item.mName;
            // An entry that is not a file is drawn as a folder.
            if (!((FileListItem) this.fileList.getExpList().get(pos)).mIsFile) {
                if (this.selectMode) {
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                    viewHolder.checkBox.setChecked(item.mIsSelected);
                } else {
                    viewHolder.checkBox.setVisibility(View.GONE);
                }
                // Clears any bitmap left from a recycled file row so only the folder background
                // shows.
                viewHolder.icon.setImageBitmap(null);
                if (item.mIsSelected) {
                    viewHolder.icon.setBackgroundResource(R.drawable.icon_folder_on);
                } else {
                    viewHolder.icon.setBackgroundResource(R.drawable.icon_folder);
                }
                viewHolder.size.setVisibility(View.GONE);
                // Restores the date line in case the recycled row had it hidden.
                if (viewHolder.date.getVisibility() == View.INVISIBLE || viewHolder.date.getVisibility() == View.GONE) {
                    viewHolder.date.setVisibility(View.VISIBLE);
                }
                viewHolder.date.setText(item.mDate);
            } else {
                if (this.selectMode) {
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                    viewHolder.checkBox.setChecked(item.mIsSelected);
                } else {
                    viewHolder.checkBox.setVisibility(View.GONE);
                }
                viewHolder.icon.setImageBitmap(item.mIcon);
                // Only the last name segment of this path is used, for the extension-based icon
                // lookup.
                final File f = new File(this.fileList.getCurrentPath() + File.separator + fileName);
                final int resId = this.getFileIconResource(f.getName(), item.mIsSelected);
                viewHolder.icon.setBackgroundResource(resId);
                if (viewHolder.size.getVisibility() == View.INVISIBLE || viewHolder.size.getVisibility() == View.GONE) {
                    viewHolder.size.setVisibility(View.VISIBLE);
                }
                // Formats the byte count with the same FileUtil helper that builds the 200 MB
                // limit message.
                final String fileSize = FileUtil.readableFileSize(item.mSize);
                viewHolder.size.setText(fileSize);
                if (viewHolder.date.getVisibility() == View.INVISIBLE || viewHolder.date.getVisibility() == View.GONE) {
                    viewHolder.date.setVisibility(View.VISIBLE);
                }
                viewHolder.date.setText(item.mDate);


            }
            this.updateItemColors(viewHolder, item.mIsSelected);
            // Every bind reposts the current totals, so the display refreshes whenever rows
            // redraw, even without a selection change.
            this.sendUISelectInfo(this.selectedSize, this.selectedCount);
            viewHolder.title.setText(item.mName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Picks a drawable by case-insensitive extension: the name is lowercased and tested against
     * each group in order, falling back to the generic icon, and each group has a plain and an _on
     * variant chosen by isSelect. For example "Report.DOCX" becomes "report.docx", matches the
     * Word group and, when selected, gives icon_format_msword_on; "notes" with no extension keeps
     * icon_format_etc.
     */
    public final int getFileIconResource(final String fileName, final boolean isSelect) {
        int resId;
        if (isSelect) {
            resId = R.drawable.icon_format_etc_on;
        } else {
            resId = R.drawable.icon_format_etc;
        }
        if (fileName.toLowerCase().endsWith(".html") || fileName.toLowerCase().endsWith(".htm") || fileName.toLowerCase().endsWith(".mht") || fileName.toLowerCase().endsWith(".eml")) {
            if (isSelect) {
                resId = R.drawable.icon_format_web_on;
            } else {
                resId = R.drawable.icon_format_web;
            }
        } else if (fileName.toLowerCase().endsWith(".txt")) {
            if (isSelect) {
                resId = R.drawable.icon_format_txt_on;
            } else {
                resId = R.drawable.icon_format_txt;
            }
        } else if (fileName.toLowerCase().endsWith(".doc") || fileName.toLowerCase().endsWith(".dot") || fileName.toLowerCase().endsWith(".doct") || fileName.toLowerCase().endsWith(".rtf") || fileName.toLowerCase().endsWith(".docx") || fileName.toLowerCase().endsWith(".docm") || fileName.toLowerCase().endsWith(".dotx") || fileName.toLowerCase().endsWith(".dotm")) {
            if (isSelect) {
                resId = R.drawable.icon_format_msword_on;
            } else {
                resId = R.drawable.icon_format_msword;
            }
        } else if (fileName.toLowerCase().endsWith(".xls") || fileName.toLowerCase().endsWith(".xlsx") || fileName.toLowerCase().endsWith(".xlsm") || fileName.toLowerCase().endsWith(".xlsb")) {
            if (isSelect) {
                resId = R.drawable.icon_format_excel_on;
            } else {
                resId = R.drawable.icon_format_excel;
            }
        } else if (fileName.toLowerCase().endsWith(".ppt") || fileName.toLowerCase().endsWith(".pps") || fileName.toLowerCase().endsWith(".pptx") || fileName.toLowerCase().endsWith(".ppsx") || fileName.toLowerCase().endsWith(".pptm")) {
            if (isSelect) {
                resId = R.drawable.icon_format_ppt_on;
            } else {
                resId = R.drawable.icon_format_ppt;
            }
        } else if (fileName.toLowerCase().endsWith(".pdf")) {
            if (isSelect) {
                resId = R.drawable.icon_format_pdf_on;
            } else {
                resId = R.drawable.icon_format_pdf;
            }
        } else if (fileName.toLowerCase().endsWith(".gul")) {
            if (isSelect) {
                resId = R.drawable.icon_format_gul_on;
            } else {
                resId = R.drawable.icon_format_gul;
            }
        } else if (fileName.toLowerCase().endsWith(".zip") || fileName.toLowerCase().endsWith(".rar") || fileName.toLowerCase().endsWith(".arj") || fileName.toLowerCase().endsWith(".tar") || fileName.toLowerCase().endsWith(".tar.gz") || fileName.toLowerCase().endsWith(".gzip") || fileName.toLowerCase().endsWith(".tgz") || fileName.toLowerCase().endsWith(".bzip2") || fileName.toLowerCase().endsWith(".alz") || fileName.toLowerCase().endsWith(".egg") || fileName.toLowerCase().endsWith(".7z")) {
            if (isSelect) {
                resId = R.drawable.icon_format_compress_on;
            } else {
                resId = R.drawable.icon_format_compress;
            }
        } else if (fileName.toLowerCase().endsWith(".bmp") || fileName.toLowerCase().endsWith(".gif") || fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg") || fileName.toLowerCase().endsWith(".jpe") || fileName.toLowerCase().endsWith(".jfif") || fileName.toLowerCase().endsWith(".heif") || fileName.toLowerCase().endsWith(".tif") || fileName.toLowerCase().endsWith(".iff") || fileName.toLowerCase().endsWith(".tiff") || fileName.toLowerCase().endsWith(".pcx") || fileName.toLowerCase().endsWith(".psd")) {
            if (isSelect) {
                resId = R.drawable.icon_format_img_on;
            } else {
                resId = R.drawable.icon_format_img;
            }
        } else if (fileName.toLowerCase().endsWith(".hwp")) {
            if (isSelect) {
                resId = R.drawable.icon_format_hwp_on;
            } else {
                resId = R.drawable.icon_format_hwp;
            }
        } else if (fileName.toLowerCase().endsWith(".apk")) {
            if (isSelect) {
                resId = R.drawable.icon_format_apk_on;
            } else {
                resId = R.drawable.icon_format_apk;
            }
        }
        return resId;
    }

    /**
     * Selected rows get the selected background and accent title colour; date and size use the
     * grey text colour in both states, so a recycled row loses any earlier highlight. It also
     * reposts the totals.
     */
    public final void updateItemColors(final ViewHolder viewHolder, final boolean isSelect) {
        if (isSelect) {
            viewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.ers_bg_selected));
            viewHolder.title.setTextColor(ContextCompat.getColor(this.context, R.color.ers_color_6670fa));
        } else {
            viewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.ers_bg));
            viewHolder.title.setTextColor(ContextCompat.getColor(this.context, R.color.ers_color_666666));
        }
        viewHolder.date.setTextColor(ContextCompat.getColor(this.context, R.color.ers_color_666666));
        viewHolder.size.setTextColor(ContextCompat.getColor(this.context, R.color.ers_color_666666));
        this.sendUISelectInfo(this.selectedSize, this.selectedCount);
    }

    /**
     * Selects every not-yet-selected item in the current folder in list order, adding its size to
     * the running totals. Returns the index of the last item it actually selected; 0 is also
     * returned when it refused or selected nothing.
     */
    public int selectAllItem() {
        int lastUpdateIdx = 0;
        // As in clearAllSelectItem, a running transfer refuses with a message and changes nothing.
        if (((FileExplorerActivity) this.context).IsFileSending()) {
            this.sendUIMag(R.string.ers_err_filesending);
            return lastUpdateIdx;
        }
        if (((FileExplorerActivity) this.context).IsFileReceving()) {
            this.sendUIMag(R.string.ers_err_filereceiving);
            return lastUpdateIdx;
        }
        // Items already selected are skipped without being measured again, so their sizes are
        // never added twice.
        for (int i = 0; i < this.fileList.getExpList().size(); ++i) {
            final FileListItem item = (FileListItem) this.fileList.getExpList().get(i);
            final File f = new File(this.fileList.getCurrentPath() + File.separator + item.mName);
            if (!item.mIsSelected) {
                // Files use File.length(); folders are summed recursively by getFileSize. The
                // result is kept on the item in mTotalSize.
                final long fileSize = item.mIsFile ? f.length() : this.getFileSize(f);
                item.mTotalSize = fileSize;

                // total selection is limited to 200 MB
                if (this.selectedSize + fileSize >= 209715200L) {
                    // The test is >=, so reaching exactly 200 MB is refused too. Example: with 150
                    // MB selected, a 60 MB item makes 210 MB, so it stays unselected, the limit
                    // notice is posted and the loop stops, leaving every later item untouched.
                    item.mIsSelected = false;
                    final String topFileSizeStr = FileUtil.readableFileSize(209715200L);
                    this.sendUIMag(String.format(this.context.getString(R.string.ers_err_maxselect_filesize), topFileSizeStr));
                    break;
                 }
                 // An over-long full path skips only this item; the loop goes on with the next
                 // one.
                 if (FileUtil.isOverLimitedFullFilePathLen(f, f.getParent().length())) {
                    item.mIsSelected = false;
                    this.sendUILimitedPathLengthMag(FileUtil.getOverLimitedFullFilePath());
                } else {
                      item.mIsSelected = true;
                      // Stores the absolute path, which is the form removeFileInfo must be given
                      // to drop it.
                      this.selectedFiles.add(f.getAbsolutePath());
                      this.selectedSize += fileSize;
                      ++this.selectedCount;
                      lastUpdateIdx = i;
               }
            }
        }
        // One final totals update after the loop, also when the cap stopped it early.
        this.sendUISelectInfo(this.selectedSize, this.selectedCount);
        return lastUpdateIdx;
    }

    /**
     * Resets only the per-item flags; selectedFiles and the totals are left alone, so
     * clearAllSelectItem pairs it with setSelectFileInfoClear.
     */
    public void clearSelectionList() {
        for (int i = 0; i < this.fileList.getExpList().size(); ++i) {
            if (((FileListItem) this.fileList.getExpList().get(i)).mIsSelected) {
                ((FileListItem) this.fileList.getExpList().get(i)).mIsSelected = false;
            }
        }
    }

    /**
     * Recursively sums entries FileUtil accepts as valid folders or files; entries failing both
     * checks add nothing. A null listFiles result, as for an unreadable folder or a plain file,
     * gives 0. Because the running sum is tested after each entry, a large folder returns a
     * partial total just over 200 MB, which is still enough for selectAllItem's cap test to reject
     * it.
     */
    public long getFileSize(final File pFile) {
        long fileSize = 0;
        final File[] file = pFile.listFiles();
        if (file == null) {
            return 0;
        }
        for (int i = 0; i < file.length; ++i) {
            if (file[i].isDirectory() && FileUtil.isValidFolder(file[i])) {
                fileSize += this.getFileSize(file[i]);
            } else if (FileUtil.isValidFile(file[i])) {
                fileSize += file[i].length();
            }
            // stop counting once the 200 MB selection limit is exceeded
            if (fileSize > 209715200L) {
                break;
            }
        }
        return fileSize;
    }

    /**
     * Refuses with a notice while a send or receive is running; otherwise empties the totals,
     * posts 0/0 and unchecks every item, after which rows still need rebinding to redraw.
     */
    public void clearAllSelectItem() {
        if (((FileExplorerActivity) this.context).IsFileSending()) {
            this.sendUIMag(R.string.ers_err_filesending);
            return;
        }
        if (((FileExplorerActivity) this.context).IsFileReceving()) {
            this.sendUIMag(R.string.ers_err_filereceiving);
            return;
        }
        this.setSelectFileInfoClear();
        this.clearSelectionList();
    }

    /**
     * Returns the live list itself, so changes made by the caller alter the adapter's selection.
     */
    public List<String> getFileInfo() {
        return this.selectedFiles;
    }

    /**
     * Only updates the path list and totals: the caller sets mIsSelected, and neither the 200 MB
     * cap nor duplicates are checked here.
     */
    public void addFileInfo(final String fullPath, final long fileSize) {
        this.selectedFiles.add(fullPath);
        this.selectedSize += fileSize;
        ++this.selectedCount;
    }

    /**
     * Pass the same path and size used when adding; size and count drop even when the path was not
     * in the list, which would put the totals out of step with selectedFiles.
     */
    public void removeFileInfo(final String fullPath, final long fileSize) {
        this.selectedFiles.remove(fullPath);
        this.selectedSize -= fileSize;
        --this.selectedCount;
    }

    /**
     * Posts 0/0 straight away so the displayed totals match the emptied state.
     */
    public void setSelectFileInfoClear() {
        this.selectedFiles.clear();
        this.selectedSize = 0;
        this.selectedCount = 0;
        this.sendUISelectInfo(0, 0);
    }

    public long getFileInfoSelectedSize() {
        return this.selectedSize;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Caches one row's child views; created once per inflated row and stored as that row's tag.
     */
    public static class ViewHolder {
        public CheckBox checkBox;
        public ImageView icon;
        public TextView title;
        public TextView size;
        public TextView date;
        public RelativeLayout itemLayout;
    }
}
