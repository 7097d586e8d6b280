package com.belrito.android.umslibrary.model;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Simple XML mapping of the deployment model: which screen the app lands on and, for a web
 * landing page, the link it shows.
 */
@Root(name = "deployment-model", strict = false)
public class DeploymentModel implements Serializable {

    /**
     * Landing screens. Saved preferences store the ordinal, so the order must not change.
     */
    public enum TargetType {
        MESSAGING, RECENT_CALLS, WEB_VIEW, DIAL_PAD
    }

    /**
     * Optional, so null when the element omits it; strict = false lets unknown attributes and
     * elements pass.
     */
    @Attribute(name = "landing-page", required = false)
    private String landingPage;

    /**
     * Link is Serializable too, which this Serializable class needs for the field.
     */
    @Element(name = "link", required = false)
    private LinkBean.Link landingPageLink;

    public String getLandingPage() {
        return landingPage;
    }

    public LinkBean.Link getLandingPageLink() {
        return landingPageLink;
    }
}
