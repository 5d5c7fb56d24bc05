/*
 * Runs BLE scanning on its own looper thread. run() prepares the looper, publishes the static
 * handler and fetches the adapter, then processes messages. Calls made from other threads become
 * messages to that handler, while calls made on the sensor thread act directly. Subclasses start
 * and stop the scan and feed advertisements through recordEntry, and flushBatch hands each filled
 * batch to the listener. In hardware mode 1 the sensor also switches the adapter on and off
 * itself, blocking while it polls.
 */
package com.telmeno;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Base for the BLE scanner thread. state is -1 when unavailable, 0 when cleared, 1 when available
 * and idle, and 2 while scanning. phase is -1 before the first start, 0 after a start and 1 after
 * a stop.
 */
public abstract class BleSensor extends BaseScanThread {
	// messages handled by the sensor thread
	protected static final int MSG_FLUSH = 1;
	protected static final int MSG_START = 2;
	protected static final int MSG_STOP = 3;
	protected static final int MSG_RESTART = 4;
	protected static final int MSG_STOP_ADAPTER = 5;
	protected static final int MSG_START_ADAPTER = 6;

	/**
	 * Static, so all instances share it. It is created in run() on the sensor thread, and other
	 * threads reach that thread only through it.
	 */
	protected static SensorHandler handler = null;
    /**
     * Shadows the base class's private listener. setListener sets both, so flushBatch and
     * sendCommand reach the same listener.
     */
    private PacketListener listener;
	
    /**
     * The thread is not started here. The handler and adapter exist only once start() has run
     * run(), and until then phase stays -2.
     */
    public BleSensor(final ContextWrapper context) {
        this.state = 0;

        // Without a context the sensor is marked unavailable from the start.
        if (context == null) {
        	this.state = -1;
        } else {
        	this.context = context;
            this.state = 1;
        }
    }

	protected abstract void stopScanning();
    protected abstract boolean startScanning();
  
    protected BluetoothAdapter adapter;
    /**
     * Timestamp of the last entry in the last flushed batch. It starts at 0.
     */
    protected long lastEventTime;
    /**
     * Stays null until a subclass creates a batch, and while it is null recordEntry and flushBatch
     * do nothing.
     */
    protected ScanBatch batch;
    protected ContextWrapper context;
	
	/**
	 * Returns true if the adapter reaches off within the wait, or was already off or turning off.
	 * An interrupt is logged, and the wait goes on without counting that sleep.
	 */
	private boolean stopAdapter() {
    	boolean result = false;
		// An adapter already off or turning off counts as stopped without waiting.
		if (adapter.getState() == BluetoothAdapter.STATE_ON ||
			adapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {	
			int slept = 0;
			
	    	Logger.log(this.getClass().getName(), "bluetooth.disable()");
	    	adapter.disable();	    	
	    	Logger.log(this.getClass().getName(), "Waiting for bluetooth hardware to get stopped...");
	    	
	    	// Polls every 200 ms while slept <= 3000. That allows up to 16 sleeps, about 3.2 s,
	    	// blocking the calling thread.
	    	while (adapter.getState() != BluetoothAdapter.STATE_OFF && slept <= 3000) {
		    	try {
					Thread.sleep(200);
					slept += 200;
					Logger.log(this.getClass().getName(), "Waiting for bluetooth hardware to get stopped...");
				} catch (InterruptedException e) { e.printStackTrace(); }		    	
	    	}
	    	
	    	// Success is decided by a final state check, so an adapter that turns off right after
	    	// the last sleep still counts as stopped.
	    	if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
	    		Logger.log(this.getClass().getName(), "Bluetooth hardware stopped !");
	    		result = true;
	    	} else
	    		Logger.log(this.getClass().getName(), "Failed to stop bluetooth hardware !");
		} else {
			Logger.log(this.getClass().getName(), "Bluetooth hardware already stopped !");
			result = true;
		}
    	
		return result;
    }

