/*
 * Runs the remote-support session as a long-lived Android service: it owns the relay-server
 * connection, the screen transceiver and the input handler for its lifetime, and it reports
 * progress to bound clients. Clients bind through EMMRSBinder, register IServiceCallback listeners
 * in a copy-on-write list, and ask the service to connect, disconnect, reset or send files. Start
 * intents and broadcasts reach the same methods. connectRelayServer opens sockets on a worker
 * thread and hands them to a new ConnectionManager, which later calls back onConnect,
 * onConnectionCompleted, onDisconnect and onDisconnectionCompleted. State moves through
 * CONNECTING, CONNECTED, IDLE, STOPPING, STOPPED and DESTROY, always via setServiceState so
 * listeners hear of it. Notification work is posted to the main looper because many callers run on
 * worker threads.
 */
package com.lansabex.emm.rs.service;

import static com.lansabex.emm.rs.common.ERSCommon.Logd;
import static com.lansabex.emm.rs.common.ERSCommon.Loge;
import static com.lansabex.emm.rs.common.ERSCommon.Logi;
import static com.lansabex.emm.rs.common.ERSCommon.Logv;
import static com.lansabex.emm.rs.common.ERSCommon.Logw;
import static com.lansabex.emm.rs.util.CommonUtil.sleep;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.activity.ERSActivity;
import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.common.ERSConstants.FileTransferState;
import com.lansabex.emm.rs.common.ERSConstants.ServiceState;
import com.lansabex.emm.rs.crypto.CryptoManager;
import com.lansabex.emm.rs.edm.EnterpriseLDManager;
import com.lansabex.emm.rs.input.InputHandler;
import com.lansabex.emm.rs.input.evaluation.PointEvaluationMgr;
import com.lansabex.emm.rs.network.ConnConfig;
import com.lansabex.emm.rs.network.ConnectionManager;
import com.lansabex.emm.rs.network.DisconnectInfo;
import com.lansabex.emm.rs.network.SocketInfo;
import com.lansabex.emm.rs.network.jdata.JsonData;
import com.lansabex.emm.rs.network.jdata.recv.RecvJsonDisconnect;
import com.lansabex.emm.rs.network.tranceiver.ScreenTranceiver;
import com.lansabex.emm.rs.qos.NetworkStatusUtils;
import com.lansabex.emm.rs.qos.QOSManager;
import com.lansabex.emm.rs.screen.ScreenConfig;
import com.lansabex.emm.rs.util.AlertMsgBox;
import com.lansabex.emm.rs.util.AsyncRunner;
import com.lansabex.emm.rs.util.BroadcastUtil;
import com.lansabex.emm.rs.util.CommonUtil;
import com.lansabex.emm.rs.util.ERSActivityUtil;
import com.lansabex.emm.rs.util.EnvStorage;
import com.lansabex.emm.rs.util.FileUtil;
import com.lansabex.emm.rs.util.NetUtil;
import com.lansabex.emm.rs.util.NotificationUtil;
import com.lansabex.emm.rs.util.config.ConfigUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Combines the Service lifecycle with the broadcast receiver role. registerBroadcastReceivers
 * passes this object as the receiver, so every registered action arrives in onBroadcastReceive.
 * The DefaultLocale lint is suppressed here, and formatElapsedTime calls String.format without a
 * Locale.
 */
@SuppressLint("DefaultLocale")
public class ERSService extends Service implements BroadcastUtil.IBroadcastReceiver {

	public static final String TAG = "ERS_" + ERSService.class.getSimpleName();
	public static final int ServerPort = 9999;

	/**
	 * A new instance replaces this on every socketConnect. It stays null until the first socket
	 * set opens, and most callers test it before use.
	 */
	public ConnectionManager mConnectionManager = null;

	/**
	 * Wall-clock start of the current session in milliseconds, where 0 means no session. It is
	 * static, so all instances share it. markSessionStart sets it and showSessionEndNotification
	 * clears it, which is how onDisconnectionCompleted tells a finished session apart.
	 */
	public static long sessionStartTime = 0L;

	// Service State
	public ServiceState State = ServiceState.STOPPED;
	/**
	 * Changed only by the FileSend/FileRecv Started and Finished methods. It is SENDING or
	 * RECEIVING between a start and its finish and IDLE otherwise, and clients read it through the
	 * binder.
	 */
	public FileTransferState fileTransferState = FileTransferState.IDLE;

	/**
	 * Created once in initComponents and handed to each new ConnectionManager. Several stop paths
	 * call it without a null check, so initComponents must have run first.
	 */
	public ScreenTranceiver mScreenTranceiver = null;
	public Context mServiceContext = null;
	/**
	 * Held through getMediaProjection and setMediaProjection, and dropped in onDestroy before
	 * destroyService runs.
	 */
	public MediaProjection mediaProjectionData = null;

	/**
	 * Counts automatic reconnects made by reConnectRelayServer. startRelayConnection resets it to
	 * 0 for each fresh connect.
	 */
	public int mReconnectCount = 0;

	/**
	 * Room taken from the start intent in handleStartIntent and held while license checks finish.
	 * startRoomJoin empties it, and the license handlers only join while it is non-null and
	 * non-empty.
	 */
	public String roomNumber = "";
	/**
	 * Last message passed to notifyError, read by clients through getLastError. clearLastError
	 * sets it to null at the start of every connect run and again after the sockets open.
	 */
	public String lastError = "";    // error in connection
	/**
	 * Built once in onStartCommand. onDisconnectionCompleted sets it back to null when it leaves
	 * foreground, so the next start command builds and posts it again.
	 */
	public Notification notification = null;
	// Service의 기능을 수행하기 위한 Callback Interface
	public interface IServiceCallback {
		/**
		 * Callbacks may arrive off the main thread; for example, notifyError and
		 * notifyConnectingSucceeded run on the connect worker. Implementations have to move any UI
		 * work to the main thread themselves.
		 */
		void onServiceStateChanged();
		void onServiceSucessConnecting(String host, int port);
		void onServiceError(String errorMsg);
		/**
		 * Numeric variant, raised through ErrorCode. The String variant comes from notifyError.
		 */
		void onServiceError(int errorCode);
		void onServiceConnectionCompleted(IBinder binder);
		void onServiceDisconnectionCompleted();
		void onAgentUpdateCheck(boolean update);
		void onFileSendStarted();
		/**
		 * Receives the value given to FileSendProgress unchanged.
		 */
		void onFileSendProgress(int bytes);
		void onFileSendFinished();
		void onFileRecvStarted();
		void onFileRecvFinished();
	}

