/*
 * Fetches the whole contact directory page by page and caches it locally when the total reported
 * size stays within a configured limit. syncIfStale starts a sync when no sync time has been
 * recorded or the last one is older than cacheInterval seconds. fetchContacts issues the first
 * wildcard search on a new thread, with this object as the callback. Each page arrives in
 * onContactsLoadedWithPayload, which updates the per-type counters, collects contacts into
 * pendingContacts up to cacheLimit and requests the next page. onContactsLoaded and onError save
 * what has been collected on a worker thread and record the sync time and a synced flag in the
 * user preferences.
 */
package org.belrito.iris.util;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.contact.ContactCallback;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.XsiSessionManager;

public class SavedContactSync implements ContactCallback {
    private HomeScreenActivity activity;

    /**
     * Start index of the next page for the current directory type, computed as fetched count plus
     * one, and set to -1 once that type has no more records.
     */
    private int pendingOffset = 0;
    /**
     * Number of contacts added to pendingContacts; it never passes cacheLimit.
     */
    private int cachedCount = 0;

    /**
     * Sum of the reported totals of the directory types seen so far, compared with cacheLimit on
     * every page.
     */
    private int totalAvailable = 0;
    private int enterpriseTotal = 0;
    private int groupCommonTotal = 0;
    private int personalTotal = 0;
    private int enterpriseCommonTotal = 0;

    private int enterpriseFetched = 0;
    private int groupCommonFetched = 0;
    private int enterpriseCommonFetched = 0;

    /**
     * Maximum number of contacts that will be cached. It stays 0 when there is no config and ML
     * mode is off.
     */
    public int cacheLimit;
    /**
     * Staleness interval in seconds; syncIfStale multiplies it by 1000 to compare it with
     * milliseconds.
     */
    public long cacheInterval;

    /**
     * Collects page results until a completion or error callback saves them.
     */
    private ArrayList<Contact> pendingContacts = new ArrayList<Contact>();

    public SavedContactSync(HomeScreenActivity activity) {
        this.activity = activity;
        ConfigDetailsBean configDetailsBean = IrisUtils.getConfigDetails();
        if(configDetailsBean != null){
            cacheLimit = configDetailsBean.getSavedContactCachedLimit();
            cacheInterval = configDetailsBean.getSavedContactCacheInterval();
        }
        // In ML mode the resource values replace any values read from the config.
        if (IrisUtils.isMlMode()) {
            cacheLimit = activity.getResources().getInteger(R.integer.savedContactCachelimit);
            cacheInterval = activity.getResources().getInteger(R.integer.savedContactCacheInterval);
        }
    }

    public void syncIfStale() {
        long lastSyncTime = PreferenceUtil.getEnterpriseContactSyncTime();
        // Example: with cacheInterval 3600, a sync starts once more than 3,600,000 ms have passed
        // since the stored time, or whenever no time has been stored.
        if ((System.currentTimeMillis() - lastSyncTime > (cacheInterval * 1000)) ||
             lastSyncTime == 0) {
	        final int startIndex = 0;
	        fetchContacts(startIndex);
	        // Clears the stored contacts right after the fetch thread is started.
	        ContactsManager.getInstance().clearSavedContacts();
	    }
    }

