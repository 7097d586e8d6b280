/*
 * Keeps a fixed, key-ordered map from slot key to function id and derives from it the entries
 * whose ids are currently enabled. The enabled id list is rebuilt either from client settings
 * alone or from the call state passed to updateForCallState. filterEnabledFunctions must run after
 * each rebuild so that the filtered map matches the list. One shared instance is created lazily,
 * and it reads settings through CallController.
 */
package com.belrito.android.common.callfunctions;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.ClientSettings;
import com.belrito.android.log.AppLogger;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class CallFunctionManager2 implements CallFunctionProvider
{
	private static CallFunctionManager2 instance;

	private static final String TAG = AppLogger.buildCcTag(CallFunctionManager2.class);

	/**
	 * Enabled function ids, rebuilt from scratch on every update. They are only used in contains
	 * checks, so order and duplicates do not matter.
	 */
	private ArrayList<Integer> enabledFunctionIds = new ArrayList<Integer>();
	/**
	 * Fixed slot key to function id mapping, iterated in key order because it is a TreeMap.
	 */
	private TreeMap<Integer, Integer> functionCodeMap = new TreeMap<Integer, Integer>();
	/**
	 * Subset of functionCodeMap, kept in key order; it only changes when filterEnabledFunctions
	 * runs.
	 */
	private TreeMap<Integer, Integer> enabledFunctionMap = new TreeMap<Integer, Integer>();

	private CallFunctionManager2()
	{
		AppLogger.logMessage(TAG, "CallFunctionManager()#");
		initFunctionMap();
	}

	private void initFunctionMap()
	{
		functionCodeMap.put(0, 1);
		functionCodeMap.put(1, 6);
		functionCodeMap.put(2, 7);
		functionCodeMap.put(3, 10);
		functionCodeMap.put(4, 9);
		functionCodeMap.put(5, 8);
		// Builds the id list before filtering, so the filtered map is already populated when
		// construction finishes.
		updateEnabledFunctions();
		filterEnabledFunctions();
	}

	private void updateEnabledFunctions()
	{
		// Baseline set: id 1 always, plus 10 and 9 only when the matching XSI setting is on. For
		// example, with both settings on, the filtered map holds keys 0, 3 and 4.
		enabledFunctionIds.clear();
		enabledFunctionIds.add(1);
		ClientSettings config = CallController.getInstance().getUCConfiguration();
		if (config.isXsiConferenceCallEnabled())
		{
			enabledFunctionIds.add(10);
		}
		if (config.isXsiTransferCallEnabled())
		{
			enabledFunctionIds.add(9);
		}
	}

	/**
	 * The constructor reads settings through CallController, so that controller must be able to
	 * supply its configuration before the first call here.
	 */
	public static CallFunctionManager2 getInstance()
	{
		if (instance == null)
			instance = new CallFunctionManager2();
		return instance;
	}

	public void updateForCallState(boolean hasConference, boolean hasBackgroundCalls, boolean hasCallControl)
	{
		// Cleared first, so each branch below builds the complete set rather than adding to the
		// previous one.
		enabledFunctionIds.clear();
		ClientSettings config = CallController.getInstance().getUCConfiguration();
		if (hasConference)
		{ // Conference is active
			if (hasCallControl)
			{
				enabledFunctionIds.add(1);
			}
			if (hasBackgroundCalls)
			{
				if (config.isXsiTransferCallEnabled())
				{
					enabledFunctionIds.add(9);
				}
				enabledFunctionIds.add(7);
			}
			else
			{
				enabledFunctionIds.add(8);
			}
		}
		else
		{ // Conference ends or is not active
			if (hasBackgroundCalls)
			{
				if (hasCallControl)
				{
					enabledFunctionIds.add(1);
					enabledFunctionIds.add(6);
				}
				if (config.isXsiConferenceCallEnabled())
				{
					enabledFunctionIds.add(7);
				}
				if (config.isXsiTransferCallEnabled())
				{
					enabledFunctionIds.add(9);
				}
			}
			else
			{
				// With no conference and no background calls the settings baseline is used, so
				// hasCallControl is ignored and id 1 stays enabled even when it is false.
				updateEnabledFunctions();
			}
		}
		filterEnabledFunctions();
	}

	// Keeps only the entries whose function id is currently enabled
	private void filterEnabledFunctions()
	{
		enabledFunctionMap.clear();
		for (Map.Entry<Integer, Integer> entry : functionCodeMap.entrySet())
		{
			if (enabledFunctionIds.contains(entry.getValue()))
			{
				enabledFunctionMap.put(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	public TreeMap<Integer, Integer> getVoiceFunctions()
	{
		// Returns the field itself, so callers see the full mapping whatever is enabled.
		return functionCodeMap;
	}

	@Override
	public TreeMap<Integer, Integer> getVoiceFunctionsPageOne()
	{
		// Also the field itself, so its contents change whenever updateForCallState runs.
		return enabledFunctionMap;
	}

}
