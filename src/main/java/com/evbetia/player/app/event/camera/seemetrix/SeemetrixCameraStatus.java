/*
 * Holds one snapshot of a camera's audience counts as sixteen integers: a presence count and a
 * viewers count for each of four age groups and two sexes. The package-private constructor copies
 * them from the tree that SeemetrixParser fills. Only int values are copied, so the status no
 * longer depends on that tree. HTTPAudienceProvider asks hasAudience whether to emit events,
 * SeemetrixAudienceProvider reads the fields directly to rank groups, and toString feeds the debug
 * log.
 */
package com.evbetia.player.app.event.camera.seemetrix;

import com.evbetia.player.app.event.camera.ICameraStatus;

public class SeemetrixCameraStatus implements ICameraStatus{

	/**
	 * Public and mutable; every counter starts at 0, which is also the value a group keeps when
	 * the camera's XML leaves it out.
	 */
	public int presenceChildMales = 0;
	public int presenceChildFemales = 0;
	public int presenceYoungMales = 0;
	public int presenceYoungFemales = 0;
	public int presenceAdultMales = 0;
	public int presenceAdultFemales = 0;
	public int presenceSeniorMales = 0;
	public int presenceSeniorFemales = 0;
	public int viewersChildMales = 0;
	public int viewersChildFemales = 0;
	public int viewersYoungMales = 0;
	public int viewersYoungFemales = 0;
	public int viewersAdultMales = 0;
	public int viewersAdultFemales = 0;
	public int viewersSeniorMales = 0;
	public int viewersSeniorFemales = 0;

	/**
	 * Leaves all counters at zero, so hasAudience returns false until fields are set.
	 */
	SeemetrixCameraStatus() {
	}

	/**
	 * Reads the presense and viewers branches; the Result constructor creates both, so neither is
	 * null here.
	 */
	SeemetrixCameraStatus(SeemetrixParser.Result result) {
		this.presenceChildMales = result.presense.males.children;
		this.presenceChildFemales = result.presense.females.children;
		this.presenceYoungMales = result.presense.males.youngs;
		this.presenceYoungFemales = result.presense.females.youngs;
		this.presenceAdultMales = result.presense.males.adults;
		this.presenceAdultFemales = result.presense.females.adults;
		this.presenceSeniorMales = result.presense.males.seniors;
		this.presenceSeniorFemales = result.presense.females.seniors;

		// Viewer counts are kept apart from presence counts; SeemetrixAudienceProvider adds the
		// two together for each group.
		this.viewersChildMales = result.viewers.males.children;
		this.viewersChildFemales = result.viewers.females.children;
		this.viewersYoungMales = result.viewers.males.youngs;
		this.viewersYoungFemales = result.viewers.females.youngs;
		this.viewersAdultMales = result.viewers.males.adults;
		this.viewersAdultFemales = result.viewers.females.adults;
		this.viewersSeniorMales = result.viewers.males.seniors;
		this.viewersSeniorFemales = result.viewers.females.seniors;
	}

	@Override
	public String toString() {
		// Names every field; HTTPAudienceProvider logs this at debug level when an audience is
		// seen.
		return "SeemetrixCameraStatus [presenceChildMales="
				+ presenceChildMales + ", presenceChildFemales="
				+ presenceChildFemales + ", presenceYoungMales="
				+ presenceYoungMales + ", presenceYoungFemales="
				+ presenceYoungFemales + ", presenceAdultMales="
				+ presenceAdultMales + ", presenceAdultFemales="
				+ presenceAdultFemales + ", presenceSeniorMales="
				+ presenceSeniorMales + ", presenceSeniorFemales="
				+ presenceSeniorFemales + ", viewersChildMales="
				+ viewersChildMales + ", viewersChildFemales="
				+ viewersChildFemales + ", viewersYoungMales="
				+ viewersYoungMales + ", viewersYoungFemales="
				+ viewersYoungFemales + ", viewersAdultMales="
				+ viewersAdultMales + ", viewersAdultFemales="
				+ viewersAdultFemales + ", viewersSeniorMales="
				+ viewersSeniorMales + ", viewersSeniorFemales="
				+ viewersSeniorFemales + "]";
	}

	@Override
	public int hashCode() {
		// A 31-multiplier fold over the same sixteen fields that equals compares, so equal
		// statuses hash equally; int overflow just wraps.
		final int prime = 31;
		int result = 1;
		result = prime * result + presenceAdultFemales;
		result = prime * result + presenceAdultMales;
		result = prime * result + presenceChildFemales;
		result = prime * result + presenceChildMales;
		result = prime * result + presenceSeniorFemales;
		result = prime * result + presenceSeniorMales;
		result = prime * result + presenceYoungFemales;
		result = prime * result + presenceYoungMales;
		result = prime * result + viewersAdultFemales;
		result = prime * result + viewersAdultMales;
		result = prime * result + viewersChildFemales;
		result = prime * result + viewersChildMales;
		result = prime * result + viewersSeniorFemales;
		result = prime * result + viewersSeniorMales;
		result = prime * result + viewersYoungFemales;
		result = prime * result + viewersYoungMales;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares the exact class, so an instance of a subclass is never equal to a plain
		// SeemetrixCameraStatus.
		if (getClass() != obj.getClass())
			return false;
		SeemetrixCameraStatus other = (SeemetrixCameraStatus) obj;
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
		if (presenceYoungFemales != other.presenceYoungFemales)
			return false;
		if (presenceYoungMales != other.presenceYoungMales)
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
		if (viewersYoungFemales != other.viewersYoungFemales)
			return false;
		if (viewersYoungMales != other.viewersYoungMales)
			return false;
		return true;
	}

	@Override
	public boolean hasAudience() {
		// True when the sum of all sixteen counters is positive. For example, a status whose only
		// nonzero field is viewersAdultFemales = 1 sums to 1 and reports an audience.
		return presenceAdultFemales+presenceAdultMales+presenceChildFemales+presenceChildMales+presenceSeniorFemales+presenceSeniorMales+presenceYoungFemales+presenceYoungMales+
				viewersAdultFemales+viewersAdultMales+viewersChildFemales+viewersChildMales+viewersSeniorFemales+viewersSeniorMales+viewersYoungFemales+viewersYoungMales > 0 ; 	
	}


}
