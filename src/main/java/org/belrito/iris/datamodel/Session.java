/*
 * Holds a session's xsp and id values, two login tokens, XSI action root and domain, and a nested
 * Branding as a Gson-mapped object. Only setters are exposed, so the values reach other code
 * through Gson under the keys named in the annotations.
 */
package org.belrito.iris.datamodel;

import com.google.gson.annotations.SerializedName;

public class Session {

	@SerializedName("xsp")
	private String xsp;
	@SerializedName("id")
	private String id;
	@SerializedName("xspLoginToken")
	private String xspLoginToken;
	@SerializedName("hubLoginToken")
	private String hubLoginToken;
	@SerializedName("branding")
	private Branding branding;
	@SerializedName("xsiActionRoot")
	private String xsiActionRoot;
	@SerializedName("xsiDomain")
	private String xsiDomain;

	public void setXsp(String xsp) {
		this.xsp = xsp;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setXspLoginToken(String xspLoginToken) {
		this.xspLoginToken = xspLoginToken;
	}

	public void setXsiActionRoot(String xsiActionRoot) {
		this.xsiActionRoot = xsiActionRoot;
	}

	public void setXsiDomain(String xsiDomain) {
		this.xsiDomain = xsiDomain;
	}

	public void setHubLoginToken(String hubLoginToken) {
		this.hubLoginToken = hubLoginToken;
	}

	public void setBranding(Branding branding) {
		this.branding = branding;
	}
}
