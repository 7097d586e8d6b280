// Stand-in for the state of libUCLoggerCore.so, the device engine's native logger (not available from
// a registry). stubs/native/UCLoggerCore.c forwards com.belrito.core.Logger's native methods here. The
// stand-in engines have no native log lines of their own, so only the switches are kept.
package com.belrito.nativestub;

public final class LoggerCore {
	static volatile boolean initialised;
	static volatile boolean javaLogAttached;

	static void initLogging() {
		initialised = true;
	}

	static void terminateLogging() {
		initialised = false;
	}

	static void attachJavaLog(boolean yesNo) {
		javaLogAttached = yesNo;
	}
}
