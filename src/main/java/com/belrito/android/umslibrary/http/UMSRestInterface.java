/*
 * A Retrofit service for the gateway endpoints: device registration, presence and super presence,
 * vCards, contact storage, multi-user chat rooms and messaging. Every method returns a Retrofit
 * Call, and nothing is sent until the caller executes or enqueues it. Every path starts with a
 * slash, so Retrofit resolves it against the host of the base URL and drops any path the base URL
 * carries. Most endpoints name the device by a udid segment and the user or room by a jid segment,
 * which Retrofit percent-encodes.
 */
package com.belrito.android.umslibrary.http;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.FreeTextRequest;
import com.belrito.android.umslibrary.request.LocationRequest;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.request.MUCCreateRoom;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.SetContactStorageRequest;
import com.belrito.android.umslibrary.request.SetVCardRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV3;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV4;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.CreateRoomResponse;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.umslibrary.response.SendMessageResponse;
import com.belrito.android.umslibrary.response.SetPresenceInfoResponse;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.android.umslibrary.response.SuperPresenceResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.umslibrary.response.VersionResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface UMSRestInterface {

	/* Registration APIs */
	@PUT("/gateway/{version}/registration/{jid}/{udid}")
	Call<RegistrationResponse> register(@Path("version") String api_version, @Path("jid") String jid, @Path("udid") String user_udid,
	                                    @Body DeviceRegistrationRequest model);

	/**
	 * The explicit headers declare a JSON body of zero length for a DELETE that sends no body;
	 * unlike register, the API version here is fixed to v2 in the path.
	 */
	@Headers({"Content-Type: application/json", "Content-Length: 0"})
	@DELETE("/gateway/v2/registration/{jid}/{udid}")
	Call<UMSResponse> unregisterDevice(@Path("jid") String jid, @Path("udid") String udid);

	/* Presence APIs */
	// Get presence list for multiple users
	@POST("/gateway/presence/get")
	Call<PresenceInfoResponse> getPresenceInfo(@Body PresenceInfoRequest presenceInfoRequest);

	// Get presence list for multiple users
	@POST("/gateway/v2/presence/get")
	Call<PresenceInfoResponse> getV2PresenceInfo(@Body PresenceInfoRequest presenceInfoRequest);

	// Set UC client presence status
	@PUT("/gateway/presence/set/{jid}")
	Call<SetPresenceInfoResponse> setPresenceInfo(@Path("jid") String jid, @Body PresenceBean presenceInfoBean);

	/**
	 * The udid comes before the jid in this path, the reverse of the registration paths; Retrofit
	 * fills segments by annotation name, not by argument position.
	 */
	@POST("/gateway/userinfo/subscription/{udid}/{jid}")
	Call<UMSResponse> addPresenceSubscription(@Path("udid") String udid, @Path("jid") String userJid);

	@DELETE("/gateway/userinfo/subscription/{udid}/{jid}")
	Call<UMSResponse> deletePresenceSubscription(@Path("udid") String udid, @Path("jid") String userJid);

	/**
	 * Reads the super presence for the device; the set and delete calls below write its show, free
	 * text and location parts one at a time.
	 */
	@GET("/gateway/superpresence/{udid}")
	Call<SuperPresenceResponse> getSuperPresence(@Path("udid") String udid);

	/* Super Presence show APIs */
	@POST("/gateway/superpresence/show/{udid}")
	Call<UMSResponse> showSuperPresence(@Path("udid") String udid, @Body ShowPresenceRequest superPresenceRequest);

	/**
	 * The unversioned, v3 and v4 show endpoints differ only in path and request body type, and
	 * each POST has a DELETE with the same version in its path.
	 */
	@DELETE("/gateway/superpresence/show/{udid}")
	Call<UMSResponse> deleteSuperPresence(@Path("udid") String udid);

	/* v3 Super Presence show APIs */
	@POST("/gateway/v3/superpresence/show/{udid}")
	Call<UMSResponse> showSuperPresenceV3(@Path("udid") String udid, @Body ShowPresenceRequestV3 superPresenceRequestV3);

	@DELETE("/gateway/v3/superpresence/show/{udid}")
	Call<UMSResponse> deleteSuperPresenceV3(@Path("udid") String udid);
    /* v4 Super Presence show APIs */
	@POST("/gateway/v4/superpresence/show/{udid}")
	Call<UMSResponse> showSuperPresenceV4(@Path("udid") String udid, @Body ShowPresenceRequestV4 superPresenceRequestV4);

	@DELETE("/gateway/v4/superpresence/show/{udid}")
	Call<UMSResponse> deleteSuperPresenceV4(@Path("udid") String udid);


	/* Super Presence Status APIs */
	@POST("/gateway/superpresence/freetext/{udid}")
	Call<UMSResponse> setSuperPresenceFreeText(@Path("udid") String udid, @Body FreeTextRequest freeTextRequest);

	/**
	 * Deleting takes only the udid and sends no body.
	 */
	@DELETE("/gateway/superpresence/freetext/{udid}")
	Call<UMSResponse> deleteSuperPresenceFreeText(@Path("udid") String udid);

	/* Super Presence Location APIs */
	@POST("/gateway/superpresence/locationtext/{udid}")
	Call<UMSResponse> setSuperPresenceLocationText(@Path("udid") String udid, @Body LocationTextRequest locationTextRequest);

	/**
	 * The structured location is set apart from the location text; clearing it uses the DELETE
	 * below, which takes only the udid.
	 */
	@POST("/gateway/superpresence/location/{udid}")
	Call<UMSResponse> setSuperPresenceLocation(@Path("udid") String udid, @Body LocationRequest locationRequest);

	@DELETE("/gateway/superpresence/location/{udid}")
	Call<UMSResponse> deleteSuperPresenceLocation(@Path("udid") String udid);

	/* VCard APIs */
	@PUT("/gateway/v2/userinfo/vcard/{jid}")
	Call<SetVCardResponse> setVCard(@Path("jid") String jid, @Body SetVCardRequest setVCardRequest);

	/**
	 * Fetches several vCards in one POST body, while setVCard writes one user's card by jid.
	 */
	@POST("/gateway/v2/userinfo/vcard")
	Call<VCardResponse> getVCards(@Body VCardsRequest vCardsRequest);

	/* Contact Sync APIs */
	@GET("/gateway/userinfo/contactstorage/{timestamp}")
	Call<ContactStorageResponse> getContactStorage(@Path("timestamp") long timestamp);

	/**
	 * Writes contact storage for a jid, whereas the GET above reads it by timestamp alone, with no
	 * user segment.
	 */
	@PUT("/gateway/v2/userinfo/contactstorage/{jid}")
	Call<UMSResponse> setContactStorage(@Path("jid") String jid, @Body SetContactStorageRequest setContactStorageRequest);

	/* MUC Chat Room APIs */
	@GET("/gateway/room/roomlist/user/{udid}")
	Call<MUCRoomListResponse> getActiveRoomList(@Path("udid") String udid);

	/**
	 * The room join, leave, config and participant calls below take both a roomjid and a udid
	 * segment.
	 */
	@POST("/gateway/room/create/{udid}")
	Call<CreateRoomResponse> createRoomJid(@Path("udid") String udid, @Body MUCCreateRoom mucCreateUroom);

	/**
	 * The parameters list udid before roomJid while the path has roomjid first; since segments are
	 * filled by name, callers must pass arguments in the order of the method signature.
	 */
	@POST("/gateway/room/join/{roomjid}/user/{udid}")
	Call<UMSResponse> joinRoom(@Path("udid") String udid, @Path("roomjid") String roomJid, @Body MUCJoinRoomRequest joinRoomRequest);

	/**
	 * Leaving is a POST with no body.
	 */
	@POST("/gateway/room/leave/{roomjid}/user/{udid}")
	Call<UMSResponse> leaveRoom(@Path("udid") String udid, @Path("roomjid") String roomJid);

	@GET("/gateway/room/mucqueue/user/{udid}")
	Call<MUCQueueResponse> getMUCQueue(@Path("udid") String udid);

	/**
	 * Takes the same udid and roomjid segments as join, plus a body with the authorisation
	 * details.
	 */
	@POST("/gateway/room/authorization/{roomjid}/user/{udid}")
	Call<UMSResponse> authoriseToJoinRoom(@Path("udid") String udid, @Path("roomjid") String roomJid, @Body
			AuthoriseMUCJoinRoomRequest authoriseMUCJoinRoomRequest);

	@GET("/gateway/room/config/{roomjid}/user/{udid}")
	Call<MUCRoomConfigResponse> getRoomConfiguration(@Path("udid") String udid, @Path("roomjid") String roomJid);

	@GET("/gateway/room/participants/{roomjid}/user/{udid}")
	Call<MUCParticipantList> getParticipantList(@Path("udid") String udid, @Path("roomjid") String roomJid);

	/**
	 * Guest accept and reject share one body type and differ only in the path verb; the subscriber
	 * endpoints below have the same shape with a subscriber segment in place of the guest one.
	 */
	@POST("/gateway/room/accept/{roomjid}/user/{udid}/guest/{guestjid}")
	Call<UMSResponse> acceptGuestUser(@Path("udid") String udid, @Path("roomjid") String roomJid, @Path("guestjid") String guestjid,
	                                  @Body MUCGuestRequest acceptUserRequest);

	@POST("/gateway/room/reject/{roomjid}/user/{udid}/guest/{guestjid}")
	Call<UMSResponse> rejectGuestUser(@Path("udid") String udid, @Path("roomjid") String roomJid, @Path("guestjid") String guestjid,
	                                  @Body MUCGuestRequest joinRoomRequest);

	@POST("/gateway/room/accept/{roomjid}/user/{udid}/subscriber/{subscriberJid}")
	Call<UMSResponse> acceptSubscriber(@Path("udid") String udid, @Path("roomjid") String roomJid, @Path("subscriberJid") String subscriberJid,
	                                   @Body MUCGuestRequest mucSubsRequestBody);

	@POST("/gateway/room/reject/{roomjid}/user/{udid}/subscriber/{subscriberJid}")
	Call<UMSResponse> rejectSubscriber(@Path("udid") String udid, @Path("roomjid") String roomJid, @Path("subscriberJid") String subscriberJid,
	                                   @Body MUCGuestRequest mucGuestRequest);

	@POST("/gateway/v2/msg/send/{udid}")
	Call<SendMessageResponse> sendNewMessage(@Path("udid") String udid, @Body SendMessageRequest body);

	/**
	 * The long timestamp is written into the path as a decimal number; history and changelog
	 * differ only in path.
	 */
	@GET("/gateway/v2/msg/history/{udid}/{timestamp}")
	Call<MessageResponse> getMessageHistory(@Path("udid") String udid, @Path("timestamp") long timestamp);

	@GET("/gateway/v2/msg/changelog/{udid}/{timestamp}")
	Call<MessageResponse> getChangeLog(@Path("udid") String udid, @Path("timestamp") long timestamp);

	/**
	 * Declares a JSON content type on a GET that sends no body.
	 */
	@Headers({"Content-Type: application/json"})
	@GET("/gateway/version")
	Call<VersionResponse> getVersion();

	/**
	 * The messages to mark as read travel in the request body, and only the device is in the path.
	 */
	@POST("/gateway/v2/msg/read/{udid}")
	Call<UMSResponse> markMessagesAsRead(@Path("udid") String udid, @Body MessageListRequest messageListRequest);
}
