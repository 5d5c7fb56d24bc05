package com.telmeno.naomicroservice.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.telmeno.naomicroservice.helpers.PrefHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NaoAlert implements Parcelable
{
	/**
	 * A list containing all the alerts.
	 * Every alert created with the full constructor is added to this list.
	 */
	public static List<NaoAlert> list = new ArrayList<NaoAlert>();
	public static NaoAlert current = null;
	
	public static final Parcelable.Creator<NaoAlert> CREATOR = new Parcelable.Creator<NaoAlert>() 
	{
		@Override
		public NaoAlert createFromParcel(Parcel in) {
			return new NaoAlert(in);
		}

		@Override
		public NaoAlert[] newArray(int size) {
			return null;
		}
	};
	
	/**
	 * After taking the watched_alerts from AppPreferences, this method will mark the
	 * associated NaoAlert objects with the activated flag.
	 * This method will NOT activate the region (instead it will perform a reset on the regions)
	 * @return True if at least one alert of the list is watched
	 */
	public static boolean updateWatchedAlertFromAppPreferences()
	{
		// get the watched_alerts string and parse it to get the ids
		String listWatchedAlerts = PrefHelper.instance().getString("[reporting]watched_alerts");
		boolean isWatchedAlertsExist = false;
		
		if ( listWatchedAlerts != null && listWatchedAlerts.length() != 0 )
		{
			// Entries are not trimmed, so " 2" never matches id 2. Alerts not named are left as
			// they are.
			String[] watchedAlerts = listWatchedAlerts.split(",");
			for(NaoAlert alert : list)
			{
				String alertId = String.valueOf(alert.getId());
				for(int i = 0 ; i < watchedAlerts.length; i++)
				{
					if (watchedAlerts[i].equalsIgnoreCase(alertId))
					{
						alert.setActivated(true);
						isWatchedAlertsExist = true;
						break;
					}
				}
			}
		}
		return isWatchedAlertsExist;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order here must match readFromParcel exactly.
		out.writeInt(id);
		out.writeByte((byte) (isActivated ? 1 : 0));
		out.writeString(name);
		out.writeString(content);
	}
	
	/**
	 * Only id, flag, name and content travel. Rules stay null, so rule-walking methods throw on
	 * such an alert. It is also not added to list.
	 */
	public void readFromParcel(Parcel in)
	{
        id	 			= in.readInt();
        isActivated 	= in.readByte() != 0;
        name 			= in.readString();
        content 		= in.readString();
    }
	
	private int id;
	private boolean isActivated;
	private String name;
	private String content;
	private List<Rule> rules;
	private Date startDate;
	private Date endDate;
	private boolean forAnalytics;
	
	public NaoAlert()
	{
	}
	
	public NaoAlert( Parcel in )
	{
		readFromParcel( in );
	}
	
	public NaoAlert( int id, String name, String content, List<Rule> rules, Date startDate, Date endDate )
	{
		this.id = id;
		this.name = name;
		this.content = content;
		this.rules = rules;
		this.startDate = startDate;
		this.endDate = endDate;
		
		// add to the list
		list.add( this );
	}
	
	/**
	 * Find a new temporary alert id based on the largest absolute id of the alerts.
	 * @return The negated largest absolute id, minus one.
	 */
	public static int getTempId()
	{
		// With an empty list this returns -1; e.g. ids 5 and -12 give -13.
		int maxId = 0;
		int currentId;
		for( NaoAlert alert : list )
		{
			currentId = Math.abs(alert.getId());
			if(currentId > maxId)
				maxId = currentId;
		}
		return -maxId - 1;
	}
	
	/**
	 * Forwards the event to every rule concerned by it.
	 * @param e The event
	 */
	public void onEvent( NaoAlertEvent e )
	{
		for( Rule rule : rules )
		{
			if ( rule.isConcernedByEvent( e ) )
				rule.onEvent( e );
		}
	}

	/**
	 * type must not be null.
	 */
	public boolean isTypeOf( String type )
	{
		for( Rule rule : rules)
		{
			if ( type.equals(rule.getType()) )
				return true;
		}
		return false;
	}
	
	/**
	 * Checks if the alert is triggered. In another word, show the alert to the user
	 * @return True if the alert is activated, its rules are satisfied and it is in its time interval
	 */
	public boolean check()
	{
		boolean needToPushAlert = true;
		
		if (isActivated)
		{
			// An alert with no rules counts as satisfied.
			for( Rule rule : rules )
			{
				if ( !rule.isValidated() )
				{
					needToPushAlert = false;
					break;
				}
			}
			
			if ( needToPushAlert )
			{
				// Rules are cleared before the date check, so an out-of-time trigger still
				// consumes them.
				invalidateAllRules();		// reset the rules to "unsatisfied"
				// check for the start and end date
				needToPushAlert = isInTime();
			}
			
			return needToPushAlert;
		}
		else
		{
			return false;
		}
	}
	
	public List<Region> getConcernedRegions()
	{
		List<Region> regions = new ArrayList<Region>();
		for ( Rule rule : rules )
		{
			Region region = rule.getConcernedRegion(); 
			// A rule with no region replaces everything gathered so far with a copy of every
			// BeaconRegion and stops.
			if ( region == null )
			{
				// a rule without a single region concerns all the regions
				regions = new ArrayList<Region>(BeaconRegion.list);
				break;
			}
			else
			{
				regions.add(region);
			}
		}
		return regions;
	}
	
	public void resetAllRules()
	{
		for( Rule rule : rules )
			rule.reset();
	}
	
	public void invalidateAllRules()
	{
		for( Rule rule : rules )
			rule.setValidated(false);
	}

	public int getId() { return id; }
	
	public boolean isActivated() { return isActivated; }
	
	public void setActivated( boolean activated )
	{
		isActivated = activated;
		// The cast below requires every concerned region to be a BeaconRegion.
		List<Region> concernedRegions = getConcernedRegions();
		
		if ( activated )	// if this alert has been activated
		{			
			// reset the proximity of the concerned regions
			for ( Region region : concernedRegions )
			{
				((BeaconRegion)region).resetProximity();
			}
		}
	}
	
	public String getName() { return name; }
	public String getContent() { return content; }
	
	/**
	 * Goes through the list of active alerts and collects their regions.
	 * @return A list of all the regions of the activated alerts, without duplicates
	 */
	public static List<Region> regionsOfAllActiveAlerts()
	{
		List<Region> regions = new ArrayList<Region>();
		for( NaoAlert alert : list )
		{
			if ( alert.isActivated )
			{
				List<Region> regionsToAdd = alert.getConcernedRegions();
				if ( regionsToAdd != null )
				{
					regions.addAll( regionsToAdd );
				}
			}
		}
		
		// this removes any duplication
		Set<Region> uniqueRegions = new HashSet<Region>();
		uniqueRegions.addAll( regions );
		regions.clear();
		regions.addAll( uniqueRegions );
		
		return regions;
	}

	/**
	 * This will find a Beacon from the list of activated alerts.
	 * @param babid The id of the beacon to find
	 * @return A beacon that belongs to the any of the active alerts' regions that has the given id.
	 */
	public static Beacon findBeaconOfActiveAlertsByBabid(int babid)
	{
		Beacon res = null;
		List<Region> regions = regionsOfAllActiveAlerts();
		Set<Beacon> beacons;

		regionLoop:
		for( Region region : regions )
		{
			// Regions without an entry in regionsMap are skipped. The first matching beacon wins,
			// and null means no match.
			beacons = BeaconRegionPair.regionsMap.get(region.getId());
			if ( beacons == null )
				continue;

			for (Beacon beacon : beacons)
			{
				if (beacon.getBabid() == babid)
				{
					res = beacon;
					break regionLoop;
				}
			}
		}
			
		return res;
	}
	
	/**
	 * This method will check if the current time is in the time interval of the alerts
	 * @return True if the current time is within the start and end dates
	 */
	private boolean isInTime()
	{
		boolean result = true;
		Date now = new Date();
		
		// A null date leaves that side open. A time exactly at either bound counts as in time.
		if ( startDate != null && startDate.compareTo( now ) > 0 )
			result =false;		// the current date is not after the start date		
		if ( result && endDate != null && now.compareTo( endDate ) > 0 )
			result = false;	// the current date is not before the end date
		
		return result;
	}

	public boolean isForAnalytics() {
		return forAnalytics;
	}

	public void setForAnalytics(boolean forAnalytics) {
		this.forAnalytics = forAnalytics;
	}
}
