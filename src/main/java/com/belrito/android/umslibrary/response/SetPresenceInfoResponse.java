package com.belrito.android.umslibrary.response;

/**
 * UMS reply that carries only the common status.
 */
public class SetPresenceInfoResponse extends UMSResponse {
}
