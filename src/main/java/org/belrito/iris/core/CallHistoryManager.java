/*
 * Fetches call logs through a call-settings feature, saves the loaded list as JSON in a file named
 * "call_logs" under a directory read from user preferences, reads it back, and keeps an in-memory
 * map of display info per caller number. requestCallLogs asks CallSettingsManager to load the
 * feature. Once the feature's data has loaded, saveCallLogs serialises it on a background thread
 * and then dispatches a change on an observer URI, whether or not anything was written.
 * loadCallLogs clears the display cache each time it returns a non-empty parsed list, so cached
 * names and images last for one loaded batch only. One lazily created instance is shared; reset
 * drops it, so the next getInstance builds a fresh, empty manager.
 */
package org.belrito.iris.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.CallLogList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.belrito.iris.core.CallSettingsManager.FeatureData;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.IrisUtils;

public class CallHistoryManager {

    /**
     * Created on the first getInstance call and set back to null by reset.
     */
    private static CallHistoryManager instance;

    private Context context;

    /**
     * Filled only by cacheDisplayInfo and emptied when loadCallLogs parses a non-empty list;
     * getDisplayInfo reads it using the entry's caller display number as the key.
     */
    private HashMap<String, CachedDisplayInfo> contactInfoCache = new HashMap<String, CallHistoryManager.CachedDisplayInfo>();

    private CallHistoryManager(Context mContext) {
        this.context = mContext;
    }

    public static CallHistoryManager getInstance() {
        if (instance == null) {
            instance = new CallHistoryManager(IrisUtils.getContext());
        }
        return instance;
    }

    /**
     * Only the shared reference is dropped. Code still holding this object keeps its cache, but
     * its context becomes null.
     */
    public void reset() {
        context = null;
        instance = null;
    }

    /**
     * Prefers feature 218 over feature 217 and returns the first one that exists and reports
     * itself supported. Null means neither can be used, and every caller treats that as "no call
     * log".
     */
    private FeatureData<?> getCallLogFeature() {
        FeatureData<?> enhancedCallLogFeature = CallSettingsManager.getInstance().getFeature(218);
        if (enhancedCallLogFeature != null && enhancedCallLogFeature.isSupported()) {
            return enhancedCallLogFeature;
        }
        FeatureData<?> basicCallLogFeature = CallSettingsManager.getInstance().getFeature(217);
        if (basicCallLogFeature != null && basicCallLogFeature.isSupported()) {
            return basicCallLogFeature;
        }
        return null;
    }

    public void requestCallLogs() {
        FeatureData<?> callLogFeatureData = getCallLogFeature();

        if (callLogFeatureData != null) {
            AppLogger.logVerbose("CallHistoryManager", "Requesting for Call log data");
            callLogFeatureData.reset();
            CallSettingsManager.getInstance().requestFeature(callLogFeatureData);
        } else {
            AppLogger.logVerbose("CallHistoryManager", "CallLog feature data is null");
            // With no usable feature no request is started, so the progress indicator is hidden
            // here instead.
            IrisUtils.hideProgress();
        }
    }

    /**
     * The directory comes from the "VCARD_LOC" user preference. If that is unset, File(String,
     * String) gets a null parent and resolves "call_logs" as a relative path.
     */
    private File getCallLogFile() {
        String filePath = PreferenceUtil.getUserString("VCARD_LOC", null);
        File file = new File(filePath, "call_logs");
        return file;
    }

    public void deleteCallLogFile() {
        File file = getCallLogFile();
        if (file.exists()) {
            AppLogger.logDebug("CallHistoryManager", "delete call log file");
            file.delete();
        }
    }

