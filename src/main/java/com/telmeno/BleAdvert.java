/*
 * Holds the values read from one BLE advertisement, iBeacon fields included; the constructor sets
 * empty strings, zeros and null byte arrays as defaults.
 */
package com.telmeno;

public class BleAdvert {

	public BleAdvert() {
		timestamp = 0;
		rssi = 0;
		address = "";
		localName = "";
		serviceData = null;
		manufacturerData = null;

        // IBEACON
        uuid = "";
        major = 0;
        minor = 0;
        txPower = 0;
	}
	
	public long timestamp;
	public int	rssi;
	public String address;
	public String localName;
	public byte[] serviceData;
	public byte[] manufacturerData;

    // IBEACON VARIABLES
    public String uuid;
    public int minor;
    public int major;
    public int txPower;


	/**
	 * Reads two bytes big-endian: bytes 0x01,0x02 give 258.
	 */
	public static int readUnsignedShort(byte[] data, int offset) {
		return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff; 
	}
}
