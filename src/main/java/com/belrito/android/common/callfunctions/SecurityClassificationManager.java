/*
 * Holds the allowed security classification levels and an optional override, and derives the
 * current level from them. It reports changes to one registered CallLifecycleListener. applyLevels
 * and reset replace the stored data through setSecurityData, which recomputes the current level,
 * then set the active flag before calling the listener. sendLevel hands a differing level to the
 * VoIP manager on a new background thread.
 */
package com.belrito.android.common.callfunctions;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.ClientSettings;
import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.core.CallOverride;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * To manage SecurityClassification data
 *
 */
public class SecurityClassificationManager
{
	private static final String TAG = AppLogger.buildCcTag(SecurityClassificationManager.class);

	private CallOverride securityData;
	private String currentLevel = "";
	/**
	 * Only one listener is held; setListener replaces any earlier one.
	 */
	private CallLifecycleListener listener = null;
	/**
	 * True only after applyLevels received a non-empty list; reset sets it back to false.
	 */
	private boolean levelsActive = false;

	public void setListener(CallLifecycleListener listener)
	{
		this.listener = listener;
	}

	public void clearListener()
	{
		this.listener = null;
	}

	public boolean isSecurityClassificationEnabled()
	{
		ClientSettings config = CallController.getInstance().getUCConfiguration();
		// Requires a non-null configuration, the setting turned on, and levels applied.
		return config != null && config.isSecurityClassificationEnabled() && levelsActive;
	}

	public void applyLevels(String[] allowedLevels, String overrideLevel)
	{
		CallOverride data = new CallOverride();
		// The array is copied into a new list, so later changes to allowedLevels do not reach the
		// stored data; a null array throws here.
		data.setAllowedLevels(new ArrayList<>(Arrays.asList(allowedLevels)));
		data.setOverrideLevel(overrideLevel);
		setSecurityData(data);
		// With an empty array levelsActive becomes false, and the listener gets onCallHeld instead
		// of onCallEnded.
		levelsActive = securityData != null && !securityData.getAllowedLevels().isEmpty();
		if (listener != null)
		{
			if (levelsActive)
			{
				listener.onCallEnded();
			}
			else
			{
				listener.onCallHeld();
			}
		}
	}

	public void reset()
	{
		// Replaces the data and recomputes the current level; the listener then gets onCallHeld,
		// the same as when applyLevels receives no levels.
		setSecurityData(new CallOverride());
		levelsActive = false;
		if (listener != null)
		{
			listener.onCallHeld();
		}
	}

	public void notifyLevelChanged(String newSecurityClassificationLevel)
	{
		if (listener != null)
		{
			listener.onCallStartedWithId(newSecurityClassificationLevel);
		}
	}

	public void notifyLevelsUpdated()
	{
		if (listener != null)
		{
			listener.onCallStarted();
		}
	}

	public String getDefaultLevel()
	{
		// First allowed level, or the empty string when there is no data or the list is empty.
		return securityData == null || securityData.getAllowedLevels().isEmpty() ? "" : securityData.getAllowedLevels().get(0);
	}

	public ArrayList<String> getAllowedLevels()
	{
		// Returns null rather than an empty list when nothing is allowed, so callers must check
		// for null.
		return securityData == null || securityData.getAllowedLevels().isEmpty() ? null : securityData.getAllowedLevels();
	}

	public String getLastLevel()
	{
		// Last allowed level: for levels A, B, C this is C, while getDefaultLevel returns A.
		return securityData == null || securityData.getAllowedLevels().isEmpty() ? "" : securityData.getAllowedLevels().get(securityData.getAllowedLevels().size() - 1);
	}

	public String getCurrentLevel()
	{
		return currentLevel;
	}

	public void sendLevel(final String newSecurityClassificationLevel)
	{
		// Skips empty levels and ones equal to the current level, ignoring case. currentLevel is
		// not updated here, so repeated calls with the same new level each start a thread.
		if (TextUtils.isEmpty(newSecurityClassificationLevel) == false && currentLevel.equalsIgnoreCase(newSecurityClassificationLevel) == false) // it means it's a new level
		{
			new Thread() {
				@Override
				public void run() {
					CallController.getInstance().getVoipManager().sendSecurityClassificationLevel(newSecurityClassificationLevel);
				}
			}.start();
		}
	}

	private void setSecurityData(CallOverride securityClassificationData)
	{
		this.securityData = securityClassificationData;
		// Recomputed on every data change so that getCurrentLevel stays in step with the stored
		// override and list.
		this.currentLevel = resolveCurrentLevel();
	}

	private String resolveCurrentLevel()
	{
		// A non-empty override wins; otherwise the first allowed level is used. For example,
		// allowed levels B and C with override A give A, and with no override give B.
		return securityData != null && !TextUtils.isEmpty(securityData.getOverrideLevel()) ? securityData.getOverrideLevel() : getDefaultLevel();
	}
}
