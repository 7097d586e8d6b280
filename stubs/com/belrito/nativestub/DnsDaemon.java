// Stand-in for libDNS.so, the device engine's native DNS daemon (not available from a registry).
// stubs/native/DNS.c forwards com.belrito.dns.DnsUtils's native methods here; lookups themselves are
// done in Java by DnsUtils with dnsjava, so the daemon only keeps its initialised and running flags.
package com.belrito.nativestub;

public final class DnsDaemon {
	static volatile boolean initialised;
	static volatile boolean running;

	static void initialize() {
		initialised = true;
	}

	static boolean startDaemon() {
		running = true;
		return true;
	}

	static boolean stopDaemon() {
		running = false;
		return true;
	}
}
