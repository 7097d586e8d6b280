/*
 * Central singleton between the app's call screens and the SIP and XSI call layers. The
 * constructor builds the managers that need no config, and configure or configureLiveMeeting
 * builds the SIP, audio and notification managers. SipCallManager reports events through the
 * SipCallListener methods, which become call-state changes, tones, ringtone and vibration, wake
 * and proximity locks, notifications, and callbacks to the event listeners. User actions such as
 * transfer, conference, merge, hold and mute are handed to SipCallManager, often on new threads,
 * behind a blocking spinner. A ChooserMode records what a pending number request is for, and
 * onNumberChosen dispatches on it.
 */
package com.belrito.android.common.calls.controller;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.belrito.android.common.activity.CallDisplayInfo;
import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.activity.MenuItem2;
import com.belrito.android.common.activity.MenuItemAdapter;
import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.callfunctions.CallFunctionManager;
import com.belrito.android.common.callfunctions.CallInfoSubscriber;
import com.belrito.android.common.callfunctions.SecurityClassificationManager;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.CallTimerListener;
import com.belrito.android.common.calls.CallTimerTask;
import com.belrito.android.common.calls.CallTonePlayer;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.config.ClientSettings;
import com.belrito.android.common.config.ConfigXmlParser;
import com.belrito.android.common.config.ThreadSafePreferenceStore;
import com.belrito.android.common.connection.SipConnectionListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.common.util.DeviceUtils;
import com.belrito.android.common.notifications.CallNotificationManager;
import com.belrito.android.common.push.PushNotificationManager;
import com.belrito.android.common.push.PushTokenManager;
import com.belrito.android.common.push.VoiceMailNotification;
import com.belrito.android.common.sip.SipCallListener;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.SipVideoRequest;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.common.wakelock.WakeLockManager;
import com.belrito.android.helper.AppUtils;
import com.belrito.android.helper.CallColorProvider;
import com.belrito.android.helper.ProgressDialogHelper;
import com.belrito.android.log.AppLogger;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.screen.ScreenStateListener;
import com.belrito.android.screen.ScreenStateReceiver;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.conference.ConferenceNumber;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.backtrace.NativeCrashHandler;
import com.belrito.call911.Call911;
import com.belrito.core.BacktraceV4Loader;
import com.belrito.core.BacktraceV5PlusLoader;
import com.belrito.core.Logger;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.voipclient.VoIPFactory;
import com.belrito.xsicore.XsiManager;

import com.ikusicloud.SmartParrot.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * this class exposes the API for creating/managing calls (XSI and SIP) in the application.
 */
public class CallController implements IAudioController.SpeakerphoneListener, ICallController, ILiveMeetingCallController, SipCallListener
{
    /**
     * Prefix for most log lines written here, so business-logic messages can be told apart from
     * other lines that share TAG.
     */
    private static final String SUB_TAG = "[call-business-logic] ";
    private static final String TAG = AppLogger.buildCcTag(CallController.class);
    /**
     * Created once by init; getInstance returns null until init has run.
     */
    private static CallController instance;

    public static final int IN_CALL_FLAGS = 2654208;

    /**
     * Last call state written through switchCallState. It starts at CALLSTATUS_ISNT_INITIALIZED
     * (-1). startCall reads it to choose which status callback to replay for a call that is
     * already accepted.
     */
    private int callState = CALLSTATUS_ISNT_INITIALIZED;

    /**
     * Values written by switchCallState: 1 when a call rings or is being placed, 2 once
     * established or resumed, 3 after a local hold, 4 after a remote hold, and 5 when an end is
     * requested or the last call is gone.
     */
    private static final int CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL = 1;
    public static final int CALLSTATUS_INCALL = 2;
    public static final int CALLSTATUS_ONHOLD = 3;
    public static final int CALLSTATUS_ACCEPT_ONHOLD_COMMAND = 4;
    private static final int CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED = 5;
    private static final int CALLSTATUS_ISNT_INITIALIZED = -1;

    /**
     * Command ids for the two rows of the transfer dialog; the dialog's click listener switches on
     * them to choose talk-first or blind transfer.
     */
    private static final int CALLOPTION_ITEM_TRANSFER_ATTENDED = 2001;
    private static final int CALLOPTION_ITEM_TRANSFER_UNATTENDED = 2002;

    /**
     * Application context.
     */
    private Context ctx;
    
    /**
     * Host-app callbacks. They are used for the FIPS choice, form factor, log settings, number
     * requests, images and most of the delegating getters at the end of the class, so they must be
     * set from construction on.
     */
    private ICallCallbacks callCallbacks;

    /**
     * True between onStartHandover and onHandoverCompleted. While set it blocks canAddVideo,
     * suppresses the call-terminated toast, and is passed inverted to onCallStatusIncall.
     */
    private boolean isHandover;

    /**
     * The ringing call that waits for an answer. onNewIncomingCall sets it, and accepting or
     * declining clears it. The Bluetooth button handlers and declineIncomingCall only act on a
     * ringing call while it is non-null.
     */
    private Call incomingCall;

    /**
     * volatile so that the double-checked locking in getXsiManager never hands another thread a
     * half-built instance.
     */
    private volatile XsiManager xsiManager;

    /**
     * Set at the end of configure or configureLiveMeeting, after every manager those methods build
     * exists.
     */
    private boolean isInitCompleted = false;

    private BluetoothAdapter bluetoothAdapter;

    private WakeLockManager wakeLockManager;

    private CallTonePlayer callTonePlayer;

    private AudioManager audioManager;

    private Vibration vibration;

    /**
     * These three flags are refreshed only while a parsed config exists in updateConfiguration; if
     * the config becomes null, they keep their earlier values.
     */
    private boolean isConferenceEnabled;

    private boolean isCircuitSwitchEnabled;

    private boolean isTransferEnabled;

    private SecurityClassificationManager securityClassificationManager;

    private ClientSettings config;

    private VoIPManager voipManager;

    private PushNotificationManager pushNotificationsManager;

    private SipCallManager sipCallManager;

    private AudioController audioController;

    private SipConnectionManager sipConnectionManager;

    private CallNotificationManager notificationManager;

    private CallIntentHelper callIntentHelper;

    private XsiCallManager xsiCallManager;

    private CallSettings2 callSettingsData;

    private XsiClient xsiRequestManager;

    private ScreenStateReceiver screenReceiver;

    /**
     * License flags stored by the last updateConfiguration call. isAudioEnabled, isVideoEnabled
     * and the UVS variants each combine one of them with config checks.
     */
    private boolean isAudioLicensed;
    private boolean isVideoLicensed;
    private boolean isUvsVideoLicensed;
    private boolean isUvsAudioLicensed;
    private boolean useExternalDialpadImplementation;
    private boolean ignoreRemoteOffice;

    /**
     * Read once in the constructor from the FLAG_DEBUGGABLE bit of the application info.
     */
    private boolean isDebuggable;
    private boolean hasCallSecurity;
    private ThreadSafePreferenceStore preferenceManager;
    /**
     * Set by configure, or to !isTablet by configureLiveMeeting. isTabletSpecific is true only for
     * a tablet that is not in full-screen mode.
     */
    private boolean isFullScreenMode;
    private boolean isTablet;
    private PhoneCallStateHandler phoneCallStateHandler;
    /**
     * Voicemail count last shown in a notification. notifyVoiceMailMessageCountChanged compares
     * the new count against it, so the same count is not posted twice.
     */
    private int vmCount;

    private CallEventsListener callEventsListener;
    private CommunicationEventsListener communicationEventsListener;
    private ChooserMode mode;

    /**
     * Missed-call counter, raised by notifyNewMissedCall and zeroed by
     * notifyNewMissedCallsResolved; it lives only in memory.
     */
    private int newMissedCallsCount = 0;
    private boolean isTestCallsAddRemoveVideoEnabled;
    /**
     * Guards both starting and stopping of ringtoneMediaPlayer, so a stop cannot release the
     * player while a start is preparing it, and the reverse.
     */
    private ReentrantLock ringtoneLock = new ReentrantLock();
    private MediaPlayer ringtoneMediaPlayer;

    /**
     * common custom dialog for transfer call types while building dialog elements.
     * both types of dialogs use same dialog.
     */
    private CustomAlertDialog transferDialog;

    /**
     * Cleared by configureLiveMeeting. onCallTerminated shows the call-terminated toast only while
     * this is true.
     */
    private boolean showCallTerminatedToast = true;

    /**
     * Handler used for the 2 min timeout of incoming calls.
     */
    private final VideoActivityHandler mHandler = new VideoActivityHandler();

    /**
     * Flag used while adding video to call.
     */
    private boolean isAddingVideo = false;

    /**
     * Video session data.
     */
    private SparseArray<Call> videoSessions;

    /**
     * Written by handleProximity(boolean) and notifyApplicationOnBackground. The proximity lock is
     * taken only while this is true.
     */
    private boolean isOnForeground = false;

    /**
     * True while a call dialog is shown through showDialogWithProximityChange. It keeps the
     * proximity lock released so the screen stays on for the dialog. releaseResources resets it
     * when the last call ends.
     */
    private boolean hasCallDialog = false;

    /**
     * Kept apart from isHandover: this flag follows onCallHandoverStarted and
     * onCallHandoverCompleted, which the app calls, while isHandover follows the SIP handover
     * events.
     */
    private boolean isHandoverInProgress = false;

    /**
     * At most one pending ProximityThread is kept. Starting a new one, or any direct proximity
     * check, cancels the pending one first.
     */
    private ProximityThread proximityThread = null;

    /**
     * Forwards native library log lines into AppLogger under the "native" tag. setLoggingInfo adds
     * or removes it together with console logging.
     */
    private Logger.LogAdapter nativeLogger = new Logger.LogAdapter() {
        @Override
        public void onLog(int logLevel, String tag, String msg) {
            String log = tag + " " + msg;
            // VERBOSE, INFO, DEBUG and ERROR keep their level. Any other level, WARN for example,
            // is written as debug.
            switch (logLevel) {
                case Log.VERBOSE:
                    AppLogger.logVerbose("native", log);
                    break;
                case Log.INFO:
                    AppLogger.logInfo("native", log);
                    break;
                case Log.DEBUG:
                    AppLogger.logDebug("native", log);
                    break;
                case Log.ERROR:
                    AppLogger.logError("native", log);
                    break;
                default:
                    AppLogger.logDebug("native", log);
            }
        }
    };

    /**
     * A copy-on-write list lets listeners add or remove themselves from inside a callback while
     * the loops here are iterating, without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<ActiveCallsUpdateListener> activeCallsUpdateListeners;

    /**
     * A java.util.Timer cannot take new tasks after cancel. That is why cancelCallTimer sets this
     * to null and initCallTimer creates a fresh one.
     */
    private Timer callTimer = new Timer();

    /**
     * Ticks once per second while a call runs. It is null between the end of the last call and the
     * next call that has a start time.
     */
    private CallTimerTask callTimerTask;

    /**
     * Handler bound to the looper of the thread that builds the controller. Its only message
     * declines the ringing call: onNewIncomingCall posts it 120000 ms (two minutes) ahead, and the
     * answer, decline and termination paths remove it.
     */
    final class VideoActivityHandler extends Handler
    {

        /**
         * Incoming call message id.
         */
        static final int MSG_INCOMINGCALL_TIMEOUT = 9;

        @Override
        public void handleMessage(Message msg)
        {
            AppLogger.logInfo(TAG, SUB_TAG + "Message arrived: " + msg);
            switch (msg.what) {
                case MSG_INCOMINGCALL_TIMEOUT:
                    // Reached only if no accept, decline or termination removed the message first.
                    // The unanswered call is then rejected and torn down through closeCalling.
                    declineIncomingCall();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives each tick of CallTimerTask as clock text and passes it to the call screen and, for
     * the current call, to the host callbacks.
     */
    private CallTimerListener callClockListener = new CallTimerListener() {
        @Override
        public void onTimeChanged(String clockTime)
        {
            if (callEventsListener != null) {
                callEventsListener.onTimeChanged(clockTime);
            }
            Call currentCall = getCurrentCall();
            if (currentCall != null && callCallbacks != null) {
                callCallbacks.onCurrentCallDurationChanged(currentCall, clockTime);
            }
        }
    };

    /**
     * Every message to this handler uses what 0. A message hides the spinner, unless a conference
     * call exists and the current call is still a pending conference. In that case the check runs
     * again 10000 ms later, so the spinner stays up while a conference is being built.
     */
    private Handler callOperationSpinnerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            AppLogger.logDebug(TAG, "callOperationSpinnerHandler Message arrived.");
            Call confCall = getConfCall();
            Call currentCall = getCurrentCall();
            if (confCall != null && currentCall != null && currentCall.isPendingConference()) {
                // The check reschedules itself until the current call stops being a pending
                // conference or the current or conference call disappears.
                callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 10000);
            } else {
                hideBlockingSpinner();
            }
        }
    };

