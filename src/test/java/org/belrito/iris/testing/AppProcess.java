package org.belrito.iris.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.belrito.android.common.callfunctions.SessionManager;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.http.HttpManager;
import org.junit.rules.ExternalResource;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A fresh app process for each test: {@code @Rule public final AppProcess process = new AppProcess();}
 *
 * Robolectric keeps one class loader for all tests, so the app's singletons (session, XSI client
 * bound to the last test's server, HTTP manager, calling module, preference store, caches) would
 * outlive a test. The native stand-ins can be loaded by one class loader only, so a new sandbox per
 * test is not possible; instead this drops those singletons before and after each test, as a
 * process start would, and re-runs the two static set-ups IrisApp.onCreate does.
 * With the environment variable HARNESS_LOG set, the app's logcat goes to the test output.
 */
public class AppProcess extends ExternalResource {
    /** Classes whose static self-typed field is a lazily built singleton. */
    private static final String[] SINGLETONS = {
            "org.belrito.iris.core.XsiSessionManager", "org.belrito.iris.http.HttpManager",
            "org.belrito.iris.callbacks.CallingModuleManager", "com.belrito.android.common.calls.controller.CallController",
            "com.belrito.android.common.calls.CallSettings", "org.belrito.iris.util.PreferenceUtil",
            "org.belrito.iris.util.FeatureFlags", "org.belrito.iris.core.FeatureFlags", "org.belrito.iris.util.CacheManager",
            "org.belrito.iris.util.ServiceConfig", "org.belrito.iris.util.EnterpriseDirectoryParser",
            "org.belrito.iris.logging.LogManager", "org.belrito.iris.analytics.Analytics",
            "org.belrito.iris.core.CallSettingsManager", "org.belrito.iris.core.ContactsManager",
            "org.belrito.iris.core.PresenceManager", "org.belrito.iris.core.MUCManager", "org.belrito.iris.core.DialManager",
            "org.belrito.iris.core.CallHistoryManager", "org.belrito.iris.core.ContactCache", "org.belrito.iris.core.HubManager",
            "org.belrito.iris.core.SystemNotificationManager", "org.belrito.iris.core.MessageHistoryManager",
            "org.belrito.iris.attachments.AttachmentUploadManager", "org.belrito.iris.attachments.AttachmentDownloadManager",
            "org.belrito.iris.image.ImageLoadManager", "org.belrito.iris.audio.AudioPlayer",
            "com.belrito.android.common.callfunctions.CallRecordingManager",
            "com.belrito.android.common.callfunctions.CallFunctionManager2",
    };

    /**
     * Written from any app thread by the default handler while the test thread reads it, hence a
     * copy-on-write list. It is static so it survives across rule instances.
     */
    private static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    /** Exceptions that escaped a background thread of the app during this test (a crash on a device). */
    public static List<Throwable> crashes() {
        // Returns a snapshot, so callers are not affected by crashes recorded later.
        return new ArrayList<>(crashes);
    }

    private String test = "";

    @Override
    public Statement apply(Statement base, Description description) {
        // Kept for the crash message the handler prints.
        test = description.getMethodName();
        return super.apply(base, description);
    }

