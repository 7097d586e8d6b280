package org.belrito.iris.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belrito.android.common.callfunctions.SessionManager;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Reaches "signed in as the fake's user" through the app's own sign-in path:
 * common LoginActivity (ACTION_LOGIN, as SessionManager.startLogin sends it) → SSO-provider lookup
 * against the fake → credentials typed and Sign in clicked → SessionManager.openCallDetails →
 * org LoginActivity (DO_LOGIN) → LoginHelper.signIn → device config from the fake DMS →
 * HomeScreenActivity started.
 */
public final class SignIn {
    /**
     * Shared by waitFor's wall-clock deadline, so a condition that never comes true fails after 30
     * s of real time.
     */
    public static final long TIMEOUT_MS = 30000;
    public static final String ACTION_LOGIN = "com.belrito.android.common.login.LoginActivity.ACTION_LOGIN";
    public static final String ACTION_LOGIN_FAILED = "com.belrito.android.common.login.LoginActivity.ACTION_LOGIN_FAILED";
    public static final String EXTRA_LOGIN_FAILED_ERROR_MESSAGE =
            "com.belrito.android.common.login.LoginActivity.EXTRA_LOGIN_FAILED_ERROR_MESSAGE";

    private SignIn() {
    }

    /**
     * Full sign-in as the fake's user; returns the intent that started HomeScreenActivity (build the
     * activity with it). Fails if the app went anywhere else.
     */
    public static Intent signIn(FakeXsiServer fake) {
        Intent next = throughLoginScreens(fake, fake.user.userId, fake.user.password);
        if (!isHome(next)) {
            throw new AssertionError("sign-in did not reach HomeScreenActivity but " + describe(next)
                    + "; requests: " + fake.requests() + "; unanswered: " + fake.unanswered());
        }
        return next;
    }

