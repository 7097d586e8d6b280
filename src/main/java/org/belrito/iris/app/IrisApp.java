/*
 * Sets up the app process at startup and tracks whether the home screen is in the foreground.
 * onCreate starts Firebase and the context holders right away, then posts initServices to the main
 * thread. That deferred step sets up crash logging, lifecycle callbacks, branding, notification
 * channels, runtime receivers, the SessionManager callbacks and an ANR watchdog after onCreate
 * returns. Lifecycle events from HomeScreenActivity set a static visibility flag and schedule or
 * cancel a short timer check that tells the calling module when the app has gone to the
 * background. The class also holds the database manager, which it swaps when the login user
 * changes, and sends unread counts as broadcasts.
 */
package org.belrito.iris.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.belrito.android.common.callfunctions.CallScreenView;
import com.belrito.android.common.callfunctions.CallSnapshot;
import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.common.util.ColorProvider;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.ikusicloud.SmartParrot.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.emoticon.Emoticons;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.logging.LogManager;
import org.belrito.iris.receiver.LocationUpdateReceiver;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.StoragePaths;
import org.belrito.iris.widget.IrisWidgetProvider;

public class IrisApp extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = IrisApp.class.getName();
    /**
     * Static, so every instance shares it; only HomeScreenActivity start and stop events change
     * it.
     */
    private static boolean homeScreenVisible;
    com.github.anrwatchdog.ANRWatchDog anrWatchdog;
    CallingModuleManager serviceManager;
    private DatabaseManager databaseManager;
    /**
     * Set when HomeScreenActivity pauses and cleared when it resumes.
     */
    private boolean paused;
    /**
     * One Timer thread runs every foreground check; pending tasks are cancelled and purged rather
     * than the timer being replaced.
     */
    private Timer timer = new Timer();
    /**
     * The most recently scheduled check, kept so a later lifecycle event can cancel it.
     */
    private ForegroundCheckTask foregroundCheckTask;
    private NotificationManager notificationManager;
    /**
     * These three receivers are registered at runtime on API 26 and above; null means not
     * registered yet.
     */
    private IrisWidgetProvider widgetProvider;
    private LocationUpdateReceiver locationReceiver;
    private PhoneStateBroadcastReceiver phoneStateReceiver;
    private boolean loggedIn;
    /**
     * Null until getAppMode first reads the stored ordinal.
     */
    private AppMode appMode;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean userLoggedIn) {
        loggedIn = userLoggedIn;
    }

    /**
     * Reads the stored ordinal once and caches the enum. With nothing stored it defaults to
     * FULL_MODE, ordinal 0. The stored value indexes values(), so it must stay between 0 and 2,
     * and reordering the enum changes what old stored values mean.
     */
    public AppMode getAppMode() {
        if (appMode == null) {
            int ordinal = PreferenceUtil.getUserInt("APP_MODE", AppMode.FULL_MODE.ordinal());
            appMode = AppMode.values()[ordinal];
        }
        return appMode;
    }

    /**
     * Writes the ordinal before caching so a cold start restores the same mode, e.g.
     * SOFT_PHONE_MODE is stored as 2.
     */
    public void setAppMode(AppMode appMode) {
        PreferenceUtil.putUserInt("APP_MODE", appMode.ordinal());
        this.appMode = appMode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        long startTime = System.currentTimeMillis();
        Log.d("======== ", "IrisApp onCreate" + (System.currentTimeMillis() - startTime));

        // Firebase is configured by hand from the sender ID resource, with the package name as
        // application ID, instead of from default resources.
        FirebaseOptions options = new FirebaseOptions.Builder().setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                .setApplicationId(getPackageName())
                .build();

        FirebaseApp.initializeApp(this, options);

        // These three context setups run synchronously in onCreate, before the posted
        // initServices.
        IrisUtils.setContext(getApplicationContext());
        XsiSessionManager.init(getApplicationContext());
        HttpManager.setAppContext(getApplicationContext());
        // The Handler is created on the main thread, so initServices still runs on the main
        // thread, but only after the current onCreate message has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                initServices();
            }
        });

        // Reports elapsed milliseconds since startTime; initServices is not included because it
        // has only been posted.
        Log.d("========", "IrisApp Init Ended " + (System.currentTimeMillis() - startTime));
    }

    private void initServices() {
        // getInstance must create the LogManager before getExistingInstance is used below.
        final LogManager logManager = LogManager.getInstance(getApplicationContext());

        logManager.initCrashReporting(this, false);
        Emoticons.initEmoticons();
        // Registers this object for every activity; the callbacks act only on HomeScreenActivity.
        registerActivityLifecycleCallbacks(this);
        LogManager.getExistingInstance().restoreFileLogging(getApplicationContext());
        AppLogger.logDebug(TAG, "App Launched. Version " + IrisUtils.getUserAgent());
        serviceManager = CallingModuleManager.getInstance();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Initialised when the anonymous handler is constructed, before
            // setDefaultUncaughtExceptionHandler replaces it. It captures the earlier handler,
            // which may be the one installed by crash reporting above. Delegating to it keeps the
            // previous crash handling and avoids calling this handler again.
            private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                AppLogger.logDebug(TAG, "===========Uncaught Exception===========");
                AppLogger.logException(TAG, e.getMessage(), e);
                defaultHandler.uncaughtException(t, e);
            }
        });

        // Loads branding only when none is cached yet.
        checkBranding();

        // Called for its side effect of creating the notification channels; the return value is
        // ignored.
        getNotificationManager();

        registerWidgetProvider();

        registerLocationReceivers();

        // hostCallbacks is a field initialiser, so it is already set when this runs.
        SessionManager.getInstance().setCallbacks(hostCallbacks);
        // Button, login icon and selected cell colours all resolve to the PrimaryButton colour;
        // only the reverse colour and the background use other resources.
        SessionManager.getInstance().setColorProvider(new ColorProvider() {
            @Override
            public int getPrimaryButtonColor(Context ctx) {
                return Branding.resolveColor(ctx, R.color.PrimaryButton);
            }

            @Override
            public int getPrimaryButtonReverseColor(Context ctx) {
                return Branding.resolveColor(ctx, R.color.PrimaryButtonReverse);
            }

            @Override
            public int getLoginIconColor(Context ctx) {
                return Branding.resolveColor(ctx, R.color.PrimaryButton);
            }

            @Override
            public int getCellSelectedColor(Context ctx) {
                return Branding.resolveColor(ctx, R.color.PrimaryButton);
            }

            @Override
            public int getPrimaryBackgroundColor(Context ctx) {
                return Branding.resolveColor(ctx, R.color.PrimaryBackground);
            }
        });

        anrWatchdog = new com.github.anrwatchdog.ANRWatchDog();
        // Logs each ANR to the file log and to Crashlytics. The try block keeps a logging failure
        // from escaping on the watchdog thread.
        anrWatchdog.setANRListener(new com.github.anrwatchdog.ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(com.github.anrwatchdog.ANRError error) {
                try {
                    AppLogger.logDebug(TAG, "===========ANRError===========");
                    AppLogger.logException(TAG, error.getMessage(), error.fillInStackTrace());
                    Crashlytics.logException(error.fillInStackTrace());
                } catch (Exception e) {
                    AppLogger.logException(TAG, e.getMessage(), e);
                }
            }
        });

        // Reports only the main thread's stack instead of all threads.
        anrWatchdog.setReportMainThreadOnly();
        anrWatchdog.start();
    }

    /**
     * On API 26 and above, registers the widget receiver for widget updates and for the
     * unread-count action that updateUnreadBadge sends. It runs from initServices and from each
     * badge update, and the null check makes repeat calls do nothing.
     */
    public void registerWidgetProvider() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (widgetProvider == null)) {
            AppLogger.logDebug(TAG, "App registerWidgetProvider");
            widgetProvider = new IrisWidgetProvider();
            IntentFilter filter = new IntentFilter();
            filter.addAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            filter.addAction("connect.message.UPDATE_UNREAD_COUNT");
            registerReceiver(widgetProvider, filter);
        }
    }

    /**
     * Registers the location-provider and phone-state receivers on API 26 and above. The
     * phone-state receiver is what attaches the call-state listener on its first broadcast.
     */
    private void registerLocationReceivers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each receiver is registered on the first call; the null checks skip any receiver
            // that is already registered.
            if (locationReceiver == null) {
                locationReceiver = new LocationUpdateReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.location.PROVIDERS_CHANGED");
                filter.addAction("android.location.MODE_CHANGED");
                registerReceiver(locationReceiver, filter);

            }
            if (phoneStateReceiver == null) {
                phoneStateReceiver = new PhoneStateBroadcastReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.PHONE_STATE");
                registerReceiver(phoneStateReceiver, filter);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes from secondary dex files
        // can load during startup.
        android.support.multidex.MultiDex.install(this);
    }

    public boolean isHomeScreenVisible() {
        return homeScreenVisible;
    }

    /**
     * Returns the database manager while holding the shared read lock. It is created on first use.
     * Later calls compare the login username with the database name. For example, with database
     * name "alice..." and user "bob", the old manager's connections are closed and a new one is
     * built. An empty username keeps the current manager. If the constructor throws, the error is
     * logged and null or the old closed instance is returned, so callers must handle null.
     */
    public DatabaseManager getDatabaseManager() {
        IrisUtils.databaseLock.readLock().lock();
        if (databaseManager == null) {
            try {
                databaseManager = new DatabaseManager(this);
            } catch (Exception e) {
                AppLogger.logException(TAG, e.getMessage(), e);
            }
        } else {
            String userName = XsiSessionManager.getInstance().getLoginUsername();
            if (!TextUtils.isEmpty(userName) && databaseManager.getDbName() != null && !databaseManager.getDbName().startsWith(userName)) {
                databaseManager.closeConnections();
                try {
                    databaseManager = new DatabaseManager(this);
                } catch (Exception e) {
                    AppLogger.logException(TAG, e.getMessage(), e);
                }
            }
        }
        IrisUtils.databaseLock.readLock().unlock();
        return databaseManager;
    }

    /**
     * Unregisters everything on the old manager outside the lock, then clears the field under the
     * read lock so the next getDatabaseManager builds a new one.
     */
    public void resetDatabaseManager() {
        if (databaseManager != null) {
            databaseManager.unregisterAll();
        }

        IrisUtils.databaseLock.readLock().lock();
        databaseManager = null;
        IrisUtils.databaseLock.readLock().unlock();
    }

    /**
     * The path is stored with a trailing slash, e.g. username "bob" gives ROOT_DIR + VCARD_DIR +
     * "bob/". The thread is not joined, so VCARD_LOC may not be written yet when this method
     * returns.
     */
    public void createVCardDirectory(final String username) {
        // Creates the per-user vCard folder off the main thread and stores its path
        Runnable createDirRunnable = new Runnable() {
            @Override
            public void run() {
                IrisUtils.createDirectory(StoragePaths.ROOT_DIR, StoragePaths.VCARD_DIR);
                String vCardUserRoot = StoragePaths.ROOT_DIR + StoragePaths.VCARD_DIR;
                IrisUtils.createDirectory(vCardUserRoot, username + "/");
                vCardUserRoot = vCardUserRoot + username + "/";
                PreferenceUtil.putUserString("VCARD_LOC", vCardUserRoot);
            }
        };
        Thread t = new Thread(createDirRunnable);
        t.start();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        //Noting to do
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Home screen start marks it visible and schedules a background check.
        if (activity instanceof HomeScreenActivity) {
            homeScreenVisible = true;
            startForegroundCheck();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // When the home screen is resumed, a pending check is cancelled because the app is in the
        // foreground.
        if (activity instanceof HomeScreenActivity) {
            if (paused) {
                paused = false;
            }
            cancelForegroundCheck();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A pause schedules a check 100 ms later. If the home screen resumes within that window,
        // the check is cancelled before it runs.
        if (activity instanceof HomeScreenActivity) {
            paused = true;
            startForegroundCheck();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stop only clears the visibility flag; the check from onActivityPaused is already
        // pending.
        if (activity instanceof HomeScreenActivity) {
            homeScreenVisible = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        //Noting to do
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        //Noting to do
    }

    /**
     * Sends the total unread count from the database, and does nothing if no database manager
     * could be built.
     */
    public void refreshUnreadBadge() {
        DatabaseManager databaseManager = getDatabaseManager();
        if (databaseManager != null) {
            int totalUnreadCount = databaseManager.getUnreadMessageCount();
            updateUnreadBadge(totalUnreadCount);
        }
    }

    public void updateUnreadBadge(int badgeCount) {
        // Registers the widget receiver first so it can receive this broadcast. The same intent is
        // then sent system-wide and through LocalBroadcastManager, for receivers registered either
        // way.
        registerWidgetProvider();
        AppLogger.logDebug(TAG, "unread badge count " +badgeCount);
        PreferenceUtil.putUserInt("notification_unread_count", badgeCount);
        Intent intent = new Intent();
        intent.setAction("connect.message.UPDATE_UNREAD_COUNT");
        intent.putExtra("unreadcount", badgeCount);
        intent.putExtra("app_id", "com.belrito.connect");
        sendBroadcast(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * If the database shows no unread messages for the thread, cancels its notification by tag
     * threadId and id notificationId. A threadCount of 0 is then reloaded from the database,
     * incremented and stored under a per-thread key. Example: input 0 with 2 unread in the
     * database stores and returns 3. Input 0 with 0 unread cancels the notification and returns 1.
     * An empty threadId skips the cancel but still queries the database. If an exception occurs,
     * the value reached so far is returned.
     */
    public int updateThreadNotification(String threadId, int threadCount, int notificationId) {
        try {
            if (!TextUtils.isEmpty(threadId)) {
                int count = getDatabaseManager().getUnreadCountForConversation(threadId);
                if (count == 0) {
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(threadId, notificationId);
                }
            }
            if (threadCount == 0) {
                threadCount = getDatabaseManager().getUnreadCountForConversation(threadId);
            }
            threadCount++;
            PreferenceUtil.putUserInt("notification_unread_count_" + threadId, threadCount);
        } catch (Exception e) {
            AppLogger.logException(TAG, e.getMessage(), e);
        }
        return threadCount;
    }

    private void startForegroundCheck() {
        // Cancels first so at most one check is pending. A new TimerTask is needed each time
        // because a scheduled or cancelled TimerTask cannot be scheduled again.
        cancelForegroundCheck();
        foregroundCheckTask = new ForegroundCheckTask();
        timer.schedule(foregroundCheckTask, 100);
    }

    private void cancelForegroundCheck() {
        // cancel marks the task as cancelled and purge removes it from the timer's queue. The
        // field is not cleared, so cancelling again later does no harm.
        if (foregroundCheckTask != null) {
            foregroundCheckTask.cancel();
            timer.purge();
        }
    }

    /**
     * Takes the top task's top activity and tries to load its class. If the class loads, the app
     * counts as foreground; if it throws ClassNotFoundException, or no task is returned, the app
     * counts as background.
     */
    public boolean isAppInBackground() {
        boolean isInBackground = false;
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        if (taskInfo != null && taskInfo.size() > 0) {
            ActivityManager.RunningTaskInfo info = taskInfo.get(0);
            ComponentName cn = info.topActivity;

            String className = cn.getClassName();
            try {
                Class.forName(className);
            } catch (ClassNotFoundException e1) {
                isInBackground = true;
            }
        } else {
            isInBackground = true;
        }
        return isInBackground;
    }

    /**
     * Refreshes and applies branding only when none is cached. On failure the error is logged and
     * branding stays null, so the next call tries again.
     */
    public void checkBranding() {
        DynamicBrandingResponse currentBrandingResponse = Branding.getBranding();
        if (currentBrandingResponse == null) {
            try {
                IrisUtils.refreshDynamicBranding();
                Branding.applyBranding(getApplicationContext());
            } catch (Exception e) {
                AppLogger.logException(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * The first call creates the manager and the channels; later calls return the cached manager.
     */
    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            createNotificationChannels();
        }
        return notificationManager;
    }

    private void createNotificationChannels() {
        // Assigned on every API level and before the channel helpers run, because
        // createWidgetNotificationChannel uses this field.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AppLogger.logDebug(TAG, "Create notification channel");

            //create widget channel
            createWidgetNotificationChannel();

            //create chat notification with sound channel
            createSoundChannel(notificationManager, "CHAT_NOTIFICATIONS_SOUND", getString(R.string.notification_channel_sound), "android.resource://" + getPackageName() + "/" + R.raw.irissound);

            //create chat notification without sound channel
            NotificationChannel silentchannel = new NotificationChannel("CHAT_NOTIFICATIONS_SILENT", getString(R.string.notification_channel_silent), NotificationManager.IMPORTANCE_LOW);
            // The silent chat channel uses low importance, lights on, no vibration, no badge and
            // no sound.
            silentchannel.enableLights(true);
            silentchannel.enableVibration(false);
            silentchannel.setShowBadge(false);

            // A null sound URI is what makes the channel silent.
            silentchannel.setSound(null, null);
            silentchannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(silentchannel);
        }
    }

    @TargetApi(26)
    private static void createSoundChannel(final NotificationManager notificationManager, final String channelId, final String name, final String soundPath) {
        final NotificationChannel notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setShowBadge(true);
        notificationChannel.setLightColor(Color.WHITE);

        final AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        notificationChannel.setSound(Uri.parse(soundPath), audioAttributes);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(notificationChannel);
    }

    @TargetApi(26)
    public void createWidgetNotificationChannel() {
        NotificationChannel widgetchannel = new NotificationChannel("WIDGET_NOTIFICATIONS_ONGOING", getString(R.string.notification_channel_ongoing_widget), NotificationManager.IMPORTANCE_LOW);
        widgetchannel.enableLights(false);
        widgetchannel.enableVibration(false);
        widgetchannel.setShowBadge(false);
        widgetchannel.setSound(null, null);
        widgetchannel.setVibrationPattern(null);

        widgetchannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(widgetchannel);
    }

    /**
     * The ordinal of each value is what gets stored, so the order of these values must not change.
     */
    public enum AppMode {FULL_MODE, ML_MODE, SOFT_PHONE_MODE}

    /**
     * Runs on the Timer thread. It notifies the calling module only when the app looks
     * backgrounded and the module is configured.
     */
    private class ForegroundCheckTask extends TimerTask {
        @Override
        public void run() {
            if (isAppInBackground()) {
                if (CallingModuleManager.isConfigured()) {
                    CallingModuleManager.getInstance().notifyAppInBackground();
                }
            }
        }
    }


    /**
     * The callbacks that SessionManager uses. Most getters read a global preference or resource,
     * and the matching setters write the same key. For example, setTitle writes "uServerAdd",
     * which getCallId then returns.
     */
    private CallScreenView hostCallbacks = new CallScreenView() {
        @Override
        public boolean isActive() {
            return getResources().getBoolean((R.bool.isTablet));
        }

        @Override
        public Context getContext() {
            return IrisApp.this;
        }

        @Override
        public String getNumber() {
            return getPackageName();
        }

        @Override
        public boolean isMuted() {
            return false;
        }

        @Override
        public String getDisplayName() {
            // Returns the branding endpoint only when isOutgoing reports UCaaS mode; otherwise
            // null. getCompanyName below follows the same rule with the actions path.
            return isOutgoing() ?
                    Branding.getEndpointUrl() :
                    null;
        }

        @Override
        public String getCompanyName() {
            return isOutgoing() ?
                    Branding.getActionsPath() :
                    null;
        }

        @Override
        public String getStatus() {
            return PreferenceUtil.getGlobalString("selectedUcaasDomain", "");
        }

        @Override
        public boolean isVisible() {
            // When the preference has not been stored, the default comes from the paste/edit
            // boolean resource.
            return PreferenceUtil.getGlobalBoolean("secureInputText", IrisApp.this.getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled));
        }

        @Override
        public boolean isHeld() {
            return IrisApp.this.getResources().getBoolean(R.bool.disable_screenshot);
        }

        @Override
        public String getRemoteParty() {
            return PreferenceUtil.getGlobalString("uEnterpriseEmail", "");
        }

        @Override
        public void showMessage(String message) {
            PreferenceUtil.putGlobalString("uEnterpriseEmail", message);
        }

        @Override
        public String getCallId() {
            return PreferenceUtil.getGlobalString("uServerAdd", "");
        }

        @Override
        public void setTitle(String title) {
            PreferenceUtil.putGlobalString("uServerAdd", title);
        }

        @Override
        public String getSessionId() {
            return PreferenceUtil.getGlobalString("uAction", "");
        }

        @Override
        public void setSubtitle(String value) {
            PreferenceUtil.putGlobalString("uAction", value);
        }

        @Override
        public String getCallType() {
            // Defaults to null instead of "", unlike the other string getters here.
            return PreferenceUtil.getGlobalString("uDomainName", null);
        }

        @Override
        public void setNumber(String number) {
            PreferenceUtil.putGlobalString("uDomainName", number);
        }

        @Override
        public String getDialedNumber() {
            return PreferenceUtil.getGlobalString("uName", "");
        }

        @Override
        public int getCallState() {
            // Returns -1 when no value has been stored.
            return PreferenceUtil.getGlobalInt("uTokenType", -1);
        }

        @Override
        public String getLabel() {
            return PreferenceUtil.getGlobalString("uSsoIdpName", "");
        }

        @Override
        public void loadAvatar(Context context, ImageView avatar, int tintColor) {
            Branding.loadLogo(context, avatar, R.drawable.logo_top);
        }

        @Override
        public void openCallDetails(CallSnapshot userInfo, Activity activity) {
            // Saves the snapshot's fields as credentials, then opens LoginActivity with the
            // DO_LOGIN action.
            PreferenceUtil.getInstance().saveCredentials(userInfo.getName(), userInfo.getNumber(), userInfo.getType(), userInfo.getTimestamp(), userInfo.getDescription());
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.setAction("DO_LOGIN");
            activity.startActivity(intent);
        }

        @Override
        public void attachActivity(Activity activity) {
            LoginActivity.showLoginPreferences(activity);
        }

        @Override
        public boolean isOutgoing() {
            return IrisUtils.isUcaasMode();
        }

        @Override
        public String getTag() {
            return getString(R.string.edit_access_code);
        }

        @Override
        public void detachActivity(Activity activity) {
            AppLogger.logInfo(TAG, "Launching EditLoginConfigurationFragment Screen");
            // Clears the stored login configuration keys and colour overrides, then opens
            // PreLoginActivity. Finishing the calling activity keeps it off the back stack.
            PreferenceUtil.removeGlobalKey("BAM_URL");
            PreferenceUtil.removeGlobalKey("SELF_ACTIVATION");
            PreferenceUtil.removeGlobalKey("UCAAS_URL");
            PreferenceUtil.removeGlobalKey("KEY_DYNAMIC_BRANDING");
            PreferenceUtil.removeGlobalKey("SP_CODE");
            PreferenceUtil.removeGlobalKey("uName");
            Branding.clearColorOverrides();
            Intent intent = new Intent(activity, PreLoginActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }

        @Override
        public void hideControls() {
            // This and the next two callbacks only record analytics events.
            Analytics.getInstance().trackPromptedLogin();
        }

        @Override
        public void showControls() {
            Analytics.getInstance().trackSsoLogin();
        }

        @Override
        public void refreshUi() {
            Analytics.getInstance().trackScreen("Login");
        }
    };

}
