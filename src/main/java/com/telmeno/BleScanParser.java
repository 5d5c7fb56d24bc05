/*
 * Fills a BleAdvert from a raw advertisement byte array by checking bytes at fixed offsets rather
 * than walking the elements. parseBeacon first looks for an Apple iBeacon manufacturer element; on
 * a match it stores the UUID, major, minor and txPower and returns. Otherwise it looks for a flags
 * element (AD type 0x01) at the start and copies a name from fixed bytes, or for a 128-bit service
 * UUID element (length 0x11, type 0x07) followed by a manufacturer element, which getBleDataV2
 * splits into the two byte arrays. Fields that the matched path does not set keep their earlier
 * values.
 */
package com.telmeno;

import android.util.Log;

import java.util.Arrays;

public class BleScanParser {

	/**
	 * Copies bytes 5 to 16 (12 bytes) and decodes them with the platform default charset.
	 * Arrays.copyOfRange pads past the end with zero bytes, so records of 6 to 16 bytes still give
	 * a 12-character string. Records of 5 bytes or fewer give null.
	 */
	private String extractName(byte[] scanRecord) {
		String name = null;
		byte[] nameBytes;
		if(scanRecord.length>5) {
			try {
				nameBytes = Arrays.copyOfRange(scanRecord, 5, 17);
				name = new String(nameBytes);
			} catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
		}
		return name;
	}

	public final void parseBeacon(BleAdvert entry, byte[] scanRecord) {

        // Byte 4 is read as the AD type of the second element, with 0xff meaning
        // manufacturer-specific; 25 bytes are needed to reach the end of the UUID at index 24.
        if (scanRecord.length >= 25 && scanRecord[4] == (byte) 0xff ) {

            // We have a manufacturer-specific element.

            if (scanRecord[5] == (byte) 0x4c ) {

                // We have an element for "Apple, Inc.".


                if (scanRecord[6] == (byte) 0 ) {

                    // We have an "iBeacon" element.

                    if (scanRecord[7] == (byte) 0x02 ) {

                        // 0x15 is 21, the byte count that follows: 16 for the UUID, 2 for major, 2
                        // for minor and 1 for the power.
                        if (scanRecord[8] == (byte) 0x15 ){

                            // We have a 16 byte UUID.
                            // We read out the 16 bytes.

                            String uuidString = "";
                            // Produces 32 uppercase hex digits with no dashes. %02X turns a
                            // negative byte into two digits, for example -1 into FF, so each byte
                            // gives exactly two characters.
                            for ( int i = 9; i < 25; i++ ) {
                                uuidString +=  String.format("%02X", scanRecord[i]);
                            }

                            String majorString = "";
                            int major = 0;
                            // Major is big-endian: bytes 0x00,0x01 give "0001" and so 1. A record
                            // shorter than 27 bytes leaves it 0; minor and txPower below follow
                            // the same rule.
                            if (scanRecord.length >= 27){
                                majorString +=  String.format("%02X", scanRecord[25]);
                                majorString +=  String.format("%02X", scanRecord[26]);
                                major = Integer.parseInt(majorString, 16);
                            }

                            String minorString = "";
                            int minor = 0;
                            if (scanRecord.length >= 29){
                                minorString +=  String.format("%02X", scanRecord[27]);
                                minorString +=  String.format("%02X", scanRecord[28]);
                                minor = Integer.parseInt(minorString, 16);
                            }

                            String txPowerString = "";
                            int txPower = 0;
                            if (scanRecord.length >= 30){
                                txPowerString +=  String.format("%02X", scanRecord[29]);
                                // A signed byte in dBm, so 0xC5 gives -59.
                                txPower = (byte) Integer.parseInt(txPowerString, 16);
                            }

                            entry.uuid = uuidString;
                            entry.major = major;
                            entry.minor = minor;
                            entry.txPower = txPower;
                            // Returning here keeps iBeacon records out of the name and
                            // service-data paths below.
                            return;
                        }
                    }

                }
            }

        }

        // A flags element 02 01 06 at the start is enough to take a name; extractName reads fixed
        // bytes without checking the type of the next element.
        if(scanRecord.length >= 3 && scanRecord[0] == 0x02 && scanRecord[1] == 0x01 && scanRecord[2] == 0x06 ) {

			// We have a name element.

			entry.localName = extractName(scanRecord);

		}else if ((scanRecord.length >= 20) &&
                (scanRecord[0] == 0x11) &&
                (scanRecord[1] == 0x07) &&
                (scanRecord[18] == 0x07) &&
                (scanRecord[19] == (byte) 0xff) ){
            // service data followed by manufacturer data

            getBleDataV2(entry, scanRecord.length, scanRecord);
        }
 	}

    /**
     * scanRecord[0] is the first element's length including its type byte, so that element's data
     * spans indexes 2 to length. With 0x11 this is indexes 2..17, which is 16 bytes. The next
     * length byte sits at index 18; with 7 there, the manufacturer data is indexes 20..25. A
     * record shorter than the lengths claim gives data padded with zeros.
     */
    private void getBleDataV2(BleAdvert bleData, int scanRecordLength, byte[] scanRecord) {

        if(bleData == null) {
            Log.w(getClass().getName(), "In getBleDataV2 the bleData is null");
            return;
        }

        if(scanRecordLength < 2) {
            Log.w(getClass().getName(), "In getBleDataV2 the the scanRecordLength<2 => No value");
            return;
        }

        // Java bytes are signed, so a length byte of 0x80 or more reads negative and is rejected
        // by length < 1.
        int length = scanRecord[0];
        // length + 1 is the index of the next element's length byte, so it must lie inside the
        // array.
        if(length < 1 || length + 2 - 1 >= scanRecord.length) {
            Log.w(getClass().getName(), "In getBleDataV2 the service data length is invalid");
            return;
        }
        bleData.serviceData = Arrays.copyOfRange(scanRecord, 2, length + 2 - 1);

        // Now we got service data in serviceData,
        // we start to parsing manufacturerData

        int offset = length + 2 - 1;
        length = scanRecord[offset];
        // Needs the manufacturer length byte and its type byte to fit. The end index is not
        // checked against the array length.
        if(length < 1 || offset + 2 > scanRecord.length) {
            Log.w(getClass().getName(), "In getBleDataV2 the manufacturer data length is invalid");
            return;
        }
        bleData.manufacturerData = Arrays.copyOfRange(scanRecord, offset + 2, length + offset + 2 - 1);

    }

}
