// Part of the stand-in for the native VoIP engine (com.belrito.voipclient): a parsed SIP URI such as
// "Name" <sip:user@domain>.
package com.belrito.voipclient;

class StandInUri implements IUri {
	private final String uriString;
	private final String displayName;
	private final String userName;
	private final String domain;

	StandInUri(String text) {
		String s = text == null ? "" : text.trim();
		String name = null;
		int lt = s.indexOf('<');
		if (lt >= 0 && s.indexOf('>', lt) > lt) {
			name = s.substring(0, lt).trim().replace("\"", "");
			s = s.substring(lt + 1, s.indexOf('>', lt));
		}
		uriString = s;
		String address = s.replaceFirst("^(sips?|tel):", "");
		int semi = address.indexOf(';');
		if (semi >= 0) {
			address = address.substring(0, semi);
		}
		int at = address.indexOf('@');
		userName = at >= 0 ? address.substring(0, at) : address;
		domain = at >= 0 ? address.substring(at + 1) : null;
		displayName = (name == null || name.isEmpty()) ? userName : name;
	}

	@Override
	public String getUriString() {
		return uriString;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return uriString;
	}
}
