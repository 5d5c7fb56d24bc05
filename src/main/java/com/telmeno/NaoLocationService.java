/*
 * Implements the location service behind INaoLocationService. The first registered client starts
 * both scanner threads, and removing the last one stops them. Scanner packets go to the
 * NativeBridge engine as bytes. Engine status, scanner pause reports and engine positions are
 * merged into one status, which is sent to clients only when it changes. The fields status,
 * hasPosition and paused are shared across the scanner and engine callbacks and are guarded by the
 * service's lock.
 */
package com.telmeno;

import static com.ixlaren.naocampus.NaoLocationProvider.AVAILABLE;
import static com.ixlaren.naocampus.NaoLocationProvider.ERRORS_BLUETOOTH_OFF;
import static com.ixlaren.naocampus.NaoLocationProvider.ERRORS_DATABASE_INITIALISATION;
import static com.ixlaren.naocampus.NaoLocationProvider.ERRORS_NONE;
import static com.ixlaren.naocampus.NaoLocationProvider.ERRORS_UNSUPPORTED_HARDWARE;
import static com.ixlaren.naocampus.NaoLocationProvider.ERRORS_WIFI_OFF;
import static com.ixlaren.naocampus.NaoLocationProvider.OUT_OF_SERVICE;
import static com.ixlaren.naocampus.NaoLocationProvider.TEMPORARILY_UNAVAILABLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The location service: its clients register through INaoLocationService, the BLE and Wi-Fi
 * scanners run while it has clients, their packets go to the positioning engine, and the engine's
 * positions and status go to the clients.
 */
public class NaoLocationService extends Service implements PacketListener, NativeBridgeListener {
	public static final String SOFTWARE_VERSION = "1.0.0";
	private static final String TAG = "NaoLocationService";
	/** 1 low power, 3 high power: Wi-Fi is then switched on when the Wi-Fi scanner starts. */
	private static volatile int scanMode = 1;

	private final List<INaoLocationListener> clients = new CopyOnWriteArrayList<INaoLocationListener>();
	private NativeBridge engine;
	/**
	 * Set only when the database fails to load. From then on every client that registers is told
	 * of the failure and the scanners never start.
	 */
	private String failure = null;
	/**
	 * Changed by startScanners, and never reset to ERRORS_NONE in this class. The Wi-Fi check runs
	 * after the Bluetooth checks, so ERRORS_WIFI_OFF wins when both apply.
	 */
	private int lastErrorCode = ERRORS_NONE;
	private BleScanSensor ble;
	private WifiScanThread wifi;
	// status as last told to the clients (-1: none yet), what the engine last had, paused scanners
	private int status = -1;
	private boolean hasPosition = false;
	private int paused = 0;

