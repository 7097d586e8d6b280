/*
 * Loads call log entries off the main thread. For each caller number not yet cached, it works out
 * a display name, image id and initials and caches them in CallHistoryManager for later display.
 * The last result is kept in callLogs: deliverResult stores it and hands it on only while the
 * loader is started, onStartLoading reuses it or forces a load, and onReset drops it.
 */
package org.belrito.iris.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.xsilibrary.core.CallLogEntry;

import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.core.CallHistoryManager;
import org.belrito.iris.core.ContactCache;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.IrisUtils;

/**
 * Loads call logs asynchronously and caches the display information of
 * their callers.
 */

public class CallLogLoader extends AsyncTaskLoader<List<CallLogEntry>> {

	private CallHistoryManager callHistoryManager;
	private List<CallLogEntry> callLogs;

	public CallLogLoader(Context context) {
		super(context);
		callHistoryManager = CallHistoryManager.getInstance();
	}

	@Override
	public void onCanceled(List<CallLogEntry> data) {
		// Cancelled results go straight to the framework's onCanceled through deliverCallLogs.
		deliverCallLogs(data);
	}

	@Override
	public void deliverResult(List<CallLogEntry> data) {
		// Routed through setCallLogs so the list is kept for reuse by onStartLoading.
		setCallLogs(data);
	}

	@Override
	public List<CallLogEntry> loadInBackground() {
		return loadCallLogs();
	}

	/**
	 * Loads the call logs in the background.
	 */
	public List<CallLogEntry> loadCallLogs() {
		// Stays null when there is no history manager or it returns no logs.
		List<CallLogEntry> callLogs = null;
		if (callHistoryManager != null) {
			// Load call logs
			callLogs = callHistoryManager.loadCallLogs();
			if(callLogs != null) {
				// Resolve display information of numbers not cached yet.
				String contactKey = null, savedName = null, savedImageUri = null;
				for (CallLogEntry call : callLogs) {
					String displayNumber = call.getCallerDisplayNumber();
					if (!TextUtils.isEmpty(displayNumber)) {

						// Reset displayName and imageUri
						savedName = null;
						// Cleared on each pass so one caller's values never carry over to the next
						// entry.
						savedImageUri = null;
						contactKey = null;

						// Numbers that are already cached are skipped entirely.
						if (!CallHistoryManager.getInstance().isCached(
								displayNumber)) {
							Contact contact = ContactsManager.getInstance()
									.getContactByNumber(displayNumber);
							// A stored contact takes precedence: its display name, resolved image
							// id and initials are used.
							if (contact != null) {
								savedName = IrisUtils
										.getDisplayNameForDbContact(contact);
								savedImageUri = contact
										.getResolvedImpId();
								contactKey = IrisUtils
										.getInitialsFromDbContact(contact);
								// Start fetching vCard of contact if not stored yet
								if (!TextUtils.isEmpty(savedImageUri)) {
									// The image id is also the key of the stored vCard. When no
									// vCard is stored, a background fetch is scheduled and this
									// load does not wait for it.
									DatabaseManager manager = ((IrisApp) IrisUtils
											.getContext()
											.getApplicationContext())
											.getDatabaseManager();
									if (manager != null) {
										VCardBean vCardBean = manager
												.getVCard(savedImageUri);
										if (vCardBean == null) {
											HttpManager.getInstance()
													.scheduleContactFetch(
															savedImageUri);
										}
									}
								}
							} else {
								ContactCache.CacheEntry entry = ContactCache
										.getInstance().resolveContact(
												displayNumber);

								// Set contactName and imageUri only if
								// length of displayNumber is greater than 4
								if (displayNumber.length() > 4) {
									// Example: for "1234" the cache result is ignored and only the
									// entry's caller name can be used, while "12345" takes the
									// cached name and photo when the entry has a contact id.
									if (entry != null
											&& entry.getContactId() != null) {
										savedName = entry.getName();
										savedImageUri = entry.getPhotoUri();
									}
								}
								// If no name is resolved from the
								// cache, then the displayName field
								// from CallLogEntry is checked
								if (TextUtils.isEmpty(savedName)) {
									savedName = call.getCallerDisplayName();
								}

								if (!TextUtils.isEmpty(savedName)) {
									// Initials are built from the name alone.
									contactKey = IrisUtils
											.getInitialsFromNames(savedName,
													null);
								}
							}

							// Cache display information for quick retrieval
							// later
							if (!TextUtils.isEmpty(savedName)) {
								// Numbers with no name at all are not cached, so they are looked
								// up again on the next load.
								CallHistoryManager.getInstance().cacheDisplayInfo(
										displayNumber, savedName,
										savedImageUri, contactKey);
							}
						}
					}
				}
			}
		}
		return callLogs;
	}

	@Override
	protected void onStartLoading() {
		// A kept result is delivered again at once; a background load starts only when nothing is
		// kept.
		if (callLogs != null) {
			setCallLogs(callLogs);
		}
		if (callLogs == null) {
			forceLoad();
		}
	}

	public void setCallLogs(List<CallLogEntry> callLogs) {
		this.callLogs = callLogs;
		if (isStarted()) {
			// Calls the base deliverResult, because the overridden one would loop back into this
			// method.
			super.deliverResult(this.callLogs);
		}
	}

	public void deliverCallLogs(List<CallLogEntry> callLogs) {
		super.onCanceled(callLogs);
	}

	/**
	 * Clean up loaded call logs
	 */
	@Override
	protected void onReset() {
		// Dropping the kept list makes the next start trigger a fresh load.
		super.onReset();
		onStopLoading();
		if (this.callLogs != null) {
			this.callLogs = null;
		}
	}
}
