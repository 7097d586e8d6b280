package org.belrito.iris.logging;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;

import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.PermissionManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.MediaPaths;
import org.belrito.iris.util.PreferenceUtil;

public class LogManager {
	
	private static LogManager instance;

	public static boolean defaultLoggingEnabled = true;

	public static boolean loggingEnabled = false;

	private Context appContext;
	
	/**
	 * Gets the single instance of LogManager.
	 *
	 * @param context the context
	 * @return single instance of LogManager
	 */
	public static LogManager getInstance(Context context) {
		// Lazily creates the shared instance on first call; later calls return it and ignore their
		// context argument.
		if (instance == null)
			instance = new LogManager(context);
		return instance;
	}
	
	/**
	 * Gets the existing instance without re-creating it if it doesn't exist yet.
	 *
	 * @return the existing instance or null if one hasn't been created
	 */
	public static LogManager getExistingInstance() {
		return instance;
	}
	
	private LogManager() {
	}

	/**
	 * Instantiates a new log manager.
	 *
	 * @param context the context
	 */
	private LogManager(Context context) {
		// Keeps only the application context so the singleton never holds an Activity.
		appContext = context.getApplicationContext();
	}

	/**
	 * Checks if is logging enabled.
	 *
	 * @return true, if is logging enabled
	 */
	public boolean isFileLoggingEnabled() {
		// The per-user preference wins; the global preference is its default, and the global one
		// falls back to defaultLoggingEnabled.
		return PreferenceUtil.getUserBoolean("enable_logging",
				PreferenceUtil.getGlobalBoolean("enable_logging", defaultLoggingEnabled));
	}

	/**
	 * Sets the logging enabled.
	 *
	 * @param enabled the new logging enabled
	 */
	public void setLoggingEnabled(boolean enabled) {
		applyLoggingState(enabled, true, false);
	}

	/**
	 * Applies the logging state to the state field and the preferences, if possible, depending on permissions. Respects the disable_logging flags enabled for the app.
	 * @param loggingEnabled the new logging state
	 * @param canWriteToPreferences Set to true to write to preferences even when the storage permissions are granted
	 * @param isCurrentUserPreference whether or not the setting should apply to the current user
	 */
	public void applyLoggingState(boolean loggingEnabled, boolean canWriteToPreferences, boolean isCurrentUserPreference){
		// The static flag is updated before any check, so it reflects the requested state even
		// when the resource flag turns all loggers off.
		LogManager.loggingEnabled = loggingEnabled;
		boolean disable_logging = appContext.getResources().getBoolean(R.bool.disable_logging);

		// The disable_logging resource overrides the requested state: when it is set, console,
		// file and remote logging are all switched off whatever loggingEnabled says.
		if(!disable_logging && loggingEnabled) {
			try {
				AppLogger.enableConsoleLogging();
				AppLogger.enableFileLogging();
				PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
				AppLogger.init(appContext.getPackageName(), packageInfo.versionName);
				// The argument is always true in this branch, because disable_logging is false
				// here.
				configureRemoteLogging(!disable_logging);
			} catch (Exception e) {
				// Any failure during setup, such as a missing package entry, is logged and the
				// preference write below still runs.
				AppLogger.logException("DebugUtil", e.getMessage(), e);
			}
		}else {
			AppLogger.disableConsoleLogging();
			AppLogger.disableFileLogging();
			configureRemoteLogging(false);
		}
		//Check if permission is granted
		canWriteToPreferences = !PermissionManager.hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE)||canWriteToPreferences;

