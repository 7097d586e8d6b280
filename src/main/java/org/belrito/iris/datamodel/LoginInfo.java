/*
 * Describes one login target (a label, login URL, XSI path and domain) plus a flag for manually
 * entered settings. Equality is based on the label alone.
 */
package org.belrito.iris.datamodel;

import android.text.TextUtils;

import com.belrito.android.log.AppLogger;

public class LoginInfo {

	private String label;
	private String loginUrl;
	private String xsiPath;
	private String domain;
	private boolean manual;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public void setXsiPath(String xsiPath) {
		this.xsiPath = xsiPath;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Labels are compared ignoring case. A null label on this object, a null argument or a
	 * non-LoginInfo argument throws inside the try; the exception is logged and the method returns
	 * false.
	 */
	@Override
	public boolean equals(Object obj) {
		try {
			return label.equalsIgnoreCase(((LoginInfo) obj).label);
		} catch (Exception e) {
			AppLogger.logException("LoginInfo", e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Manual entries pass unchecked. Otherwise the label, login URL and XSI path must all be
	 * non-empty, and the domain is never checked.
	 */
	public boolean isValid() {
		if (manual)
			return true;
		return !TextUtils.isEmpty(label) && !TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(xsiPath);
	}
}
