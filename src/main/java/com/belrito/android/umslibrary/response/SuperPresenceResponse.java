package com.belrito.android.umslibrary.response;

/**
 * Reply of the super presence read call; carries only the common status here.
 */
public class SuperPresenceResponse extends UMSResponse {
}
