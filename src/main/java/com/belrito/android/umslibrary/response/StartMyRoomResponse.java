package com.belrito.android.umslibrary.response;

/**
 * Reply of the my-room start call; the service then calls the user into the room.
 */
public class StartMyRoomResponse {
}