	/**
	 * Fans the update-check result out to every registered callback. Like the other fan-out
	 * methods, it iterates a snapshot of the copy-on-write list, so a callback may add or remove
	 * listeners during the loop.
	 */
	public void AgentUpdateCheck(boolean update) {
		for (IServiceCallback m_IServiceCallback : callbacks) {
			m_IServiceCallback.onAgentUpdateCheck(update);
		}
	}

	public void ErrorCode(int code) {
		for (IServiceCallback m_IServiceCallback : callbacks) {
			m_IServiceCallback.onServiceError(code);
		}
	}

	/**
	 * The state returns to IDLE only after every listener has run. A listener that queries
	 * getFileTransferState inside onFileRecvFinished therefore still sees RECEIVING.
	 */
	public void FileRecvFinished() {
		for (IServiceCallback m_IServiceCallback : callbacks) {
			m_IServiceCallback.onFileRecvFinished();
		}

		fileTransferState = FileTransferState.IDLE;
	}

	/**
	 * Listeners are told before the state becomes RECEIVING, so during onFileRecvStarted
	 * getFileTransferState still reports the previous value.
	 */
	public void FileRecvStarted() {
		for (IServiceCallback m_IServiceCallback : callbacks) {
			m_IServiceCallback.onFileRecvStarted();
		}

		fileTransferState = FileTransferState.RECEIVING;
	}

	public void FileSendFinished() {
		for (IServiceCallback m_IServiceCallback : callbacks) {
			m_IServiceCallback.onFileSendFinished();
		}

		fileTransferState = FileTransferState.IDLE;
	}

	/**
	 * Unlike the other fan-out methods, this one logs and swallows a
	 * ConcurrentModificationException thrown out of a callback. That ends the current round, so
	 * later listeners miss that update. Other exceptions still propagate to the caller.
	 */
	public void FileSendProgress(int idx) {
		try {
			for (IServiceCallback m_IServiceCallback : callbacks) {
				m_IServiceCallback.onFileSendProgress(idx);
			}
		} catch (java.util.ConcurrentModificationException e) {
			Loge(TAG, "java.util.ConcurrentModificationException!! in FileSendProgress");
		}
	}

	/**
	 * Sets SENDING after the listeners run, mirroring FileRecvStarted.
	 */
	public void FileSendStarted() {
		for (IServiceCallback m_IServiceCallback : callbacks) {
			m_IServiceCallback.onFileSendStarted();
		}

		fileTransferState = FileTransferState.SENDING;
	}

	/**
	 * Turns the disconnect packet's raw payload into an integer code. The bytes are AES-decrypted
	 * with PKCS5 padding, using the CryptoManager key and the IV derived from that key. The result
	 * is read as a RecvJsonDisconnect and its CODE string is parsed. A null or empty payload
	 * yields 0. Crypto and parse failures are thrown to the caller.
	 */
	public final int parseDisconnectCode(DisconnectInfo disconnectInfo) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
		byte[] disconnectCode = disconnectInfo.getPacket().getRawData();
		if(disconnectCode == null || disconnectCode.length == 0) {
			return 0;
		}

		byte[] KEY = CryptoManager.getInstance().getAESKey();
		byte[] IV = CryptoManager.getInstance().getAESIV(KEY);

		byte[] disconnectCodeDecrypted = CryptoManager.getInstance().aesDecode(disconnectCode, KEY, IV, CryptoManager.PKCS5Padding);
		// Decodes the plaintext with the platform default charset.
		String disconnectCodeStr = new String(disconnectCodeDecrypted);
		Logi(TAG, "disconnectCodeStr Info : data = " + disconnectCodeStr);
		RecvJsonDisconnect recvJsonDisconnect = (RecvJsonDisconnect) JsonData.jStringToObj(disconnectCodeStr, RecvJsonDisconnect.class);

