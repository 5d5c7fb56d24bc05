package com.telmeno.naomicroservice.models;

import android.bluetooth.BluetoothDevice;

/**
 * V2 records: a 128-bit service UUID element (0x11 0x07, bytes 2 to 17) followed by a
 * manufacturer element (0x07 0xFF): a 2-byte company id, then the beacon's babid as 4 big-endian
 * bytes (bytes 22 to 25).
 */
public class LeV2ScanProcessor extends LeScanProcessor {

	@Override
	public boolean handles(BluetoothDevice device, int rssi, byte[] scanRecord) {
		return scanRecord.length >= 26 && scanRecord[0] == 0x11 && scanRecord[1] == 0x07
				&& scanRecord[18] == 0x07 && scanRecord[19] == (byte) 0xFF;
	}

	@Override
	public BleMeasurement processBeaconScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		rssiOfLastScan = rssi;
		babidOfLastScan = -1;
		int babid = 0;
		for (int i = 22; i < 26; i++) {
			babid = (babid << 8) | (scanRecord[i] & 0xFF);
		}
		Beacon beacon = Beacon.findByBabid(babid);
		if (beacon == null) {
			return null;
		}
		babidOfLastScan = babid;
		return new BleMeasurement(babid, rssi);
	}
}
