package com.belrito.android.common.callfunctions;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.AppLogger;

import java.util.ArrayList;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Class used to manage what functions should be available to users during a call,
 * based on the type of call and the administrator configured settings.
 *
 */
public class CallFunctionManager implements CallFunctionProvider {

	/**
	 * Tag for logging and debugging
	 */
	private static final String TAG = AppLogger
			.buildCcTag(CallFunctionManager.class);

	/**
	 * Static reference to the singleton instance of this class
	 */
	private static CallFunctionManager INSTANCE = new CallFunctionManager();

	/**
	 * Sorted map of functions, with the function ids as values
	 */
	private TreeMap<Integer, Integer> functionMap = new TreeMap<Integer, Integer>();

	/**
	 * List of all voice functions
	 */
	private ArrayList<Integer> voiceFunctionIds = new ArrayList<Integer>();

	/**
	 * List of all video functions
	 */
	private ArrayList<Integer> videoFunctionIds = new ArrayList<Integer>();

	/**
	 * List of all tablet functions
	 */
	private ArrayList<Integer> tabletFunctionIds = new ArrayList<Integer>();

	/**
	 * List of all voice functions available on the call control screen
	 */
	private TreeMap<Integer, Integer> voiceFunctions = new TreeMap<Integer, Integer>();

	/**
	 * List of all video functions available on the call control screen
	 */
	private TreeMap<Integer, Integer> videoFunctions = new TreeMap<Integer, Integer>();

	/**
	 * List of all functions available on the tablet call control screen
	 */
	private TreeMap<Integer, Integer> tabletFunctions = new TreeMap<Integer, Integer>();

	/**
	 * List of function to be displayed on the first page of the call control
	 * panel
	 */
	private TreeMap<Integer, Integer> voiceFunctionsPageOne = new TreeMap<Integer, Integer>();

	/**
	 * List of function to be displayed on the overflowing pages of the call
	 * control panel
	 */
	private TreeMap<Integer, Integer> voiceFunctionsOverflow = new TreeMap<Integer, Integer>();

	/**
	 * List of function to be displayed on the first page of the call control
	 * panel
	 */
	private TreeMap<Integer, Integer> videoFunctionsPageOne = new TreeMap<Integer, Integer>();

	/**
	 * List of function to be displayed on the overflowing pages of the call
	 * control panel
	 */
	private TreeMap<Integer, Integer> videoFunctionsOverflow = new TreeMap<Integer, Integer>();

	/**
	 * List of function to be displayed on the first page of the tablet call
	 * control panel
	 */
	private TreeMap<Integer, Integer> tabletFunctionsPageOne = new TreeMap<Integer, Integer>();

	/**
	 * List of function to be displayed on the overflowing pages of the tablet
	 * call control panel
	 */
	private TreeMap<Integer, Integer> tabletFunctionsOverflow = new TreeMap<Integer, Integer>();

