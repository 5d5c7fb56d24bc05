/*
 * Recognises iBeacon-style advertisements by a fixed header and a configured UUID list, then turns
 * a match into a BleMeasurement keyed by a babid. handles filters records; processBeaconScan reads
 * major and minor from bytes 25 to 28 and either packs them into a babid or looks the pair up
 * through Beacon. Each processBeaconScan call overwrites the last-scan RSSI and babid fields that
 * the two getters report.
 */
package com.telmeno.naomicroservice.models;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public class LeiBeaconScanProcessor extends LeScanProcessor
{
	@Override
	public boolean handles( BluetoothDevice device, int rssi,
			byte[] scanRecord )
	{
		// Bytes 4 to 8 must equal a fixed five-byte header; on a match the record must hold at
		// least 25 bytes, because the UUID is then read from offsets 9 to 24.
		boolean res=	scanRecord[4] == (byte) 0xFF
				&&  scanRecord[5] == 0x4C
				&&  scanRecord[6] == 0x00
				&&  scanRecord[7] == 2
				&&  scanRecord[8] == 21;
		
		if ( res )
		{
			// check if the UUID is one of interest
			String uuid = getiBeaconUUID( scanRecord );
			res = contains( GlobalAlgoParams.instance().getStringList( "BLE_UUID_LIST" ), uuid );
		}
		
		return res;
	}
	
	private boolean contains( List<String> uuid_list,String uuid )
	{
		boolean res = false;
		// Case-insensitive linear search; an empty list gives false.
		for( String uuid_in_list : uuid_list )
		{
			if ( uuid_in_list.equalsIgnoreCase( uuid ) )
			{
				res = true;
				break;
			}
		}
		return res;
	}
	
	@Override
	public BleMeasurement processBeaconScan( BluetoothDevice device, int rssi,
			byte[] scanRecord )
	{
		rssiOfLastScan = rssi;
		// Stays -1 whenever null is returned, so the getter reports no beacon for an unmatched
		// scan.
		babidOfLastScan = -1;
		
		// check the UUID against the configured UUID list
		if ( getiBeaconUUID( scanRecord ).length() > 0 && contains( GlobalAlgoParams.instance().getStringList( "BLE_UUID_LIST" ), getiBeaconUUID(scanRecord).replaceAll("-","") ) )
		{
			int major = getiBeaconMajor( scanRecord );
			int minor = getiBeaconMinor( scanRecord );
			
			// Majors 0 to 15 pass; e.g. major 3 and minor 258 give babid 3 × 65536 + 258 = 196866.
			if ( major >>> 4 == 0 )		// if the Major value has the format 0x000X
			{
				babidOfLastScan = (major << 16)  +  minor;	// the babid is built directly from major and minor
				return new BleMeasurement(babidOfLastScan, rssi);
			}
			else
			{
				Beacon beacon = Beacon.findByMajorMinor(major, minor);
				if ( beacon != null )
				{
					babidOfLastScan = beacon.getBabid();
					return new BleMeasurement(beacon.getBabid(), rssi);
				}				
			}
		}
		return null;
	}
	
	private int getiBeaconMajor(byte[] scanRecord)
	{
		int res = 0;
		String str = "";

		if (scanRecord.length >= 27) {
			str += String.format("%02X", scanRecord[25]);
			// Read as big-endian unsigned: bytes 0x01 and 0x2C give 300, and a record shorter than
			// 27 bytes gives 0.
			res += Integer.parseInt(str + String.format("%02X", scanRecord[26]),16);
		}

		return res;
	}
	
	 private String getScanRecordString(byte[] scanRecord)
	 {
		String s = "";
		for (int i = 0; i < scanRecord.length; ++i)
		{
			s+=String.format("%02X",scanRecord[i]);  // used for debugging only 
		}
		return s;
	 }
	
	private int getiBeaconMinor(byte[] scanRecord)
	{
		int res = 0;
		String str = "";
		if (scanRecord.length >= 29) {
			str+=String.format("%02X",scanRecord[27]);
			res += Integer.parseInt(str + String.format("%02X", scanRecord[28]),16);
		}
		return res;
	}
	
	private String getiBeaconUUID( byte[] scanRecord )
	{
		String result = "";
	    // Yields 32 uppercase hex digits with no dashes. The list lookups ignore case.
	    for(int i = 9; i < 25; i++)
	    {
	        result += String.format("%02X", scanRecord[i]);

	    }
		return result;
	}
	
	@Override
	public int getRssiOfLastScan()
	{
		return rssiOfLastScan;
	}
	
	
	@Override
	public int getBabidOfLastScan()
	{
		return babidOfLastScan;
	}
}
