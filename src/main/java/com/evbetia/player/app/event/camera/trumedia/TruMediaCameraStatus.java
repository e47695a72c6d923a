/*
 * Holds the twelve audience counts a TruMedia camera reports: presence and viewers, each split
 * into child, adult and senior and into male and female. TruMediaParser builds it from its parsed
 * Result, and TruMediaAudienceProvider reads the public fields to choose events. Equality and
 * hashing cover all twelve counts, so two readings with the same numbers compare equal.
 */
package com.evbetia.player.app.event.camera.trumedia;

import com.evbetia.player.app.event.camera.ICameraStatus;

public class TruMediaCameraStatus implements ICameraStatus  {

	/**
	 * Every count starts at zero, which is all the no-argument constructor leaves.
	 */
	public int presenceChildMales = 0;
	public int presenceChildFemales = 0;
	
	public int presenceAdultMales = 0;
	public int presenceAdultFemales = 0;

	public int presenceSeniorMales = 0;
	public int presenceSeniorFemales = 0;
	
	public int viewersChildMales = 0;
	public int viewersChildFemales = 0;
	
	public int viewersAdultMales = 0;
	public int viewersAdultFemales = 0;
	
	public int viewersSeniorMales = 0;
	public int viewersSeniorFemales = 0;
	
	/**
	 * Package-private, so instances come only from code in this package.
	 */
	TruMediaCameraStatus(){
		
	}
	
	/**
	 * r must not be null; its nested Presence, Viewers, Males and Females objects are created by
	 * their own constructors, so this field chain needs no null checks.
	 */
	TruMediaCameraStatus(TruMediaParser.Result r){
		presenceChildMales = r.presense.males.children;
		presenceChildFemales = r.presense.females.children;
		
		presenceAdultMales = r.presense.males.adults;
		presenceAdultFemales = r.presense.females.adults;
		
		presenceSeniorMales = r.presense.males.seniors;
		presenceSeniorFemales = r.presense.females.seniors;
		
		viewersChildMales = r.viewers.males.children;
		viewersChildFemales = r.viewers.females.children;
		
		viewersAdultMales = r.viewers.males.adults;
		viewersAdultFemales = r.viewers.females.adults;

		viewersSeniorMales = r.viewers.males.seniors;
		viewersSeniorFemales = r.viewers.females.seniors;
	}
	
	@Override
	public boolean hasAudience(){
		// True when the twelve counts sum above zero; all zeros, as from the no-argument
		// constructor, gives false.
		return (0
				+ presenceAdultFemales
				+ presenceAdultMales
				+ presenceChildFemales
				+ presenceChildMales
				+ presenceSeniorFemales
				+ presenceSeniorMales
				+ viewersAdultFemales
				+ viewersAdultMales
				+ viewersChildFemales
				+ viewersChildMales
				+ viewersSeniorFemales
				+ viewersSeniorMales
		) > 0;
	}
	
	@Override
	public int hashCode() {
		// Folds the twelve counts in a fixed order with multiplier 31, so statuses that are equal
		// under equals below hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + presenceAdultFemales;
		result = prime * result + presenceAdultMales;
		result = prime * result + presenceChildFemales;
		result = prime * result + presenceChildMales;
		result = prime * result + presenceSeniorFemales;
		result = prime * result + presenceSeniorMales;
		result = prime * result + viewersAdultFemales;
		result = prime * result + viewersAdultMales;
		result = prime * result + viewersChildFemales;
		result = prime * result + viewersChildMales;
		result = prime * result + viewersSeniorFemales;
		result = prime * result + viewersSeniorMales;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Using getClass rather than instanceof means an instance of a subclass never equals a
		// TruMediaCameraStatus.
		if (getClass() != obj.getClass())
			return false;
		TruMediaCameraStatus other = (TruMediaCameraStatus) obj;
		if (presenceAdultFemales != other.presenceAdultFemales)
			return false;
		if (presenceAdultMales != other.presenceAdultMales)
			return false;
		if (presenceChildFemales != other.presenceChildFemales)
			return false;
		if (presenceChildMales != other.presenceChildMales)
			return false;
		if (presenceSeniorFemales != other.presenceSeniorFemales)
			return false;
		if (presenceSeniorMales != other.presenceSeniorMales)
			return false;
		if (viewersAdultFemales != other.viewersAdultFemales)
			return false;
		if (viewersAdultMales != other.viewersAdultMales)
			return false;
		if (viewersChildFemales != other.viewersChildFemales)
			return false;
		if (viewersChildMales != other.viewersChildMales)
			return false;
		if (viewersSeniorFemales != other.viewersSeniorFemales)
			return false;
		if (viewersSeniorMales != other.viewersSeniorMales)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Lists all twelve counts by field name, in declaration order.
		return "TruMediaCameraStatus [presenceChildMales=" + presenceChildMales
				+ ", presenceChildFemales=" + presenceChildFemales
				+ ", presenceAdultMales=" + presenceAdultMales
				+ ", presenceAdultFemales=" + presenceAdultFemales
				+ ", presenceSeniorMales=" + presenceSeniorMales
				+ ", presenceSeniorFemales=" + presenceSeniorFemales
				+ ", viewersChildMales=" + viewersChildMales
				+ ", viewersChildFemales=" + viewersChildFemales
				+ ", viewersAdultMales=" + viewersAdultMales
				+ ", viewersAdultFemales=" + viewersAdultFemales
				+ ", viewersSeniorMales=" + viewersSeniorMales
				+ ", viewersSeniorFemales=" + viewersSeniorFemales + "]";
	}
}