	/**
	 * Do not allow direct instantiation of this class
	 */
	private CallFunctionManager() {
		// Created eagerly with the class, so the UC configuration must already be readable from
		// CallController when this class is first loaded.
		AppLogger.logMessage(TAG, "CallFunctionManager()#");

		boolean isTransferEnabled = CallController.getInstance()
				.getUCConfiguration().isTransferEnabled();
		boolean isConferenceEnabled = CallController.getInstance()
				.getUCConfiguration().isGroupRoomsAvailable();

		// The order of ids in each list matters: setFunctionMap keys the video and tablet maps by
		// position in these lists, so reordering changes display order.
		voiceFunctionIds.add(0); // 0 - REC_start - Start recording
		voiceFunctionIds.add(1); // 1 - REC_pause - Pause recording
		voiceFunctionIds.add(2); // 2 - REC_stop - Stop recording
		voiceFunctionIds.add(4); // 4 - AAR/Dial - Dial a number
		voiceFunctionIds.add(3); // 3 - VIDEO - Add video
		voiceFunctionIds.add(6); // 6 - CSC - Call Switch Call
		voiceFunctionIds.add(5); // 5 - CSCC - Call Switch
		// Consult Call
		if (isTransferEnabled) {
			voiceFunctionIds.add(9); // 9 - MBT - Manual Blind Transfer
		}
		if (isConferenceEnabled) {
			voiceFunctionIds.add(10); // 10 - JOIN - JOIN
			voiceFunctionIds.add(11); // 11 - MERGE - MERGE
			voiceFunctionIds.add(8); // 8 - VBC - VBC - Replace with XC
			// (Tablet)
			voiceFunctionIds.add(7); // 7 - TC - Create Conference Call for
			// n-way conference
		}

		videoFunctionIds.add(18); // 18 - CHAT Launch
		videoFunctionIds.add(1); // 1 - REC_pause - Pause recording
		videoFunctionIds.add(0); // 0 - REC_start - Start recording
		videoFunctionIds.add(2); // 2 - REC_stop - Stop recording
		videoFunctionIds.add(13); // 13 - ECS - Endpoint Call Switch
		// Endpoint List
		videoFunctionIds.add(6); // 6 - CSC - Call Switch Call
		videoFunctionIds.add(4); // 4 - AAR/Dial - Dial a number
		videoFunctionIds.add(12); // 12 - AV - Manual audio/video
		videoFunctionIds.add(5); // 5 - CSCC - Call Switch
		// Consult Call
		if (isConferenceEnabled) {
			videoFunctionIds.add(7); // 7- TC - ACD
			videoFunctionIds.add(8); // 8 - VBC - ACD
		}
		if (isTransferEnabled) {
			videoFunctionIds.add(9); // 9 - MBT - Manual Blind Transfer
		}
		if (isConferenceEnabled) {
			videoFunctionIds.add(10); // 10 - FCA - ACD
			videoFunctionIds.add(11); // 11 - MA - ACD
		}

		// At this point functionMap is still the empty field initializer, so this loop adds
		// nothing; the video map is filled later by setFunctionMap.
		for (Entry<Integer, Integer> function : functionMap.entrySet()) {
			int key = function.getValue();
			if (videoFunctionIds.contains(key)) {
				videoFunctions.put(function.getKey(), function.getValue());
			}
		}

		tabletFunctionIds.add(1); // 1 - REC_pause - Pause recording
		tabletFunctionIds.add(0); // 0 - REC_start - Start recording
		tabletFunctionIds.add(2); // 2 - REC_stop - Stop recording
		tabletFunctionIds.add(3); // 3 - Video
		tabletFunctionIds.add(12); // 12 - AV - Manual audio/video
		tabletFunctionIds.add(4); // 4 - AAR/Dial - Dial a number
		tabletFunctionIds.add(6); // 6 - CSC - Call Switch Call
		tabletFunctionIds.add(5); // 5 - CSCC - Call Switch
		// Consult Call
		if (isTransferEnabled) // 9 - MBT - Manual Blind Transfer
			tabletFunctionIds.add(9);

		if (isConferenceEnabled) {
			tabletFunctionIds.add(10); // 10 - FCA - ACD
			tabletFunctionIds.add(11); // 11 - MA - ACD
			tabletFunctionIds.add(8); // 8 - VBC - ACD - Replace with XC
			// (Tablet)
			tabletFunctionIds.add(7); // 7 - TC - ACD
		}

		// Load the default function map
		setFunctionMap(null);

	}

	/**
	 * Get the singleton instance
	 * 
	 * @return the singleton instance
	 */
	public static CallFunctionManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Load the default function map as a fall back, or when the server doesn't
	 * send any data
	 */
	private void loadDefaultFunctionMap() {

		// Keys are display slots and values are function ids; ids absent from the per-type id
		// lists are filtered out when the map is applied.
		TreeMap<Integer, Integer> functionsMap = new TreeMap<Integer, Integer>();

		functionsMap.put(0, 18); // 18 - CHAT
		functionsMap.put(1, 0); // 0 - REC_start
		functionsMap.put(2, 1); // 1 - REC_pause
		functionsMap.put(3, 2); // 2 - REC_stop
		functionsMap.put(4, 13); // 13 - ECS
		functionsMap.put(5, 6); // 6 - CSC - Call Switch Call
		functionsMap.put(6, 4); // 4 - Dial

		functionsMap.put(7, 3); // 3 - Video
		functionsMap.put(8, 12); // 12 - AV - Audio/Video
		functionsMap.put(9, 5); // 5 - CSCC - Call Switch Consult Call
		functionsMap.put(10, 7); // 7 - Conference
		functionsMap.put(11, 8); // 8 - XC
		functionsMap.put(12, 9); // 9 - MBT
		functionsMap.put(13, 10); // 10 - JOIN
		functionsMap.put(14, 11); // 11 - MERGE

		setFunctionMap(functionsMap);
	}

