/*
 * A region rule validated when an incoming event's type equals its own type, ignoring case, and
 * concerned only by EnterRule or ExitRule events that the parent rule also accepts.
 */
package com.telmeno.naomicroservice.models;

import com.telmeno.naomicroservice.helpers.LogHelper;

public class EnterExitRule extends RegionRule {

	@Override
	public void onEvent(NaoAlertEvent e)
	{
		// Each event overwrites the flag, so a later non-matching event clears it.
		isValidated = e.getType().equalsIgnoreCase(type);
	}
	
	public EnterExitRule(String type, Region region) {
		super();

		this.type=type;
		this.region=region;
		if(region != null)LogHelper.i(getClass().getName(), "NaoMicroService: NaoEnterExitRule : region. "+ region.getName());
	}
	
	@Override
	public boolean isConcernedByEvent(NaoAlertEvent e) 
	{
		return  super.isConcernedByEvent(e) && (e.getType().equalsIgnoreCase("EnterRule") || e.getType().equalsIgnoreCase("ExitRule"));
	}

}