	public static int getScanMode() {
		return scanMode;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		FileLayout fileLayout = new FileLayout();
		// The assets are copied before the engine loads its database from the copied directory.
		new AssetCopier(this).copyAssetDirectory("pdbs", fileLayout.getRootDir().getPath(), true);
		engine = new NativeBridge(this);
		try {
			engine.loadDatabase(fileLayout.getPdbDir());
		} catch (IOException e) {
			failure = "Database not loaded: " + e.getMessage();
			lastErrorCode = ERRORS_DATABASE_INITIALISATION;
			Logger.error(TAG, failure);
		}
		// The scanners are built and given their listener here, but their threads start only when
		// the first client registers.
		ble = new BleScanSensor(this);
		wifi = new WifiScanThread(this, false);
		ble.setListener(this);
		wifi.setListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private final INaoLocationService.Stub binder = new INaoLocationService.Stub() {

		@Override
		public void registerClient(INaoLocationListener listener, String apiKey) throws RemoteException {
			// A client refused here is never added to the client list.
			if (failure != null) {
				listener.onLocationServiceFailed(failure);
				return;
			}
			clients.add(listener);
			// Only the first client starts the scanners; later clients join the ones already
			// running.
			if (clients.size() == 1)
				startScanners();
			listener.onLocationServiceStarted();
		}

		@Override
		public void unregisterClient(INaoLocationListener listener) {
			// Only removing the last registered client stops the scanners. An unknown listener has
			// no effect.
			if (clients.remove(listener) && clients.isEmpty()) {
				ble.requestStop();
				wifi.requestStop();
			}
		}

		@Override
		public String getSoftwareVersion() {
			return SOFTWARE_VERSION;
		}

		@Override
		public boolean isDeviceCompatible() {
			return ble.hasBluetoothLe();
		}

		@Override
		public void setPowerRequirement(int powerRequirement) {
			Logger.info(TAG, "scan mode " + powerRequirement);
			scanMode = powerRequirement;
		}

		@Override
		public int getLastErrorCode() {
			return lastErrorCode;
		}
	};

	private void startScanners() {
		synchronized (this) {
			// Resetting status to -1 makes the first updateStatus after a start always tell the
			// clients.
			status = -1;
			paused = 0;
		}
		BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		if (!ble.hasBluetoothLe())
			lastErrorCode = ERRORS_UNSUPPORTED_HARDWARE;
		else if (adapter == null || !adapter.isEnabled())
			lastErrorCode = ERRORS_BLUETOOTH_OFF;
		if (!wifi.isWifiEnabled() && scanMode < 3)
			lastErrorCode = ERRORS_WIFI_OFF;
		// A Thread can be started only once, so the threads start on the first start only, and
		// later starts just send requestStart.
		if (ble.getState() == Thread.State.NEW) {
			ble.start();
			wifi.start();
		}
		for (BaseScanThread scanner : new BaseScanThread[] { ble, wifi }) {
			// requestStart posts to the handler that the thread's run() makes
			while (scanner.phase == -2) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// If interrupted, this returns and leaves the remaining scanners unstarted.
					return;
				}
			}
			scanner.requestStart();
		}
	}

	@Override
	public void onEnabledChanged(boolean enabled) {
		synchronized (this) {
			// Counts pause reports minus resume reports. For example: BLE pauses (1), Wi-Fi pauses
			// (2), BLE resumes (1), and the status stays TEMPORARILY_UNAVAILABLE.
			paused += enabled ? -1 : 1;
		}
		updateStatus();
	}

	@Override
	public void onPacket(Packet packet) {
		// Runs on whichever thread delivered the packet, such as the BLE thread when it flushes a
		// batch.
		engine.process(packet.toBytes());
	}

	@Override
	public void onNewNativeBridgeStatus(int accelerometerCount, int gyroscopeCount, int activeSensorCount, int satelliteCount, int locationCount) {
		synchronized (this) {
			hasPosition = locationCount > 0;
		}
		updateStatus();
	}

	@Override
	public void onNewNativeBridgePosition(final Location location) {
		// Positions are passed on only while the status last told to the clients is AVAILABLE.
		if (status == AVAILABLE)
			tell(client -> client.onLocationChanged(location));
	}

	@Override
	public void onDisplayHeadingCalibration() {
		tell(client -> client.onDisplayHeadingCalibration());
	}

	/** Tells the clients the status when it has changed: paused, with a position, or without. */
	private synchronized void updateStatus() {
		// A pause outranks a position. For example, paused 1 with hasPosition true still gives
		// TEMPORARILY_UNAVAILABLE.
		final int now = paused > 0 ? TEMPORARILY_UNAVAILABLE : hasPosition ? AVAILABLE : OUT_OF_SERVICE;
		if (now != status) {
			status = now;
			tell(client -> client.onStatusChanged(now));
		}
	}

	private interface Call {
		void to(INaoLocationListener client) throws RemoteException;
	}

	private void tell(Call call) {
		// A client whose call throws RemoteException is logged and skipped, and the remaining
		// clients are still told. The copy-on-write list lets clients register while a message is
		// going out.
		for (INaoLocationListener client : clients) {
			try {
				call.to(client);
			} catch (RemoteException e) {
				Logger.error(TAG, e.toString());
			}
		}
	}
}
