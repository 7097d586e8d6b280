/*
 * Decides where the app goes at launch. Rooted devices are turned away when a resource flag asks
 * for it. With auto-login set and a valid self-activation state, a view intent is tried as a deep
 * link; otherwise the home screen opens with notification extras copied over. Without auto-login,
 * the user goes to the EULA, pre-login or login, and the launcher component is enabled or disabled
 * from a string resource. Deep links become an action, a type and a recipient list, and message
 * links also get a thread id hashed from the members.
 */
package org.belrito.iris.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.http.HashUtils;
import com.ikusicloud.SmartParrot.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

public class SplashActivity extends BaseFragmentActivity {

    private static final String TAG = SplashActivity.class.getName();
    private String deepLinkUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.createActivity(R.layout.activity_splash, savedInstanceState);

        if (getResources().getBoolean(R.bool.should_prevent_running_on_rooted_device) &&
                IrisUtils.isRooted()) {
            Toast.makeText(this, getString(R.string.application_not_compatible_with_rooted_devices), Toast.LENGTH_LONG).show();
            finish();
        } else {
            Intent intent = getIntent();

            // checkSelfActivation runs only when hasAutoLogin is true, because && stops early.
            // When it fails, it also clears SELF_ACTIVATION.
            if (hasAutoLogin() && checkSelfActivation()) {
                // A handled deep link has already started the home screen; otherwise the logged-in
                // home screen opens with notification extras.
                if (!handleDeepLink(intent)) {
                    launchLoggedInHome(intent);
                }
            } else {
                launchNextScreen();
                enableBundleUrlHandling();
            }
        }
    }

    /**
     * Shows the EULA while its flag is true, which is the default. After that, login starts
     * directly unless UCaaS mode with self-activation is on and SELF_ACTIVATION is still false; in
     * that case PreLoginActivity is shown. Each path ends with a fade and finish().
     */
    private void launchNextScreen() {
        boolean showEula = PreferenceUtil.getGlobalBoolean("EULA", true);

        Class<?> nextActivity;
        if (showEula) {
            AppLogger.logVerbose(TAG, "Launching Eula screen");
            nextActivity = EulaActivity.class;
        } else {
            AppLogger.logVerbose(TAG, "Launching Login screen");

            if (!IrisUtils.isUcaasMode() || !IrisUtils.isUcaasSelfActivationEnabled()
                    || PreferenceUtil.getGlobalBoolean("SELF_ACTIVATION", false)) {

                SessionManager.getInstance().startLogin(this);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                return;
            }
            nextActivity = PreLoginActivity.class;
        }

        startActivity(new Intent(this, nextActivity));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Accepts ACTION_VIEW intents whose scheme is the configured bundle scheme or "tel". Returns
     * true only after it has launched the home screen.
     */
    private boolean handleDeepLink(Intent intent) {
        if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
            Uri uri = intent.getData();
            String schema = uri.getScheme();

            if (getString(R.string.CFBundleURLSchemes).equalsIgnoreCase(schema) || "tel".equalsIgnoreCase(schema)) {
                String tempUrl = uri.toString();

                AppLogger.logDebug(TAG, "Before replace " + tempUrl);
                tempUrl = tempUrl.replaceFirst(schema + ":[//]?[/]?", schema + "://");
                AppLogger.logDebug(TAG, "After replace " + tempUrl);

                uri = Uri.parse(tempUrl);
                String action = uri.getHost();
                List<String> paths = uri.getPathSegments();
                if (paths.size() == 0) {
                    // No path segments: treat the authority as a number to call
                    String number = uri.getAuthority();
                    if (!TextUtils.isEmpty(number)) {
                        List<String> paths1 = new ArrayList<>();
                        paths1.add(number);
                        // So "tel:12345" launches action "call", type "number" and recipients
                        // ["12345"].
                        launchHomescreenWithDeepLink("call", "number", paths1);
                        return true;
                    }
                }

                int size = paths.size();
                if (size > 0) {
                    // For a link with host message and path chat/alice, the action is "message",
                    // the type is "chat" and the recipient is "alice".
                    String type = paths.get(0);

                    // Broadcast links are refused when disableBroadcast is true, and onCreate then
                    // opens the plain logged-in home screen.
                    if(getResources().getBoolean(R.bool.disableBroadcast) &&
                            "broadcast".equals(type)) {
                        return false;
                    }

                    List<String> whom;
                    // Only the second segment becomes a recipient, and later segments are ignored.
                    // With a single segment, every "to[]" query value is used instead.
                    if (size > 1) {
                        whom = new ArrayList<>();
                        whom.add(paths.get(1));
                    } else {
                        whom = parseQueryParams("to[]", intent.getDataString());
                    }

                    if (whom.size() > 0) {
                        // The query is cut off before the URI is sent to analytics.
                        String tempUri = uri.toString();
                        int idx = tempUri.indexOf('?');
                        if (idx != -1) {
                            tempUri = tempUri.substring(0, idx);
                        }

                        Analytics.getInstance().trackEvent("InterApp", "Handle", tempUri);
                        launchHomescreenWithDeepLink(action, type, whom);
                        return true;
                    } else if (action != null && (action.equalsIgnoreCase("callvoip") ||
                            action.equalsIgnoreCase("callvoipvideo"))) {

                        Analytics.getInstance().trackEvent("InterApp", "Handle", uri.toString());
                        whom = new ArrayList<>();
                        whom.add(paths.get(0));
                        launchHomescreenWithDeepLink(action, null, whom);
                        return true;
                    }

                    AppLogger.logDebug(TAG, "Deep Link Launch Failed. Action :" + action + ", Type :" + type + ", Recipient :" + whom);
                }
            }
        }

        return false;
    }

    /**
     * Returns every value of the named parameter, matched case-insensitively. If decoding fails,
     * the raw string is parsed instead. "&amp;" is turned back into "&" so that escaped links
     * still split into separate parameters.
     */
    private List<String> parseQueryParams(String selection, String uri) {
        try {
            uri = URLDecoder.decode(uri, "UTF-8").toString();
            uri = uri.replaceAll("&amp;", "&");
        } catch (Exception e) {
            AppLogger.logException(TAG, e.getMessage(), e);
        }
        // Values were already decoded above, so unescape returns them untouched instead of
        // decoding them a second time. getAllButNulLegal keeps every character except NUL.
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer() {
            @Override
            public String unescape(String string) {
                return string;
            }
        };
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
        sanitizer.parseUrl(uri);

        List<UrlQuerySanitizer.ParameterValuePair> list = sanitizer.getParameterList();
        List<String> retList = new ArrayList<>();
        for (UrlQuerySanitizer.ParameterValuePair item : list) {
            if (selection.equalsIgnoreCase(item.mParameter)) {
                retList.add(item.mValue);
            }
        }

        return retList;
    }

    /**
     * Only "message" actions get a threadId. buildThreadId runs before the recipients are copied
     * into the intent extras.
     */
    private void launchHomescreenWithDeepLink(String action, String type, List<String> recipients) {
        AppLogger.logVerbose(TAG, "Launching Homescreen with Deep Link Parameters" + " Action=" + action
                + ", Type=" + type + ", recipients=" + recipients);

        Intent newIntent = new Intent(this, HomeScreenActivity.class);
        if ("message".equalsIgnoreCase(action)) {
            String threadId = buildThreadId(type, recipients);
            if (!TextUtils.isEmpty(threadId)) {
                newIntent.putExtra("threadId", threadId);
            }
        }

        newIntent.putExtra("launch-action", action);
        newIntent.putExtra("launch-type", type);
        newIntent.putStringArrayListExtra("recipients", new ArrayList<>(recipients));
        startActivity(newIntent);

        XsiSessionManager.getInstance().clearFacData();
    }

    /**
     * Forwards notification payloads by launch-type. MucInvite and GcJoin each take an accept
     * bundle, then a reject bundle, then the plain invite bundle. The three MUC join types pass an
     * access-request bundle. Anything else passes msgId and threadId, and a threadId also sets the
     * launch action to "message". The launch-type itself is copied in every case.
     */
    private void launchLoggedInHome(Intent intent) {
        AppLogger.logDebug(TAG,"User is logged in, Profile Data : " + XsiSessionManager.getInstance().getUserProfileData());

        Intent newIntent = new Intent(this,HomeScreenActivity.class);
        String launchType = getIntent().getStringExtra("launch-type");
        if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("MucInvite")
                && intent.hasExtra("mucAcceptInviteNotification")) {
            newIntent.putExtra("mucAcceptInviteNotification", intent.getBundleExtra("mucAcceptInviteNotification"));
        } else if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("MucInvite")
                && intent.hasExtra("mucRejectInviteNotification")) {
            newIntent.putExtra("mucRejectInviteNotification", intent.getBundleExtra("mucRejectInviteNotification"));
        } else  if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("MucInvite")) {
            newIntent.putExtra("mucinvite", intent.getBundleExtra("mucinvite"));
        } else if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("GcJoin")
                && intent.hasExtra("mucAcceptGcJoinInviteNotification")) {
            newIntent.putExtra("mucAcceptGcJoinInviteNotification", intent.getBundleExtra("mucAcceptGcJoinInviteNotification"));
        } else if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("GcJoin")
                && intent.hasExtra("mucRejectGcJoinInviteNotification")) {
            newIntent.putExtra("mucRejectGcJoinInviteNotification", intent.getBundleExtra("mucRejectGcJoinInviteNotification"));
        } else if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("GcJoin")) {
            newIntent.putExtra("mucgcjoin", intent.getBundleExtra("mucgcjoin"));
        } else if (!TextUtils.isEmpty(launchType) && (launchType.equalsIgnoreCase("MUC_JOIN_REQUEST") || launchType
                .equalsIgnoreCase("MUC_JOIN_ACCEPTED") || launchType.equalsIgnoreCase("MUC_JOIN_REJECTED"))) {
            newIntent.putExtra("mucAccessRequest", intent.getBundleExtra("mucAccessRequest"));
        } else {
            String msgId = intent.getStringExtra("msgId");
            if (!TextUtils.isEmpty(msgId)) {
                AppLogger.logVerbose(TAG, "Launching Homescreen with msgId");
                newIntent.putExtra("msgId", msgId);
            }
            String threadId = getIntent().getStringExtra("threadId");
            if (!TextUtils.isEmpty(threadId)) {
                AppLogger.logVerbose(TAG, "Launching Homescreen with threadId");
                newIntent.putExtra("threadId", threadId);
                newIntent.putExtra("launch-action", "message");
            }
        }
        newIntent.putExtra("launch-type", getIntent().getStringExtra("launch-type"));

        // REORDER_TO_FRONT brings an existing HomeScreenActivity forward instead of stacking a new
        // one.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(newIntent);

        XsiSessionManager.getInstance().clearFacData();
        finish();

        AppLogger.logVerbose(TAG, "Launching Homescreen since user is already logged in");
    }

    /**
     * A chat with one member uses that member as the thread id. Otherwise chat becomes
     * "groupalias", broadcast becomes "groupalert" with "-groupalert" appended, and other types
     * are kept as given. The current user's JID is added, then the members are sorted, joined
     * after the type, lowercased and hashed; the JID is removed again afterwards because the list
     * belongs to the caller. For example, broadcast with [bob, amy] and JID me hashes
     * "groupalertamybobme".
     */
    private String buildThreadId(String type, List<String> members) {
        boolean appendType = false;

        if ("chat".equalsIgnoreCase(type)) {
            if (members.size() == 1) {
                return members.get(0);
            }
            type = "groupalias";
        } else if ("broadcast".equalsIgnoreCase(type)) {
            type = "groupalert";
            appendType = true;
        }

        String loggedInUser = HttpManager.getInstance().getCurrentJid();
        if (!TextUtils.isEmpty(loggedInUser)) {
            members.add(loggedInUser);
        }
        // Sorting makes the id the same whatever order the recipients arrive in. Sorting happens
        // before lowercasing, so letter case affects the order.
        Collections.sort(members);

        StringBuilder memberList = new StringBuilder();
        memberList.append(type);
        for (String member : members) {
            memberList.append(member);
        }

        String threadId = HashUtils.hash(memberList.toString().toLowerCase());
        if (appendType) {
            threadId += "-" + type;
        }

        if (!TextUtils.isEmpty(loggedInUser)) members.remove(loggedInUser);

        return threadId;
    }

    /**
     * Enables the LauncherActivity component unless EnableBundleURLSchemeHandling is non-empty and
     * not "true" (case-insensitive), in which case it disables it. DONT_KILL_APP keeps the process
     * running during the change, and any failure is only logged.
     */
    private void enableBundleUrlHandling() {
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            String packageName = getPackageName();
            int componentEnabledState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

            String enableBundleUrl = getString(R.string.EnableBundleURLSchemeHandling);
            if (!TextUtils.isEmpty(enableBundleUrl)) {
                if (!Boolean.parseBoolean(enableBundleUrl)) {
                    componentEnabledState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                }
            }

            packageManager.setComponentEnabledSetting(new ComponentName(packageName, "org.belrito.iris.LauncherActivity"),
                    componentEnabledState, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            AppLogger.logException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Auto-login needs both a saved password and the autoLogin flag.
     */
    private boolean hasAutoLogin() {
        return !TextUtils.isEmpty(PreferenceUtil.getSavedPassword()) &&
                PreferenceUtil.getGlobalBoolean("autoLogin", false);
    }

    /**
     * Fails only in UCaaS mode with self-activation enabled and no stored BAM_URL. Resetting
     * SELF_ACTIVATION then makes launchNextScreen route to the pre-login screen once the EULA is
     * accepted.
     */
    private boolean checkSelfActivation() {
        if (IrisUtils.isUcaasMode() && IrisUtils.isUcaasSelfActivationEnabled() &&
                TextUtils.isEmpty(PreferenceUtil.getGlobalString("BAM_URL", null))) {
            AppLogger.logDebug(TAG, "BAM url is empty");
            PreferenceUtil.putGlobalBoolean("SELF_ACTIVATION", false);
            return false;
        }

        return true;
    }

    @Override
    public void getUiControls(View view) {
    }

    @Override
    public void setupListeners() {
    }

    @Override
    public void setupToolbar() {
    }
}
