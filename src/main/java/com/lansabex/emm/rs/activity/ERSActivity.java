/*
 * Runs the remote-support screen. It switches between three layouts: a license activation layout,
 * a room-code entry layout and a connected layout. It starts and binds ERSService, then receives
 * the service's callbacks through ServiceConnection and ERSService.IServiceCallback. Most screen
 * changes go through mHandler: updateUi maps the license check and the service state to a status
 * message, and the handler sets mLayoutStatus and redraws through updateLayout. The fields
 * mEMMRSBinder, mLayoutStatus, mUIState and mDeviceSupportStatus are shared across these paths.
 * onCreate must run first (views, receiver, service start), then onStart binds and
 * onServiceConnected stores the binder that most other methods call without a null check.
 */
package com.lansabex.emm.rs.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.activity.view.CustomDialog;
import com.lansabex.emm.rs.activity.view.PopupWebView;
import com.lansabex.emm.rs.activity.view.RelayIpPortDialog;
import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.common.ERSConstants;
import com.lansabex.emm.rs.edm.EnterpriseLDManager;
import com.lansabex.emm.rs.input.evaluation.PointEvaluationMgr;
import com.lansabex.emm.rs.network.ConnConfig;
import com.lansabex.emm.rs.network.ErrorMgr;
import com.lansabex.emm.rs.qos.NetworkStatusUtils;
import com.lansabex.emm.rs.qos.QOSManager;
import com.lansabex.emm.rs.receiver.ERSReceiver;
import com.lansabex.emm.rs.service.ERSService;
import com.lansabex.emm.rs.util.CommonUtil;
import com.lansabex.emm.rs.util.DialogUtil;
import com.lansabex.emm.rs.util.ERSUtils;
import com.lansabex.emm.rs.util.EnvStorage;
import com.lansabex.emm.rs.util.config.ConfigUtil;
import com.lansabex.emm.rs.util.permission.PermissionDialog;
import com.lansabex.emm.rs.util.permission.PermissionsGroupsInfo;
import com.lansabex.emm.rs.version.VersionManager;

import java.util.HashMap;

/**
 * @brief     Application Connect View , EMM RemoteSupport 설정 화면
 */
