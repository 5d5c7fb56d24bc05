/*
 * Beacon regions kept in a static list, with membership looked up in BeaconRegionPair.regionsMap
 * by region id. The did* methods turn one beacon's enter, exit or proximity change into
 * region-level events, using the inherited proximity field as the region's state, where Unknown
 * means not entered.
 */
package com.telmeno.naomicroservice.models;

import com.telmeno.naomicroservice.enums.NRProximityEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class BeaconRegion extends Region {

	public static List<BeaconRegion> list = new ArrayList<BeaconRegion>();
	public static BeaconRegion current = null;

	public BeaconRegion(int id, int siteId, String name) {
		this.id = id;
		this.siteId = siteId;
		this.name = name;
		list.add(this);
	}

	public BeaconRegion(String name) {
		this.id = getTempId();
		this.name = name;
		list.add(this);
	}

	public static int getTempId(){
		int lastId = 0;
		for(BeaconRegion reg:list){	if(Math.abs(reg.getId())>lastId)lastId=Math.abs(reg.getId());}
		return -lastId-1;
	}

	public List<Beacon> beacons() {
		return BeaconRegionPair.beaconsForRegion(this);
	}

	public static BeaconRegion findById(int id){
		for(BeaconRegion reg:list){
			if(reg.id == id)return reg;
		}
		return null;
	}

	/**
	 * Sorts a copy of the members with Beacon.compareTo, so the result is the seen beacon with the
	 * strongest last RSSI, or some member when none is seen; null when the region has no members.
	 */
	public Beacon closestBeacon() {
		Beacon b = null;
		Set<Beacon> beacons = BeaconRegionPair.regionsMap.get(getId());
		if(beacons!=null && beacons.size()>0){
			List<Beacon> beconsToBeSorted = new ArrayList<>(beacons);
			Collections.sort(beconsToBeSorted);
			b = beconsToBeSorted.get(0);
		}
		return b;
	}



	/**
	 * Matches by reference, not by id.
	 */
	public boolean hasBeacon(Beacon beacon) {
		boolean res = false;
		Set<Beacon> myBeacons = BeaconRegionPair.regionsMap.get(getId());
		if(myBeacons==null)return res;

		for(Beacon b : myBeacons){
			if(b==beacon){
				res = true;
				break;
			}
		}	

		return res;
	}

	/**
	 * Proximity is not changed here, so this keeps answering true for member beacons until another
	 * call moves the region off Unknown.
	 */
	public boolean didEnterWhenABeaconEnters(Beacon beacon){
		//on envoie une seule alerte ENTER quand le premier beacon de la regions est vu
		boolean res=false;
		if(hasBeacon(beacon) && proximity==NRProximityEnum.NRProximityUnknown){

			res=true;
		}
		return res;
	}

	/**
	 * True only once every member beacon is unseen; resetting proximity to Unknown lets the next
	 * member entry report an enter again.
	 */
	public boolean didExitWhenaBeaconExits(Beacon beacon) {
		boolean res = false;
		if(hasBeacon(beacon)){
			Set<Beacon> myBeacons = BeaconRegionPair.regionsMap.get(getId());
			int nbNotSeenBeacons = 0;
			if(myBeacons==null)return res;

			for(Beacon b : myBeacons){
				if(!b.isSeen())nbNotSeenBeacons++;
			}
			if(nbNotSeenBeacons==myBeacons.size())
			{
				proximity=NRProximityEnum.NRProximityUnknown;
				res=true;
			}
		}
		return res;
	}

	public boolean didChangeProximityWhenABeaconChanges(Beacon beacon) {
		boolean res = false;
		if(hasBeacon(beacon)){
			// Not null here, because hasBeacon passing means the member set is non-empty.
			NRProximityEnum closestBeaconProximity = closestBeacon().getProximity();
			if(proximity.getValue()!=closestBeaconProximity.getValue())
			{
				proximity = closestBeaconProximity;

				res = true;
			}
		}
		return res;
	}

	
	/**
	 * Removes the region's beacon pairs as well as the region itself.
	 */
	public static void delete(BeaconRegion region) {
		BeaconRegionPair.deletePairsWithRegion(region);
		list.remove(region);
	}

	/**
	 * Also clears every member beacon's ranger, so all of them read as unseen.
	 */
	public void resetProximity() {
		proximity = NRProximityEnum.NRProximityUnknown;
		Set<Beacon> myBeacons = BeaconRegionPair.regionsMap.get(getId());
		if(myBeacons==null)return ;

		for(Beacon b : myBeacons){
			b.resetProximity();
		}
		
	}
}
