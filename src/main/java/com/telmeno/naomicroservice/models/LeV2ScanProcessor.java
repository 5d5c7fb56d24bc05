/*
 * Reads the babid from the manufacturer data and returns a measurement only when
 * Beacon.findByBabid knows that babid. handles and processBeaconScan each parse the record again
 * with a new parser, so nothing is cached between the two calls.
 */
package com.telmeno.naomicroservice.models;

import android.bluetooth.BluetoothDevice;

import com.telmeno.BleAdvert;
import com.telmeno.BleScanParser;

/**
 * V2 records, as BleScanParser reads them: a 128-bit service UUID element followed by a
 * manufacturer element whose last 4 bytes are the beacon's babid, big-endian.
 */
public class LeV2ScanProcessor extends LeScanProcessor {

	@Override
	public boolean handles(BluetoothDevice device, int rssi, byte[] scanRecord) {
		byte[] manufacturerData = parse(scanRecord).manufacturerData;
		// This length check is what keeps processBeaconScan's loop in range. processBeaconScan
		// relies on handles having answered true, since null or short manufacturer data is not
		// checked again there.
		return manufacturerData != null && manufacturerData.length >= 4;
	}

	@Override
	public BleMeasurement processBeaconScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		rssiOfLastScan = rssi;
		// Cleared first, so an unknown beacon leaves -1 while rssiOfLastScan still holds this
		// scan's RSSI.
		babidOfLastScan = -1;
		byte[] manufacturerData = parse(scanRecord).manufacturerData;
		int babid = 0;
		// Example: final bytes 00 00 01 2C give 0x012C, that is 300. The & 0xFF stops bytes of
		// 0x80 and up from sign-extending, though a first byte of 0x80 or more still makes the
		// babid negative.
		for (int i = manufacturerData.length - 4; i < manufacturerData.length; i++) {
			babid = (babid << 8) | (manufacturerData[i] & 0xFF);
		}
		Beacon beacon = Beacon.findByBabid(babid);
		if (beacon == null) {
			return null;
		}
		babidOfLastScan = babid;
		return new BleMeasurement(babid, rssi);
	}

	private static BleAdvert parse(byte[] scanRecord) {
		BleAdvert advert = new BleAdvert();
		new BleScanParser().parseBeacon(advert, scanRecord);
		return advert;
	}
}
