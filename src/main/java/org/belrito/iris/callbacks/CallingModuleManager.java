/*
 * Manages one app-wide calling module. getInstance builds it on first use, and the constructor
 * initializes the call controller. Configuration arrives later: setConfigXml and
 * setConfigXmlAndInit go through configureCallModule, which may first restore stored settings on a
 * worker thread and post back to the main looper, while initialize and reInitialize call
 * applyConfiguration directly. setActivity stores a weak reference to the current activity and
 * creates the CallHelper that the call-placing methods use; UI updates are posted to that
 * activity, mostly only when it is a HomeScreenActivity. XSI clients are built from stored
 * preferences, bridge data is cached for building call data, and background tasks refresh
 * voicemail counts and the dual persona option.
 */
package org.belrito.iris.callbacks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.activity.CallSurfaceController;
import com.belrito.android.common.activity.call.CallFragment;
import com.belrito.android.common.activity.call.XsiCallFragment;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallingModule;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.calls.controller.ICallController;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.config.ClientSettings;
import com.belrito.android.common.notifications.MessageNotifiable;
import com.belrito.android.helper.JidUtils;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiResponseListener;
import com.belrito.android.xsilibrary.conference.ConferenceBridge;
import com.belrito.android.xsilibrary.conference.ConferenceNumber;
import com.belrito.android.xsilibrary.conference.ConferenceRoomData;
import com.belrito.android.xsilibrary.core.Bridge;
import com.belrito.android.xsilibrary.core.CallForwardNoAnswer;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.DeviceSettings;
import com.belrito.android.xsilibrary.core.MobilityNumber;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.contact.ContactCallback;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.ikusicloud.SmartParrot.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callbacks.dialog.CallDialogFragment;
import org.belrito.iris.core.ContactCache;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.PermissionManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.belrito.iris.fragments.ToolbarFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.logging.LogManager;
import org.belrito.iris.util.AppPrefs;
import org.belrito.iris.util.ColorTheme;
import org.belrito.iris.util.FeatureFlags;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * 呼叫模組管理
 */
public class CallingModuleManager {
    /**
     * Created lazily by getInstance and set back to null by signOut(true), so the next getInstance
     * call constructs a fresh manager and re-runs CallingModule.init.
     */
    private static CallingModuleManager instance;
    /**
     * Static, so it outlives a single instance until signOut(true) clears it. While false,
     * applyConfiguration does the full first-time configure and registers the notification
     * listener; once true, later calls take the update path instead.
     */
    private static boolean configured;
    private final String logTag = "CallingModuleManager";
    /**
     * Only a weak reference is held, so the activity can be collected. Every UI path therefore
     * checks for a null referent or a finishing activity, through isActivityGone or a direct null
     * test, before touching it.
     */
    private WeakReference<FragmentActivity> activityRef;//主Activity
    /**
     * Passed to CallingModule.init in the constructor and later asked for ConferenceNumber data by
     * the conference call methods.
     */
    private CallCallbacksImpl bridgeDataProvider;//呼叫處理器
    /**
     * Assigned only in setActivity. The call-placing lambdas and makeVoiceMailCall use it, so
     * setActivity must run before any call is placed.
     */
    private CallHelper callHelper;
    private ICallController callController;//呼叫控制器
    /**
     * Replaced in setActivity, where the previous listener is first removed from the controller,
     * and created lazily by getCallUiHelper when still null.
     */
    private CallSurfaceController callsUpdateListener;//呼叫表面的控制器
    /**
     * An empty or null value means no configuration is loaded. isConfigLoaded, reInitialize and
     * the SIP reconnect steps all test it, and resetSession clears it.
     */
    private String configXml;//xml的設定檔
    /**
     * Changed through setCallInProgress, which refreshes the home screen only when the value
     * flips. While true, makeVoiceMailCall and refreshVoiceMail do nothing.
     */
    private boolean callInProgress;//是否撥接中
    private CallFragment activityHelper;
    private CallDialogFragment callDialogFragment;//呼叫視窗
    private UserProfileData userProfile;//個人設定檔
    /**
     * Filled by loadXsiBridgeData and read by findMeetMeBridge and buildCallData. It stays null
     * until a fetch succeeds, and a failed fetch keeps the previous list.
     */
    private ArrayList<ConferenceBridge> bridgeList;
    /**
     * Fetched by loadXsiBridgeData only when an audio or video license string matches.
     * buildCallData compares dialed numbers against its bridge address and extension to mark a
     * call as UVS.
     */
    private Bridge uvsConfig;
    /**
     * Written from controller events, from the fetch task and from setVoiceMailCount.
     * getVoiceMailCount reports 0 instead while voicemail is disabled, but the stored value is
     * kept.
     */
    private int voiceMailCount = 0;
    /**
     * At most one fetch is tracked here. refreshVoiceMail and endAllCalls cancel it before
     * replacing or dropping it.
     */
    private AsyncTask<Void, Void, HashMap<String, String>> voiceMailTask;
    /**
     * Set only when a voicemail response arrives with a non-null bundle; resetSession sets it back
     * to 0. refreshVoiceMail compares it against the current time to throttle requests.
     */
    private long lastVoiceMailSync;
    /**
     * Set to true by showAudioCallDialog. While true, applyConfiguration and setConfigXmlAndInit
     * skip recreating the XSI managers, onReturnToCall reopens the audio dialog, and the wait
     * thread stops polling.
     */
    private boolean xsiCallInProgress = false;
    private int missedCallCount = 0;
    private Context context;
    private ConferenceRoomData meetMeBridge;//會議橋接
    private XsiClient xsiRequestManager;
    private XsiCallFragment callSettingsHelper;
    private List<MobilityNumber> mobileIdentities;
    /**
     * Restarted by startCallWaitThread only when the previous thread is missing or dead.
     * applyConfiguration sets its finishWait flag to end an ongoing wait once the XSI managers are
     * recreated.
     */
    private XsiCallWaitThread callWaitThread;

    // region. 通訊事件 handler
    private MessageNotifiable communicationEventsListener = new MessageNotifiable() {
        // Registered once, by registerNotifications during the first configure. Each callback
        // ignores any count passed in, re-reads the count from the controller and then notifies
        // the home screen; if signOut has nulled the controller, the event is dropped.
        @Override
        public void onVoicemailArrived(int msgCount) {
            AppLogger.logDebug(logTag, "on voice mail Arrived");
            if (callController != null) {
                voiceMailCount = callController.getVMCount();
                notifyVoiceMailChanged();
            }
        }

        @Override
        public void onVoicemailRead() {
            AppLogger.logDebug(logTag, "on voice mail read");
            if (callController != null) {
                voiceMailCount = callController.getVMCount();
                notifyVoiceMailChanged();
            }
        }

        @Override
        public void onMissedCall() {
            AppLogger.logDebug(logTag, "on miss call notification Arrived");
            if (callController != null) {
                missedCallCount = callController.getNewMissedCallsCount();
                notifyMissedCallsChanged();
            }
        }

        @Override
        public void onMissedCallRead() {
            AppLogger.logDebug(logTag, "on miss call read notification Arrived");
            if (callController != null) {
                missedCallCount = callController.getNewMissedCallsCount();
                notifyMissedCallsChanged();
            }
        }
    };
    // endregion

    /**
     * 建構實體
     *
     * @param context 上下文
     */
    private CallingModuleManager(Context context) {
        // The controller must exist before configureCallModule runs, because the later
        // configuration steps call into it. At construction configXml is still null, so the
        // configureCallModule call below only logs the missing config; the real configuration
        // happens later through setConfigXml or initialize.
        this.context = context;
        bridgeDataProvider = new CallCallbacksImpl(this.context);
        callController = CallingModule.init(context, bridgeDataProvider);//初始化呼叫模塊
        //設置顏色提供者
        callController.setColorProvider(new ColorTheme());
        configureCallModule(false, false);
    }

    // region. 通訊事件 listener

    /**
     * 增加通訊事件監聽器
     *
     * @param communicationEventsListener 通訊事件監聽器
     */
    public void addCommunicationEventsListener(CommunicationEventsListener communicationEventsListener) {
        // Does nothing once signOut(true) has nulled the controller. The listener is handed to the
        // controller's setCommunicationEventsListener.
        if (callController != null) {
            callController.setCommunicationEventsListener(communicationEventsListener);
        }
    }

    /**
     * 移除通訊事件監聽器
     *
     * @param communicationEventsListener 通訊事件監聽器
     */
    public void removeCommunicationEventsListener(CommunicationEventsListener communicationEventsListener) {
        // Mirrors the add method and is likewise skipped when no controller exists.
        if (callController != null) {
            callController.removeCommunicationEventsListener(communicationEventsListener);
        }
    }
    // endregion

    // region. 設定呼叫模組

    /**
     * 設定呼叫模組
     *
     * @param recreateXSI XSI重新創立
     * @param doSipInit   SIP連接管理員初始化
     */
    private void configureCallModule(boolean recreateXSI, boolean doSipInit) {
        // With no XML nothing is configured. Otherwise the restore path is chosen only when
        // restore info is stored and the session manager has no call settings yet; for example,
        // right after a process restart with stored info, decryptAndInitialize runs, and on any
        // later call the direct path is used.
        if (TextUtils.isEmpty(configXml)) {
            AppLogger.logDebug(logTag, "No Config xml");
        } else {
            boolean shouldRestoreSession = false;
            if (AppPrefs.hasRestoreInfo() && XsiSessionManager.getInstance().getCallSettingsData() == null) {
                shouldRestoreSession = true;
            }
            if (shouldRestoreSession) {
                decryptAndInitialize(recreateXSI, doSipInit);
            } else {
                // This branch runs only when configXml is non-empty, so the first argument is
                // always true here.
                applyConfiguration(!TextUtils.isEmpty(configXml), doSipInit, configXml);
            }
        }
    }

    /**
     * 初始化
     */
    public void initialize() {
        // Passes no XML, no XSI recreation and doSipInit true. On the first call the controller is
        // configured with a null XML; after that, the update path uses the configXml field
        // instead.
        applyConfiguration(false, true, null);
    }

