/*
 * Turns a TruMedia camera reading into audience event names. The camera is polled over HTTP at a
 * URL built from the shared store's external camera IP. Each poll gets a fresh TruMediaParser, and
 * the TruMediaCameraStatus it returns is passed to generateEvents, which keeps only the age and
 * sex groups tied for the largest combined count.
 */
package com.evbetia.player.app.event.camera.trumedia;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.camera.HTTPAudienceProvider;
import com.evbetia.player.app.event.camera.IAudienceRresultParser;
import com.evbetia.player.app.event.camera.ICameraStatus;
import com.evbetia.player.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TruMediaAudienceProvider extends HTTPAudienceProvider {

	public static final String VENDOR = "TruMedia";
	
	/**
	 * Event names returned by generateEvents, one for each age and sex group.
	 */
	protected static final String TM_ADULT_FEMALE = "tm-adult-female";
	protected static final String TM_CHILD_FEMALE = "tm-child-female";
	
	protected static final String TM_SENIOR_FEMALE = "tm-senior-female";
	
	protected static final String TM_ADULT_MALE = "tm-adult-male";
	protected static final String TM_CHILD_MALE = "tm-child-male";
	
	protected static final String TM_SENIOR_MALE = "tm-senior-male";
	
	@Override
	public String getCameraURL() {
		return "http://" + AppContext.getInstance().getSharedStore().getExternalCameraIP() + "/promStatus.cgi?camIndex=0";
	}

	@Override
	public IAudienceRresultParser getParser() {
		// A new parser per call matters because TruMediaParser keeps its parsed counts in an
		// instance field, so a shared parser would carry counts over from one poll to the next.
		return new TruMediaParser();
	}

	@Override
	public List<String> generateEvents(ICameraStatus cs) {
		
		// Throws ClassCastException for any other ICameraStatus, so the status must come from this
		// provider's parser.
		TruMediaCameraStatus cspr = (TruMediaCameraStatus)cs;
		
		List<Pair<String, Integer>> eventCalcList = new ArrayList<Pair<String, Integer>>();
		
		// A group enters the list when either of its counts is positive, with presence and viewers
		// summed; a group at zero in both is left out.
		if(cspr.presenceChildMales > 0 || cspr.viewersChildMales > 0) {
			eventCalcList.add(new Pair<String, Integer>(TM_CHILD_MALE, cspr.presenceChildMales + cspr.viewersChildMales));
		}
		
		if(cspr.presenceChildFemales > 0 || cspr.viewersChildFemales > 0) {
			eventCalcList.add(new Pair<String, Integer>(TM_CHILD_FEMALE, cspr.presenceChildFemales + cspr.viewersChildFemales));
		}
		
		if(cspr.presenceAdultMales > 0 || cspr.viewersAdultMales > 0) {
			eventCalcList.add(new Pair<String, Integer>(TM_ADULT_MALE, cspr.presenceAdultMales + cspr.viewersAdultMales));
		}
		
		if(cspr.presenceAdultFemales > 0 || cspr.viewersAdultFemales > 0) {
			eventCalcList.add(new Pair<String, Integer>(TM_ADULT_FEMALE, cspr.presenceAdultFemales + cspr.viewersAdultFemales));
		}
		
		if(cspr.presenceSeniorMales > 0 || cspr.viewersSeniorMales > 0) {
			eventCalcList.add(new Pair<String, Integer>(TM_SENIOR_MALE, cspr.presenceSeniorMales + cspr.viewersSeniorMales));
		}
		
		if(cspr.presenceSeniorFemales > 0 || cspr.viewersSeniorFemales > 0) {
			eventCalcList.add(new Pair<String, Integer>(TM_SENIOR_FEMALE, cspr.presenceSeniorFemales + cspr.viewersSeniorFemales));
		}
		
		//Sort by audience max
		Collections.sort(eventCalcList, new Comparator<Pair<String, Integer>>() {

			@Override
			public int compare(Pair<String, Integer> o1, Pair<String, Integer> o2) {
				return o2.second.compareTo(o1.second);
			}
		});
		
		List<String> eventList = new ArrayList<String>();
		
		if(!eventCalcList.isEmpty()) {
			
			int i = 0;
			
			// The first entry holds the largest sum and the loop stops at the first smaller one,
			// so every group tied for the top is returned. Collections.sort is stable, so ties
			// keep the order they were added in: child male 3, adult female 3 and senior male 1
			// give [tm-child-male, tm-adult-female]. With no positive counts the list is empty.
			int threshold = eventCalcList.get(0).second;
			
			while(i < eventCalcList.size() && eventCalcList.get(i).second >= threshold) {
				eventList.add(eventCalcList.get(i).first);
				++i;
			}
		}
		
		return eventList;
	}
}
