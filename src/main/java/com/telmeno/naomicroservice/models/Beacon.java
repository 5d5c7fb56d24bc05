/*
 * Beacon registry and per-beacon presence tracking: every constructed Beacon appends itself to the
 * static list, and the static lookups search it by id, babid or a major/minor pair derived from
 * the MAC address. Presence is held by the ranger field: enterIfNecessary creates it, range stamps
 * the time and feeds it RSSI, and exitIfNecessary drops it after a configured silence. compareTo
 * orders seen beacons before unseen ones, then by strongest last RSSI, which sort and
 * BeaconRegion.closestBeacon rely on.
 */
package com.telmeno.naomicroservice.models;

import com.telmeno.naomicroservice.enums.NRProximityEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Beacon implements Comparable<Beacon>{
	/**
	 * Both constructors add here with no duplicate check, so two Beacons with the same id or babid
	 * both stay, and the find methods return whichever comes first in the current list order.
	 */
	public static List<Beacon> list = new ArrayList<>();
	public static Beacon current = null;
	
	public static List<Beacon> seen = new ArrayList<>();
	
	private int id;
	private int babid;
	private String serviceUUID;
	private String macAddress;
	private String name;
	private String label;
	private Date lastSeendDate;
	
	private Ranger ranger;
	
	public Beacon(int babid) {
		this.id = getTempId();
		this.babid = babid;
		list.add(this);
	}
	
	/**
	 * Negates one past the largest absolute id: -1 for an empty list, -13 with ids 5 and -12. It
	 * runs before list.add, so the new beacon is not counted.
	 */
	public static int getTempId(){
		//on demande un nouvel id negatif !
		int lastId = 0;
		for(Beacon b:list){	if(Math.abs(b.getId())>lastId)lastId=Math.abs(b.getId());}
		return -lastId-1;
	}
	
	public Beacon(int id, String serviceUUID,
			int babid, String macAddress, String name, String label) {
		this.id = id;
		this.serviceUUID = serviceUUID;
		this.babid = babid;
		this.macAddress = macAddress;
		this.name = name;
		this.label = label;
		list.add(this);
	}

	/**
	 * Returns the first beacon in the current list order with this babid, or null; sort changes
	 * that order.
	 */
	public static Beacon findByBabid(int babid){
		Beacon beacon = null;
		for(Beacon b:list){
			if(b.getBabid()==babid)
			{
				beacon = b;
				break;
			}
		}
		return beacon;
	}
	/**
	 * Searches a copy of seen first, so seen beacons take precedence over the full list; returns
	 * null when neither holds a match.
	 */
	public static Beacon findByMajorMinor(int major,int minor){
		
		for(Beacon mybeacon : new ArrayList<Beacon>(seen) )
		{
			if(beaconMatchesBabidMajorMinor(mybeacon, major, minor)){
				return mybeacon;
			}
		}
		for(Beacon mybeacon : list )
		{
			if(beaconMatchesBabidMajorMinor(mybeacon, major, minor)){
				return mybeacon;
			}
		}
		
		return null;
	}

	/**
	 * A beacon without a MAC address never matches, even for major and minor 0.
	 */
	protected static boolean beaconMatchesBabidMajorMinor(Beacon beacon,
			int major, int minor) {
		boolean result = false;
		if(beacon.macAddress!=null)
		{
			int myMajor  = getMajor(beacon);
			int myMinor  = getMinor(beacon);
			if(myMajor==major && myMinor==minor){
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the fifth and sixth colon-separated octets as one hex number, e.g. "00:11:22:33:44:55"
	 * gives 0x4455 = 17493; an address shorter than 17 characters gives 0.
	 */
	public static int getMinor(final Beacon mybeacon) {
		int minor = 0;
		
		final String macAddress = mybeacon.macAddress;
		
		if(macAddress!=null && macAddress.length()>=17)
		{
			final String lastOctet = macAddress.substring(15,17);
			final String secondLastOctet = macAddress.substring(12,14);
			minor += Integer.parseInt(secondLastOctet+""+lastOctet, 16);
		}
		
		return minor;
	}
	
	/**
	 * Same scheme on the third and fourth octets: "00:11:22:33:44:55" gives 0x2233 = 8755; an
	 * address under 11 characters gives 0.
	 */
	private static int getMajor(final Beacon mybeacon) {
		
		int major= 0;
		
		final String macAddress = mybeacon.macAddress;
		
		if(macAddress!=null && macAddress.length()>=11)
		{
			
			final String lowOctet = macAddress.substring(9,11);
			final String highOctet = macAddress.substring(6,8);
			major += Integer.parseInt(highOctet+""+lowOctet, 16);
		}
		
		return major;
	}

	public boolean isSeen() {
		return ranger!=null;
	}

	public boolean enterIfNecessary() {
		boolean res=false;
		if(!isSeen()){
			ranger = new Ranger(this);
			res=true;
		}
		
		return res;
	}

	/**
	 * The time is stamped even when the beacon is not seen, and exitIfNecessary measures silence
	 * from this stamp.
	 */
	public void range(int rssi) {
		lastSeendDate = new Date();
		if(isSeen()){
			ranger.range(rssi);
		}
	}

	public static void sort() {
		Collections.sort(list);
		

	}

	public boolean hasChangedProximity() {
		return isSeen() && ranger.hasChangedProximity();
	}

	/**
	 * Seconds are truncated by integer division and must strictly exceed the limit, so with a
	 * limit of 10 the beacon exits only after 11 full seconds without range. Needs lastSeendDate
	 * already set by an earlier range call.
	 */
	public boolean exitIfNecessary() {
		boolean res=false;
		if(isSeen()){
			if( ((new Date()).getTime() - lastSeendDate.getTime())/1000 > 
			GlobalAlgoParams.instance().getInt("MAX_TIME_NOT_SEEN_BEACON_BEFORE_EXIT_IN_S") )
			{
				ranger=null;
				res=true;
			}
		}
		return res;
	}

	public NRProximityEnum getProximity() {
		
		return ranger==null?NRProximityEnum.NRProximityUnknown:ranger.getProximity();
	}
	@Override
	public String toString(){
		 return ""+label+" ("+babid+")";
	}
	public List<BeaconRegion> regions(){
		
		return BeaconRegionPair.regionsForBeacon(this);
	}

	@Override
	public int compareTo(Beacon another) {
		int i = 0;
	
		if(isSeen() || another.isSeen()){
			if(!this.isSeen() && another.isSeen()){
				i=1;
			}else if(this.isSeen() && !another.isSeen()){
				i=-1;
			}else if(this.isSeen() && another.isSeen()){
				i=another.ranger.getLastRssi()-ranger.getLastRssi();
			}
		}
		return i;
	}

	public int getId() {
		return id;
	}

	public String label() {
		return label+"["+babid+"]";
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServiceUUID() {
		return serviceUUID;
	}


	public int getBabid() {
		return babid;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public Ranger getRanger() {
		return ranger;
	}

	public Date getLastSeenDate() {
		return lastSeendDate;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	
	public static Beacon findById(int id) {
		for(Beacon b:list){
			if(b.id==id){
				return b;
			}
		}
		return null;
	}

	public static void addAllBeaconToARegion(BeaconRegion region) {
		for(Beacon beacon:list){
			new BeaconRegionPair(beacon, region);
		}
	}

	/**
	 * Unlike exitIfNecessary this drops the ranger with no time check, so the beacon reads as
	 * unseen and must enter again.
	 */
	public void resetProximity() {
		ranger = null;
	}
}
