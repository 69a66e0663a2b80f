/*
 * Shows a browsable list of local files and folders and lets the user pick some and send them
 * through a bound ERSService. FileListData holds the current folder and its entries, and
 * FileListViewAdapter draws them and tracks the selected paths and sizes. The adapter also posts
 * messages to the shared handler, which updates the count, size and select-all views. A tap opens
 * a folder, or in select mode toggles an item, with a 200 MB cap and a path-length check. The
 * service is bound in onStart and unbound in onDestroy, and its callbacks drive the progress bar
 * and clear the selection when a send ends.
 */
package com.lansabex.emm.rs.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.activity.view.CustomDialog;
import com.lansabex.emm.rs.activity.view.FileListData;
import com.lansabex.emm.rs.activity.view.FileListItem;
import com.lansabex.emm.rs.activity.view.FileListViewAdapter;
import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.common.ERSConstants;
import com.lansabex.emm.rs.service.ERSService;
import com.lansabex.emm.rs.util.BroadcastUtil;
import com.lansabex.emm.rs.util.CommonUtil;
import com.lansabex.emm.rs.util.FileUtil;
import com.lansabex.emm.rs.util.PerformanceCheckUtil;

import java.io.File;

/**
 * Acts both as a local broadcast receiver and as a service callback, so its methods can be called
 * by the service and the broadcast helper as well as by the UI.
 */
public class FileExplorerActivity extends ERSBaseActivity implements BroadcastUtil.IBroadcastReceiver, ERSService.IServiceCallback{
	private static final String logTag = "ERS_" + FileExplorerActivity.class.getSimpleName();
	
	/**
	 * Holds this activity itself; it is set in onCreate and used for toasts and for the cast in
	 * handleItemClick.
	 */
	private Context context;

	private FileListData fileListData;
	private TextView pathText, selectAllText;
	private LinearLayout fileSizeLayout;
	private CheckBox selectAllCheckBox;
	
	private Button transferButton;
	private ListView fileListView;
	private FileListViewAdapter fileListAdapter;
	private ProgressBar progressBar;
	private TextView emptyText;
	private RelativeLayout selectModeHeader, normalHeader;
	/**
	 * Becomes true for two seconds after the first back press at the initial folder; a second
	 * press inside that window finishes the activity.
	 */
	private boolean backPressedOnce = false;
	/**
	 * Set by the send-started and send-progress callbacks and cleared by the send-finished one;
	 * IsFileSending needs it together with the binder's SENDING state.
	 */
	private boolean isSending = false;
	/**
	 * Non-null only from onServiceConnected until disconnect or destroy; isBound keeps the
	 * bindService result so onDestroy can release a bind whose connection never arrived.
	 */
	private ERSService.EMMRSBinder binder = null;
	private boolean isBound = false;
	
	/**
	 * Last percent shown on the progress bar, used to skip posting UI updates when the service
	 * repeats the same value.
	 */
	private int sendProgress = 0;
	/**
	 * The path-too-long dialog; the handler does not open a new one while this one is showing.
	 */
	private CustomDialog dialog = null;
	