    /**
     * @param ctx
     *            - Application context.
     * @param callCallbacks
     *            - callbacks for core initialization and operations.
     */
    private CallController(Context ctx, ICallCallbacks callCallbacks) {
        // Only the parts that need no config XML are built here. SipCallManager, AudioController,
        // notifications and intents wait for configure.
        this.ctx = ctx;
        this.videoSessions = new SparseArray<Call>();
        this.mode = new ChooserMode();
        this.activeCallsUpdateListeners = new CopyOnWriteArrayList<ActiveCallsUpdateListener>();
        this.callCallbacks = callCallbacks;
        this.isDebuggable = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Registered once here. It backs isScreenOff and the screen-state listener methods.
        screenReceiver = ScreenStateReceiver.getInstance();
        screenReceiver.register(ctx);

        preferenceManager = new ThreadSafePreferenceStore(ctx);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        wakeLockManager = new WakeLockManager(ctx);
        callTonePlayer = new CallTonePlayer(ctx);
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        vibration = new Vibration(ctx);
        securityClassificationManager = new SecurityClassificationManager();
        pushNotificationsManager = new PushNotificationManager();
        phoneCallStateHandler = new PhoneCallStateHandler(ctx);
        // Receives native phone-state broadcasts. The same handler goes to XsiCallManager here and
        // to SipCallManager in configure, so all of them share one view of native calls.
        ctx.registerReceiver(this.phoneCallStateHandler, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        xsiCallManager = new XsiCallManager(ctx, phoneCallStateHandler);
        // Worked cases: FIPS wanted and enableFIPS returns false gives loaded=false. FIPS wanted
        // and true gives loaded=true. FIPS not wanted gives loaded=true whatever enableFIPS
        // returns.
        boolean needFips = callCallbacks.isFipsEnabled();
        boolean result = VoIPFactory.enableFIPS(needFips);
        if (needFips && !result) {
            CallingModule.setFipsLoaded(false);
        } else {
            CallingModule.setFipsLoaded(true);
        }
    }

    /**
     * Initialize the call controller singleton.
     * 
     * @param ctx
     *            - Application context.
     */
    static synchronized CallController init(Context ctx, ICallCallbacks callCallbacks)
    {
        // The first call creates the instance. Later calls return that instance and ignore their
        // own ctx and callbacks.
        if (instance == null) {
            instance = new CallController(ctx, callCallbacks);
        }
        return instance;
    }

    @Override
    public void configure(String configXml, boolean isVideoLicensed, boolean isUvsVideoLicensed, boolean isAudioLicensed, boolean isUvsAudioLicensed,
            boolean useExternalDialpadImplementation, boolean ignoreRemoteOffice, boolean isFullScreenMode, CallInfoSubscriber callInfoLoader,
            XsiClient xsiRequestManager, Class<?> activity)
    {
        // Logging is set up first, so every later step, native library loading included, can log.
        handleLogging(null);
        this.voipManager = new VoIPManager();
        XsiManager.debugHelper();
        Call911.debugHelper();
        // SQLCipher's native libraries are loaded before any encrypted database in the app is
        // opened through it.
        SQLiteDatabase.loadLibs(ctx);
        // The XML is parsed and the license flags are stored before anything below reads them.
        updateConfiguration(configXml, isVideoLicensed, isUvsVideoLicensed, isAudioLicensed, isUvsAudioLicensed);
        this.useExternalDialpadImplementation = useExternalDialpadImplementation;
        this.ignoreRemoteOffice = ignoreRemoteOffice;
        Configuration config = ctx.getResources().getConfiguration();
        String formFactor = callCallbacks.getFormFactor();
        // An explicit "phone" or "tablet" from the host wins, in any letter case. Any other value
        // falls back to the screen size bucket, where LARGE or bigger counts as a tablet.
        if ("phone".equalsIgnoreCase(formFactor)) {
            isTablet = false;
        } else if ("tablet".equalsIgnoreCase(formFactor)) {
            isTablet = true;
        } else {
            isTablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

        if (isTablet) {
            AppLogger.logDebug(TAG, "Device: Tablet. Version: " + ctx.getString(R.string.version_tablet));
        } else {
            AppLogger.logDebug(TAG, "Device: Phone. Version: " + ctx.getString(R.string.version_mobile));
        }

        this.isFullScreenMode = isFullScreenMode;
        this.xsiRequestManager = xsiRequestManager;
        // The SIP connection manager gets the raw XML. configureLiveMeeting passes null here
        // instead.
        sipConnectionManager = new SipConnectionManager(ctx, configXml);
        notificationManager = new CallNotificationManager(ctx, this, activity);
        callIntentHelper = new CallIntentHelper(ctx, activity);

        // sipCallManager must exist before audioController, which takes it as an argument. Both
        // report back to this controller.
        sipCallManager = new SipCallManager(ctx, this, voipManager, phoneCallStateHandler, callInfoLoader);
        sipCallManager.setSipEventsListener(this);
        audioController = new AudioController(ctx, sipCallManager, audioManager, this);

        // The ready flag is set before queued push notifications are processed in the background,
        // so any check made during that processing sees the controller as configured.
        isInitCompleted = true;
        pushNotificationsManager.processNextInBackground();
    }

    /**
     * Live meeting specific configuration. Minimal required configurations for initialization.
     * 
     * @param callInfoLoader
     *            - CallInfoLoader (initialize in Launcher)
     * @param activity
     *            - MainActivity (for notifications)
     * @param customApplicationName
     *            - sdk initialization requires app name
     */
    @Override
    public void configureLiveMeeting(CallInfoSubscriber callInfoLoader, Class<?> activity, String customApplicationName)
    {
        // Live meeting path: no XML is parsed here, so config keeps its earlier value. While
        // config is null, getUCConfiguration hands out default ClientSettings.
        handleLogging(customApplicationName);
        this.voipManager = new VoIPManager();
        XsiManager.debugHelper();
        Call911.debugHelper();
        SQLiteDatabase.loadLibs(ctx);
        Configuration config = ctx.getResources().getConfiguration();
        // This local value only picks the logged version string and isFullScreenMode; the isTablet
        // field is not assigned here.
        boolean isTablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isTablet) {
            AppLogger.logDebug(TAG, "Device: Tablet. Version: " + ctx.getString(R.string.version_tablet));
        } else {
            AppLogger.logDebug(TAG, "Device: Phone. Version: " + ctx.getString(R.string.version_mobile));
        }

        // Phones run in full-screen mode and tablets do not, so on a tablet isTabletSpecific
        // depends on the isTablet field.
        this.isFullScreenMode = !isTablet;
        sipConnectionManager = new SipConnectionManager(ctx, null);
        notificationManager = new CallNotificationManager(ctx, this, activity);
        callIntentHelper = new CallIntentHelper(ctx, activity);

        sipCallManager = new SipCallManager(ctx, this, voipManager, phoneCallStateHandler, callInfoLoader);
        sipCallManager.setSipEventsListener(this);
        audioController = new AudioController(ctx, sipCallManager, audioManager, this);

        // Calls made through the live meeting setup end without the call-terminated toast.
        showCallTerminatedToast = false;
        isInitCompleted = true;
        pushNotificationsManager.processNextInBackground();
    }

    @Override
    public void deinit()
    {
        // Resets the voicemail count, XSI call logic, cached call settings and config, and drops a
        // pending incoming-call timeout. SIP, audio and notification managers are kept.
        this.vmCount = 0;
        if (this.xsiCallManager != null) {
            this.xsiCallManager.clearXsiCallLogic();
            this.xsiCallManager = null;
        }
        this.callSettingsData = null;
        this.config = null;
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
    }

    public boolean isInitCompleted()
    {
        return isInitCompleted;
    }

    @Override
    public void refreshPushToken()
    {
        PushTokenManager.refreshToken();
    }

    @Override
    public void unregisterPushToken()
    {
        PushTokenManager.unregisterToken();
    }

    /**
     * Returns the initialized CallController singleton.
     * 
     * @return the instance
     */
    public static synchronized CallController getInstance()
    {
        return instance;
    }

    private void handleLogging(String customApplicationName)
    {
        // When the host disables logs, every logging preference is switched off before
        // isLoggingEnabled is read below. The result is that the disabled branch runs.
        if (callCallbacks.areLogsDisabled()) {
            AppPreferences.setLoggingEnabled(false);
            AppPreferences.setPacketLoggingEnabled(false);
            AppPreferences.setLogWritingEnabled(false);
            AppPreferences.setCrashReportingEnabled(false);
            AppPreferences.setCallQualityInfoEnabled(false);
        }

        // Stays empty if the package lookup throws. AppLogger.initialize is then skipped as well,
        // because it sits inside the same try.
        String versionName = "";
        try {
            versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            // The app label names the log unless a custom name is passed, as configureLiveMeeting
            // does.
            AppLogger.initialize(customApplicationName == null ? ctx.getString(ctx.getApplicationInfo().labelRes) : customApplicationName, versionName,
                    VoIPFactory.getVersion());
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Native logging and the crash libraries are loaded before setLoggingInfo adds the native
        // adapter and starts the crash handler.
        initNativeLogging();
        boolean isEnabled = AppPreferences.isLoggingEnabled();
        if (isEnabled) {
            // With logging on, file writing follows its own preference and uses the AppLogger
            // directory. With logging off, console, file and native logging are all disabled, with
            // empty path and version.
            setLoggingInfo(true, AppPreferences.isLogWritingEnabled(), AppLogger.getLogsDirectory().getAbsolutePath(), versionName);
        } else {
            setLoggingInfo(false, false, "", "");
        }
    }

    private void initNativeLogging()
    {
        // setup logging on adding a listener
        Logger.initLogging();
        // load crash libs
        BacktraceV4Loader.loadBacktraceLibrary();
        BacktraceV5PlusLoader.loadBacktraceLibrary();
    }

    /**
     * enable/disabling of logs
     * 
     * @param isLoggingEnabled
     * @param isWritingEnabled
     * @param logsDirectory
     */
    @Override
    public void setLoggingInfo(boolean isLoggingEnabled, boolean isWritingEnabled, String logsDirectory, String versionName)
    {
        // Console logging and the native adapter are switched together, so native lines reach
        // AppLogger only while console logging is on.
        if (isLoggingEnabled) {
            AppLogger.enableConsoleLogging();
            Logger.addAdapter(nativeLogger);
        } else {
            Logger.removeAdapter(nativeLogger);
            AppLogger.disableConsoleLogging();
        }
        if (isWritingEnabled) {
            AppLogger.enableFileLogging();
        } else {
            AppLogger.disableFileLogging();
        }
        // The native crash handler is re-initialised with the same flags, directory and version on
        // every settings change.
        NativeCrashHandler.initialize(isLoggingEnabled, isWritingEnabled, logsDirectory, versionName);
    }

    /**
     * @return the context
     */
    public Context getContext()
    {
        return ctx;
    }

    /**
     * @return the sipCallManager
     */
    public SipCallManager getSipCallManager()
    {
        return sipCallManager;
    }

    /**
     * get a reference to uc configuration info.
     * 
     * @return
     */
    public ClientSettings getUCConfiguration()
    {
        // Never returns null. While no config is loaded, each call builds a fresh default
        // ClientSettings, so checks read default values instead of failing.
        return config == null ? new ClientSettings() : config;
    }

    public SecurityClassificationManager getSecurityClassificationManager()
    {
        return securityClassificationManager;
    }

    /*
     * =======================================================================================
     * Create/manage XSI and SIP connections
     * =======================================================================================
     */

    /**
     * new PN was received, pass it to pnmanager for processing.
     * 
     * @param data
     */
    @Override
    public boolean onNewPushNotification(HashMap<String, String> data)
    {
        // Returns whatever PushNotificationManager reports for this data.
        return pushNotificationsManager.onNewPushNotification(data);
    }

    /**
     * Returns instance of xsi manager.<br/>
     * In case an instance is not initialized yet, it will be created.
     * 
     * @return
     */
    public XsiManager getXsiManager() throws Exception
    {
        // Double-checked locking on the class object. The unlocked read skips the lock once an
        // instance exists, and the second read under the lock stops two threads from both creating
        // one.
        if (this.xsiManager == null) {
            synchronized (CallController.class) {
                if (this.xsiManager == null) {

                    // Instantiate the XSI manager.
                    this.xsiManager = new XsiManager(XsiCallManager.createXsiSettings());
                }
            }
        }
        return this.xsiManager;
    }

    /**
     * get rid of XsiManager object, logging it out and releasing its resources.
     */
    public void clearXsiManager()
    {
        synchronized (CallController.class) {
            // The field is cleared before logout starts, so getXsiManager can build a new instance
            // at once. The old instance is released only inside its logout callback, after the
            // request finishes.
            final XsiManager xsiManagerVar = xsiManager;
            if (xsiManagerVar != null) {
                xsiManager = null;

                xsiManagerVar.jLogout(new IResultCallback() {
                    @Override
                    public void onRequestFinished(int errorCode, Variant result, int httpCode, Map<String, String> responseHeaders)
                    {
                        xsiManagerVar.release();
                    }
                });
            }
        }
    }

    /**
     * get rid of XsiManager object and create a new one.
     */
    public void recreateXsiManager()
    {
        // Clear, then get: the replacement exists right away, without waiting for the old
        // instance's logout to finish.
        this.clearXsiManager();
        try {
            this.getXsiManager();
        } catch (Exception e) {
            AppLogger.logException(TAG, "Cannot recreateXsiManager", e);
        }
    }

    /**
     * get the PhoneCallStateHandler.
     * 
     * @return
     */
    public PhoneCallStateHandler getPhoneCallStateHandler()
    {
        return this.phoneCallStateHandler;
    }

    /**
     * missed calls counter, increment the number of missed call
     */
    public void notifyNewMissedCall()
    {
        // Plain unsynchronised counter with no upper bound.
        newMissedCallsCount++;
    }

    /**
     * missed calls counter, reset the number of missed call
     */
    public void notifyNewMissedCallsResolved()
    {
        newMissedCallsCount = 0;
    }

    /**
     * missed calls counter, get the current number of missed call
     * 
     * @return
     */
    @Override
    public int getNewMissedCallsCount()
    {
        return newMissedCallsCount;
    }

    @Override
    public int getVMCount()
    {
        return this.vmCount;
    }

    public void notifyVoiceMailMessageCountChanged(int vmMessages)
    {
        // update the vm status
        if (vmMessages > 0 && !TextUtils.isEmpty(getUCConfiguration().getVoicemailCenterNumber())) {
            // Only a changed count posts the notification again.
            if (this.vmCount != vmMessages) {
                this.vmCount = vmMessages;
                this.notificationManager.showVoicemailNotification(vmMessages);
            }
        } else {
            this.vmCount = 0;
            this.notificationManager.cancelVoicemailNotification();
        }

    }

    /**
     * get the notification manager
     * 
     * @return the notificationManager
     */
    @Override
    public CallNotificationManager getAppNotificationManager()
    {
        return this.notificationManager;
    }

    /**
     * get the SIP Connection manager.
     * 
     * @return
     */
    @Override
    public SipConnectionManager getSipConnectionManager()
    {
        return this.sipConnectionManager;
    }

    /**
     * on PN Register failed, relay the status change to SCM.
     */
    public void onPNRegisterFailed()
    {
        this.sipConnectionManager.onPushUnavailable();
    }

    /**
     * on PN Register successful, relay the status change to SCM.
     */
    public void onPNRegisterSuccesfull()
    {
        this.sipConnectionManager.onPushRegistered();
    }

    /**
     * get the bssc settings from server
     * 
     * @return
     * @throws XsiException
     */
    @Override
    public CallSettings2 getCallSettingsData() throws XsiException
    {
        // Fetches the settings over XSI on the calling thread, caches them and gives them to the
        // host. An XsiException propagates before either happens, leaving the cache as it was.
        // Needs xsiRequestManager, which is set by configure or recreateXsiManagers.
        this.callSettingsData = this.xsiRequestManager.getCallForwardingSettings();
        callCallbacks.storeCallSettings(this.callSettingsData);

        return this.callSettingsData;
    }

    @Override
    public CallSettings2 getCachedCallSettingsData()
    {
        // Returns the last fetched settings, or null if none were fetched yet or deinit has run.
        return this.callSettingsData;
    }

    /**
     * Retrieve PN connection state.
     * 
     * @return
     */
    public boolean arePNConnected()
    {
        // Push counts as connected only when the config enables it and the SIP connection manager
        // reports a live push connection.
        return getUCConfiguration().isPushNotificationEnabled() && sipConnectionManager.isPushConnected();
    }

    public XsiClient getXsiRequestManager()
    {
        return this.xsiRequestManager;
    }

    @Override
    public boolean isNativeCallInProgress()
    {
        return this.phoneCallStateHandler.isPhoneCallInProgress();
    }

    @Override
    public void addNativeCallListener(TelephonyStateListener l)
    {
        this.phoneCallStateHandler.addListener(l);
    }

    @Override
    public void setRejectOnNativeCallAnswered()
    {
        // Marks a handover as pending in SipCallManager.
        this.sipCallManager.setHandoverPending();
    }

    public boolean canCallEmergencyNumbers()
    {
        return this.phoneCallStateHandler.canCallEmergencyNumbers();
    }

    public void removePhoneStateListener(TelephonyStateListener l)
    {
        this.phoneCallStateHandler.removeListener(l);
    }

    public CallIntentHelper getCallIntentHelper()
    {
        return callIntentHelper;
    }

    public XsiCallManager getXsiCallManager()
    {
        return this.xsiCallManager;
    }

    @Override
    public void recreateXsiManagers(XsiClient xsiRequestManager)
    {
        this.xsiRequestManager = xsiRequestManager;
        // Locking on XsiCallManager.class keeps two recreations from overlapping. The old call
        // logic is cleared before its replacement is built.
        synchronized (XsiCallManager.class) {
            if (this.xsiCallManager != null) {
                this.xsiCallManager.clearXsiCallLogic();
            }
            this.xsiCallManager = new XsiCallManager(ctx, phoneCallStateHandler);
        }
    }

    /**
     * get the PN retrieve FAC code.
     * 
     * @return
     */
    public String getFacPNRetrieve()
    {
        // The FAC getters read from voipManager, which exists only after configure or
        // configureLiveMeeting.
        return voipManager.getFacPNRetrieve();
    }

    /**
     * get the call pull FAC code.
     * 
     * @return - the FAC code in string format.
     */
    public String getFacCallPull()
    {
        return voipManager.getFacCallPull();
    }

    /**
     * get the call park FAC code.
     * 
     * @return - the FAC code in string format.
     */
    public String getFacCallPark()
    {
        return voipManager.getFacCallPark();
    }

    /**
     * get the call retrieve FAC code.
     * 
     * @return - the FAC code in string format.
     */
    public String getFacCallRetrieve()
    {
        return voipManager.getFacCallRetrieve();
    }

    public String getCurrentUsername()
    {
        // Each of these getters reads one value from the XSI client. They return empty text, or -1
        // for getTokenType, when no client is set.
        return xsiRequestManager != null ? xsiRequestManager.getUserId() : "";
    }

    public String getCurrentPassword()
    {
        return xsiRequestManager != null ? xsiRequestManager.getPassword() : "";
    }

    public int getTokenType()
    {
        return xsiRequestManager != null ? xsiRequestManager.getPort() : -1;
    }

    public String getCurrentDomain()
    {
        return xsiRequestManager != null ? xsiRequestManager.getServerUrl() : "";
    }

    public String getCurrentActionsPath()
    {
        return xsiRequestManager != null ? xsiRequestManager.getClientId() : "";
    }

    /**
     * Can use external dialpad implementation in certain devices.
     * 
     * @return
     */
    public boolean useExternalDialpadImplementation()
    {
        return useExternalDialpadImplementation;
    }

    public boolean ignoreRemoteOffice()
    {
        return ignoreRemoteOffice;
    }

    public boolean isTabletSpecific()
    {
        // True only for a tablet outside full-screen mode. It keeps the proximity lock off, gates
        // updateCallSecurity and picks the tablet call functions.
        return (isTablet && !isFullScreenMode);
    }

    @Override
    public boolean isTablet()
    {
        return this.isTablet;
    }

    @Override
    public boolean isSipActive()
    {
        // SIP counts as active when audio is enabled, VoIP mode is either not configured or
        // switched on by the user, and the network allows VoIP. Example: VoIP mode configured but
        // off in preferences gives false even on Wi-Fi.
        boolean voipModeActive = true;

        ClientSettings ucConfig = getUCConfiguration();
        if (ucConfig.isVoipModeEnabled()) {
            if (!AppPreferences.isVoipModeActive()) {
                voipModeActive = false;
            }
        }
        return isAudioEnabled() && voipModeActive && isVoipOnCellularAndEnabledOrOnWiFI();
    }

    /**
     * Returns true if the app is not on mobile network or voip over cellular is enabled.
     *
     * @return
     */
    public boolean isVoipOnCellularAndEnabledOrOnWiFI()
    {
        ClientSettings ucConfig = getUCConfiguration();

        // userControlled means the config leaves cellular VoIP to the user and the user has turned
        // it off; the always-off state forbids it outright. Example: on mobile data with
        // user-control and the preference off, the result is false. Off a mobile network, the
        // result is true whatever the settings.
        boolean userControlled = "user-control".equals(ucConfig.getVoipOverCellularState()) &&
                !AppPreferences.isVoipOverCellularEnabled();
        boolean voipOverCelluarConfigDisabled = "always-off".equals(ucConfig.getVoipOverCellularState());

        // false if the user is on mobile network and voip over celluar is disabled
        return !sipConnectionManager.isOnMobileNetwork() || !(voipOverCelluarConfigDisabled || userControlled);
    }

    /**
     * Returns true if the app is on mobile network and voipOverCelluarState = always-on-warn.
     */
    public boolean shouldShowVoipCallWarning()
    {
        // Only the always-on-warn state on a mobile network asks for a warning.
        // isVoipOnCellularAndEnabledOrOnWiFI still lets such calls through.
        return sipConnectionManager.isOnMobileNetwork() && "always-on-warn".equals(getUCConfiguration().getVoipOverCellularState());
    }

    @Override
    public boolean isSipConnected()
    {
        // Requires audio to be enabled before asking the VoIP manager, so an unlicensed or
        // unconfigured app reports not connected.
        return isAudioEnabled() && voipManager.isSipConnected();
    }

    public boolean isRegLessReady()
    {
        // Registration-less calls need the one-time VoIP config flag and a ready VoIP manager.
        return getUCConfiguration().isOneTimeVoipEnabled() && voipManager.isRegLessReady();
    }

    public VoIPManager getVoipManager()
    {
        return voipManager;
    }

    public void setVOIPOverCellularState(boolean enable)
    {
        voipManager.setVOIPOverCellularState(enable);
    }

    @Override
    public boolean isVideoEnabled()
    {
        ClientSettings config = getUCConfiguration();
        // Video needs the license, camera and audio permissions, config support, SIP credentials
        // and at least one camera. The config null check can never fail here, since
        // getUCConfiguration never returns null.
        return (isVideoLicensed && DeviceUtils.hasCameraAndAudioPermissions()) && config != null && config.isVideoSupported() && config.hasSipCredentials()
                && Camera.getNumberOfCameras() > 0;
    }

    @Override
    public boolean isUvsVideoEnabled()
    {
        ClientSettings config = getUCConfiguration();
        // The UVS variants add a room type equal to "UVS", in any case, and the matching UVS
        // license on top of the base audio or video check.
        return isVideoEnabled() && config != null && "UVS".equalsIgnoreCase(config.getMyRoomType()) && isUvsVideoLicensed;
    }

    @Override
    public boolean isAudioEnabled()
    {
        ClientSettings config = getUCConfiguration();
        // Audio needs config support, SIP credentials and the audio license; with no config
        // loaded, the default settings decide.
        return config != null && config.isAudioSupported() && config.hasSipCredentials() && isAudioLicensed;
    }

    @Override
    public boolean isUvsAudioEnabled()
    {
        ClientSettings config = getUCConfiguration();
        return isAudioEnabled() && config != null && "UVS".equalsIgnoreCase(config.getMyRoomType()) && isUvsAudioLicensed;
    }

    @Override
    public void addScreenstateListener(ScreenStateListener listener)
    {
        screenReceiver.addListener(listener);
    }

    @Override
    public void removeScreenstateListener(ScreenStateListener listener)
    {
        screenReceiver.removeListener(listener);
    }

    @Override
    public boolean isScreenOff()
    {
        return screenReceiver.isScreenOff();
    }

    public ThreadSafePreferenceStore getPreferenceManager()
    {
        return this.preferenceManager;
    }

    public boolean hasBluetoothHardware()
    {
        // A null default adapter means the device has no Bluetooth hardware.
        return this.bluetoothAdapter != null;
    }

    /**
     * Register the listener for call events. To stop listening, call {@link #removeCallEventsListener(CallEventsListener)}.
     */
    @Override
    public void setCallEventsListener(CallEventsListener callEventsListener)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "setCallEventsListener: " + callEventsListener);
        this.callEventsListener = callEventsListener;
        if (this.callEventsListener != null) {
        }
    }