	private boolean startAdapter() {
    	boolean result = false;
		// Mirrors stopAdapter: up to about 3.2 s of polling, and an adapter already on or turning
		// on succeeds at once.
		if (adapter.getState() != BluetoothAdapter.STATE_ON &&
			adapter.getState() != BluetoothAdapter.STATE_TURNING_ON) {	
			int slept = 0;
			
	    	Logger.log(this.getClass().getName(), "bluetooth.enable()");
    		adapter.enable();
	    	Logger.log(this.getClass().getName(), "Waiting for bluetooth hardware to get started...");
	    	
	    	while (adapter.getState() != BluetoothAdapter.STATE_ON && slept <= 3000) {
		    	try {
		    		Thread.sleep(200);
	    			slept += 200;
	    			Logger.log(this.getClass().getName(), "Waiting for bluetooth hardware to get started...");
				} catch (InterruptedException e) { e.printStackTrace(); }	    		
	    	}
	    	
	    	if (adapter.getState() == BluetoothAdapter.STATE_ON) {
	    		Logger.log(this.getClass().getName(), "Bluetooth hardware started !");
	    		result = true;
	    	} else
	    		Logger.log(this.getClass().getName(), "Failed to start bluetooth hardware !");
		} else {
			Logger.log(this.getClass().getName(), "Bluetooth hardware already started !");
			result = true;
		}
    	
		return result;
	}
	
	@Override
	public final void setListener(final PacketListener listener) {
        this.listener = listener;
        super.setListener(listener);
    }

	/**
	 * Parses the advertisement and adds it to the current batch while scanning.
	 */
    protected final synchronized void recordEntry(final String mac_address, final int rssi, final long ts, final byte[] ad_data_only) {
    	// The batch lock taken here is the same one flushBatch and stopSensor take. Entries that
    	// arrive outside state 2 are dropped.
    	if (this.batch != null)
			synchronized(this.batch) {
				if (this.state == 2) {
					// Each entry gets a new advert and a new parser, so nothing parsed carries
					// over between entries.
					final BleAdvert advert = new BleAdvert();
					final BleScanParser parser = new BleScanParser();
					advert.rssi = rssi;
					advert.address = mac_address;
					advert.timestamp = ts;
					parser.parseBeacon(advert, ad_data_only);
					this.batch.add(advert);
				}
			}
    }

    protected final boolean isTimedOut(long now) {
    	// True once more than 1000 ms have passed since the last flushed entry's timestamp, so
    	// flushes happen about once a second under steady traffic.
    	return (now-lastEventTime) > 1000.0;
    }
    
    protected final void flushBatch() {
    	if (this.batch != null)
			synchronized(this.batch) {
				if (this.state == 2) {
			    	if (this.listener != null) {
						// The listener takes ownership of the handed-over batch. Recording
						// continues into a fresh one.
						this.listener.onPacket(this.batch);
			    		// The next isTimedOut check measures from the newest entry just handed
			    		// over.
			    		this.lastEventTime = this.batch.getLastTime();
						this.batch = new ScanBatch();
	    			} else {
	    				// With no listener the batch is kept, and it keeps growing until one is
	    				// set.
	    				Logger.dumpState();
	    			}
				}
			}
    }

    @Override
    public final synchronized boolean requestStart() {
    	boolean result = false;
    	
    	// Off the sensor thread this only queues MSG_START, never a duplicate, and true means
    	// queued, not started. It returns false before run() has created the handler.
    	if (Thread.currentThread() != this) {
    		if (BleSensor.handler != null) {
    			if (!BleSensor.handler.hasMessages(BleSensor.MSG_START))
    				BleSensor.handler.sendEmptyMessage(BleSensor.MSG_START);
    			result = true;
    		}
    	} else {
    		result = startSensor();
    	}
    	
    	return result;
    };

