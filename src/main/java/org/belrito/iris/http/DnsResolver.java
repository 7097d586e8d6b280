/*
 * Turns the configured domain into an https base url, either straight from the domain name and
 * port or from the targets of the domain's SRV records. All state is static and shared. setConfig
 * must run before loadRecords, which fills the sorted record array and sets the url. resolve then
 * rotates to the record after the one a request used. A timer reloads the records when the chosen
 * record's TTL elapses.
 */
package org.belrito.iris.http;

import android.text.TextUtils;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import org.belrito.iris.util.IrisUtils;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.config.AndroidResolverConfigProvider;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Resolves the server url of the configured domain, either directly from the
 * domain name and port or from the domain's DNS SRV records.
 */
public class DnsResolver {
	/**
	 * Index into srvRecords of the record whose target forms resolvedUrl; loadRecords sets it to 0
	 * and resolve advances it.
	 */
	private static int recordIndex = 0;
	/**
	 * One flag per SRV record, created true by loadRecords; isNextRecordVisited sets one flag
	 * false and resetRecordVisits sets all of them back to true.
	 */
	private static boolean[] recordVisited;
	private static ConfigDetailsBean config;

	private static String resolvedUrl;

	private static TimerTask refreshTask;
	private static Timer refreshTimer;

	private static SRVRecord[] srvRecords;
	
	/**
	 * Moves on to the SRV record following the one serving requestHost and
	 * returns its url.
	 */
	public static String resolve(String requestHost) {
		// Equal string literals are the same interned object, so this block and the one in
		// loadRecords share a single lock.
		synchronized ("DNSResolver") {
			if (resolvedUrl == null) {
				loadRecords();
			}
			String tempUrl = null;
			// Example with three records: a request host containing record 1's target gives index
			// 1 here, so record 2 is chosen; a host on record 2 wraps round to record 0.
			recordIndex = findRecordIndex(requestHost);
			if(srvRecords != null && srvRecords.length > 0) {
				recordIndex = recordIndex + 1;
				if (recordIndex >= srvRecords.length) {
					recordIndex = 0;
				}
				updateUrl(srvRecords[recordIndex]);
				// Restarts the reload timer with the chosen record's TTL.
				scheduleRefresh(srvRecords[recordIndex].getTTL());
			}
			tempUrl = resolvedUrl;
			return tempUrl;
		}
	}
	
	private static void updateUrl(SRVRecord srvRecord) {
		try {
			// Builds from the record at recordIndex, so recordIndex must be set before this is
			// called.
			Name name = srvRecords[recordIndex].getTarget();
			String targetHost = name.toString();
			if (targetHost.endsWith(".")) {
				targetHost = targetHost.substring(0, targetHost.length() - 1);
			}

			resolvedUrl = "https://" + targetHost + ":" + srvRecords[recordIndex].getPort();
		}
		catch(Exception e) {
			// On failure the error is only logged and resolvedUrl keeps its previous value.
			AppLogger.logException("DNSResolver", e.getMessage(), e);
		}
	}

	/**
	 * Stops the timer and clears the url, index, config and records, so setConfig is needed again
	 * before the next load.
	 */
	public static void reset() {
		cancelRefresh();
		resolvedUrl = null;
		recordIndex = 0;
		config = null;
		srvRecords = null;
	}

	/**
	 * Gets the resolved url, loading the records first if none is resolved yet.
	 * 
	 * @return the url.
	 */
	public static String getUrl() {
		String tempUrl = null;
		// Returns the current url without rotating records; only the first call, or the first one
		// after reset, triggers a load.
		if(resolvedUrl == null) {
			loadRecords();
		}
		tempUrl = resolvedUrl;
		return tempUrl;
	}

