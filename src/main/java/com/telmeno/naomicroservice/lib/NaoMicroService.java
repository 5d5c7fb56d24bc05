/*
 * Bound Android service that links clients to the alert engine. A client's registerClient stores
 * its API key and starts AlertWatcher. When AlertWatcher reports the start, the service restores
 * the watched alerts, starts the BLE scan and tells the clients. Watched alert ids are kept in
 * preferences, so a later start without a client, or a recovery service named in preferences, can
 * pick them up. All client callbacks go through tellClients, which keeps going when one client
 * fails.
 */
package com.telmeno.naomicroservice.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.telmeno.naomicroservice.NaoMicroServiceListener;
import com.telmeno.naomicroservice.controllers.AlertWatcher;
import com.telmeno.naomicroservice.controllers.BeaconWatcher;
import com.telmeno.naomicroservice.helpers.PrefHelper;
import com.telmeno.naomicroservice.models.Beacon;
import com.telmeno.naomicroservice.models.BeaconRegion;
import com.telmeno.naomicroservice.models.BleSensor;
import com.telmeno.naomicroservice.models.NaoAlert;
import com.telmeno.naomicroservice.models.NaoZone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The alert service: clients bind it and register through INaoMicroService; AlertWatcher's
 * events reach them through INaoMicroListener. Android work starts in onCreate, so subclasses can
 * build placeholder instances.
 */
public class NaoMicroService extends Service implements NaoMicroServiceListener
{
	private static final String LOG_TAG = "NaoMicroService";
	private static final String CHANNEL_ID = "naomicro_alerts";

	/**
	 * Duplicates are kept: a listener registered twice gets each event twice, and remove drops
	 * only one copy.
	 */
	private final List<INaoMicroListener> clients = new ArrayList<INaoMicroListener>();
	private INaoMicroService.Stub binder;

	/**
	 * Lets tellClients wrap each lambda call in a single RemoteException handler.
	 */
	private interface ClientCall {
		void to(INaoMicroListener client) throws RemoteException;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Preferences must be set before anything reads or writes them, including the binder
		// methods below and onStartCommand.
		PrefHelper.instance().setActivity(this);
		binder = new INaoMicroService.Stub() {
			@Override
			public void registerClient(INaoMicroListener listener, String apiKey) {
				clients.add(listener);
				// Storing the key lets onStartCommand register again after a restart with no
				// client.
				PrefHelper.instance().put("[logger]logs_app_key", apiKey);
				AlertWatcher.instance().registerClient(NaoMicroService.this, apiKey, NaoMicroService.this);
			}

			@Override
			public void unregisterClient(INaoMicroListener listener) throws RemoteException {
				// The client hears onServiceStopped before it is removed; if that call throws
				// RemoteException, the exception propagates and the client stays registered.
				listener.onServiceStopped();
				clients.remove(listener);
				stopWatcher();
			}

			@Override
			public List<NaoAlert> getAlerts() {
				return AlertWatcher.instance().getAlerts();
			}

			@Override
			public void watchForAlerts(List<NaoAlert> alerts) {
				setWatched(alerts, true);
			}

			@Override
			public void watchforAllAlerts() {
				// Every loaded alert's id matches, so all of them become watched and all their ids
				// are stored.
				setWatched(NaoAlert.list, true);
			}

			@Override
			public List<NaoAlert> getWatchingAlerts() {
				List<NaoAlert> watching = new ArrayList<NaoAlert>();
				for (NaoAlert alert : NaoAlert.list) {
					if (alert.isActivated()) watching.add(alert);
				}
				return watching;
			}

			@Override
			public void stopWatchingForAlerts(List<NaoAlert> alerts) {
				setWatched(alerts, false);
			}

			@Override
			public void stopWatchingForAllAlerts() {
				setWatched(NaoAlert.list, false);
			}

			@Override
			public List<NaoZone> getNaoZonesOrderedBy(String field) {
				List<NaoZone> zones = new ArrayList<NaoZone>();
				// Builds a fresh NaoZone per region on each call; "NAME" sorts by name, "Id" sorts
				// by id, and anything else keeps BeaconRegion.list order.
				for (BeaconRegion region : BeaconRegion.list) {
					zones.add(new NaoZone(region));
				}
				if ("name".equalsIgnoreCase(field)) {
					zones.sort(Comparator.comparing(NaoZone::getName));
				} else if ("id".equalsIgnoreCase(field)) {
					zones.sort(Comparator.comparingInt(NaoZone::getId));
				}
				return zones;
			}
		};
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null until onCreate has run; Android calls onCreate before onBind.
		return binder;
	}

