package com.belrito.android.common.calls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The SIP calls in progress, keyed by call id and kept in the order they were added.
 */
public class CallInfoHolder {

	/**
	 * Keeps insertion order. Adding a call again under an id already held replaces it and keeps
	 * its first position.
	 */
	private final LinkedHashMap<Integer, Call> calls = new LinkedHashMap<Integer, Call>();

	public void addCall(Call call) {
		calls.put(call.getId(), call);
	}

	public void removeCall(int callId) {
		calls.remove(callId);
	}

	public Call getCall(int callId) {
		return calls.get(callId);
	}

	/**
	 * A copy, in the order the calls were added.
	 */
	public ArrayList<Call> getCallsList() {
		return new ArrayList<Call>(calls.values());
	}

	/**
	 * Returns the live map, not a copy. Changes made through it change the held calls.
	 */
	public HashMap<Integer, Call> getCallsMap() {
		return calls;
	}
}