    public void fetchContacts(int startIndex){
        // Without login credentials nothing is fetched and pendingContacts is left as it is.
        if(XsiSessionManager.getInstance().getLoginCredentials() != null) {
                pendingContacts.clear();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Passing null for the directory types searches all types; later pages are
                        // narrowed by onContactsLoadedWithPayload.
                        ContactsManager.getInstance().searchDirectory("*", null,
                                SavedContactSync.this, startIndex, false);
                    }
                }).start();
        }
    }

    // Called when all contacts are loaded
    @Override
    public void onContactsLoaded(ArrayList<Contact> searchResult, String searchId) {
        AppLogger.logDebug("SyncDirectorySavedContacts", "onSearchCompleted " + searchId);
        // Results that arrive while the activity is finishing or signing out are ignored, so
        // nothing is saved or recorded.
        if (activity != null && !activity.isFinishing() && !activity.isSigningOut()) {
            // We have all the contacts now!
            if (pendingContacts != null && pendingContacts.size() > 0) {
                // Cache the collected contacts
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The save runs on its own thread, so the time and flag below are written
                        // before it finishes.
                        ContactsManager.getInstance().saveDirectoryContacts(pendingContacts);
                    }
                }).start();

                PreferenceUtil.putUserLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());
                PreferenceUtil.putUserBoolean("savedEnterpriseContactSynced", true);
            }
        }
    }

    // Called after each get contact succeeds
    @Override
    public void onContactsLoadedWithPayload(ArrayList<Contact> searchResult, String searchId, DirectoryType dirType, int totalAvailableRecords) {
        AppLogger.logDebug("SyncDirectorySavedContacts", "onSearchUpdated " + searchId);
        AppLogger.logDebug("SyncDirectorySavedContacts", "total available records in current type : " + totalAvailableRecords);
        if (activity != null && !activity.isFinishing() && !activity.isSigningOut()) {
            // Each case records its type's total and moves pendingOffset to the next start index.
            // Example for ENTERPRISE with a total of 120 and pages of 50: the offsets become 51,
            // then 101, and after the third page 121, which exceeds 120 and gives -1.
            int responseSize = searchResult.size();

            if(dirType != null) {
                AppLogger.logDebug("SyncDirectorySavedContacts", "onSearchUpdated Type " + dirType.toString());

                switch (dirType) {
                    case ENTERPRISE:
                        enterpriseTotal = totalAvailableRecords;
                        enterpriseFetched += responseSize;
                        pendingOffset = enterpriseFetched + 1;
                        if (pendingOffset > enterpriseTotal) {
                            pendingOffset = -1;
                        }
                        break;
                    case PERSONAL:
                        // Personal contacts are treated as a single page: the offset goes straight
                        // to -1.
                        personalTotal = totalAvailableRecords;
                        pendingOffset = -1;
                        break;
                    case GROUP_COMMON:
                        groupCommonTotal = totalAvailableRecords;
                        groupCommonFetched += responseSize;
                        pendingOffset = groupCommonFetched + 1;
                        if (pendingOffset > groupCommonTotal) {
                            pendingOffset = -1;
                        }
                        break;
                    case ENTERPRISE_COMMON:
                        enterpriseCommonTotal = totalAvailableRecords;
                        enterpriseCommonFetched += responseSize;
                        pendingOffset = enterpriseCommonFetched + 1;
                        if (pendingOffset > enterpriseCommonTotal) {
                            pendingOffset = -1;
                        }
                        break;
                    default:
                        break;
                }
            }else{
                AppLogger.logDebug("SyncDirectorySavedContacts", "type is null (ucaas) " + searchId);
                // A page with no type is counted as enterprise.
                enterpriseTotal = totalAvailableRecords;
                enterpriseFetched += responseSize;
                pendingOffset = enterpriseFetched + 1;
                if (pendingOffset > enterpriseTotal) {
                    pendingOffset = -1;
                }
            }

            totalAvailable = enterpriseTotal + personalTotal + groupCommonTotal + enterpriseCommonTotal;

            // totalAvailable : 1500 cacheLimit: 1250 ==> Don't save anything in cache
            // totalAvailable : 500 cacheLimit: 1250 ==> Save everything in cache
            if(totalAvailable > cacheLimit){
                // Past the limit nothing is cached. The sync time is still recorded with the flag
                // false, and no further pages are requested.
                AppLogger.logDebug("SyncDirectorySavedContacts", "Available records is more than the limit");
                PreferenceUtil.putUserLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());
                PreferenceUtil.putUserBoolean("savedEnterpriseContactSynced", false);
                ContactsManager.getInstance().clearSavedContacts();
                pendingContacts.clear();
            }else {
                AppLogger.logDebug("SyncDirectorySavedContacts", "Search result size :  " + responseSize);
                // When the page fits, all of it is kept; otherwise only the room that is left.
                // Example: limit 1250, 1200 cached, a page of 100 gives leftSize 50.
                if (cachedCount + responseSize <= cacheLimit) {
                    pendingContacts.addAll(searchResult);
                    cachedCount += searchResult.size();
                } else {
                    int leftSize = cacheLimit - cachedCount;
                    pendingContacts.addAll(searchResult.subList(0, leftSize));
                    cachedCount += leftSize;
                }

                if (pendingOffset != -1) {
                    // Further pages are requested only while the cache has room.
                    if(cachedCount < cacheLimit){
                        // We have more contacts in the directory, make the next get for the current search string
                        AppLogger.logDebug("SyncDirectorySavedContacts", "Making request to get next records :  " + pendingOffset);
                        // UCaaS searches carry no type filter; other modes repeat the search for
                        // the current page's type only.
                        if (IrisUtils.isUcaasMode()) {
                            ContactsManager.getInstance().searchDirectory("*", null,
                                    this, pendingOffset, false);
                        } else {
                            List<DirectoryType> directoryTypes = new ArrayList<DirectoryType>();
                            directoryTypes.add(dirType);
                            ContactsManager.getInstance().searchDirectory("*", directoryTypes,
                                    this, pendingOffset, false);
                        }
                    }
                } else {
                    // Directory sync is completed
                    pendingOffset = 0;
                }
            }
        }
    }

    @Override
    public void onError(XsiException error) {
        AppLogger.logDebug("SyncDirectorySavedContacts", "onSearchFailed");
        // The time is recorded on every error, so syncIfStale waits a full interval before it
        // tries again.
        PreferenceUtil.putUserLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());
        if(totalAvailable > cacheLimit){
            PreferenceUtil.putUserBoolean("savedEnterpriseContactSynced", false);
        }else {
            // Saves whatever pages arrived before the error, provided the total stayed within the
            // limit.
            if (pendingContacts != null && pendingContacts.size() > 0) {
                // Cache the contacts if limit is below the threshold
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ContactsManager.getInstance().saveDirectoryContacts(pendingContacts);
                    }
                }).start();
                PreferenceUtil.putUserBoolean("savedEnterpriseContactSynced", true);
            }
        }
    }
}
