/*
 * Keeps the signed-in user's presence, a cache of other users' presences keyed by JID, and the
 * list of recently chosen manual locations, and links them to the presence server through
 * HttpManager callbacks. Automatic location runs fetchLocation, then fetchLatestLocation, which
 * uses the fused last location or an active LocationManager request with a 60-second timeout.
 * GeocodeTask then reverse-geocodes the fix into address and locationText and completes the
 * subscriber, and updateLocation uploads the address when it differs from the presence's location.
 * The location mode is cached in a field and stored as an enum ordinal in user preferences. Static
 * helpers turn a presence's show string and numeric priority into display labels and tinted
 * level-list drawables.
 */
package org.belrito.iris.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.PresenceSettings;
import com.belrito.android.xsilibrary.core.ServiceError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.ikusicloud.SmartParrot.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.Location2;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.TimeFormatter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;

/**
 * Manager for the user presence, as well as the current location and the
 * locations which the user has manually entered or selected
 */
@SuppressWarnings("WeakerAccess")
public class PresenceManager {
	/**
	 * The mode is stored by ordinal under "locationEnabled" (see getLocationStatus and
	 * setLocationStatus), so reordering or inserting constants changes how values already saved on
	 * a device are read back.
	 */
	public enum LocationStatus {
		NO_LOCATION,
		AUTOMATIC_LOCATION,
		MANUAL_LOCATION,
	}

	private final Context context;
	/**
	 * fetchPresences stores and looks up lowercased JIDs, while setPresence stores the JID as
	 * given. A Hashtable rejects null keys and values, so a cached presence needs a non-null JID.
	 */
	private Hashtable<String, PresenceBean> presenceCache;
	/**
	 * Newest first. getLocations loads it lazily from the database, and saveRecentLocation passes
	 * it through trimLocations with a limit of 5 when a new entry is added.
	 */
	private List<Location2> locations;
	/**
	 * selectManualLocation, clearLocation and restorePendingLocation dereference this, so it must
	 * be set through setPresence or a successful setNewPresence before they are called.
	 */
	private PresenceBean presence;
	/**
	 * getInstance creates this lazily and clearInstance drops it, after which the next getInstance
	 * builds a manager with an empty cache and unloaded location list.
	 */
	private static PresenceManager instance;
	/**
	 * Taken from the outcome of the type 100 settings request: true only when XSI returned
	 * presence settings.
	 */
	private boolean assistantEnabled = false;
	/**
	 * Set once any type 100 request has finished, whether it succeeded or not, so
	 * refreshPresenceSettings repeats the request only when forced.
	 */
	private boolean assistantRequested = false;

	/**
	 * Last reverse-geocoded address with both a locality and a country. GeocodeTask writes it on
	 * its background thread, and updateLocation and uploadLocation read it.
	 */
	private Address address;
	/**
	 * Null until getLocationStatus first reads the stored preference.
	 */
	private LocationStatus locationStatus;
	/**
	 * Text of the last geocoded place; getSuggestedLocation offers it as a location that need not
	 * be in the recent list.
	 */
	private String locationText;
	/**
	 * Held weakly, so this long-lived singleton does not keep the client from being
	 * garbage-collected.
	 */
	private WeakReference<GoogleApiClient> googleApiClient;
	/**
	 * Replaced by each uploadLocation call before the request is sent; restorePendingLocation
	 * copies it into the current presence.
	 */
	private PresenceBean.Location2 pendingLocation;

	/**
	 * Does nothing unless presence and the presence-aggregation feature flag are both enabled. In
	 * automatic mode it reads only the stored address and never the device, so fetchLocation must
	 * have run first to get a fresh fix. In the other modes it reconciles the server's location
	 * with local state, but only when syncLocation is true.
	 */
	public void updateLocation(boolean syncLocation) {
		if (!IrisUtils.isPresenceEnabled()
				|| FeatureFlags.getInstance() == null || !FeatureFlags.getInstance().isPresenceAggregation()) {
			return;
		}
		LocationStatus locationStatus = getLocationStatus();
		if (locationStatus == LocationStatus.AUTOMATIC_LOCATION) {
			if (address != null) {
				// Uploads when the presence has no location yet or isSameLocation reports a
				// different place, so repeated fixes at the same spot send nothing. Without a
				// current presence nothing is sent.
				if (this.presence != null && (this.presence.getLocation() == null || !this.presence.getLocation().isSameLocation(address))) {
					AppLogger.logDebug("PresenceManager", "Update automatic location");
					// No listener is passed, so the result of this upload is neither reported nor
					// retried here.
					uploadLocation(null);
				}
			}
		} else if (syncLocation) {
			// syncServerLocation returns at once in automatic mode; here it acts only for
			// NO_LOCATION and MANUAL_LOCATION.
			syncServerLocation();
		}
	}

	/**
	 * Requires a current presence; pendingLocation may be null if uploadLocation has never run,
	 * which clears the location.
	 */
	public void restorePendingLocation() {
		this.presence.setLocation(pendingLocation);
	}

	/**
	 * Reverse-geocodes one fix off the main thread. On the main thread it then records
	 * locationText and calls onCompleted on the subscriber, which is how fetchLocation knows to
	 * run updateLocation.
	 */
	class GeocodeTask extends AsyncTask<Location, Void, PresenceBean.Location2>{
		private final Subscriber subscriber;

		public GeocodeTask(Subscriber subscriber) {
			this.subscriber = subscriber;
		}

		@Override
		protected PresenceBean.Location2 doInBackground(Location... params) {
            return geocodeLocation(params);
        }

        /**
         * Only the first argument is used. A null fix returns null, and the subscriber is still
         * completed in onAddressResolved.
         */
        protected PresenceBean.Location2 geocodeLocation(Location... params) {
            Location location = params[0];
            if (location == null){
            return null;
        }

        // Geocoder uses the device's default locale, so locality and country names come back in
        // that language.
        Geocoder geo = new Geocoder(context,
                Locale.getDefault());
        List<Address> addressList = null;
        try {
            // Asks for at most 25 candidates. Any exception, such as a missing network geocoding
            // service, is logged and treated the same as an empty result.
            addressList = geo.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 25);
        } catch (Exception ex) {
            AppLogger.logException("PresenceManager", ex.getMessage(), ex);
        }

        // Use the first address that has both a locality and a country
        if (addressList != null && addressList.size() > 0) {
            for (Address address : addressList) {
                AppLogger.logDebug("PresenceManager", "Location::address :" + address.toString());
                if (!TextUtils.isEmpty(address.getLocality()) && !TextUtils.isEmpty(address.getCountryName())) {
                    // Side effect on the outer manager: the Android Address is stored before
                    // returning, for updateLocation and uploadLocation. Candidates without a city,
                    // such as a country-only result, are skipped in favour of later ones.
                    PresenceManager.this.address = address;

					return new PresenceBean.Location2(address);
                }
            }
        }
        // When no candidate qualifies, the address field keeps whatever value an earlier run
        // stored.
        return null;
    }