	/**
	 * Receives messages from this class and from the adapter, which gets this handler in onCreate;
	 * it runs on the looper of the thread that built the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ERSCommon.Logi(logTag, "handleMessage msg.what = " + msg.what);
			
			switch (msg.what) {
			case 210720: // selection size update
			{
				// msg.obj carries the total selected bytes as a Long and arg1 carries the number
				// of selected entries.
				long selectSize = (Long) msg.obj;
				int fileCount = msg.arg1;
				ERSCommon.Logi(logTag, "handleMessage FILEEXPLORER_SIZEUPDATE selectSize = " + selectSize + ", fileCount = " + fileCount);
				
				// With nothing selected, the select-all label takes the place of the count and
				// size views, and sending is disabled.
				if (fileCount == 0) {
					selectAllText.setVisibility(View.VISIBLE);
					fileSizeLayout.setVisibility(View.INVISIBLE);
					selectAllText.setText(getResources().getString(R.string.ers_selectall));
					
					transferButton.setEnabled(false);
					
					selectAllCheckBox.setChecked(false);
					
				} else {
					selectAllText.setVisibility(View.INVISIBLE);
					fileSizeLayout.setVisibility(View.VISIBLE);
					String selectSizeStr = FileUtil.readableFileSize(selectSize);
					
					TextView countTxt = (TextView) findViewById(R.id.explorer_tv_count);
					TextView sizeTxt = (TextView) findViewById(R.id.explorer_tv_size);
					
					countTxt.setText(String.valueOf(fileCount));
					sizeTxt.setText(selectSizeStr);
					
					// Entries can be selected while their total is zero bytes, for example only
					// empty files; sending stays disabled then.
					if (selectSize == 0) {
						transferButton.setEnabled(false);
					} else {
						transferButton.setEnabled(true);
					}
				}
				
				
				// Keeps the checkbox in step with the selection: if getFileListCount reports 3 and
				// 3 are selected it is checked, and with 2 of 3 it is not.
				if ( fileListData != null)
				{
					if ( fileCount > 0 && fileCount == fileListData.getFileListCount() )
						selectAllCheckBox.setChecked(true); //all file selected
					else
						selectAllCheckBox.setChecked(false);
				}
				else 
					selectAllCheckBox.setChecked(false);
				
				break;
			}
			case 210732: // path too long
			{
				// The toast shows the path text from the message; the dialog is then opened unless
				// one is already visible, in which case the return skips it.
				String msgStr = (String) msg.obj;
				CommonUtil.showToast(context, msgStr);
				
				if (dialog != null && dialog.isShowing())
					return;		
					
				dialog = new CustomDialog(FileExplorerActivity.this, null, dialogDismissListener);
				dialog.setTitle(getString(R.string.ers_file_too_long_path));
				
				// Only the second button gets a label; dialogDismissListener closes the dialog.
				dialog.setButtonText(null, getString(R.string.ers_question_remotesupport_exit_no));
				
				dialog.show();
				break;
			}
			case 210721:
				// Show a specific message on toast
				String toastText = (String) msg.obj;
				CommonUtil.showToast(context, toastText);
				break;
				
			case 210729: // received files, refresh the folder
				// Posted 500 ms after a per-file success broadcast; with no data or path yet there
				// is nothing to refresh.
				if (fileListData == null || fileListData.getCurrentPath() == null) {
					ERSCommon.Logw(logTag, "ERSConstants.MSG.FILE_RECVTRANSMISSION_FOLDERUPDATE mFileDataList or mFileDataList.getCurrentPath() is null");
					return;
				}
				// Setting the current path to itself is the same refresh call used in onResume and
				// on connection success.
				fileListData.setCurrentPath(fileListData.getCurrentPath());
				
				// in the download folder the selected file info is cleared
				if (fileListData.getDownloadFolderPath().equals(fileListData.getCurrentPath())) {
					if (fileListAdapter != null) {
						fileListAdapter.getFileInfo().clear();
						fileListAdapter.notifyDataSetChanged();
					}
				}
				break;
			case 210728: // refresh the list
				// Posted 50 ms after taps and select-mode changes so the list redraws after the
				// item flags change.
				fileListAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * On connect it registers this activity for callbacks. If the service reports a live
	 * connection, it hands over the current selection with selectedFile false. If not, it undoes
	 * the registration and the bind, shows a toast and closes the activity.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				binder = (ERSService.EMMRSBinder) service;
				ERSCommon.Logi(logTag, "onServiceConnected mERSBinder.isConnected() = " + binder.isConnected()
						+ " mERSBinder.getState() = " + binder.getState());
				
				binder.addServiceCallback(FileExplorerActivity.this);
				
				// A send requested by startFileSend while unbound continues here once the bind
				// completes.
				if (binder.isConnected() == true) 
					binder.setFilesToSend(fileListAdapter.getFileInfo(), false, fileListData.getCurrentPath());
				else {
					binder.removeServiceCallback(FileExplorerActivity.this);
					unbindService(serviceConnection);
					isBound = false;
					binder = null;
					CommonUtil.showToast(context, R.string.remoteSupportFinished);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder.removeServiceCallback(FileExplorerActivity.this);
			binder = null;
		}
	};
	
	
	/**
	 * Reports false while unbound; otherwise it relies on the transfer state the service reports.
	 */
	public boolean IsFileReceving() {
		
		if (binder != null && binder.getFileTransferState() == ERSConstants.FileTransferState.RECEIVING)
			return true;
		
		return false;
	}
		
