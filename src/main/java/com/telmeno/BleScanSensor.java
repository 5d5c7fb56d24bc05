/*
 * Runs a Bluetooth LE scan that passes every received advertisement to the inherited recordEntry
 * and, once isTimedOut reports true, sends MSG_FLUSH to the shared BleSensor handler.
 * startScanning creates a fresh ScanBatch, builds the ScanCallback once on API 21 and above, and
 * then calls launchScan. Below API 21 launchScan uses the legacy startLeScan path with this object
 * as the LeScanCallback; from API 21 it uses the BluetoothLeScanner path. stopScanning ends
 * whichever path is in use and drops the batch.
 */
package com.telmeno;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public final class BleScanSensor extends BleSensor implements BluetoothAdapter.LeScanCallback {
	/**
	 * Created once in startScanning and then reused, so stopScanning can pass the same object to
	 * stopScan; it stays null below API 21 and until the first startScanning.
	 */
	private ScanCallback scanCallback;
	
	public BleScanSensor(final ContextWrapper context) {
		super(context);
	}
	
	/**
	 * Tries up to three times and returns whether a scan started, sleeping 500 ms after each
	 * failed try, including the third; with no adapter it returns false without trying. From API
	 * 21 it relies on scanCallback, so startScanning must have run first.
	 */
	final boolean launchScan() {
		boolean	success = false;
		int attempt = 0;
		
		if (adapter != null) {
			while (!success && attempt < 3) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					// Stops any legacy scan held by this callback before it is started again.
					adapter.stopLeScan(this);
					success = adapter.startLeScan(this);
				} else {
					success = startLeScanner();
				}

				if (!success){
					Logger.log(this.getClass().getName(), "launchScan(): didnt suceed in start scan, new try...");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) { e.printStackTrace(); }
				}
				attempt++;
			}

			if (success)
				Logger.log(this.getClass().getName(), "launchScan(): scan launched !");
			else 
				Logger.log(this.getClass().getName(), "launchScan(): failed to launch scan");
		} else 
			Logger.log(this.getClass().getName(), "launchScan(): bluetooth is null !!");
		
		return success;
	}
	
	private boolean startLeScanner() {
		// An empty filter list applies no filtering, so advertisements from all devices are
		// reported; a report delay of 0 delivers each result through onScanResult rather than
		// onBatchScanResults.
		final List<ScanFilter> filters = new ArrayList<ScanFilter>();
		ScanSettings settings;
		boolean started = false;
		
		settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();

		try {
			if (adapter.getBluetoothLeScanner() != null) {
				adapter.getBluetoothLeScanner().startScan(filters, settings, scanCallback);
				started = true;
			}
		} catch (IllegalArgumentException e) {
		}
		
		// false when there is no LE scanner (Bluetooth off) or startScan throws IllegalArgumentException.
		return started;
	}
	
	@Override
	protected final synchronized void stopScanning() {
		if(this.adapter != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				this.adapter.stopLeScan(this);
			} else if (this.adapter.getBluetoothLeScanner() != null && this.scanCallback != null) {	
				try {
					this.adapter.getBluetoothLeScanner().stopScan(this.scanCallback);
		    	}
		    	catch(IllegalArgumentException iae) {
		    		Logger.log(this.getClass().getName(), " can't stop scan ble (bluetooth.getBluetoothLeScanner().stopScan)");
				}
			}
		}

		this.batch = null;
    }
	
    @Override
	protected final boolean startScanning() {	
		boolean success = false;
		
		// initialize batch for sampling a new set of BLE devices
		this.batch = new ScanBatch();
		this.lastEventTime = System.currentTimeMillis();
		
		if (this.adapter == null) {
			Logger.log(this.getClass().getName(), "BluetoothAdapter.getDefaultAdapter() is null");
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.scanCallback == null) {
				this.scanCallback = new ScanCallback() {
					@Override
					public final void onBatchScanResults(List<ScanResult> results) {
						Logger.log(this.getClass().getName(), "BLE Scan : onBatchScanResults ..........................");
					}

					@Override
					public final void onScanFailed(int errorCode) {
						Logger.log(this.getClass().getName(), "BLE Scan : onScanFailed : " + errorCode);
						// A new launch is attempted.
						if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
							launchScan();
					}

					@Override
					public final void onScanResult(int callbackType, final ScanResult scanResult) {
						// record the result on the main thread
						new Handler(context.getApplicationContext().getMainLooper()).post(new Runnable() {
							@Override
							public final void run() {
								final String mac_address = scanResult.getDevice().getAddress();
								final long now = System.currentTimeMillis();
								// Passes the address, the RSSI, the local receive time and the raw
								// advertisement bytes to recordEntry.
								recordEntry(mac_address, scanResult.getRssi(), now, scanResult.getScanRecord().getBytes());
								
	        					// The flush message goes out only while the shared static handler
	        					// exists; otherwise entries keep accumulating in the batch.
	        					if (isTimedOut(now) && (BleSensor.handler != null)) {
	        						BleSensor.handler.sendEmptyMessage(BleSensor.MSG_FLUSH); // send collected samples to java
	        					}	        					
							}
						});
					}
				};
			}

			success = this.launchScan();

			if (success)
				Logger.log(this.getClass().getName(), "BLE >= 4.3 : initBleSensors : launch scan success !");
			else
				Logger.log(this.getClass().getName(), "BLE >= 4.3 : initBleSensors : launch scan failure !");

		}	
		
		return success;
	}
	
	@Override
	public final void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		final String mac_address = device.getAddress();

		// store New Beacon
		final long now = System.currentTimeMillis();
		this.recordEntry(mac_address, rssi, now, scanRecord);
		
		if (this.isTimedOut(now) && (BleSensor.handler != null)) {
			BleSensor.handler.sendEmptyMessage(BleSensor.MSG_FLUSH); // send collected samples to java
		}
	}	
}
