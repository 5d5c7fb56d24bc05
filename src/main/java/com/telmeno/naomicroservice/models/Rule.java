/*
 * Base of alert rules. Callers filter events with isConcernedByEvent, pass the matching ones to
 * onEvent, then read isValidated. reset and setValidated let them clear or force the flag between
 * evaluations.
 */
package com.telmeno.naomicroservice.models;

public abstract class Rule {
	protected String type;
	protected boolean isValidated = false;

	public abstract void onEvent(NaoAlertEvent e);

	public abstract boolean isConcernedByEvent(NaoAlertEvent e);

	/**
	 * @return the region this rule is about, or null when it concerns every region
	 */
	public abstract Region getConcernedRegion();

	public String getType() {
		return type;
	}

	public boolean isValidated() {
		return isValidated;
	}

	public void setValidated(boolean validated) {
		isValidated = validated;
	}

	public void reset() {
		isValidated = false;
	}
}