    /**
     * Each call starts its own thread, so file I/O stays off the caller's thread. Two saves
     * started close together are not ordered relative to each other.
     */
    public void saveCallLogs() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                FileWriter fw = null;
                try {
                    CallLogList data = null;
                    FeatureData<?> callLogFeatureData = getCallLogFeature();
                    // Only data that has finished loading is written. Otherwise data stays null,
                    // and no write happens.
                    if ((callLogFeatureData != null) && callLogFeatureData.isLoaded()) {
                        data = (CallLogList) callLogFeatureData.getData();
                    }
                    ArrayList<CallLogEntry> callLogData = null;

                    if (data != null && data.getAllCallLogs() != null) {
                        callLogData = data.getAllCallLogs();
                    }
                    String json = null;
                    // There are three outcomes. A non-empty list becomes a JSON array. An empty
                    // list becomes "", which empties the file so loadCallLogs later returns an
                    // empty list. A missing list leaves json null, so the existing file is left
                    // untouched.
                    if ((callLogData != null) && (callLogData.size() > 0)) {
                        AppLogger.logDebug("CallHistoryManager", "converting callLogInfo to json");
                        Gson gson = new Gson();
                        json = gson.toJson(callLogData);
                    } else if (callLogData != null) {
                        json = "";
                    }
                    if (json != null) {
                        AppLogger.logDebug("CallHistoryManager", "write to file");
                        File file = getCallLogFile();
                        fw = new FileWriter(file);
                        fw.write(json);
                        fw.flush();
                    }
                } catch (IOException e) {
                    AppLogger.logException("CallHistoryManager", "Error in converting call-log data to json", e);
                } finally {
                    if (fw != null) {
                        try {
                            fw.close();
                        } catch (IOException e) {
                            AppLogger.logException("CallHistoryManager", "Error in close FileWriter", e);
                        }
                    }
                }
                // This runs after the try/finally, so observers are notified even when nothing was
                // written or the write failed.
                CallSettingsManager.getInstance().dispatchChange(false, Uri.parse("observer:calllogs_update/write"));
            }
        }).start();
    }

    /**
     * Returns null when the file does not exist or reading or parsing throws. Returns a new empty
     * list when the file is empty or holds an empty array, and the parsed list otherwise. Example:
     * a file containing "[]" parses to a list of size 0, which is replaced by a fresh empty list,
     * and the cache is kept.
     */
    public ArrayList<CallLogEntry> loadCallLogs() {
        try {
            ArrayList<CallLogEntry> callLogData;
            File file = getCallLogFile();
            if (file.exists()) {
                AppLogger.logDebug("CallHistoryManager", "read from file");
                FileInputStream inputStream = new FileInputStream(file);
                byte[] data = IrisUtils.readAllBytes(inputStream);
                // Decoded with the platform default charset, the same default FileWriter uses when
                // saveCallLogs writes the file.
                String callLogdata = new String(data);
                inputStream.close();
                if (!TextUtils.isEmpty(callLogdata)) {
                    AppLogger.logDebug("CallHistoryManager", "converting json to callLogInfo");
                    Gson gson = new Gson();
                    callLogData = gson.fromJson(callLogdata, new TypeToken<ArrayList<CallLogEntry>>() {
                    }.getType());
                    if ((callLogData != null) && (callLogData.size() > 0)) {
                        // A freshly loaded non-empty list discards the display info cached for the
                        // previous list.
                        contactInfoCache.clear();
                    } else {
                        callLogData = new ArrayList<CallLogEntry>();
                    }
                    return callLogData;
                } else {
                    return new ArrayList<CallLogEntry>();
                }
            }
        } catch (Exception e) {
            AppLogger.logException("CallHistoryManager", "Error in converting json to call-log data", e);
        }
        return null;
    }

    /**
     * Holder for one caller's name, image URI and display letter, as passed to cacheDisplayInfo.
     * The values are set once, in the constructor.
     */
    public class CachedDisplayInfo {

        private String name, imageUri, displayLetter;

        public CachedDisplayInfo(String name, String imageUri, String displayLetter) {
            this.name = name;
            this.imageUri = imageUri;
            this.displayLetter = displayLetter;
        }

        public String getName() {
            return name;
        }

        public String getImageUri() {
            return imageUri;
        }

        public String getDisplayLetter() {
            return displayLetter;
        }
    }

    /**
     * Matches the exact key string. getDisplayInfo looks up getCallerDisplayNumber(), so entries
     * must be cached under that same form for lookups to hit.
     */
    public boolean isCached(String number) {
        return contactInfoCache.containsKey(number);
    }

    /**
     * Replaces any earlier entry stored under the same number.
     */
    public void cacheDisplayInfo(String number, String name, String imageUri, String displayLetter) {
        contactInfoCache.put(number, new CachedDisplayInfo(name, imageUri, displayLetter));
    }

    /**
     * Returns null when nothing is cached for the entry's display number.
     */
    public CachedDisplayInfo getDisplayInfo(CallLogEntry callLogInfo) {
        return contactInfoCache.get(callLogInfo.getCallerDisplayNumber());

    }
}
