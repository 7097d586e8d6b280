package com.belrito.android.common.callfunctions;

import java.util.TreeMap;

/**
 * Interface for providing what functions should be available to users during a
 * call, based on the type of call and the administrator configured settings.
 */
public interface CallFunctionProvider {

	/**
	 * Get all functions available
	 * 
	 * @return Map of all functions where the function ids are the map values
	 */
	public TreeMap<Integer, Integer> getVoiceFunctions();

	/**
	 * Get the functions that we need to display in the first page of the Call
	 * Screen (based on how many items we can put in the call screen and
	 * remaining pages (if any), we will choose the ones we have to add to the
	 * first page)
	 * 
	 * @return Map of the functions of the first page
	 */
	public TreeMap<Integer, Integer> getVoiceFunctionsPageOne();
}