	public static void cancelRefresh() {
		try {
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
			}

			if (refreshTask != null) {
				refreshTask.cancel();
				refreshTask = null;
			}
		} catch (Exception e) {
			AppLogger.logException("DNSResolver", e.getMessage(), e);
		}
	}
	
	/**
	 * Returns -1 when no records are loaded. Otherwise returns the position of the first record
	 * whose target, without its trailing dot, occurs in requestHost; if none matches, the loop
	 * ends on the last record and that index is returned.
	 */
	private static int findRecordIndex(String requestHost) {
		int foundIdx = -1;
		if (srvRecords == null) {
			return foundIdx;
		}
		for(SRVRecord srvRecord : srvRecords) {
			foundIdx ++;
			String targetHost = srvRecord.getTarget().toString();
			if (targetHost.endsWith(".")) {
				targetHost = targetHost.substring(0, targetHost.length() - 1);
			}
			if(requestHost.contains(targetHost)) {
				break;
			}			
		}
		return foundIdx;
	}

	public static void resetRecordVisits() {
		AppLogger.logDebug("DNSResolver", "Reset recordVisit to true");
		Arrays.fill(recordVisited, true);
	}

	/**
	 * Sets the flag of the record serving requestHost to false and returns the flag of the record
	 * after it, wrapping to 0; e.g. with two records and a host on record 1, flag 1 becomes false
	 * and flag 0 is returned. Records must already be loaded.
	 */
	public static boolean isNextRecordVisited(String requestHost) {
		int foundIdx = findRecordIndex(requestHost);
		recordVisited[foundIdx] = false;
		int newIndex = ((foundIdx+1)%srvRecords.length);
		return recordVisited[newIndex];
	}

	public static int getRecordCount() {
		return srvRecords != null ? srvRecords.length : 0;
	}

	/**
	 * Runs on the Timer's own thread; each reload also resets recordIndex to 0.
	 */
	static class RefreshTask extends TimerTask {
		@Override
		public void run() {
			AppLogger.logDebug("DNSResolver", "Refreshing DNS Records due to TTL : " + new Date());
			loadRecords();
		}
	}	
	
	private static void scheduleRefresh(long ttl) {
		// A TTL of 0 falls back to 120 seconds.
		if (ttl == 0) {
			ttl = 120; // 2 minutes
		}
		
		// Cancelling first keeps only one reload timer running.
		cancelRefresh();
		
		// The TTL is in seconds and Timer takes milliseconds: a TTL of 300 gives a first reload
		// after 300000 ms and one every 300000 ms after that.
		ttl = ttl * 1000;

		refreshTimer = new Timer();
		AppLogger.logDebug("DNSResolver", "Resetting TTL to " + ttl);
		refreshTimer.scheduleAtFixedRate(new RefreshTask(), ttl, ttl);
	}
	
	public static void setConfig(ConfigDetailsBean bean) {
		config = bean;
	}
	
	public static void loadRecords() {
		// config is read without a null check, so setConfig must have been called before this.
		String domainName = config.getDomainName();
		try {
			String domainDNSMethod = config.getDomainDNSMethod();
			int port = config.getDomainPort();
						
			if ((!TextUtils.isEmpty(domainName)) && (domainDNSMethod != null)
					&& "SRV".equalsIgnoreCase(domainDNSMethod)) {
				String serviceType = config.getServiceType();
				if(TextUtils.isEmpty(serviceType)) {
					serviceType = "http-client";
				}
				
				// With domain d and no service type this is "_http-client._tcp.d".
				String urlStr = "_" + serviceType + "._tcp." + domainName;
				
				AppLogger.logDebug("DNSResolver", "Resolving DNS Using " + urlStr);
				AndroidResolverConfigProvider.setContext(IrisUtils.getContext());
				Lookup lookup = new Lookup(urlStr, Type.SRV);
				lookup.setResolver(new SimpleResolver());
				Record[] records = lookup.run();
				if(records != null) {
					synchronized("DNSResolver") {
						IrisUtils.ArrayConverter<Record, SRVRecord> typcastHelper = new IrisUtils.ArrayConverter<Record, SRVRecord>(records);
						srvRecords = typcastHelper.toTypedArray(SRVRecord.class);
						recordVisited = new boolean[srvRecords.length];
						Arrays.fill(recordVisited, true);
						if(srvRecords != null) {
							// Sorts by ascending priority only. Object sorting in Arrays.sort is
							// stable, so records with equal priority keep the order the lookup
							// returned them in.
							Arrays.sort(srvRecords, new Comparator() {
								@Override
								public int compare(Object o1, Object o2) {
									return compareRecords((SRVRecord)o1, (SRVRecord)o2);
								}
								
								public int compareRecords(SRVRecord record1, SRVRecord record2) {
									if((record1.getPriority() == record2.getPriority())) {
										return 0;
									}
									else if(record1.getPriority() < record2.getPriority()) {
										return -1;
									}
									else {
										return 1;
									}
								}
							});
						}
						recordIndex = 0;
						// Starts with the record that has the lowest priority number.
						updateUrl(srvRecords[recordIndex]);
					}
				}
				else {
					// resolvedUrl is left unchanged when the lookup yields nothing.
					AppLogger.logDebug("DNSResolver", "DNS records are null. Domain Name :" + domainName + " Method Name : " + domainDNSMethod);
				}
			} else if (!TextUtils.isEmpty(domainName)) {
				StringBuilder builder = new StringBuilder();
				builder.append("https://").append(domainName);;
				if (port > 0) {
					builder.append(":").append(port);
				}								
				resolvedUrl = builder.toString();
			} else {
				resolvedUrl = null;
			}
		} catch (TextParseException e) {
			// A malformed lookup name or a resolver that cannot be created is only logged, and the
			// previous url stays in place.
			AppLogger.logException("DNSResolver", e.getMessage(), e);
		} catch (UnknownHostException e) {
			AppLogger.logException("DNSResolver", e.getMessage(), e);
		}
	}
}