    @Override
    public final synchronized void requestStop() {
    	// Queues MSG_STOP the same way requestStart queues MSG_START. When the stop runs inline on
    	// the sensor thread, state has already left 2, so the wait below ends at once.
    	if (Thread.currentThread() != this) {
    		if (BleSensor.handler != null)
    			if (!BleSensor.handler.hasMessages(BleSensor.MSG_STOP))
    				BleSensor.handler.sendEmptyMessage(BleSensor.MSG_STOP);
    	} else {
    		stopSensor();
    	}

    	// wait for stop...
		try {
			// Waits at most 10 × 20 = 200 ms for the state to leave 2, then returns either way.
			int attempt = 0;
			while (attempt < 10 && this.state == 2) {
				Thread.sleep(20);
				attempt++;
			}
    	} catch (InterruptedException e) {
        	// stop waiting when interrupted
		}
    } 

    /**
     * Runs on the sensor thread, either through MSG_START or through requestStart called on that
     * thread. Returns true only when scanning actually begins; if the sensor is already scanning
     * it returns false and stays in state 2.
     */
    public final boolean startSensor() {
    	boolean result = false;
    	
		// In hardware mode 1, up to 3 attempts are made, each up to about 3.2 s plus a 100 ms
		// pause. The adapter is set by run(), and stays null on devices without Bluetooth.
		if (this.hardwareMode == 1 && this.adapter != null) {
			boolean success = false;
			int	attempt = 0;
			
			// try to start hardware 
			while (!success && attempt < 3) {
				success = startAdapter();
				
				if (!success){
					Logger.log(this.getClass().getName(), "startSensor(): didnt suceed in start hardware, new try...");
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { e.printStackTrace(); }
				}
				attempt++;
			}
		}    	
		
		// This adapter check alone decides the outcome, whatever the hardware attempts returned
		// and whatever hardwareMode is.
		if (this.adapter == null || this.adapter.getState() != BluetoothAdapter.STATE_ON) {
			this.state = -1; // BLE not available
			Logger.dumpState();
		} else {
	    	if (this.state != 2) this.state = 1; // BLE available, unless already scanning
	    	
	    	// After the line above, state is 1 or 2, and 2 means a scan is already running.
	    	if (this.state != 1) {
	    		Logger.dumpState();
	    	} else if (!startScanning()) {
		        // A later start tries again, because the line above resets state -1 to 1 when the
		        // adapter is on.
		        this.state = -1;
		        Logger.dumpState();
	    	} else {
		        // Only a successful startScanning reaches state 2 and phase 0.
		        this.state = 2;
		        this.phase = 0;
		        
		        result = true;
		    }
		}

        return result;
    }
	
    public final void stopSensor() {
    	// MSG_START is not removed, so a start queued before this stop still runs after it.
    	if (BleSensor.handler != null) {
    		// Drops pending flush, restart and stop messages so none of them runs against a
    		// stopped scanner.
    		BleSensor.handler.removeMessages(BleSensor.MSG_FLUSH);
    		BleSensor.handler.removeMessages(BleSensor.MSG_RESTART);
    		BleSensor.handler.removeMessages(BleSensor.MSG_STOP);
    	}
    	
    	// When not scanning, nothing but the adapter changes: state and phase stay as they were.
    	if (this.state != 2) {
    		Logger.dumpState();
    		
    		if (hardwareMode == 1) {
    			// try to stop hardware if started
    			stopAdapter();
    		}
    	} else {
	        // Holding the batch lock lets any recordEntry or flushBatch in progress finish before
	        // scanning stops and the batch is cleared.
	        synchronized(this.batch) {
				stopScanning();
	        }
	        
	        if (hardwareMode == 1) {
	        	// try to stop hardware 
	        	stopAdapter();
	        }
	        
	        // Back to available and idle, with phase 1 marking a stop after a start, even when
	        // hardware mode 1 has just switched the adapter off.
	        this.phase = 1;
	        this.state = 1;
    	}
    }
 
    @Override
    public final boolean isRunning() {
    	return this.state == 2;
    }