		//Write to preferences if possible
		if(canWriteToPreferences){
			if(isCurrentUserPreference){
				PreferenceUtil.putUserBoolean("enable_logging", loggingEnabled);
				// Only a per-user change refreshes the HTTP client; a global change does not.
				HttpManager.getInstance().refreshHttpClient();
			}else{
				PreferenceUtil.putGlobalBoolean("enable_logging", loggingEnabled);
			}
		}
	}

	/**
	 * Sets the logging enabled everywhere, applying the logging level to all loggers.
	 * @param enabled The new logging state.
	 */
	public void setLoggingEnabledEverywhere(boolean enabled) {
		setLoggingEnabled(enabled);
		// These calls receive the same flag after the main logging state has been applied.
		LoaderManager.enableDebugLogging(enabled);
		FragmentManager.enableDebugLogging(enabled);
	}

	/**
	 * Sends the app log by e-mail.
	 */
	public void sendLogEmail(final Activity activity) {

		// Becomes true when either storage permission is missing, so file logging is restored once
		// the permission request completes.
		boolean enableLogging = false;

		if(!(PermissionManager.isPermissionGranted(activity,Manifest.permission.READ_EXTERNAL_STORAGE) && PermissionManager.isPermissionGranted(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE))){
			AppLogger.logDebug("DebugUtil", "Permission not granted for external storage");
			enableLogging = true;
		}

		// Copied into a final local so the anonymous Runnable below can read it.
		final boolean finalEnableLogging = enableLogging;

		PermissionManager.requestStorageWithDenial(activity, new Runnable() {
			@Override
			public void run() {
				// Locking on the activity keeps two send requests from the same activity from
				// building attachments at the same time.
				synchronized(activity) {
					if (finalEnableLogging) {
						restoreFileLogging(appContext);
						AppLogger.logDebug("DebugUtil", "Permission is granted for external storage \n Start logging");
					}
					// Pending log lines are flushed before the archive is read so the attachment
					// includes the latest entries.
					AppLogger.flushLogs();
					String subject = null;
					String messageBody = null;
					try {
						subject = IrisUtils.getLogHeader(activity);
						messageBody = IrisUtils.getLogDetails(activity);
						PackageInfo packageInfo = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), 0);
						String attachmentPath = AppLogger.getLogsArchiveUri().toString();
						Context context = activity.getApplicationContext();
						Uri uri = FileProvider.getUriForFile(context, MediaPaths.getFilesAuthority(context), new File(attachmentPath.replace("file://", "")));

						IrisUtils.sendEmailWithAttachment(activity, subject, messageBody,
								activity.getResources().getStringArray(R.array.log_to_list), uri);
					} catch (FileNotFoundException e) {
						File latestLog = findLatestLogFile();
						if (latestLog != null) {
							String attachmentPath = latestLog.getAbsolutePath();
							Uri uri = FileProvider.getUriForFile(appContext, MediaPaths.getFilesAuthority(appContext), new File(attachmentPath.toString().replace("file://", "")));
							IrisUtils.sendEmailWithAttachment(activity, subject, messageBody,
									activity.getResources().getStringArray(R.array.log_to_list), uri);
						} else {
							AppLogger.logDebug("DebugUtil", "There is no log file to attach");
							IrisUtils.sendEmailWithAttachment(activity, subject, messageBody,
									activity.getResources().getStringArray(R.array.log_to_list), null);
						}
					} catch (Exception e) {
						AppLogger.logException("DebugUtil", e.getMessage(), e);
					}
				}
			}
		}, null);
	}

	/**
	 * Returns the most recently modified .zip in the log directory, or null when there is none or
	 * the directory cannot be listed.
	 */
	private File findLatestLogFile()
	{
		FilenameFilter filterZip = new FilenameFilter() {
            public boolean accept(File directory, String fileName) {
                return fileName.toLowerCase().endsWith(".zip");
            }
        };
		
		File logDir = AppLogger.getLogsDirectory();
		// listFiles returns null if the path is not a readable directory, which the check below
		// handles.
		File[] listFiles = logDir.listFiles(filterZip);
		if (listFiles != null && listFiles.length != 0)
		{
			File max = listFiles[0];
			for (int i = 1; i < listFiles.length; i++)
			{
				// A strict comparison keeps the earlier file when timestamps tie.
				if (max.lastModified() < listFiles[i].lastModified())
					max = listFiles[i];
			}
			
			return max;
		}
		else
			return null;
	}

	/**
	 * Initializes the crash/exception reporting module, if necessary
	 * @param context context
	 * @param addUserId If true, the crash reporting preference of the logged in user is used, else the global one
	 */
	public void initCrashReporting(Context context, boolean addUserId)
	{
		boolean createInstance = context.getResources().getBoolean(R.bool.ENABLE_CRASHLYTICS);
		AppLogger.logDebug("DebugUtil", "==========>false:" + createInstance);
		if (createInstance) {
			// The reporting preference defaults to true, so reporting starts unless a user or
			// global preference turns it off.
			boolean isEnableReporting = true;
			if (addUserId)
			{
				isEnableReporting = PreferenceUtil.getUserBoolean("crash_reporting", true);
			}
			else
			{
				isEnableReporting = PreferenceUtil.getGlobalBoolean("crash_reporting", true);
			}
			if(isEnableReporting) {
				io.fabric.sdk.android.Fabric.with(context, new com.crashlytics.android.Crashlytics());
			}
		}
	}

	/**
	 * Config remote logging.
	 *
	 * @param isEnable Enable/disable Remote Logging
	 */
	public void configureRemoteLogging(boolean isEnable)
	{
		try {
			String loggingPath = AppLogger.getLogsDirectory().getAbsolutePath();
			// The same flag is passed for both logging switches, and the logs directory path is
			// handed on along with the internal version string.
			CallingModuleManager.getInstance().setLogging(isEnable,isEnable, loggingPath, appContext.getString(R.string.internal_app_version));
		} catch (Exception e) {
			AppLogger.logException("DebugUtil", e.getMessage(), e);
		}
	}

	/**
	 * Restore file logging.
	 *
	 * @param context the context
	 */
	public void restoreFileLogging(Context context) {
		boolean isLoggingEnable = LogManager.getInstance(context).isFileLoggingEnabled();
		// Reapplies the stored preference without writing it back (canWriteToPreferences is
		// false), so the write only happens if storage permission is missing.
		LogManager.getInstance(context).
				applyLoggingState(isLoggingEnable, false, false);
	}

	/**
	 * Logs application version.
	 */
	public void logAppVersion() {
		try {
			// Only reinitialises the logger with the package version; it does not change any
			// enable flags.
			boolean disable_logging = appContext.getResources().getBoolean(R.bool.disable_logging);
			if(!disable_logging) {
				PackageInfo packageInfo = appContext.getPackageManager()
						.getPackageInfo(appContext.getPackageName(), 0);
				AppLogger.init(appContext.getPackageName(), packageInfo.versionName);
			}
		} catch (Exception e) {
			AppLogger.logException("DebugUtil", "Errow while creating File Writer", e);
		}
	}

	/**
	 * Reapplies the logging configuration to the CallingModuleManager, based on the disable_logging flag of the app.
	 */
	public void reapplyLoggingPreference()
	{
		boolean disableLogging = appContext.getResources().getBoolean(R.bool.disable_logging);
		configureRemoteLogging(!disableLogging);
	}
}
