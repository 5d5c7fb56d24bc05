/*
 * Runs Wi-Fi scanning on its own Looper thread. run() installs a static ScanHandler and performs
 * the telephony and Wi-Fi setup; callers then post numbered messages (1 scan due, 2 start, 3 stop,
 * 4 reset), which the handler runs on this thread. startScanning takes wake and Wi-Fi locks,
 * registers three broadcast receivers and triggers a scan, and each scan posts message 1 a second
 * later. Once both the results broadcast and message 1 have arrived, the ScanResultStore is handed
 * to the PacketListener and the next scan starts. The inherited state is 2 while scanning, 1 when
 * ready and -1 after a null context or a failed switch-on; phase is 0 while scanning and gates
 * scheduleReset.
 */
package com.telmeno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WifiScanThread extends BaseScanThread {
	// flags indicating whether the receivers are already registered or not
	private static boolean	receiverRegistered = false;           // scan results event
	private static boolean	supplicantReceiverRegistered = false; // Supplicant state change
	private static boolean	stateReceiverRegistered = false;      // Wifi state change
	/**
	 * Static and replaced by each run(), so requestStart(), requestStop() and scheduleReset() always post to the
	 * most recently started thread.
	 */
	private static ScanHandler	handler = null;
	
	/**
	 * References to system objects
	 */
	private long 				lastScanStartTime;
	/**
	 * lastScanStartTime is set by triggerScan and also sets the timing of the reset message in
	 * scheduleReset; lastScanEndTime stamps when a results broadcast was stored.
	 */
	private long 				lastScanEndTime;
	private ContextWrapper		context = null;
	private IntentFilter 		scanResultsFilter = null;
	private IntentFilter 		supplicantFilter = null;
	private IntentFilter 		stateFilter = null;
	private WifiManager			wifiManager = null;
	/**
	 * Wi-Fi state seen during setup; finalize switches Wi-Fi off only when this is false.
	 */
	private boolean				wasWifiEnabled = false;
	/**
	 * Set after each delivery to the listener; restartWifi acts only when more than 6 s have
	 * passed since.
	 */
	private long				lastResetTime = 0;
	
	// Scan data and Wi-Fi lock
	private ScanResultStore 	scanStore = null;
	private WifiManager.WifiLock	wifiLock = null;
	
	// Various receivers
	private ScanResultsReceiver scanResultsReceiver = null;
	private SupplicantStateReceiver	supplicantReceiver = null;
	private NetworkStateReceiver	stateReceiver = null;
	
	// Status management
	private boolean				scanPending = false;
	private PowerManager		powerManager = null;
	private PowerManager.WakeLock	wakeLock = null;
	private boolean				resetPending = false;
	private boolean				wifiTurnedOnByUs = false;
	private PacketListener		listener = null;
	/**
	 * Configurations disabled by setWsOptim, which restoreNetworks re-adds; null outside that
	 * window.
	 */
	private ArrayList<WifiConfiguration>	disabledNetworks = null;
	private boolean				optimEnabled = false;
	/**
	 * Stops setWsOptim from disabling twice and makes restoreNetworks do nothing when nothing was
	 * disabled.
	 */
	private boolean				networksDisabled = false;
	private String 				lastBssid = null;
	/**
	 * Set while a forced roam runs so onScanResults skips triggering the next scan in that round.
	 */
	private boolean				roamingFlag = false;
	/**
	 * Time from startTime (construction or the last forced roam) to the latest delivery; -1 before
	 * any delivery. Roaming is held off while it is below 10 s.
	 */
	private long 				lastScanDuration = -1;
	private long				startTime = 0;
	
	
	
	// ---------------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------------
	public WifiScanThread(ContextWrapper cntxt, boolean ws_optim) {
		// State 0 lets registerListeners proceed; -1 makes it return at once.
		state = 0;
		if(cntxt == null) state = -1;
		context = cntxt;

		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		optimEnabled = ws_optim;
		// Starts the clock behind lastScanDuration, so no roam is forced during the first 10 s.
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Called once from run() on this thread before the loop starts; it returns at once unless
	 * state is 0.
	 */
	private synchronized void registerListeners() {
		if(state != 0) return;
		
		// Telephony
		if(optimEnabled==true) {
			// Tracks data outages across callbacks. restartWifi runs only on a repeated
			// DISCONNECTED report more than 6 s after the first report of that outage, and only if
			// data had earlier gone from disconnected to connected. The flag is then cleared, so
			// each reconnect allows one restart.
			PhoneStateListener phoneListener = new PhoneStateListener() {
				private long disconnectTime = 0;
				private int lastState = 0;
				private boolean	pendingReconnect = false;
				@Override
				public final void onDataConnectionStateChanged(int state) {
					Logger.trace();
					
					if(state==TelephonyManager.DATA_DISCONNECTED) {
						if(lastState!=TelephonyManager.DATA_DISCONNECTED) {
							disconnectTime = System.currentTimeMillis();
						} else {
							if(System.currentTimeMillis() - disconnectTime > 6000 && pendingReconnect==true) {
								restartWifi();
								pendingReconnect = false;
							}
						}
					} else {
						if(lastState==TelephonyManager.DATA_DISCONNECTED) pendingReconnect = true;
					}
					lastState = state;
				}
			};
			
			TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			tel.listen(phoneListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}
		
		wasWifiEnabled = false;
		if(wifiManager!=null) {
			// Recorded before anything below may switch Wi-Fi on.
			wasWifiEnabled = wifiManager.isWifiEnabled();
		}

		// Wi-Fi
		if(NaoLocationService.getScanMode()>=3) {
			if(wifiManager!=null && wifiManager.isWifiEnabled()==false) {	
				if(turnWifiOn()) {
					state = 1;
				} else {
					state = -1;
				}
			}
		}
	}
	
	/**
	 * Cycles Wi-Fi off and on while the scanner runs and the supplicant is not connected,
	 * then clears the pending reset
	 */
	private void resetWifi() {
		// Runs from message 4. The off/on cycle happens only while state is 2 and the supplicant
		// is not COMPLETED, between sendCommand(1, 0) and sendCommand(0, 0). When state is not 2,
		// resetPending stays set, and scheduleReset posts nothing more until it is cleared.
		if(wifiManager==null || wifiManager.isWifiEnabled()) {
			Logger.trace();
			int currentState = state;
			if(currentState==2) {
				sendCommand(1, 0);
				if(wifiManager.getConnectionInfo()!=null
						&& wifiManager.getConnectionInfo().getSupplicantState()!=SupplicantState.COMPLETED) {
					Logger.trace();
					turnWifiOff();
					turnWifiOn();
				}
				if(currentState==2) {
					sendCommand(0, 0);
				}
				resetPending = false;
			}
		}
	}
	
	/**
	 * Switches the Wifi device on and waits up to 10 s for it to become enabled
	 */
	private boolean turnWifiOn() {
		// Polls every 250 ms up to 40 times, about 10 s. The final isWifiEnabled check decides the
		// result, so an exception while waiting still returns true if Wi-Fi came on.
		if(context == null) {
			Logger.error(getClass().getName(), "Error turnWifiOn : ContextWrapper is null!");
			return false;
		}
		synchronized (wifiManager) {
		    wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		    if(wifiManager==null) return false;
		    try {
			    if(wifiTurnedOnByUs==false) {
			    	wifiTurnedOnByUs = true;
			    }
		    	
			    // turn on Wi-Fi
		    	wifiManager.setWifiEnabled(true);
		    	int loop = 0;
		    	while(loop < 40 && wifiManager.isWifiEnabled() == false) {
		    		Thread.sleep(250);
		    		loop++;
		    	}
		    }
		    catch(Exception e) {
		    	Logger.error(getClass().getName(), "Exception: "+e.toString());
		    }
			if(wifiManager.isWifiEnabled()==false) {
				Logger.error(getClass().getName(), "Error : cannot enable Wifi!");
				return false;
			}
			Logger.trace();
		}
		return true;
	}
	
	/**
	 * Acquires the locks, registers the receivers and triggers the first scan
	 */
	private void startScanning() {
		// Runs on this thread through message 2 or a direct requestStart; only state 1 goes on to
		// set up scanning.
		wasWifiEnabled = false;
		if(wifiManager!=null) {
			wasWifiEnabled = wifiManager.isWifiEnabled();
			// A call made while Wi-Fi is on and the scanner is not already scanning sets state to
			// 1; while scanning, the queued start requests are dropped below.
			if(wifiManager.isWifiEnabled() && state!=2) {
				state = 1;
			}
		}
		// The order matters. Locks come first, then a fresh store, then setWsOptim, which acts
		// only once state is 1, then the receivers and the first scan. State becomes 2 only at the
		// end, so onScanResults ignores anything arriving earlier.
		if(state==1) {
			// partial wakeLock
			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PARTIAL_WAKE_LOCK");
		    if(wakeLock!=null && wakeLock.isHeld()==false) {
		    	wakeLock.acquire();
		    	if(wakeLock.isHeld()==false) {
					Logger.log(getClass().getName(), "Unable to hold wakeLock.");
		    	}
		    }
		    
		    // Create a Wi-Fi lock
		    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.telmeno.Nao");
		    // Not reference counted, so the single release in stopScanning frees it however many
		    // times acquire ran.
		    wifiLock.setReferenceCounted(false);
			
			scanStore = new ScanResultStore();
			
			setWsOptim(optimEnabled);
			
			if(wifiLock!=null && wifiLock.isHeld()==false) wifiLock.acquire();

			// Create filters
			scanResultsFilter = new IntentFilter();
			scanResultsFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			supplicantFilter = new IntentFilter();
			supplicantFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			stateFilter = new IntentFilter();
			stateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

			// Create receivers
			scanResultsReceiver = new ScanResultsReceiver();
			supplicantReceiver = new SupplicantStateReceiver();
			stateReceiver = new NetworkStateReceiver();

			// scan results event
			if(scanResultsReceiver!=null) {
				if(context!=null && scanResultsFilter!=null && receiverRegistered==false) {
					context.registerReceiver(scanResultsReceiver, scanResultsFilter);
					receiverRegistered = true;
				}
			}
			// Supplicant state change
			if(supplicantReceiver!=null) {
				if(context!=null && supplicantFilter!=null && supplicantReceiverRegistered==false) {
					context.registerReceiver(supplicantReceiver, supplicantFilter);
					supplicantReceiverRegistered = true;
				}
			}
			// Wifi state change
			if(stateReceiver!=null) {
				if(context!=null && stateFilter!=null && stateReceiverRegistered==false) {
					context.registerReceiver(stateReceiver, stateFilter);
					stateReceiverRegistered = true;
				}
			}
			
		    // start scanning, up to 10 times if startScan() fails
			boolean result = triggerScan();
			// One attempt plus up to 9 retries 1 s apart; state becomes 2 even if all 10 fail.
			for(int i=0; i<9 && result==false; i++) {
				try {
					Thread.sleep(1000);
				}
				catch(InterruptedException e) {}
				
				result = triggerScan();
			}
			
			// update state
		    state = 2;
		    phase = 0;
		}
		else {
			if(state==2) {
				// Drops queued start requests when scanning is already running.
				handler.removeMessages(2);
			}
			else Logger.log(getClass().getName(), "cannot start Wifi scanner (not ready)");
		}
	}
	
	/**
	 * Unregisters all receivers, releases the locks and restores the disabled networks
	 */
	private void stopScanning() {
		// Cancel pending scans
		if(handler!=null) {
			// Removes pending messages 1 to 4, so no scan-due, start, stop or reset message runs
			// after the stop.
			handler.removeMessages(1);
			handler.removeMessages(4);
			handler.removeMessages(2);
			handler.removeMessages(3);
			scanPending = false;
		}
		
		// Everything is released only when running; state then returns to 1, so a later start
		// repeats the full setup.
		if(state==2) {
			// Unregister receivers
			if(scanResultsReceiver!=null) {
				if(receiverRegistered==true) {
					if(context!=null) {
						try {
							context.unregisterReceiver(scanResultsReceiver);
							receiverRegistered = false;
						}
						catch(IllegalArgumentException e) {
							Logger.error(scanResultsReceiver.getClass().getName(), e.toString());
						}
					}
				}
			}
			if(supplicantReceiver!=null) {
				if(supplicantReceiverRegistered==true) {
					if(context!=null) {
						try {
							context.unregisterReceiver(supplicantReceiver);
							supplicantReceiverRegistered = false;
						}
						catch(IllegalArgumentException e) {
							Logger.error(supplicantReceiver.getClass().getName(), e.toString());
						}
					}
				}
			}
			if(stateReceiver!=null) {
				if(stateReceiverRegistered==true) {
					try {
						context.unregisterReceiver(stateReceiver);
						stateReceiverRegistered = false;
					}
					catch(IllegalArgumentException e) {
						Logger.error(stateReceiver.getClass().getName(), e.toString());
					}
				}
			}
			
		    if(wifiLock!=null && wifiLock.isHeld()) wifiLock.release();
		    if(wakeLock!=null && wakeLock.isHeld()) wakeLock.release();
		    
			// Restore Wifi networks
			setWsOptim(false);
			
			scanStore = null;
			scanResultsReceiver = null;
			supplicantReceiver = null;
			stateReceiver = null;
			scanResultsFilter = null;
			supplicantFilter = null;
			stateFilter = null;
			
			wifiLock = null;
			wakeLock = null;
			state = 1;
			phase = 1;
		}
		else {
			Logger.log(getClass().getName(), "cannot stop Wifi scanner (not running)");
		}
	}
	
	/**
	 * Switches the Wifi device off and waits up to 10 s for it to become disabled
	 */
	private boolean turnWifiOff() {
		// Polls every 500 ms up to 20 times; returns true only if Wi-Fi ends up disabled.
		boolean turnedOff = false;
		synchronized(wifiManager) {
			if(wifiManager!=null) {
				wifiManager.setWifiEnabled(false);
				int loop = 0;
				while(loop<20 && wifiManager.isWifiEnabled()==true) {
					try {
						Thread.sleep(500);
					}
					catch(InterruptedException e) {}
					loop++;
				}
				if(wifiManager.isWifiEnabled()==false) { 
					turnedOff = true;
				}
			}
		}
		return turnedOff;
	}
	
	/**
	 * Restores the networks disabled by setWsOptim
	 */
	private void restoreNetworks() {
		
		// Re-adds each saved configuration with addNetwork, which returns the new id or -1 on
		// failure; only non-negative ids are enabled, without disabling the others. The
		// configuration is then saved, the list is cleared and the supplicant is asked to
		// reassociate.
		if(wifiManager==null) return;
		if(networksDisabled==false) return;
		
		Iterator<WifiConfiguration> itr;
		if (disabledNetworks!=null) {
			itr = disabledNetworks.iterator();
			while(itr.hasNext()) {
				WifiConfiguration config = itr.next();
				int id = wifiManager.addNetwork(config);
				Logger.log(getClass().getName(), "DBG: add network :"+config.SSID+"  id:"+id);
				if (id>=0) {
					wifiManager.enableNetwork(id, false);
				} 
			}
		}
		wifiManager.saveConfiguration();
		disabledNetworks = null;
		networksDisabled = false;
		wifiManager.reassociate();
	}
	
	
	/**
	 * Triggers a new Wi-Fi scan and posts a scan results message (1) with a delay of 1 s to retrieve results
	 */
	private synchronized boolean triggerScan() {
		// delete old objects first
		if(scanStore!=null) {
			scanStore.clear();
		}
		lastScanStartTime = System.currentTimeMillis();	
		boolean scanStarted = false;
		boolean result = false;
		if(wifiManager!=null) {
			scanStarted = wifiManager.startScan();
			if(scanStarted==false) {
				Logger.trace();
			}
		}
		// After a successful startScan, message 1 is posted to arrive 1 s later and the result is
		// whether it was queued. A failed start posts nothing and returns false, and with no
		// handler the result is false even if the scan started.
		if(handler!=null) {
			if(scanStarted==true) {
				try {
					Thread.sleep(100);
				}
				catch(InterruptedException e) {
				}
				Message msg = Message.obtain(handler, 1);
				if(msg!=null) {
					result = handler.sendMessageDelayed(msg, 1000);
				}
			}
			else result = scanStarted;
		}
		else {
			Logger.trace();
		}
		if(result==false) {
			Logger.error(getClass().getName(), "Error: cannot start a new wifi scan!");
		}
		
		return result;
	}
	
	protected final void restartWifi() {
		// Acts at most once per 6 s after the last delivery to the listener. It switches Wi-Fi
		// off, waits 500 ms and leaves the rest to scheduleReset, which needs the handler set.
		if(System.currentTimeMillis() - lastResetTime > 1000*6) {
			try {
				if(wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(false);
					Thread.sleep(500);
				}
			}
			catch(SecurityException e) {
				Logger.error(getClass().getName(), "SecurityException : "+e.toString());
			}
			catch(InterruptedException e) {}
			catch(Exception e) {
				Logger.error(getClass().getName(), "Exception : "+e.toString());
			}
			Logger.trace();
			scheduleReset();
		}
	}
	
	
	// ---------------------------------------------------------------------------------
	// Public methods
	// ---------------------------------------------------------------------------------
	@Override
	public final void setListener(PacketListener listener) {
		// Kept here as well because onScanResults delivers to it directly.
		this.listener = listener;
		super.setListener(listener);
	}
	
	// ---------------------------------------------------------------------------------
	// Wi-Fi scan event handler
	// This is called when there are new scan results, we update the ScanResultStore
	// with the results and pass it to the PacketListener as necessary
	// ---------------------------------------------------------------------------------
	public final synchronized void onScanResults(boolean programmed) {
		// Delivery needs two events in either order: the results broadcast (programmed true) fills
		// the store, and message 1 sets scanPending. Whichever comes second delivers. If message 1
		// comes second, the handler calls back with false, and only when the store is not empty.
		if(state!=2) return;
		
		if(programmed==true) { 
			lastScanEndTime = System.currentTimeMillis();
			if(scanStore!=null) scanStore.setResults(wifiManager.getScanResults(), lastScanStartTime, lastScanEndTime);
			// A non-empty scan while a reset waits shows Wi-Fi is working, so the queued message 4
			// is dropped and resetPending is cleared.
			if(resetPending==true) {
				if(scanStore!=null) if(scanStore.size()>0) {
					if(handler!=null) handler.removeMessages(4);
					resetPending = false;
					Logger.trace();
				}
			}
		}
		
		if(scanPending==true) {			
			lastScanDuration = System.currentTimeMillis() - startTime;
			
			if(listener!=null) listener.onPacket(scanStore);
			lastResetTime = System.currentTimeMillis();
			
			scanPending = false;
			scanStore.clear();
			
			try {
				boolean roam = false;
				
				// Force roaming when the signal is weak and another AP with the same SSID is stronger
				if(wifiManager==null) roam = false;
				else if(wifiManager.getConnectionInfo()==null) roam = false;
				else {
					SupplicantState supplicantState = wifiManager.getConnectionInfo().getSupplicantState();
					if(supplicantState==null) roam = false;
					else {
						if(
								(supplicantState.equals(SupplicantState.ASSOCIATED))
								&&
								(supplicantState.equals(SupplicantState.COMPLETED))
						) {
							roam = false;
						}
						else {
							// A roam is forced at -70 dBm or weaker when a result with the same
							// SSID and another BSSID reports a higher level. For example,
							// connected at -75 with a matching AP at -60 triggers it. It is still
							// suppressed while lastScanDuration is under 10 s.
							if(wifiManager.getConnectionInfo().getRssi()<=-70) {
								List<ScanResult> results = wifiManager.getScanResults();
								if(results!=null) for(int i=0; i<results.size(); i++) {
									if(results.get(i).SSID.equals( wifiManager.getConnectionInfo().getSSID())) {
										if(!results.get(i).BSSID.equals( wifiManager.getConnectionInfo().getBSSID())) {
											if(results.get(i).level>wifiManager.getConnectionInfo().getRssi()) {
												roam = true;
												break;
											}
										}
									}
								}
								if(lastScanDuration!=-1 && lastScanDuration<10000) {
									roam = false;
								}
							}
						}
					}
				}
			
				if(roam==true) {
					try {
						roamingFlag = true;
						// The 2.5 s pause runs on this thread, so handler messages wait until it
						// ends; resetting startTime restarts the 10 s hold-off.
						sendCommand(1, 0);
						Thread.sleep(2500);
						sendCommand(0, 0);

						startTime = System.currentTimeMillis();
					}
					catch(InterruptedException e) {
						Logger.error(getClass().getName(), ""+e.toString());
					}
				}
				
				// If a roaming occurred log it
				if(lastBssid==null) lastBssid = new String();
				if(lastBssid!=null && wifiManager != null) {
					if(wifiManager.getConnectionInfo()!=null) {
						if(wifiManager.getConnectionInfo().getSupplicantState()!=null) { 
							if(
									(wifiManager.getConnectionInfo().getSupplicantState().equals(SupplicantState.ASSOCIATED))
									||
									(wifiManager.getConnectionInfo().getSupplicantState().equals(SupplicantState.COMPLETED))
							) {
								if(wifiManager.getConnectionInfo().getBSSID()!=null) {
									if(lastBssid.equalsIgnoreCase(wifiManager.getConnectionInfo().getBSSID())==false) {
										Logger.log(getClass().getName(), lastBssid+" - [ "+wifiManager.getConnectionInfo().getBSSID()+" ]");
										lastBssid = wifiManager.getConnectionInfo().getBSSID();
									}
									
								}
							} 
						} 
					} 
				}
			}
			catch(NullPointerException e) {
				Logger.error(getClass().getName(), e.toString());
			}
			// Skipped after a forced roam; roamingFlag is cleared for the next round.
			if(roamingFlag==false) triggerScan();
			roamingFlag = false;
			
		} // scanPending
	}
	
	/**
	 * Indicates if Wi-Fi is enabled on this device
	 */
	public final boolean isWifiEnabled() {
		if(wifiManager==null) return false;
		return wifiManager.isWifiEnabled();
	}
	
	/**
	 * Acts only in state 1 or 2; in other states only the flag is stored for startScanning to
	 * apply. Enabling disconnects from a network that is joined or being joined, then disables
	 * each configured network not already disabled and keeps it in disabledNetworks. stopScanning
	 * calls this with false, which also clears optimEnabled for the next startScanning.
	 */
	public final synchronized void setWsOptim(boolean flag) {
		
		optimEnabled = flag;
		
		if((state==1)||(state==2)) {
			if(optimEnabled==true) {
				if(wifiManager!=null && networksDisabled==false) {
					if (
							(wifiManager.getConnectionInfo().getSupplicantState()==SupplicantState.COMPLETED)
							||(wifiManager.getConnectionInfo().getSupplicantState()==SupplicantState.ASSOCIATING)
							||(wifiManager.getConnectionInfo().getSupplicantState()==SupplicantState.FOUR_WAY_HANDSHAKE)
							||(wifiManager.getConnectionInfo().getSupplicantState()==SupplicantState.GROUP_HANDSHAKE)
					) {
						wifiManager.disconnect();
					}
						
						
					disabledNetworks = new ArrayList<WifiConfiguration>();
					
					List<WifiConfiguration> netCfgs = wifiManager.getConfiguredNetworks();
					Iterator<WifiConfiguration> iterator = netCfgs.iterator();
					while(iterator.hasNext()) {
						WifiConfiguration config = iterator.next();
						if(config.status!=WifiConfiguration.Status.DISABLED) {
							disabledNetworks.add(config);
							Logger.log(getClass().getName(), "DBG: disable network :"+config.SSID+"  id:"+config.networkId);
							wifiManager.disableNetwork(config.networkId);
						}
					}
					wifiManager.saveConfiguration();
					networksDisabled = true;
				}
			}
			else {
				restoreNetworks();
			}
		}
		Logger.trace();
	}
	
	@Override
	public final boolean requestStart() {
		boolean result = true;

		if(Thread.currentThread() != this) {			
			if(handler!=null) handler.sendEmptyMessage(2);
			else result = false;
		}
		else {
			startScanning();
		}
		
		return result;
	}
	
	@Override
	public final void requestStop() {
		if(Thread.currentThread() != this) {
			if(handler!=null) handler.sendEmptyMessage(3);
		}
		else {
			stopScanning();
		}
		int i=0;
		try {
			while(i<10 && state==2) {
				Thread.sleep(20);
				i++;
			}
		}
		catch(InterruptedException e) {}
	}
	
	/**
	 * Returns true if the scanner is running
	 */
	@Override
	public final boolean isRunning() {
		return state==2;
	}
	
	@Override
	public final void scheduleReset() {
		
		// Posts at most one reset at a time, and only while scanning (phase 0). Message 4 is timed
		// for 5 s after the last scan start. If the scan started 2 s ago, the delay is 3000 ms; if
		// 5 s or more ago, it is sent at once.
		if(phase==0 && resetPending==false) {
			resetPending = true;
			
			long now = System.currentTimeMillis();
			long delay = 1000*5;
			long elapsed = now - lastScanStartTime;
			if(elapsed>=delay) {
				Logger.trace();
				handler.sendEmptyMessage(4);
			}
			else {
				delay -= elapsed;
				Logger.trace();
				handler.sendEmptyMessageDelayed(4, delay);
			}
		}
	}
	
	/**
	 * Always returns false
	 */
	@Override
	public final boolean isSupported() {
		return false;
	}
	
	@Override
	protected final void finalize() {
		if(state==2) {
			sendCommand(1, 0);
		}
		state = 0;
		if(wasWifiEnabled==false) if(wifiManager.setWifiEnabled(false)==false) Logger.log(getClass().getName(), "Could not turn Wi-Fi back off");
		listener = null;
		context = null;
		wifiManager = null;
	}
	
	/**
	 * Indicates if Wi-Fi is available on this device
	 */
	@Override
	public final boolean isAvailable() {
		return context.getSystemService(Context.WIFI_SERVICE)!=null;
	}

	@Override
	public final void run() {
		Looper.prepare();

		setName("WS_Thread");
		handler = new ScanHandler(this);
		phase = 1;
		registerListeners();
		Looper.loop();
	}
	

	// -------------------------------------------------------------------------------------------
	//
	// Receivers that trigger the main WifiScanThread
	//
	// -------------------------------------------------------------------------------------------
	/**
	 * Receives "network state change" events
	 */
	final class NetworkStateReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
    		Logger.trace();
		}
	}
	
	/**
	 * Receives "supplicant state" events and schedules a Wi-Fi reset when necessary
	 */
	final class SupplicantStateReceiver extends BroadcastReceiver {
		
		private SupplicantState lastState = null;
		
		@Override
		public final void onReceive(Context context, Intent intent) {

			// Get new state
			SupplicantState newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

			// Determine if a reset is necessary
			if(lastState!=null) {
				if(newState!=null) {
					// A drop from COMPLETED straight to DISCONNECTED between consecutive
					// broadcasts schedules a reset. A missing new state also resets lastState to
					// null, so the next broadcast is not compared.
					if((lastState==SupplicantState.COMPLETED)&&(newState==SupplicantState.DISCONNECTED)) {
						WifiScanThread.this.scheduleReset();
					}
				}
			}
			lastState = newState;
			
		}
	}
	
	/**
	 * Receives "scan results" event and passes it to WifiScanThread
	 */
	final class ScanResultsReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Registered without a Handler, so this runs on the context's main thread.
			// onScanResults is synchronized, so it waits if triggerScan or setWsOptim holds the
			// lock.
			onScanResults(true);
		}
	}
	
	/**
	 * Handles messages posted by the scanner to this thread
	 */
	static final class ScanHandler extends Handler {
		/**
		 * Weak, so queued messages don't keep a discarded scanner reachable; messages for a
		 * collected owner are ignored.
		 */
		private WeakReference<WifiScanThread> ownerRef; // Weak reference to owner
		
		public ScanHandler(WifiScanThread owner) {
			ownerRef = new WeakReference<WifiScanThread>(owner);
		}
		
		@Override
		public final void handleMessage(Message msg) {
			if(msg==null) return; // sanity check
			WifiScanThread owner = ownerRef.get();
			if(owner==null) return; // sanity check
			
			switch(msg.what) {
				// Handle scan results from Wi-Fi interface
				case 1: 
					// Marks the scan as due. If results already arrived (a non-empty store), they
					// are delivered now; otherwise the coming results broadcast delivers them.
					owner.scanPending = true;
					if(owner.scanStore!=null && owner.scanStore.size()>0) {
						owner.onScanResults(false);
					}
					break;
				// Start scanning
				case 2:
					owner.startScanning();
					break;
				// Stop scanning
				case 3:
					owner.stopScanning();
	  				break;
				// Reset Wi-Fi
				case 4:
					owner.resetWifi();
					break;
				default: Logger.error(getClass().getName(), "Unexpected message!"); 
			}
		}
	}
}