    /**
     * Remove the listener for call events.
     */
    @Override
    public void removeCallEventsListener(CallEventsListener callEventsListener)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "removeCallEventsListener: " + callEventsListener);
        // Clears the field only if it holds this exact listener, so a late removal from an old
        // screen cannot wipe a newer screen's listener.
        if (this.callEventsListener == callEventsListener) {
            this.callEventsListener = null;
        }
    }

    /**
     * Register the listener for active call update events. To stop listening, call {@link #removeActiveCallsUpdateListener(ActiveCallsUpdateListener)}.
     */
    public void addActiveCallsUpdateListener(ActiveCallsUpdateListener activeCallsUpdateListener)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "setActiveCallsUpdateListener: " + activeCallsUpdateListener);
        // The contains check keeps a listener from being added twice, so it gets each notification
        // once.
        if (!activeCallsUpdateListeners.contains(activeCallsUpdateListener)) {
            activeCallsUpdateListeners.add(activeCallsUpdateListener);
        }
    }

    /**
     * Remove the listener for active call update events.
     */
    public void removeActiveCallsUpdateListener(ActiveCallsUpdateListener activeCallsUpdateListener)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "removeActiveCallsUpdateListener: " + activeCallsUpdateListener);
        activeCallsUpdateListeners.remove(activeCallsUpdateListener);
    }

    private void notifyUpdateCurrentCalls()
    {
        // Iterates the copy-on-write snapshot, so listeners may remove themselves while being
        // notified.
        for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
            activeCallsUpdateListener.updateCurrentCalls();
        }
    }

    /**
     * Register the listener for communication events. To stop listening, call {@link #removeCommunicationEventsListener(CommunicationEventsListener)}.
     */
    @Override
    public void setCommunicationEventsListener(CommunicationEventsListener communicationEventsListener)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "setCommunicationEventsListener: " + communicationEventsListener);
        this.communicationEventsListener = communicationEventsListener;
        // Also handed to XsiCallManager so XSI events reach the same listener. xsiCallManager must
        // be non-null here; deinit clears it until recreateXsiManagers runs.
        this.xsiCallManager.setCommunicationEventsListener(communicationEventsListener);
    }

    /**
     * Remove the listener for communication events.
     */
    @Override
    public void removeCommunicationEventsListener(CommunicationEventsListener communicationEventsListener)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "removeCommunicationEventsListener: " + communicationEventsListener);
        if (this.communicationEventsListener == communicationEventsListener) {
            this.communicationEventsListener = null;
        }
        // The XsiCallManager removal runs even when the local field held a different listener.
        this.xsiCallManager.removeCommunicationEventsListener(communicationEventsListener);
    }

    /**
     * update uc configuration. should be called on config load.
     */
    @Override
    public void updateConfiguration(String configXml, boolean isVideoLicensed, boolean isUvsVideoLicensed, boolean isAudioLicensed, boolean isUvsAudioLicensed)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "updateConfiguration()");
        // Empty or unparsable XML leaves config null. The is*Enabled checks then fall back to
        // default settings from getUCConfiguration.
        if (TextUtils.isEmpty(configXml)) {
            config = null;
        } else {
            try {
                config = ConfigXmlParser.parseConfig(configXml);
            } catch (IOException exception) {
                AppLogger.logException(TAG, "config can't be parsed", exception);
                config = null;
            }
        }

        this.isAudioLicensed = isAudioLicensed;
        this.isVideoLicensed = isVideoLicensed;
        this.isUvsVideoLicensed = isUvsVideoLicensed;
        this.isUvsAudioLicensed = isUvsAudioLicensed;

        // Feature flags change only while a config exists; without one they keep earlier values.
        if (hasUCConfiguration()) {
            isConferenceEnabled = config.isGroupRoomsAvailable();
            isTransferEnabled = config.isTransferEnabled();
            isCircuitSwitchEnabled = config.isCircuitSwitchEnabled();
            isTestCallsAddRemoveVideoEnabled = config.isTestCallsAddRemoveVideoEnabled();
        }
    }

    /**
     * starts the call clock, or resyncs its count with the call's start time.
     * 
     * @param call
     */
    private void initCallTimer(Call call)
    {
        // The timer is recreated if cancelCallTimer dropped it after the previous last call.
        if (this.callTimer == null) {
            this.callTimer = new Timer();
        }

        // The first call schedules ticks at once and then every 1000 ms. Later calls keep that
        // schedule and only resync the count to the given call's start time, as after a swap or a
        // conference change.
        if (this.callTimerTask == null) {
            this.callTimerTask = new CallTimerTask(callClockListener);
            this.callTimer.schedule(this.callTimerTask, 0, 1000);
        } else {

            Date now = new Date();
            Date callStartTime = call.getStartTime();
            if (callStartTime != null) {
                // Seconds since the call started. A call that began 65000 ms ago gives 65, so the
                // clock shows that call's own duration.
                int newCount = (int) (now.getTime() - callStartTime.getTime()) / 1000;
                this.callTimerTask.resetCurrentCount(newCount);
            }
        }
    }

    private void cancelCallTimer()
    {
        // Both the timer and its task are dropped so the next initCallTimer starts fresh;
        // exceptions from cancel are ignored.
        if (this.callTimer != null) {
            try {
                this.callTimer.cancel();
                this.callTimer = null;
            } catch (Exception e) {
            }
        }
        if (this.callTimerTask != null) {
            try {
                this.callTimerTask.cancel();
                this.callTimerTask = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * handle wake locks
     */
    private void handleWakeLock()
    {
        // Holds a partial wake lock while any call is active and releases all wake locks
        // otherwise. It is run after calls are created or terminated.
        if (sipCallManager.hasActiveCalls()) {
            this.wakeLockManager.requestPartialWakeLock();
        } else {
            this.wakeLockManager.releaseWakeLocks();
        }
    }

    /**
     * notify Application OnBackground
     */
    @Override
    public void notifyApplicationOnBackground()
    {
        // Uses a delayed recheck instead of acting at once. About one second later, with
        // isOnForeground now false, handleProximity releases the proximity lock, unless a newer
        // check cancels the thread first.
        this.isOnForeground = false;
        cancelProximityThread();
        proximityThread = new ProximityThread();
        proximityThread.start();
    }

    /**
     * Cancel proximity wake lock
     */
    private void cancelProximityThread()
    {
        if (this.proximityThread != null) {
            this.proximityThread.cancel();
            this.proximityThread = null;
        }
    }

    /**
     * sets whether the application is on foreground and updates the proximity lock
     */
    public void handleProximity(boolean isOnForeground)
    {
        // Stores the foreground flag, then runs the same proximity decision as every other
        // trigger.
        this.isOnForeground = isOnForeground;
        handleProximity();
    }

    /**
     * handling the proximity lock in relation to call dialogs
     */
    private void handleProximityWithUI(boolean hasDialog)
    {
        // Dialog visibility feeds the same decision: with a dialog shown the lock is released.
        this.hasCallDialog = hasDialog;
        handleProximity();
    }

    /**
     * handle if proximity lock should be acquired or released
     */
    private void handleProximity()
    {
        // While the screen is off nothing changes. With it on, any pending ProximityThread is
        // cancelled because this check replaces it.
        if (!isScreenOff()) {
            cancelProximityThread();
            // Handset means no speakerphone, no Bluetooth audio and no wired headset.
            final boolean isOnHandset = !getSpeakerOn() && !isAudioThroughBluetooth() && !audioManager.isWiredHeadsetOn();
            // The lock is taken only when all five conditions hold: active calls, foreground, not
            // tablet-specific, handset audio, no call dialog. Any one failing releases it; turning
            // on the speaker, for example.
            if (sipCallManager.hasActiveCalls() && isOnForeground && !isTabletSpecific() && isOnHandset && !hasCallDialog) {
                this.wakeLockManager.acquireProximityWakeLock();
            } else {
                this.wakeLockManager.releaseProximityWakeLock();
            }
        }
    }

    public void startCallRecording()
    {
        // Recording commands act on the current call's id and do nothing when there is no current
        // call.
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            voipManager.startCallRecording(currentCall.getId());
        }
    }

    public void stopCallRecording()
    {
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            voipManager.stopCallRecording(currentCall.getId());
        }
    }

    public void pauseCallRecording()
    {
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            voipManager.pauseCallRecording(currentCall.getId());
        }
    }

    public void resumeCallRecording()
    {
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            voipManager.resumeCallRecording(currentCall.getId());
        }
    }

    public void notifyRingSplash()
    {
        notificationManager.showRingSplashNotification();
    }

    /*
     * =======================================================================================
     * Calls
     * =======================================================================================
     */

    public void onCallHandoverStarted()
    {
        // The flag is set before SipCallManager starts the handover, so isCallHandoverInProgress
        // already reads true while it runs.
        isHandoverInProgress = true;
        getSipCallManager().startHandover();
    }

    public void onCallHandoverCompleted(boolean success)
    {
        isHandoverInProgress = false;
        getSipCallManager().onHandoverCompleted(success);
    }

    public boolean isCallHandoverInProgress()
    {
        return isHandoverInProgress;
    }

    @Override
    public boolean isCurrentCall(int callId)
    {
        Call currentCall = getCurrentCall();
        // Compares object identity between the call looked up by id and the current call. An
        // unknown id, or no current call, gives false.
        return currentCall != null && getCall(callId) == currentCall;
    }

    @Override
    public boolean isCurrentlyCalling()
    {
        return sipCallManager.hasActiveCalls();
    }

    @Override
    public boolean isTestCall(String number)
    {
        return sipCallManager.isTestNumber(number);
    }

    public boolean hasTransferTalkFirstCalls()
    {
        return sipCallManager.hasPendingTransferCall();
    }

    @Override
    public boolean hasBackgroundCalls()
    {
        return sipCallManager.hasMultipleCalls();
    }

    @Override
    public boolean hasBackgroundXsiCalls()
    {
        return xsiCallManager.hasBackgroundCall();
    }

    public Call getBackgroundCall()
    {
        // Returns the first entry of the background list when more than one call exists, otherwise
        // null.
        return sipCallManager.hasMultipleCalls() ? (Call) sipCallManager.getBackgroundCalls().get(0) : null;
    }

    @Override
    public Call getCurrentCall()
    {
        return sipCallManager.getCurrentCall();
    }

    /**
     * get a call object by id.
     */
    @Override
    public Call getCall(int id)
    {
        return sipCallManager.getCallById(id);
    }

    @Override
    public void sendDTMF(char dtmf)
    {
        sipCallManager.sendDtmf(dtmf);
    }

    /**
     * returns true, if network connectivity present
     * 
     * @return
     */
    @Override
    public boolean hasNetworkConnectivity()
    {
        return getSipConnectionManager().hasNetwork();
    }

    /**
     * Starts new VoIP call, connecting SIP first if needed.
     * 
     * @param configuration
     * @param remoteuri
     * @param authToken
     * @param muteVideo
     */
    @Override
    public void startVoIPCall(String configuration, final String remoteuri, final String authToken, final boolean muteVideo)
    {
        // Passes every license flag as true, so only config, permissions and network decide
        // whether the call is placed.
        updateConfiguration(configuration, true, true, true, true);

        // Checked in order: camera and audio permissions, then whether SIP may be used on this
        // network, then whether SIP is connected. Only the connected branch and the reconnect
        // branch lead to a call.
        if (!DeviceUtils.hasCameraAndAudioPermissions()) {
            String modules = ctx.getString(R.string.permission_group_camera) + ", " + ctx.getString(R.string.permission_group_audio);
            ToastUtils.showToast(ctx, String.format(ctx.getString(R.string.permission_error), modules));
        } else if (!isSipActive()) {
            ToastUtils.showToast(ctx, ctx.getString(R.string.voip_over_celluar_disabled));
        } else if (isSipConnected()) {
            // makeCall runs on a new named thread so the caller is not blocked. The auth token and
            // mute flag are set before the call that reads them.
            new Thread("VoIPLiveMeetingCallThread") {
                @Override
                public void run()
                {
                    voipManager.setLMAuthToken(authToken);
                    voipManager.setInitialMuteVideo(muteVideo);

                    getSipCallManager().makeCall(true, remoteuri, false, new ArrayList<String>(), false,
                            remoteuri);
                }
            }.start();
        } else {
            // The listener is registered before reconnecting, so a quick login completion is not
            // missed. The call is placed only if SIP is connected once login completes, and only
            // for this login: the listener removes itself.
            sipConnectionManager.addListener(new SipConnectionListener() {
                @Override
                public void onSipLoginCompleted()
                {
                    sipConnectionManager.removeListener(this);
                    voipManager.setLMAuthToken(authToken);
                    voipManager.setInitialMuteVideo(muteVideo);
                    if (isSipConnected()) {
                        new Thread("VoIPLiveMeetingCallThread") {
                            @Override
                            public void run()
                            {
                                getSipCallManager().makeCall(true, remoteuri, false, new ArrayList<String>(), false, remoteuri);
                            }
                        }.start();
                    } else {
                        ToastUtils.showToast(ctx, ctx.getString(R.string.connectionlost));
                    }
                }

                @Override
                public void onSipQuickLoginCompleted()
                {
                }

                @Override
                public void onSipLogoutCompleted()
                {
                }

                @Override
                public void onCallFunctionalityAvailable()
                {
                }

                @Override
                public void onCallFunctionalityUnavailable()
                {
                }
            });

            // The reconnect starts only after the listener is registered.
            sipConnectionManager.reconnectSip2(configuration);
        }
    }

    @Override
    public void disconnectSip()
    {
        voipManager.disconnectSip();
    }

    @Override
    public void muteVideo(boolean mute)
    {
        // Video mute applies to the current call and is skipped when there is none.
        Call current = getCurrentCall();
        if (current != null) {
            voipManager.muteVideo(current.getId(), mute);
        }
    }

    /**
     * Accept the incoming call.
     */
    public void acceptIncomingAudioCall()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "acceptIncomingAudioCall() ");
        // Vibration and the two-minute decline timeout are stopped before the answer goes out, so
        // the timeout cannot reject a call that is being answered.
        vibration.cancelVibrate();
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        if (incomingCall != null) {
            sipCallManager.acceptIncomingCall(incomingCall.getId());
            // Cleared after accepting, so the Bluetooth buttons and declineIncomingCall stop
            // treating it as ringing.
            incomingCall = null;
        }
    }

    /**
     * Accept the incoming call with video.
     */
    public void acceptIncomingVideoCall()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "acceptIncomingVideoCall() ");
        vibration.cancelVibrate();
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        if (incomingCall != null) {
            sipCallManager.acceptIncomingVideoCall(incomingCall.getId());
            incomingCall = null;
        }
    }

    /**
     * Answer the waiting call.
     * 
     * @param isVideoNeeded
     * @param callId
     */
    public void acceptWaitingCall(boolean isVideoNeeded, int callId)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "acceptWaitingCall() " + callId);
        vibration.cancelVibrate();
        // The waiting call is answered by the given id. incomingCall is cleared either way.
        sipCallManager.acceptWaitingCall(isVideoNeeded, callId);
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        incomingCall = null;
    }

    /**
     * Decline the incoming call.
     */
    public void declineIncomingCall()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "declineIncomingCall()");

        if (incomingCall != null) {
            // Rejects through SIP, then tears down locally through closeCalling with isRejected
            // false, so no busy tone plays. Listeners are told after incomingCall is cleared; with
            // no ringing call the method does nothing.
            sipCallManager.rejectCall(incomingCall.getId());

            vibration.cancelVibrate();
            mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
            closeCalling(incomingCall.getId(), false);
            incomingCall = null;

            for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
                activeCallsUpdateListener.onIncomingCallTerminated();
                activeCallsUpdateListener.updateCurrentCalls();
            }
        }
    }

    /**
     * Adds the given calls to the existing conference call.
     * 
     * @param callIds
     */
    private void startAddParticipantWithCallsOnBackground(final int[] callIds)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "startAddParticipantWithCallsOnBackground()");
        // Does nothing when no conference call exists.
        final Call confCall = sipCallManager.getConferenceCall();
        if (confCall != null) {
            new Thread() {
                @Override
                public void run()
                {
                    sipCallManager.addConfParticipantById(callIds);

                    // After the add, the conference is brought to the foreground if another call
                    // is current.
                    if (!isCurrentCall(confCall.getId())) {
                        sipCallManager.swapCalls(confCall);
                    }
                }
            }.start();
        }
    }

    /**
     * Starts a new conference with the given number.
     * 
     * @param number
     */
    private void startConferenceOnBackground(final String number)
    {
        new Thread() {
            @Override
            public void run()
            {
                // Starts a conference with the number, passing whether UVS audio is enabled.
                sipCallManager.addConfParticipant(number, isUvsAudioEnabled());
            }
        }.start();
    }

    /**
     * Add the call participant to the conference, starting a conference if there is none.
     * 
     * @param number
     */
    private void startAddParticipantOnBackground(Activity activity, final String number)
    {
        // The spinner is shown before the work starts. A conference result callback or the 30000
        // ms fallback hides it.
        showBlockingSpinner(activity, R.string.conferencing);
        final Call confCall = sipCallManager.getConferenceCall();
        if (confCall == null) {
            startConferenceOnBackground(number);
        } else {
            new Thread() {
                @Override
                public void run()
                {
                    sipCallManager.addParticipantByNumber(number);
                }

            }.start();
        }
    }

    /**
     * Start the transfer with SIP to the provided number. The current call is transformed.
     * 
     * @param number
     *            - number to transfer to.
     */
    private void startTransferTalkFirstOnBackground(final String number)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "startTransferTalkFirstOnBackground()");
        final Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall == null) {
            dismissBlockingSpinner();
        } else {
            // The video layout is removed before the new call is placed. The new call copies the
            // current call's video flag and carries the current call's id as its transfer id.
            if (currentCall.isVideo() && callEventsListener != null) {
                callEventsListener.removeVideoLayout();
            }
            new Thread() {
                @Override
                public void run()
                {
                    String sipUri = AppUtils.toSipUri(number);
                    sipCallManager.makeCallWithTransferId(currentCall.isVideo(), sipUri, currentCall.getId(), false, null, false, number);
                }
            }.start();
        }
    }

    /**
     * swap between the current call and the background call
     */
    public void swapCalls()
    {
        // Swaps with the first background call, and only when there is one.
        if (hasBackgroundCalls()) {
            swapCalls(getBackgroundCall());
        }
    }

    /**
     * swap between current call and new background call, this will be used when conferencing.
     */
    public void swapCalls(final Call call)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "swapCalls() ");
        Call currentCall = sipCallManager.getCurrentCall();
        // Without a current call nothing is swapped, and the spinner is sent a dismiss message.
        if (currentCall == null) {
            dismissBlockingSpinner();
        } else {
            new Thread("swapCallThread") {
                @Override
                public void run()
                {
                    sipCallManager.swapCalls(call);
                }
            }.start();
        }
    }

    /**
     * switch between front and back camera.
     */
    @Override
    public void swapCamera()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "swapCamera() ");
        Call currentCall = sipCallManager.getCurrentCall();
        try {
            // Errors from the VoIP layer are logged and not rethrown.
            voipManager.swapCamera(currentCall.getId());
        } catch (Exception e) {
            AppLogger.logError(TAG, SUB_TAG + "Exception in swapCamera: " + e.getMessage());
        }
    }

    /**
     * remove video from the current call.
     */
    public void executeRemoveVideo()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "executeRemoveVideo()");
        Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall == null) {
            dismissBlockingSpinner();
        } else {
            // The listener is told right after the remove request is sent, with the call object
            // read before it.
            sipCallManager.removeVideoFromCall();
            if (callEventsListener != null) {
                callEventsListener.onVideoRemoved(currentCall);
            }
        }
    }

    /**
     * a new call has been created. the call can either be incoming/ outgoing.<br/>
     * incoming call is accepted, play the video if applicable and the current call.<br/>
     * outgoing call is should be acknowledged by the application, run the make call/ make Video call.
     * 
     * @param newCallId
     */
    public void startCall(final int newCallId)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "startCall()");
        // Runs on a new thread, so the listener callbacks below are made from that thread.
        new Thread() {
            @Override
            public void run()
            {
                Call call = sipCallManager.getCurrentCall();

                if (call == null) {
                    // Falls back to the new call's id when no call is current yet.
                    call = sipCallManager.getCallById(newCallId);
                }
                if (call == null) {
                    dismissBlockingSpinner();
                } else {

                    // call is already established.
                    if (call.isAccepted()) {
                        // For an already accepted call, the UI is refreshed and the saved
                        // callState picks the replay: INCALL gives onCallStatusIncall, ONHOLD a
                        // local hold notice, ACCEPT_ONHOLD_COMMAND a remote hold notice.
                        updateCurrentCallInfo(call);
                        if (callEventsListener != null) {
                            callEventsListener.callEstablished(call, hasBackgroundCalls());
                            if (callState == CallController.CALLSTATUS_INCALL) {
                                callEventsListener.onCallStatusIncall(call.isFAC() ? true : false, false);
                            } else if (callState == CallController.CALLSTATUS_ONHOLD) {
                                notifyHoldStatus(false);
                            } else if (callState == CallController.CALLSTATUS_ACCEPT_ONHOLD_COMMAND) {
                                notifyHoldStatus(true);
                            }
                        }

                        // play video if applicable.
                        if (call.isVideo()) {
                            // Video starts only for accepted calls in this branch.
                            playVideo();
                        }
                    }

                    else if (call.isOutgoing()) {
                        // An outgoing call that is not yet accepted enters the ringing state. An
                        // incoming video call that is not yet accepted only gets callEstablished.
                        startOutgoingCall(call);
                    } else if (call.isVideo()) {
                        if (callEventsListener != null) {
                            callEventsListener.callEstablished(call, hasBackgroundCalls());
                        }
                    }

                    // In every branch the background view is rebuilt when a second call exists.
                    Call backgroundCall = getBackgroundCall();
                    if (backgroundCall != null && callEventsListener != null) {
                        callEventsListener.rebuildBackgroundCalls(backgroundCall);
                    }

                }
            }
        }.start();
    }

    /**
     * handles transfer/conference/new/new video call
     * 
     * @param activity
     * @param chosenNumber
     * @param name
     */
    @Override
    public void onNumberChosen(final Activity activity, final String chosenNumber, final String name)
    {
        if (TextUtils.isEmpty(chosenNumber)) {
            // An empty number shows a prompt and leaves the mode as it is, so the user can pick
            // again.
            ToastUtils.showToast(activity, activity.getString(R.string.selection_text));
        } else {
            // Request type 1 is set by requestNewSipCall, 2 by the transfer requests and 3 by the
            // conference requests.
            switch (mode.getRequestType()) {
                case 1:
                    // With a video license the user chooses voice or video; without one a voice
                    // call starts directly.
                    if (isVideoLicensed) {
                        showNewCallDialog(activity, chosenNumber);
                    } else {
                        onNumberChosenNewVoiceCall(activity, chosenNumber);
                    }
                    break;
                case 2:
                    boolean hasBackgroundCalls = false;
                    // The SIP requests store 2 and the XSI requests store 1 as the value read by
                    // getCallType. Each reads background calls from its own layer.
                    if (mode.getCallType() == 2) {
                        hasBackgroundCalls = hasBackgroundCalls();
                    } else if (mode.getCallType() == 1) {
                        hasBackgroundCalls = getXsiCallManager().hasBackgroundCall();
                    }
                    ClientSettings ucConfiguration = getUCConfiguration();
                    boolean isTalkFirstTransferEnabled = ucConfiguration.isTalkFirstTransferEnabled();
                    boolean isBlindTransferEnabled = ucConfiguration.isBlindTransferEnabled();
                    // Example: with blind and talk-first both enabled and no background call, the
                    // dialog offers both. With a background call, the blind transfer runs at once.
                    // Blind alone always transfers blind. Talk-first alone, with no background
                    // call, starts talk-first.
                    if ((hasBackgroundCalls && isBlindTransferEnabled) || (isBlindTransferEnabled && !isTalkFirstTransferEnabled)) {
                        onNumberChosenTransferDirect(activity, chosenNumber);
                    } else if (!isBlindTransferEnabled && isTalkFirstTransferEnabled) {
                        if (!hasBackgroundCalls) {
                            onNumberChosenTransferTalkFirst(activity, chosenNumber);
                        } else {
                            AppLogger.logDebug(TAG, "should not be here");
                        }
                    } else {
                        showTransferTypeDialog(activity, chosenNumber, name, hasBackgroundCalls);
                    }
                    break;
                case 3:
                    onNumberChosenConference(activity, chosenNumber);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On transfer show a dialog with following two options:<br/>
     * Transfer Talk First<br/>
     * Blind Transfer
     * 
     * @param activity
     * @param choosenNumber
     */
    private void showTransferTypeDialog(final Activity activity, final String choosenNumber, final String name, boolean hasBackgroundCalls)
    {
        // Rows come from config: without a background call, each enabled option gets a row; with
        // one, only blind is offered. With a background call and blind disabled, the method
        // returns without showing a dialog.
        final ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
        final ClientSettings ucConfiguration = getUCConfiguration();
        final boolean isTalkFirstTransferEnabled = ucConfiguration.isTalkFirstTransferEnabled();
        final boolean isBlindTransferEnabled = ucConfiguration.isBlindTransferEnabled();

        String unatendedTransferText;
        try {

            // If formatting with the name throws, the string without the name argument is used
            // instead.
            unatendedTransferText = activity.getString(R.string.transfer_to_user, name);
        } catch (Exception e) {
            unatendedTransferText = activity.getString(R.string.transfer_to_user);
        }

        String transferTalkFirstText;
        try {
            transferTalkFirstText = activity.getString(R.string.transfer_call_user_first, name);
        } catch (Exception e) {
            transferTalkFirstText = activity.getString(R.string.transfer_call_user_first);
        }

        if (!hasBackgroundCalls) {
            if (isTalkFirstTransferEnabled) {
                items.add(new MenuItem2(transferTalkFirstText, CALLOPTION_ITEM_TRANSFER_ATTENDED));
            }
            if (isBlindTransferEnabled) {
                items.add(new MenuItem2(unatendedTransferText, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
            }
        } else {
            if (isBlindTransferEnabled) {
                items.add(new MenuItem2(unatendedTransferText, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
            } else {
                return;
            }
        }

        final MenuItemAdapter adapter = new MenuItemAdapter(activity, items);

        final ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
        list.setAdapter(adapter);

        final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
        builder.setTitle(R.string.transfer).setCustomView(list).setCancelable(true).setCanceledOnTouchOutside(true);

        // Kept in the field so dismissTransferDialog, which also runs when the last call ends, can
        // close it.
        transferDialog = builder.create();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The dialog is dismissed before acting, which clears hasCallDialog and rechecks
                // proximity.
                dismissTransferDialog();
                final int action = adapter.getEntry(position).getCommand();
                switch (action) {
                    case CALLOPTION_ITEM_TRANSFER_ATTENDED:
                        onNumberChosenTransferTalkFirst(activity, choosenNumber);
                        break;

                    case CALLOPTION_ITEM_TRANSFER_UNATTENDED:
                        onNumberChosenTransferDirect(activity, choosenNumber);
                        break;

                    default:
                        break;
                }
            }
        });

        transferDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Cancelling through back or an outside touch also clears the proximity dialog
                // flag.
                dismissTransferDialog();
            }
        });

        showDialogWithProximityChange(transferDialog);
    }

    /**
     * dismiss transfer dialog
     */
    private void dismissTransferDialog()
    {
        if (transferDialog != null) {
            dismissDialogWithProximityChange(transferDialog);
            transferDialog = null;
        }
    }

    /**
     * on conference dial pad complete is clicked, if sip call in direction to conference. if xsi call refer to chooser.
     */
    @Override
    public void onNumberChosenConference(final Activity activity, final String choosenNumber)
    {
        // A SIP conference adds a participant. An XSI conference places a new XSI call to the
        // number. The mode resets in both cases.
        if (mode.getCallType() == 2) {
            startAddParticipantOnBackground(activity, choosenNumber);
        } else if (mode.getCallType() == 1) {
            makeXsiCall(activity, choosenNumber);
        }
        mode.resetModeChooser();
    }

    /**
     * on Transfer Direct(Blind Transfer/ Semi Supervised) dial pad complete is clicked, if sip call in direction to request. if xsi call refer to chooser.
     */
    @Override
    public void onNumberChosenTransferDirect(final Activity activity, final String choosenNumber)
    {
        if (mode.getCallType() == 2) {
            startDirectTransfer(activity, choosenNumber);
        } else if (mode.getCallType() == 1) {
            // XSI gets the user part of the number with separators stripped.
            String cleaned = PhoneNumberUtils.stripSeparators(AppUtils.getUserPart(choosenNumber));
            getXsiCallManager().startDirectTransfer(activity, cleaned);
        }
        mode.resetModeChooser();
    }

    /**
     * on Transfer Talk First dial pad complete is clicked, if sip call in direction to request. if xsi call refer to chooser.
     */
    @Override
    public void onNumberChosenTransferTalkFirst(final Activity activity, final String choosenNumber)
    {
        if (mode.getCallType() == 2) {
            startTransferTalkFirstOnBackground(choosenNumber);
        } else if (mode.getCallType() == 1) {
            makeXsiCall(activity, choosenNumber);
        }
        mode.resetModeChooser();
    }

    /**
     * start a new XSI Call based on the configuration.
     */
    private void makeXsiCall(Activity activity, String choosenNumber)
    {
        String cleaned = PhoneNumberUtils.stripSeparators(AppUtils.getUserPart(choosenNumber));
        // Checked in order: an SCA deployment uses a mobile call, then XSI call control, then an
        // SCF deployment uses a mobile call, and otherwise the user is asked. Mobile paths get the
        // raw number, XSI the cleaned one.
        if (getUCConfiguration().isMnoScaDeployment()) {
            CallHelper helper = new CallHelper(activity);
            helper.makeMobileCall(choosenNumber);
        } else if (getXsiCallManager().isCallControlEnabled()) {
            getXsiCallManager().startNewCall(activity, cleaned);
        } else if (getUCConfiguration().isMnoScfDeployment()) {
            CallHelper helper = new CallHelper(activity);
            helper.makeMobileCall(choosenNumber);
        } else {
            CallHelper helper = new CallHelper(activity);
            helper.makeVoiceCallAsk(choosenNumber);
        }
    }

    /**
     * shows a call dialog item list giving call for audio or video choice.
     * 
     * @param activity
     * @param choosenNumber
     */
    private void showNewCallDialog(final Activity activity, final String choosenNumber)
    {
        final ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
        // The voice row is always present; the video row needs the video license.
        items.add(new MenuItem2(activity.getString(R.string.contextmenu_voicecall), CallHelper.CONTACT_COMMAND_CALL));
        if (isVideoLicensed) {
            items.add(new MenuItem2(activity.getString(R.string.contextmenu_videocall), CallHelper.CONTACT_COMMAND_VIDEO_CALL, true));
        }

        final MenuItemAdapter adapter = new MenuItemAdapter(activity, items);

        final ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
        list.setAdapter(adapter);

        final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
        builder.setCustomView(list).setCancelable(true).setCanceledOnTouchOutside(true);

        final CustomAlertDialog dialog = builder.create();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                dismissDialogWithProximityChange(dialog);
                final int action = adapter.getEntry(position).getCommand();
                switch (action) {
                    case CallHelper.CONTACT_COMMAND_CALL:
                        onNumberChosenNewVoiceCall(activity, choosenNumber);
                        break;

                    case CallHelper.CONTACT_COMMAND_VIDEO_CALL:
                        onNumberChosenNewVideoCall(activity, choosenNumber);
                        break;

                    default:
                        break;
                }
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dismissDialogWithProximityChange(dialog);
            }
        });
        showDialogWithProximityChange(dialog);
    }

    public void showDialogWithProximityChange(Dialog dialog)
    {
        // The dialog flag is set before the dialog shows, so the proximity lock is released first.
        handleProximityWithUI(true);
        dialog.show();
    }

    public void dismissDialogWithProximityChange(DialogInterface dialog)
    {
        // The flag is cleared before dismiss, so the lock can be taken again once the dialog is
        // gone.
        handleProximityWithUI(false);
        dialog.dismiss();
    }

    /**
     * on new call dial pad complete is clicked.
     * 
     * @param activity
     * @param choosenNumber
     */
    @Override
    public void onNumberChosenNewVoiceCall(Activity activity, final String choosenNumber)
    {
        // A new SIP call is placed only when there is no background call. An XSI request does
        // nothing, and the mode resets in every case.
        if (mode.getCallType() == 2) {
            if (!hasBackgroundCalls()) {
                CallHelper helper = new CallHelper(activity);
                helper.makeVoiceCall(choosenNumber);
            }
        } else if (mode.getCallType() == 1) {
        }
        mode.resetModeChooser();
    }

    /**
     * on new call dial pad complete is clicked.
     * 
     * @param activity
     * @param choosenNumber
     */
    @Override
    public void onNumberChosenNewVideoCall(Activity activity, final String choosenNumber)
    {
        // Same rule as the voice variant: a SIP video call only without a background call, and
        // none for XSI.
        if (mode.getCallType() == 2) {
            if (!hasBackgroundCalls()) {
                CallHelper helper = new CallHelper(activity);
                helper.makeVideoCall(choosenNumber);
            }
        } else if (mode.getCallType() == 1) {
            AppLogger.logDebug(TAG, "New Video Call is not supported for XSI call");
        }
        mode.resetModeChooser();
    }

    /**
     * Start the outgoing call behavior.
     * 
     * @param outgoingCall
     */
    private void startOutgoingCall(Call outgoingCall)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "startOutgoingCall() " + outgoingCall.getId());
        // Video calls tune audio before the state changes and before the listener hears of the
        // ringing call.
        if (outgoingCall.isVideo()) {
            audioController.tuneAudioForVideoCall();
        }
        switchCallState(CallController.CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);
        if (callEventsListener != null) {
            callEventsListener.onCallStatusCallingOrRinging(true, outgoingCall);
        }
    }

    /**
     * retrieves the call state.
     * 
     * @return
     */
    public int getCallState()
    {
        return this.callState;
    }

    /**
     * switch the call state.
     * 
     * @param status
     */
    private void switchCallState(int status)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "switchCallState() callstatus=" + status);
        // Every state change passes here and is logged with its numeric value.
        this.callState = status;
    }

    /**
     * notifies application about hold stat change.<br/>
     * 
     * @param isRemoteHold
     */
    private void notifyHoldStatus(boolean isRemoteHold)
    {
        if (callEventsListener != null) {
            // The flag tells the screen whether the far end (true) or this side (false) placed the
            // hold.
            callEventsListener.onCallStatusHold(isRemoteHold);
        }
    }

    /*
     * =======================================================================================
     * Call Functions
     * =======================================================================================
     */

    public boolean isTransferEnabled()
    {
        return isTransferEnabled;
    }

    public boolean isConferenceEnabled()
    {
        return isConferenceEnabled;
    }

    public boolean isCircuitSwitchEnabled()
    {
        return isCircuitSwitchEnabled;
    }

    @Override
    public boolean isCallParkEnabled()
    {
        return config.isCallParkEnabled() && !TextUtils.isEmpty(getFacCallPark()) && !TextUtils.isEmpty(getFacCallRetrieve());
    }

    @Override
    public boolean isCallPullEnabled()
    {
        // Call pull needs support in config and a non-empty pull code from the VoIP manager.
        return config.isCallPullSupported() && !TextUtils.isEmpty(getFacCallPull());
    }

    /*
     * =======================================================================================
     * Call Information
     * =======================================================================================
     */

    @Override
    public IAudioController getAudioController()
    {
        return audioController;
    }

    /*
     * =======================================================================================
     * misc
     * =======================================================================================
     */

    private boolean isCallQualityInfoEnabled()
    {
        return AppPreferences.isCallQualityInfoEnabled();
    }

    public boolean isDebuggable()
    {
        return isDebuggable;
    }

    public boolean hasCallSecurity()
    {
        return this.hasCallSecurity;
    }

    public void updateCallSecurity(final boolean hasCallSecurity)
    {
        // The value is updated only outside the tablet-specific layout; there it keeps its last
        // value.
        if (!isTabletSpecific()) {
            this.hasCallSecurity = hasCallSecurity;
        }
    }

    public void requestNewSipCall()
    {
        // setModeChooser gets 2 from the SIP requests and 1 from the XSI ones, the values
        // onNumberChosen compares with getCallType. The second value matches the number passed to
        // requestNumber, and SIP transfer and conference also store the call id.
        this.mode.setModeChooser(2, 1);
        this.callCallbacks.requestNumber(1);
    }

    public void requestSipTransfer(int callId)
    {
        this.mode.setModeChooser(2, 2, callId);
        this.callCallbacks.requestNumber(2);
    }

    public void requestSipConference(int callId)
    {
        this.mode.setModeChooser(2, 3, callId);
        this.callCallbacks.requestNumber(3);
    }

    public void requestXsiTransfer()
    {
        this.mode.setModeChooser(1, 2);
        this.callCallbacks.requestNumber(2);
    }

    public void requestXsiConference()
    {
        this.mode.setModeChooser(1, 3);
        this.callCallbacks.requestNumber(3);
    }

    public void onNewCallPushNotification()
    {
        this.callCallbacks.onNewCallPushNotification();
    }

    /**
     * check the voicemail. run in a thread.
     */
    public void checkVoiceMail()
    {
        new Thread() {
            @Override
            public void run()
            {
                // Fetches only when push is enabled or audio is off, MWI is on, and the cached
                // settings from getCallSettingsData show voice messaging. Before those settings
                // are fetched, nothing happens.
                if ((getUCConfiguration().isPushNotificationEnabled() || !isAudioEnabled()) && getUCConfiguration().isMwiEnabled() && callSettingsData != null
                        && callSettingsData.hasVoiceMessaging()) {
                    try {

                        HashMap<String, String> vmMessagesBundle = getXsiRequestManager().getUserProfileBundle();
                        VoiceMailNotification pn = new VoiceMailNotification();
                        pn.loadFromData(vmMessagesBundle);
                        // The count goes through notifyVoiceMailMessageCountChanged, so only a
                        // changed count posts a notification.
                        notifyVoiceMailMessageCountChanged(pn.getNewVoiceMailCount());

                    } catch (XsiException e) {
                        AppLogger.logException(TAG, "Error while fetching VMs via XSI", e);
                    }
                }
            }
        }.start();
    }

    @Override
    public boolean isBluetoothDeviceAvailable()
    {
        return audioController.isBluetoothDeviceAvailable();
    }

    @Override
    public boolean isWaitingForAudioRouteChange()
    {
        return audioController.isWaitingForAudioRouteChange();
    }

    @Override
    public boolean isAudioThroughBluetooth()
    {
        return audioController.isAudioThroughBluetooth();
    }

    @Override
    public boolean getSpeakerOn()
    {
        return audioController.getSpeakerOn();
    }

    @Override
    public void audioThroughSpeaker()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "audioThroughSpeaker()");
        audioController.audioThroughSpeaker();
    }

    @Override
    public void audioThroughHandset()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "audioThroughHandset()");
        audioController.audioThroughHandset();
    }

    @Override
    public void audioThroughBluetooth()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "audioThroughBluetooth()");
        audioController.audioThroughBluetooth();
    }

    public void switchSpeakerphone(boolean on)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "switchSpeakerphone()");
        // On models without a usable handset, turning the speaker off is refused with a toast and
        // the speaker is kept on.
        if (!on && audioController.isHandsetDisabledModel()) {
            ToastUtils.showToast(ctx, ctx.getString(R.string.feature_not_supported));
            on = true;
        }
        audioController.switchSpeakerphone(on);
    }

    @Override
    public void onSpeakerPhoneSwitched(boolean on)
    {
        AppLogger.logDebug(TAG, "[proximity] CallController::onSpeakerPhoneSwitched::handleProximity()");
        // Proximity is rechecked first, since speaker on must release the proximity lock.
        handleProximity();
        CallEventsListener listener = callEventsListener;
        if (listener != null) {
            listener.onSpeakerPhoneSwitched(on);
            listener.updateAudioSourceUI();
        }
    }

    @Override
    public void onHeadSetStateChange(boolean on)
    {
        // Plugging in a headset turns the speaker off. Unplugging it, when Bluetooth is not
        // carrying audio, turns the speaker on only for video calls or handset-disabled models,
        // and off otherwise.
        if (on) {
            if (sipCallManager.hasActiveCalls()) {
                switchSpeakerphone(false);
            }
        } else {
            if (sipCallManager.hasActiveCalls()) {
                if (!isBluetoothDeviceAvailable() || !audioController.isAudioThroughBluetooth()) {
                    switchSpeakerphone(sipCallManager.isCurrentCallVideo() || audioController.isHandsetDisabledModel());
                }
            }
        }
    }

    /**
     * notification that volume button is pressed. return true if should stop propagation of the event.
     * 
     * @return
     */
    public boolean handleVolumeUpDownButtons()
    {
        // While a call rings, the volume keys silence the ringtone and vibration and consume the
        // key event.
        if (sipCallManager.hasIncomingCall()) {
            stopRingtone();
            vibration.cancelVibrate();
            return true;
        }
        return false;
    }

    /*
     * ************************************************************** Integration for the Dialpad
     * **************************************************************
     */

    /**
     * Shows the main activity dialpad tab ui. Called when the application needes to change dialpad parenting.
     */
    public void showDialpadTab()
    {
        for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
            activeCallsUpdateListener.showDialpadTab();
        }
    }

    /**
     * Hides the main activity dialpad tab ui. Called when the application needes to change dialpad parenting.
     */
    public void hideDialpadTab()
    {
        for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
            activeCallsUpdateListener.hideDialpadTab();
        }
    }

    /**
     * Shows the chat tab on top of the call activity.
     */
    public void showChatTab()
    {
        for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
            activeCallsUpdateListener.showChatTab();
        }
    }

    /**
     * get all the active calls, sorted by call id.
     *
     * @return
     */
    public ArrayList<CallDisplayInfo> getCurrentCalls()
    {
        final ArrayList<CallDisplayInfo> callList = new ArrayList<>();
        // we only run this if there is any call in progress
        Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall != null) {
            // HashMap iteration order is unspecified, so the list is sorted by call id afterwards
            // to keep rows in a stable order.
            HashMap<Integer, Call> calls = sipCallManager.getCallsMap();
            boolean hasActiveFAC = false;
            for (HashMap.Entry<Integer, Call> entry : calls.entrySet()) {
                Call call = entry.getValue();
                // The room name from the host wins; the call's own display name fills in when it
                // is empty.
                String displayName = getRoomCallName(call);
                if (TextUtils.isEmpty(displayName)) {
                    displayName = call.getDisplayName();
                }
                CallDisplayInfo callItem = new CallDisplayInfo(call.getId(), !hasActiveFAC);
                callItem.setNameAndNumber(displayName, call.getDisplayNumber());
                callList.add(callItem);
            }
            // sort based on id
            Collections.sort(callList, new SortByCallID());
        }
        return callList;
    }

    @Override
    public ArrayList<Call> getAllCalls()
    {
        // Returns the list straight from SipCallManager.
        return sipCallManager.getCallsList();
    }

    /**
     * handles last call terminated.
     */
    private void handleLastCallTerminated(boolean isRejected)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "handleLastCallTerminated() isRejected =" + isRejected);

        // Order: dialogs and timer go first, the state becomes 5, and a busy tone plays only for a
        // rejected call. Then listeners, spinner, notification and host are told, and resources
        // are released last.
        if (this.callEventsListener != null) {
            this.callEventsListener.dismissCallDialogs();
        }

        cancelCallTimer();
        switchCallState(CallController.CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED);
        if (isRejected) {
            // The tone player is recreated if it is missing.
            if (callTonePlayer == null) {
                callTonePlayer = new CallTonePlayer(ctx);
            }
            callTonePlayer.playBusyTone();
        }

        if (this.callEventsListener != null) {
            this.callEventsListener.onLastCallTerminated(isRejected);
        }

        dismissTransferDialog();

        notifyUpdateCurrentCalls();

        dismissBlockingSpinner();
        if (this.communicationEventsListener != null) {
            communicationEventsListener.onCallEnded();
        }

        // handle notification
        getAppNotificationManager().cancelCallingNotification();
        notifyNoCall();
        releaseResources();
    }

    /**
     * Release all the resources when last call terminates
     */
    private void releaseResources()
    {
        // Clears the dialog flag, releases audio routing, stops vibration and drops every wake
        // lock, the proximity lock included.
        hasCallDialog = false;
        audioController.release();
        vibration.cancelVibrate();
        wakeLockManager.releaseWakeLocks();
    }

    /**
     * handles when an established call terminates and there are other calls
     * 
     * @param closedCallId
     */
    private void handleCallTerminated(int closedCallId)
    {
        if (this.callEventsListener != null) {
            this.callEventsListener.dismissCallDialogs();
        }

        // Works from whichever call SipCallManager now treats as current.
        Call newCurrentCall = getCurrentCall();
        if (newCurrentCall == null) {
            if (this.callEventsListener != null) {
                this.callEventsListener.removeVideoLayout();
            }
            dismissBlockingSpinner();
        }

        // if call status and call is waiting, lets present the call in screen and change screen.
        else if (newCurrentCall.getState() == 4) {
            // State 4 is the value onCallTerminated treats as a waiting call. Here the call is
            // made incoming and passed through onNewIncomingCall, which restarts the two-minute
            // timeout and sends the call intent.
            newCurrentCall.updateIncoming();

            for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
                activeCallsUpdateListener.onWaitingCallTerminated();
            }
            if (this.callEventsListener != null) {
                this.callEventsListener.rebuildBackgroundCalls(getBackgroundCall());
                this.callEventsListener.updateMuteUIControls(newCurrentCall.isMuted());
                this.callEventsListener.refreshCallFunctions();
                this.callEventsListener.removeVideoLayout();
            }
            updateCurrentCallInfo(newCurrentCall);

            onNewIncomingCall(newCurrentCall);

        }

        // else we should handle gracefully
        else if (newCurrentCall != null) {
            // A talk-first transfer call whose partner call just ended becomes a normal call.
            if (newCurrentCall.isTransferTalkFirst() && newCurrentCall.getTransferTalkFirstId() == closedCallId) {
                newCurrentCall.transformToNormalCall();
            }
            if (this.callEventsListener != null) {
                this.callEventsListener.rebuildBackgroundCalls(getBackgroundCall());
                this.callEventsListener.updateMuteUIControls(newCurrentCall.isMuted());
                this.callEventsListener.refreshCallFunctions();
                this.callEventsListener.updateVideoLayout(newCurrentCall);
            }
            if (newCurrentCall.isVideo()) {
                playVideo();
            }
            updateCurrentCallInfo(newCurrentCall);

            // The state follows the new call: ONHOLD with a local hold notice if it is held,
            // INCALL otherwise.
            if (newCurrentCall.isOnHold()) {
                switchCallState(CallController.CALLSTATUS_ONHOLD);
                notifyHoldStatus(false);
            } else {
                switchCallState(CallController.CALLSTATUS_INCALL);
            }
            if (this.callEventsListener != null) {
                this.callEventsListener.updateCallHoldAndVideoButtons(newCurrentCall);
            }
            if (this.communicationEventsListener != null) {
                communicationEventsListener.onCallEnded();
            }
            // The calling notification switches to the new current call.
            notificationManager.startCallingNotificationService(newCurrentCall);

        }
    }

    /*
     * =======================================================================================
     * Incoming/Outgoing calls
     * =======================================================================================
     */

    /**
     * Handles proper disruption of the existing calls, ui, hold changes, other as a last step, when a call is closed such as a complete after transfer.
     * 
     * @param closedCallId
     */
    private void closeCalling(int closedCallId, boolean isRejected)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "closeCalling() callId= " + closedCallId + " isRejected =" + isRejected);
        // The video session entry and any pending merge are dropped before the branch.
        videoSessions.remove(closedCallId);
        isWaitingForMerge = false;
        // Whether calls remain decides between the per-call teardown and the last-call teardown.
        if (sipCallManager.hasActiveCalls()) {
            handleCallTerminated(closedCallId);
        } else { // last call
            handleLastCallTerminated(isRejected);
        }
    }

    /**
     * update the current call UI based on a call.
     */
    private void updateCurrentCallInfo(Call call)
    {
        if (call != null) {
            AppLogger.logDebug(TAG, SUB_TAG + "updateCurrentCallInfo() callId= " + call.getId() + " isConference=" + call.isConference());
            // The timer starts or resyncs only once the call has a start time.
            if (call.getStartTime() != null) {
                initCallTimer(call);
            }
            if (this.callEventsListener != null) {
                this.callEventsListener.updateMuteUIControls(call.isMuted());
                this.callEventsListener.updateCallsUI(call, false);
                this.callEventsListener.refreshCallFunctions();
            }
        }
    }

    /**
     * add video eligibility.
     * 
     * @return
     */
    public boolean canAddVideo()
    {
        boolean canAddVideo = true;
        // Room data comes from the host and is used to spot a call to the user's own room.
        ConferenceNumber data = getMyRoomInfoData();
        String roomNumber = data.getConferenceNumber();
        Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall == null) {
            canAddVideo = false;
        } else {
            // Example: a normal call with video enabled and no handover or add in progress gives
            // true. An outgoing call to the user's own room number, or an outgoing conference with
            // UVS audio, also needs UVS video. A test call also needs
            // isTestCallsAddRemoveVideoEnabled.
            boolean isHandoverOrAddingVideo = isHandover || isAddingVideo;
            boolean isUVSConference = currentCall.isOutgoing() && currentCall.isConference() && isUvsAudioEnabled();
            boolean isOwnMyRoom = currentCall.isOutgoing() && currentCall.getOriginalDialedNumber().equals(roomNumber);
            boolean isVideoAvailable = isVideoEnabled() && (!isUVSConference && !isOwnMyRoom || isUvsVideoEnabled());
            if (currentCall.isTestCall()) {
                if (!isVideoAvailable || isHandoverOrAddingVideo || !isTestCallsAddRemoveVideoEnabled) {
                    canAddVideo = false;
                }
            } else if (!isVideoAvailable || isHandoverOrAddingVideo) {
                canAddVideo = false;
            }
        }
        return canAddVideo;
    }

    public boolean isAddingVideo()
    {
        return isAddingVideo;
    }

    /**
     * End a call based on call status.
     */
    @Override
    public void endCall()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "endCall()");
        // The state and the UI change right after the hangup request, without waiting for the
        // termination event.
        switchCallState(CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED);
        sipCallManager.hangupCurrentCall();
        if (callEventsListener != null) {
            callEventsListener.onCallStatusEndRequested();
        }
    }

    /**
     * End a call based on the call object.
     */
    @Override
    public void endCall(int callId)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "endCall() " + callId);
        Call currentCall = sipCallManager.getCurrentCall();
        // Only the current call goes through endCall(). Other calls are hung up without touching
        // callState or the listener.
        if (currentCall != null && currentCall.getId() == callId) {
            endCall();
        } else {
            sipCallManager.hangupCall(callId);
        }
    }

    /**
     * Hold/Resume a call based on the call status.
     */
    public void toggleHold()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "toggleHold()");
        // SipCallManager decides between hold and resume; the results arrive as
        // onExecuteCurrentCallHold or onExecuteCurrentCallResume.
        sipCallManager.toggleHold();
    }

    /**
     * add video to the current call.
     */
    public void addVideo()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "addVideo()");
        // Set before the request; onVideoInviteAnswered or onClearVideoInvite clears it. While it
        // is set, canAddVideo returns false.
        isAddingVideo = true;
        sipCallManager.addVideoToCall();
        notifyUpdateCurrentCalls();
    }

    /**
     * Set by mergeCalls when video must be removed before a merge. When the video is refused with
     * this set, onVideoInviteAnswered finishes the merge; closeCalling clears it.
     */
    private boolean isWaitingForMerge;

    public Call getConfCall()
    {
        return sipCallManager.getConferenceCall();
    }

    /**
     * dismisses the call operation progress spinner after the operation end.
     */
    private void dismissBlockingSpinner()
    {
        // Goes through the spinner handler instead of hiding directly, so a pending conference
        // keeps the spinner up.
        this.callOperationSpinnerHandler.sendEmptyMessage(0);
    }

    /**
     * shows the call operation progress spinner.
     * 
     * @param activity
     * @param messageId
     */
    public void showBlockingSpinner(Activity activity, int messageId)
    {
        // Also posts a 30000 ms fallback, so the spinner goes away even if no result arrives.
        ProgressDialogHelper.showProgressDialog(activity, messageId, false);
        callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 30000);
    }

    public void hideBlockingSpinner()
    {
        AppLogger.logDebug(TAG, "dismissCallOperationSpinner()");
        // Pending checks are removed, so a stale timeout cannot hide a spinner shown later.
        callOperationSpinnerHandler.removeMessages(0);
        ProgressDialogHelper.dismissProgressDialog();
    }

    /**
     * starts a Direct Transfer (Blind Transfer/ Semi Supervised)
     * 
     * @param number
     */
    public void startDirectTransfer(Activity activity, final String number)
    {

        // The spinner stays until a termination, onTransferFailed or the 30000 ms fallback
        // dismisses it.
        showBlockingSpinner(activity, R.string.transferring);
        new Thread() {
            @Override
            public void run()
            {
                String sipUri = AppUtils.toSipUri(number);
                AppLogger.logDebug(TAG, SUB_TAG + "startDirectTransfer() to " + sipUri);
                sipCallManager.transferCall(sipUri);
            }
        }.start();
    }

    /**
     * transfers to the current background call.
     * 
     * @param activity
     */
    public void startTransferToBackgroundCall(Activity activity)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "startTransferToBackgroundCall()");

        showBlockingSpinner(activity, R.string.transferring);
        new Thread() {
            @Override
            public void run()
            {
                // The work runs on a new thread; the outcome arrives through the SIP callbacks.
                sipCallManager.transferBackgroundCall();
            }
        }.start();
    }

    /**
     * completes current Transfer Talk First and forces a transfer.
     */
    public void finalizeTransferTalkFirst(Activity activity)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "finalizeTransferTalkFirst()");
        showBlockingSpinner(activity, R.string.transferring);
        new Thread() {
            @Override
            public void run()
            {
                // SipCallManager completes the pending talk-first transfer; results come back
                // through the termination or failure callbacks.
                sipCallManager.completeTransfer();
            }
        }.start();
    }

    /**
     * merges the current call and the background call into a conference.
     * 
     * @param activity
     */
    public void mergeCalls(Activity activity)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "mergeCalls()");
        // The spinner is shown before the null checks. If either call is missing, it gets a
        // dismiss message at once.
        showBlockingSpinner(activity, R.string.dialing);

        final Call currentCall = sipCallManager.getCurrentCall();
        final Call backgroundCall = getBackgroundCall();

        if (currentCall == null || backgroundCall == null) {
            dismissBlockingSpinner();
            return;
        }

        new Thread() {
            @Override
            public void run()
            {
                Call conference = sipCallManager.getConferenceCall();
                if (conference != null) {
                    // The call that is not the conference is merged, and its contact info is added
                    // to the conference first.
                    Call callToBeMerged = currentCall.isConference() ? backgroundCall : currentCall;
                    Contact info = callToBeMerged.getCallContactInfo();
                    conference.addRemoteContactInfo(info);
                    // A video call is not added to an audio conference directly. Video is removed
                    // first, and the add waits for onVideoInviteAnswered.
                    if (callToBeMerged.isVideo() && !conference.isVideo()) {
                        isWaitingForMerge = true;
                        executeRemoveVideo();
                    } else {
                        isWaitingForMerge = false;
                        startAddParticipantWithCallsOnBackground(new int[] { callToBeMerged.getId() });
                    }
                } else {
                    // Without a conference, the calls are conferenced only when conferencing is
                    // enabled in config.
                    if (isConferenceEnabled) {
                        sipCallManager.addBackgroundCallsToConference(isUvsAudioEnabled());
                    }
                }
            }
        }.start();
    }

    /**
     * mute/unmute local audio stream.
     */
    @Override
    public void executeMute()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "executeMute()");
        Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall == null) {
            dismissBlockingSpinner();
        } else {
            // Toggles mute, then reads isMuted back from the same call for the UI.
            if (currentCall.isMuted()) {
                sipCallManager.unmuteCurrentCall();
            } else {
                sipCallManager.muteCurrentCall();
            }
            if (this.callEventsListener != null) {
                this.callEventsListener.updateMuteUIControls(currentCall.isMuted());
            }
            notifyUpdateCurrentCalls();
        }
    }

    /**
     * run after accepting video upgrade.
     */
    public void acceptVideoUpgrade()
    {
        playVideo();
        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
    }

    /**
     * play the video if there is an active call.
     */
    private void playVideo()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "playVideo()");
        // Only tunes audio and tells the listener video started. Without a current call, the
        // spinner gets a dismiss message instead.
        Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall == null) {
            dismissBlockingSpinner();
        } else if (sipCallManager.hasActiveCalls()) {
            audioController.tuneAudioForVideoCall();
            if (callEventsListener != null) {
                callEventsListener.videoStarted();
            }
        }
    }

    private void sendCallIntent(int callId)
    {
        callIntentHelper.sendCallIntent(callId);
    }

    /**
     * A new instance is made for each call in prepareAudioControllerForCall and handed to
     * AudioController.
     */
    private class BluetoothUiListener implements BluetoothEventsListener
    {

        @Override
        public void onBluetoothCallButtonPressed()
        {
            try {
                // A short press on a ringing call stops the timeout and asks the listeners to
                // answer; otherwise it ends the current call. Exceptions are logged.
                if (incomingCall != null) {
                    mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
                    for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
                        activeCallsUpdateListener.onAnswerCallViaBluetooth();
                    }
                } else {
                    endCall();
                }
            } catch (Exception e) {
                AppLogger.logException(TAG, SUB_TAG + "BT", e);
            }
        }

        @Override
        public void onBluetoothCallButtonLongPressed()
        {
            try {
                // A long press on a ringing call asks the listeners to decline; otherwise it
                // toggles hold.
                if (incomingCall != null) {
                    for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
                        activeCallsUpdateListener.onDeclineCallViaBluetooth();
                    }
                } else {
                    toggleHold();
                }
            } catch (Exception e) {
                AppLogger.logException(TAG, SUB_TAG + "BT", e);
            }
        }

        @Override
        public void onBluetoothHeadsetConnected()
        {
            if (callEventsListener != null) {
                callEventsListener.updateAudioSourceUI();
            }

        }

        @Override
        public void onBluetoothHeadsetDisconnected()
        {
            Call currentCall = getCurrentCall();
            // When the headset drops, a video call or a handset-disabled model goes to the
            // speaker, unless a wired headset is plugged in.
            if (currentCall != null && (currentCall.isVideo() || audioController.isHandsetDisabledModel()) && !audioManager.isWiredHeadsetOn()) {
                CallController.this.switchSpeakerphone(true);
            }
            if (callEventsListener != null) {
                callEventsListener.updateAudioSourceUI();
            }
        }

        @Override
        public void onAudioStateChanged(int state)
        {
            if (callEventsListener != null) {
                callEventsListener.updateAudioSourceUI();
            }
        }
    }

    /**
     * run when new call arrives.
     */
    @Override
    public void onNewIncomingCall(Call incomingCall)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onNewIncomingCall() " + incomingCall.getId());
        // Audio is prepared first. Then the call is stored, the state becomes 1 and the 120000 ms
        // decline timeout is posted, and any earlier tone is stopped before the call intent goes
        // out.
        prepareAudioControllerForCall();
        this.incomingCall = incomingCall;
        switchCallState(CallController.CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);
        mHandler.sendEmptyMessageDelayed(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT, 120000);
        if (callTonePlayer != null) {
            callTonePlayer.stopTone(CallTonePlayer.NO_TONE);
        }
        handleWakeLock();
        sendCallIntent(incomingCall.getId());
    }

    /**
     * stop the any ringtone.
     */
    public void stopRingtone()
    {
        AppLogger.logDebug(TAG, "[videocall] stopRingtone");
        // The lock is held for the whole stop, so it cannot interleave with
        // startRingtoneAndVibration.
        this.ringtoneLock.lock();
        try {
            if (isRingtonePlaying()) {
                try {
                    AppLogger.logDebug(TAG, SUB_TAG + "[ringtone] stopRingtone() speaker state " + audioController.getSpeakerOn() + " set to false");

                    // The speaker is turned back off, since the normal-ringer path turned it on,
                    // except on handset-disabled models.
                    if (!audioController.isHandsetDisabledModel()) {
                        switchSpeakerphone(false);
                    }
                    ringtoneMediaPlayer.stop();
                    ringtoneMediaPlayer.release();
                    ringtoneMediaPlayer = null;
                } catch (Exception ex) {
                    AppLogger.logException(TAG, "Exception in ringtone stop - should not cause harm", ex);
                }
                audioController.notifyBluetoothRingtoneStopped();
            }

            // The waiting, ringback and busy tones stop even if no ringtone was playing.
            if (callTonePlayer != null) {
                callTonePlayer.stopTone(CallTonePlayer.WAITING);
                callTonePlayer.stopTone(CallTonePlayer.OUTGOING);
                callTonePlayer.stopTone(CallTonePlayer.BUSY);
            }

        } catch (Exception ex) {
            AppLogger.logException(TAG, "stopRingtone - unexpected Exception", ex);
        } finally {
            ringtoneLock.unlock();
        }

    }

    private boolean isRingtonePlaying()
    {
        boolean isPlaying = false;
        try {
            // MediaPlayer.isPlaying can throw in some player states; any exception counts as not
            // playing.
            isPlaying = ringtoneMediaPlayer != null && ringtoneMediaPlayer.isPlaying();
        } catch (Exception ex) {
            AppLogger.logException(TAG, "Exception when checking ringtone state isPlaying()", ex);
        }
        return isPlaying;
    }

    /**
     * starts incoming call ringtone and vibration if waiting call or incoming call.
     */
    public void startRingtoneAndVibration()
    {
        // Nothing rings while a native call or an XSI call exists. Vibration starts for both
        // waiting and incoming calls.
        if (!isNativeCallInProgress() && !xsiCallManager.hasCall()) {
            if (sipCallManager.hasWaitingCall() || sipCallManager.hasIncomingCall()) {
                vibration.initVibration();
            }
            this.ringtoneLock.lock();
            try {
                audioController.initBluetooth();
                try {
                    // One-second pause between initBluetooth and the route checks below, taken
                    // while holding ringtoneLock, so stopRingtone waits for it.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
                AppLogger.logDebug(TAG, "[bluetoothDevice] startRingtone");
                // A waiting call gets the waiting tone, not the ringtone. A ringtone that is
                // already playing is not restarted.
                if (sipCallManager.hasWaitingCall()) {
                    if (callTonePlayer == null) {
                        callTonePlayer = new CallTonePlayer(ctx);
                    }
                    callTonePlayer.playWaitingTone();
                } else if (sipCallManager.hasIncomingCall() && !isRingtonePlaying()) {
                    // A new player is fetched each time. stopRingtone releases it and sets the
                    // field to null.
                    ringtoneMediaPlayer = CallTonePlayer.getRingToneTypePhone(ctx);
                    int ringerMode = audioManager.getRingerMode();
                    final boolean isAudioOnBluetooth = isAudioThroughBluetooth() || isWaitingForAudioRouteChange();
                    final boolean isRingerToneNormal = ringerMode == AudioManager.RINGER_MODE_NORMAL;
                    // audio is routed through bluetooth
                    if (isAudioOnBluetooth) {
                        // Over Bluetooth the ringtone plays on the voice-call stream in
                        // communication mode, whatever the ringer mode.
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        try {
                            ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                            ringtoneMediaPlayer.prepare();
                            ringtoneMediaPlayer.start();
                        } catch (Exception e) {
                            AppLogger.logException(TAG, "Cannot play ringtone", e);
                        }
                    }
                    // audio is not routed through bluetooth
                    else {
                        // Without Bluetooth it plays on the ring stream through the speaker, and
                        // only in normal ringer mode; silent and vibrate modes skip it.
                        if (isRingerToneNormal) {
                            AppLogger.logDebug(TAG, "[bluetoothDevice] startRingtone play STREAM_RING");
                            audioController.notifyBluetoothRingtoneStarted();
                            try {
                                ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                                ringtoneMediaPlayer.prepare();
                                AppLogger.logDebug(TAG, SUB_TAG + "[ringtone] startRingtoneAndVibration() speaker state "
                                        + audioController.getSpeakerOn() + " set to true");
                                switchSpeakerphone(true);
                                ringtoneMediaPlayer.start();
                            } catch (Exception e) {
                                AppLogger.logException(TAG, "Cannot play ringtone", e);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                AppLogger.logException(TAG, "startRingtoneAndVibration:: unexpected exception", ex);
            } finally {
                ringtoneLock.unlock();
            }
        }
    }

    public void startRingBack()
    {
        // Both ringback methods create the tone player if it is missing.
        if (callTonePlayer == null) {
            callTonePlayer = new CallTonePlayer(ctx);
        }
        callTonePlayer.playOutgoingTone();
    }

    public void stopRingBack()
    {
        if (callTonePlayer == null) {
            callTonePlayer = new CallTonePlayer(ctx);
        }
        callTonePlayer.stopTone(CallTonePlayer.OUTGOING);
    }

    /**
     * run when a outgoing call is created.
     */
    @Override
    public void onNewOutgoingCall(Call outgoingCall)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onNewOutgoingCall() " + outgoingCall.getId());
        // Same audio preparation as for incoming calls. Handset-disabled models switch to the
        // speaker at once.
        prepareAudioControllerForCall();
        // stop any last ring tone and reset.
        if (callTonePlayer != null) {
            callTonePlayer.stopTone(CallTonePlayer.NO_TONE);
        }
        handleWakeLock();
        sendCallIntent(outgoingCall.getId());

        if (audioController.isHandsetDisabledModel()) {
            switchSpeakerphone(true);
        }
    }

    /**
     * AudioController.prepareForCall
     */
    private void prepareAudioControllerForCall()
    {
        audioController.prepareForCall(new BluetoothUiListener());
    }

    /**
     * run on established call.
     */
    @Override
    public void onCallEstablished(Call call)
    {
        // The event is ignored entirely while a native call is in progress.
        if (!isNativeCallInProgress()) {

            AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onCallEstablished() " + call.getId());
            switchCallState(CallController.CALLSTATUS_INCALL);
            AppLogger.logDebug(TAG, "[proximity] CallController::onCallEstablished::handleProximity()");
            handleProximity();
            if (this.callEventsListener != null && call.isAcceptedOrHandover()) {
                // The second argument is true unless a SIP handover is running.
                this.callEventsListener.onCallStatusIncall(call.isFAC() ? true : false, !isHandover);
            }

            refreshChatInfoForCall(call);
            updateCurrentCallInfo(call);

            // Video plays, and the listener hears the call is established, only once the call is
            // accepted or in early media.
            if (call.isVideo() && call.isAcceptedOrEarlyMedia()) {
                playVideo();
            }
            if (this.callEventsListener != null && call.isAcceptedOrEarlyMedia()) {
                this.callEventsListener.callEstablished(call, hasBackgroundCalls());
            }
            if (communicationEventsListener != null) {
                communicationEventsListener.onCallsUpdated();
            }
            // The calling notification starts for this call before the active-call listeners
            // refresh.
            notificationManager.startCallingNotificationService(call);
            notifyUpdateCurrentCalls();
        }
    }

    /**
     * run when the video invite is answered.
     * 
     * @param isVideoAccepted
     */
    @Override
    public void onVideoInviteAnswered(Call call, boolean isVideoAccepted)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onVideoInviteAnswered() " + call.getId() + " " + isVideoAccepted);

        // Cleared in both outcomes, so canAddVideo allows another attempt.
        isAddingVideo = false;
        if (callEventsListener != null) {
            callEventsListener.updateVideoLayout(call);
        }
        if (isVideoAccepted) {

            // Tablet-specific layouts get tablet call functions; others get the video set.
            if (isTabletSpecific()) {
                CallFunctionManager.getInstance().updateTabletFunctions(call, hasBackgroundCalls());
            } else {
                CallFunctionManager.getInstance().updateVideoFunctions(call, hasBackgroundCalls());
            }
            playVideo();
            if (callEventsListener != null) {
                callEventsListener.refreshCallFunctions();
                callEventsListener.updateAudioSourceUI();
            }
            if (communicationEventsListener != null) {
                communicationEventsListener.onCallsUpdated();
            }

        } else {
            // A refused invite drops the video session and the accept dialog.
            videoSessions.remove(call.getId());
            if (callEventsListener != null) {
                callEventsListener.removeVideoAcceptDialog();

            }
        }
        notifyUpdateCurrentCalls();
        // Finishes a merge begun by mergeCalls: once the video is refused, the current call, if it
        // is not the conference, is added to the conference.
        if (!isVideoAccepted && isWaitingForMerge) {
            isWaitingForMerge = false;
            Call currentCall = sipCallManager.getCurrentCall();
            Call confCall = sipCallManager.getConferenceCall();
            if (confCall != null && currentCall != null) {
                if (confCall.getId() != currentCall.getId()) {
                    startAddParticipantWithCallsOnBackground(new int[] { currentCall.getId() });
                }
            }
        }
    }

    /**
     * run when a call is terminated.
     * 
     * @param wasRejected
     * @param closedCall
     */
    @Override
    public void onCallTerminated(boolean wasRejected, Call closedCall)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onCallTerminated() " + closedCall.getId() + " isRejected: " + wasRejected);
        // State 2 tells listeners an incoming call ended. State 4 tells them a waiting call ended
        // and stops vibration.
        if (closedCall.getState() == 2) {
            for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
                activeCallsUpdateListener.onIncomingCallTerminated();
            }
        } else if (closedCall.getState() == 4) {
            for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
                activeCallsUpdateListener.onWaitingCallTerminated();
            }
            vibration.cancelVibrate();
        }
        dismissBlockingSpinner();

        boolean isCompletedElsewhere = closedCall.isCompletedElsewhere();
        // Missed means incoming and never accepted.
        boolean isMissed = !closedCall.isOutgoing() && !closedCall.isAccepted();
        boolean isPendingConferenceParticipant = closedCall.isPendingConference() || closedCall.isPendingParticipant();

        if (isCompletedElsewhere) {
            for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
                activeCallsUpdateListener.onWaitingCallTerminated();
                activeCallsUpdateListener.onIncomingCallTerminated();
            }
            vibration.cancelVibrate();
        }

        // show toast
        if (isCompletedElsewhere || isMissed) {
            // Missed or completed-elsewhere calls only drop the timeout. The toast shows only for
            // other calls that were not rejected, not pending conference parts, outside a
            // handover, and while toasts are enabled.
            mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        } else if (!isPendingConferenceParticipant && !wasRejected && showCallTerminatedToast && !isHandover) {
            ToastUtils.showToast(ctx, ctx.getString(R.string.call_terminated));
        }

        // Close calling
        closeCalling(closedCall.getId(), wasRejected);
        // Listeners and the wake lock are updated after teardown, so both see only the remaining
        // calls.
        notifyUpdateCurrentCalls();
        handleWakeLock();
    }

    /**
     * On early media received.
     */
    @Override
    public void onEarlyMediaReceived(Call call)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onEarlyMediaReceived() " + call.getId());
        // Early media is reported only for the current call.
        if (getCurrentCall() == call && callEventsListener != null) {
            callEventsListener.onCallStatusEarlyMedia(call);
        }
    }

    @Override
    public void onCallUpdated(Call currentCall)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onCallUpdated() " + currentCall.getId());
        if (this.callEventsListener != null) {
            this.callEventsListener.updateCallHoldAndVideoButtons(currentCall);
        }
        AppLogger.logDebug(TAG, "[proximity] CallController::onCallUpdated::handleProximity()");
        // Proximity is rechecked, since an update can change the call set or audio route.
        handleProximity();
    }

    @Override
    public void onExecuteCurrentCallHold()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallHold()");
        // A local hold sets state 3 and reports isRemoteHold false.
        switchCallState(CallController.CALLSTATUS_ONHOLD);
        notifyHoldStatus(false);
        notifyUpdateCurrentCalls();
    }

    @Override
    public void onExecuteCurrentCallResume()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallResume()");

        // update local hold
        switchCallState(CallController.CALLSTATUS_INCALL);

        // send hold status
        if (this.callEventsListener != null) {
            this.callEventsListener.onCallStatusResume();
        }
        notifyUpdateCurrentCalls();
    }

    @Override
    public void onCallRinging()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onCallRinging()");
        // Back to state 1; the listener gets false as its first argument, unlike
        // startOutgoingCall's true.
        switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);
        Call currentCall = getCurrentCall();
        if (this.callEventsListener != null && currentCall != null) {
            this.callEventsListener.onCallStatusCallingOrRinging(false, currentCall);
        }
    }

    /**
     * ask for video upgrade. started from sipCallManager. if accept is pressed than a command to start a video is invoked. otherwise the user can continue
     * an audio call.
     */
    @Override
    public void askForVideoUpgrade(Call call, SipVideoRequest videoUpgradeListener)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] askForVideoUpgrade() " + call.getId());
        if (callEventsListener != null) {
            callEventsListener.createVideoAcceptDialog(call, videoUpgradeListener);
        }
    }

    @Override
    public void onDowngradedToAudio()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onDowngradedToAudio()");
        videoSessions.remove(getCurrentCall().getId());
        if (callEventsListener != null) {
            callEventsListener.downgradedToAudio();
        }
    }

    @Override
    public void onRemoteHold()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onRemoteHold()");
        // A remote hold sets state 4, unlike the local hold's 3, and reports isRemoteHold true.
        switchCallState(CallController.CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
        notifyHoldStatus(true);
        notifyUpdateCurrentCalls();
    }

    @Override
    public void onRemoteResume()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onRemoteResume()");
        // A remote resume returns to state 2 with the same resume callback as a local resume.
        switchCallState(CallController.CALLSTATUS_INCALL);
        if (this.callEventsListener != null) {
            this.callEventsListener.onCallStatusResume();
        }
        notifyUpdateCurrentCalls();
    }

    @Override
    public void onCallInfoGathered(Call call)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onCallInfoGathered() " + call.getId());
        refreshChatInfoForCall(call);
        if (getCurrentCall() != null) {
            if (communicationEventsListener != null) {
                communicationEventsListener.onCallsUpdated();
            }
        }
        if (this.callEventsListener != null) {
            // The second argument tells the UI whether this call is a background call.
            this.callEventsListener.updateCallsUI(call, sipCallManager.isNotCurrentCall(call.getId()));
        }
        notificationManager.startCallingNotificationService(call);

        for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
            activeCallsUpdateListener.onCallInfoUpdated(call);
            activeCallsUpdateListener.updateCurrentCalls();
        }
    }

    @Override
    public void onAcceptWaitingCallSuccess(Call backgroundCall, Call currentCall)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onAcceptWaitingCallSuccess() backgroundCall: " + backgroundCall.getId() + " foregroundCall: "
                + currentCall.getId());
        if (this.callEventsListener != null) {
            this.callEventsListener.updateBackgroundView(backgroundCall, currentCall);
        }
        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
    }

    @Override
    public void onAcceptWaitingCallFailed()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onAcceptWaitingCallFailed()");
    }

    @Override
    public void onMobileCallEnded()
    {
        audioController.onMobileCallEnded();
    }

    /**
     * callback when a call has been added to a call.
     */
    @Override
    public void onCallAdded(Call backgroundCall, Call foreGroundCall)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onCallAdded() backgroundCall: " + backgroundCall.getId() + " foregroundCall: " + foreGroundCall.getId());
        // The call intent goes out for the new foreground call.
        sendCallIntent(foreGroundCall.getId());
        if (this.callEventsListener != null) {
            this.callEventsListener.updateBackgroundView(backgroundCall, foreGroundCall);
            this.callEventsListener.updateCallsUI(foreGroundCall, false);
        }
        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
    }

    /**
     * Run after a swap has failed.
     */
    @Override
    public void onSwapFailed()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onSwapFailed()");
    }

    /**
     * Swap success listener.
     */
    @Override
    public void onSwapSuccess(Call backgroundCall, Call foregroundCall)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onSwapSuccess() backgroundCall: " + backgroundCall.getId() + " foregroundCall: " + foregroundCall.getId());
        updateCurrentCallInfo(foregroundCall);
        notificationManager.startCallingNotificationService(foregroundCall);
        // check hold status
        if (foregroundCall.isRemoteHold()) {
            // The foreground call's remote hold decides: state 4 with a hold notice, or state 2
            // with a resume callback.
            switchCallState(CallController.CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
            notifyHoldStatus(true);
        } else {
            switchCallState(CallController.CALLSTATUS_INCALL);
            if (this.callEventsListener != null) {
                this.callEventsListener.onCallStatusResume();
            }
        }

        if (this.callEventsListener != null) {
            // notify only if the background call still exists
            if (getCall(backgroundCall.getId()) != null) {
                this.callEventsListener.rebuildBackgroundCalls(backgroundCall);
                this.callEventsListener.updateVideoLayout(foregroundCall);
            }
        }
        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
        notifyUpdateCurrentCalls();
    }

    /**
     * callback launched when a transfer has failed.
     */
    @Override
    public void onTransferFailed()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onTransferFailed()");
        dismissBlockingSpinner();
        ToastUtils.showToast(ctx, ctx.getString(R.string.operation_failed));
    }

    /**
     * refreshes debug Text.
     */
    @Override
    public void onVideoCallChangeDebugText(final String txt)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onVideoCallChangeDebugText() " + txt);
        // Debug text is passed on only while call quality info is enabled in preferences.
        if (isCallQualityInfoEnabled()) {
            if (this.callEventsListener != null) {
                this.callEventsListener.updateDebugText(txt);
            }
        }
    }

    /**
     * callback launches after a successful conference creation.
     */
    @Override
    public void onCreateConferenceSuccess()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onConferenceCreateSuccess()");

        // Same UI refresh as after a swap, plus chat info. The spinner gets its dismiss message
        // once the UI is rebuilt.
        Call currentCall = getCurrentCall();

        if (currentCall == null) {
            dismissBlockingSpinner();
        } else {

            if (this.callEventsListener != null) {
                this.callEventsListener.dismissCallDialogs();
                this.callEventsListener.rebuildBackgroundCalls(getBackgroundCall());
                this.callEventsListener.updateVideoLayout(currentCall);
            }
            if (currentCall.isVideo()) {
                playVideo();
            }
            refreshChatInfoForCall(currentCall);
            updateCurrentCallInfo(currentCall);

            if (currentCall.isRemoteHold()) {
                switchCallState(CallController.CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
                notifyHoldStatus(true);
            } else {
                switchCallState(CallController.CALLSTATUS_INCALL);
                if (this.callEventsListener != null) {
                    this.callEventsListener.onCallStatusResume();
                }
            }
            dismissBlockingSpinner();
            if (communicationEventsListener != null) {
                communicationEventsListener.onCallsUpdated();
            }
            notifyUpdateCurrentCalls();
            if (callEventsListener != null) {
                callEventsListener.updateCallHoldAndVideoButtons(currentCall);
            }
            notificationManager.startCallingNotificationService(currentCall);
        }
    }

    /**
     * callback launched when a conference creation failed.
     */
    @Override
    public void onCreateConferenceFailed()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onCreateConferenceFailed()");
        // The toast is shown and the spinner released; no state changes.
        ToastUtils.showToast(ctx, ctx.getString(R.string.cannot_connect_to_conference_bridge));
        dismissBlockingSpinner();
    }

    /**
     * callback launched when a conference participant add was successful.
     */
    @Override
    public void onAddConferenceParticipantSuccess()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onAddConferenceParticipantSuccess()");
        dismissBlockingSpinner();
        notifyUpdateCurrentCalls();
    }

    /**
     * callback launched when a conference participant add failed.
     */
    @Override
    public void onAddConferenceParticipantFailed()
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onAddConferenceParticipantFailed()");

        ToastUtils.showToast(ctx, ctx.getString(R.string.cannot_add_participant_to_the_conference));
        dismissBlockingSpinner();
    }

    /**
     * on call quality change event, delegated to an interface to be used by the activity for updating UI.
     */
    @Override
    public void onCallQualityChanged(int level)
    {
        AppLogger.logDebug(TAG, SUB_TAG + "[SipEvent] onCallQualityChanged() level:" + level);
        Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall == null) {
            dismissBlockingSpinner();
        } else if (this.callEventsListener != null) {
            this.callEventsListener.updateCallQuality(level, currentCall.isVideo());
        }
    }

    @Override
    public void onClearVideoInvite()
    {
        // Lets canAddVideo allow another attempt after the invite is cleared.
        isAddingVideo = false;
    }

    @Override
    public void onStartHandover()
    {
        // The handover tone plays until onHandoverCompleted stops it.
        this.isHandover = true;
        if (callTonePlayer == null) {
            callTonePlayer = new CallTonePlayer(ctx);
        }
        callTonePlayer.playHandoverTone();
        if (this.callEventsListener != null) {
            this.callEventsListener.onCallStatusHandover();
        }
    }

    @Override
    public void onHandoverCompleted()
    {
        this.isHandover = false;
        if (callTonePlayer != null) {
            callTonePlayer.stopTone(CallTonePlayer.HANDOVER);
        }
    }

    public boolean isDefaultOrientationLandscape()
    {
        Configuration config = ctx.getResources().getConfiguration();
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // The natural orientation is landscape when rotation 0 or 180 comes with a landscape
        // configuration, or 90 or 270 with portrait. Example: a device at rotation 90 reporting
        // portrait gives true.
        return (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT));
    }

    public boolean isInHandover()
    {
        return isHandover;
    }

    @Override
    public boolean hasUCConfiguration() 
    {
        return this.config != null;
    }

    private static class SortByCallID implements Serializable, Comparator<CallDisplayInfo>
    {
        @Override
        public int compare(CallDisplayInfo infoA, CallDisplayInfo infoB)
        {
            // Ascending by call id, using Integer.compareTo.
            return (Integer.valueOf(infoA.getCallId())).compareTo(infoB.getCallId());
        }
    }

    @Override
    public void setMediaListener(VideoViewsAspectRatioListener videoListener)
    {
        this.sipCallManager.setVideoViewsListener(videoListener);
    }

    @Override
    public ICallRequestMode getChooserMode()
    {
        // Returns a new ChooserMode built from the current one, not the field itself.
        return new ChooserMode(mode);
    }

    public boolean isVideoRemoteViewZoomEnabled()
    {
        return getUCConfiguration().isContactCardEnabled();
    }

    public String getApplicationName()
    {
        return callCallbacks.getApplicationName();
    }

    public void displayProfileImage(final String displayName, final String number, ImageView imageView)
    {
        callCallbacks.displayProfileImage(displayName, number, imageView);
    }

    public void displayImage(final String displayName, final String number, ImageView imageView)
    {
        callCallbacks.displayImage(displayName, number, imageView);
    }

    public Bitmap getCallNotificationDisplayImage(final Call call)
    {
        return callCallbacks.getCallNotificationDisplayImage(call);
    }

    public void notifyInCall()
    {
        callCallbacks.notifyInCall();
    }

    public void notifyNoCall()
    {
        callCallbacks.notifyNoCall();
    }

    public ConferenceNumber getConferenceData(String cleanNumber, String conferenceId, String pin)
    {
        return callCallbacks.getConferenceData(cleanNumber, conferenceId, pin);
    }

    public String getRoomCallName(Call call)
    {
        return callCallbacks.getRoomCallName(call);
    }

    public int getMessageCount()
    {
        return callCallbacks.getMessageCount();
    }

    public ConferenceNumber getMyRoomInfoData()
    {
        return callCallbacks.getMyRoomInfoData();
    }

    public void onForceLogout()
    {
        callCallbacks.onForceLogout();
    }

    public void onPNForceLogout()
    {
        callCallbacks.onPNForceLogout();
    }

    private void refreshChatInfoForCall(Call call)
    {
        callCallbacks.refreshChatInfoForCall(call);
    }

    public boolean isOldLoginProcedure()
    {
        return callCallbacks.isOldLoginProcedure();
    }

    public boolean hasFunctionChat()
    {
        return callCallbacks.hasFunctionChat();
    }

    public String getCallPushToken()
    {
        return callCallbacks.getCallPushToken();
    }

    public String getBusinessPhoneNumber()
    {
        return callCallbacks.getBusinessPhoneNumber();
    }

    public boolean hasXSIRequestManager()
    {
        return xsiRequestManager != null;
    }

    public boolean areAllHTTPCertificatesAllowed()
    {
        return callCallbacks.areAllHTTPCertificatesAllowed();
    }

    public boolean toShowNumberOnLogin()
    {
        return callCallbacks.toShowNumberOnLogin();
    }

    public void clearRestoreInfo()
    {
        callCallbacks.clearRestoreInfo();
    }

    public void storeRestoreInfo(String xmlInfo)
    {
        callCallbacks.storeRestoreInfo(xmlInfo, getCachedCallSettingsData());
    }

    public String getScaIncomingLinePort()
    {
        return callCallbacks.getScaIncomingLinePort();
    }

    public String getScaOutgoingLinePort()
    {
        return callCallbacks.getScaOutgoingLinePort();
    }

    public String getOwnLinePort()
    {
        return callCallbacks.getOwnLinePort();
    }

    public String getShortNameOrder()
    {
        return callCallbacks.getShortNameOrder();
    }

    public String getNameDisplayOrder()
    {
        return callCallbacks.getNameDisplayOrder();
    }

    public void onVideoStarted()
    {
        if (callEventsListener != null) {
            callEventsListener.onVideoStarted();
        }
    }

    public void onVideoStopped()
    {
        if (callEventsListener != null) {
            callEventsListener.onVideoStopped();
        }
    }

    private CallColorProvider colorProvider;

    public CallColorProvider getColorProvider()
    {
        // Lazily creates a default provider. setColorProvider replaces it, and setting null brings
        // the default back on the next get.
        if (this.colorProvider == null) {
            this.colorProvider = new CallColorProvider();
        }
        return this.colorProvider;
    }

    @Override
    public void setColorProvider(CallColorProvider provider)
    {
        this.colorProvider = provider;
    }

    /**
     * Runs handleProximity once, about one second after start, unless cancel was called first.
     */
    private class ProximityThread extends Thread
    {
        private boolean isCanceled = false;

        @Override
        public void run()
        {
            try {
                // An interrupt only ends the wait early; the cancel check still decides.
                sleep(1000);
            } catch (InterruptedException e) {
            }
            if (!isCanceled) {
                handleProximity();
            }
        }

        public void cancel()
        {
            isCanceled = true;
        }
    }

}
