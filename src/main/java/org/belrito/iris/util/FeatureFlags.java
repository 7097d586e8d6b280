package org.belrito.iris.util;

import com.belrito.android.xsilibrary.core.CallSettings2;

import org.belrito.iris.core.XsiSessionManager;

/**
 * Licence answers from the services the XSI profile lists for the user (the call settings data of
 * the session). Without that data no licence is held.
 */
public class FeatureFlags {

	/**
	 * Order matters: index 0 is video and 1 audio. Video wins when both are held, and
	 * getLicenseType maps the index into LICENSE_TYPES.
	 */
	private static final String[] MOBILE_LICENSES = {"BroadTouch Business Communicator Mobile - Video",
			"BroadTouch Business Communicator Mobile - Audio"};
	private static final String[] TABLET_LICENSES = {"BroadTouch Business Communicator Tablet - Video",
			"BroadTouch Business Communicator Tablet - Audio"};
	/**
	 * Licence types the calling module checks, in the same video/audio order as the lists above.
	 */
	private static final String[] LICENSE_TYPES = {"broadtouch business communicator mobile - video",
			"broadtouch business communicator mobile - audio"};
	private static final String[] UVS_LICENSES = {"Collaborate-Video", "Collaborate-Audio"};

	private static FeatureFlags instance;

	/**
	 * Holds no state of its own; every answer reads the session's current call settings.
	 */
	public static FeatureFlags getInstance() {
		if (instance == null) {
			instance = new FeatureFlags();
		}
		return instance;
	}

	/**
	 * The next getInstance creates a new instance.
	 */
	public static void clear() {
		instance = null;
	}

	private CallSettings2 getServices() {
		return XsiSessionManager.getInstance().getCallSettingsData();
	}

	/**
	 * Index of the first licence in the list that the user holds, or -1.
	 */
	private int findLicense(String[] licenses) {
		CallSettings2 services = getServices();
		if (services != null) {
			for (int i = 0; i < licenses.length; i++) {
				// First match wins.
				if (services.hasService(licenses[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The client licence the user holds for this device class, or null.
	 */
	public String getLicense(boolean isTablet) {
		String[] licenses = isTablet ? TABLET_LICENSES : MOBILE_LICENSES;
		int index = findLicense(licenses);
		return index == -1 ? null : licenses[index];
	}

	/**
	 * The video or audio licence type of the client licence, or null.
	 */
	public String getLicenseType(boolean isTablet) {
		int index = findLicense(isTablet ? TABLET_LICENSES : MOBILE_LICENSES);
		// Tablet licences map to the same mobile type strings: tablet audio, index 1, gives
		// "broadtouch business communicator mobile - audio".
		return index == -1 ? null : LICENSE_TYPES[index];
	}

	/**
	 * The UVS (Collaborate) licence, or "" when none is held.
	 */
	public String getUvsLicenseType() {
		int index = findLicense(UVS_LICENSES);
		// Empty string, not null, when none is held.
		return index == -1 ? "" : UVS_LICENSES[index];
	}

	public boolean hasVoiceMailLicense() {
		CallSettings2 services = getServices();
		return services != null && services.hasVoiceMessaging();
	}

	private boolean isSupported(int feature) {
		CallSettings2 services = getServices();
		return services != null && services.isFeatureSupported(feature);
	}

	public boolean isDoNotDisturbLicensed() {
		return isSupported(200);
	}

	public boolean isCallForwardAlwaysLicensed() {
		return isSupported(201);
	}

	/**
	 * Calling from the business or the personal (BroadWorks Mobility, 208) identity.
	 */
	public boolean isCallFromLicensed() {
		return isSupported(208);
	}

	/**
	 * This switch follows isCallFromLicensed only.
	 */
	public boolean isEnabled() {
		return isCallFromLicensed();
	}
}