	/**
	 * Set the new function map
	 * 
	 * @param functionMap
	 *            the new function map
	 */
	public synchronized void setFunctionMap(
			TreeMap<Integer, Integer> functionMap) {
		// Null or empty input never clears the maps; it installs the defaults instead, which
		// re-enter this method with a non-empty map.
		if (functionMap == null || functionMap.isEmpty()) {
			loadDefaultFunctionMap();
		} else {
			// The caller's map is kept by reference, not copied, so later changes to it by the
			// caller show up here.
			this.functionMap = functionMap;
			voiceFunctions.clear();
			videoFunctions.clear();
			tabletFunctions.clear();

			// Voice functions keep the server's slot keys, so their order follows the function map
			// rather than voiceFunctionIds.
			for (Entry<Integer, Integer> function : this.functionMap.entrySet()) {
				int key = function.getValue();
				// Id 11 is never added to the base voice map even when conference is enabled; the
				// update switches can therefore never show it for voice.
				if (voiceFunctionIds.contains(key) && key != 11) {
					// The per-type maps are cleared above, so only entries from the current map
					// are kept.
					voiceFunctions.put(function.getKey(), function.getValue());
				}
			}

			// Video and tablet entries are keyed by index in their id lists, e.g. videoFunctionIds
			// index 0 is 18, so a present chat function always sorts first.
			for (int i = 0; i < videoFunctionIds.size(); i++) {
				if (this.functionMap.containsValue(videoFunctionIds.get(i))) {
					videoFunctions.put(i, videoFunctionIds.get(i));
				}
			}

			for (int i = 0; i < tabletFunctionIds.size(); i++) {
				if (this.functionMap.containsValue(tabletFunctionIds.get(i))) {
					tabletFunctions.put(i, tabletFunctionIds.get(i));
				}
			}

		}
	}

	/**
	 * Get all voice functions available
	 * 
	 * @return Map of all voice functions where the voice functions ids are the
	 *         map values
	 */
	@Override
	public synchronized TreeMap<Integer, Integer> getVoiceFunctions() {
		return new TreeMap<Integer, Integer>(voiceFunctions);
	}

	/**
	 * Get the voice functions that we need to display in the first page of the
	 * Call Screen (based on voiceFunctionsPageOne it will be known if we need
	 * to display more pages)
	 * 
	 * @return a copy of the voice functions of the first page
	 */
	@Override
	public synchronized TreeMap<Integer, Integer> getVoiceFunctionsPageOne() {
		return new TreeMap<Integer, Integer>(voiceFunctionsPageOne);
	}

	/**
	 * Get the voice functions that we need to display in the overflowing pages
	 * of the Call Screen
	 * 
	 * @return a copy of the voice functions of the overflowing pages
	 */
	public synchronized TreeMap<Integer, Integer> getVoiceFunctionsOverflow() {
		return new TreeMap<Integer, Integer>(voiceFunctionsOverflow);
	}

	/**
	 * Get all video functions available
	 * 
	 * @return a copy of all video functions
	 */
	public synchronized TreeMap<Integer, Integer> getVideoFunctions() {
		return new TreeMap<Integer, Integer>(videoFunctions);
	}

	/**
	 * Get the video functions that we need to display in the first page of the
	 * Call Screen (based on videoFunctionsPageOne it will be known if we need
	 * to display more pages)
	 * 
	 * @return a copy of the video functions of the first page
	 */
	public synchronized TreeMap<Integer, Integer> getVideoFunctionsPageOne() {
		return new TreeMap<Integer, Integer>(videoFunctionsPageOne);
	}

	/**
	 * Get the video functions that we need to display in the overflowing pages
	 * of the Call Screen
	 * 
	 * @return a copy of the video functions of the overflowing pages
	 */
	public synchronized TreeMap<Integer, Integer> getVideoFunctionsOverflow() {
		return new TreeMap<Integer, Integer>(videoFunctionsOverflow);
	}

	/**
	 * Get the list of tablet functions
	 * 
	 * @return the list of tablet functions
	 */
	public synchronized TreeMap<Integer, Integer> getTabletFunctions() {
		return new TreeMap<Integer, Integer>(tabletFunctions);
	}