    /** Full sign-in, then HomeScreenActivity built with the app's intent, set up and idled. */
    public static ActivityController<HomeScreenActivity> home(FakeXsiServer fake) {
        // setup() runs create, start and resume. idle then runs what those steps posted.
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class, signIn(fake)).setup();
        idle();
        return home;
    }

    /**
     * The process dies and starts again: what sign-in stored (preferences, files, database) stays,
     * everything held in memory goes (AppProcess.reset, IrisApp's own session fields) and
     * IrisApp.onCreate runs again. For auto-login / fast re-login tests after signIn().
     */
    public static void restartProcess() {
        Application app = RuntimeEnvironment.getApplication();
        // Pending work is settled and app threads stopped before the in-memory state is reset, so
        // nothing still running writes into what reset clears.
        AppProcess.settle();
        AppProcess.stopAppThreads();
        AppProcess.reset();
        try {
            // Sets these app fields to Java's defaults (false for a boolean, null otherwise), the
            // values a new process starts with. getDeclaredField sees only the app class's own
            // fields, so a field declared in a superclass ends here as IllegalStateException.
            for (String field : new String[] {"loggedIn", "appMode", "databaseManager", "serviceManager"}) {
                java.lang.reflect.Field f = app.getClass().getDeclaredField(field);
                f.setAccessible(true);
                f.set(app, f.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // onCreate runs only after the fields are cleared, so it starts from the state a new
        // process would have.
        app.onCreate();
        idle();
    }

    /**
     * Types the credentials into the login screen and follows the app until it starts either
     * HomeScreenActivity or the login screen again with ACTION_LOGIN_FAILED; returns that intent.
     */
    public static Intent throughLoginScreens(FakeXsiServer fake, String username, String password) {
        provisioningScreen(fake, username, password);
        return waitFor(() -> {
            Intent next = nextStarted(null);
            // Any other started intent is read and dropped here. The loop stops only on
            // HomeScreenActivity or a ACTION_LOGIN_FAILED start of the login screen.
            return next != null && (isHome(next) || ACTION_LOGIN_FAILED.equals(next.getAction())) ? next : null;
        });
    }

    /**
     * Types the credentials and clicks Sign in; returns the org LoginActivity (DO_LOGIN) that then
     * provisions the client, for tests that answer its dialogs (e.g. the 911 location at login).
     */
    public static ActivityController<org.belrito.iris.activity.LoginActivity> provisioningScreen(FakeXsiServer fake,
            String username, String password) {
        ActivityController<com.belrito.android.common.login.LoginActivity> login = openLoginScreen(fake);
        com.belrito.android.common.login.LoginActivity screen = login.get();
        ((EditText) screen.findViewById(R.id.username)).setText(username);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        // Runs the main-thread work posted by the text changes before the button's enabled state
        // is read.
        idle();
        View signIn = screen.findViewById(R.id.signin);
        // A disabled button fails here with its own message instead of as a timeout in the wait
        // below.
        if (!signIn.isEnabled()) {
            throw new AssertionError("Sign in button disabled");
        }
        signIn.performClick();
        idle();
        // Intents started for other activities are consumed and dropped while waiting for the org
        // LoginActivity.
        Intent doLogin = waitFor(() -> nextStarted(org.belrito.iris.activity.LoginActivity.class));
        if (!"DO_LOGIN".equals(doLogin.getAction())) {
            throw new AssertionError("login screen started " + describe(doLogin));
        }
        return Robolectric.buildActivity(org.belrito.iris.activity.LoginActivity.class, doLogin).setup();
    }

    /**
     * The server the user picked on the server screen (what LoginServerNumberFragment stores through
     * SessionManager), and the login screen opened with ACTION_LOGIN; returns once the
     * credentials view shows (after the app asked the fake for versions / SSO providers).
     */
    public static ActivityController<com.belrito.android.common.login.LoginActivity> openLoginScreen(FakeXsiServer fake) {
        grantManifestPermissions();
        idle(); // IrisApp.onCreate posts initServices, which hands SessionManager its callbacks
        SessionManager.getInstance().setTitle(fake.url());
        SessionManager.getInstance().setSubtitle(FakeXsiServer.ACTIONS);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<com.belrito.android.common.login.LoginActivity> login = Robolectric.buildActivity(
                com.belrito.android.common.login.LoginActivity.class,
                new Intent(app, com.belrito.android.common.login.LoginActivity.class).setAction(ACTION_LOGIN)).setup();
        View credentials = login.get().findViewById(R.id.login_credentials_layout);
        // waitFor stops on any non-null value, so a hidden view must map to null. Boolean.FALSE
        // would end the wait at once.
        waitFor(() -> credentials.getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
        return login;
    }

    /** Grants what the manifest asks for, as a user accepting the permission prompt would. */
    public static void grantManifestPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none.
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isHome(Intent intent) {
        // Matches by class name, so an intent without a component never counts as home.
        return intent != null && intent.getComponent() != null
                && HomeScreenActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    /** The next started activity intent (of the given class when not null; others are skipped). */
    public static Intent nextStarted(Class<? extends Activity> type) {
        Intent next;
        // getNextStartedActivity removes each intent it returns, so intents skipped here are gone
        // for later calls.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (type == null || (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName()))) {
                return next;
            }
        }
        return null;
    }

    /** Runs the main looper's due tasks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition gives non-null (background threads run meanwhile). */
    public static <T> T waitFor(Callable<T> condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (true) {
                idle();
                T value = condition.call();
                if (value != null) {
                    return value;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                // Background threads run in real time while the main looper is idled, so polling
                // sleeps between turns.
                Thread.sleep(20);
            }
        } catch (RuntimeException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Like waitFor, but the device clock moves on 100 ms on every turn (Robolectric's clock stands
     * still otherwise), so the app's delayed main-thread work (postDelayed) comes due as it would.
     */
    public static <T> T waitWhileTimePasses(Callable<T> condition) {
        return waitFor(() -> {
            // The clock moves on before every check. For example, a postDelayed of 1000 ms comes
            // due after about ten turns.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return condition.call();
        });
    }

    private static String describe(Intent intent) {
        return intent == null ? "nothing" : intent + " " + intent.getExtras();
    }
}
