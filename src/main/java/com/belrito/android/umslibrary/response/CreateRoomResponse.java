package com.belrito.android.umslibrary.response;

/**
 * Room create reply; the created room reaches the app through the room queue.
 */
public class CreateRoomResponse extends UMSResponse {
}