	/**
	 * Started without a client, as the recovery service: the stored key's alerts are loaded and
	 * the watched ones restored once AlertWatcher reports started.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With no stored key, the start does nothing except return START_STICKY, which asks
		// Android to recreate the service after it is killed, with a null intent that this method
		// never reads.
		String key = PrefHelper.instance().getString("[logger]logs_app_key");
		if (key != null) {
			AlertWatcher.instance().registerClient(this, key, this);
		}
		return START_STICKY;
	}

	/**
	 * Destroyed while alerts are still watched: the service named by [logger]recovery_service
	 * takes over.
	 */
	@Override
	public void onDestroy() {
		// Clients are cleared without being called, so none of them hears onServiceStopped here.
		if (!clients.isEmpty()) {
			clients.clear();
			stopWatcher();
		}
		String watched = PrefHelper.instance().getString("[reporting]watched_alerts");
		String recovery = PrefHelper.instance().getString("[logger]recovery_service");
		// An empty watched list, which is what setWatched stores once every alert is unwatched,
		// means no recovery start.
		if (watched != null && watched.length() > 0 && recovery != null) {
			Log.i(LOG_TAG, "alerts still watched: starting " + recovery);
			// setClassName resolves the stored class name within this service's own package.
			startService(new Intent().setClassName(this, recovery));
		}
		super.onDestroy();
	}

	private void stopWatcher() {
		AlertWatcher.instance().unregisterClient();
		BleSensor.getInstance().stopScanning();
	}

	/**
	 * Watches or unwatches the alerts of NaoAlert.list with the given alerts' ids, and keeps the
	 * watched ids in [reporting]watched_alerts.
	 */
	private void setWatched(List<NaoAlert> alerts, boolean watched) {
		// Example: alerts 1 and 3 are watched, and the call passes [3, 5] with false. Alert 3
		// becomes unwatched, 5 changes nothing unless it is loaded, and "1" is stored.
		List<Integer> ids = new ArrayList<Integer>();
		for (NaoAlert alert : alerts) {
			ids.add(alert.getId());
		}
		StringBuilder watchedIds = new StringBuilder();
		for (NaoAlert alert : NaoAlert.list) {
			if (ids.contains(alert.getId())) alert.setActivated(watched);
			// The stored string lists every activated alert in NaoAlert.list order, separated by
			// commas, not only the alerts that changed.
			if (alert.isActivated()) watchedIds.append(watchedIds.length() > 0 ? "," : "").append(alert.getId());
		}
		PrefHelper.instance().put("[reporting]watched_alerts", watchedIds.toString());
	}

	private void tellClients(ClientCall call) {
		// Iterates a copy, so a callback that registers or unregisters cannot change the list
		// during the loop; a RemoteException from one client is logged and the remaining clients
		// are still called.
		for (INaoMicroListener client : new ArrayList<INaoMicroListener>(clients)) {
			try {
				call.to(client);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Error calling a client: " + e);
			}
		}
	}

	@Override
	public void didStartNaoMicroService() {
		// Runs each time AlertWatcher reports a start, including after onStartCommand; the sensor
		// gets its context before the watcher registers and scanning starts.
		NaoAlert.updateWatchedAlertFromAppPreferences();
		BleSensor.getInstance().setContext(getApplicationContext());
		BeaconWatcher.instance().registerToBleSensor();
		BleSensor.getInstance().startScanning();
		tellClients(client -> client.onServiceStarted());
	}

	@Override
	public void didFail(String error) {
		tellClients(client -> client.onServiceFailed(error));
	}

	@Override
	public void didFireNaoAlert(NaoAlert alert) {
		tellClients(client -> client.onFireNaoAlert(alert));
		showNotification(alert);
	}

	@Override
	public void didProximityChange(NaoZone zone) {
		tellClients(client -> client.onProximityChangeWithZone(zone));
	}

	@Override
	public void onRangeBeacon(Beacon beacon) {
		// The beacon's ranger supplies the latest RSSI.
		tellClients(client -> client.onRangeBeacon(beacon.getLabel(), beacon.getRanger().getLastRssi()));
	}

	/**
	 * Shows an Android notification with the alert's name and content.
	 */
	public void showNotification(NaoAlert naoAlert) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Notification channels exist from Android O on; creating the same channel again on each
		// alert changes nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Alerts", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(naoAlert.getName())
				.setContentText(naoAlert.getContent()).setAutoCancel(true);
		// The alert id is used as the notification id, so a repeated alert replaces its earlier
		// notification instead of adding a new one.
		manager.notify(naoAlert.getId(), builder.build());
	}
}