	/**
	 * Both the local flag and the service state must agree, so a send the service reports before
	 * onFileSendStarted is not counted.
	 */
	public boolean IsFileSending() {
		
		if (isSending == true && binder != null &&
				binder.getFileTransferState() == ERSConstants.FileTransferState.SENDING)
			return true;
		
		return false;
	}
	
	/**
	 * Shows the empty-folder text in place of the list when FileListData has no entries for the
	 * current path.
	 */
	private void updateEmptyView() {
		if (fileListData.getExpList().size() == 0) {
			emptyText.setVisibility(View.VISIBLE);
			fileListView.setVisibility(View.GONE);
		} else {
			emptyText.setVisibility(View.GONE);
			fileListView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * In select mode a tap toggles the item's selection; outside it a tap on a folder opens it,
	 * and a tap on a file only triggers the delayed refresh.
	 */
	private void handleItemClick(View v, int position, long id) {
		FileListItem item = (FileListItem) fileListAdapter.getItem(position);
		String name = item.mName;
		String fullPath = null;

		if (fileListAdapter.isSelectMode() == true) {
			// Selection works only once the FileListData listener is attached, which happens in
			// onCreate; otherwise tapping a file shows the not-selected error.
			if (fileListData.mFileListDataListener != null) {
				if ( ((FileExplorerActivity)context).IsFileSending()) {
					fileListAdapter.sendUIMag(R.string.ers_err_filesending);
					return;
				}
				if ( ((FileExplorerActivity)context).IsFileReceving()) {
					fileListAdapter.sendUIMag(R.string.ers_err_filereceiving);
					return;
				}
				
				// The item is resolved against the current folder, and entries that no longer
				// exist on disk are left unchanged.
				File f = new File(fileListData.getCurrentPath() + File.separator + name);
				if (f.exists()) {
					// Deselecting subtracts the size stored in mTotalSize when the item was
					// selected, so the running total stays consistent.
					if (item.mIsSelected) {
						item.mIsSelected = false;
						
						long size = item.mTotalSize;
						
						fileListAdapter.removeFileInfo(f.getAbsolutePath(), size);
						
					} else {
						fullPath = f.getAbsolutePath();
						
						long size = 0;
						// A file's size comes from File.length, and a folder's from the adapter's
						// getFileSize; it is stored on the item for later deselection.
						if (item.mIsFile)
							size = f.length();
						else
						{
							size = fileListAdapter.getFileSize(item.mFile);
						}
						item.mTotalSize = size;
												
						// The limit is 1024*1024*200 = 209715200 bytes. Because the comparison is
						// strict, 150 MB already selected plus a 60 MB item (210 MB) is refused,
						// and so is a total of exactly 200 MB.
						if ( (fileListAdapter.getFileInfoSelectedSize() + size) < (1024 * 1024 * 200)) {
							// Even within the size limit, an item whose full path is over the
							// length limit is left unselected and the adapter reports the path.
							if (FileUtil.isOverLimitedFullFilePathLen(f, f.getParent().length())) {
								item.mIsSelected = false;
								fileListAdapter.sendUILimitedPathLengthMag(FileUtil.getOverLimitedFullFilePath());
							} else {
								item.mIsSelected = true;
								fileListAdapter.addFileInfo(fullPath, size);
							}
						} else {
							item.mIsSelected = false;
							
							// The same 209715200-byte limit as above, formatted for the error
							// text.
							String maxSize = FileUtil.readableFileSize(209715200L); // 200MB
							String errorMsg = String.format(context.getString(R.string.ers_err_maxselect_filesize), maxSize);
							fileListAdapter.sendUIMag( errorMsg);
						}
					}
				}
			} else {
				if (item.mIsFile) {
					fileListAdapter.sendUIMag(R.string.ers_err_filenotselected);
				}
			}
		} else {
			// Opening a folder clears both the selected paths and the list flags, so a selection
			// never spans folders.
			if (!item.mIsFile) {
				fullPath = fileListData.getRealPathName(name);
				
				fileListData.setCurrentPath(fullPath);
				fileListAdapter.setSelectFileInfoClear();
				fileListAdapter.clearSelectionList();

				updateEmptyView();
			}
		}
		
		handler.sendEmptyMessageDelayed(210728, 50);
	}
	

	/**
	 * Disables the select-all checkbox while a transfer runs and enables it again afterwards. The
	 * transfer button is disabled in both cases, and the next selection-size message decides
	 * whether it comes back on.
	 */
	private void updateTransferUi(final boolean busy) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (busy) {
					if (selectAllCheckBox.isEnabled()) {
						selectAllCheckBox.setEnabled(false);
					}
				} else {
					if (!selectAllCheckBox.isEnabled()) {
						selectAllCheckBox.setEnabled(true);
					}
				}
				transferButton.setEnabled(false); 
			}
		});
	}
	
	/**
	 * Does nothing with an empty selection. When unbound it only starts the bind and returns, and
	 * onServiceConnected then sends with selectedFile false whatever was passed here.
	 */
	private void startFileSend(boolean selectedFile) {
		try {
			if (fileListAdapter.getFileInfo().size() == 0) 
				return;
			
			if (binder == null) {
				Intent intent = new Intent(this, ERSService.class);
				isBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			
			binder.setFilesToSend(fileListAdapter.getFileInfo(), selectedFile, fileListData.getCurrentPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Entering select mode first makes the following tap handling toggle the pressed item at once;
	 * returning true consumes the event.
	 */
	private boolean handleItemLongClick(View v, int position, long id) {
		setSelectMode(true);
		handleItemClick(v, position, id);

		return true;
	}
	
	/**
	 * Swaps the two header rows and tells the adapter, which changes how taps are handled in
	 * handleItemClick.
	 */
	private void setSelectMode(boolean flag) {
		
		if (flag) {
			selectModeHeader.setVisibility(View.VISIBLE);
			normalHeader.setVisibility(View.INVISIBLE);
		} else {
			selectModeHeader.setVisibility(View.INVISIBLE);
			normalHeader.setVisibility(View.VISIBLE);
		}
		
		fileListAdapter.setSelectMode(flag);
		
		handler.sendEmptyMessageDelayed(210728, 50);
	}
	@Override
	public void onAgentUpdateCheck(boolean update) {
		ERSCommon.Logi(logTag, "onAgentUpdateCheck");
	}

	/**
	 * The checks run in order: leave select mode first, then at the initial folder use the
	 * two-press exit, and otherwise go up one folder.
	 */
	@Override
	public void onBackPressed() {
		String backPath = fileListData.getBackPathName();
		String currentPath = fileListData.getCurrentPath();
		
		ERSCommon.Logi(logTag, "onBackPressed currentPath = " + currentPath + ", backPath = " + backPath
				+ ", mFileDataList.getInitFolderPath() = " + fileListData.getInitFolderPath());
		
		if (fileListAdapter.isSelectMode() == true) {
			fileListAdapter.clearSelectionList();
			fileListAdapter.setSelectFileInfoClear();
			setSelectMode(false);

			return;
		}
		
		if (currentPath.equals(fileListData.getInitFolderPath()) == true) {
			if (backPressedOnce == false) {
				backPressedOnce = true;
				CommonUtil.showToast(this, R.string.click_back_to_finish);
				
				// Only onFinish matters here; it clears the flag after 2000 ms, and the 1 ms ticks
				// do nothing.
				CountDownTimer countDown = new CountDownTimer(2000, 1) {
					@Override
					public void onFinish() {
						backPressedOnce = false;
					}
					
					@Override
					public void onTick(long millisUntilFinished) {
					}
				};
				countDown.start();
			} else {
				finish();
			}
		} else {
			// Going up clears any selection and scrolls back to the top of the new folder.
			fileListData.setCurrentPath(backPath);
			
			fileListAdapter.clearSelectionList();
			fileListAdapter.setSelectFileInfoClear();
			fileListAdapter.notifyDataSetChanged();
			updateEmptyView();
			
			fileListView.setSelection(0);
			fileListView.invalidateViews();
		}
	}

	/**
	 * Turns the absolute path into a display path. If the initial folder were "/a", then "/a/Docs"
	 * becomes the internal-storage label plus "/Docs", and replacing each "/" gives "label >
	 * Docs".
	 */
	private final FileListData.IFileListDataListener fileListDataListener = new FileListData.IFileListDataListener() {
		
		@Override
		public void onPathChanged(String path) {
			try {
				path = path.replace(fileListData.getInitFolderPath(), getString(R.string.ers_file_internalstorage));
				ERSCommon.Logi(logTag, "onPathChanged path = " + path);
				
				path = path.replaceAll("/", " > ");
				pathText.setText(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Handles four local actions; it returns an empty string for a missing action and null after
	 * handling any other.
	 */
	@Override
	public String onBroadcastReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			ERSCommon.Loge(logTag, "onBroadcastReceive action is NULL");
			return "";
		}
		
		ERSCommon.Logi(logTag, "onBroadcastReceive action = " + action);
		if (action.equals("com.lansabex.emm.rs.intent.action.RIGHT_BUTTON_CLICK")) {
			startFileSend(false);
		} else if (action.equals("com.lansabex.emm.rs.intent.action.FILE_TRANSMISSION_SUCCESS")) {
			// Removing the pending message before reposting merges a burst of per-file success
			// broadcasts into one refresh 500 ms after the last.
			handler.removeMessages(210729);
			handler.sendEmptyMessageDelayed(210729, 500);
			
		} else if (action.equals("com.lansabex.emm.rs.intent.action.ALL_FILE_TRANSMISSION_SUCCESS")) {
			// Only file entries lose their selected flag; folder entries keep theirs, and no
			// redraw is requested here.
			for (int i=0; i<fileListData.getExpList().size(); i++) {
				FileListItem item = (FileListItem) fileListData.getExpList().get(i);
				
				if (item.mIsFile) {
					if (item.mIsSelected) {
						item.mIsSelected = false;
					}
				}
			}
		} else if (action.equals("com.lansabex.emm.rs.intent.action.CONNECTION_SUCCESS")) {
			// After a new connection the folder is refreshed and the selected paths held by the
			// adapter are emptied.
			fileListData.setCurrentPath(fileListData.getCurrentPath());
			fileListAdapter.getFileInfo().clear();
			fileListAdapter.notifyDataSetChanged();
		}
		
		return null;
	}
	
	/**
	 * The adapter calls this on its own long click, starting a send with selectedFile false.
	 */
	private final FileListViewAdapter.IFileLongClickListener fileLongClickListener = new FileListViewAdapter.IFileLongClickListener() {
		
		@Override
		public void onLongClick() {
			startFileSend(false);
		}
	};
	
	/**
	 * All setup runs inside one try block, so a failure is printed and the activity stays open
	 * with whatever views were set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			context = this;
			
			try {
				// getActionBar can return null, depending on the theme; that case is caught and
				// printed.
				getActionBar().setDisplayShowHomeEnabled(false);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			
			setContentView(R.layout.ers_explorer_activity);
			
			fileSizeLayout = (LinearLayout)findViewById(R.id.explorer_filesize);
			
			pathText = (TextView) findViewById(R.id.explorer_tv_path);
			selectAllText = (TextView) findViewById(R.id.explorer_tv_selectall);
			selectAllCheckBox = (CheckBox) findViewById(R.id.selectallchk);
			RelativeLayout selectAllLayout = (RelativeLayout) findViewById(R.id.selectallchk_layout);
			
			selectAllLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (IsFileSending()) 
						return;
					
					if (IsFileReceving()) 
						return;
					
					// Select-all is ignored during a transfer or when there are no files.
					// Selecting all scrolls to the index the adapter returns, except when it is 0.
					if (fileListData.getFileListCount() > 0) { // file list count > 0
						if (selectAllCheckBox.isChecked())
						{
							selectAllCheckBox.setChecked(false);
							fileListAdapter.clearAllSelectItem();
						}
						else 
						{
							selectAllCheckBox.setChecked(true);
							int lastUpdateIdx = fileListAdapter.selectAllItem();
							
							if (lastUpdateIdx != 0) {
								fileListView.smoothScrollToPosition( lastUpdateIdx);
							}
						}
						fileListAdapter.notifyDataSetChanged();
					}
				}
			});
			
			transferButton = (Button) findViewById(R.id.filetransbtn);
			transferButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (IsFileSending()) 
						return;
					
					if (IsFileReceving())
						return;
					
					// With performance checking on, the selected byte total is recorded before the
					// send starts.
					if (ERSConfig.PerformanceCheck)
					{
						long fileSize = fileListAdapter.getFileInfoSelectedSize();
						PerformanceCheckUtil.setTotalFileSize(fileSize);
					}
					
					startFileSend(true);
				}
			});
			
			// The listener is attached before the first setCurrentPath, so the initial path
			// reaches pathText, which is already found above.
			fileListData = new FileListData(this);
			fileListData.mFileListDataListener = fileListDataListener;
			fileListData.setCurrentPath(fileListData.getInitFolderPath());
			
			// The adapter gets the handler, so its selection-size, toast and path-length messages
			// arrive in handleMessage.
			fileListAdapter = new FileListViewAdapter(this, R.layout.ers_file_explorer_item, fileListData, fileLongClickListener, handler);

			fileListView = (ListView) findViewById(R.id.explorer_lv_file);
			fileListView.setAdapter(fileListAdapter);
			fileListView.setClickable(true);
			fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					handleItemClick(v, position, id);
				}
			});
			fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
					return handleItemLongClick(v, position, id);
				}
			});
			
			progressBar = (ProgressBar) findViewById(R.id.ers_file_progress);
			emptyText = (TextView) findViewById(R.id.explorer_tv_empty);
			selectModeHeader = (RelativeLayout) findViewById(R.id.header2_line);
			normalHeader = (RelativeLayout) findViewById(R.id.header2_line_unselected);
			
			// These four actions are the ones onBroadcastReceive handles; they are unregistered in
			// onDestroy.
			BroadcastUtil.registerLocal(this, this, 
					"com.lansabex.emm.rs.intent.action.FILE_TRANSMISSION_SUCCESS", "com.lansabex.emm.rs.intent.action.ALL_FILE_TRANSMISSION_SUCCESS",
					"com.lansabex.emm.rs.intent.action.CONNECTION_SUCCESS", "com.lansabex.emm.rs.intent.action.RIGHT_BUTTON_CLICK");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The handler field is set to null after removing these pending messages.
		if (handler != null) {
			handler.removeMessages(210720);
			handler.removeMessages(210721);
			handler.removeMessages(210728);
			handler = null;
		} 
		
		// When connected it unbinds and then calls its own onServiceDisconnected to remove the
		// callback, since unbindService does not trigger that method.
		if (binder != null) {
			unbindService(serviceConnection);
			serviceConnection.onServiceDisconnected(null);
			binder = null;
		} else if (isBound) {
			// a bind whose connection has not arrived yet, or has dropped, is released too
			unbindService(serviceConnection);
		}
		
		if (serviceConnection != null) 
			serviceConnection = null;
		
		BroadcastUtil.unregister(this, this);
		
		if (fileListAdapter != null) {
			fileListAdapter.setSelectFileInfoClear();
			fileListAdapter = null;
		}
		
		if (fileListData != null) {
			fileListData.getExpList().clear();
			fileListData = null;
		}
		
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Closes whichever dialog the field holds when its button is pressed.
	 */
	private View.OnClickListener dialogDismissListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	};
	
	/**
	 * Reception start and end only toggle the select-all checkbox and disable the transfer button.
	 */
	@Override
	public void onFileRecvFinished() {
		ERSCommon.Logi(logTag, "onFileRecvFinished");
		
		updateTransferUi(false);
	}

	@Override
	public void onFileRecvStarted() {
		ERSCommon.Logi(logTag, "onFileRecvStarted");
		
		updateTransferUi(true);
	}

	/**
	 * Resets progress and, on the UI thread, hides the bar, clears all selection and leaves select
	 * mode; isSending is cleared before that posted work runs.
	 */
	@Override
	public void onFileSendFinished() {
		ERSCommon.Logi(logTag, "onFileSendFinished");
		sendProgress = 0;
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.INVISIBLE);
					progressBar.setProgress(0);
				}
				
				fileListAdapter.setSelectFileInfoClear();
				fileListAdapter.clearSelectionList();
				fileListAdapter.notifyDataSetChanged();
				
				setSelectMode(false);
			}
		});
		
		isSending = false;
		updateTransferUi(false);
	}

	/**
	 * UI work is posted only when the percent changes. sendProgress is written on the UI thread
	 * but read on the calling thread, and isSending is set on every call.
	 */
	@Override
	public void onFileSendProgress(final int percent) {
		
		if (sendProgress != percent) {
			ERSCommon.Logi(logTag, "onFileSendProgress percent = " + percent);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setProgress(percent);
					sendProgress = percent;
					
					if (progressBar.getVisibility() == View.GONE ||
							progressBar.getVisibility() == View.INVISIBLE) {
						progressBar.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		isSending =  true;
	}
	
	/**
	 * Shows the progress bar from 0 when it is hidden and marks the activity as sending.
	 */
	@Override
	public void onFileSendStarted() {
		ERSCommon.Logi(logTag, "onFileSendStarted");
		sendProgress = 0;
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (progressBar.getVisibility() == View.INVISIBLE
					|| progressBar.getVisibility() == View.GONE) {
					progressBar.setProgress(0);
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
		
		isSending =  true;
		updateTransferUi(true);
	}
	
	/**
	 * A new intent while the window has focus closes this activity.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if (hasWindowFocus()) {
			finish();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Clears the selection on return from stopped; onResume then reloads the folder and empties
	 * the selected paths again.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		fileListAdapter.setSelectFileInfoClear();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		fileListData.setCurrentPath(fileListData.getCurrentPath());
		fileListAdapter.getFileInfo().clear();
		fileListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onServiceConnectionCompleted(IBinder serviceBinder) {
		ERSCommon.Logi(logTag, "onServiceConnectionCompleted");
	}

	/**
	 * When the service reports that it has disconnected, any dialog is closed and the activity
	 * finishes.
	 */
	@Override
	public void onServiceDisconnectionCompleted() {
		ERSCommon.Logi(logTag, "onServiceDisconnectionCompleted");
		
		if (dialog != null && dialog.isShowing()) 
			dialog.dismiss();
		
		finish();
	}

	@Override
	public void onServiceError(int errCode) {
		ERSCommon.Logi(logTag, "onServiceError errCode = " + errCode);
	}

	@Override
	public void onServiceError(String errMsg) {
		ERSCommon.Logi(logTag, "onServiceError errMsg = " + errMsg);
	}

	@Override
	public void onServiceStateChanged() {
		ERSCommon.Logi(logTag, "onServiceStateChanged");
	}

	@Override
	public void onServiceSucessConnecting(String ip, int port) {
		ERSCommon.Logi(logTag, "onServiceSucessConnecting ip = " + ip + ", port = " + port);
	}
	
	/**
	 * Binds only when no binder is held; the bind result goes into isBound for onDestroy.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if (binder == null) {
			ERSCommon.Logi(logTag, "bindService call");
			Intent intent = new Intent(this, ERSService.class);
			isBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
	}

}
