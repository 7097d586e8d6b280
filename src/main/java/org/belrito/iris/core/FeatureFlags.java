/*
 * Holds process-wide feature switches in a lazily created singleton. parseFeatures copies
 * availability values from a server version response into the fields, reading the system feature
 * list first and then the domain feature list, and the getters read them back, some combining two
 * fields. Flags not named in either list keep their current values. reset drops the singleton, so
 * the next getInstance call starts from all-false defaults.
 */
package org.belrito.iris.core;

import com.belrito.android.umslibrary.model.FeatureBean;
import com.belrito.android.umslibrary.response.VersionResponse;

import java.util.ArrayList;

public class FeatureFlags {

	/**
	 * Created on the first getInstance call and cleared by reset; callers that cached the old
	 * object keep reading its values after a reset.
	 */
	private static FeatureFlags instance;

	private boolean presenceAggregation;
	private boolean enhancedPushRegistration;
	private boolean presenceAggregationV3;
	private boolean moderatedMyRoom;
	private boolean noSub;
	private boolean presenceSubscription;
	private Boolean attachments = false;
	/**
	 * Set by the app through setEnabled, not by the server; attachments count as available only
	 * when this and the server flag are both true.
	 */
	private Boolean enabled = false;
	private boolean personalAssistant;

	public static FeatureFlags getInstance() {
		if (instance == null) {
			instance = new FeatureFlags();
		}
		return instance;
	}

	private FeatureFlags() {
		presenceAggregation = false;
	}

	/**
	 * Updates only the flags whose names appear in the response. A null response, null feature
	 * bean, null list or null entry is skipped, and unknown names fall to default and change
	 * nothing.
	 */
	public void parseFeatures(final VersionResponse mVersionResponse) {
		if (mVersionResponse != null && mVersionResponse.getFeatures() != null) {
			ArrayList<FeatureBean.FeatureValue> ava = mVersionResponse.getFeatures().getSystem();
			if (ava != null) {
				for (FeatureBean.FeatureValue featureValue : ava) {
					if (featureValue != null) {
						boolean available = featureValue.isAvailable();
						switch (featureValue.getName()) {
							case "presence aggregation":
								presenceAggregation = available;
								break;
							case "attachments":
								attachments = available;
								break;
							case "enhanced push registration":
								enhancedPushRegistration = available;
								break;
							case "presence aggregation v3":
								presenceAggregationV3 = available;
								break;
							case "presence subscription":
								presenceSubscription = available;
								break;
							case "personal assistant":
								// Needs both values on the entry: available true but enabled false
								// leaves the assistant off.
								personalAssistant = available && featureValue.isEnabled();
								break;
							default:
								break;
						}
					}
				}
			}
			// The domain list is read after the system list, so when both carry presence
			// subscription the domain value wins; for example, system true then domain false ends
			// as false.
			ava = mVersionResponse.getFeatures().getDomain();
			if (ava != null) {
				for (FeatureBean.FeatureValue featureValue : ava) {
					if (featureValue != null) {
						boolean available = featureValue.isAvailable();
						switch (featureValue.getName()) {
							case "no sub":
								noSub = available;
								break;
							case "presence subscription":
								presenceSubscription = available;
								break;
							case "moderated myroom":
								moderatedMyRoom = available;
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	public boolean isPresenceAggregation() {
		return presenceAggregation;
	}

	public boolean isAttachmentsAvailable() {
		return attachments && enabled;
	}

	public boolean isEnhancedPushRegistration() {
		return enhancedPushRegistration;
	}

	public void setEnabled(final boolean flag) {
		enabled = flag;
	}

	public boolean isPresenceAggregationV3() {
		return presenceAggregationV3;
	}

	public boolean isModeratedMyRoom() {
		return moderatedMyRoom;
	}

	public void reset() {
		instance = null;
	}

	public boolean isNoSubSubscription() {
		return noSub && presenceSubscription;
	}

	public boolean isPersonalAssistant() {
		return personalAssistant;
	}
}