		// A CODE that is not a decimal integer throws NumberFormatException here.
		return Integer.valueOf(recvJsonDisconnect.getCODE());
	}

	// the binder adds and removes callbacks while the connect thread notifies them
	public final CopyOnWriteArrayList<IServiceCallback> callbacks = new CopyOnWriteArrayList<IServiceCallback>();
	/**
	 * The one binder instance, returned from every onBind and passed to
	 * onServiceConnectionCompleted, so all clients share a single EMMRSBinder.
	 */
	public final IBinder binder = new EMMRSBinder();

	/**
	 * Client API bound through onBind. Its getters read the enclosing service's fields at call
	 * time, and its actions call straight into the service methods.
	 */
	public class EMMRSBinder extends Binder {

		public ServiceState getState() {
			return State;
		}

		public FileTransferState getFileTransferState() {
			return fileTransferState;
		}

		public String getLastError() {
			return lastError;
		}

		/**
		 * Reads the current ConnectionManager's own state, which can differ from the service State
		 * during connect and teardown.
		 */
		public boolean isConnected() {
			return mConnectionManager.State == ConnectionManager.ConnectionState.CONNECTED;
		}

		/**
		 * Same path as the START_CONNECTION_SERVICE broadcast, except that it uses the caller's
		 * room number instead of ConnConfig.getRoomNo().
		 */
		public void startConnectionService(String roomNo) {
			startConnectionForRoom(roomNo);
		}

		/**
		 * Unlike stopConnectionSilently, this passes a user-facing message to the
		 * ConnectionManager disconnect.
		 */
		public void stopConnectionService() {
			ERSService.this.stopConnectionService(getString(R.string.disconnect_msg_user_stop_service));
		}

		/**
		 * Runs the teardown through AsyncRunner.waitWork with a limit of 2000. Any exception from
		 * the wait or from the work is printed, not thrown.
		 */
		public void disconnect() {
			try {
				AsyncRunner.waitWork(2000, new Runnable() {
					public void run() {
						try {
							if(mConnectionManager != null){
								String strDisconnError;
								// Picks the message by current connectivity, so a disconnect made
								// while offline is reported as a network error instead of a user
								// stop.
								if(NetworkStatusUtils.isNetworkAlive(mServiceContext)) {
									strDisconnError = getString(R.string.disconnect_msg_user_stop_connection);
								}else{
									strDisconnError = getString(R.string.ers_err_network);
								}
								// Connectivity is queried again for the third argument. The 4 and
								// "0" here match every other disconnect call in this class.
								mConnectionManager.disconnect(4, strDisconnError, NetworkStatusUtils.isNetworkAlive(mServiceContext), "0");
							}else{
								// With no manager there is nothing to close, so only the state
								// moves to IDLE. The callback round is skipped when the state is
								// already IDLE.
								if(State != ServiceState.IDLE){
									setServiceState(ServiceState.IDLE);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void resetConnectionService() {
			resetConnection();
		}

		/**
		 * Converts the paths to File objects through FileUtil.getFileList and hands them to the
		 * current ConnectionManager, using AsyncRunner.waitWork with a limit of 5000. With no
		 * manager the request is dropped without notice.
		 */
		public void setFilesToSend(final List<String> filePaths, final boolean byGuide, final String targetUrl) {

			try {
				AsyncRunner.waitWork(5000, new Runnable() {
					public void run() {
						try {

							Logi(TAG, "setFilesToSend()");
							ArrayList<File> files = FileUtil.getFileList(filePaths);
							if(mConnectionManager != null){
								mConnectionManager.setFilesToSend(files, byGuide, targetUrl);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Duplicates are kept. Adding the same callback twice makes it receive every event twice,
		 * and each remove drops only one occurrence.
		 */
		public void addServiceCallback(IServiceCallback callback) {

			callbacks.add(callback);
		}

		public void removeServiceCallback(IServiceCallback callback) {

			callbacks.remove(callback);
		}

	}

	/**
	 * The field is assigned before the listeners run, so onServiceStateChanged reads the new value
	 * through getState. Every call notifies, even when the state has not changed.
	 */
	public final void setServiceState(ServiceState state) {

		this.State = state;
		for (IServiceCallback m_IServiceCallback : callbacks) {
			m_IServiceCallback.onServiceStateChanged();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		Logi(TAG, "onBind() call");
		return binder;
	}

	@Override
	public void onCreate() {

		// mServiceContext is stored before ERSCommon.init and initComponents, which receive or
		// read it. Any exception from setup is printed and swallowed.
		try {
			super.onCreate();
			mServiceContext = this;

			Logi(TAG, "onCreate");
			ERSCommon.init(mServiceContext);

			// init
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Logi(TAG, "onStartCommand() call");

		// Builds and posts the foreground notification once per instance, or again after
		// onDisconnectionCompleted cleared it. If NotificationUtil returns null, the service runs
		// without startForeground.
		if(notification == null) {
			notification = NotificationUtil.createNotification(this, getString(R.string.app_name), R.drawable.icon_white, null,null, null, NotificationManager.IMPORTANCE_DEFAULT);
			if(notification != null) {
				Logi(TAG, "start foreground service..");
				startForeground(NotificationUtil.NOTIFICATION_ID, notification);
			}
		}

		//Activity 가 살아있지 않은 경우에만 실행한다.
		// a sticky restart after the process died delivers no intent
		if(ERSConfig.SupportAndroidQ && !ERSConfig.isActivityResumed && intent != null && intent.getExtras() != null) {
			// Extras are acted on only on builds flagged SupportAndroidQ and while no activity is
			// resumed. Otherwise the start intent's extras are ignored.
			handleStartIntent(intent);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * There are three outcomes. With ScreenMode 1 and no recorded license check, it requests
	 * license activation and returns, leaving roomNumber for the license broadcast handlers to
	 * join later. With ScreenMode 2, it starts media projection and returns. Otherwise, including
	 * ScreenMode 1 with the license already checked, it joins at once.
	 */
	public final void handleStartIntent(Intent intent) {
		if(intent != null) {
			Bundle bundle = CommonUtil.getIntentBundle(intent);

			// roomNumber becomes null if the bundle lacks ROOMNO. The license handlers then skip
			// joining because they test for null.
			roomNumber = bundle.getString("ROOMNO");
			Logi(TAG, "onStartCommand() call roomNumber : " + roomNumber);

			if(!EnterpriseLDManager.isLicenseChecked(this) && ERSConfig.ScreenMode == 1){
				try {
					ConfigUtil.activateKnoxLicense(this);
				} catch (Exception e) {
					e.printStackTrace();
					Loge(TAG, "Android Q ELM license check fail");
				}
				return;
			} else if (ERSConfig.ScreenMode == 2) {
				// Returns without joining. roomNumber stays set, so a later startRoomJoin call can
				// use it.
				ERSActivityUtil.startMediaProjection(this, true);
				return;
			}
			startRoomJoin();
		} else {
			Loge(TAG, "onStartCommand() call roomNumber intent is null");
		}
	}

	@Override
	public void onDestroy() {
		try{
			Logi(TAG, "onDestroy() call");
			// Releases the CryptoManager, QOSManager and InputHandler singletons first, and
			// destroyService runs after them. super.onDestroy runs only if nothing before it
			// throws.
			CryptoManager.getInstance().removeInstance();
			QOSManager.getInstance().removeInstance();
			InputHandler.getInstance().removeInstance();
			mediaProjectionData = null;
			destroyService();
			super.onDestroy();
		}catch(Exception e){
			Loge(TAG, "onDestroy() Exception");
			e.printStackTrace();
		}finally{
			Logi(TAG, "onDestroy() called");
		}
	}

	@Override
	public String onBroadcastReceive(Context context, Intent intent) {

		// Also invoked directly by runBroadcastIntentCommandAsync, with an intent that carries
		// only an action.
		String action = intent.getAction();

		if (action == null) {
			Logi(TAG, "onBroadcastReceive Intent action is NULL ");		
			// An empty string marks a rejected intent. Every intent with an action returns "OK",
			// whether or not a branch matches it.
			return "";
		}

		Logi(TAG, "onBroadcastReceive Intent : " + action);

		// 서비스 해제
		if (action.equals("com.lansabex.emm.rs.intent.action.STOP_SERVICE")) {
			// Tears down before stopSelf, so the state reaches DESTROY first. The later onDestroy
			// then finds DESTROY, and its destroyService call returns at once.
			destroyService();
			stopSelf();
		} else if (action.equals("com.lansabex.emm.rs.intent.action.START_CONNECTION_SERVICE")) {
			// Uses the room stored in ConnConfig, not the roomNumber field.
			startConnectionForRoom(ConnConfig.getRoomNo());
		} else if (action.equals("com.lansabex.emm.rs.intent.action.STOP_CONNECTION_SERVICE")) {
			stopConnectionSilently();
		} else if (action.equals("com.lansabex.emm.rs.intent.action.RESET_CONNECTION_SERVICE")) {
			resetConnection();
		} else if (action.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
			handleElmLicenseResult(intent);
		} else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")
			|| action.equals("android.net.wifi.WIFI_STATE_CHANGED")
			|| action.equals("android.intent.action.SERVICE_STATE")) {
			handleNetworkChange(context, intent);
		} else if (ERSConfig.SupportAndroidR && action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
			handleKpeLicenseResult(context, intent);
		}

		return "OK";
	}

	/**
	 * Joins only from STOPPED or IDLE, then clears roomNumber so a repeated license broadcast
	 * cannot start a second join. In any other state, roomNumber is left as it is.
	 */
	public void startRoomJoin() {
		if(((EMMRSBinder) binder).getState() == ServiceState.STOPPED || ((EMMRSBinder) binder).getState() == ServiceState.IDLE) {
			((EMMRSBinder) binder).startConnectionService(roomNumber);
			roomNumber = "";
		}
	}

	// ======================================================================
	// Service Member Methods
	// ======================================================================

	public final void destroyService() {

		// The DESTROY check makes this idempotent: the finally block sets DESTROY even when a step
		// throws, so a second call returns at once. Steps run in order: transceiver, connection,
		// notification, receivers, cache, then device admin.
		try {
			if (State == ServiceState.DESTROY) {
				return;
			}

			if (mScreenTranceiver != null) {
				mScreenTranceiver.destroy();
			}

			stopConnectionSilently();

			// Only posts to the main looper, so the notification may still be visible when this
			// method returns.
			dismissNotification();

			BroadcastUtil.unregisterAll(getApplicationContext());
			FileUtil.clearCacheDir(mServiceContext);

			Logi(TAG, " destroy EnterpriseLDManager.isAdminActive(mServiceContext) = " + EnterpriseLDManager.isAdminActive(mServiceContext));
			if (EnterpriseLDManager.isAdminActive(mServiceContext)) {
				EnterpriseLDManager.enableDeviceAdmin(mServiceContext, false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			setServiceState(ServiceState.DESTROY);
		}

	}

	public final void stopConnectionSilently() {

		stopConnectionService(null); // stop server connection without UI notification
	}

	public ConnectionManager getConnectionManager(){
		return this.mConnectionManager;
	}

	public MediaProjection getMediaProjection()
	{
		return mediaProjectionData;
	}

	public void setMediaProjection(MediaProjection mediaProjection)
	{
		this.mediaProjectionData = mediaProjection;
	}

	/**
	 * Shared entry point for the binder, the START_CONNECTION_SERVICE broadcast and
	 * resetConnection.
	 */
	public final void startConnectionForRoom(String roomNo) {
		startRelayConnection(roomNo);
	}

	/**
	 * Resets the reconnect count, so reConnectRelayServer gets its full set of four rounds again
	 * after a fresh connect.
	 */
	public final void startRelayConnection(String roomNo) {
		mReconnectCount = 0;
		connectRelayServer(false, roomNo);
	}

	public final void connectRelayServer(final boolean isReconnect, final String roomNo) {

		// Ignores the request while a connection is being made or is up.
		if (State == ServiceState.CONNECTING || State == ServiceState.CONNECTED) {
			return;
		}

		AsyncRunner.start(new Runnable() {
			@Override
			public void run() {

				clearLastError();

				// A fresh connect gets one attempt and a reconnect gets five. For a reconnect,
				// attempt 1 sleeps 1 s and attempts 2 to 5 sleep 1 s twice each. Five failures
				// therefore spend 1 + 4 × 2 = 9 s sleeping, plus up to 5000 ms connect timeout per
				// socket.
				final int tryCount = isReconnect ? 5 : 1;
				Logd(TAG, "connectRelayServer : RoomNo = " + ConnConfig.getRoomNo() + ", IsReconnect = " + isReconnect + ", tryCount = " + tryCount);

				for (int i = 0; i < tryCount; i++) {

					try {
						if(isReconnect) {
							sleep(1000);
						}

						if (i == 0) {
							Logi(TAG, "connect to server => " + ConnConfig.getRelayServerIP() + ":" + ConnConfig.getRelayServerPort());
						} else {
							Logi(TAG, "reconnect to server => " + ConnConfig.getRelayServerIP() + ":" + ConnConfig.getRelayServerPort());
							sleep(1000);
						}

						ArrayList<SocketInfo> sockets = new ArrayList<SocketInfo>();

						//기본 소켓 1개
						Socket mainSocket = NetUtil.connect(ConnConfig.getRelayServerIP(), ConnConfig.getRelayServerPort(), 5 * 1000);
						// The main socket is wrapped with type 0 and stored at index 0. It was
						// opened with a 5000 ms timeout.
						SocketInfo mainSocketInfo = new SocketInfo(mainSocket, 0);
						sockets.add(0, mainSocketInfo);

						//멀티소켓 지원모드 소켓 2개
						boolean isConnect = false;

						// In multi-socket mode, a second socket to the file port goes in at index
						// SOKET_TYPE_FILE, and success needs both sockets non-null. ArrayList.add
						// at an index needs that index to be 0 or 1 here. Any other value throws,
						// and the catch below counts it as a failed try.
						if(ERSConfig.SupportMultiSocket){
							Socket fileSocket = NetUtil.connect(ConnConfig.getRelayServerIP(), ConnConfig.getRelayServerFilePort(), 5 * 1000);
							SocketInfo fileSocketInfo = new SocketInfo(fileSocket, SocketInfo.SOKET_TYPE_FILE);
							sockets.add(SocketInfo.SOKET_TYPE_FILE, fileSocketInfo);

							isConnect = (null != mainSocket && null != fileSocket);
						}else{
							// Sets the shared static SOKET_TYPE_FILE to 0, so file traffic is
							// typed like the main socket. The value stays in place for later calls
							// in this process.
							SocketInfo.SOKET_TYPE_FILE = 0;

							isConnect = (null != mainSocket);
						}

						if (isConnect) {
							clearLastError();

							// socketConnect builds the ConnectionManager and hands over the
							// sockets. The worker returns after success, so the remaining tries
							// are skipped.
							socketConnect(sockets, isReconnect, roomNo);
							Logi(TAG, "connected to server => " + ConnConfig.getRelayServerIP() + ":" + ConnConfig.getRelayServerPort());
							Logi(TAG, "connected to server(file) => " + ConnConfig.getRelayServerIP() + ":" + ConnConfig.getRelayServerFilePort());
							notifyConnectingSucceeded(ConnConfig.getRelayServerIP(), ConnConfig.getRelayServerPort());
							return;
						}

						// a half-made pair is closed before the next try
						for (SocketInfo socketInfo : sockets) {
							if (socketInfo.getClientSocket() != null) {
								socketInfo.getClientSocket().close();
							}
						}

					} catch (Exception e) {
						// An exception from connecting, closing or socketConnect is printed, and
						// the loop moves on to the next try.
						e.printStackTrace();
					}
				}

				Loge(TAG, "fail to connect to server => " + ConnConfig.getRelayServerIP() + ":" + ConnConfig.getRelayServerPort());
				// Passing false records lastError and informs listeners without showing the alert
				// box.
				notifyError(getString(R.string.cannot_connect_to_server), false);

			}
		});
	}

	/**
	 * Retries are allowed while the count is 0 to 3. That gives four automatic rounds of up to
	 * five attempts each before this returns false. Each round uses ConnConfig's room, not
	 * roomNumber.
	 */
	public boolean reConnectRelayServer(){

		if (mReconnectCount <= 3) {//fail case when "mReconnectCount" is greater then 3.
			mReconnectCount++;
			connectRelayServer(true, ConnConfig.getRoomNo());// reconnect
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The state becomes CONNECTING before the manager exists. The transceiver is linked to the new
	 * manager before connect starts, so it is wired up by the time connection events arrive.
	 */
	public final void socketConnect(ArrayList<SocketInfo> sockets, boolean isReconnect, String roomNo) {
		Logi(TAG, "socketConnect isReconnect = " + isReconnect + ", roomNo = " + roomNo);
		setServiceState(ServiceState.CONNECTING);
		mConnectionManager = new ConnectionManager(this, mScreenTranceiver, isReconnect);
		mScreenTranceiver.setConnectionManager(mConnectionManager);

		mConnectionManager.connect(sockets, roomNo);
	}

	/**
	 * A null message is the silent stop. The state moves to STOPPING and then STOPPED around the
	 * disconnect, so listeners get two state callbacks and onDisconnect leaves these states alone.
	 * With a prepared screen, transfer is not stopped here and is left for
	 * onDisconnectionCompleted.
	 */
	public final void stopConnectionService(String disconnMsg) {
		Logi(TAG, "stopConnectionService()");
		
		if(!ScreenConfig.isUsePreparedScreen()) {
			mScreenTranceiver.stopScreenTransfer();
		}

		setServiceState(ServiceState.STOPPING);

		if(mConnectionManager != null){
			mConnectionManager.disconnect(4, disconnMsg, NetworkStatusUtils.isNetworkAlive(mServiceContext), "0");
		}

		setServiceState(ServiceState.STOPPED);
	}

	/**
	 * The disconnect finishes before the new connect starts. connectRelayServer then finds STOPPED
	 * and goes ahead.
	 */
	public final void resetConnection() {
		stopConnectionService("The agent service will be reset");
		startConnectionForRoom(ConnConfig.getRoomNo());
	}

	/**
	 * Called once from onCreate. It creates the input handler, registers the receivers, clears the
	 * cache directory, and creates the screen transceiver that every connection reuses.
	 */
	public final void initComponents() {
		InputHandler.createInstance(this);

		registerBroadcastReceivers();

		FileUtil.clearCacheDir(mServiceContext);

		mScreenTranceiver = ScreenTranceiver.createInstance(this);
	}


	/**
	 * Registers this service for every listed action through BroadcastUtil.registerGlobal.
	 * destroyService undoes this with BroadcastUtil.unregisterAll.
	 */
	public final void registerBroadcastReceivers() {

		BroadcastUtil.registerGlobal(this, this, new String[] { "com.samsung.android.knox.intent.action.LICENSE_STATUS",	// KNOX Knox license status change
				"com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS",		// KNOX Knox KPE license status change
				"com.lansabex.emm.rs.intent.action.STOP_SERVICE",				// remote support service stop
				"com.lansabex.emm.rs.intent.action.START_CONNECTION_SERVICE",		// start connection to server
				"com.lansabex.emm.rs.intent.action.STOP_CONNECTION_SERVICE",			// stop connection to server
				"com.lansabex.emm.rs.intent.action.RESET_CONNECTION_SERVICE",		// reset connection to server
				"com.lansabex.emm.rs.intent.action.CONFIG",					// ERS service configuration change
				"android.net.conn.CONNECTIVITY_CHANGE",			// Network Connectivity change
				"android.net.wifi.WIFI_STATE_CHANGED",		// Wifi Connectivity change
				"android.intent.action.SERVICE_STATE"});	// Phone service (carrier) status change
	}

	/**
	 * Feeds a bare action through the same dispatcher on a worker thread. The intent has no
	 * extras, so a command routed to handleElmLicenseResult reads error code 0 and a null status
	 * and only logs. One routed to handleKpeLicenseResult reads -1 and takes the error path.
	 */
	public void runBroadcastIntentCommandAsync(final String command) {
		AsyncRunner.start(new Runnable() {
			@Override
			public void run() {
				Logi(TAG, "Intent Command : " + command);

				String result = onBroadcastReceive(mServiceContext, new Intent(command));

				Logi(TAG, "Intent Result : " + result);
			}
		});
	}

	public final void clearLastError(){
		this.lastError = null;
	}

	public final void showNotification(int icon, String contents) {
		showNotificationWithIntent(icon, contents, null);
	}

	/**
	 * Posts to the main looper so worker-thread callers can use it. With no PendingIntent given,
	 * tapping the notification opens ERSActivity.
	 */
	public final void showNotificationWithIntent(final int icon, final String contents, final PendingIntent intent) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					PendingIntent contentIntent = intent;
					if(contentIntent == null) {
						contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(mServiceContext, ERSActivity.class), 0);
					}
					NotificationUtil.requestNotification(
							mServiceContext, getString(R.string.app_name), icon, contents, contentIntent,
							NotificationManager.IMPORTANCE_DEFAULT);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public final void dismissNotification() {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					NotificationUtil.dismissNotification(mServiceContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public final String getSessionMessage(boolean isStarted) {
		return isStarted ? getString(R.string.remoteSupportStarted) : getString(R.string.remoteSupportFinished);
	}

	/**
	 * Shows the started or finished text with the white app icon, using showNotification's default
	 * ERSActivity intent.
	 */
	public final void updateNotificationStatus(boolean isStarted) {
		showNotification(R.drawable.icon_white, getSessionMessage(isStarted));
	}

	/**
	 * Splits a duration into zero-padded hours, leftover minutes and leftover seconds after the
	 * title text. For example, 3,725,000 ms gives toHours 1, then toMinutes 62 − 60 = 2, then
	 * toSeconds 3725 − 3720 = 5. That prints " 01", " 02" and " 05", each followed by its unit
	 * string. Hours do not wrap at 24.
	 */
	public final String formatElapsedTime(long elapsedMillis) {
		StringBuffer sb = new StringBuffer(getString(R.string.ers_notification_time_title));
		sb.append(String.format(" %02d", TimeUnit.MILLISECONDS.toHours(elapsedMillis))).append(getString(R.string.ers_notification_time_hour));
		sb.append(String.format(" %02d", TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) - TimeUnit.HOURS.toMinutes(
				TimeUnit.MILLISECONDS.toHours(elapsedMillis)))).append(getString(R.string.ers_notification_time_min));
		sb.append(String.format(" %02d", TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) - TimeUnit.MINUTES.toSeconds(
				TimeUnit.MILLISECONDS.toMinutes(elapsedMillis)))).append(getString(R.string.ers_notification_time_sec));

		return sb.toString();
	}

	public final void showSessionEndNotification(final Context context, final DisconnectInfo disconnectInfo) {
		// The elapsed time is taken and sessionStartTime is cleared on the calling thread before
		// posting. A second onDisconnectionCompleted therefore sees 0 and shows nothing.
		final long timeSpent = System.currentTimeMillis() - sessionStartTime;

		sessionStartTime = 0L;

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Intent intent = new Intent(context, ERSActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					String message = formatElapsedTime(timeSpent);
					int disconnectCode = 0;
					if (disconnectInfo != null && disconnectInfo.getPacket() != null) {
						// A decryption or parse failure jumps to the catch, so no end notification
						// is posted in that case.
						disconnectCode = parseDisconnectCode(disconnectInfo);
					}
					// Android O and later use the six-argument requestNotification. Lollipop up to
					// O uses the overload with an extra true. Older releases get no end
					// notification.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						// Only SESSION_TIME_OUT gets its own title. Every other code, including 0
						// from an empty payload, uses remoteSupportFinished.
						if (disconnectCode == DisconnectInfo.CODE.SESSION_TIME_OUT) {
							NotificationUtil.requestNotification(
									context, getString(R.string.remoteSupportFinishedSessionTimeout), NotificationUtil.getNotificationIcon(context), message, contentIntent,
									NotificationManager.IMPORTANCE_HIGH);
						} else {
							NotificationUtil.requestNotification(
									context, getString(R.string.remoteSupportFinished), NotificationUtil.getNotificationIcon(context), message, contentIntent,
									NotificationManager.IMPORTANCE_HIGH);
						}
					} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						if (disconnectCode == DisconnectInfo.CODE.SESSION_TIME_OUT) {
							NotificationUtil.requestNotification(
									context, getString(R.string.remoteSupportFinishedSessionTimeout), NotificationUtil.getNotificationIcon(context), message, contentIntent,
									NotificationManager.IMPORTANCE_HIGH, true);
						} else {
							NotificationUtil.requestNotification(
									context, getString(R.string.remoteSupportFinished), NotificationUtil.getNotificationIcon(context), message, contentIntent,
									NotificationManager.IMPORTANCE_HIGH, true);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Stores the message for getLastError before telling listeners, so a listener that queries it
	 * sees the new text. The alert box appears only when disconnect is true.
	 */
	public final void notifyError(final String message, boolean disconnect) {
		lastError = message;

		for (final IServiceCallback m_IServiceCallback : callbacks) {
			m_IServiceCallback.onServiceError(message);
		}

		if (disconnect){
			AlertMsgBox.showAlert(this, message);
		}
	}

	public final void notifyConnectingSucceeded(final String host, final int port) {
		for (final IServiceCallback m_IServiceCallback : callbacks) {
			m_IServiceCallback.onServiceSucessConnecting(host, port);
		}
	}

	/**
	 * A non-zero error code, when a room is pending on SupportAndroidQ builds, clears the recorded
	 * status (8 on R builds, 2 otherwise) and calls SilentRunableActivity with false. Every error
	 * then shows the message and drops an active session. A zero code joins only when the status
	 * extra equals "success" and a room is pending, after recording the same status value.
	 */
	public final void handleElmLicenseResult(Intent intent) {
		String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
		int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 0);
		if(errorCode != 0){
			if(ERSConfig.SupportAndroidQ && roomNumber != null && !"".equals(roomNumber)){
				if(ERSConfig.SupportAndroidR){
					EnterpriseLDManager.removeLicenseStatus(this, 8);
				} else{
					EnterpriseLDManager.removeLicenseStatus(this, 2);
				}
				ERSActivityUtil.SilentRunableActivity(mServiceContext, roomNumber, false);
			}
			
			// The license error template receives "ELM : " plus the code, so error 5 becomes "ELM
			// : 5".
			String errorMessage = String.format(mServiceContext.getString(R.string.ers_err_license), "ELM : " + String.valueOf(errorCode));
			CommonUtil.showToast(mServiceContext, errorMessage);
			// Has an effect only while CONNECTING or CONNECTED.
			disconnectWithReason(errorMessage);
		}else {
			if(ERSConfig.SupportAndroidQ && roomNumber != null && !"".equals(roomNumber) && "success".equals(status)){
				if(ERSConfig.SupportAndroidR){
					EnterpriseLDManager.setLicenseStatus(this, 8);
				} else{
					EnterpriseLDManager.setLicenseStatus(this, 2);
				}
				startRoomJoin();
			}else{
				Logv(TAG, "KNOX_ELM_STATUS ERROR_NONE : " + errorCode);
			}
		}
	}
	
	/**
	 * A missing error extra defaults to -1, so it counts as a failure. On success with a room
	 * pending, it records status 4. It joins only if isLicenseChecked now returns true; otherwise
	 * it requests license activation again and does not join yet.
	 */
	public final void handleKpeLicenseResult(Context context, Intent intent) {
		int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", -1);
		if(errorCode != 0){
			if(ERSConfig.SupportAndroidQ && roomNumber != null && !"".equals(roomNumber)){
				EnterpriseLDManager.removeLicenseStatus(this, 4);
				ERSActivityUtil.SilentRunableActivity(mServiceContext, roomNumber, false);
			}
			
			String errorMessage = String.format(mServiceContext.getString(R.string.ers_err_license), "KPE : " + String.valueOf(errorCode));
			CommonUtil.showToast(mServiceContext, errorMessage);
			disconnectWithReason(errorMessage);
		}else {
			if(ERSConfig.SupportAndroidQ && roomNumber != null && !"".equals(roomNumber)){
				EnterpriseLDManager.setLicenseStatus(this, 4);
				if(EnterpriseLDManager.isLicenseChecked(context)){
					startRoomJoin();
				}else{
					try {
						ConfigUtil.activateKnoxLicense(context);
					} catch (Exception e) {
						e.printStackTrace();
						Loge(TAG, "Android Q KPE license check fail");
					}
				}
				
			}else{
				Logv(TAG, "KNOX_KPE_STATUS ERROR_NONE : " + errorCode);
			}
		}
	}

	/**
	 * Acts only on loss, reading live connectivity rather than the intent's extras. If no network
	 * is alive during CONNECTING or CONNECTED, it disconnects with the network error message.
	 * Regaining a network does nothing here.
	 */
	public final void handleNetworkChange(final Context context, Intent intent) {
			
		boolean isNetworkAlive = NetworkStatusUtils.isNetworkAlive(context);
		Logv(TAG, "ReceiveNetworkChangeStatus 1-1 isNetworkAlive = " + isNetworkAlive + ", State = " + State);
		if (!isNetworkAlive) {
			if (State == ServiceState.CONNECTING || State == ServiceState.CONNECTED) {
				if(mConnectionManager != null){
					mConnectionManager.disconnect(4, getString(R.string.ers_err_network), isNetworkAlive, "0");
				}
			}
		}
	}

	/**
	 * Hands the disconnect to a worker thread, so the broadcast handler that calls it returns at
	 * once. onDisconnect receives false, false and a DisconnectInfo with code 3 that carries the
	 * reason.
	 */
	public final void disconnectWithReason(final String reason) {
		if (State == ServiceState.CONNECTING || State == ServiceState.CONNECTED) {
			if(mConnectionManager != null){
				AsyncRunner.start(new Runnable() {
					@Override
					public void run() {
						try {
							mConnectionManager.onDisconnect(false, false, new DisconnectInfo(3, reason));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	/**
	 * Polls every 100 ms on a worker while the service stays IDLE, STOPPING or STOPPED. lastUpdate
	 * is read once, so the timeout counts from the transceiver's last update before the check
	 * began. If that was 4 s earlier, the screen turns off about 6 s later. Any other state, such
	 * as a new CONNECTING, ends the loop with the screen left on. The subtraction assumes
	 * getLastUpdateTime uses the elapsedRealtime time base.
	 */
	public final void startIdleScreenOffCheck() {
		AsyncRunner.start(new Runnable() {
			@Override
			public void run() {
				try {
					Logi(TAG, "start to check screen-off time.");
	
					long lastUpdate = mScreenTranceiver.getLastUpdateTime();
					while(true) {
						if(State != ServiceState.IDLE && State != ServiceState.STOPPING && State != ServiceState.STOPPED) {
							break;
						}
	
						if(SystemClock.elapsedRealtime() - lastUpdate > 10000L) {
							Logi(TAG, "ScreenOff Timeout");
							mScreenTranceiver.setScreenOnAsync(false);
							break;
						}
	
						sleep(100);
					}
	
					Logi(TAG, "stop to check screen-off time.");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Drops a late success from a manager that already reached DISCONNECTED. Otherwise it sends
	 * CONNECTION_SUCCESS locally and marks that manager as the main connection. Both steps run
	 * under the lock of the service's current manager.
	 */
	public void onConnect(final ConnectionManager connectionManager) {
		Logi(TAG, "onConnect()");
		synchronized(mConnectionManager) {
			if (connectionManager.State == ConnectionManager.ConnectionState.DISCONNECTED) {
				Logw(TAG, "Invalid State - connection is already disconnected : " + connectionManager.getConnectionInfo());
				return;
			}
			BroadcastUtil.sendLocalBroadcast(connectionManager.getService(), "com.lansabex.emm.rs.intent.action.CONNECTION_SUCCESS");
			connectionManager.setMainConnection(true);
		}
	}

	/**
	 * Falls back to IDLE for disconnects not started by stopConnectionService, leaving STOPPING
	 * and STOPPED untouched. The immediately flag is only logged.
	 */
	public void onDisconnect(ConnectionManager connectionManager, boolean immediately) {
		Logi(TAG, "onDisconnect isInterrupted = " + immediately);
		if (State != ServiceState.STOPPING && State != ServiceState.STOPPED) {
			setServiceState(ServiceState.IDLE);
		}
	}

	/**
	 * Sets CONNECTED, shows the started notification, starts the session clock, then gives
	 * listeners the shared binder. Setting sessionStartTime here is what later lets
	 * onDisconnectionCompleted show the end notification.
	 */
	public void onConnectionCompleted(ConnectionManager connectionManager) {
		setServiceState(ServiceState.CONNECTED);
		updateNotificationStatus(true);

		markSessionStart();
		for (final IServiceCallback m_IServiceCallback : callbacks) {
			m_IServiceCallback.onServiceConnectionCompleted(this.binder);
		}
	}

	public final void markSessionStart() {
		sessionStartTime = System.currentTimeMillis();
	}

	public void onDisconnectionCompleted(ConnectionManager connectionManager, boolean isUserRequested, DisconnectInfo disconnectInfo) {

		if(sessionStartTime != 0L) {
			showSessionEndNotification(this, disconnectInfo);
			// With the main activity destroyed, the service leaves foreground and drops its cached
			// notification. Otherwise it restores the default app notification.
			if(ERSConfig.isMainActivityDestroyed) {
				notification = null;
				stopForeground(true);
			} else {
				showDefaultNotification();
			}
		}

		String msgRemoteSupportFinished = getString(R.string.remoteSupportFinished);
		if (isUserRequested) {
			CommonUtil.showLongToast(this, msgRemoteSupportFinished);
		}

		for (final IServiceCallback m_IServiceCallback : callbacks) {
			m_IServiceCallback.onServiceDisconnectionCompleted();
		}

		// Screen teardown runs only in IDLE, STOPPING or STOPPED. With a prepared screen, updates
		// are disabled before transfer stops, and the idle screen-off watcher starts only when
		// configured.
		if (State == ServiceState.IDLE || State == ServiceState.STOPPING || State == ServiceState.STOPPED) {
			if(ScreenConfig.isUsePreparedScreen()) {
				mScreenTranceiver.setScreenUpdateEnabled(false);
			}

			mScreenTranceiver.stopScreenTransfer();

			if(ScreenConfig.isUseIdleScreenOff()) {
				startIdleScreenOffCheck();
			}
		}

		resetPointEvaluation();

		// A one-shot flag: it is read, then reset to false, so only this disconnect sees it.
		boolean isEMMForceStartFlag = EnvStorage.getInstance(mServiceContext).getval("FORCE_START_MODE", false);
		EnvStorage.getInstance(mServiceContext).setval("FORCE_START_MODE", false);

		// The main activity opens unless silent mode is configured and either SILENTMODE or the
		// force flag is set. For example, with UseSilentMode true, SILENTMODE false and force
		// true, the test is false || (true && false), so nothing opens.
		if (!ERSConfig.UseSilentMode || (!EnvStorage.getInstance(mServiceContext).getval("SILENTMODE", false) && !isEMMForceStartFlag)) {
			ERSActivityUtil.startMainActivity(mServiceContext, disconnectInfo);
		}
	}

	/**
	 * QOS Manager 초기화
	 */
	public final void resetPointEvaluation() {
		// Restores the first-image, checked and optimal-level flags and the default scale level,
		// so the next session's point evaluation starts from scratch.
		PointEvaluationMgr.setFirstImgSend(true);
		QOSManager.getInstance().setScaleLevel(QOSManager.DEF_RTT_SCALELEVEL);
		PointEvaluationMgr.setChecked(false);
		PointEvaluationMgr.setIsSetOptLevel(false);
	}

	/**
	 * Posts the plain app-name notification, with no text and no content intent, on the main
	 * looper.
	 */
	public final void showDefaultNotification() {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					NotificationUtil.requestNotification(
							mServiceContext, getString(R.string.app_name), R.drawable.icon_white, null, null,
							NotificationManager.IMPORTANCE_DEFAULT);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Logs each enabled input method with a one-based index, its id, package, service and settings
	 * activity.
	 */
	public void printInputMethodList() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> iMList = null;
		try
		{
			iMList = imm.getEnabledInputMethodList();
		}catch (NullPointerException ex) {
			ex.printStackTrace();
		}

		for(int i = 0; i < iMList.size(); i++){
			InputMethodInfo imi = iMList.get(i);
			Logi(TAG, "InputMethod(" + (i + 1) + ")\nID : "  + imi.getId() + "\nPackage : " + imi.getPackageName() + "\nService : " + imi.getServiceName()
					+ "\nSettingActivity : " + imi.getSettingsActivity());
		}
	}

	/**
	 * Opens the system input method picker, and does nothing when the manager is unavailable.
	 */
	public void showInputMethodList(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null) {
			Logi(TAG, "showInputMethodPicker");
			imm.showInputMethodPicker();
		}
	}

}
