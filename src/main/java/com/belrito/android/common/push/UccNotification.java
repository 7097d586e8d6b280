/*
 * Wraps a UCC payload by keeping the received map itself, unparsed, for later dispatch.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

public class UccNotification extends PushNotification {

	private HashMap<String, String> data;

	public UccNotification() {
		super(uccType);
	}

	public HashMap<String, String> getData() {
		return data;
	}

	public void loadFromData(HashMap<String, String> data) {
		this.data = data;
	}

}
