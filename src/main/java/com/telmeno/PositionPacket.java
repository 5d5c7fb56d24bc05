/*
 * Serializes a position fix and its heading and speed samples into a big-endian byte array through
 * toBytes. The record holds a timestamp, then the Location time split into a day count and a
 * millisecond remainder after subtracting 315986400, then scaled coordinates, status and accuracy,
 * then a counted list of nine-byte samples. toGpsTime turns a day and millisecond pair back into
 * the same time scale.
 */
package com.telmeno;

import android.location.Location;
import android.location.LocationManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PositionPacket  extends Packet {

	/**
	 * Reverses the split made in toBytes: day 2 with millis 1000 gives 2*86,400,000 + 1000 +
	 * 315986400 = 488,787,400.
	 */
	public static long toGpsTime(final int day, final long millis) {
        final long time = (((long)day) * 24 * 60 * 60 * 1000) + millis;
        return 315986400L + time;
    }

    private int status = 0;
    private long timestamp = 0;
    private List<Sample> samples = new ArrayList<Sample>();
    private Location location = new Location(LocationManager.GPS_PROVIDER);

    public final int getStatus() {
        return this.status;
    }

    public final void addSample(final float heading, final float speed, final int sampleTimestamp, final float variance, final int sampleType) {
        this.samples.add(new Sample(heading, speed, sampleTimestamp, variance, sampleType));
    }

    public final void setStatus(final int status) {
        this.status = status;
    }

    /**
     * Resets the previously held Location object in place, unless the caller passes it again, then
     * keeps the caller's object by reference.
     */
    public final void setPosition(long timestamp, final Location location) {
    	// The first call resets the Location created by the field initializer; passing null later
    	// makes toBytes write zero-filled position fields.
    	if (this.location != null && this.location != location) this.location.reset();
        this.location = location;
        this.timestamp = timestamp; 
    }

    @Override
    public final byte[] toBytes() {
    	// 33 fixed bytes: 8 timestamp, 2 day, 4 millis, 4 latitude, 4 longitude, 4 altitude, 1
    	// status, 2 accuracy, 2 zero and 2 sample count; each sample adds 9 more.
    	int size = 8 + 2 + 4 + 4 + 4 + 4 + 1 + 2 + 2 + 2;
    	
    	if (this.samples != null)
    		size += this.samples.size() * 9;

		ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
        DataOutputStream os = new DataOutputStream(baos);

        byte[] ret = null;
		try {
	    	os.writeLong(this.timestamp);
	    	
		    if (location != null) {
		        os.writeShort((short)((this.location.getTime()-315986400L)/(1000*60*60*24)));
		        os.writeInt((int)((location.getTime()-315986400L)%(1000*60*60*24)));
		        // Degrees are multiplied by 1,000,000, so 48.8566 becomes 48856600; altitude is
		        // scaled by 1000 and accuracy by 4, so an accuracy of 12.5 becomes 50.
		        os.writeInt((int)Math.round(this.location.getLatitude()*1000000));
		        os.writeInt((int)Math.round(this.location.getLongitude()*1000000));
		        os.writeInt((int)Math.round(this.location.getAltitude()*1000));
		    	os.writeByte(this.status);
		    	os.writeShort((int)(this.location.getAccuracy()*4));
		    	os.writeShort(0);
		    } else {
		    	os.writeShort(0);
		    	os.writeInt(0);
		    	os.writeInt(0);
		        os.writeInt(0);
		        os.writeInt(0);
		    	os.writeByte(0);
		    	os.writeShort(0);
		    	os.writeShort(0);
		    }
		    
		    if (this.samples != null) {
		        int i;
		        
		        if (this.samples != null) {
		        	os.writeShort(this.samples.size());

			    	for(i = 0; i < this.samples.size(); i++) {
		    			os.writeShort(this.samples.get(i).sampleId);
		    			// Speed is stored in tenths, so 3.27 becomes 33.
		    			os.writeShort(Math.round(this.samples.get(i).speed * 10.0f));
		    			
		    			float heading = this.samples.get(i).heading;
		    			// Folds the heading into [0, 360), using 0.002777777778 as 1/360, before
		    			// storing it in tenths: -30 gains 360 once to give 330 (written as 3300),
		    			// and 725 loses 720 to give 5 (written as 50).
		    			if (heading < 0.0f) {
		    				heading += (360.0 * Math.ceil(-heading * 0.002777777778));
		    			} else if (heading >= 360.0f) {
		    				heading -= (360.0 * Math.floor(heading * 0.002777777778));	        				
		    			}
		    			os.writeShort(Math.round(heading * 10.0f));
		    			
			    		os.writeShort(Math.round(this.samples.get(i).accuracy * 10.0f));
			    		// The type byte is 1 only for sample type 3 and 0 otherwise.
			    		os.writeByte((this.samples.get(i).getType() == 3) ? 1 : 0);
			    	}
		        } else {
		        	os.writeShort(0);
		        }
		    } else {
		    	os.writeInt(0);
		    }
		    
	        os.flush();
	        os.close();
	    } catch (IOException ex) {			
	    	// Returns null if writing fails.
	    	return ret;
		}
        
        ret = baos.toByteArray();
        
	    return ret;
    }
	
    public final class Sample
    {
        public float heading;
        public float speed;
        public int   sampleId;
        public float accuracy;
        private int  type;

        public Sample(final float heading, final float speed, final int sampleId, final float accuracy, final int type)
        {
            this.heading  = heading;
            this.speed    = speed;
            this.sampleId = sampleId;
            this.accuracy = accuracy;
            this.type     = type;
        }

        public final int getType() {
            return this.type;
        }
    }
}
