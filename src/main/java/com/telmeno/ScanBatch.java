/*
 * Collects BleAdvert entries in insertion order and serializes them with toBytes into a big-endian
 * record. The record starts with a two-byte total size and a two-byte entry count. Each entry then
 * has a timestamp, an attribute count and tagged attributes, each made of a one-byte tag, a
 * two-byte length and the value. add also keeps the last entry's timestamp, which getLastTime
 * reports.
 */
package com.telmeno;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ScanBatch extends Packet {
	/**
	 * Incremented on each add, then overwritten with the total byte size by each successful
	 * toBytes.
	 */
	private short byteLength = 0;
	private long lastTime = 0;
	private Vector<BleAdvert> entries = new Vector<BleAdvert>();
	
    public final int getCount(){
    	return this.entries == null ? 0 : this.entries.size();
    }
	
	public final long getLastTime(){
		return this.lastTime;
	}
	
    public final void add(BleAdvert ad){
    	this.entries.add(ad);
    	
    	// increase size
    	this.byteLength++;	

    	// store time
    	this.lastTime = ad.timestamp;
    }
    
    @Override
    public final byte[] toBytes() {
    	// calculate requested size as the sum of all individual packet sizes (good ole Pascal Strings ;) )
    	// 2 + 2 already taken
    	int size = 4;
    	// This size pass must mirror the write pass exactly, and the check after writing logs any
    	// mismatch. The fixed part of each entry is 14 bytes: 8 for the timestamp, 1 for the
    	// attribute count and 5 for the RSSI attribute.
    	for (BleAdvert ble : this.entries) {
    		
    		// timestamp and presence byte
    		size += 8; // timestamp
    		size += 1; // presence
    		size += 1; // rssi
    		size += 2; // length
    		size += 2; // value length
    		
    		if (ble.localName != null && !ble.localName.equalsIgnoreCase("")) {
    			size += 1; // attribute
    			size += 2; // length
    			// String lengths count characters, which matches writeBytes because it writes one
    			// byte per char.
    			size += ble.localName.length();
    		}

    		if (ble.serviceData != null) {
    			size += 1; // attribute
    			size += 2; // length
    			size += ble.serviceData.length;
    		}

    		if (ble.manufacturerData != null) {
    			size += 1; // attribute
    			size += 2; // length
    			size += ble.manufacturerData.length;
    		}

    		if (ble.address != null && !ble.address.equalsIgnoreCase("")) {
    			size += 1; // attribute
    			size += 2; // length
    			size += ble.address.length();
    		}

    		// A UUID brings three more fixed attributes: major and minor at 5 bytes each, and tx
    		// power at 4 bytes.
    		if (ble.uuid != null && ble.uuid.length() > 0) {
    			size += 1; // attribute
    			size += 2; // length
    			size += ble.uuid.length();
    			size += 1; // attribute
    			size += 2; // length
    			size += 2;
    			size += 1; // attribute
    			size += 2; // length
    			size += 2;
    			size += 1; // attribute
    			size += 2; // length
    			size += 1;
    		}
    	}	
    	
		ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
        DataOutputStream os = new DataOutputStream(baos);

        byte[] ret = null;
		try {
	        // Writes the precomputed size, so a reader gets the total length including these four
	        // header bytes.
	        os.writeShort(size);
	        os.writeShort(this.getCount());
	        
	        for (BleAdvert ble : this.entries) {

        		// write entry time
        		os.writeLong(ble.timestamp);

        		{
	        		// number of attributes written for this entry
	        		int	attributeCount = 0;
	        		
	        		// The count includes the RSSI attribute, which is always present: it is 1
	        		// without a local name and 2 with one, and a UUID adds 4 for the UUID, major,
	        		// minor and tx power. For example, a name plus an address plus a UUID gives 7.
	        		if (ble.localName != null && !ble.localName.equalsIgnoreCase("")) {
	        			attributeCount += 2;
	        		} else {
	        			attributeCount++;
	        		}

	        		if (ble.serviceData != null) {
	        			attributeCount++;	        			
	        		}

	        		if (ble.manufacturerData != null) {
	        			attributeCount++;	        			
	        		}

	        		if (ble.address != null && !ble.address.equalsIgnoreCase("")) {
	        			attributeCount++;
	        		}

	        		if (ble.uuid != null && ble.uuid.length() > 0) {
	        			attributeCount++;
	        			attributeCount += 3;
	        		}
	        		
		    		// presence
	        		os.writeByte(attributeCount);
        		}

        		// rssi presence
        		os.writeByte(1);
		    	os.writeShort(2);
		    	// RSSI is written as its absolute value, so -67 becomes 67.
		    	os.writeShort(Math.abs(ble.rssi));        		

        		if (ble.localName != null && !ble.localName.equalsIgnoreCase("")) {
		    		os.writeByte(2);
			    	os.writeShort(ble.localName.length());
			    	os.writeBytes(ble.localName);        			
        		}

        		if (ble.serviceData != null) {
		    		os.writeByte(3);
			    	os.writeShort(ble.serviceData.length);
			    	os.write(ble.serviceData);
        		}

        		if (ble.manufacturerData != null) {
		    		os.writeByte(5);
			    	os.writeShort(ble.manufacturerData.length);
			    	os.write(ble.manufacturerData);        		
        		}

        		if (ble.address != null && !ble.address.equalsIgnoreCase("")) {
		    		os.writeByte(9);
			    	os.writeShort(ble.address.length());
			    	os.writeBytes(ble.address);        	
        		}

        		if (ble.uuid != null && ble.uuid.length() > 0) {
		    		os.writeByte(10);
			    	os.writeShort(ble.uuid.length());
			    	os.writeBytes(ble.uuid);

		    		os.writeByte(11);
			    	os.writeShort(2);
			    	os.writeShort(Math.abs(ble.major));
			    	os.writeByte(12);
			    	os.writeShort(2);
			    	os.writeShort(Math.abs(ble.minor));
			    	os.writeByte(13);
			    	os.writeShort(1);
			    	// Only the low byte of txPower is written.
			    	os.writeByte((byte)ble.txPower);        		
        		}
	        }

	        if (os.size() != size)
	        	Logger.log(this.getClass().getName(), " We only send " + os.size() + "/" + size + " bytes, something's wrong!");
        	
	        os.flush();
	        os.close();
	    } catch (IOException ex) {			
	    	return ret;
		}
        
		// Reached only when writing succeeded; on IOException toBytes returns null and byteLength
		// is left unchanged.
		this.byteLength = (short)size;
        ret = baos.toByteArray();
        
	    return ret;
	}
}
