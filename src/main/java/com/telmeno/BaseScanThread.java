/*
 * Common base for the scanner threads. Subclasses supply start, stop and the running check,
 * restart is built from them as stop then start, and the base itself only reports pauses and
 * resumes to the listener.
 */
package com.telmeno;

/**
 * The thread each scanner runs on. state and phase are the scanner's (see BleSensor and
 * WifiScanThread); phase is -2 until run() has made the thread's handler. hardwareMode 1 lets a
 * scanner switch its radio on and off itself.
 */
public abstract class BaseScanThread extends Thread {
	protected volatile int state = 0;
	protected volatile int phase = -2;
	protected int hardwareMode = 0;
	private PacketListener listener;

	public void setListener(PacketListener listener) {
		this.listener = listener;
	}

	/**
	 * Command 1 pauses the scanner's delivery and 0 resumes it; the listener is told through
	 * onEnabledChanged.
	 */
	protected final void sendCommand(int command, int value) {
		// Only command 0 counts as enabled; every other command reports disabled, and value is
		// never read.
		if (this.listener != null)
			this.listener.onEnabledChanged(command == 0);
	}

	public abstract boolean requestStart();

	public abstract void requestStop();

	public abstract boolean isRunning();

	public void scheduleReset() {
		restartSensor();
	}

	public void restartSensor() {
		requestStop();
		requestStart();
	}

	public boolean isSupported() {
		return isAvailable();
	}

	public boolean isAvailable() {
		return hasBluetoothLe();
	}

	public boolean isFinished() {
		return getState() == Thread.State.TERMINATED;
	}

	/**
	 * Returns false by default, which makes isAvailable and isSupported false unless a subclass
	 * overrides it.
	 */
	public boolean hasBluetoothLe() {
		return false;
	}
}
