/*
 * Process-wide Bluetooth LE scanner: getInstance builds a single BleSensor, which registers two
 * scan processors and starts itself as a thread. setContext must run first, since it obtains the
 * adapter and startScanning does nothing without a context. Results arrive through the legacy
 * callback before Lollipop or a ScanCallback from Lollipop on, are reposted to the main looper,
 * and go to every processor that accepts them. Measurements are buffered and delivered to the
 * listener in batches at least one second apart, and a disabled adapter is reported through
 * didFail.
 */
package com.telmeno.naomicroservice.models;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.telmeno.naomicroservice.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleSensor extends Thread {
    
	/**
	 * Minimum milliseconds between two batches sent to the listener.
	 */
	private static final long BLE_VECTOR_COLLECTING_PERIOD = 1000;
	
	private static BleSensor INSTANCE = null;
	private Context context = null;
	private BluetoothAdapter mBluetoothAdapter;
	private Boolean isScanning = false;
	private ScanCallback myScanCallback;
	private BluetoothAdapter.LeScanCallback mLeScanCallback;
	private ArrayList<BleMeasurement> bleMeasurementList = new ArrayList<>();
	private long lastMeasurementPushedTimestamp = 0;
	private BleSensorListener bleSensorListener;
	private ArrayList<LeScanProcessor> scanProcessorList = null;
    /**
     * Holds the last disabled-adapter message so that didFail fires once per outage rather than on
     * every start attempt.
     */
    private String errorBleOff=null;
	
	private static final String ERROR_BLE_IS_DISABLED = "Bluetooth is disabled";

	private BleSensor() {
		scanProcessorList = new ArrayList<LeScanProcessor>();
		LeScanProcessor v2processor = new LeV2ScanProcessor();
		LeScanProcessor iBeaconScanProcessor = new LeiBeaconScanProcessor();
		scanProcessorList.add(v2processor);
		scanProcessorList.add(iBeaconScanProcessor);
		
		start();
	}

	/**
	 * Synchronized so that concurrent first calls cannot build two sensors and start two threads.
	 */
	public static synchronized BleSensor getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new BleSensor();
		}
		return INSTANCE;
	}

	/**
	 * Picks the callback type by API level; both init methods reuse a callback that already
	 * exists.
	 */
	public void startScanning() {
		if(context != null){
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				initLeScanCallback();
			} else {
				initScanCallback();
			}
			scanLeDevice(true);
		}
	}

	private void initLeScanCallback() {
		if (mLeScanCallback == null) {
			mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi,
						final byte[] scanRecord) {
					// Posting to the main looper means processScanRecord and its buffer are only
					// touched from the main thread.
					Handler mainHandler = new Handler(context.getMainLooper());
					Runnable myRunnable = new Runnable() {  
						public void run() {  
							processScanRecord(device, rssi, scanRecord);
						}
					};
					mainHandler.post(myRunnable);

				}
			};
		}
	}

	public void stopScanning(){
		scanLeDevice(false);

	}

	/**
	 * Nothing is buffered without a listener. A record accepted by both processors can add two
	 * measurements.
	 */
	private void processScanRecord(BluetoothDevice device, int rssi, byte[] scanRecord) {
		
		if(bleSensorListener!=null){
			for (LeScanProcessor processor : scanProcessorList) {
				if(processor.handles(device, rssi, scanRecord)){
					// The batch window starts at the first accepted record, not at scan start.
					if(lastMeasurementPushedTimestamp==0){
						lastMeasurementPushedTimestamp = System.currentTimeMillis();
					}
					BleMeasurement meas = processor.processBeaconScan(device, rssi, scanRecord);
					if(meas!=null)
					{
						bleMeasurementList.add(meas);
						// A batch is sent only when a new measurement arrives, so a quiet period
						// holds earlier ones back. Example: measurements at 0, 400 and 900 ms are
						// buffered, and the one at 1000 ms triggers delivery of all four.
						if ( System.currentTimeMillis() - lastMeasurementPushedTimestamp >= BLE_VECTOR_COLLECTING_PERIOD){
							bleSensorListener.onNewMeasurement(bleMeasurementList);
							lastMeasurementPushedTimestamp = System.currentTimeMillis();
							// The listener receives this same list object, which is cleared right
							// after the call, so a listener that keeps the measurements must copy
							// them.
							bleMeasurementList.clear();
						}
					}
				}
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initScanCallback() {
		if (myScanCallback == null) {
			myScanCallback = new ScanCallback() {
				
				
				public void onScanResult(int callbackType, ScanResult result) {

					Handler mainHandler = new Handler(context.getMainLooper());
					Runnable myRunnable = new Runnable() {  
						public void run() {  
							processScanRecord(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
						}
					};
					mainHandler.post(myRunnable);
				}

				
				public void onBatchScanResults(List<ScanResult> results) {
					
				}

				
				public void onScanFailed(int errorCode) {
					LogHelper.debug("onScanFailed :" + errorCode);
					// Only a registration failure clears the flag and restarts the scan; other
					// error codes are only logged.
					if(errorCode== SCAN_FAILED_APPLICATION_REGISTRATION_FAILED){
						isScanning=false;
						scanLeDevice(true);
					}
				}
			};
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean startBleScan() {
		ScanSettings settings = new ScanSettings.Builder()
		.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
		.setReportDelay(0).build();
		List<ScanFilter> filters = new ArrayList<>();

		try{
			if(mBluetoothAdapter!=null && mBluetoothAdapter.getBluetoothLeScanner() != null){
				mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, myScanCallback);
			}
			
			
			return true;
		}catch(IllegalArgumentException iae){
			return false;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void stopBleScan() {
		if(mBluetoothAdapter!=null && mBluetoothAdapter.getBluetoothLeScanner() != null){
			mBluetoothAdapter.getBluetoothLeScanner().stopScan(myScanCallback);
		}
	}
	/**
	 * Synchronized because the start and stop paths and the scan-failure callback all call it.
	 */
	private synchronized void scanLeDevice(boolean enable) {
		if (enable) {

			if (!isOn()) {
				isScanning = false;
				// Reports only when no disabled error is pending. The message is stored only when
				// a listener exists, so with no listener the outage is reported later, once one is
				// set.
				if(errorBleOff == null ||!errorBleOff.equalsIgnoreCase(ERROR_BLE_IS_DISABLED)){
					if(bleSensorListener!=null){
						Log.w(getClass().getName(), "ERROR_BLE_IS_DISABLED");
						errorBleOff = new String(ERROR_BLE_IS_DISABLED);
						bleSensorListener.didFail(errorBleOff);
					}
				}
			} else {
				// Bluetooth is on again, so a later outage will be reported anew.
				errorBleOff = null;
				
				int nbTries = 0;
				int nbMaxTries = 3;
				// Skipped entirely when already scanning. Makes up to three attempts and sleeps
				// 500 ms after each failed one, so a full failure blocks the caller for about 1.5
				// s.
				while(!isScanning && nbTries<nbMaxTries){
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						if(mLeScanCallback!=null){
							// Clears any earlier registration of the same callback before
							// starting. Before Lollipop with no callback built, every attempt
							// fails.
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
							isScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);

						}
					} else {

						isScanning = startBleScan();
					}
					if(!isScanning){
						LogHelper.debug("scanLeDevice(): didnt suceed in start scan, new try...");
						try {
							// wait before the next try
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					nbTries++;
				}
				
				if(isScanning){
					LogHelper.debug("scanLeDevice(): scan launched !");
				}else{
					LogHelper.debug("scanLeDevice(): failed to launch scan");	
				}
				
			}
				
			
		} else {
			// Stopping the scanner needs the adapter on; the flag is cleared either way.
			if(isOn()){
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				} else {
					stopBleScan();
				}
			}
			isScanning = false;

		}
		LogHelper.debug("ble isScanning "+isScanning);
	}
	
	public enum NBWPairingStatus {
		NBWPairingSuccess, NBWPairingWarnFarProximity, NBWPairingErrorFarProximity, NBWPairingErrorNotEnoughSignificantSamples
		, NBWPairingErrorNotEnoughSamples, NBWPairingErrorNoBeacon , NBWPairingImmediateErrorCountOut
	}

	public void setBleSensorListener(BleSensorListener bleSensorListener) {
		this.bleSensorListener = bleSensorListener;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Only the first context is kept and later calls are ignored; the adapter is taken from it
	 * here.
	 */
	public void setContext(Context pContext) {
		if (context == null) {
			Log.d(getClass().getName(), "Set the ble sensor context");
			context = pContext;
			
			// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
		    // BluetoothAdapter through BluetoothManager.
			final BluetoothManager bluetoothManager =
		            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
		
		} else {
			Log.d(getClass().getName(),
					"The context can't be changed you must reset the bleSensor");
		}
	}

	/**
	 * Also requires the adapter to be enabled, so turning Bluetooth off makes this false while the
	 * field may still be true.
	 */
	public Boolean isScanning() {
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
				&& isScanning) {
			return true;
		}
		return false;
	}

	
	public void exit() {
		if (isScanning())
			stopScanning();
	}

	

	public void stopSensor() {
		exit();

	}

	/**
	 * Waits up to about 3 s, polling every 200 ms, for the adapter to report enabled.
	 */
	public void on() {
		// Covers the case where a context exists but no adapter was obtained yet.
		if(mBluetoothAdapter == null && context!=null){
			// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
		    // BluetoothAdapter through BluetoothManager.
			final BluetoothManager bluetoothManager =
		            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		if(mBluetoothAdapter!=null){
			mBluetoothAdapter.enable();
			// enable only requests the change. The loop stops as soon as the adapter reports
			// enabled, and otherwise returns after the timeout without an error.
			for(int slept = 0; slept <= 3000 && ! mBluetoothAdapter.isEnabled(); slept += 200){ SystemClock.sleep(200); }
			LogHelper.debug("ble is on");
		}
	}

	/**
	 * The scan is stopped before the adapter is disabled, then waits up to about 3 s for it.
	 */
	public void off() {
		if(mBluetoothAdapter!=null && isOn()){
			if(isScanning){
				scanLeDevice(false);
			}
			mBluetoothAdapter.disable();
			for(int slept = 0; slept <= 3000 && mBluetoothAdapter.isEnabled(); slept += 200){ SystemClock.sleep(200); }
			LogHelper.debug("ble is off");

		}
		
	}
	
	public boolean isOn(){
		return mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled();
	}

}
