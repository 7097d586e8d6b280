package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.FeatureBean;

/**
 * UMS version reply with the features the server offers.
 */
public class VersionResponse extends UMSResponse {

    /**
     * Null when the reply has no features object.
     */
    private FeatureBean features;

    public FeatureBean getFeatures() {
        return features;
    }
}