	/**
	 * Get the list of tablet functions that we need to display on page one
	 * 
	 * @return the list of tablet functions that we need to display on page one
	 */
	public synchronized TreeMap<Integer, Integer> getTabletFunctionsPageOne() {
		return new TreeMap<Integer, Integer>(tabletFunctionsPageOne);
	}

	/**
	 * Get the list of tablet functions that we need to display on the overflow
	 * pages
	 * 
	 * @return the list of tablet functions that we need to display on the
	 *         overflow pages
	 */
	public synchronized TreeMap<Integer, Integer> getTabletFunctionsOverflow() {
		return new TreeMap<Integer, Integer>(tabletFunctionsOverflow);
	}

	/**
	 * Update the list of voice functions based on the nature of the current
	 * call, and call state
	 * 
	 * @param currentCall
	 *            the current call
	 * @param hasBackgroundCalls
	 *            if the call has background calls
	 */
	public synchronized void updateVoiceFunctions(Call currentCall,
			boolean hasBackgroundCalls) {

		// Two copies are taken: the loop iterates the unchanged full set while adding and removing
		// on the working copy, avoiding changes to the map being iterated.
		TreeMap<Integer, Integer> tempVoiceFunctions = new TreeMap<Integer, Integer>(
				getVoiceFunctions());

		TreeMap<Integer, Integer> allVoiceFunctions = new TreeMap<Integer, Integer>(
				getVoiceFunctions());

		// A null call leaves the page-one and overflow maps as they were from the previous update.
		if (currentCall != null) {
			if (currentCall.isConference()) {
				for (Entry<Integer, Integer> entry : allVoiceFunctions
						.entrySet()) {

					boolean addMenuItem = false;
					boolean removeMenuItem = false;

					switch (entry.getValue()) {
					// Ids with an empty case, like recording and dial, are kept exactly as they
					// appear in the base map.
					case 1: // 1 - REC_pause - Pause recording
						break;
					case 2: // 2 - REC_stop - Stop recording
						break;
					case 4: // 4 - AAR/Dial - Dial a number
						break;
					case 5: // 5 - CSCC - Call Switch Consult Call
						if (hasBackgroundCalls) {
							removeMenuItem = true;
						} else {
							addMenuItem = true;
						}
						break;
					case 6: // 6 - CSC - Call Switch Call
						if (hasBackgroundCalls && !currentCall.isFAC()) {
							addMenuItem = true;
						} else {
							removeMenuItem = true;
						}
						break;
					case 7: // 7 - TC - Conference
						boolean isAudioBridgeEnabled = CallController.getInstance()
								.getSipCallManager().isAudioBridgeEnabled();
						if (isAudioBridgeEnabled) {
							addMenuItem = true;
						} else {
							removeMenuItem = true;
						}
						break;
					case 8: // 8 - VBC - VBC - Replace with XC (Tablet)
						addMenuItem = true;
						break;
					case 9: // 9 - MBT - Manual Blind Transfer
						removeMenuItem = true;
						break;
					case 10: // 10 - FCA - ACD
						removeMenuItem = true;
						break;
					case 11: // 11 - MA - ACD
						addMenuItem = true;
						break;
					case 3: // 3 - VIDEO - Video
						if (CallController.getInstance().canAddVideo()) {
							addMenuItem = true;
						} else {
							removeMenuItem = true;
						}
						break;
					default:
						break;
					}

					// Removal is checked after addition, so if both flags were set the entry would
					// end up removed.
					if (addMenuItem) {
						tempVoiceFunctions.put(entry.getKey(), entry.getValue());
					}

					if (removeMenuItem) {
						tempVoiceFunctions.remove(entry.getKey());
					}
				}
			} else {
				boolean isTransferEnabled = CallController.getInstance()
						.getUCConfiguration().isTransferEnabled();

				for (Entry<Integer, Integer> entry : allVoiceFunctions
						.entrySet()) {

					boolean addMenuItem = false;
					boolean removeMenuItem = false;

					switch (entry.getValue()) {
					case 1: // 1 - REC_pause - Pause recording
						break;
					case 2: // 2 - REC_stop - Stop recording
						break;
					case 3: // 3 - VIDEO - Video
						if (CallController.getInstance().canAddVideo()) {
							addMenuItem = true;
						} else {
							removeMenuItem = true;
						}
						break;
					case 4: // 4 - AAR/Dial - Dial a number
						break;
					case 5: // 5 - CSCC - Call Switch Consult Call
						if (currentCall.isTransferTalkFirst()) {
							removeMenuItem = true;
						} else if (hasBackgroundCalls) {
							removeMenuItem = true;
						} else {
							addMenuItem = true;
						}
						break;
					case 6: // 6 - CSC - Call Switch Call
						if (hasBackgroundCalls && !currentCall.isFAC()) {
							addMenuItem = true;
						} else {
							removeMenuItem = true;
						}
						break;
					case 7: // 7 - TC - Conference
						if (CallController.getInstance().getUCConfiguration()
								.isGroupRoomsAvailable()
								&& !currentCall.isFAC()) {
							boolean isAudioBridgeEnabled = CallController
									.getInstance().getSipCallManager()
									.isAudioBridgeEnabled();
							if (isAudioBridgeEnabled) {
								addMenuItem = true;
							} else {
								removeMenuItem = true;
							}
						} else {
							removeMenuItem = true;
						}
						break;
					case 8: // 8 - VBC - VBC - Replace with XC (Tablet)
						removeMenuItem = true;
						break;
					case 9: // 9 - MBT - Manual Blind Transfer
						if (isTransferEnabled
								&& !CallController.getInstance()
										.getSipCallManager().hasPendingTransferCall()) {
							addMenuItem = true;
						} else {
							removeMenuItem = true;
						}
						break;
					case 10: // 10 - FCA - ACD
						if (currentCall.isTransferTalkFirst()) {
							removeMenuItem = true;
						} else if (CallController.getInstance()
								.getUCConfiguration().isGroupRoomsAvailable()
								&& !hasBackgroundCalls) {
							addMenuItem = true;
						} else {
							removeMenuItem = true;
						}
						break;
					case 11: // 11 - MA - ACD
						removeMenuItem = true;
						break;
					default:
						break;
					}

					if (addMenuItem) {
						tempVoiceFunctions.put(entry.getKey(), entry.getValue());
					}

					if (removeMenuItem) {
						tempVoiceFunctions.remove(entry.getKey());
					}

				}
			}

			voiceFunctionsPageOne.clear();
			voiceFunctionsOverflow.clear();

			// Six or fewer functions all fit on page one; the working map itself becomes page one,
			// replacing the cleared instance.
			if (tempVoiceFunctions.size() <= 6) {
				voiceFunctionsPageOne = tempVoiceFunctions;
			} else {
				// With more than six, the first six in key order go on page one and the rest
				// overflow, e.g. 9 functions give 6 and 3.
				for (Entry<Integer, Integer> entry : tempVoiceFunctions
						.entrySet()) {
					if (voiceFunctionsPageOne.size() < 6) {
						voiceFunctionsPageOne.put(entry.getKey(),
								entry.getValue());
					} else {
						voiceFunctionsOverflow.put(entry.getKey(),
								entry.getValue());
					}
				}
			}
		}

	}

