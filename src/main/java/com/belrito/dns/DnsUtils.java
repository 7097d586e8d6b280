/*
 * Resolves SRV and NAPTR records through dnsjava into rows of strings, lists this device's
 * interface addresses, and declares native daemon controls. The static initializer loads three
 * native libraries and sets dnsjava.options before any method runs. resolveDNSHost returns null
 * for an empty name, an unsupported type, a failed lookup or an exception. getIPAddresses returns
 * whatever it gathered, possibly an empty array. printIPAddresses logs each entry it is given.
 */
package com.belrito.dns;

import android.text.TextUtils;

import com.belrito.core.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;

/**
 * Provides actions to interact with dns data
 */
public class DnsUtils {
    /**
     * These match the DNS resource record type numbers, so they can be passed straight to Lookup
     * as the query type.
     */
    public static final int RTV_Undefined = -1;
    public static final int RTV_A = 1;
    public static final int RTV_AAAA = 28;
    public static final int RTV_SRV = 33;
    public static final int RTV_NAPTR = 35;
    
    public static final String TAG = "DnsUtils";

    static 
    {
        // There is no catch here. A missing library throws out of the initializer and the class
        // fails to initialize.
        System.loadLibrary("UCLoggerCore");
        System.loadLibrary("UCUtilsCore");
        System.loadLibrary("DNS");
        System.setProperty("dnsjava.options", "verbose=true");
    }

    public static native void initialize();

    public static native boolean startDaemon();

    public static native boolean stopDaemon();

    /**
     *  Resolve for specified type and host name.
     *
     * @return A two-dimensional array containing the records requested or null.
     * The first index is the record number.
     * The second index is the field of the record (five for SRV, two for NAPTR).
     */
    public static String[][] resolveDNSHost (int type, String name){
    	String[][] result = null;

    	if (TextUtils.isEmpty (name)) {
    		Logger.verbose (TAG, "DNS_MGR empty host, type: " + type);
    		return result;
    	}

    	int valueType = RTV_Undefined;
    	int propNum = 0;

    	// Only SRV and NAPTR are accepted, and propNum is the column count per row. For example,
    	// type 1 (A) is logged and null is returned. The assert fires only when assertions are
    	// enabled.
    	switch (type){
    		case RTV_SRV: valueType = RTV_SRV; propNum = 5; break;
    		case RTV_NAPTR: valueType = RTV_NAPTR; propNum = 2; break;
    		default:
    				Logger.verbose (TAG, "DNS_MGR bad type: " + type);
    				assert (false);
    				return result;
    	}

    	try {
    		Lookup dnsQuery = new Lookup (name, valueType);
    		// The records array is used only after getResult() reports SUCCESSFUL.
    		Record [] rtvRecords = dnsQuery.run ();

    		if (dnsQuery.getResult() == Lookup.SUCCESSFUL){
    			// There is one row per returned record. Three SRV records give a 3×5 array.
    			result = new String [rtvRecords.length][propNum];

    			int i = 0;
    			for(Record d: rtvRecords){
    				// Each row is freshly allocated and replaces the row created with the outer
    				// array.
    				String [] arr = new String [propNum];

    				assert (d.getType () == valueType);
    				switch (valueType){
    					case RTV_SRV:
    								SRVRecord srv = (SRVRecord) d;
    								// Row layout for SRV is target, port, priority, weight, TTL,
    								// with the numbers as decimal strings.
    								arr [0] = srv.getTarget().toString ();
    								arr [1] = Long.toString (srv.getPort ());
    								arr [2] = Long.toString (srv.getPriority ());
    								arr [3] = Long.toString (srv.getWeight ());
    								arr [4] = Long.toString (srv.getTTL ());
    								break;
    					case RTV_NAPTR:
    								NAPTRRecord naptr = (NAPTRRecord) d;
    								// A NAPTR row keeps only the service field and the replacement
    								// name.
    								arr [0] = naptr.getService ().toString ();
    								arr [1] = naptr.getReplacement ().toString ();
    								break;
    				}

    				result [i] = arr;
    				i += 1;
    			}

    		} else {
    			Logger.error (TAG, "DNS_MGR Bad result: " + dnsQuery.getResult () + ", error: " + dnsQuery.getErrorString ());
    		}

    	} catch (Exception ex){
    		// Exceptions from building or running the lookup, such as an unparsable name, are
    		// logged, and result stays null.
    		Logger.error (TAG, "DNS_MGR " + ex.getMessage ());
    	}

    	return result;
    }

    public static String [] getIPAddresses (){
        ArrayList<String> allIPs = new ArrayList<String>();
        try {
            // The null guard covers getNetworkInterfaces returning null when the device has no
            // interfaces.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();){
                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses(); enumIPAddr.hasMoreElements();){
                    InetAddress iNetAddress = enumIPAddr.nextElement();
                    allIPs.add(iNetAddress.getHostAddress().toString() + " / " +  intf.getName ());
                }
            }
        } catch (SocketException e) {
            Logger.verbose (TAG, "CONN_MGR Local address getIPAddresses failed");
            e.printStackTrace();
        }

        // If a SocketException interrupts the loop, the addresses collected before it are still
        // returned.
        String [] ips1 = new String[allIPs.size()];
        return allIPs.toArray (ips1);
    }

    public static void printIPAddresses (String [] ipArray){
        for(String s: ipArray)
            Logger.verbose (TAG, "CONN_MGR Local address: " + s);
    }

}