    @Override
    protected void before() {
        if (System.getenv("HARNESS_LOG") != null) {
            ShadowLog.stream = System.out; // the app's log (AppLogger → logcat) in the test output
        }
        crashes.clear();
        // Android's runtime always has a default handler (IrisApp chains to it); this one records
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            crashes.add(e);
            System.err.println("uncaught in " + thread.getName() + " during " + test + ":");
            e.printStackTrace();
        });
        // Runs before the set-ups below, so init builds fresh singletons instead of reusing the
        // last test's.
        reset();
        org.robolectric.shadows.ShadowCamera.clearCameraInfo(); // Robolectric keeps added cameras from test to test
        com.google.firebase.iid.FirebaseInstanceId.issue(null); // a new device: FCM has issued it no token yet
        FakeUmsServer.trustTestCertificate(); // before the app builds its first HTTPS client
        Application app = RuntimeEnvironment.getApplication();
        // every device has an ANDROID_ID (UMS device id, PreferenceUtil.getClientId); Robolectric has none
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        validatedNetwork(app);
        // These are the two static set-ups IrisApp.onCreate performs; they must follow reset,
        // which nulls what they fill.
        XsiSessionManager.init(app);
        HttpManager.setAppContext(app);
    }

    @Override
    protected void after() {
        // The order matters. Pending work is settled first, so a late callback cannot rebuild a
        // singleton after reset. Threads and preferences are handled next, because both reach
        // CallController's instance, which reset drops.
        settle();
        stopAppThreads();
        clearCallingPreferences();
        reset();
    }

    /**
     * The active network reaches the internet, as a device's does once Android has validated it
     * (NetworkStatus.isNetworkReady asks for NET_CAPABILITY_VALIDATED; Robolectric's network has none).
     */
    private static void validatedNetwork(Application app) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network there is nothing to mark as validated.
        if (cm.getActiveNetwork() == null || info == null) {
            return;
        }
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The transport follows the legacy network type: Wi-Fi if it is Wi-Fi, cellular otherwise.
        shadowOf(caps).addTransportType(info.getType() == android.net.ConnectivityManager.TYPE_WIFI
                ? android.net.NetworkCapabilities.TRANSPORT_WIFI : android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * AppPreferences/ServicePreferences keep, in a static final field, the context of the process
     * that first used them, so their default preferences (outgoing call option, push registration,
     * VoIP mode …) would pass from test to test: emptied after a test that had the calling module,
     * as a new install starts. (They can only be read while CallController has an instance.)
     */
    private static void clearCallingPreferences() {
        if (getStatic("com.belrito.android.common.calls.controller.CallController", "instance") != null) {
            for (String type : new String[] {"AppPreferences", "ServicePreferences"}) {
                android.content.Context context = (android.content.Context) getStatic("com.belrito.android.common.config." + type, "context");
                // commit writes synchronously, so the preferences are empty before the next test
                // starts.
                android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
            }
        }
    }

    /** App threads that live on after the test (a process end would kill them), stopped their own way. */
    static void stopAppThreads() {
        // the call clock of a call still up (java.util.Timer thread)
        Object controller = getStatic("com.belrito.android.common.calls.controller.CallController", "instance");
        if (controller != null) {
            try {
                Field timer = controller.getClass().getDeclaredField("callTimer");
                timer.setAccessible(true);
                if (timer.get(controller) != null) {
                    ((java.util.Timer) timer.get(controller)).cancel();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // ReconnectThread is matched by class name and stopped through its own stopThread method
        // rather than interrupted.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().equals("com.belrito.android.common.connection.SipConnectionManager$ReconnectThread")) {
                try {
                    java.lang.reflect.Method stop = t.getClass().getDeclaredMethod("stopThread");
                    stop.setAccessible(true);
                    stop.invoke(t);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Lets the test's own background work finish inside the test (at most 5 s): the main looper
     * and the AsyncTask pool quiet for 300 ms. Otherwise a task still running would deliver its
     * result into the next test. Also waits for HttpManager's HTTP calls (UMS, UCaaS): off a device
     * Retrofit runs their callbacks on OkHttp's threads, not the main thread.
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 5000;
        int quiet = 0;
        // Six quiet rounds in a row at 50 ms each make the 300 ms. After 5 s it returns without
        // failing, even if the app never went quiet.
        while (quiet < 6 && System.currentTimeMillis() < end) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            looper.idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !looper.isIdle() || appHttpCalls() > 0;
            // Any busy round starts the quiet count over.
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Calls running on HttpManager's OkHttp dispatcher (its clients share it). */
    private static int appHttpCalls() {
        Object manager = getStatic("org.belrito.iris.http.HttpManager", "instance");
        // Before HttpManager is first built, no HTTP call can be in flight.
        if (manager == null) {
            return 0;
        }
        try {
            Field f = manager.getClass().getDeclaredField("baseClient");
            f.setAccessible(true);
            okhttp3.OkHttpClient client = (okhttp3.OkHttpClient) f.get(manager);
            // baseClient stays null until the first client is built.
            return client == null ? 0 : client.dispatcher().runningCallsCount();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drops the singletons before and after each test, as a process start would, then puts the
     * remaining statics back to their start values.
     */
    public static void reset() {
        for (String name : SINGLETONS) {
            try {
                Class<?> type = Class.forName(name);
                for (Field f : type.getDeclaredFields()) {
                    // Only static, non-final fields of the class's own type are cleared. A
                    // singleton held in a final field or under another type is left untouched.
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                            && f.getType() == type) {
                        set(f, null);
                    }
                }
            } catch (ClassNotFoundException e) {
                // Fails the test when a listed class no longer exists, so the list must follow the
                // app's classes.
                throw new IllegalStateException(e);
            }
        }
        // activities of the last test are never destroyed; their local receivers must not hear this one
        setStatic("android.support.v4.content.LocalBroadcastManager", "mInstance", null);
        setStatic("org.belrito.iris.callbacks.CallingModuleManager", "configured", false);
        setStatic("org.belrito.iris.app.IrisApp", "homeScreenVisible", false);
        setStatic("com.belrito.android.common.connection.Call911Manager", "lastEmergencyNumber", null);
        setStatic("org.belrito.iris.core.SystemNotificationManager", "notifications", null);
        setStatic("com.belrito.android.common.util.LoginUtils", "cachedLoginItems", null);
        setStatic("com.belrito.android.common.util.SsoIdpUtils", "ssoIdps", new ArrayList<>());
        for (String field : new String[] {"brandingResponse", "logoBaseUrl", "storageDir"}) { // self-activation branding
            setStatic("org.belrito.iris.util.Branding", field, null);
        }
        setStatic("org.belrito.iris.util.Branding", "colorOverrides", new java.util.HashMap<>());
        setStatic("org.belrito.iris.util.Branding", "textOverrides", new java.util.HashMap<>());
        ((Map<?, ?>) getStatic("org.belrito.iris.core.XsiSessionManager", "bridgeIdCache")).clear();
        setStatic("org.belrito.iris.audio.AudioPlayer", "mediaPlayer", null); // getInstance keeps the old instance while one is set
        setStatic("org.belrito.iris.app.PhoneStateBroadcastReceiver", "phoneStateListener", null); // registered once per process
        org.belrito.iris.http.DnsResolver.reset(); // the resolved UMS address (the last test's fake port)
        ((Map<?, ?>) getStatic("android.support.v4.content.FileProvider", "sCache")).clear(); // roots in the last test's dirs
        // the app's own task is in front, as on a device while the user is in the app
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), HomeScreenActivity.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // SessionManager is not in the list; its instance is kept and its fields are set back
        // through its setters.
        SessionManager session = SessionManager.getInstance();
        session.setTokenType(-1);
        session.setSsoIdpName(null);
        session.setTokenEncrypted(false);
        session.setShowAlertDialog(false);
    }

    private static void setStatic(String className, String field, Object value) {
        try {
            set(Class.forName(className).getDeclaredField(field), value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object getStatic(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object value) {
        try {
            f.setAccessible(true);
            f.set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