    /**
     * 解密與初始化
     *
     * @param recreateXSI XSI重新創立
     * @param doSipInit   SIP連接管理員初始化
     */
    private void decryptAndInitialize(boolean recreateXSI, boolean doSipInit) {
        // The stored call settings and config are read on a new thread. applyConfiguration is then
        // posted to the main looper, so it runs on the main thread only after those reads finish.
        // Its first argument depends on whether a stored config was actually read.
        new Thread() {
            @Override
            public void run() {
                AppLogger.logDebug(logTag, "start decrypt call settings");
                String tempConfigXML = null;
                CallSettings2 callSettingsData = AppPrefs.readStoredCallSettings();
                // Stored even when null. In that case the session manager still has no settings,
                // so a later configureCallModule call may take the restore path again.
                XsiSessionManager.getInstance().setCallSettingsData(callSettingsData);
                if (callSettingsData != null) {
                    AppLogger.logDebug(logTag, "start init call settings data");
                    String licenseString = FeatureFlags.getInstance().getLicenseType(callController.isTablet());
                    // The stored config is read only when a license type resolves for the device
                    // form; otherwise the posted configure gets a null XML and false for its first
                    // argument.
                    if (licenseString != null) {
                        AppLogger.logDebug(logTag, "start decrypt config");
                        tempConfigXML = AppPrefs.readStoredConfig();
                        AppLogger.logDebug(logTag, "end decrypt config");
                    }
                }
                // Runs whether or not settings were found, before the configuration is posted to
                // the main thread.
                AppPrefs.restoreSession();
                final String finalTempConfigXML = tempConfigXML;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        applyConfiguration(!TextUtils.isEmpty(finalTempConfigXML), doSipInit, finalTempConfigXML);
                    }
                });
            }
        }.start();
    }

    /**
     * 重新初始化有設定檔呼叫模組
     */
    public void reInitialize() {
        if (!TextUtils.isEmpty(configXml)) {
            AppLogger.logDebug(logTag, "ReInitialize");
            applyConfiguration(true, true, configXml);
        }
    }
    // endregion

    // region. 應用設定檔

    /**
     * 應用設定檔
     *
     * @param recreateXSI  XSI重新創立
     * @param doSipInit    SIP連接管理員初始化
     * @param tempConfigXML 設定檔XML
     */
    private void applyConfiguration(boolean recreateXSI, boolean doSipInit, String tempConfigXML) {
        // All four license flags default to true when no call settings are loaded. With settings,
        // the UVS video flag needs the UVS license type "Collaborate-Video" (case ignored), and
        // the audio flag is re-tested only when video fails. For example, "Collaborate-Audio"
        // gives video false and audio true, while any other value gives both false. The SIP flags
        // follow the same pattern with the two mobile license strings. The UVS license type must
        // be non-null here, since it is dereferenced.
        CallSettings2 callSettingsData = XsiSessionManager.getInstance().getCallSettingsData();
        boolean isUvsVideoLicensed = true;//UVS視訊許可證
        boolean isUvsAudioLicensed = true;//UVS音訊許可證
        boolean isVideoLicensed = true;//SIP視訊許可證
        boolean isAudioLicensed = true;//SIP音訊許可證
        if (callSettingsData != null) {
            String UVSlicenseType = FeatureFlags.getInstance().getUvsLicenseType();
            String licenseType = FeatureFlags.getInstance().getLicenseType(callController.isTablet());
            isUvsVideoLicensed = UVSlicenseType.equalsIgnoreCase("Collaborate-Video");
            if (!isUvsVideoLicensed) {
                isUvsAudioLicensed = UVSlicenseType.equalsIgnoreCase("Collaborate-Audio");
            }
            isVideoLicensed = "broadtouch business communicator mobile - video".equalsIgnoreCase(licenseType);
            if (!isVideoLicensed) {
                isAudioLicensed = "broadtouch business communicator mobile - audio".equalsIgnoreCase(licenseType);
            }
        }
        // First-time path: the controller receives the XML passed in here, the four license flags
        // and an XSI client. The notification listener is registered only here, which is why
        // configured must be set at the end of this block.
        if (!configured) {
            XsiClient requestManager = getRequestManager();
            callController.configure(tempConfigXML, isVideoLicensed, isUvsVideoLicensed, isAudioLicensed
                    , isUvsAudioLicensed, true, context.getResources().getBoolean(R.bool.ignoreRemoteOffice)
                    , true, new CallInfoLoader(), requestManager, HomeScreenActivity.class);

            registerNotifications();
            LogManager.getExistingInstance().logAppVersion();
            configured = true;
        } else {
            // Update path: the XSI managers are rebuilt when the controller has none, or when
            // recreation is requested and no XSI call is running. A thread in
            // startCallWaitThread's wait that is sleeping (TIMED_WAITING) is told to stop, so it
            // re-checks call handling without running out its full 15 seconds.
            if (!((CallController) callController).hasXSIRequestManager() || (recreateXSI && !xsiCallInProgress)) {
                XsiClient requestManager = getRequestManager();
                if (requestManager != null) {
                    callController.recreateXsiManagers(requestManager);

                    if (callWaitThread != null && callWaitThread.getState() == Thread.State.TIMED_WAITING) {
                        callWaitThread.finishWait = true;//終止等待
                    }
                }
            }
            // This path uses the configXml field, not the tempConfigXML argument, so initialize
            // and the restore callback update the controller with whatever XML the field holds.
            callController.updateConfiguration(configXml, isVideoLicensed, isUvsVideoLicensed, isAudioLicensed
                    , isUvsAudioLicensed);
            // SIP is reconnected only when all three hold: a config is loaded, SIP init was
            // requested, and either VoIP mode is active or a voicemail license exists.
            if (!TextUtils.isEmpty(configXml) && doSipInit && (isVoipMode() || FeatureFlags.getInstance().hasVoiceMailLicense())) {
                AppLogger.logDebug(logTag, "Do SIP Initialization");
                callController.getSipConnectionManager().reconnectSip2(configXml);
            }

        }
        // For uCaaS, a voicemail center number already set in the configuration is kept; only an
        // empty one is filled from getVoiceMailNumber.
        ClientSettings ucConfiguration = CallController.getInstance().getUCConfiguration();
        if (IrisUtils.isUcaas() && ucConfiguration != null) {
            //uCaaS 設定VM號碼
            if (TextUtils.isEmpty(ucConfiguration.getVoicemailCenterNumber())) {
                ucConfiguration.setVoicemailCenterNumber(getVoiceMailNumber());
            }
        }
        // Needs a non-null UC configuration, because it is dereferenced directly. The SIP refresh
        // itself runs on its own thread through refreshSipConnection.
        if (callSettingsData != null && CallController.getInstance().getUCConfiguration().getSipUserName() != null) {
            refreshSipConnection();
        }
        ClientSettings config = CallController.getInstance().getUCConfiguration();
        if (config != null) {
            AppLogger.logDebug(logTag, "VoIP over cellular state " + config.getVoipOverCellularState());
            AppLogger.logDebug(logTag, "VoIP over cellular network enabled " + AppPreferences.isVoipOverCellularEnabled());
        }
    }
    // endregion

    // region. 取得xsi請求管理員

    /**
     * 取得XSI請求管理員
     *
     * @return XSI請求管理員
     */
    public XsiClient getRequestManager() {
        // Lazily builds the client with double-checked locking on XsiClient.class. When no
        // username is stored, initXsiRequestManager leaves the field null, so the method returns
        // null and retries on the next call.
        if (xsiRequestManager == null) {
            synchronized (XsiClient.class) {
                if (xsiRequestManager == null) {
                    initXsiRequestManager();
                }
            }
        }
        return xsiRequestManager;
    }

    /**
     * 重新整理XSI請求管理員
     */
    public void refreshXsiManagers() {
        // Always rebuilds the client, then hands the field to the controller. If the stored
        // username is empty, the field keeps its previous client, which may be null after
        // resetSession.
        initXsiRequestManager();
        callController.recreateXsiManagers(xsiRequestManager);
    }

    /**
     * 初始化XSI請求管理員
     */
    private void initXsiRequestManager() {
        // Server address and actions path come from the "uServerAdd" and "uAction" preferences,
        // both defaulting to "". A client is built only when the assembled credentials carry a
        // non-empty username.
        String xsiServerURL = PreferenceUtil.getString("uServerAdd", "");
        String xsiActionsPath = PreferenceUtil.getString("uAction", "");
        XsiCredentials xsiCredentials = buildXsiCredentials(xsiServerURL, xsiActionsPath);
        if (!TextUtils.isEmpty(xsiCredentials.getUserName())) {
            xsiRequestManager = new XsiClient(context, xsiCredentials, createSessionListener(), IrisUtils.getUserAgent());
        }
    }

    /**
     * 建置XSI認證
     *
     * @param xsiServerURL  XSI伺服器位址
     * @param xsiActionsPath XSI伺服器路徑
     * @return XSI認證
     */
    private XsiCredentials buildXsiCredentials(String xsiServerURL, String xsiActionsPath) {
        //讀取密碼
        String password = PreferenceUtil.getPassword();
        //讀取權杖類型
        int tokenType = PreferenceUtil.getInt("uTokenType", -1);
        // A null stored password becomes an empty string, and a missing token type is read as -1.
        // The username defaults to "" when absent, which initXsiRequestManager then treats as no
        // credentials.
        return new XsiCredentials(PreferenceUtil.getString("uName", ""), password == null ? "" : password
                , tokenType, xsiServerURL, xsiActionsPath, false);
    }

    /**
     * 建立XSI回應接聽者
     *
     * @return XSI回應接聽者
     */
    private XsiResponseListener createSessionListener() {
        // On sign-out from the XSI layer, a local broadcast with action "connect.app.SIGN_OUT" is
        // sent through LocalBroadcastManager, so only receivers in this process get it.
        return new XsiResponseListener() {
            @Override
            public void onSignOut() {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
            }
        };
    }
    // endregion

    /**
     * 取得呼叫模組管理器實體
     *
     * @return 呼叫模組管理器實體
     */
    public static CallingModuleManager getInstance() {
        // Not synchronized: the instance is created on first call with the application context.
        // After signOut(true) clears it, the next call builds a new manager, which runs
        // CallingModule.init again.
        if (instance == null) {
            instance = new CallingModuleManager(IrisUtils.getAppContext());
        }
        return instance;
    }

    // region. 活動相關
    public void setActivity(FragmentActivity activity) {
        // The old surface controller is removed from the call controller before a new CallHelper
        // and CallSurfaceController are created for this activity, so the previous activity's
        // listener stops receiving updates.
        activityRef = new WeakReference<>(activity);
        if (callsUpdateListener != null) {
            ((CallController) callController).removeActiveCallsUpdateListener(callsUpdateListener);
        }
        callHelper = new CallHelper(activity);
        callsUpdateListener = new CallSurfaceController(activity);
    }

    /**
     * setActivity must have run first, since the reference is read without a null check. Even then
     * the result can be null once the activity has been collected.
     */
    public Activity getActivity() {
        return activityRef.get();
    }
    // endregion

    // region. 網路設定檔

    /**
     * 返回網路是否有正常的xml構造
     *
     * @return 如果網路有正常的xml構造可返回True，否則False
     */
    public boolean isConfigLoaded() {
        // True only for a non-empty XML string, so both null and "" count as not loaded.
        return !TextUtils.isEmpty(configXml);
    }

    /**
     * 設定xml構造
     *
     * @param configXMLStr xml構造
     */
    public void setConfigXml(String configXMLStr) {
        // Same as setConfigXmlAndInit with SIP initialization requested.
        setConfigXmlAndInit(configXMLStr, true);
    }

    /**
     * 設定xml構造
     */
    public void setConfigXmlAndInit(String configXMLStr, boolean doSipInit) {
        // XSI managers are recreated only when no XSI call is in progress. On the restore path,
        // configureCallModule returns before the stored configuration is applied, so the settings
        // read below are those the controller already holds.
        boolean recreateXSI = !xsiCallInProgress;
        configXml = configXMLStr;
        AppLogger.logDebug(logTag, "XSI-Call-In-Progress" + recreateXSI);
        configureCallModule(recreateXSI, doSipInit);
        /*
      會議橋
     */
        final ClientSettings configuration = CallController.getInstance().getUCConfiguration();
        // The UC configuration must be non-null here. loadXsiBridgeData runs next because
        // findMeetMeBridge searches the bridgeList it fills.
        String meetMe = configuration.getMyRoomType();//當前設定MEETME
        loadXsiBridgeData();
        // Only a "meet-me" room type (case ignored) triggers the lookup. For other types
        // meetMeBridge keeps its previous value, which makes isAudioCallAvailable and
        // isVideoCallAvailable depend on the UVS flags instead.
        if (!TextUtils.isEmpty(meetMe) && meetMe.equalsIgnoreCase("meet-me")) {
            meetMeBridge = findMeetMeBridge(configuration.getMyRoomConferenceTitle(), configuration.getDefaultMyRoomBridge());
        }
    }
    // endregion

    /**
     * 取得會議橋資料
     *
     * @return 會議橋資料
     */
    public com.belrito.android.xsilibrary.conference.ConferenceRoomData getMeetMeBridge() {
        // Null until a meet-me lookup finds an active bridge, and reset to null by signOut.
        return meetMeBridge;
    }

    /**
     * 重新連接SIP
     */
    public void reconnectSip() {
        // The SIP connection is re-initialized only when VoIP mode is on.
        // The call surface is refreshed in either case.
        boolean voipMode = getInstance().isVoipMode();
        // The reconnect reuses the configXml field. The surface refresh below does not depend on
        // VoIP mode.
        if (voipMode) {
            //重新連接SIP伺服器
            callController.getSipConnectionManager().reconnectSip2(configXml);
        }
        if (callsUpdateListener != null) {
            callsUpdateListener.updateCurrentCalls();
        }
    }

    // region. 呼叫控制器

    /**
     * 取得呼叫控制器
     *
     * @return 呼叫控制器
     */
    public ICallController getCallController() {
        // Null after signOut(true), so callers that keep the old reference must check it.
        return callController;
    }

    public void setUserProfile(UserProfileData userProfileData) {
        this.userProfile = userProfileData;
    }

    public UserProfileData getUserProfile() {
        return this.userProfile;
    }

    /**
     * 設定是否通話中，狀態改變時更新首頁
     *
     * @param callInProgress 是否通話中
     */
    public void setCallInProgress(boolean callInProgress) {
        // The home screen is refreshed only on a transition; for example, setting true while
        // already true stores the value but posts nothing. Only a live HomeScreenActivity is
        // notified, on its UI thread.
        boolean diff = false;
        if (this.callInProgress != callInProgress) {
            diff = true;
        }
        this.callInProgress = callInProgress;
        if (!isActivityGone() && diff) {
            final FragmentActivity activity = activityRef.get();
            if (activity instanceof HomeScreenActivity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeScreenActivity) activity).onCallStateChanged();
                        ((HomeScreenActivity) activity).refreshCurrentFragment2();
                    }
                });
            }
        }
    }
    // endregion

    // region. 處理呼叫UI

    /**
     * 顯示音訊呼叫對話框
     */
    public void showAudioCallDialog() {
        // xsiCallInProgress is set before the UI work is posted, so it is true even when no
        // activity exists. A dialog already tagged "calldialogfragment" is reused; a new one gets
        // CALL_TYPE 1. A dialog that is already showing is shown again; otherwise one that is not
        // visible is added with show().
        xsiCallInProgress = true;
        final FragmentActivity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callDialogFragment = (CallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
                    Bundle bundle = new Bundle();
                    if (callDialogFragment == null) {
                        callDialogFragment = new CallDialogFragment();
                        bundle.putInt("CALL_TYPE", 1);
                        callDialogFragment.setArguments(bundle);
                    }
                    List<Fragment> fragmentList = activity.getSupportFragmentManager().getFragments();
                    for (Fragment fragment : fragmentList) {
                        if (fragment instanceof BaseDialogFragment) {
                        }
                    }
                    if (callDialogFragment.getDialog() != null && callDialogFragment.getDialog().isShowing()) {
                        callDialogFragment.getDialog().show();
                    } else if (!callDialogFragment.isVisible()) {
                        callDialogFragment.show(activity.getSupportFragmentManager(), "calldialogfragment");
                        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
                        // Pending transactions run at once on phones, and on tablets only when no
                        // "CommonDialogFragment" is present.
                        if (!activity.getResources().getBoolean(R.bool.isTablet) || fragment == null) {
                            activity.getSupportFragmentManager().executePendingTransactions();
                        }
                    }
                }
            });
        }
    }


    /**
     * 顯示視訊呼叫對話框
     */
    public void showVideoCallDialog() {
        // Unlike the audio variant, this does not set xsiCallInProgress. It is also added through
        // a transaction committed with commitAllowingStateLoss, which accepts the commit even
        // after the activity has saved its state.
        final FragmentActivity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callDialogFragment = (CallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
                    // An existing audio dialog is dismissed and replaced, while an existing video
                    // dialog is reused; a replacement is created with CALL_TYPE 2.
                    if (callDialogFragment != null && callDialogFragment.isAudioCall()) {
                        callDialogFragment.dismissAllowingStateLoss();
                        callDialogFragment = null;
                    }

                    Bundle bundle = new Bundle();
                    if (callDialogFragment == null) {
                        callDialogFragment = new CallDialogFragment();
                        bundle.putInt("CALL_TYPE", 2);
                        callDialogFragment.setArguments(bundle);
                    }

                    List<Fragment> fragmentList = activity.getSupportFragmentManager().getFragments();
                    for (Fragment fragment : fragmentList) {
                        if (fragment instanceof BaseDialogFragment) {
                        }
                    }
                    if (callDialogFragment.getDialog() != null && callDialogFragment.getDialog().isShowing()) {
                        callDialogFragment.getDialog().show();
                    } else if (!callDialogFragment.isVisible()) {
                        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(callDialogFragment, "calldialogfragment");
                        fragmentTransaction.commitAllowingStateLoss();

                        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
                        if (!activity.getResources().getBoolean(R.bool.isTablet) || fragment == null) {
                            activity.getSupportFragmentManager().executePendingTransactions();
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the call dialog again: the XSI one while an XSI call is in progress, else the SIP one.
     */
    public void onReturnToCall() {
        // Because showAudioCallDialog sets xsiCallInProgress again, repeated returns keep choosing
        // the audio dialog until setXsiCallInProgress(false) is called.
        if (xsiCallInProgress) {
            showAudioCallDialog();
        } else {
            showVideoCallDialog();
        }
    }

    /**
     * 關閉呼叫對話框
     */
    public void dismissCallDialogs() {
        // Activity state is checked both before posting and inside the runnable, since the
        // activity may start finishing between the two. Only the dialog this manager last tracked
        // is dismissed, along with any dial pad.
        if (!isActivityGone()) {
            final FragmentActivity activity = activityRef.get();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ((callDialogFragment != null) && !isActivityGone()) {
                            //fragment綁定至activity
                            if (activity.getFragmentManager() != null) {
                                // Both dismissals allow state loss, so they still proceed when the
                                // activity has already saved its state.
                                callDialogFragment.dismissAllowingStateLoss();
                                DialPadDialogFragment dialPadDialogFragment = (DialPadDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment");
                                if (dialPadDialogFragment != null) {
                                    dialPadDialogFragment.dismissAllowingStateLoss();
                                }
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * 重新整理片段
     */
    public void refreshFragments() {
        // Does nothing without a live activity, and only a HomeScreenActivity is refreshed. The
        // runnable walks the fragment tree updating progress bars, then updates the system UI.
        if (isActivityGone()) {
            return;
        }
        final FragmentActivity activity = activityRef.get();
        if (activity instanceof HomeScreenActivity) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    a(fragmentManager);
                    ((HomeScreenActivity) activity).updateSystemUi();
                }

                /**
                 * 為遞迴
                 *
                 * @param fragmentManager 片段管理員
                 */
                public void a(FragmentManager fragmentManager) {
                    // Recursive walk: for each fragment, its BaseDialogFragment children get
                    // updateProgressBar. The child else-branch tests the parent, so a
                    // ToolbarFragment's child manager is walked once for each non-dialog child and
                    // once more by the check below. Each level handles nulls in the manager, list
                    // and entries.
                    if (fragmentManager != null && fragmentManager.getFragments() != null) {
                        List<Fragment> fragmentList = fragmentManager.getFragments();
                        for (Fragment fragment : fragmentList) {
                            if (fragment != null) {
                                List<Fragment> childFragmentList = fragment.getChildFragmentManager().getFragments();
                                if (childFragmentList != null) {
                                    for (Fragment fragmentChild : childFragmentList) {
                                        if (fragmentChild instanceof BaseDialogFragment) {
                                            ((BaseDialogFragment) fragmentChild).updateProgressBar();
                                        } else if (fragment instanceof ToolbarFragment) {
                                            a(((ToolbarFragment) fragment).getChildFragmentManager());
                                        }
                                    }
                                }
                            }

                            if (fragment instanceof BaseDialogFragment) {
                                ((BaseDialogFragment) fragment).updateProgressBar();
                            } else if (fragment instanceof ToolbarFragment) {
                                a(((ToolbarFragment) fragment).getChildFragmentManager());
                            }
                        }
                    }
                }
            };
            // With an empty call list, the refresh is delayed 200 ms through the home screen's
            // main handler; a null list or any active call runs it at once on the UI thread.
            if (getCallController() != null) {
                List<Call> callList = getCallController().getAllCalls();
                if (callList != null) {
                    if (callList.size() == 0) {
                        ((HomeScreenActivity) activity).postOnMainHandlerDelayed(runnable, 200L);
                        return;
                    }
                }
            }
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * 取得MEETME的房型
     *
     * @param type MEETME的房型
     * @return 返回True，如果當前MEETME的橋接房型可以被找到否則為False
     */
    public boolean isRoomType(String type) {
        // Compares the configured room type with the argument, ignoring case. An empty argument, a
        // missing configuration or an empty configured type all give false.
        boolean roomType = false;
        if (!TextUtils.isEmpty(type)) {
            ClientSettings configuration = CallController.getInstance().getUCConfiguration();
            if (configuration != null) {
                String roomTypeValue = configuration.getMyRoomType();//當前設定MEETME
                if (!TextUtils.isEmpty(roomTypeValue) && roomTypeValue.equalsIgnoreCase(type)) {
                    roomType = true;
                }
            }
        }
        return roomType;
    }

    /**
     * 音訊通話可用
     *
     * @return 返回True，否則False
     */
    public boolean isAudioCallAvailable() {
        // uCaaS always reports true. Otherwise a "meet-me" room needs a resolved meetMeBridge, and
        // other room types fall back to the controller's UVS audio flag.
        boolean audioCallAvailable = true;
        if (!IrisUtils.isUcaas()) {
            if (isRoomType("meet-me")) {
                if (meetMeBridge == null) {
                    audioCallAvailable = false;
                }
            } else {
                audioCallAvailable = isUvsAudioAvailable();
            }
        }
        return audioCallAvailable;
    }

    /**
     * 視訊通話可用
     *
     * @return 返回True，否則False
     */
    public boolean isVideoCallAvailable() {
        // uCaaS always reports false here, the opposite default from the audio check. A meet-me
        // room with a resolved bridge gives true; other room types use the UVS video flag.
        boolean videoCallAvailable = false;
        if (!IrisUtils.isUcaas()) {
            if (isRoomType("meet-me")) {
                if (meetMeBridge != null) {
                    videoCallAvailable = true;
                }
            } else {
                videoCallAvailable = isUvsVideoAvailable();
            }
        }
        return videoCallAvailable;
    }

    /**
     * UVS音訊是否可用
     *
     * @return 返回True，否則False
     */
    private boolean isUvsAudioAvailable() {
        // The four availability checks below each delegate to the controller and report false when
        // it has been nulled by signOut(true).
        if (callController != null) {
            return callController.isUvsAudioEnabled();
        }
        return false;
    }

    /**
     * UVS視訊是否可用
     *
     * @return 返回True，否則False
     */
    private boolean isUvsVideoAvailable() {
        if (callController != null) {
            return callController.isUvsVideoEnabled();
        }
        return false;
    }

    /**
     * 音訊是否可用
     *
     * @return 返回True，否則False
     */
    public boolean isAudioAvailable() {
        if (callController != null) {
            return callController.isAudioEnabled();
        }
        return false;
    }

    /**
     * 視訊是否可用
     *
     * @return 返回True，否則False
     */
    public boolean isVideoAvailable() {
        if (callController != null) {
            return callController.isVideoEnabled();
        }
        return false;
    }

    /**
     * 更新呼叫列
     *
     * @param callDuration 呼叫列
     */
    public void updateCallBar(String callDuration) {
        // With no current call the whole tree is refreshed instead. Otherwise the label uses the
        // controller's room call name, falling back to the call's display name, and an on-hold
        // call replaces the duration text. The controller must be non-null, since it is
        // dereferenced directly.
        if (getCallController().getCurrentCall() == null) {
            refreshFragments();
        } else {
            String displayName = ((CallController) getCallController()).getRoomCallName(getCallController().getCurrentCall());
            if (TextUtils.isEmpty(displayName)) {
                displayName = getCallController().getCurrentCall().getDisplayName();
            }
            if (getCallController().getCurrentCall().isOnHold()) {
                callDuration = IrisUtils.getAppContext().getString(R.string.onhold_uppercase);
            }
            // callbar_format receives the display name first and the duration text second, for
            // example a name and "00:42", or a name and the on-hold string.
            final String duration = String.format(context.getString(R.string.callbar_format), displayName, callDuration);
            final FragmentActivity activity = activityRef.get();
            if (activity instanceof HomeScreenActivity) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        a(fragmentManager, duration);
                        ((HomeScreenActivity) activity).updateCallDuration(duration);
                    }

                    // Same walk as the refresh helper, setting progress text instead; the child
                    // else-branch tests the parent here as well.
                    public void a(FragmentManager fragmentManager, String duration) {
                        if (fragmentManager != null && fragmentManager.getFragments() != null) {
                            List<Fragment> fragmentList = fragmentManager.getFragments();
                            for (Fragment fragment : fragmentList) {
                                if (fragment != null) {
                                    List<Fragment> childFragmentList = fragment.getChildFragmentManager().getFragments();
                                    if (childFragmentList != null) {
                                        for (Fragment fragmentChild : childFragmentList) {
                                            if (fragmentChild instanceof BaseDialogFragment) {
                                                ((BaseDialogFragment) fragmentChild).setProgressText(duration);
                                            } else if (fragment instanceof ToolbarFragment) {
                                                a(((ToolbarFragment) fragment).getChildFragmentManager(), duration);
                                            }
                                        }
                                    }
                                }

                                if (fragment instanceof BaseDialogFragment) {
                                    ((BaseDialogFragment) fragment).setProgressText(duration);
                                } else if (fragment instanceof ToolbarFragment) {
                                    a(((ToolbarFragment) fragment).getChildFragmentManager(), duration);
                                }
                            }
                        }
                    }
                };
                activity.runOnUiThread(runnable);
            }
        }
    }

    /**
     * 活動是否結束
     *
     * @return 返回True，否則False
     */
    public boolean isActivityGone() {
        // True when setActivity was never called, the activity was collected, or it is finishing.
        return (this.activityRef == null || this.activityRef.get() == null || this.activityRef.get().isFinishing());
    }

    /**
     * 找到會議橋接資料
     *
     * @param roomName 房間名稱
     * @param bridgeId 會議橋接ID
     * @return 會議橋接資料
     */
    private ConferenceRoomData findMeetMeBridge(String roomName, String bridgeId) {
        // An active bridge with the configured id is preferred; otherwise the first active bridge
        // is used. For example, with bridge "x" inactive and "y" active and bridgeId "x", the
        // second loop picks "y". Returns null when the list is null or no bridge is active.
        // bridgeId must be non-null, since equals is called on it.
        ConferenceBridge usedBridge = null;//會議橋列表
        ConferenceRoomData meetMeBridge = null;//會議橋接
        if (bridgeList != null) {
            for (ConferenceBridge bridge : bridgeList) {
                if (bridgeId.equals(bridge.getBridgeId()) && bridge.isActive()) {
                    usedBridge = bridge;
                    break;
                }
            }
            if (usedBridge == null) {
                for (ConferenceBridge bridge : bridgeList) {
                    if (bridge.isActive()) {
                        usedBridge = bridge;
                        break;
                    }
                }
                if (usedBridge == null) {
                    return meetMeBridge;
                }
            }
            meetMeBridge = XsiSessionManager.getInstance().getBridgeData(usedBridge, roomName);
        }
        return meetMeBridge;
    }
    // endregion

    /**
     * 載入Bridge
     */
    public void loadXsiBridgeData() {
        // Runs only when the settings report a server version above 20. A new client is created
        // from the login credentials. Each fetch logs its own XsiException, so a failed bridge
        // fetch keeps the previous bridgeList and still lets the UVS fetch run.
        if (CallSettings.getInstance().isBroadWorksVersionAbove20()) {
            XsiClient mgr = XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getLoginCredentials());
            try {
                bridgeList = mgr.getMeetMeBridges();
            } catch (XsiException e) {
                AppLogger.logException(AppLogger.buildCcTag(CallingModuleManager.class), "", e);
            }
            // The UVS configuration is requested only when an audio or a video SIP license
            // matches.
            if (getInstance().hasAudioLicense() || getInstance().hasVideoLicense()) {
                try {
                    uvsConfig = mgr.getCallCenterInfo();
                } catch (XsiException e) {
                    AppLogger.logException(AppLogger.buildCcTag(CallingModuleManager.class), "", e);
                }
            }
        }
    }

    /**
     * 建立呼叫設定檔
     *
     * @param cleanNumber 清除號碼
     * @param roomId      會議室ID
     * @param pin         會議PIN碼
     * @param bridgeId    會議橋接ID
     * @return 會議號碼資料
     */
    public ConferenceNumber buildCallData(String cleanNumber, String roomId, String pin, String bridgeId) {
        // An empty number returns an empty ConferenceNumber. A match on the UVS bridge address or
        // extension gives type "UVS", with the bridge id taken from the argument or else from the
        // UVS config.
        ConferenceNumber data = new ConferenceNumber();
        if (!TextUtils.isEmpty(cleanNumber)) {
            //UVS
            if (uvsConfig != null &&
                    (JidUtils.isSameNumber(cleanNumber, uvsConfig.getBridgeAddress())
                            || JidUtils.isSameNumber(cleanNumber, uvsConfig.getBridgeExtension()))) {
                // The UVS path never sets a pin, even if one was passed.
                data.setNumber(cleanNumber);
                data.setConfType("UVS");
                if (TextUtils.isEmpty(bridgeId)) {
                    data.setBridgeId(uvsConfig.getBridgeId());
                } else {
                    data.setBridgeId(bridgeId);
                }
                data.setRoomId(roomId);
            } else {
                boolean meetMeBridge = false;
                // The loop does not break, so each matching bridge writes the same fields again.
                // The "Meet-me" type sets no bridge id and keeps the pin only when it is
                // non-empty.
                if (bridgeList != null && !bridgeList.isEmpty()) {
                    for (ConferenceBridge bridge : bridgeList) {
                        if (bridge != null) {
                            if (JidUtils.isSameNumber(cleanNumber, bridge.getDisplayNumber())
                                    || JidUtils.isSameNumber(cleanNumber, bridge.getExtension())) {
                                data.setNumber(cleanNumber);
                                data.setConfType("Meet-me");
                                data.setRoomId(roomId);
                                if (!TextUtils.isEmpty(pin)) {
                                    data.setPin(pin);
                                }
                                meetMeBridge = true;
                            }
                        }
                    }
                }
                // No UVS or meet-me match: the number is labelled "Other" and the caller's bridge
                // id is kept, even if null.
                if (!meetMeBridge) {
                    data.setNumber(cleanNumber);
                    data.setConfType("Other");
                    data.setBridgeId(bridgeId);
                    data.setRoomId(roomId);
                }
            }
        }
        return data;
    }

    // region. 發出呼叫

    /**
     * 對會議建立語音通話
     *
     * @param numberToCall 要撥號的號碼
     * @param roomId       會議室ID
     * @param pin          會議PIN碼
     */
    public void makeConferenceVoiceCall(final String numberToCall, final String roomId, final String pin) {
        // Returns silently when the activity is gone or the network is down. The call is placed
        // only from the permission callback, after the provider resolves the conference number. It
        // depends on callHelper from setActivity.
        if (isActivityGone() || !NetworkStatus.getInstance().isConnected(activityRef.get())) return;
        PermissionManager.requestAudioCameraPermissions(activityRef.get(), () -> {
            ConferenceNumber bridgeData = bridgeDataProvider.getConferenceData(numberToCall, roomId, pin);
            callHelper.makeVoiceCall(bridgeData.getConferenceNumber(), bridgeData);
        });

    }

    /**
     * 對會議建立視訊通話
     *
     * @param numberToCall 要撥號的號碼
     * @param roomId       會議室ID
     * @param pin          會議PIN碼
     */
    public void makeConferenceVideoCall(final String numberToCall, final String roomId, final String pin) {
        // Same guards and permission flow as the voice variant, ending in a video call.
        if (isActivityGone() || !NetworkStatus.getInstance().isConnected(activityRef.get())) return;
        PermissionManager.requestAudioCameraPermissions(activityRef.get(), () -> {
            ConferenceNumber bridgeData = bridgeDataProvider.getConferenceData(numberToCall, roomId, pin);
            callHelper.makeVideoCall(bridgeData.getConferenceNumber(), bridgeData);
        });
    }

    /**
     * 建立語音通話
     *
     * @param numberToCall 要撥號的號碼
     */
    public void makeVoiceCall(final String numberToCall) {
        // The same guard and permission request, dialing the number directly with no conference
        // lookup.
        if (isActivityGone() || !NetworkStatus.getInstance().isConnected(activityRef.get())) return;
        PermissionManager.requestAudioCameraPermissions(activityRef.get(), () -> callHelper.makeVoiceCall(numberToCall));
    }

    /**
     * 進行URL SCHEME通話
     *
     * @param numberToCall 要撥號的號碼
     * @param audioCall    是否為語音通話
     */
    public void makeUrlSchemeCall(final String numberToCall, boolean audioCall) {
        // After the same guard and permission request, callHelper receives the number together
        // with the mode value 3.
        if (isActivityGone() || !NetworkStatus.getInstance().isConnected(activityRef.get())) return;
        PermissionManager.requestAudioCameraPermissions(activityRef.get(), () -> callHelper.makeUrlSchemeCall(numberToCall, 3));
    }

    /**
     * 建立視訊通話
     *
     * @param numberToCall 要撥號的號碼
     */
    public void makeVideoCall(final String numberToCall) {
        // Plain video call behind the same guard and permission request.
        if (isActivityGone() || !NetworkStatus.getInstance().isConnected(activityRef.get())) return;
        PermissionManager.requestAudioCameraPermissions(activityRef.get(), () -> callHelper.makeVideoCall(numberToCall));
    }

    /**
     * 取得呼叫UI助手
     *
     * @return 呼叫UI助手
     */
    public CallSurfaceController getCallUiHelper() {
        // Creates a surface controller only when none exists and setActivity has run. The activity
        // passed may be null if it was collected, and the method returns null when setActivity was
        // never called.
        if (callsUpdateListener == null && activityRef != null) {
            Activity activity = activityRef.get();
            callsUpdateListener = new CallSurfaceController(activity);
        }
        return callsUpdateListener;
    }

    /**
     * 是否設定
     *
     * @return 返回True，如果呼叫模組已設定否則False
     */
    public static boolean isConfigured() {
        // Reads the static flag, so it reports the state shared across instances until
        // signOut(true) resets it.
        return configured;
    }

    /**
     * 搜尋聯絡人資訊
     *
     * @param number                  號碼
     * @param directorySearchListener 目錄搜索監聽器
     * @param searchForDisplayName    搜尋顯示名字
     */
    public void searchContactInfo(final String number, final ContactCallback directorySearchListener,
                                  boolean searchForDisplayName) {
        // Lookup order on a background thread: native address book, then the local database, then
        // names of active incoming calls when searchForDisplayName is set, then an enterprise
        // lookup for global phone numbers, and finally a directory search. A result found here
        // reaches the listener on the main thread.
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return searchContact((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onContactFound((com.belrito.android.xsilibrary.contact.Contact) o);
            }

            /**
             * 搜尋聯絡人
             *
             * @param params 參數
             * @return 聯絡人資訊
             */
            protected com.belrito.android.xsilibrary.contact.Contact searchContact(String... params) {
                // A SIP URI is trimmed to its user part; for example, "sip:1234@host" gives start
                // 4 and end 8, so "1234", and "1234@host" also gives "1234". Without an '@' the
                // string is left as is, prefix included.
                String number = params[0];
                int endIndex = number.indexOf('@');
                if (endIndex != -1) {
                    int startIndex = number.indexOf("sip:");
                    if (startIndex == -1) {
                        startIndex = 0;
                    } else {
                        startIndex = startIndex + 4;
                    }
                    number = number.substring(startIndex, endIndex);
                }
                AppLogger.logDebug(logTag, "Search contact from native address book");
                com.belrito.android.xsilibrary.contact.Contact contactInfo = findNativeContact(number);
                if (contactInfo == null) {
                    AppLogger.logDebug(logTag, "Search contact from local datable");
                    Contact contact = ContactsManager.getInstance().getContact(number);
                    if (contact != null) {
                        contactInfo = ContactsManager.getInstance().convertContactToInfo(contact);
                    }
                }
                if (contactInfo == null && searchForDisplayName) {
                    AppLogger.logDebug(logTag, "Search contact from CALL object");
                    String pnName = getDisplayNameForNumber(number);
                    if (!TextUtils.isEmpty(pnName)) {
                        contactInfo = new com.belrito.android.xsilibrary.contact.Contact();
                        contactInfo.setDisplayName(pnName);
                    }
                }
                // 搜索聯絡人目錄
                if (contactInfo == null) {
                    AppLogger.logDebug(logTag, "Contact is being searched in Enterprise search");
                    // The enterprise lookup runs only for numbers accepted by
                    // PhoneNumberUtils.isGlobalPhoneNumber, and a hit is cached under the trimmed
                    // number.
                    if (PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                        contactInfo = XsiSessionManager.getInstance().getContactByNumber(number);
                        if (contactInfo != null) {
                            ContactsManager.getInstance().cacheContactInfo(contactInfo, number);
                        }
                    }
                    // The directory search receives the stripped number and the caller's listener;
                    // any results it finds reach the listener through that search, since this task
                    // returns null here.
                    if (contactInfo == null) {
                        ContactsManager.getInstance().searchDirectory(IrisUtils.stripNumber(number), null
                                , directorySearchListener, -1, true);
                    }
                }
                return contactInfo;
            }

            // A null result skips the callback. A found contact is delivered as a one-element
            // list, paired with the number as originally passed in, not the trimmed one.
            protected void onContactFound(com.belrito.android.xsilibrary.contact.Contact info) {
                if (info != null) {
                    ArrayList<com.belrito.android.xsilibrary.contact.Contact> contactInfoArrayList = new ArrayList<>();
                    contactInfoArrayList.add(info);
                    directorySearchListener.onContactsLoaded(contactInfoArrayList, number);
                }
            }
        };
        // Uses the raw AsyncTask, so the number travels as the first element of the parameter
        // array.
        task.execute(new String[]{number});
    }

    /**
     * 取得號碼的顯示名稱
     *
     * @param number 號碼
     * @return 號碼的顯示名稱
     */
    public String getDisplayNameForNumber(String number) {
        // Returns the name of the first call whose display number matches, ignoring case, but only
        // for incoming calls with a non-empty name. The loop stops at the first match, so a
        // matching outgoing call yields null even if a later incoming call matches.
        String displayName = null;
        if (!TextUtils.isEmpty(number) && getCallController() != null) {
            ArrayList<Call> callList = getCallController().getAllCalls();
            if (callList != null && callList.size() > 0) {
                for (Call call : callList) {
                    if (call != null && number.equalsIgnoreCase(call.getDisplayNumber())) {
                        if (!call.isOutgoing() && !TextUtils.isEmpty(call.getDisplayName())) {
                            displayName = call.getDisplayName();
                        }
                        break;
                    }
                }
            }
        }
        return displayName;
    }

    /**
     * 查找native聯絡人資訊
     *
     * @param number 號碼
     * @return native聯絡人資訊
     */
    private com.belrito.android.xsilibrary.contact.Contact findNativeContact(String number) {
        // A cache entry needs a contact id. The result carries the number, the id as a string, the
        // name and the photo URI, and type 2.
        com.belrito.android.xsilibrary.contact.Contact info = null;
        ContactCache.CacheEntry entry = ContactCache.getInstance().resolveContact(number);
        if (entry != null && entry.getContactId() != null) {
            AppLogger.logDebug(logTag, "Finding contact from native");
            info = new com.belrito.android.xsilibrary.contact.Contact();
            info.setNumber(number);
            info.setId("" + entry.getContactId());
            info.setDisplayName(entry.getName());
            info.setPhotoUri(entry.getPhotoUri());
            info.setType(2);
        }
        return info;
    }

    /**
     * 是否通話中
     *
     * @return 返回是否通話中
     */
    public boolean isCallInProgress() {
        // Reflects the last value given to setCallInProgress.
        return callInProgress;
    }

    /**
     * 開啟首頁
     *
     * @param requestType 請求類型
     */
    public void openHomeScreenPage(final int requestType) {
        // The activity is cast to HomeScreenActivity, so another activity type fails here. Values
        // 1, 2 and 3 request a new SIP call, a transfer or a conference; any other value does
        // nothing.
        final FragmentActivity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (requestType == 1) {
                        ((HomeScreenActivity) activity).requestNewSipCall();
                    } else if (requestType == 2) {
                        ((HomeScreenActivity) activity).requestSipTransfer();
                    } else if (requestType == 3) {
                        ((HomeScreenActivity) activity).requestSipConference();
                    }
                }
            });
        }
    }

    /**
     * 處理深度連結
     *
     * @param action     動作
     * @param recipients 接收者
     */
    public void handleDeepLink(String action, List<String> recipients) {
        // Only the first recipient is used, and the action must be non-null since it is
        // lowercased. Unknown actions fall to a plain dial with option 1; the call-through and
        // callback actions differ only in the last argument, 0 or 1.
        if (!isActivityGone() && recipients != null && recipients.size() > 0) {
            String number = recipients.get(0);
            AppLogger.logDebug(logTag, "handleDeepLink, action : " + action + "\t recipients : " + number);
            switch (action.toLowerCase()) {
                case "callvoip":
                    // 語音通話
                    makeUrlSchemeCall(number, true);
                    break;
                case "callvoipvideo":
                    // 視訊通話
                    makeUrlSchemeCall(number, false);
                    break;
                case "callthrough":
                    // 直撥
                    DialManager.getInstance().dialNumberWithOption(getActivity(), number, 1, 0);
                    break;
                case "callback":
                    // 回撥
                    DialManager.getInstance().dialNumberWithOption(getActivity(), number, 1, 1);
                    break;
                default:
                    DialManager.getInstance().dialNumber(getActivity(), number, 1);
                    break;
            }
        }
    }

    /**
     * 取得活動的幫助
     *
     * @return 取得活動
     */
    public CallFragment getActivityHelper() {
        // Created once and kept for the life of this manager.
        if (activityHelper == null) {
            activityHelper = new CallFragment();
        }
        return activityHelper;
    }

    /**
     * 發送DTMF
     *
     * @param digit 數字
     */
    public void sendDtmf(char digit) {
        // Skipped after signOut(true); otherwise the digit is logged and passed to the controller.
        if (this.callController != null) {
            AppLogger.logDebug(logTag, "Sending DTMF : " + Character.toString(digit));
            callController.sendDTMF(digit);
        }
    }

    // endregion

    /**
     * 進行語音信箱通話
     */
    public void makeVoiceMailCall(int callType) {
        // Call type 2 places a video call; any other value places a voice call. Nothing happens
        // during a call, before setActivity has created callHelper, or when no voicemail number
        // resolves. The number is resolved again for each use.
        if (!callInProgress && callHelper != null) {
            AppLogger.logDebug(logTag, "Make voice mail call");
            if (!TextUtils.isEmpty(getVoiceMailNumber())) {
                if (callType == 2) {
                    callHelper.makeVideoCall(getVoiceMailNumber());
                } else {
                    callHelper.makeVoiceCall(getVoiceMailNumber());
                }
            }
        }
    }

    /**
     * 通知應用程式進入背景
     */
    public void notifyAppInBackground() {
        // The activity is cast to HomeScreenActivity whenever it is still alive.
        if (this.callController != null) {
            AppLogger.logDebug(logTag, "call notifyApplicationOnBackground on application goes background");
            this.callController.notifyApplicationOnBackground();
            if (!isActivityGone()) {
                ((HomeScreenActivity) getActivity()).refreshNotificationFragment();
            }

        }
    }

    /**
     * 登錄通知
     */
    private void registerNotifications() {
        // Called only from the first-time configure, so the listener is added once for each
        // configured period.
        if (this.callController != null && this.callController.getAppNotificationManager() != null) {
            this.callController.getAppNotificationManager().addMessageNotifiable(communicationEventsListener);
        }
    }

    /**
     * 登出通知
     */
    private void unregisterNotifications() {
        // Guarded by the same null checks as registerNotifications.
        if (this.callController != null && this.callController.getAppNotificationManager() != null) {
            this.callController.getAppNotificationManager().removeMessageNotifiable(communicationEventsListener);
        }
    }

    /**
     * 取得語音信箱計算
     *
     * @return 語音信箱計算
     */
    public int getVoiceMailCount() {
        // The stored count is kept while voicemail is disabled; only the reported value becomes 0.
        return isVoiceMailEnabled() ? voiceMailCount : 0;
    }

    /**
     * 設定XSI撥號中
     *
     * @param xsiCallInProgress XSI撥號中
     */
    public void setXsiCallInProgress(boolean xsiCallInProgress) {
        // Besides onReturnToCall, this flag gates XSI manager recreation and the wait thread, so
        // clearing it re-enables both.
        this.xsiCallInProgress = xsiCallInProgress;
    }

    /**
     * 是否XSI撥號中狀態
     *
     * @return 是否XSI撥號中狀態
     */
    public boolean isXsiCallInProgressState() {
        return xsiCallInProgress;
    }

    /**
     * 設定語音信箱計算
     *
     * @param voiceMailCount 語音信箱計算
     */
    public void setVoiceMailCount(int voiceMailCount) {
        // Stores the count and refreshes the home screen on its UI thread.
        this.voiceMailCount = voiceMailCount;
        notifyVoiceMailChanged();
    }

    /**
     * 取得未接通電話計算
     *
     * @return 未接通電話計算
     */
    public int getMissedCallCount() {
        // Updated from controller missed-call events only.
        return missedCallCount;
    }

    /**
     * 檢查雙重角色
     */
    public void checkDualPersona() {
        // Runs DualPersonaCheckTask, which fetches the option in the background and stores it on
        // the main thread.
        new DualPersonaCheckTask().execute(new Void[0]);
    }

    /**
     * 重新整理SIP連接
     */
    public void refreshSipConnection() {
        // The controller's network refresh runs on a new thread, so this returns immediately.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallController.getInstance().getSipConnectionManager().onNetworkRefresh();
            }
        }).start();
    }

    /**
     * 取得呼叫設定的幫手
     *
     * @return 呼叫設定的幫手
     */
    public XsiCallFragment getCallSettingsHelper() {
        // Created once and kept for the life of this manager.
        if (callSettingsHelper == null) {
            callSettingsHelper = new XsiCallFragment();
        }
        return callSettingsHelper;
    }

    /**
     * 更新線連接埠
     */
    public void updateLinePorts() {
        // Ports are resolved only in an MNO SCA deployment with a device list. A device whose name
        // matches the configured incoming or outgoing device type supplies that port, and the last
        // match wins. In every other case both stored ports become "", replacing earlier values.
        List<DeviceSettings> accessDeviceList = XsiSessionManager.getInstance().getDevices();
        ClientSettings configuration = CallController.getInstance().getUCConfiguration();
        String incomingLinePort = "";
        String outgoingLinePort = "";
        if (configuration.isMnoScaDeployment() && accessDeviceList != null) {
            for (DeviceSettings accessDevice : accessDeviceList) {
                if (accessDevice.getDeviceName().equals(configuration.getExtendedCallDeviceTypeIncomingCalls())) {
                    incomingLinePort = accessDevice.getDeviceLinePort();
                }
                if (accessDevice.getDeviceName().equals(configuration.getExtendedCallDeviceTypeOutgoingCalls())) {
                    outgoingLinePort = accessDevice.getDeviceLinePort();
                }
            }
        }
        AppPrefs.setScaIncomingLinePort(incomingLinePort);
        AppPrefs.setScaOutgoingLinePort(outgoingLinePort);
    }

    /**
     * 廣播意圖
     *
     * @param intent 意圖
     */
    public void broadcastIntent(Intent intent) {
        // getCallUiHelper may create the surface controller first; the intent then goes straight
        // to its handleIntent.
        getCallUiHelper().handleIntent(intent);
    }

    /**
     * 載入行動識別
     */
    private void loadMobileIdentities() {
        // Any exception is logged and leaves the list null, so the next lookup tries to load it
        // again.
        try {
            XsiClient xsiRequestManager = CallController.getInstance().getXsiRequestManager();
            if (xsiRequestManager != null) {
                mobileIdentities = xsiRequestManager.getRemoteNumbers();
            }
        } catch (Exception e) {
            AppLogger.logException(logTag, e.getMessage(), e);
        }
    }

    /**
     * 取得行動識別
     *
     * @param phoneNumber 手機號碼
     * @return 行動識別
     */
    public String getMobileIdentityName(String phoneNumber) {
        // Loads the identities on first use, then returns the identity URI of the first entry
        // whose mobile number matches. Returns "" when nothing matches or the load failed.
        if (mobileIdentities == null) {
            loadMobileIdentities();
        }
        if (mobileIdentities != null) {
            for (MobilityNumber mobileIdentity : mobileIdentities) {
                if (JidUtils.isSameNumber(mobileIdentity.getMobileNumber(), phoneNumber)) {
                    return mobileIdentity.getIdentityUri();
                }
            }
        }
        return "";
    }

    /**
     * 結束所有呼叫
     */
    public void endAllCalls() {
        // Each current call is ended by id. Any pending voicemail fetch is cancelled and dropped
        // even when no controller exists.
        if (callController != null) {
            Iterator<Call> iter = callController.getAllCalls().iterator();
            while (iter.hasNext()) {
                Call call = iter.next();
                AppLogger.logDebug(logTag, "Terminating call " + call.getId());
                callController.endCall(call.getId());
            }
        }
        if (voiceMailTask != null) {
            voiceMailTask.cancel(true);
            voiceMailTask = null;
        }
    }

    /**
     * 登出
     *
     * @param signout 登出
     */
    public void signOut(boolean signout) {
        // Any exception from removing the surface listener is logged, so the rest of sign-out
        // still runs. The meet-me bridge is always cleared; only a full sign-out drops the
        // controller, the configured flag and the singleton.
        try {
            ((CallController) callController).removeActiveCallsUpdateListener(callsUpdateListener);
        } catch (Exception e) {
            AppLogger.logException(logTag, e.getMessage(), e);
        }
        meetMeBridge = null;
        if (signout) {
            callController = null;
            configured = false;
            instance = null;
            unregisterNotifications();
        }
    }

    /**
     * 重新整理語音信箱
     *
     * @param delay 延遲
     */
    public void refreshVoiceMail(long delay) {
        // Runs only when voicemail is enabled, no call is in progress and the delay has passed
        // since the last successful sync. For example, with the last sync at 10,000 ms and a delay
        // of 60,000, the current time must exceed 70,000; with no sync yet (0), any ordinary delay
        // passes. A running fetch is cancelled first.
        if (isVoiceMailEnabled() && !isCallInProgress() && lastVoiceMailSync + delay < System.currentTimeMillis()) {
            if (voiceMailTask != null) {
                voiceMailTask.cancel(true);
                voiceMailTask = null;
            }
            voiceMailTask = new VoiceMailFetchTask().execute(new Void[0]);
        }
    }

    /**
     * 通知語音信箱變化
     */
    private void notifyVoiceMailChanged() {
        // Only a live HomeScreenActivity is told, on its UI thread.
        if (this.activityRef != null && this.activityRef.get() != null) {
            FragmentActivity activity = this.activityRef.get();
            if (activity != null && activity instanceof HomeScreenActivity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeScreenActivity) activity).onVoiceMailUpdated();
                    }
                });
            }
        }
    }

    /**
     * 通知未接來電變化
     */
    private void notifyMissedCallsChanged() {
        // Missed-call changes reach the home screen through its onVoiceMailCountChanged method,
        // posted to the UI thread.
        if (this.activityRef != null && this.activityRef.get() != null) {
            FragmentActivity activity = this.activityRef.get();
            if (activity != null && activity instanceof HomeScreenActivity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeScreenActivity) activity).onVoiceMailCountChanged();
                    }
                });
            }
        }
    }

    /**
     * 設定Log
     *
     * @param bEnableLog  啟用Log
     * @param bLogWrite   Log寫入
     * @param logsDirectory Log目錄
     * @param versionName 版本名稱
     */
    public void setLogging(boolean bEnableLog, boolean bLogWrite, String logsDirectory, String versionName) {
        // The preference is stored only while a controller exists, so calls after signOut(true)
        // change nothing.
        if (this.callController != null) {
            AppPreferences.setLoggingEnabled(bEnableLog);
            this.callController.setLoggingInfo(bEnableLog, bLogWrite, logsDirectory, versionName);
        }
    }

    /**
     * 返回True，SIP模式是否可用
     *
     * @return 返回True，SIP模式是否可用
     */
    public boolean isVoipMode() {
        // Read from preferences on every call, so the result changes as soon as the preference
        // does.
        return AppPreferences.isVoipModeActive();
    }

    /**
     * 重設Session
     */
    public void resetSession() {
        // SIP is logged out when VoIP mode is on or SIP is enabled. The XSI sign-out runs on a
        // thread holding its own reference, so clearing the field below does not affect it. The
        // static configured flag is left unchanged, so the next applyConfiguration takes the
        // update path.
        boolean isVoipModeActive = CallingModuleManager.getInstance().isVoipMode();
        AppLogger.logDebug(logTag, "VoIP mode enabled: " + isVoipModeActive);
        if (isVoipModeActive || CallController.getInstance().getUCConfiguration().isSipEnabled()) {
            CallController.getInstance().getSipConnectionManager().logoutSip();
        }
        if (this.xsiRequestManager != null) {
            final XsiClient tempRequestManager = this.xsiRequestManager;
            new Thread(() -> {
                try {
                    tempRequestManager.signOut();
                } catch (XsiException e) {
                    e.printStackTrace();
                }
            }).start();
        }
        if (this.callController != null) {
            this.callController.deinit();
        }
        this.configXml = null;
        this.xsiRequestManager = null;
        this.voiceMailCount = 0;
        this.lastVoiceMailSync = 0;
    }

    /**
     * 返回True，如果特定許可證可以被找到
     *
     * @param license 許可證
     * @return 如果特定許可證可以被找到否則為False
     */
    public boolean hasLicense(String license) {
        // Compares the device-form license type with the argument, ignoring case. With no call
        // settings loaded the answer is false, unlike applyConfiguration, which defaults its flags
        // to true.
        boolean isVideoLicenseAvailable = false;
        CallSettings2 callSettingsData = XsiSessionManager.getInstance().getCallSettingsData();
        if (callSettingsData != null) {
            String videoLicenseType = FeatureFlags.getInstance().getLicenseType(callController.isTablet());
            if (!TextUtils.isEmpty(videoLicenseType) && videoLicenseType.equalsIgnoreCase(license)) {
                isVideoLicenseAvailable = true;
            }
        }
        return isVideoLicenseAvailable;
    }

    /**
     * Checks the mobile video license string through hasLicense.
     */
    private boolean hasVideoLicense() {
        boolean isVideoLicenseAvailable = hasLicense("broadtouch business communicator mobile - video");
        return isVideoLicenseAvailable;
    }

    /**
     * Checks the mobile audio license string through hasLicense.
     */
    private boolean hasAudioLicense() {
        boolean isVideoLicenseAvailable = hasLicense("broadtouch business communicator mobile - audio");
        return isVideoLicenseAvailable;
    }

    /**
     * 計算未讀的語音信箱
     *
     * @param voiceMailList 語音信箱清單
     * @return 未讀的語音信箱數量
     */
    public int countUnreadVoiceMail(List<com.belrito.android.xsilibrary.core.CallLogEntry> voiceMailList) {
        // Counts entries not marked read; for example, one read and two unread entries give 2. A
        // null or empty list gives 0.
        int unreadVMCount = 0;
        if (voiceMailList != null && voiceMailList.size() > 0) {
            Iterator<com.belrito.android.xsilibrary.core.CallLogEntry> iterator = voiceMailList.iterator();
            while (iterator.hasNext()) {
                com.belrito.android.xsilibrary.core.CallLogEntry voiceMailInfo = iterator.next();
                if (!voiceMailInfo.isRead()) {
                    unreadVMCount++;
                }
            }
        }
        return  unreadVMCount;
    }

    /**
     * 返回True，視覺語音信箱是否可用
     *
     * @return 返回True，視覺語音信箱是否可用
     */
    public boolean isVisualVoiceMailEnabled() {
        // Requires voicemail to be enabled. Missing config details count as enabled; the uCaaS
        // detail is used when uCaaS applies and is present, otherwise the BKWS detail, and with
        // neither the answer is false.
        if (isVoiceMailEnabled()) {
            ConfigDetailsBean mConfigData = HttpManager.getInstance().getConfigDetails();
            if (mConfigData == null) return true;//視覺語音信箱是否可用
            if (IrisUtils.isUcaas() && mConfigData.getuCaaSVMConfigDetail() != null)
                return mConfigData.getuCaaSVMConfigDetail().isVisualVMEnabled();
            if (mConfigData.getBkwsVMConfigDetail() != null)
                return mConfigData.getBkwsVMConfigDetail().isVisualVMEnabled();
        }
        return false;
    }

    /**
     * 語音信箱是否可用
     *
     * @return 語音信箱是否可用
     */
    public boolean isVoiceMailEnabled() {
        // Requires a voicemail license. When config details are missing, a licensed user is
        // treated as enabled; otherwise the uCaaS or BKWS detail decides, in the same order as the
        // visual check.
        boolean vmLicense = FeatureFlags.getInstance().hasVoiceMailLicense();
        if (vmLicense) {
            ConfigDetailsBean mConfigData = HttpManager.getInstance().getConfigDetails();
            if (mConfigData == null) return true;
            if (IrisUtils.isUcaas() && mConfigData.getuCaaSVMConfigDetail() != null) {
                AppLogger.logDebug(logTag, "uCaaS VM Enabled ::" + mConfigData.getuCaaSVMConfigDetail().isVmEnabled());
                return mConfigData.getuCaaSVMConfigDetail().isVmEnabled();
            }
            if (mConfigData.getBkwsVMConfigDetail() != null) {
                AppLogger.logDebug(logTag, "BkWS VM Enabled ::" + mConfigData.getBkwsVMConfigDetail().isVmEnabled());
                return mConfigData.getBkwsVMConfigDetail().isVmEnabled();
            }
        }
        return false;
    }

    /**
     * 取得語音信箱號碼
     *
     * @return 語音信箱號碼
     */
    public String getVoiceMailNumber() {
        // The configured center number comes first. If it is empty, the user profile's own phone
        // number is used, then its extension. The result can still be null or empty, which
        // makeVoiceMailCall treats as no number.
        String vmCenterNumber = null;
        ConfigDetailsBean mConfigData = HttpManager.getInstance().getConfigDetails();
        if (mConfigData != null) {
            if (IrisUtils.isUcaas() && mConfigData.getuCaaSVMConfigDetail() != null) {
                vmCenterNumber = mConfigData.getuCaaSVMConfigDetail().getVmCenterNumber();
            } else if (mConfigData.getBkwsVMConfigDetail() != null) {
                vmCenterNumber = mConfigData.getBkwsVMConfigDetail().getVmCenterNumber();
            }
        }
        if (TextUtils.isEmpty(vmCenterNumber) && getUserProfile() != null) {
            vmCenterNumber = getUserProfile().getOwnPhoneNumber();
            if (TextUtils.isEmpty(vmCenterNumber)) {
                vmCenterNumber = getUserProfile().getExtension();
            }
        }
        return vmCenterNumber;
    }

    /**
     * 顯示音訊呼叫對話框，如果是選擇器之後
     *
     * @return 返回True，如果已顯示音訊呼叫對話框
     */
    public boolean showAudioCallDialogIfChooser() {
        // Only chooser call type 1 opens the audio dialog and returns true; any other type, or no
        // chooser mode, returns false.
        if (callController != null) {
            ICallRequestMode callRequestMode = callController.getChooserMode();
            if (callRequestMode != null)
                if (callRequestMode.getCallType() == 1) {
                    showAudioCallDialog();
                    return true;
                }
        }
        return false;
    }

    /**
     * 開始呼叫線程等待
     */
    public void startCallWaitThread() {
        // The wait starts only when none is running, during a native call that has no XSI call yet.
        if ((callWaitThread == null || !callWaitThread.isAlive()) && callController != null && callController.isNativeCallInProgress() && !xsiCallInProgress) {
            // Runs XsiCallWaitThread, which polls for up to 15 seconds before deciding whether to
            // start native call handling.
            callWaitThread = new XsiCallWaitThread();
            callWaitThread.start();
        }
    }

    /**
     * Null until loadXsiBridgeData fetches it with a matching license.
     */
    public Bridge getUvsConfig() {
        return uvsConfig;
    }

    /**
     * 重新整理視覺化語音信箱
     */
    public void refreshVisualVoiceMail() {
        // Needs visual voicemail and login credentials. The refresh runs at most once every 24 *
        // 3600 * 1000 = 86,400,000 ms, or whenever no refresh time is stored (0).
        if (isVisualVoiceMailEnabled() && XsiSessionManager.getInstance().getLoginCredentials() != null) {
            long lastSyncTimestamp = PreferenceUtil.getLastVisualVmRefreshTime();
            TimeUnit.MILLISECONDS.toHours(lastSyncTimestamp - System.currentTimeMillis());
            if (System.currentTimeMillis() - lastSyncTimestamp > 24 * 3600 * 1000 || lastSyncTimestamp == 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        XsiClient mgr = XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getLoginCredentials());
                        try {
                            mgr.triggerDefaultAction();
                            // The timestamp is written only after triggerDefaultAction succeeds,
                            // so a failure leaves the next call free to retry.
                            PreferenceUtil.putLong("KEY_VISUAL_VM_LAST_REFRESHED_TIME", System.currentTimeMillis());
                        } catch (XsiException e) {
                            AppLogger.logException(logTag, "Error while calling Visual VoiceMail Refresh", e);
                        }
                    }
                }).start();
            }
        }
    }

    // region. 進行VOIP通話

    /**
     * 對會議建立VOIP通話
     *
     * @param numberToCall 要撥號的號碼
     * @param roomId       會議室ID
     * @param pin          會議PIN碼
     */
    public void makeConferenceVoipCall(final String numberToCall, final String roomId, final String pin) {
        // Same guard and permission flow as the other conference calls, placing a VoIP call with
        // the resolved conference number.
        if (isActivityGone() || !NetworkStatus.getInstance().isConnected(activityRef.get())) return;
        PermissionManager.requestAudioCameraPermissions(activityRef.get(), () -> {
            ConferenceNumber bridgeData = bridgeDataProvider.getConferenceData(numberToCall, roomId, pin);
            callHelper.makeVoIPCall(bridgeData.getConferenceNumber(), bridgeData);
        });
    }

    /**
     * 進行VOIP通話
     *
     * @param numberToCall 要撥號的號碼
     */
    public void makeVoipCall(final String numberToCall) {
        // Direct VoIP call behind the same activity, network and permission checks.
        if (isActivityGone() || !NetworkStatus.getInstance().isConnected(activityRef.get())) return;
        PermissionManager.requestAudioCameraPermissions(activityRef.get(), () -> callHelper.makeVoIPCall(numberToCall));
    }

    /**
     * XSI呼叫等待線程
     */
    private class XsiCallWaitThread extends Thread {
        /**
         * Wait loop for a native call with no XSI call yet: it sleeps one second per iteration for
         * at most 15,000 ms, so 15 passes, and stops early when finishWait is set by
         * applyConfiguration or an XSI call starts.
         */
        public boolean finishWait;//完成等待
        private long maxWaitMillis = 15 * 1000;//最大等待毫秒
        private long elapsedMillis = 0;//已等待毫秒

        @Override
        public void run() {
            super.run();
            while (!finishWait
                    && elapsedMillis < maxWaitMillis
                    && !xsiCallInProgress) {
                try {
                    // An interrupt is logged and the loop goes on without counting that second, so
                    // interrupts extend the wait rather than ending it.
                    sleep(1000);
                    elapsedMillis += 1000;
                } catch (InterruptedException e) {
                    AppLogger.logError(logTag, "show xsi call interrupted");
                }
            }
            // Call handling starts only when the home screen exists but is not active, the native
            // call is still running and no XSI call has started. The activity is cast to
            // HomeScreenActivity.
            if (!isActivityGone() //活動並沒有被移除
                    && !((HomeScreenActivity) getActivity()).isActive()
                    && callController != null && callController.isNativeCallInProgress()//呼叫模塊已啟用，並且Native呼叫進行中
                    && !xsiCallInProgress) {
                AppLogger.logDebug(logTag, "Call CallUIHelper onPostResume");
                CallingModuleManager.getInstance().getCallUiHelper().startCallHandling();
            }
        }
    }
    // endregion

    /**
     * 語音郵件獲取工作
     */
    class VoiceMailFetchTask extends AsyncTask {
        /**
         * Executed by refreshVoiceMail, which tracks it as voiceMailTask so a later refresh or
         * endAllCalls can cancel it.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchVoiceMail((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleVoiceMailResponse((HashMap) o);
        }

        @Override
        protected void onPreExecute() {
            // Without login credentials the task cancels itself before the request. AsyncTask then
            // delivers onCancelled instead of onPostExecute, so the count and the sync time stay
            // unchanged.
            if (XsiSessionManager.getInstance().getLoginCredentials() == null) {
                cancel(true);
            }
        }

        /**
         * 獲取語音郵件
         *
         * @param params 參數
         * @return 語音郵件
         */
        protected HashMap<String, String> fetchVoiceMail(Void... params) {
            // Each fetch builds a new client from the login credentials. An XsiException is logged
            // and returns null, which the response handler ignores.
            HashMap<String, String> bundle;
            try {
                AppLogger.logDebug(logTag, "Requesting for voice message");
                XsiClient mgr = XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getLoginCredentials());
                bundle = mgr.getUserProfileBundle();
            } catch (XsiException e) {
                AppLogger.logException(logTag, "Error while request voice message", e);
                bundle = null;
            }
            return bundle;
        }

        /**
         * 處理語音郵件輪詢
         *
         * @param bundle 語音郵件
         */
        protected void handleVoiceMailResponse(HashMap<String, String> bundle) {
            // A null bundle leaves everything unchanged, including the sync time. A bundle without
            // "newVM" updates only the sync time; with it, the value is parsed with 0 passed as
            // the default, for example "3" gives 3, and the home screen is notified.
            AppLogger.logDebug(logTag, "on response voice message");
            if (bundle != null) {
                lastVoiceMailSync = System.currentTimeMillis();
                if (bundle.containsKey("newVM")) {
                    voiceMailCount = IrisUtils.parseInt(bundle.get("newVM"), 0);
                    AppLogger.logDebug(logTag, "unread voice message count " + voiceMailCount);
                    notifyVoiceMailChanged();
                }
            }
        }
    }

    /**
     * 雙重判斷與處理方案
     */
    private class DualPersonaCheckTask extends AsyncTask {
        /**
         * The option is computed in the background and applied on the main thread. It stays 0
         * unless a lookup succeeds; an XsiException keeps whatever value was reached before it.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchDualPersonaOption((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object option) {
            applyDualPersonaOption((Integer) option);
        }

        /**
         * 取得雙重判斷處理
         */
        protected Integer fetchDualPersonaOption(Void... voids) {
            int dualPersonaOption = 0;
            try {
                // The cached identities are cleared first, so the lookup below reloads them from
                // the server.
                mobileIdentities = null;//清空行動識別
                //取得行動識別名稱
                String url = getMobileIdentityName(CallSettings.getInstance().getOwnPhoneNumber());
                //xsi 請求管理員
                XsiClient xsiRequestManager = CallController.getInstance().getXsiRequestManager();
                if (xsiRequestManager != null) {
                    // An active CallForwardNoAnswer setting gives option 2 and skips the identity
                    // check. Otherwise option 1 needs a resolved identity URL and an identity that
                    // uses the mobility calling line ID.
                    CallForwardNoAnswer callForwardData =
                            xsiRequestManager.getServiceSettings(206);
                    if (callForwardData != null) {
                        if (callForwardData.isActive()) {
                            dualPersonaOption = 2;
                        } else if (!TextUtils.isEmpty(url)) {
                            MobilityNumber mobileIdentity = xsiRequestManager.getMobileIdentityByUrl(url);
                            if (mobileIdentity != null) {
                                if (mobileIdentity.isUseMobilityCallingLineId()) {
                                    dualPersonaOption = 1;
                                }
                            }
                        }
                    }
                }
            } catch (XsiException e) {
                AppLogger.logException(logTag, "Error while get dual persona", e);
            }
            return dualPersonaOption;
        }

        /**
         * 應用雙重判斷處理方案
         *
         * @param option 方案
         */
        protected void applyDualPersonaOption(Integer option) {
            // The option is stored, then announced by the local broadcast
            // "dual_persona_call_option_update". The notification is updated only when one of its
            // two notification features is enabled.
            AppLogger.logDebug(logTag, "Dual Persona Call Option " + option);
            AppPreferences.setPersonaManagement(option);//設定雙重判斷處理方案
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("dual_persona_call_option_update"));//發送廣播通知設定已被更新
            if (IrisUtils.isCallFromNotificationEnabled() || IrisUtils.isOngoingNotificationEnabled()) {
                IrisUtils.updateNotification(context, "notification_update_call_from");
            }
        }
    }
}
