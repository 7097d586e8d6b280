// Stand-in for libUCBacktraceCore.so, the device engine's native crash handler (not available from a
// registry; libUCBacktraceV4/V5Plus.so are empty stand-ins). stubs/native/UCBacktraceCore.c forwards
// com.belrito.backtrace.NativeCrashHandler's native init here, which records the settings; no native
// crash is caught.
package com.belrito.nativestub;

public final class CrashHandler {
	static volatile boolean initialised;
	static volatile boolean logEnabled;
	static volatile boolean logWrite;
	static volatile String logsDirectory;
	static volatile String versionName;
	static volatile int sdkVersion;

	static void init(boolean enableLog, boolean write, String directory, String version, int sdk) {
		logEnabled = enableLog;
		logWrite = write;
		logsDirectory = directory;
		versionName = version;
		sdkVersion = sdk;
		initialised = true;
	}
}