    @Override
    public final void restartSensor() {
    	if (Thread.currentThread() != this) {
    		// Unlike start and stop, no duplicate check is made here, so repeated calls queue
    		// repeated restarts.
    		if (BleSensor.handler != null)
    			BleSensor.handler.sendEmptyMessage(BleSensor.MSG_RESTART);
    	} else if (this.state == 2 && this.phase == 0) {
        	if (this.adapter.getState() == BluetoothAdapter.STATE_ON) {
	            stopSensor();
	            startSensor();
        	}
        }
    }

    @Override
    public final boolean isFinished() {
    	// Always false, unlike the base class, which checks for a terminated thread.
    	return false;	
    }
    
    public final boolean isReady() {
    	return hasBluetoothLe() && (this.adapter != null) && this.adapter.isEnabled() && (this.state == 2);
    }
    
    @Override
    protected void finalize() {
    	// Tells the listener scanning is paused (command 1) if the sensor is collected while
    	// scanning.
    	if (this.state == 2)
    		sendCommand(1, 0);
    	this.state = 0;
        this.context = null;
    }

    @Override
    public final boolean hasBluetoothLe() {
    	Context ctx;
    	PackageManager pkgm;
    	boolean hasBT = false;
    	
    	ctx = this.context;
    	// Requires a non-null context. It is dereferenced without a check.
    	pkgm = ctx.getPackageManager();
    	if((ctx.getSystemService(Context.BLUETOOTH_SERVICE) != null) && pkgm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
    		hasBT = true;
    	}
    	return hasBT;
    }
    
    @Override
    public void run() {
        // Must come before the Handler is created, because a Handler binds to the current thread's
        // Looper.
        Looper.prepare();

        this.setName("BL_Thread");
        
        BleSensor.handler = new SensorHandler(this);
        // phase is set only after the handler, and because phase is volatile, a thread that sees
        // -1 also sees the handler. NaoLocationService.startScanners waits for exactly this.
        this.phase = -1;

        // Messages posted once phase is -1 are handled only after loop() starts, which is after
        // the adapter is set here.
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // adapter stays null on devices without Bluetooth.
        this.adapter = bluetoothManager.getAdapter();
        
		// Blocks here processing messages for the life of the thread.
		Looper.loop();
	}
    
    /**
     * Created in run(), so it is bound to the sensor thread's looper and every message runs on
     * that thread.
     */
    public static final class SensorHandler extends Handler {
        /**
         * A weak reference, so the static handler does not keep a discarded sensor alive. Its
         * messages are then ignored.
         */
        private WeakReference<BleSensor> ref;
        
        public SensorHandler(BleSensor sensor) {
            this.ref = new WeakReference<BleSensor>(sensor);
        }
        
        @Override
        public final void handleMessage(final Message msg) {
            BleSensor that = this.ref.get();
            
            // A message that arrives after its sensor has been collected is silently dropped.
            if ((msg != null) && (that != null)) {
                switch (msg.what) {
                    case BleSensor.MSG_FLUSH:    
                    	// Empty batches are not flushed.
                    	if (that.batch != null && that.batch.getCount() > 0)
                    		that.flushBatch();
                        break;
                        
                    case BleSensor.MSG_START:
                        that.startSensor();
                        break;
                        
                    case BleSensor.MSG_STOP:
                        that.stopSensor();
                        break;
                        
                    case BleSensor.MSG_RESTART:
                        // Handled on the sensor thread, so restartSensor takes its direct branch
                        // this time.
                        that.restartSensor();
                        break;
                        
                    case BleSensor.MSG_STOP_ADAPTER:
                        that.stopAdapter();
                        break;
                        
                    case BleSensor.MSG_START_ADAPTER:
                        that.startAdapter();
                        break;
                        
                    default:	// not supposed to happen
                        Logger.warn(this.getClass().getName(), "Unexpected message!");
                        break;
                }
            }
        }
    }
    
}