	/**
	 * Update the list of video functions based on the nature of the current
	 * call, and call state
	 * 
	 * @param currentCall
	 *            the current call
	 * @param hasBackgroundCalls
	 *            if the call has background calls
	 */
	public synchronized void updateVideoFunctions(Call currentCall,
			boolean hasBackgroundCalls) {

		TreeMap<Integer, Integer> tempVideoFunctions = new TreeMap<Integer, Integer>(
				getVideoFunctions());
		TreeMap<Integer, Integer> allVideoFunctions = new TreeMap<Integer, Integer>(
				getVideoFunctions());

		if (currentCall != null) {

			// For a call that is not video, no filtering runs and every base video function is
			// paged unchanged.
			if (currentCall.isVideo()) {

				if (currentCall.isConference()) {
					for (Entry<Integer, Integer> entry : allVideoFunctions
							.entrySet()) {

						boolean addMenuItem = false;
						boolean removeMenuItem = false;

						switch (entry.getValue()) {
						case 1: // 1 - REC_pause - Pause recording
							break;
						case 2: // 2 - REC_stop - Stop recording
							break;
						case 3: // 3 - VIDEO - Add video
							removeMenuItem = true;
							break;
						case 4: // 4 - AAR/Dial - Dial a number
							break;
						case 5: // 5 - CSCC - Call Switch Consult Call
							if (hasBackgroundCalls) {
								removeMenuItem = true;
							} else {
								addMenuItem = true;
							}
							break;
						case 6: // 6 - CSC - Call Switch Call
							if (hasBackgroundCalls && !currentCall.isFAC()) {
								addMenuItem = true;
							} else {
								removeMenuItem = true;
							}
							break;
						case 7: // 7 - TC - Conference
							removeMenuItem = true;
							break;
						case 8: // 8 - VBC - VBC - Replace with XC (Tablet)
							addMenuItem = true;
							break;
						case 9: // 9 - MBT - Manual Blind Transfer
							removeMenuItem = true;
							break;
						case 10: // 10 - FCA - ACD
							removeMenuItem = true;
							break;
						case 11: // 11 - MA - ACD
							addMenuItem = true;
							break;
						// Chat is only offered on non-tablet devices with chat available.
						case 18: // 18 - Launch chat
							if (!CallController.getInstance().isTabletSpecific()
									&& CallController.getInstance()
											.hasFunctionChat()) {
								addMenuItem = true;
							} else {
								removeMenuItem = true;
							}
							break;
						default:
							break;
						}

						if (addMenuItem) {
							tempVideoFunctions.put(entry.getKey(),
									entry.getValue());
						}

						if (removeMenuItem) {
							tempVideoFunctions.remove(entry.getKey());
						}

					}
				} else {

					boolean isTransferEnabled = CallController.getInstance()
							.getUCConfiguration().isTransferEnabled();

					for (Entry<Integer, Integer> entry : allVideoFunctions
							.entrySet()) {

						boolean addMenuItem = false;
						boolean removeMenuItem = false;

						switch (entry.getValue()) {
						case 1: // 1 - REC_pause - Pause recording
							break;
						case 2: // 2 - REC_stop - Stop recording
							break;
						case 4: // 4 - AAR/Dial - Dial a number
							break;
						case 5: // 5 - CSCC - Call Switch Consult Call
							if (currentCall.isTransferTalkFirst()) {
								removeMenuItem = true;
							} else {
								addMenuItem = true;
							}
							break;
						case 6: // 6 - CSC - Call Switch Call
							if (hasBackgroundCalls && !currentCall.isFAC()) {
								addMenuItem = true;
							} else {
								removeMenuItem = true;
							}
							break;
						case 7: // 7 - TC - Conference
							if (CallController.getInstance()
									.getUCConfiguration()
									.isGroupRoomsAvailable()
									&& !currentCall.isFAC()) {

								boolean isAudioBridgeEnabled = CallController
										.getInstance().getSipCallManager()
										.isAudioBridgeEnabled();
								if (isAudioBridgeEnabled) {
									addMenuItem = true;
								} else {
									removeMenuItem = true;
								}
							} else {
								removeMenuItem = true;
							}
							break;
						case 8: // 8 - VBC - VBC - Replace with XC (Tablet)
							removeMenuItem = true;
							break;
						case 9: // 9 - MBT - Manual Blind Transfer
							if (isTransferEnabled
									&& !CallController.getInstance()
											.getSipCallManager().hasPendingTransferCall()) {
								addMenuItem = true;
							} else {
								removeMenuItem = true;
							}
							break;
						case 10: // 10 - FCA - ACD
							if (currentCall.isTransferTalkFirst()) {
								removeMenuItem = true;
							} else if (CallController.getInstance()
									.getUCConfiguration()
									.isGroupRoomsAvailable()
									&& !hasBackgroundCalls) {

								// Not offered when UVS audio is enabled
								// without UVS video
								if (CallController.getInstance()
										.isUvsAudioEnabled()
										&& !CallController.getInstance()
												.isUvsVideoEnabled()) {
									removeMenuItem = true;
								} else {
									addMenuItem = true;
								}
							} else {
								removeMenuItem = true;
							}
							break;
						case 11: // 11 - MA - ACD
							removeMenuItem = true;
							break;
						case 12: // 12 - AV - Manual audio/video
							if (CallController.getInstance().isVideoEnabled()) {
								addMenuItem = true;
							} else {
								removeMenuItem = true;
							}
							break;
						case 18: // 18 - Launch chat
							if (!CallController.getInstance().isTabletSpecific()
									&& CallController.getInstance()
											.hasFunctionChat()) {
								addMenuItem = true;
							} else {
								removeMenuItem = true;
							}
							break;
						default:
							break;
						}

						if (addMenuItem) {
							tempVideoFunctions.put(entry.getKey(),
									entry.getValue());
						}

						if (removeMenuItem) {
							tempVideoFunctions.remove(entry.getKey());
						}

					}
				}
			}

			// The first page takes up to 5 functions; once the ECS function is
			// on it, the remaining functions go to the overflow pages
			videoFunctionsPageOne.clear();
			videoFunctionsOverflow.clear();

			for (Entry<Integer, Integer> entry : tempVideoFunctions.entrySet()) {

				// Entries after the fifth are dropped until id 13 is on page one; only entries
				// after 13 go to overflow. If 13 is absent, nothing overflows and anything past
				// five is never shown.
				if (!videoFunctionsPageOne.containsValue(13)) {
					if (videoFunctionsPageOne.size() < 5) {
						videoFunctionsPageOne.put(entry.getKey(),
								entry.getValue());
					}
				} else {
					videoFunctionsOverflow.put(entry.getKey(), entry.getValue());
				}
			}
		}

	}

