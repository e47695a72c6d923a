/*
 * Fills in the camera-specific parts of HTTPAudienceProvider: a URL built from the configured
 * camera IP, a new SeemetrixParser for each poll, and the mapping from a parsed status to event
 * names. The mapping sums the presence and viewer counts for each of eight age and sex groups. It
 * then ranks the nonzero groups by that total and emits the name of every group tied for the
 * highest total.
 */
package com.evbetia.player.app.event.camera.seemetrix;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.camera.HTTPAudienceProvider;
import com.evbetia.player.app.event.camera.IAudienceRresultParser;
import com.evbetia.player.app.event.camera.ICameraStatus;
import com.evbetia.player.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SeemetrixAudienceProvider extends HTTPAudienceProvider {

	public static final String VENDOR = "Seemetrix";

	/**
	 * Event names handed to EventsHandler, one per age and sex group.
	 */
	protected static final String SX_ADULT_MALE = "sx-adult-male";
	protected static final String SX_ADULT_FEMALE = "sx-adult-female";
	protected static final String SX_CHILD_MALE = "sx-child-male";
	protected static final String SX_CHILD_FEMALE = "sx-child-female";
	protected static final String SX_SENIOR_MALE = "sx-senior-male";
	protected static final String SX_SENIOR_FEMALE = "sx-senior-female";
	protected static final String SX_YOUNG_MALE = "sx-young-male";
	protected static final String SX_YOUNG_FEMALE = "sx-young-female";

	public SeemetrixAudienceProvider() {
		super();
	}

	@Override
	public String getCameraURL() {
		// No path is appended, so the request targets whatever host string the shared store holds.
		return "http://" + AppContext.getInstance().getSharedStore().getExternalCameraIP();
	}

	@Override
	public List<String> generateEvents(ICameraStatus result) {

		// The cast holds because getParser below returns a SeemetrixParser, whose parse yields a
		// SeemetrixCameraStatus.
		SeemetrixCameraStatus status = (SeemetrixCameraStatus)result;

		ArrayList<Pair<String, Integer>> audienceSorted = new ArrayList<Pair<String, Integer>>();

		// A group is added only when one of its two counts is positive, so a status with all
		// counters at zero yields an empty list.
		if(status.presenceChildMales>0 || status.viewersChildMales>0){
			audienceSorted.add(new Pair<String, Integer>(SX_CHILD_MALE, status.presenceChildMales + status.viewersChildMales));
		}

		if(status.presenceChildFemales>0 || status.viewersChildFemales>0){
			audienceSorted.add(new Pair<String, Integer>(SX_CHILD_FEMALE, status.presenceChildFemales + status.viewersChildFemales));
		}

		if(status.presenceYoungMales>0 || status.viewersYoungMales>0){
			audienceSorted.add(new Pair<String, Integer>(SX_YOUNG_MALE, status.presenceYoungMales + status.viewersYoungMales));
		}

		if(status.presenceYoungFemales>0 || status.viewersYoungFemales>0){
			audienceSorted.add(new Pair<String, Integer>(SX_YOUNG_FEMALE, status.presenceYoungFemales + status.viewersYoungFemales));
		}

		if(status.presenceAdultMales>0 || status.viewersAdultMales>0){
			audienceSorted.add(new Pair<String, Integer>(SX_ADULT_MALE, status.presenceAdultMales + status.viewersAdultMales));
		}

		if(status.presenceAdultFemales>0 || status.viewersAdultFemales>0){
			audienceSorted.add(new Pair<String, Integer>(SX_ADULT_FEMALE, status.presenceAdultFemales + status.viewersAdultFemales));
		}

		if(status.presenceSeniorMales>0 || status.viewersSeniorMales>0){
			audienceSorted.add(new Pair<String, Integer>(SX_SENIOR_MALE, status.presenceSeniorMales + status.viewersSeniorMales));
		}

		if(status.presenceSeniorFemales>0 || status.viewersSeniorFemales>0){
			audienceSorted.add(new Pair<String, Integer>(SX_SENIOR_FEMALE, status.presenceSeniorFemales + status.viewersSeniorFemales));
		}

		// Sorts descending by total. Collections.sort is stable, so tied groups keep the insertion
		// order above: child, young, adult, senior, with male before female.
		Collections.sort(audienceSorted, new Comparator<Pair<String, Integer>>() {
			@Override
			public int compare(Pair<String, Integer> o1, Pair<String, Integer> o2) {
				return o2.second.compareTo(o1.second);
			}
		});


		List<String> output = new ArrayList<String>();
		
		// Example: child-male presence 2 plus viewers 1 gives 3, adult-female 3, senior-male 1;
		// the sorted totals are 3, 3, 1, and the loop emits sx-child-male and sx-adult-female,
		// then stops at the 1.
		if(!audienceSorted.isEmpty()){
			
			int maxValue = audienceSorted.get(0).second;
			
			for(int i = 0 ; i < audienceSorted.size(); i++){
				if(audienceSorted.get(i).second >= maxValue){
					output.add(audienceSorted.get(i).first);
				}else{
					break;
				}
			}
		}
		
		return output;
	}
	@Override
	public IAudienceRresultParser getParser() {
		// A new parser is created for each poll, and each SeemetrixParser holds its own Result,
		// which parse fills and then copies.
		return new SeemetrixParser();
	}
}