    @Override
    protected void onPostExecute(PresenceBean.Location2 address) {
        // onPostExecute runs on the main thread, so locationText is written and the subscriber is
        // notified there.
        onAddressResolved(address);
    }
    protected void onAddressResolved(PresenceBean.Location2 address)
    {
        super.onPostExecute(address);
    	// A failed geocode leaves the previous locationText in place rather than clearing it.
    	if(address != null) {
			PresenceManager.this.locationText = address.toString();
	}
	// Completion is signalled whether or not geocoding found an address, so fetchLocation's
	// onCompleted runs updateLocation against the last stored address in both cases.
	if (subscriber != null) {
		subscriber.onCompleted();
	}
}
    }

	/**
	 * Requests the presence settings from XSI in the background
	 * */
	class PresenceRequestTask extends AsyncTask<Void, Void, Object> {
		/**
		 * 100 refreshes the assistant flag and 101 delivers the settings to a subscriber. Both
		 * issue the same XSI call, and any other value makes no request and no callback.
		 */
		private int requestType;

		private PresenceSettings assistantData;
		private String errorMessage;
		/**
		 * Stays 0 on success. The local codes sort failures: -1 network, -2 missing or rejected
		 * credentials, -3 other XSI errors; an XsiRequestException copies the server's own code.
		 */
		private int errorCode;
        private final Subscriber subscriber;

        public PresenceRequestTask(int requestType, PresenceSettings assistantData, Subscriber subscriber) {
            this.requestType = requestType;
            this.assistantData = assistantData;
			this.subscriber = subscriber;
		}

		@Override
		protected Object doInBackground(Void... params) {
            return runRequest(params);
        }
        /**
         * A new XsiClient is built for each run from the session's stored login credentials.
         */
        protected Object runRequest(Void... params) {
            PresenceSettings settings = null;
		switch (requestType) {
		
			case 100:
			case 101:
				try {
					XsiClient xsiClient = XsiSessionManager.getInstance().createRequestManager(
							XsiSessionManager.getInstance().getLoginCredentials());
					settings = xsiClient.getDirectoryStatus();
				} catch (XsiRequestException e) {
					ServiceError error = e.getServiceError();
					errorMessage = error.getErrorMessage();
					errorCode = error.getErrorCode();
				} catch (UnauthorizedXsiException e) {
					errorMessage = e.getMessage();
					errorCode = -2;
				} catch (MissingCredentialsException e) {
					errorMessage = e.getMessage();
					errorCode = -2;
				} catch (NetworkProblemException e) {
					errorMessage = e.getMessage();
					errorCode = -1;
				} catch (XsiException e) {
					errorMessage = e.getMessage();
					errorCode = -3;
				}
				// Any recorded error discards the result, so onPostExecute sees null and the 101
				// path reports errorMessage.
				if (errorCode != 0){
					settings = null;
				}
				break;
				
		}
		return settings;
	}

	/**
	 * Runs on the main thread, so assistantEnabled and the subscriber callbacks are updated from
	 * there.
	 */
	@Override
	protected void onPostExecute(Object result) {
		switch (requestType) {
			case 100:
				// Marked as requested even when the call failed, so the next
				// refreshPresenceSettings(false) does not retry it.
				assistantRequested = true;
				// instanceof is false for null, so a failed request turns the assistant off.
				if (result instanceof PresenceSettings) {
					setAssistantEnabled(true);
				} else {
					setAssistantEnabled(false);
				}
				break;
			case 101:
				// The 101 path emits the settings through onNext without onCompleted, or it calls
				// onError with the message captured in runRequest.
				if (result != null){
					if (result instanceof PresenceSettings && subscriber != null) {
						subscriber.onNext(result);
					}
				} else {
					subscriber.onError(new Exception(errorMessage));
				}
				break;
		}

	}

	}

	/**
	 * Private, so the only instance comes from getInstance, which passes the context from
	 * IrisUtils.getContext.
	 */
	private PresenceManager(Context context) {
		this.context = context;
		this.presenceCache = new Hashtable<>();
	}

	public void selectLocation(Location2 location) {
		selectManualLocation(location);
	}

	/**
	 * Saves the location to the recent list first, then changes the presence's existing location
	 * object in place or creates one. It stores the location id under "locationSelected" and
	 * switches to manual mode, which is persisted at once. Nothing is sent to the server here;
	 * uploadLocationText does that separately.
	 */
	public void selectManualLocation(Location2 location) {
		saveRecentLocation(location);
		PresenceBean.Location2 presenceLocation = this.presence.getLocation();
		if (presenceLocation == null){
			presenceLocation = new PresenceBean.Location2();
		}
		presenceLocation.setLocText(location.getLabel());
		// Stored as an offset string from getOffsetString, the same form that findLocation later
		// compares server timezones against.
		presenceLocation.setTimezone(PresenceBean.getOffsetString(location.getTimeZone()));
		// getId() is unboxed, so it must be non-null. For a label already in the list,
		// saveRecentLocation has just copied the stored id onto this object.
		PreferenceUtil.putUserInt("locationSelected",
				location.getId().intValue());
		this.presence.setLocation(presenceLocation);
		PresenceManager.getInstance().setLocationStatus(LocationStatus.MANUAL_LOCATION);
	}

	/**
	 * Labels are matched case-insensitively, and the last match in the list wins because the loop
	 * does not stop early. For example, with [Paris, Berlin, Oslo], choosing "berlin" finds index
	 * 1, copies Berlin's id, and gives [berlin, Paris, Oslo], saved through saveLocation. The
	 * length is unchanged, so no trim is needed.
	 */
	private void saveRecentLocation(Location2 location) {
		DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
		// If getLocations has not loaded the list yet, no matching is done and the location is
		// treated as new.
		if (this.locations == null){
			this.locations = new ArrayList<>();
		}else {
			int count = 0;
			int index = -1;
			for(Location2 loc : this.locations){
				if (loc.getLabel() != null && loc.getLabel().equalsIgnoreCase(location.getLabel())){
					index = count;
				}
				count++;
			}
			// An already known location is moved to the top of the list
			if (index != -1){
				Location2 oldLoc = this.locations.get(index);
				location.setId(oldLoc.getId());
				this.locations.remove(index);
				this.locations.add(0, location);
				dbManager.saveLocation(location);
				return;
			}
		}
		// A new label goes to the front, so the list may briefly hold six entries before the trim.
		this.locations.add(0, location);
		// The list that trimLocations returns, called with a limit of 5, replaces the field, so
		// later code sees that list rather than the one built above.
		this.locations = dbManager.trimLocations(this.locations, 5);
	}

	public void clearLocation() {
		this.presence.setLocation(null);
	}

	/**
	 * Deletes from the database first, then from memory. List.remove(Object) relies on equals, and
	 * the list must already be loaded by getLocations or selectManualLocation.
	 */
	public void removeLocation(Location2 location) {
		DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
		dbManager.deleteLocation(location);
		this.locations.remove(location);
	}

	/**
	 * The client is only stored here. The subscription runs the fetch at once, and errors,
	 * including a timeout or a disabled provider, are only logged.
	 */
	public void fetchLocation(GoogleApiClient googleApiClient) {
		this.googleApiClient = new WeakReference<>(googleApiClient);
		this.fetchLatestLocation().subscribe(new Subscriber() {
			@Override
			public void onCompleted() {
				// Passes false so that after a fix only the automatic-upload branch can act; the
				// server location is not resynced.
				PresenceManager.this.updateLocation(false);
			}

			@Override
			public void onError(Throwable e) {
				AppLogger.logException("PresenceManager", "Error while fetching location", e);
			}

			@Override
			public void onNext(Object o) {
				AppLogger.logDebug("PresenceManager", "Location fetched");
			}
		});
	}

	/**
	 * Lazy creation is not synchronized, so the first call should come from a single thread,
	 * normally the main thread.
	 */
	public static PresenceManager getInstance(){
		if (instance == null){
			instance = new PresenceManager(IrisUtils.getContext());
		}
		return instance;
	}

	/**
	 * Null clears the current presence but leaves every cached entry in place.
	 */
	public void setPresence(PresenceBean presence) {
		this.presence = presence;
		if (presence != null) {
			this.presenceCache.put(presence.getJid(), presence);
		}
	}

	public PresenceBean getPresence() {
		return this.presence;
	}

	/**
	 * Returns the cached presence straight away, which may be stale or null, and starts a refresh
	 * whose callback updates the cache before calling the listener. If presence is disabled or the
	 * JID is empty, it returns null, sends no request and never calls the listener.
	 */
	public PresenceBean fetchPresence(String jid, final Callback<PresenceInfoResponse> listener) {
		PresenceBean presence;
		if (!IrisUtils.isPresenceEnabled() || TextUtils.isEmpty(jid))
			 presence = null;
		else{
			List<String> uri= new ArrayList<>();
			uri.add(jid);
			fetchPresences(uri, listener);
			// The lookup uses the lowercased JID to match the keys written by fetchPresences.
			presence = presenceCache.get(jid.toLowerCase());
		}
		return presence;
	}

	/**
	 * Returns null when presence is disabled, with no request sent. Otherwise it returns the
	 * cached entries in jidList order, skipping empty or unknown JIDs, and still sends the full
	 * list to the server. For example, ["A@x", "b@x"] with only "a@x" cached returns one entry,
	 * and the response later caches both under lowercase keys.
	 */
	public List<PresenceBean> fetchPresences(final List<String> jidList, final Callback<PresenceInfoResponse> listener) {
		List<PresenceBean> presenceList;
		if (!IrisUtils.isPresenceEnabled()) {
			presenceList = null;
		} else {
			presenceList = new ArrayList<>();
			if (jidList != null && jidList.size() > 0) {
				for (String jid : jidList) {
					if (!TextUtils.isEmpty(jid) && this.presenceCache.containsKey(jid.toLowerCase())) {
						presenceList.add(presenceCache.get(jid.toLowerCase()));
					}
				}
			}
			// The request is made even when jidList is null or empty, so the listener is still
			// called back.
			HttpManager.getInstance().getPresenceInfo(jidList, new Callback<PresenceInfoResponse>() {
				@Override
				public void onResponse(Call<PresenceInfoResponse> call,
						Response<PresenceInfoResponse> response) {
					PresenceInfoResponse umsResponse = response.body();
					if (umsResponse != null && umsResponse.getUsers() != null && umsResponse.getUsers().size() > 0) {
						ArrayList<PresenceBean> presenceList = (ArrayList<PresenceBean>) umsResponse.getUsers();
						if (presenceList != null) {
							for (PresenceBean presence : presenceList) {
								// Keys are lowercased so later lookups match whatever case the
								// caller uses.
								PresenceManager.this.presenceCache.put(presence.getJid().toLowerCase(),
										presence);
							}
						}
					}
					// The listener gets every HTTP response, including error bodies, after the
					// cache has been updated.
					if (listener != null)
						listener.onResponse(call, response);
				}

				@Override
				public void onFailure(Call<PresenceInfoResponse> call, Throwable throwable) {
					if (listener != null)
						listener.onFailure(call, throwable);
				}
			});
		}
		return presenceList;
	}

	/**
	 * 4 selects V4 and 3 selects V3; any other value, including 2, selects the plain SuperPresence
	 * request.
	 */
	public void sendPresence(int type, PresenceBean presence,
							 Callback<UMSResponse> listener) {
		if (type == 4){
			HttpManager.getInstance().setSuperPresence(HttpManager.PresenceType.SuperPresenceV4, presence, listener);
		}else if(type == 3) {
			HttpManager.getInstance().setSuperPresence(HttpManager.PresenceType.SuperPresenceV3, presence, listener);
		}else{
			HttpManager.getInstance().setSuperPresence(HttpManager.PresenceType.SuperPresence, presence, listener);
		}
	}

	/**
	 * Does nothing, and never calls the listener, until a geocode has stored an address.
	 */
	public void uploadLocation(Callback<UMSResponse> listener) {
		if (this.address != null) {
			// Saved before the request so restorePendingLocation can put the sent location into
			// the presence afterwards.
			this.pendingLocation = new PresenceBean.Location2(address);
			if (pendingLocation == null){
				pendingLocation = new PresenceBean.Location2();
			}
			HttpManager.getInstance().setSuperPresenceLocation(pendingLocation,listener);
		}
	}

	/**
	 * Sends only the label and the timezone offset string; no local presence or location state is
	 * changed.
	 */
	public void uploadLocationText(Location2 location, Callback<UMSResponse> listener) {
		LocationTextRequest request = new LocationTextRequest();
		request.setText(location.getLabel());
		request.setTimeZone(PresenceBean.getOffsetString(location.getTimeZone()));
		HttpManager.getInstance().setSuperPresenceLocationText(request, listener);
	}

	public void deleteServerLocation(Callback<UMSResponse> listener) {
		HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDeleteType.DeleteLocation, listener);
	}

	public void sendFreeText(String freeText, Callback<UMSResponse> listener) {
		HttpManager.getInstance().setSuperPresenceFreeText(freeText, listener);
	}

	public void deleteFreeText(Callback<UMSResponse> listener) {
		HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDeleteType.DeleteFreeText, listener);
	}

	/**
	 * Only 2, 3 and 4 issue a request. For any other type nothing is sent and the listener is
	 * never called, unlike sendPresence, which has a default.
	 */
	public void deletePresence(int type, Callback<UMSResponse> listener){
		if (type == 2){
			HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDeleteType.DeletePresence, listener);
		}else if (type == 3){
			HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDeleteType.DeletePresenceV3,listener);
		} else if (type == 4){
			HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDeleteType.DeletePresenceV4, listener);
		}
	}
	
	/**
	 * Destroy singleton instance
	 */
	public void clearInstance() {
		// Only the static reference is dropped; callers that still hold the old manager keep using
		// its state.
		instance = null;
	}

    /**
     * False when no current JID is known. Otherwise it compares case-insensitively with the
     * presence's JID, which must not be null.
     */
    private static boolean isSelfPresence(PresenceBean presence) {
	    return !TextUtils.isEmpty(HttpManager.getInstance().getCurrentJid()) &&
                HttpManager.getInstance().getCurrentJid().equalsIgnoreCase(presence.getJid());
    }

	/**
	 * The show value picks the group and the priority picks the label within it. For example, away
	 * with priority 103 gives the lunch label, online with -10 gives the mobile label, and an
	 * unknown or null show gives offline. The early returns and the assigned status end the same
	 * way.
	 */
	public static String getStatusText(PresenceBean presence) {
		Context context = IrisUtils.getContext();
		int priority = presence.getPriority();
		String show = presence.getShowValue();
		String status = null;
		if (context.getString(R.string.internal_status_automatic)
				.equalsIgnoreCase(show)) {
			status = context.getString(R.string.status_automatic);
		} else if (context.getString(R.string.internal_status_online)
				.equalsIgnoreCase(show)) {
			// Priority -10 marks an online mobile client.
			if (priority == -10) {
				status = context.getString(R.string.status_mobile);
			} else {
				status = context.getString(R.string.status_online);
			}
		} else if (context.getString(R.string.internal_status_away)
				.equalsIgnoreCase(show)) {
			// Priority -100 marks away on a mobile client and is checked before the assistant
			// reasons.
			if (priority == -100) {
				status = context.getString(R.string.status_away_mobile);
			} else {
				// For the user's own presence with the assistant disabled, every away priority
				// shows the plain away label.
				if (!IrisUtils.isPersonalAssistantEnabled() && isSelfPresence(presence)) {
					status = context.getString(R.string.status_away);
				} else if (priority == 109) {
					return context.getString(R.string.status_vacation);
				} else if (priority == 106) {
					return context.getString(R.string.status_temp_out);
				} else if (priority == 105) {
					return context.getString(R.string.status_out_of_office);
				} else if (priority == 103) {
					return context.getString(R.string.status_lunch);
				} else if (priority == 102) {
					return context.getString(R.string.status_gone_for_day);
				} else if (priority == 101) {
					return context.getString(R.string.status_business_trip);
				} else {
					status = context.getString(R.string.status_away);
				}
			}
		} else if (context.getString(R.string.internal_status_dnd)
				.equalsIgnoreCase(show)) {
			// Busy sub-states: 80 or 78 is on a call, 60 or 58 is in a meeting, and -75 is an
			// offline call.
			if (priority == 80
					|| priority == 78) {
				status = context.getString(R.string.status_call);
			} else if (priority == 60
					|| priority == 58) {
				status = context.getString(R.string.status_meeting);
			} else if (priority == -75) {
				status = context.getString(R.string.status_offline_call);
			} else {
				// Training (107), advance meeting (104) and unavailable (108) are shown only with
				// the assistant enabled; otherwise those priorities fall through to busy.
				if (IrisUtils.isPersonalAssistantEnabled()) {
					if (priority == 107) {
						return context.getString(R.string.status_training);
					} else if (priority == 104) {
						return context.getString(R.string.status_advance_meeting);
					} else if (priority == 108) {
						return context.getString(R.string.status_unavailable);
					}
				}
				status = context.getString(R.string.status_busy);
			}
		} else if (context.getString(R.string.internal_status_pending)
				.equalsIgnoreCase(show)) {
			status = context.getString(R.string.status_pending);
		} else if (context.getString(R.string.internal_status_unavailable)
				.equalsIgnoreCase(show)) {
			status = context.getString(R.string.status_unavailable);
		} else {
			// Also reached when show is null, because equalsIgnoreCase(null) is false.
			status = context.getString(R.string.status_offline);
		}
		return status;
	}

	/**
	 * The assistant priorities decide the result before show is looked at: 109, 106, 105, 103, 102
	 * and 101 map to internal away, and 107, 104 and 108 map to internal dnd. For example, 105
	 * gives internal away whatever show holds.
	 */
	public static String getInternalStatus(PresenceBean presence) {
		Context context = IrisUtils.getContext();
		int priority = presence.getPriority();
		if (priority == 109
				|| priority == 106
				|| priority == 105
				|| priority == 103
				|| priority == 102
				|| priority == 101) {
			return context.getString(R.string.internal_status_away);
		} else if (priority == 107
                || priority == 104
                || priority == 108) {
			return context.getString(R.string.internal_status_dnd);
		} else {
			// Here the display labels for online, away and busy are turned back into their
			// internal codes.
			if (context.getString(R.string.status_online).equalsIgnoreCase(presence.getShow())) {
				return context.getString(R.string.internal_status_online);
			} else if (context.getString(R.string.status_away).equalsIgnoreCase(presence.getShow())) {
				return context.getString(R.string.internal_status_away);
			} else if (context.getString(R.string.status_busy).equalsIgnoreCase(presence.getShow())) {
				return context.getString(R.string.internal_status_busy);
			}
			// Any other show value, including null, is returned unchanged.
			return presence.getShow();
		}
	}

	/**
	 * Only the display labels online, away and busy are recognised. Anything else returns null,
	 * with no offline fallback, unlike getPresenceDrawable.
	 */
	public static Drawable getStatusDrawable(PresenceBean presence, int level) {
		Context context = IrisUtils.getContext();
		Drawable presenceDrawable = null;
		String show = presence.getShow();
		if (context.getString(R.string.status_online).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_ONLINE, level);
		} else if (context.getString(R.string.status_away).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_AWAY, level);
		} else if (context.getString(R.string.status_busy).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_BUSY, level);
		}
		return presenceDrawable;
	}

	/**
	 * Internal codes are tried first, then display labels, including the assistant reasons. For
	 * example, a show equal to the lunch label gives the away icon, and anything unmatched gets
	 * the offline icon.
	 */
	public static Drawable getPresenceDrawable(PresenceBean presence, int level) {
		Context context = IrisUtils.getContext();
		Drawable presenceDrawable = null;
		String show = presence.getShow();
		int priority = presence.getPriority();
		if (context.getString(R.string.internal_status_online).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_ONLINE, level);
		} else if (context.getString(R.string.internal_status_away).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_AWAY, level);
		} else if (context.getString(R.string.internal_status_busy).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_BUSY, level);
		} else if (context.getString(R.string.internal_status_call).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_BUSY, level);
		} else if (context.getString(R.string.internal_status_dnd).equalsIgnoreCase(show)) {
			// dnd with priority -75, an offline call, is drawn as offline rather than busy.
			if (presence.getPriority() == -75) {
				presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_OFFLINE, level);
			} else {
				presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_DND, level);
			}
		} else if (context.getString(R.string.internal_status_meeting).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_BUSY, level);
		} else if (context.getString(R.string.internal_status_pending).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_PENDING, level);
		} else if (context.getString(R.string.internal_status_unavailable).equalsIgnoreCase(show)) {
			// Priority 108, the assistant's unavailable reason, is drawn as busy; any other
			// unavailable is drawn with the pending icon.
			if (priority == 108)
				presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_BUSY, level);
			else
				presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_UNAVAILABLE, level);
		} else if (context.getString(R.string.status_online).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_ONLINE, level);
		} else if (context.getString(R.string.status_away).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_AWAY, level);
		} else if (context.getString(R.string.status_busy).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_BUSY, level);
		} else if (context.getString(R.string.status_call).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_BUSY, level);
		} else if (context.getString(R.string.status_dnd).equalsIgnoreCase(show)) {
			if (presence.getPriority() == -75) {
				presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_OFFLINE, level);
			} else {
				presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_DND, level);
			}
		} else if (context.getString(R.string.status_meeting).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_BUSY, level);
		} else if (context.getString(R.string.status_pending).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_PENDING, level);
		} else if (context.getString(R.string.status_unavailable).equalsIgnoreCase(show)) {
			if (priority == 108)
				presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_BUSY, level);
			else
				presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_UNAVAILABLE, level);
		} else if (context.getString(R.string.status_business_trip).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_AWAY, level);
		} else if (context.getString(R.string.status_gone_for_day).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_AWAY, level);
		} else if (context.getString(R.string.status_lunch).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_AWAY, level);
		} else if (context.getString(R.string.status_out_of_office).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_AWAY, level);
		} else if (context.getString(R.string.status_temp_out).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_AWAY, level);
		} else if (context.getString(R.string.status_training).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_BUSY, level);
		} else if (context.getString(R.string.status_vacation).equalsIgnoreCase(show)) {
			presenceDrawable = getPresenceStateDrawable(PresenceBean.PresenceState.PRESENCE_AWAY, level);
		}
		// The fallback color goes through Branding.resolveColor, whereas getPresenceStateDrawable
		// tints the same offline icon with ContextCompat.getColor.
		if (presenceDrawable == null) {
			Drawable offlineDrawable = ContextCompat.getDrawable(context, R.drawable.presence_offline);
			if (offlineDrawable != null) {
				offlineDrawable.setLevel(level);
				offlineDrawable.setColorFilter(Branding.resolveColor(context, R.color.presence_offline), android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			presenceDrawable = offlineDrawable;
		}
		return presenceDrawable;
	}

	public void setPresenceIcon(View view, PresenceBean presence, int level) {
        setPresenceIconInternal(view, presence, level, false);
    }

    /**
     * The state icon is looked up in the given view and the background icon in that icon's parent.
     * When internal is true, getStatusDrawable may return null, which leaves the state icon
     * visible but empty.
     */
    public void setPresenceIconInternal(View view, PresenceBean presence, int level, boolean internal) {
		ImageView presenceView = (ImageView) view.findViewById(R.id.pres_icon_state);
		if (presenceView != null) {
			// The background is shown only if the parent, its background view and the drawable all
			// exist.
			ViewGroup parentView = ((ViewGroup) presenceView.getParent());
			if (parentView != null) {
				ImageView bgView = (ImageView) parentView.findViewById(R.id.pres_icon_background);
				if (bgView != null) {
					Drawable bgDrawable = ContextCompat.getDrawable(IrisUtils.getContext(), R.drawable.presence_background);
					if (bgDrawable != null){
						bgView.setImageLevel(level);
						bgView.setImageDrawable(bgDrawable);
						bgView.setVisibility(View.VISIBLE);
					}
				}
			}
			presenceView.setImageLevel(level);
			// The level is set on the view before the drawable, and getPresenceDrawable sets the
			// same level on the drawable itself.
			presenceView.setImageDrawable(internal ? getStatusDrawable(presence, level) : getPresenceDrawable(presence, level));
			presenceView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses the same layout lookup as setPresenceIconInternal but always shows the automatic icon,
	 * whatever the presence holds.
	 */
	public void setAutomaticPresenceIcon(View view, PresenceBean presence, int level) {
        ImageView presenceView = (ImageView) view.findViewById(R.id.pres_icon_state);
		if (presenceView != null) {
			ViewGroup parentView = ((ViewGroup) presenceView.getParent());
			if (parentView != null) {
				ImageView bgView = (ImageView) parentView.findViewById(R.id.pres_icon_background);
				if (bgView != null) {
					Drawable bgDrawable = ContextCompat.getDrawable(IrisUtils.getContext(), R.drawable.presence_background);
					if (bgDrawable != null){
						bgDrawable.setLevel(level);
						bgView.setImageLevel(level);
						bgView.setImageDrawable(bgDrawable);
						bgView.setVisibility(View.VISIBLE);
					}
				}
			}
			Drawable presenceDrawable = ContextCompat.getDrawable(IrisUtils.getContext(), R.drawable.presence_automatic);
			// Tint the automatic icon with the primary background color
			IrisUtils.tintDrawable(presenceDrawable, R.color.PrimaryBackground);
			if (presenceDrawable != null) {
				presenceDrawable.setLevel(level);
			}
			presenceView.setImageLevel(level);
			presenceView.setImageDrawable(presenceDrawable);
			presenceView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null TextView is ignored. With showExpires and a non-empty expiry, the text becomes the
	 * status label followed by ", " and the formatted expiry, for example the lunch label plus its
	 * end time.
	 */
	public void setPresenceText(TextView presenceText, PresenceBean presence,
			boolean showExpires) {
		if (presenceText != null) {
			if (!showExpires || TextUtils.isEmpty(presence.getExpTime())) {
				presenceText.setText(getStatusText(presence));
			} else {
				StringBuilder text = new StringBuilder();
				text.append(getStatusText(presence));
				text.append(", ").append(
						TimeFormatter.formatExpiry(context,
								presence.getExpTime()));
				presenceText.setText(text.toString());
			}
		}
	}

	/**
	 * DND, BUSY, CALL and MEETING share the busy icon, and PENDING and UNAVAILABLE share the
	 * pending icon. OFFLINE and every state not listed get the offline icon.
	 */
	private static Drawable getPresenceStateDrawable(
			PresenceBean.PresenceState state, int level) {
		Context context = IrisUtils.getContext();
		Drawable presenceDrawable = null;
		switch (state) {
		case PRESENCE_ONLINE:
			Drawable onlineDrawable = ContextCompat.getDrawable(context, R.drawable.presence_available);
			if (onlineDrawable != null) {
				onlineDrawable.setLevel(level);
				onlineDrawable.setColorFilter(ContextCompat.getColor(context, R.color.presence_available), android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			presenceDrawable = onlineDrawable;
			break;
		case PRESENCE_AWAY:
			Drawable awayDrawable = ContextCompat.getDrawable(context, R.drawable.presence_away);
			if (awayDrawable != null) {
				awayDrawable.setLevel(level);
				awayDrawable.setColorFilter(ContextCompat.getColor(context, R.color.presence_away), android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			presenceDrawable = awayDrawable;
			break;
		// Grouped cases fall through to one icon, so the caller's state is lost in the drawable.
		case PRESENCE_DND:
		case PRESENCE_BUSY:
		case PRESENCE_CALL:
		case PRESENCE_MEETING:
			Drawable busyDrawable = ContextCompat.getDrawable(context, R.drawable.presence_busy);
			if (busyDrawable != null) {
				busyDrawable.setLevel(level);
				busyDrawable.setColorFilter(ContextCompat.getColor(context, R.color.presence_busy), android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			presenceDrawable = busyDrawable;
			break;
		case PRESENCE_PENDING:
		case PRESENCE_UNAVAILABLE:
			Drawable pendingDrawable = ContextCompat.getDrawable(context, R.drawable.presence_pending);
			if (pendingDrawable != null) {
				pendingDrawable.setLevel(level);
				pendingDrawable.setColorFilter(ContextCompat.getColor(context, R.color.presence_pending), android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			presenceDrawable = pendingDrawable;
			break;
		}
		// Also covers a drawable that failed to load in a matched case, so a missing resource is
		// shown as offline.
		if (presenceDrawable == null) {
			Drawable offlineDrawable = ContextCompat.getDrawable(context, R.drawable.presence_offline);
			if (offlineDrawable != null) {
				offlineDrawable.setLevel(level);
				offlineDrawable.setColorFilter(ContextCompat.getColor(context, R.color.presence_offline), android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			presenceDrawable = offlineDrawable;
		}
		return presenceDrawable;
	}

	/**
	 * The default label sits with PRESENCE_UNAVAILABLE, so any state without its own case gets the
	 * unavailable label.
	 */
	public static String getPresenceLabel(PresenceBean.PresenceState state) {
		Context ctx = IrisUtils.getContext();
		String availableLabel = null;
		switch (state) {
		default:
		case PRESENCE_UNAVAILABLE:
			availableLabel = ctx.getString(R.string.status_unavailable);
			break;
		case PRESENCE_ONLINE:
			availableLabel = ctx.getString(R.string.status_online);
			break;
		case PRESENCE_AWAY:
			availableLabel = ctx.getString(R.string.status_away);
			break;
		case PRESENCE_BUSY:
			availableLabel = ctx.getString(R.string.status_busy);
			break;
		case PRESENCE_CALL:
			availableLabel = ctx.getString(R.string.status_call);
			break;
		case PRESENCE_MEETING:
			availableLabel = ctx.getString(R.string.status_meeting);
			break;
		case PRESENCE_DND:
			availableLabel = ctx.getString(R.string.status_dnd);
			break;
		case PRESENCE_PENDING:
			availableLabel = ctx.getString(R.string.status_pending);
			break;
		case PRESENCE_OFFLINE:
			availableLabel = ctx.getString(R.string.status_offline);
			break;
		case PRESENCE_VACATION:
			availableLabel = ctx.getString(R.string.status_vacation);
			break;
		case PRESENCE_TRAINING:
			availableLabel = ctx.getString(R.string.status_training);
			break;
		case PRESENCE_TEMP_OUT:
			availableLabel = ctx.getString(R.string.status_temp_out);
			break;
		case PRESENCE_OUT_OF_OFFICE:
			availableLabel = ctx.getString(R.string.status_out_of_office);
			break;
		case PRESENCE_LUNCH:
			availableLabel = ctx.getString(R.string.status_lunch);
			break;
		case PRESENCE_GONE_FOR_DAY:
			availableLabel = ctx.getString(R.string.status_gone_for_day);
			break;
		case PRESENCE_BUSINESS_TRIP:
			availableLabel = ctx.getString(R.string.status_business_trip);
			break;
		}
		return availableLabel;
	}


	/**
	 * Returns null when the presence has no location. The formatted time in the stored timezone is
	 * appended only when the location text is non-empty and a timezone is set.
	 */
	public String getLocationText(PresenceBean presence) {
		String locationText = null;
		PresenceBean.Location2 location2 = presence.getLocation();
    	if(location2 != null) {
    		locationText = location2.toString();
			String timezone = location2.getTimezone();
			// An empty result from formatTimeInZone leaves the text without the time suffix.
			if (!TextUtils.isEmpty(locationText) && timezone !=null) {
				String offset = TimeFormatter.formatTimeInZone(timezone, context);
				if (!TextUtils.isEmpty(offset))
					locationText = locationText + " " + offset;
			}
    	}
    	return locationText;
    }

	/**
	 * The new presence replaces the local one only when the server returns a body that is not an
	 * error response; presenceCache is not touched. The callback must be non-null and gets every
	 * response, errors included.
	 */
	public void setNewPresence(int type, final PresenceBean presence, final Callback callback) {
		AppLogger.logVerbose("PresenceManager", "Setting New Presence");
		PresenceManager.getInstance().sendPresence(
				type, presence,
				new Callback<UMSResponse>() {
					@Override
					public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
						UMSResponse umsResponse = response.body();
						if (umsResponse != null && !umsResponse.isErrorResponse()) {
							// The assignment happens on the response thread before the caller is
							// notified, so the callback already sees the new presence.
							PresenceManager.this.presence = presence;
						} else {
							AppLogger.logDebug("PresenceManager", "Error in set presence : " + response.code() + "::" + response.message());
						}
						// Called for failed bodies too, so the caller has to check the response
						// itself.
						callback.onResponse(call, response);
					}

					@Override
					public void onFailure(Call<UMSResponse> call, Throwable throwable) {
						callback.onFailure(call, throwable);
					}
				});
	}

	/**
	 * On success the caller's callback is not called with the delete response; it is passed to
	 * getUserPresence and gets the refreshed presence. On an error body it gets the delete
	 * response, so the raw Callback must handle both response types.
	 */
	public void deletePresenceAndRefresh(int type, final Callback callback) {
		PresenceManager.getInstance().deletePresence(type, new Callback<UMSResponse>() {

					@Override
					public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
						UMSResponse umsResponse = response.body();
						if (umsResponse != null && !umsResponse.isErrorResponse()) {
							// A failure of the refresh request reaches the callback through
							// getUserPresence, not through this onFailure.
							HttpManager.getInstance().getUserPresence(callback);
                            AppLogger.logDebug("PresenceManager", "Delete Presence Successful");
						} else {
							AppLogger.logDebug("PresenceManager", "Error in Delete presence : " + response.code() + "::" + response.message());
							callback.onResponse(call, response);
						}
					}

					@Override
					public void onFailure(Call<UMSResponse> call, Throwable throwable) {
						callback.onFailure(call, throwable);
					}

				});
	}

	/**
	 * Reads the stored ordinal once and caches it, defaulting to NO_LOCATION, ordinal 0. A stored
	 * 2 becomes MANUAL_LOCATION, and any stored value outside 0 to 2 makes the array index throw.
	 */
	public LocationStatus getLocationStatus() {
		if (locationStatus == null) {
			locationStatus = LocationStatus.values()[PreferenceUtil.getUserInt("locationEnabled", LocationStatus.NO_LOCATION.ordinal())];
		}
		return locationStatus;
	}

	/**
	 * Persists at once, so the mode survives restarts; locationStatus must be non-null because its
	 * ordinal is read.
	 */
	public void setLocationStatus(LocationStatus locationStatus) {
		this.locationStatus = locationStatus;
		PreferenceUtil.putUserInt("locationEnabled", this.locationStatus.ordinal());
	}

	/**
	 * Requests the current location through location manager.
	 * The subscriber is notified when a location update is received or a timeout occurs.
	 */
	@SuppressLint("MissingPermission")
	@SuppressWarnings("ResourceType")
	private void requestDeviceLocation(Subscriber subscriber) {
		// Only logged here; the provider checks below decide whether a request is made, and the
		// subscriber gets an error when no provider is enabled.
		if (!isLocationServiceEnabled()) {
			AppLogger.logDebug("PresenceManager", "Location service not enabled");
		}
		// Each flag stays false if its check throws, so a failing provider check counts as
		// disabled.
		boolean isGPSEnable = false;
		boolean isNetworkEnable = false;
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			isGPSEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			AppLogger.logException("PresenceManager", "Error while checking GPS provider enabled", ex);
		}
		try {
            isNetworkEnable = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			AppLogger.logException("PresenceManager", "Error while checking Network provider enabled", ex);
		}
        // A request is made only if at least one provider is enabled; otherwise the subscriber
        // gets onError at once.
        if (isGPSEnable || isNetworkEnable) {
            // The timer and the listener race. A fix cancels the timer and unregisters the
            // listener; 60 seconds without a fix unregisters the listener and calls onError.
            final Timer gpsTimer = new Timer();
            final LocationListener locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    AppLogger.logDebug("PresenceManager", "Location request on result");
                    // Geocoding then completes the subscriber, so on success this path never calls
                    // onError.
                    new GeocodeTask(subscriber).execute(location);
                    gpsTimer.cancel();
					gpsTimer.purge();
					lm.removeUpdates(this);
				}

				public void onStatusChanged(String s, int i, Bundle bundle) {
				}

				public void onProviderEnabled(String s) {
				}

                public void onProviderDisabled(String s) {
                }
            };

            // 60 * 1000 milliseconds is 60 seconds. The task runs on the Timer's own thread, so
            // onError comes from that background thread.
            gpsTimer.schedule(new TimerTask() {
                @Override
				public void run() {
					AppLogger.logDebug("PresenceManager", "Location request timeout");
					lm.removeUpdates(locationListener);
					if (subscriber != null) {
						subscriber.onError(new Exception("request time out"));
					}
				}
			}, 60 * 1000);
        	AppLogger.logDebug("PresenceManager", "Location request");
        	// The network provider is preferred when both are on; GPS is used only if it is the
        	// only enabled one. A minimum time and distance of 0 ask for the first available
        	// update, after which the listener unregisters itself.
        	lm.requestLocationUpdates(
					isNetworkEnable ? LocationManager.NETWORK_PROVIDER
							: LocationManager.GPS_PROVIDER, 0, 0,
					locationListener);
        } else if (subscriber != null) {
            subscriber.onError(new Exception("location provider not enabled"));
        }
    }

	/**
	 * Both fine and coarse location must be granted; having only one counts as no permission.
	 */
	private boolean hasLocationPermission() {
		return ActivityCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

    /**
     * Cold Observable: nothing runs until subscription, and each subscriber starts its own fetch.
     * Without both permissions it returns without calling the subscriber at all, so
     * fetchLocation's updateLocation is not run.
     */
    @SuppressLint("MissingPermission")
	public Observable fetchLatestLocation() {
		return Observable.create(subscriber -> {
            AppLogger.logDebug("PresenceManager", "fetch latest location");
            if (!hasLocationPermission()) {
                AppLogger.logDebug("PresenceManager", "Location permission not granted");
                return;
            }
            // The fused client returns the last cached fix, which can be null on a fresh device or
            // after location was turned off.
            FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
            mFusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    handleLocation(location);
                }
                public void handleLocation(Location location){
					// Without a last known location, request a fresh one
					if (location != null) {
					    AppLogger.logDebug("PresenceManager", "latest location fetched");
					    new GeocodeTask(subscriber).execute(location);
					} else {
					    // With no cached fix, fall back to an active request that completes or
					    // errors the subscriber itself, including when no location provider is
					    // enabled.
					    PresenceManager.this.requestDeviceLocation(subscriber);
					}
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
					AppLogger.logDebug("PresenceManager", "Error while getting latest location");
					if (subscriber != null) {
						subscriber.onError(e);
					}
                }
            });

        });
    }

	/**
	 * Builds a new Location2 on each call from locationText and the device's default timezone,
	 * with no id. It returns null before any successful geocode.
	 */
	public Location2 getSuggestedLocation() {
		Location2 location = null;
		if (this.locationText != null) {
			location = new Location2();
			location.setLabel(this.locationText);
			TimeZone timezone = TimeZone.getDefault();
			location.setTimezoneId(timezone.getID());
			// The offset is in milliseconds at the current moment, including daylight saving; for
			// a zone at UTC+1 during summer time it is 7200000.
			int offset = timezone.getOffset(System.currentTimeMillis());
			location.setOffset(offset);
		}
		return location;
	}

	/**
	 * Checks only the network provider, and only when coarse permission is granted; otherwise, or
	 * if the check throws, it returns false.
	 */
	public boolean isLocationServiceEnabled() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			AppLogger.logException("PresenceManager", ex.getLocalizedMessage(), ex);
		}
		return false;
	}

	/**
	 * A null from the database becomes an empty list. The returned list is the manager's own
	 * mutable list, so changes made by callers affect later lookups.
	 */
	public List<Location2> getLocations() {
		if (this.locations == null) {
			this.locations = ((IrisApp) context.getApplicationContext()).getDatabaseManager().getLocations();
			if(this.locations == null){
				this.locations = new ArrayList<>();
			}
		}
		return this.locations;
	}

    /**
     * Asks the singleton rather than this object; after clearInstance the two can differ.
     */
    public boolean isLocationStatus(LocationStatus status) {
	    return getInstance().getLocationStatus() == status;
    }

	/**
	 * A no-op when the assistant is disabled. Otherwise it requests once, and again only when
	 * force is true.
	 */
	public void refreshPresenceSettings(boolean force) {
		if (IrisUtils.isPersonalAssistantEnabled() && (!assistantRequested || force)) {
			new PresenceRequestTask(100, null,null).execute();
		}
	}

	private void setAssistantEnabled(boolean enabled) {
		this.assistantEnabled = enabled;
	}

	public boolean isAssistantEnabled() {
		return assistantEnabled;
	}

    /**
     * Always false with the assistant disabled. With it enabled, any priority outside the standard
     * list, for example 103, counts as custom.
     */
    public boolean isCustomPresence(PresenceBean presence) {
	    if (IrisUtils.isPersonalAssistantEnabled()) {
            // Priorities of the standard presence states are not custom
            switch (presence.getPriority()) {
                case -100:
                case -75:
				case -30:
                case -10:
                case 0:
                case 58:
                case 60:
                case 78:
                case 80:
                case 98:
                case 100:
                    break;
                default:
                    return true;
            }
        }
        return false;
	}

	/**
	 * Results arrive on the main thread through onNext or onError, so the subscriber should be
	 * non-null.
	 */
	public void requestPersonalAssistant(Subscriber subscriber) {
		new PresenceRequestTask(101, null, subscriber).execute();
	}

	/**
	 * 101, 102 and 107 give the current date formatted; 103, 104 and 106 pass 60 minutes and the
	 * current date to addMinutes; 105, 108 and 109 give a fixed option string; every other
	 * priority gives null.
	 */
	public String getPresenceDuration(int priority) {
		String durationText = null;
		switch (priority) {
			case 101:
			case 102:
			case 107:
				durationText = TimeFormatter.formatDate(TimeFormatter.now());
				break;
			case 103:
			case 104:
			case 106:
				durationText = TimeFormatter.formatDate(TimeFormatter.addMinutes(60, new Date()));
				break;
			case 105:
			case 108:
			case 109:
				durationText = context.getString(R.string.presence_nordic_duration_option_1);
				break;
		}
		return durationText;
	}

	/**
	 * The view is hidden for an empty status or one of the plain labels, so only more specific
	 * statuses such as lunch or on a call are shown.
	 */
	public void setPresenceVisibility(TextView presenceTextView, PresenceBean presence) {
    	String statusText = PresenceManager.getStatusText(presence);
		if ((TextUtils.isEmpty(statusText) || isDefaultStatus(statusText))) {
			presenceTextView.setVisibility(View.GONE);
		} else {
			presenceTextView.setVisibility(View.VISIBLE);
		}
    }

    /**
     * Compared case-insensitively with the same display labels that getStatusText returns.
     */
    private boolean isDefaultStatus(String statusText) {
	    Context context = IrisUtils.getContext();
        return statusText.equalsIgnoreCase(context.getString(R.string.status_online)) ||
                statusText.equalsIgnoreCase(context.getString(R.string.status_offline)) ||
                statusText.equalsIgnoreCase(context.getString(R.string.status_away)) ||
                statusText.equalsIgnoreCase(context.getString(R.string.status_busy)) ||
                statusText.equalsIgnoreCase(context.getString(R.string.status_pending));
    }

	public Address getAddress() {
		return address;
	}

	/**
	 * Label match ignores case. The timezones must both be null, or the given offset string must
	 * equal getOffsetString of the stored zone; the first match wins. text must be non-null.
	 */
	public Location2 findLocation(String text, String timeZone) {
		Location2 location = null;
		List<Location2> locations = getLocations();
		for (Location2 loc : locations) {
			// A location saved with a timezone never matches a server value with none, and the
			// reverse also holds.
			if (text.equalsIgnoreCase(loc.getLabel()) && ((timeZone == null && loc.getTimeZone() == null)||((timeZone != null && loc.getTimeZone() != null && timeZone.equals(PresenceBean.getOffsetString(loc.getTimeZone())))))) {
				location = loc;
				break;
			}
		}
		return location;
	}

	/**
	 * Applies the same label and timezone rule as findLocation to the single suggested location.
	 */
	public Location2 findSuggestedLocation(String text, String timeZone) {
		Location2 notListedLocation = PresenceManager.getInstance().getSuggestedLocation();
		if (notListedLocation != null && text.equalsIgnoreCase(notListedLocation.getLabel()) &&
				((timeZone == null && notListedLocation.getTimeZone() == null)|| ((timeZone != null && notListedLocation.getTimeZone() != null && timeZone.equals(PresenceBean.getOffsetString(notListedLocation.getTimeZone())))))) {
			return notListedLocation;
		} else {
			return null;
		}
	}

	/**
	 * Does nothing when there is no current presence. An empty server location clears the
	 * selection and sets NO_LOCATION, and a location found locally leaves the state as it is.
	 */
	private void syncServerLocation() {
		LocationStatus locationStatus = getLocationStatus();
		if (locationStatus == LocationStatus.AUTOMATIC_LOCATION) {
			return;
		}
		String serverLocation = null;
		String serverTimezone = null;
		if (this.presence != null) {
			if (this.presence.getLocation() != null) {
				serverLocation = this.presence.getLocation().getLocText();
				serverTimezone = this.presence.getLocation().getTimezone();
			}
			// A presence with no location and one with empty location text are treated the same
			// way.
			if (TextUtils.isEmpty(serverLocation)) {
				AppLogger.logDebug("PresenceManager", "No Location is set from server");
				PreferenceUtil.removeUserPreference("locationSelected");
				PresenceManager.getInstance().setLocationStatus(LocationStatus.NO_LOCATION);
			} else {
				Location2 location = findLocation(serverLocation, serverTimezone);
				if (location == null) {
					location = findSuggestedLocation(serverLocation, serverTimezone);
				}
				// When the server's location matches nothing known, the stored selection is
				// cleared but the mode stays manual, because the server still has a location.
				if (location == null) {
					AppLogger.logDebug("PresenceManager", "Server location not found");
					PreferenceUtil.removeUserPreference("locationSelected");
					PresenceManager.getInstance().setLocationStatus(LocationStatus.MANUAL_LOCATION);
				}
			}
		}
	}

}