	/**
	 * Refreshes the list of tablet functions from the complete list of
	 * functions available. Will remove functions that shouldn't be available in
	 * the current context and add those that should
	 * 
	 * @param currentCall
	 *            the current call
	 * @param hasBackgroundCalls
	 *            if the call has background calls
	 */
	public synchronized void updateTabletFunctions(Call currentCall,
			boolean hasBackgroundCalls) {
		TreeMap<Integer, Integer> tempTabletCallControlFunctions = new TreeMap<Integer, Integer>(
				getTabletFunctions());

		TreeMap<Integer, Integer> allTabletCallControlFunctions = new TreeMap<Integer, Integer>(
				getTabletFunctions());

		if (currentCall != null) {

			if (currentCall.isConference()) {
				for (Entry<Integer, Integer> entry : allTabletCallControlFunctions
						.entrySet()) {

					boolean addMenuItem = false;
					boolean removeMenuItem = false;

					switch (entry.getValue()) {
					case 1: // 1 - REC_pause - Pause recording
						break;
					case 2: // 2 - REC_stop - Stop recording
						break;
					case 3: // 3 - VIDEO - Add video
						if (CallController.getInstance().isVideoEnabled()
								&& !currentCall.isVideo()) {
							addMenuItem = true;
						} else {
							removeMenuItem = true;
						}
						break;
					case 4: // 4 - AAR/Dial - Dial a number
						break;
					case 5: // 5 - CSCC - Call Switch Consult Call
						if (hasBackgroundCalls) {
							removeMenuItem = true;
						} else {
							addMenuItem = true;
						}
						break;
					case 6: // 6 - CSC - Call Switch Call
						if (hasBackgroundCalls && !currentCall.isFAC()) {
							addMenuItem = true;
						} else {
							removeMenuItem = true;
						}
						break;
					case 7: // 7 - TC - Conference
						removeMenuItem = true;
						break;
					case 8: // 8 - VBC - Conference Endpoint List - Replace with
							// VBC (EMVS)
							// 8 - XC (Tablet)
						addMenuItem = true;
						break;
					case 9: // 9 - MBT - Manual Blind Transfer
						removeMenuItem = true;
						break;
					case 10: // 10 - FCA - ACD
						removeMenuItem = true;
						break;
					case 11: // 11 - MA - ACD
						addMenuItem = true;
						break;
					case 12: // 12 - AV - Manual audio/video
						if (CallController.getInstance().isVideoEnabled()
								&& currentCall.isVideo()) {
							addMenuItem = true;
						} else {
							removeMenuItem = true;
						}
						break;
					default:
						break;
					}

					if (addMenuItem) {
						tempTabletCallControlFunctions.put(entry.getKey(),
								entry.getValue());
					}

					if (removeMenuItem) {
						tempTabletCallControlFunctions.remove(entry.getKey());
					}
				}
			} else {
				boolean isTransferEnabled = CallController.getInstance()
						.getUCConfiguration().isTransferEnabled();

				for (Entry<Integer, Integer> entry : allTabletCallControlFunctions
						.entrySet()) {

					boolean addMenuItem = false;
					boolean removeMenuItem = false;

					switch (entry.getValue()) {
					case 1: // 1 - REC_pause - Pause recording
						break;
					case 2: // 2 - REC_stop - Stop recording
						break;
					case 3: // 3 - VIDEO - Add video
						{
							// An outgoing call to my own room only gets video
							// when UVS video is enabled
							com.belrito.android.xsilibrary.conference.ConferenceNumber myRoomInfo
								= CallController.getInstance().getMyRoomInfoData();
							// getMyRoomInfoData is dereferenced without a check, so this path
							// expects room info to be present.
							String roomNumber = myRoomInfo
									.getConferenceNumber();
							// Video is offered unless the call is outgoing to this user's own
							// conference number while UVS video is off.
							if (CallController.getInstance().isVideoEnabled()
									&& !currentCall.isVideo()
									&& (!currentCall.isOutgoing()
											|| !currentCall.getOriginalDialedNumber().equals(roomNumber)
											|| CallController.getInstance().isUvsVideoEnabled())) {
								addMenuItem = true;
							} else {
								removeMenuItem = true;
							}
						}
						break;
					case 4: // 4 - AAR/Dial - Dial a number
						break;
					case 5: // 5 - CSCC - Call Switch Consult Call
						if (currentCall.isTransferTalkFirst()) {
							removeMenuItem = true;
						} else if (hasBackgroundCalls) {
							removeMenuItem = true;
						} else {
							addMenuItem = true;
						}
						break;
					case 6: // 6 - CSC - Call Switch Call
						if (hasBackgroundCalls && !currentCall.isFAC()) {
							addMenuItem = true;
						} else {
							removeMenuItem = true;
						}
						break;
					case 7: // 7 - TC - Conference
						if (CallController.getInstance().getUCConfiguration()
								.isGroupRoomsAvailable()
								&& !currentCall.isFAC()) {
							boolean isAudioBridgeEnabled = CallController
									.getInstance().getSipCallManager()
									.isAudioBridgeEnabled();
							if (isAudioBridgeEnabled) {
								addMenuItem = true;
							} else {
								removeMenuItem = true;
							}
						} else {
							removeMenuItem = true;
						}
						break;
					case 8: // 8 - VBC - Conference Endpoint List - Replace with
							// VBC (EMVS)
							// 8 - XC (Tablet)
						removeMenuItem = true;
						break;
					case 9: // 9 - MBT - Manual Blind Transfer
						if (isTransferEnabled
								&& !CallController.getInstance()
										.getSipCallManager().hasPendingTransferCall()) {
							addMenuItem = true;
						} else {
							removeMenuItem = true;
						}
						break;
					case 10: // 10 - FCA - ACD
						if (currentCall.isTransferTalkFirst()) {
							removeMenuItem = true;
						} else if (CallController.getInstance()
								.getUCConfiguration().isGroupRoomsAvailable()
								&& !hasBackgroundCalls) {
							// Not offered when UVS audio is enabled without
							// UVS video
							if (CallController.getInstance()
									.isUvsAudioEnabled()
									&& !CallController.getInstance()
											.isUvsVideoEnabled()) {
								removeMenuItem = true;
							} else {
								addMenuItem = true;
							}
						} else {
							removeMenuItem = true;
						}
						break;
					case 11: 	// 11 - MA - ACD
						removeMenuItem = true;
						break;
					case 12: 	// 12 - AV - Manual audio/video
						if (CallController.getInstance().isVideoEnabled()
								&& currentCall.isVideo()) {
							addMenuItem = true;
						} else {
							removeMenuItem = true;
						}
						break;
					default:
						break;
					}

					if (addMenuItem) {
						tempTabletCallControlFunctions.put(entry.getKey(),
								entry.getValue());
					}

					if (removeMenuItem) {
						tempTabletCallControlFunctions.remove(entry.getKey());
					}
				}
			}

			tabletFunctionsPageOne.clear();
			tabletFunctionsOverflow.clear();

			for (Entry<Integer, Integer> entry : tempTabletCallControlFunctions
					.entrySet()) {

				// Tablet page one holds four functions in key order; everything after goes to
				// overflow, e.g. 7 functions give 4 and 3.
				if (tabletFunctionsPageOne.size() < 4) {
					tabletFunctionsPageOne.put(entry.getKey(), entry.getValue());
				} else {
					tabletFunctionsOverflow.put(entry.getKey(),
							entry.getValue());
				}
			}
		}
	}
}
