package com.belrito.android.common.calls.controller;

/**
 * A pending call request; call type 0 means there is none.
 */
public interface ICallRequestMode {
	/**
	 * 0 means no pending request. Other values give the requested call type.
	 */
	int getCallType();
}