public class ERSActivity extends ERSBaseActivity
                        implements ServiceConnection, ERSService.IServiceCallback, ProviderInstaller.ProviderInstallListener{

    /**
     * Prefix passed to every ERSCommon log call in this class, so all log lines from this screen
     * can be filtered together.
     */
    public static final String TAG = "ERS_" + ERSActivity.class.getSimpleName();

    /**
     * Matched in onActivityResult; a cancelled result carrying this code opens the dialog that
     * asks the user to enable device admin again.
     */
    private static final int KELM_REQUEST_CODE = 20180119;
    /**
     * Passed to the Play services error dialog in onProviderInstallFailed; when a result with this
     * code returns, onActivityResult sets mProviderInstallPending and onPostResume retries the
     * provider install.
     */
    private static final int PROVIDER_INSTALL_REQUEST_CODE = 90975;

    /**
     * Assigned only in initLayoutListener; mKeyboardListener measures the visible window frame
     * against this view's root.
     */
    public ViewGroup mRootView;
    public TextView mElmErrorView;
    /**
     * ui 여부 체크
     */
    public State mUIState = State.DISABLED;
    /**
     * Binder to ERSService, set by onServiceConnected or onServiceConnectionCompleted and cleared
     * in onServiceDisconnected and onDestroy. Methods such as onClickStart, stopConnection and
     * onServiceError call it without a null check, so they expect the service to be bound.
     */
    public ERSService.EMMRSBinder mEMMRSBinder = null;
    public Context mContext = null;
    public ERSReceiver mReceiver = null;
    public RelativeLayout mElmLayout = null;
    public TextView mElmGuideText = null;
    public Button mActivateButton = null;
    public RelativeLayout mBottomLinearLayout = null;
    public TextView mVersionTextView = null;
    public RelativeLayout mRoomLayout = null;
    public TextView mErrorView = null;
    public RelativeLayout mConnectLayout = null;
    public TextView mRoomTextView = null;
    public LinearLayout mCode_Layout = null;
    public EditText mCodeEditText = null;
    public Button mStartButton = null;
    public ProgressBar mProgressBar = null;
    public TextView mRoomGuideText = null;
    /**
     * 1: ELM 화면, 2: ROOM 화면, 3: CONNECT 화면
     */
    public int mLayoutStatus = 1;
    /**
     * onCreate 에서 SAFE Device 여부 판정
     * Android 5.0 이상 ERS 실행
     * 4.x 이하 실행불가
     */
    public int mDeviceSupportStatus = 1;

    public PopupWebView mLicensePopup = null;
    public PopupWebView mEulaPopup = null;
    public CustomDialog mStopDialog = null;
    public AlertDialog mAlertDialog = null;
    public RelayIpPortDialog mRelayDialog = null;
    /**
     * Room code taken from the launching intent in silent mode; handleSilentRoom posts it to the
     * handler, and the handler clears it after use so the same code is not started twice.
     */
    public String mRoomNumber = "";
    public MenuItem mSilentModeMenuItem = null;
    public MenuItem mSettingMenuItem = null;
    /**
     * Loaded once in onCreate by ConfigUtil.getServerInfo and handed to ConfigUtil.settingServerIP
     * in startConnection.
     */
    public HashMap mServerInfo = null;

	/**
	 * Reset to true in onCreate. The first time updateLayout shows the license layout, it clears
	 * this flag and clicks the activate button itself, so auto activation happens at most once per
	 * creation.
	 */
	public boolean mAutoStart = true;
    /**
     * Background Message Handler<br>
     * 다른 Receiver 가 Background 로 등록 되어 있으나<br>
     * 이는 백그라운드로 수행이 가능토록 개발되었고<br>
     * 해당 Handler 는 백그라운드 사용중 화면에서 Controll 이 필요한 부분을 처리한다.<br>
     * 화면에서 수행하는 부분을 mHanlder 로 통합<br>
     * 
     */
    public Handler mHandler = new Handler() {
        /**
         * @brief 화면 Control 을 위한 메시지 수신
         */
        @Override
        public void handleMessage(Message msg) {

            ERSCommon.Logi(TAG, "handleMessage msg.what = "
                        + msg.what);
            switch (msg.what) {
                case 210714: {
                    ERSCommon.Logi(TAG, "handleMessage ERSConstants.MSG.UI_STATUS_ELM");
                    // The layout falls back to 1 only while the license is unchecked; otherwise
                    // the current layout is kept, but it is still redrawn.
                    if(!EnterpriseLDManager.isLicenseChecked(mContext)) {
                        setLayoutStatus(1);
                    }
                    updateLayout(mContext);
                }
                    break;
                case 210715: {
                    hideProgress();
                    String ret = (String) msg.obj;
                    ERSCommon.Logi(TAG, "handleMessage ERSConstants.MSG.UI_STATUS_ROOM ret = " + ret);
                    // sendStatusMessage always attaches "success", which switches to the room
                    // layout; any other value keeps the current layout but still schedules the
                    // redraw below.
                    if(ret.equals("success")) {
                        setLayoutStatus(2);
                    }
                    // The redraw is deferred 300 ms through the 210730 case, which also checks
                    // whether the relay address dialog must be shown.
                    mHandler.sendEmptyMessageDelayed(210730, 300);

                }
                    break;

                case 210716: {
                    ERSCommon.Logi(TAG, "handleMessage ERSConstants.MSG.UI_STATUS_CONNECT mEMMRSBinder.isConnected() = "
                                + mEMMRSBinder.isConnected());
                    applyPointEvaluation();
                    // The connected layout is chosen only when the binder itself reports a
                    // connection; otherwise the old layout is redrawn.
                    if(mEMMRSBinder.isConnected()) {
                        setLayoutStatus(3);
                    }
                    updateLayout(mContext);
                }
                    break;

                case 210730: {
                    updateLayout(mContext);
                    // The relay IP/port dialog opens only when server-setting mode is on and
                    // ConfigUtil reports that the setting is still needed.
                    if(ERSConfig.UseServerSettingMode) {
                        if(ConfigUtil.isNeedSetting(mContext)) {
                            ERSActivity.this.showRelayDialog();
                        }
                    }
                }
                    break;

                case 210712: {
                    String roomNumber = (String) msg.obj;
                    String mode = "1";
                    // The third character of a six-character code selects the mode. For example,
                    // "452781" gives "2". Codes of any other length, or null, keep the default
                    // "1".
                    if(roomNumber != null && roomNumber.length() == 6) {
                        mode = roomNumber.substring(2, 3);
                    }
                    ERSCommon.Logi(TAG, "handleMessage ERSConstants.MSG.SMS_RECEIVER_MSG roomNumber = " + roomNumber);
                    setRoomNumberCode(roomNumber);
                    // Mode "2" stores FORCE_START_MODE and starts at once. Mode "1" starts only
                    // when silent mode is configured and the stored SILENTMODE flag is true. Any
                    // other mode only fills the code field.
                    if("2".equals(mode)) {
                        EnvStorage env = EnvStorage.getInstance(mContext);
                        env.setval("FORCE_START_MODE", true);
                        startRoom(mContext, roomNumber);
                    } else if("1".equals(mode)) {
                        if(ERSConfig.UseSilentMode) {
                            if(EnvStorage.getInstance(mContext).getval("SILENTMODE", false)) {
                                startRoom(mContext, roomNumber);
                            }
                        }
                    }
                    // Cleared so a later handleSilentRoom call does not post this same room code
                    // again.
                    mRoomNumber = "";
                }
                    break;
                case 210713: {
                    ERSCommon.Logi(TAG, "handleMessage ERSConstants.MSG.UI_STATUS_CHECK");
                    // Re-posts a pending silent-mode room code, then recomputes the layout from
                    // the license and service state.
                    handleSilentRoom();
                    refreshUi();
                }
                    break;
                default: {
                    ERSCommon.Logi(TAG, "handleMessage default msg.what = "
                                + msg.what);
                }
                    break;
                case 210722: {
                    if (mEMMRSBinder != null) {
                        ERSConstants.ServiceState status = mEMMRSBinder.getState();
                        ERSCommon.Logi(TAG, "handleMessage ERSConstants.MSG.NETWORK_OFF Status = " + status);
                        // A network-off message tears down only a session that is connecting or
                        // connected, then restores the code-entry controls.
                        if (status == ERSConstants.ServiceState.CONNECTED || status == ERSConstants.ServiceState.CONNECTING) {
                            stopConnection();
                            updateConnectingView(false);
                        }
                    }
                }
                    break;
                case 210717: {
                    String errMsg = (String)msg.obj;
                    ERSCommon.Logi(TAG, "handleMessage ERSConstants.MSG.MSG_ERROR errMsg = " + errMsg);
                    onServiceError(errMsg);
                }
                    break;
                case 210719: {
                    ERSCommon.Logi(TAG, "handleMessage ERSConstants.MSG.ACTIVITY_FINISH");
                    finish();
                }
                    break;

                case 210718: {
                    // The status value is only logged: 0 prints Enable, 1 prints Disable, anything
                    // else prints DISABLEREQ.
                    int status = (Integer) msg.obj;
                    ERSCommon.Logi(TAG, "handleMessage ERSConstants.MSG.DEVICE_ADMIN status = "
                                + (status == 0 ? "Enable" : (status == 1 ? "Disable" : "DISABLEREQ")));
                }
                    break;
                case 210724 :
                    ERSCommon.Logi(TAG, "handleMessage ERSConstants.MSG.CHECK_PERMISSION");
                    checkPermission(mContext);
                    break;
            }
        }
    };
    /**
     * Set by onActivityResult for PROVIDER_INSTALL_REQUEST_CODE; onPostResume retries the install
     * once and then clears it.
     */
    public boolean mProviderInstallPending = false;
    public boolean mLayoutListenerAdded = false;
    /**
     * Detects the soft keyboard by comparing the visible frame with the root height. For example,
     * with a 2000 px root and a frame bottom at 1500, the difference of 500 exceeds 2000 × 0.15 =
     * 300, so onShowKeyboard runs; a difference of 100 calls onHideKeyboard.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            mRootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = mRootView.getRootView().getHeight();
            final double KEYBOARD_HEIGHT_RATIO = 0.15;
            int heightDiff = screenHeight - (r.bottom);
            if (heightDiff > screenHeight * KEYBOARD_HEIGHT_RATIO) {
                ERSActivity.this.onShowKeyboard();
            } else {
                ERSActivity.this.onHideKeyboard();
            }
        }
    };
    public PermissionDialog mPermissionDialog = null;

    /**
     * IP PORT Dialog 확인
     */
    public View.OnClickListener mIPPortConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both fields live in mRelayDialog, so this listener only works after showRelayDialog
            // has created that dialog.
            EditText ipET = (EditText) ERSActivity.this.mRelayDialog.findViewById(R.id.edittext);
            EditText portET = (EditText)ERSActivity.this.mRelayDialog.findViewById(R.id.edittextPort);
            boolean isValidPort = false;
            // An empty port leaves isValidPort false, so an empty port is rejected with the
            // invalid-port toast. For example, "8080" passes and "70000" fails the 0–65535 range.
            if(!"".equals(portET.getText().toString())) {
                isValidPort = ERSActivity.this.isValidPort(Integer.valueOf(portET.getText().toString()));
            }
            // The address length is checked first, so an address that is too long reports the
            // address error even when the port is also bad.
            if(ipET.getText().length() <= RelayIpPortDialog.MAX_ADDRESS_LENGTH) {
                if(isValidPort) {
                    // Both values are saved to EnvStorage only after both checks pass, and the
                    // dialog closes only on success, so the user can correct the input.
                    EnvStorage.getInstance(ERSActivity.this).setval("ONPREM_IP", ipET.getText().toString());
                    EnvStorage.getInstance(ERSActivity.this).setval("ONPREM_PORT", "".equals(portET.getText().toString()) ? -1 : Integer.valueOf(portET.getText().toString()));
                    ERSActivity.this.mRelayDialog.dismiss();
                } else {
                    CommonUtil.showToast(ERSActivity.this, R.string.ers_ipport_invalid_port);
                }
            } else {
                CommonUtil.showToast(ERSActivity.this, R.string.ers_ipport_invalid_address);
            }
        }
    };

    /**
     * IP PORT Dialog 취소
     */
    public View.OnClickListener mIPPortCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ERSActivity.this.mRelayDialog.dismiss();
        }
    };
    /**
     * 화면 종료 confirm 확인
     */
    public View.OnClickListener mStopConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // stopConnection disconnects only in the CONNECTING or CONNECTED state; the dialog is
            // dismissed whatever the state was.
            stopConnection();
            ERSActivity.this.mStopDialog.dismiss();
        }
    };
    /**
     * 화면 종료 confirm 취소
     */
    public View.OnClickListener mStopCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ERSActivity.this.mStopDialog.dismiss();
        }
    };

    /**
     * @brief ERS Activity 초기 설정 Pending 사항<br>
     * 
     */
    public final void initPending() {
    }

    /**
     * On Android M and newer this does nothing; only older devices get the one-time permission
     * notice below.
     */
    public final void checkPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            checkBelowAndroidMPermission(context);
        }
    }

    /**
     * Used as the action for a failed provider install and for cancelling its error dialog.
     */
    public final void noop() { }

    public final void requestPermissionCheck(Context context) {
        // Posting defers the check to the handler's CHECK_PERMISSION case, which calls
        // checkPermission with mContext once the current onCreate pass has finished.
        mHandler.sendEmptyMessage(210724);
    }
    /**
     * @brief Service Connect 이후 실행 동작<br>
     * SMS 로 부터 Room Number 가 전달 된경우 자동실행 하도록 처리
     */
    public final void handleSilentRoom() {
        // Silent start needs either a checked license or ScreenMode 2, which
        // nonSamSungDeviceSupport sets. A stored room code is then re-sent to the handler's SMS
        // case after 300 ms.
        boolean isLAA = EnterpriseLDManager.isLicenseChecked(mContext);
        if (isLAA || ERSConfig.ScreenMode == 2) {
            if (mRoomNumber != null && !"".equals(mRoomNumber)) {
                Message msg = mHandler.obtainMessage(210712);
                msg.obj = mRoomNumber;
                mHandler.sendMessageDelayed(msg, 300);
            }
        }
    }

    public final void setRoomNumberCode(String roomNumber) {

        ERSCommon.Logv(TAG, "setRoomNumberCode roomNo = " + roomNumber);
        // Setting the text fires both text watchers, so the start button becomes enabled when the
        // code has six characters; the selection puts the cursor at the end.
        mCodeEditText.setText(roomNumber);
        mCodeEditText.setSelection(roomNumber.length());
    }

    public final void startRoom(Context context, String roomNumber) {  // check Network Status
        ERSCommon.Logi(TAG, "RoomStart NetworkStatusUtils.isNetworkAlive(context) = " + NetworkStatusUtils.isNetworkAlive(context));
        // Without a live network the connection is not attempted; the error view of the current
        // layout shows the network message instead.
        if (NetworkStatusUtils.isNetworkAlive(context)) {
            setErrorText("");
            onClickStart(roomNumber);
        } else {
            setErrorText(getString(R.string.ers_err_requirenetwork));
        }
    }

    /**
     * Chooses the layout message. The license layout is chosen when the license is unchecked and
     * the device status is 1. An unknown state does nothing. STOPPED or IDLE gives the room
     * layout. CONNECTING or CONNECTED gives the connected layout, or the room layout when
     * isNetworkOn is false.
     */
    public final void updateUi(boolean isNetworkOn) {
        ERSConstants.ServiceState status = ERSConstants.ServiceState.UNKNOWN;
        boolean isKELMActivated = EnterpriseLDManager.isLicenseChecked(mContext);
        try {
            // When no binder is bound yet, the NullPointerException is caught and the state stays
            // UNKNOWN, so updateUi returns without a message unless the license layout applies.
            status = mEMMRSBinder.getState();
        } catch (NullPointerException e) {
            ERSCommon.Loge(TAG, "updateUISendMag NullPointerException!! " + e.getMessage());
        }
        ERSCommon.Loge(TAG, "updateUISendMag 1-1 isKELMLicenseActivated = " + isKELMActivated
                    + ", mDeviceSupportStatus = " + mDeviceSupportStatus
                     + ", serviceState = " + status + ", isNetworkOn = " + isNetworkOn);
        if (!isKELMActivated && mDeviceSupportStatus == 1) {
            sendStatusMessage(210714);
        } else if (status == ERSConstants.ServiceState.UNKNOWN) {
            // Leaves the current layout untouched when the service state could not be read.
            return;
        } else if (status == ERSConstants.ServiceState.STOPPED || status == ERSConstants.ServiceState.IDLE) {
            sendStatusMessage(210715);
        } else if (status == ERSConstants.ServiceState.CONNECTING || status == ERSConstants.ServiceState.CONNECTED) {
            if (!isNetworkOn) {
                sendStatusMessage(210715);
            } else {
                sendStatusMessage(210716);
            }
        }
    }

    /**
     * 상태에 따라서 화면을 갱신 하도록 한다.<br>
     */
    public final void refreshUi() {

        // Always passes true, so from here a connecting or connected service always leads to the
        // connected layout.
        updateUi(true);
    }

    /**
     * Only the three layout messages are handled; any other code is silently ignored. The room
     * message carries "success" because the handler's room case checks for it before switching
     * layouts.
     */
    public final void sendStatusMessage(int msgType) {
        Message msg;
        switch (msgType) {
            case 210715: {
                msg = mHandler.obtainMessage(210715);
                msg.obj = "success";
                mHandler.sendMessage(msg);
            }
            break;
            case 210716: {
                mHandler.sendEmptyMessage(210716);
            }
            break;
            case 210714: {
                mHandler.sendEmptyMessage(210714);
            }
            break;
        }
    }

    public final int getLayoutStatus() {
        return this.mLayoutStatus;
    }

    public final void setLayoutStatus(int layoutStatus) {
        this.mLayoutStatus = layoutStatus;
    }

    public final void checkBelowAndroidMPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ERSCommon.Loge(TAG, "checkBelowAndroidMPermission");
            EnvStorage env = EnvStorage.getInstance(context);
            // The PERMISSION_CONFIRM flag is stored only when the dialog's button is pressed, so
            // the dialog reappears on every check until the user confirms it.
            if(!env.getval("PERMISSION_CONFIRM", false)) {
                HashMap<String, PermissionsGroupsInfo> permissions = null;
                try {
                    permissions = PermissionsGroupsInfo.getPermissionGroup(context);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // A NameNotFoundException leaves permissions null, and an empty map has nothing to
                // list; in both cases no dialog is shown.
                if (permissions != null && !permissions.isEmpty()) {
                    mPermissionDialog = new PermissionDialog(mContext, permissions, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EnvStorage env = EnvStorage.getInstance(mContext);
                            env.setval("PERMISSION_CONFIRM", true);
                            mPermissionDialog.dismiss();
                        }
                    });
                    mPermissionDialog.show();
        		}
			}
		}
	}

    /**
     * Connect<br>
     * Check RoomNumber Validation<br>
     * startConnection 호출 -> Service 를 통해서 Server 접속
     * @param roomNumber
     *            the room number
     */
    public final void connectRoom(String roomNumber) {
        StringBuilder serverInfo = new StringBuilder();
        // ConfigUtil.isValidRoomNumber validates the code and writes the matching server data into
        // serverInfo for use by startConnection.
        if (!ConfigUtil.isValidRoomNumber(roomNumber, serverInfo)) {
            onServiceError(getString(R.string.invalidCodeErrMsg));
            return;
        }
        // When the relay address is still unset, the dialog opens and an error is reported instead
        // of connecting.
        if(ERSConfig.UseServerSettingMode && ConfigUtil.isNeedSetting(this)) {
            showRelayDialog();
            onServiceError(getString(R.string.cannot_connect_to_server));
            return;
        }
        // The 6 is the end index used to cut the room part out of the code in startConnection.
        startConnection(roomNumber, 6, serverInfo.toString());
    }

    /**
     * 접속 Start 수행<br>
     * Service 호출
     * @param roomNumber
     *            the room number
     * @param subString
     *            the sub string
     * @param serverInfo
     *            the server info
     */
    public final void startConnection(String roomNumber, int subString, String serverInfo) {
        // Only if settingServerIP accepts serverInfo and mServerInfo does the service connect. For
        // example, code "123456" sends substring(3, 6) = "456". A rejected setting shows the
        // invalid-code error.
        if(ConfigUtil.settingServerIP(this, serverInfo, mServerInfo)) {
            mEMMRSBinder.startConnectionService(roomNumber.substring(3, subString));
        } else {
            onServiceError(getString(R.string.invalidCodeErrMsg));
        }
    }

    public final void stopConnection() {
        ERSConstants.ServiceState status = mEMMRSBinder.getState();
        ERSCommon.Logd(TAG, "onStopConnection 1-1 state = " + status);
        // disconnect is called only for an active or pending session; a STOPPED or IDLE service is
        // left alone.
        if (status == ERSConstants.ServiceState.CONNECTING || status == ERSConstants.ServiceState.CONNECTED) {
            mEMMRSBinder.disconnect();
        }
    }

    /**
     * 접속 Start 시 UI 업데이트<br>
     * Connecting Text 표시<br>
     * @param isConnecting
     *            the is connecting
     */
    public final void updateConnectingView(boolean isConnecting) {

        // While connecting, the start button and code field are hidden and disabled. Otherwise
        // they return, and the button is enabled only when the code has at least six characters,
        // matching the text watcher's rule.
        if (isConnecting) {
            mStartButton.setEnabled(false);
            mStartButton.setVisibility(View.INVISIBLE);
            mCode_Layout.setVisibility(View.INVISIBLE);
            mRoomTextView.setText(getString(R.string.ers_connecting));
        } else {
            if (mCodeEditText.getText().length() < 6) {
                mStartButton.setEnabled(false);
            } else {
                mStartButton.setEnabled(true);
            }
            mStartButton.setVisibility(View.VISIBLE);
            mCode_Layout.setVisibility(View.VISIBLE);
            mRoomTextView.setText(getString(R.string.requestConnectionCodeMessage));
        }
    }

    public final boolean isValidPort(int port) {
        // Accepts 0 through 65535, the full range of a TCP/UDP port number.
        return port >= 0 && port <= 65535;
    }

    public final void updateLayout(Context context) {
        boolean isKELMActivated = EnterpriseLDManager.isLicenseChecked(context);
        ERSCommon.Logv(TAG, "updateLayout isLicenseChecked = " + isKELMActivated + ", getLayoutStatus() = " + getLayoutStatus());
        // In the connected layout, the silent-mode and server-setting menu items are hidden. They
        // may still be null before onCreateOptionsMenu runs, which is why each item is
        // null-checked.
        if (getLayoutStatus() == 3) {
            if (ERSConfig.UseAllowAdminSetting) {
                if (mSilentModeMenuItem != null) {
                    mSilentModeMenuItem.setVisible(false);
                }
            }
            if (ERSConfig.UseServerSettingMode) {
                if (mSettingMenuItem != null) {
                    mSettingMenuItem.setVisible(false);
                }
            }
            mElmLayout.setVisibility(View.INVISIBLE);
            mRoomLayout.setVisibility(View.INVISIBLE);
            mConnectLayout.setVisibility(View.VISIBLE);
            mBottomLinearLayout.setVisibility(View.VISIBLE);

        } else if (getLayoutStatus() == 2) {
            if (ERSConfig.UseAllowAdminSetting) {
                if(mSilentModeMenuItem != null) {
                    mSilentModeMenuItem.setVisible(true);
                }
            }
            if (ERSConfig.UseServerSettingMode) {
                if(mSettingMenuItem != null) {
                    mSettingMenuItem.setVisible(true);
                }
            }
            mElmLayout.setVisibility(View.INVISIBLE);
            mRoomLayout.setVisibility(View.VISIBLE);
            mConnectLayout.setVisibility(View.INVISIBLE);
            mBottomLinearLayout.setVisibility(View.VISIBLE);
            updateConnectingView(false);

            showKeyboard();
            return;

        } else {
            if (ERSConfig.UseAllowAdminSetting && mSilentModeMenuItem != null) {
                mSilentModeMenuItem.setVisible(false);
            }
            if (ERSConfig.UseServerSettingMode && mSettingMenuItem != null) {
                mSettingMenuItem.setVisible(false);
            }
            mElmLayout.setVisibility(View.VISIBLE);
            mRoomLayout.setVisibility(View.INVISIBLE);
            mConnectLayout.setVisibility(View.INVISIBLE);

            // The activate button hides itself when clicked; a return to this layout shows it
            // again and ends the progress state.
            if(mActivateButton.getVisibility() == View.INVISIBLE) {
                hideProgress();
                mActivateButton.setVisibility(View.VISIBLE);
            }
			// performClick runs the activate listener right away, which starts license activation,
			// hides the button and shows progress; the guide text then switches to the auto-start
			// message.
			if(mAutoStart) {
				mAutoStart = false;
				mActivateButton.performClick();
				mElmGuideText.setText(getString(R.string.activateEdmLicenseAutoStart));
			} else {
				mElmGuideText.setText(getString(R.string.activateEdmLicenseNeedMessage));
			}

            if(mElmErrorView.getVisibility() == View.VISIBLE) {
                mElmErrorView.setVisibility(View.INVISIBLE);
            }
            mBottomLinearLayout.setVisibility(View.INVISIBLE);

        }

        // Reached only for the connected and license layouts, which have no text entry.
        hideKeyboard();

    }

    /**
     * 각 View 를 초기화 처리<br>
     * Listener 등록 등<br>
     * 
     */
    public final void findViews() {
        // Must run after setContentView in onCreate, since every lookup below reads the inflated
        // ers_base layout.
        Resources resources = getResources();
        // Looks up the framework's action_bar_title id by name to pad the action bar title; this
        // assumes the platform action bar view is present.
        int titleId = resources.getIdentifier("action_bar_title", "id", "android");
        TextView titleTextView = (TextView)findViewById(titleId);

        // action bar title 의 시작 padding 설정
        titleTextView.setPadding((int)resources.getDimension(R.dimen.TitleBar_TextPaddingStart), titleTextView.getPaddingTop(), titleTextView.getPaddingRight(), titleTextView.getPaddingBottom());

        mElmLayout = (RelativeLayout) findViewById(R.id.ers_base_elm);
        mRoomLayout = (RelativeLayout) findViewById(R.id.ers_base_room);
        mConnectLayout = (RelativeLayout) findViewById(R.id.ers_base_connect);
        mElmGuideText = (TextView) findViewById(R.id.elmguidetext);
        mActivateButton = (Button) findViewById(R.id.activateButton);
        mActivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If license activation throws, nonSamSungDeviceSupport switches the screen to its
                // fallback mode. The button is hidden and progress is shown in either case, until
                // updateLayout or the room message hides it again.
                try{
                    ConfigUtil.activateKnoxLicense(mContext);
                } catch(Exception e) {
                    e.printStackTrace();
                    nonSamSungDeviceSupport();
                }
                v.setVisibility(View.INVISIBLE);
                showProgress();
                if (mElmErrorView.getVisibility() == View.VISIBLE) {
                    mElmErrorView.setVisibility(View.INVISIBLE);
                }
            }
        });
        mElmErrorView = (TextView) findViewById(R.id.elmerrorView);
        mBottomLinearLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        TextView eulaLinkTV = (TextView) findViewById(R.id.eula_link);
        eulaLinkTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEula(mContext);
            }
        });
        TextView opensourceLinkTV = (TextView) findViewById(R.id.opensoure_link);
        opensourceLinkTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOpenSourceLicense(mContext);
            }
        });
        mVersionTextView = (TextView) findViewById(R.id.version_text_view);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        showVersion();
        mRoomTextView = (TextView) findViewById(R.id.room_text);
        mCode_Layout = (LinearLayout) findViewById(R.id.code_layout);
        mCodeEditText = (EditText) findViewById(R.id.code);
        mCodeEditText.requestFocus();
        mCodeEditText.addTextChangedListener(createCodeTextWatcher());
        mCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter on the keyboard starts a connection only with at least six characters and
                // the DONE action; returning false keeps the input method's default handling.
                if (mCodeEditText.getText().length() >= 6) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        setErrorText("");
                        String room = v.getText().toString();
                        onClickStart(room);
                    }
                }
                return false;
            }
        });
        // A second watcher on the same field keeps the start button enabled only at six or more
        // characters, matching updateConnectingView.
        mCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() < 6) {
                    mStartButton.setEnabled(false);
                } else {
                    mStartButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        mErrorView = (TextView) findViewById(R.id.errorView);
        mStartButton = (Button) findViewById(R.id.startButton);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String roomNumber = mCodeEditText.getText().toString();
                // Goes through startRoom so the network check runs before onClickStart.
                startRoom(mContext, roomNumber);

            }
        });

        findViewById(R.id.stopButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each click; its confirm listener stops the connection
                // and its cancel listener only closes it.
                mStopDialog = new CustomDialog(ERSActivity.this, mStopCancelListener, mStopConfirmListener);
                mStopDialog.setTitle(getString(R.string.ers_question_remotesupport_exit));
                mStopDialog.setButtonText(getString(R.string.ers_question_remotesupport_exit_no), getString(R.string.ers_question_remotesupport_exit_yes));

                mStopDialog.show();
            }
        });
        mRoomGuideText = (TextView) findViewById(R.id.roomguidetext);
    }

    /**
     * 배경 아이콘 레이아웃에 UI Point 설정
     * 
     */
    public final void applyPointEvaluation() {

        // Set UI
        PointEvaluationMgr.setUIPoint(mContext, R.id.backgroundIconLayout);
    }

    /**
     * Start Button 표시<br>
     * Code Layout Edit View 표시<br>
     * 
     */
    public final void showStartView() {
        try {
            // Wrapped in runOnUiThread because onServiceError, which calls this, can run from
            // service callbacks off the main thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mStartButton.setVisibility(View.VISIBLE);
                    mCode_Layout.setVisibility(View.VISIBLE);
                    mRoomTextView.setText(getString(R.string.requestConnectionCodeMessage));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    public final TextWatcher createCodeTextWatcher() {


        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ERSActivity.this.mErrorView.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        };
    }

    /**
     * EULA 를 보여준다.
     * 
     * @param context
     *            the context
     */
    public final void showEula(Context context) {
        mEulaPopup = new PopupWebView(context);

        if (mEulaPopup.isVisible()) {
            return;
        }

        String url = "";

        // A non-release build loads the on-premises EULA asset; a release build loads the standard
        // one.
        if (!ERSUtils.isKMReleaseMode(ERSActivity.this)) {
            url = "file:///android_asset/eula/rs_onprem_eula.html";
        } else {
            url = "file:///android_asset/eula/rs_eula.html";
        }

        if (url.length() > 0) {
            mEulaPopup.show(getString(R.string.userAggreement), url);
        }
    }

    /**
     * 에러 메시지를 설정한다.
     * 
     * @param err
     *            the err
     */
    public final void setErrorText(final String err) {
        // Runs on the UI thread. Layout 2 writes to mErrorView and uses GONE for an empty message;
        // layout 1 writes to mElmErrorView and uses INVISIBLE. The connected layout shows no
        // error. For example, setErrorText("") hides whichever view applies.
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getLayoutStatus() == 2) {
                        mErrorView.setText(err);
                        mErrorView.setVisibility(err.length() == 0 ? View.GONE : View.VISIBLE);
                    } else if (getLayoutStatus() == 1){
                        mElmErrorView.setText(err);
                        mElmErrorView.setVisibility((err.length() == 0 ? View.INVISIBLE : View.VISIBLE));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void hideKeyboard() {
        InputMethodManager imm;
        // 키보드를 숨긴다
        View focusView = getCurrentFocus();
        // The window token comes from the focused EditText when there is one, otherwise from the
        // code field, so the keyboard can be closed even when focus has moved elsewhere.
        if (focusView != null && focusView instanceof EditText) {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        } else {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCodeEditText.getWindowToken(), 0);
        }

    }

    public final void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
        mCodeEditText.setCursorVisible(false);
        // FLAG_NOT_TOUCHABLE blocks all touches on the window until hideProgress clears it, so
        // every showProgress call needs a later hideProgress, usually from updateLayoutUi or the
        // room message.
        this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public final void hideProgress() {

        mProgressBar.setVisibility(View.INVISIBLE);
        mCodeEditText.setCursorVisible(true);
        
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        
    }

    /**
     * 오픈 소스 라이센스를 보여준다.
     * 
     * @param context
     *            the context
     */
    public final void showOpenSourceLicense(Context context) {
        mLicensePopup = new PopupWebView(context);
        if (mLicensePopup.isVisible()) {
            return;
        }
        // Loads the bundled license HTML from the app assets into a new PopupWebView each call.
        mLicensePopup.show(getString(R.string.TitleOpenSourceLicense), "file:///android_asset/license/rs_license_texts.html");
    }

    /**
     * action bar title 설정
     */
    public final void setActionBarTitle() {

        try {
            // getActionBar returns null when the theme has no action bar; the NullPointerException
            // is caught so the title is simply left unset.
            getActionBar().setTitle(R.string.app_name);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * 서비스 상태에 따라 접속을 시작하거나 중지한다.
     * 
     * @param roomNumber
     */
    public final void onClickStart(String roomNumber) {
        // Shows progress and the connecting view first, then acts on the state. STOPPED or IDLE
        // records the room and connects. CONNECTING acts as a cancel and disconnects. Any other
        // state only removes the progress overlay.
        ERSConstants.ServiceState status = mEMMRSBinder.getState();
        ERSCommon.Logd(TAG, "onClickStart 1-1 state = " + status);
        showProgress();
        updateConnectingView(true);
        if (status == ERSConstants.ServiceState.STOPPED || status == ERSConstants.ServiceState.IDLE) {
            ConnConfig.setRoomNo(roomNumber);
            connectRoom(roomNumber);
        } else if(status == ERSConstants.ServiceState.CONNECTING) {
            mEMMRSBinder.disconnect();
        } else {
            hideProgress();
        }
    }

    /**
     * 버전 정보를 표시한다.
     */
    public final void showVersion() {
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            // API 28 and newer read the long version code; older releases read the int versionCode
            // field. Both produce text such as "<label> 3.4.1(341)".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mVersionTextView.setText(getResources().getString(R.string.ers_version)
                            + " "
                            + pi.versionName
                            + "(" + pi.getLongVersionCode() + ")");
            } else {
                mVersionTextView.setText(getResources().getString(R.string.ers_version)
                            + " "
                            + pi.versionName
                            + "(" + pi.versionCode + ")");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    public final void showRelayDialog() {
        // A new dialog is created each time, and the IP/port listeners read their fields from
        // whichever dialog is current in mRelayDialog.
        mRelayDialog = new RelayIpPortDialog(ERSActivity.this, mIPPortConfirmListener, mIPPortCancelListener);
        mRelayDialog.show();
    }

    public final void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open for the room layout even when the field already had
        // focus before the layout changed.
        imm.showSoftInput(mCodeEditText, InputMethodManager.SHOW_FORCED);
    }

    public final void nonSamSungDeviceSupport() {

        int iversion = 210;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Dots are removed and the digits parsed, so versionName "3.4.1" becomes 341; the
            // value is only written to the log below.
            String strVersion = packageInfo.versionName.replace(".", "");
            iversion = Integer.valueOf(strVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

		/* 지원 단말 버전 구분 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDeviceSupportStatus = 2;
            ERSConfig.ScreenMode = 2;
        } else {
            CommonUtil.showToast(ERSActivity.this, R.string.ers_err_notsupporteddevice);
            mHandler.sendEmptyMessageDelayed(210719, 1000);
            mDeviceSupportStatus = 0;
        }
        ERSCommon.Loge(TAG, "nonSamSungDeviceSupport 1-1 iversion = " + iversion + ", mDeviceSupportStatus = " + mDeviceSupportStatus);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ERSCommon.Logv(TAG, "onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode);
        switch(requestCode) {
            // Only a flag is set here, because the retry must wait until the activity has resumed;
            // onPostResume performs it.
            case PROVIDER_INSTALL_REQUEST_CODE: {
                mProviderInstallPending = true;
            }
            break;
        }
		// A cancelled license-related result asks the user to continue. Yes retries device admin
		// enabling, and falls back to nonSamSungDeviceSupport if that throws; No closes the
		// activity.
		if (requestCode == KELM_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
			AlertDialog.Builder alertDialog = DialogUtil.makeAlertDialogBuilder(mContext, R.string.ers_perm_m_dialog_ing);
			alertDialog.setPositiveButton(R.string.ers_perm_m_dialog_ing_yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						EnterpriseLDManager.enableDeviceAdmin(mContext, true);
					} catch (Exception e) {
						e.printStackTrace();
						nonSamSungDeviceSupport();
					}
				}
			});
			alertDialog.setNegativeButton(R.string.ers_perm_m_dialog_ing_no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			AlertDialog dialog = alertDialog.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					DialogUtil.AlertDialogBTNs(mContext, dialogInterface);
				}
			});
			dialog.show();
		}
        // The superclass result handling runs after this class's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 버전 체크 다이얼로그 시 사용 FCT
     * 
     * @param update
     *            the update
     */
    @Override
    public void onAgentUpdateCheck(boolean update) {
        ERSCommon.Logv(TAG, "onAgentUpdateCheck = " + update);
        // Removes any pending finish message first, so a timed close does not dismiss the update
        // question. The dialog is built on the UI thread, and both buttons end the activity; Yes
        // opens the store page before finishing.
        mHandler.removeMessages(210719);
        try {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder alertDialog;
                    alertDialog = DialogUtil.makeAlertDialogBuilder(mContext,
                            R.string.ers_newversion_q);
                    alertDialog.setPositiveButton(R.string.ers_newversion_yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            VersionManager.moveToPlayStore(ERSActivity.this);
                            finish();
                        }
                    });
                    alertDialog.setNegativeButton(R.string.ers_newversion_no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    mAlertDialog = alertDialog.create();
                    mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            DialogUtil.AlertDialogBTNs(mContext, dialogInterface);
                        }
                    });
                    mAlertDialog.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Callback On Error.
     * 
     * @param error
     *            the error
     */
    @Override
    public void onServiceError(int error) {
        // Converts the numeric code to text through ErrorMgr and reuses the string overload, so
        // both error paths update the screen the same way.
        String msg = ErrorMgr.errorCodeToMag(mContext, error);
        ERSCommon.Logd(TAG, "onServiceError errCode = " + error + ", errorMsg = " + msg);
        onServiceError(msg);
    }

    /**
     * The Callback On Error.
     * 
     * @param error
     *            the error
     */
    @Override
    public void onServiceError(String error) {
        ERSCommon.Logd(TAG, "onServiceError : " + error);
        // Shows the message in the current layout's error view, resets the start button for the
        // binder's state and restores the code-entry controls; mEMMRSBinder must be non-null here.
        setErrorText(error);
        updateLayoutUi(mEMMRSBinder.getState());
        showStartView();
    }

    /**
     * The Callback On File TransferService Started.
     */
    @Override
    public void onFileSendStarted() {

        ERSCommon.Logv(TAG, "onFileSendStarted");
    }

    /**
     * The Callback On File TransferService Progress.
     * 
     * @param progress
     *            the progress
     */
    @Override
    public void onFileSendProgress(int progress) {

        ERSCommon.Logv(TAG, "onFileSendProgress percent = " + progress);
    }

    /**
     * The Callback On File TransferService Finished.
     */
    @Override
    public void onFileSendFinished() {
        ERSCommon.Logv(TAG, "onFileSendFinished");

    }

    /**
     * The Callback On File Receive Started.
     */
    @Override
    public void onFileRecvStarted() {

        ERSCommon.Logv(TAG, "onFileRecvStarted");
    }

    /**
     * The Callback On File Receive Finished.
     */
    @Override
    public void onFileRecvFinished() {
        ERSCommon.Logv(TAG, "onFileRecvFinished");

    }

    /**
     * The Callback On ServiceState Changed  .
     */
    @Override
    public void onServiceStateChanged() {
        // Moves mUIState through a small state machine. IDLE is ignored while CONNECTING,
        // refreshes the screen when CONNECTED, and otherwise sets ENABLED. CONNECTING is accepted
        // only from ENABLED. STOPPED sets DISABLED. DESTROY sets DISABLED and closes every
        // activity in the task through finishAffinity. Any other state is ignored.
        ERSConstants.ServiceState state = mEMMRSBinder.getState();
        ERSCommon.Logv(TAG, "onServiceStateChanged 1-1 state = " + state + ", mState = "
                    + mUIState);
        if(state == ERSConstants.ServiceState.IDLE) {
            if(mUIState == State.CONNECTING) {
                return;
            } else if (mUIState == State.CONNECTED) {
                refreshUi();
                return;
            }
            mUIState = State.ENABLED;
        } else if(state == ERSConstants.ServiceState.CONNECTING) {
            if (mUIState == State.ENABLED) {
                mUIState = State.CONNECTING;
            } else {
                return;
            }
        } else if(state == ERSConstants.ServiceState.STOPPED) {
            mUIState = State.DISABLED;
        } else if(state == ERSConstants.ServiceState.DESTROY) {
            mUIState = State.DISABLED;
            finishAffinity();
        } else {
            return;
        }
    }

    /**
     * The Callback On ServiceConnection Completed.
     * 
     * @param binder
     *            the binder
     */
    @Override
    public void onServiceConnectionCompleted(IBinder binder) {
        ERSCommon.Logv(TAG, "onConnectionCompleted binder isConnected() = " + ((ERSService.EMMRSBinder) binder).isConnected());
        // Takes the binder from the callback as well, marks the UI as connected and recomputes the
        // layout before announcing the start.
        mEMMRSBinder = ((ERSService.EMMRSBinder) binder);
        mUIState = State.CONNECTED;
        refreshUi();

        CommonUtil.showToast(ERSActivity.this, R.string.remoteSupportStarted);
        // The activity finishes itself two seconds after a successful connection unless
        // onAgentUpdateCheck removes this message first.
        mHandler.sendEmptyMessageDelayed(210719, 2000);

        // The background thread only posts straight back to the UI thread, where it closes the
        // keyboard and makes the bottom layout visible.
        new Thread(new Runnable() {

            @Override
            public void run() {
                ERSActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard();
                        if(mBottomLinearLayout.getVisibility() == View.GONE
                                    || mBottomLinearLayout.getVisibility() == View.INVISIBLE) {
                            mBottomLinearLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The Callback On ServiceSucess Connecting.
     * 
     * @param ip
     *            the ip
     * @param port
     *            the port
     */
    @Override
    public void onServiceSucessConnecting(String ip, int port) {

        ERSCommon.Logv(TAG, "onSucessConnection ip : " + ip + ", port : " + port + ", mEMMRSBinder.isConnected() =  " + mEMMRSBinder.isConnected());
        ERSCommon.Logv(TAG, "onSucessConnection mEMMRSBinder.getState() : " + mEMMRSBinder.getState());
        // Resets the start button text and removes the progress overlay for the state the binder
        // reports after the connection succeeds.
        updateLayoutUi(mEMMRSBinder.getState());
    }

    public final void updateLayoutUi(final ERSConstants.ServiceState status) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The button is enabled first. In STOPPED or IDLE it shows Start and is
                    // disabled again below six characters; in CONNECTING it shows Stop; other
                    // states keep the current text. Progress is always hidden, which ends the
                    // touch block set by onClickStart.
                    mStartButton.setEnabled(true);
                    if(status == ERSConstants.ServiceState.STOPPED || status == ERSConstants.ServiceState.IDLE) {
                        mStartButton.setText(R.string.start);
                        if (mCodeEditText.getText().length() < 6) {
                            mStartButton.setEnabled(false);
                        }
                    } else if(status == ERSConstants.ServiceState.CONNECTING) {
                        mStartButton.setText(R.string.stop);
                    }
                    hideProgress();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The Callback On ServiceConnection Completed(binder is null).
     */
    @Override
    public void onServiceDisconnectionCompleted() {
        ERSCommon.Logv(TAG, "onServiceDisconnectionCompleted");
        // Recomputes the layout, resets the start button and closes a stop-confirmation dialog
        // that is still showing, since there is no longer a session to stop.
        refreshUi();
        updateLayoutUi(mEMMRSBinder.getState());
        if (mStopDialog != null && mStopDialog.isShowing()) {
            mStopDialog.dismiss();
        }
    }

    /**
     * A call-back function called while this activity is creating.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mAutoStart = true;
        System.out.println("======= Remote Support Information =======");
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                System.out.println("versionCode : " + packageInfo.getLongVersionCode());
            } else {
                System.out.println("versionCode : " + packageInfo.versionCode);
            }
            System.out.println("RS versionName : " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        System.out.println("RS Package Name : " + mContext.getPackageName());
        System.out.println("Android Version : " + android.os.Build.VERSION.RELEASE + ", " + android.os.Build.VERSION.SDK_INT);
        System.out.println("Device MODEL : " + android.os.Build.MODEL);
        System.out.println("Device FINGERPRINT : " + android.os.Build.FINGERPRINT);
        System.out.println("==========================================");

        // Mode settings must load first, because the UseSilentMode check and later config reads
        // depend on them.
        ERSConfig.rsModeSettings(this);
        if(ERSConfig.UseSilentMode) {
            Intent intent = getIntent();
            // An update request takes priority; in that case the room code from the intent is not
            // read.
            boolean isUpdate = CommonUtil.getIntentBoolean(intent, "NEED_UPDATE");
            if (isUpdate) {
                onAgentUpdateCheck(isUpdate);
            } else {
                mRoomNumber = CommonUtil.getIntentString(intent, "ROOM_NUMBER");
            }
            ERSCommon.Logi(TAG, "onCreate SilentModeRoomNo = " + mRoomNumber);

        }

        ERSCommon.init(mContext);
        ERSUtils.DismissKeyGuard(this, getWindow());
        // The receiver gets mHandler, so broadcasts arrive as the same handler messages that the
        // screen uses internally.
        mReceiver = new ERSReceiver(mHandler);
        ERSReceiver.ersRegisterReceiver(mContext, mReceiver, true);
        setContentView(R.layout.ers_base);

        // Runs before findViews, so mDeviceSupportStatus and ScreenMode are decided before the
        // service is started or bound.
        if (ConfigUtil.isNonSamSungDeviceSupport(mContext)) {
            nonSamSungDeviceSupport();
        }
        findViews();
        setActionBarTitle();
        ConfigUtil.initRSAKey();
        mServerInfo = ConfigUtil.getServerInfo(this);
        initPending();
        QOSManager.getInstance().checkNetworkSpeedLevel(mContext);
        // An unsupported device shows the error in the license layout's error view and never
        // starts the service; onStart then also skips binding.
        if (mDeviceSupportStatus == 0) {
            setErrorText(getString(R.string.ers_err_notsupporteddevice));
        } else {
            requestPermissionCheck(mContext);
            startService(new Intent(this, ERSService.class));
        }
        initLayoutListener();
        // Installs or updates the security provider asynchronously; the result arrives in
        // onProviderInstalled or onProviderInstallFailed.
        ProviderInstaller.installIfNeededAsync(this, this);
        // Marks the main activity as alive for other code that reads ERSConfig; onDestroy sets it
        // back to true.
        ERSConfig.isMainActivityDestroyed = false;
    }

    @Override
    public void onProviderInstalled() {

    }

    @Override
    public void onProviderInstallFailed(int errCode, Intent intent) {
        // A recoverable error shows the Play services dialog with PROVIDER_INSTALL_REQUEST_CODE,
        // so its result comes back through onActivityResult; an unrecoverable error is ignored.
        if (GooglePlayServicesUtil.isUserRecoverableError(errCode)) {
            GooglePlayServicesUtil.showErrorDialogFragment(errCode, this, PROVIDER_INSTALL_REQUEST_CODE, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    noop();
                }
            });
        } else {
            noop();
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // The install is retried only after a provider-install result, and the flag is cleared
        // even when no retry was needed.
        if (mProviderInstallPending) {
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        mProviderInstallPending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_menu, menu);
        // The menu items are captured so updateLayout can show or hide them per layout; they stay
        // null until the menu is created.
        mSilentModeMenuItem = menu.findItem(R.id.action_silentmoderun);
        mSettingMenuItem = menu.findItem(R.id.action_settingrun);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 백그라운드 서비스 중지<br>
     * 화면 Handler Clear<br>
     * 화면에서 등록한 Receiver 해제
     */
    @Override
    public void onDestroy() {
        ERSCommon.Logi(TAG, "onDestroy()");
        PointEvaluationMgr.setChecked(true);
        PointEvaluationMgr.checkSetOptLevel();

        if (mEMMRSBinder != null) {
            // Calls onServiceDisconnected directly so the callback is removed and an idle service
            // is stopped before unbindService, which does not deliver that callback itself.
            onServiceDisconnected(null);
            unbindService(this);
            mEMMRSBinder = null;
        }
        EnvStorage.getInstance(mContext).removeInstance();
        // Unregisters the receiver that onCreate registered through
        // ERSReceiver.ersRegisterReceiver.
        mContext.unregisterReceiver(mReceiver);
        mReceiver = null;
        if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
            mPermissionDialog.cancel();
            mPermissionDialog.dismiss();
            mPermissionDialog = null;
        }
        if (mLicensePopup != null && mLicensePopup.isVisible()) {
            mLicensePopup.close();
            mLicensePopup = null;
        }
        if (mEulaPopup != null && mEulaPopup.isVisible()) {
            mEulaPopup.close();
            mEulaPopup = null;
        }

        if (mStopDialog != null && mStopDialog.isShowing()) {
            mStopDialog.dismiss();
            mStopDialog = null;
        }

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        // Removes every message code the handler handles so no queued message runs against a
        // destroyed screen, then drops the handler.
        if(mHandler != null) {
            mHandler.removeMessages(210712);
            mHandler.removeMessages(210714);
            mHandler.removeMessages(210715);
            mHandler.removeMessages(210716);
            mHandler.removeMessages(210717);
            mHandler.removeMessages(210718);
            mHandler.removeMessages(210719);
            mHandler.removeMessages(210722);
            mHandler.removeMessages(210724);
            mHandler.removeMessages(210730);

            mHandler = null;
        }

        if (mLayoutListenerAdded) {
            // Before Jelly Bean only the older removeGlobalOnLayoutListener name exists; the
            // listener is removed only when initLayoutListener added it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mKeyboardListener);
            } else {
                mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardListener);
            }
        }

        ERSConfig.isMainActivityDestroyed = true;
        super.onDestroy();

    }

    /**
     * A call-back function called while this activity is pausing.
     */
    @Override
    public void onPause() {
        ERSCommon.Logi(TAG, "onPause()");
        super.onPause();
        // Closes the keyboard when the screen leaves the foreground.
        hideKeyboard();
    }

    /**
     * A call-back function called while this activity is resuming.
     */
    @Override
    public void onResume() {
        ERSCommon.Logi(TAG, "onResume()");
        super.onResume();
    }

    /**
     * A call-back function called while this activity is starting.
     */
    @Override
    public void onStart() {
        ERSCommon.Logi(TAG, "onStart()");
        super.onStart();
        // Binds only when no binder is held and the device is supported; BIND_AUTO_CREATE creates
        // the service if onCreate's startService has not done so yet.
        if (mEMMRSBinder == null) {
            if (mDeviceSupportStatus != 0) {
                ERSCommon.Logi(TAG, "bindService(ERSService) call");
                bindService(new Intent(this, ERSService.class), this, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * A call-back function called while new intent delivered.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Parses the intent the same way as onCreate. It calls handleSilentRoom right away because
        // the service may already be bound when a new intent reaches a running activity.
        if(ERSConfig.UseSilentMode) {
            boolean isUpdate = CommonUtil.getIntentBoolean(intent, "NEED_UPDATE");
            if(isUpdate) {
                onAgentUpdateCheck(isUpdate);
            } else {
                mRoomNumber = CommonUtil.getIntentString(intent, "ROOM_NUMBER");
                if(mEMMRSBinder != null) {
                    ERSCommon.Logi(TAG, "onNewIntent SilentModeRoomNo = " + mRoomNumber + ", mEMMRSBinder.getState() = " + mEMMRSBinder.getState());
                }
                handleSilentRoom();
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * OnServiceConnected() Call Service Class<br>
     * Binder 통신을 위한 Callback<br>
     * 
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        ERSCommon.Logi(TAG, "onServiceConnected()");
        mEMMRSBinder = ((ERSService.EMMRSBinder) binder);
        // The layout is recomputed before the callback is registered. The UI state is then set to
        // CONNECTED only when a session is already active.
        refreshUi();
        mEMMRSBinder.addServiceCallback(this);
        if (mEMMRSBinder.getState() == ERSConstants.ServiceState.CONNECTED) {
            mUIState = State.CONNECTED;
        }
        String errorMsg = mEMMRSBinder.getLastError();
        try {
            // Intent 로 전달된 에러가 있으면 우선 사용
            String intentError = CommonUtil.getIntentString(getIntent(), "ACTIVITY_ERROR_MSG");
            if (intentError != null && intentError.length() > 0 && !"".equals(intentError)) {
                errorMsg = intentError;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The error is posted with a 100 ms delay to the handler's error case, which calls
        // onServiceError.
        if (errorMsg != null && errorMsg.length() > 0) {
            Message msg = mHandler.obtainMessage(210717);
            msg.obj = errorMsg;
            mHandler.sendMessageDelayed(msg, 100);
        }
        // A silent-mode room code that arrived before binding is started now that the binder
        // exists.
        handleSilentRoom();
    }

    /**
     * onServiceDisconnected() Call Service Class<br>
     * Binder 통신을 위한 Callback<br>
     * 
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        ERSCommon.Logi(TAG, "onServiceDisconnected()");
        // Can be reached twice, once from onDestroy and once from the system, so a missing binder
        // simply returns.
        if (mEMMRSBinder == null) {
            ERSCommon.Loge(TAG, "onServiceDisconnected mEMMRSBinder == null");
            return;
        }

        mEMMRSBinder.removeServiceCallback(this);

        try {
            // Service 중지
            ERSConstants.ServiceState status = mEMMRSBinder.getState();
            ERSCommon.Logi(TAG, "onServiceDisconnected Check Termination Condition state = " + status);
            // The service is stopped only when CONNECTING, STOPPED or IDLE, so a connected session
            // keeps the service running after the screen goes away.
            if (status == ERSConstants.ServiceState.CONNECTING
                        || status == ERSConstants.ServiceState.STOPPED
                        || status == ERSConstants.ServiceState.IDLE) {
                ERSCommon.Logi(TAG, "onServiceDisconnected Stop Service : state = " + status);
                stopServiceSafely();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mEMMRSBinder = null;
    }

    /**
     * 백그라운드 서비스 Safety 하게 중지 처리
     */
    public final void stopServiceSafely() {
        try {
            ERSCommon.Logi(TAG, "stopService() call");
            // Any exception from stopService is caught and printed so the disconnect path always
            // continues.
            stopService(new Intent(this, ERSService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OnOptionsItemSelected 호출<br>
     * 
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens SilentModeActivity; the settings item instead reopens the relay address
            // dialog.
            case R.id.action_silentmoderun: {
                ERSCommon.Logi(TAG, "onOptionsItemSelected action_silentmoderun item.getItemId() = " + item.getItemId());
                Intent intent = new Intent(mContext, SilentModeActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.action_settingrun: {
                ERSCommon.Logi(TAG, "onOptionsItemSelected action_settingrun item.getItemId() = " + item.getItemId());
                showRelayDialog();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void onHideKeyboard() {
        ERSCommon.Logv(TAG, "onHideKeyboard ERSUtils.isTablet(mContext) = " + ERSUtils.isTablet(mContext));
        // Only the room layout reacts: closing the keyboard restores the guide text and bottom
        // layout that onShowKeyboard hid.
        if (getLayoutStatus() == 2) {
            if(mRoomGuideText.getVisibility() == View.GONE || mRoomGuideText.getVisibility() == View.INVISIBLE) {
                mRoomGuideText.setVisibility(View.VISIBLE);
            }
            if(mBottomLinearLayout.getVisibility() == View.INVISIBLE || mBottomLinearLayout.getVisibility() == View.GONE) {
                mBottomLinearLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    public void onShowKeyboard() {
        ERSCommon.Logv(TAG, "onShowKeyboard ERSUtils.isTablet(mContext) = " + ERSUtils.isTablet(mContext));
        // In the room layout the guide text and bottom layout are hidden so the code field has
        // room above the keyboard.
        if (getLayoutStatus() == 2) {
            if(mRoomGuideText.getVisibility() == View.VISIBLE) {
                mRoomGuideText.setVisibility(View.INVISIBLE);
            }
            if(mBottomLinearLayout.getVisibility() == View.VISIBLE) {
                mBottomLinearLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    public final void initLayoutListener() {
        // The flag prevents a second registration and tells onDestroy whether there is a listener
        // to remove.
        if(mLayoutListenerAdded) return;

        mRootView = (ViewGroup)findViewById(R.id.root);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardListener);
        mLayoutListenerAdded = true;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Touches that PointEvaluationMgr consumes are reported as handled and never reach the
        // default handling.
        if (PointEvaluationMgr.onTouchEvaluation(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * UI-side connection state changed by onServiceStateChanged, onServiceConnected and
     * onServiceConnectionCompleted; it is separate from the service's own ServiceState.
     */
    public enum State {
        DISABLED, ENABLED, CONNECTING, CONNECTED
    }

}
