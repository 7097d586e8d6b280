/*
 * Java face of a native REST client. The constructor has native code initialise the instance from
 * a Settings object and throws if that fails. sendRequest flattens a header map into parallel name
 * and value arrays before crossing into native code. A static CookieStore, together with a native
 * flag, controls shared cookie storage. The private helpers convert between "name=value" strings
 * and HttpCookie entries in that store.
 */
package com.belrito.rest;

import com.belrito.core.Logger;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

public class Manager
{
    private final static String TAG = "rest.Manager";
    private long            m_handle;

    /**
     * Method codes passed unchanged as queryType to the native sendRequest.
     */
    public static final int OPTIONS = 0;
    public static final int GET     = 1;
    public static final int HEAD    = 2;
    public static final int POST    = 3;
    public static final int PUT     = 4;
    public static final int DELETE  = 5;
    public static final int TRACE   = 6;
    public static final int CONNECT = 7;

    /**
     * All four libraries are loaded in this order with no catch, so any failure aborts class
     * initialization.
     */
    static
    {
        System.loadLibrary ("json");
        System.loadLibrary ("UCLoggerCore");
        System.loadLibrary ("UCUtilsCore");
        System.loadLibrary ("REST");
    }

    /**
     * If initInstance returns false, the exception means no Manager object reaches the caller.
     */
    public Manager (Settings settings) throws Exception
    {
        if (!initInstance (settings))
        {
            throw new Exception ("Can't initilize the Manager");
        }

        return;
    }

    public static void debugHelper()
    {
    }

    public native void networkAvailable ();

    public native void networkUnavailable ();

    private native boolean initInstance (Settings settings);

    public native void release ();

    public native boolean isMessageLoggingEnabled ();
    public native void enableMessageLogging (boolean enable);

    public boolean sendRequest (String url, Map<String, String> headers, String body, String contentType, int queryType,
                                IResultCallback handlers)
    {
        // Delegates with persistent set to false.
        return sendRequest (url, headers, body, contentType, queryType, false, handlers);
    }

    public boolean sendRequest (String url, Map<String, String> headers, String body, String contentType, int queryType,
                                boolean persistent, IResultCallback handlers)
    {
        String [] keys = null;
        String [] values = null;

        // A null or empty map leaves both arrays null for the native call.
        int size = (headers == null) ? 0 : headers.size ();

        if (size > 0)
        {
            int i = 0;
            keys = new String [size];
            values = new String [size];
            // keys[i] and values[i] come from the same entry, so the arrays stay index-aligned in
            // the map's iteration order.
            for (Map.Entry<String, String> entry : headers.entrySet ())
            {
                keys [i] = entry.getKey ();
                values [i] = entry.getValue ();
                i += 1;
            }
        }

        return sendRequest (url, keys, values, body, contentType, queryType, persistent, handlers);
    }

    private native boolean sendRequest (String url, String [] headerNames, String [] headerValues,
                                       String body, String contentType, int queryType,
                                       boolean persistent, IResultCallback handlers);
    
    
    
    static CookieStore cookieStore = null;
    
    /**
     * Setting a non-null store switches the native shared-storage flag on, and null switches it
     * off.
     */
    public static void setCookieStore(CookieStore inCookieStore)
    {
    	cookieStore = inCookieStore;
    	if (cookieStore != null)
    		setUseSharedCookieStorage(true);
    	else
    		setUseSharedCookieStorage(false);
    }

    public static CookieStore getCookieStore()
    {    
    	// Returns null unless the native flag is on and a store has been set.
    	if (!isUseSharedCookieStorage() || cookieStore == null) 
    		return null;
	else
    		return cookieStore;
    }

    private static String[] getCookiesForUrl(String url)
    {
    	String[] out = null;
    	if (cookieStore == null)
    	{		
    		Logger.debug(TAG, "getCookiesForUrl invalid cookieStore");
    		return out;
    	}
    	URI uri = null;
    	try 
		{
			uri = new URI(url);
		} catch (URISyntaxException e) 
		{
			Logger.debug(TAG, "getCookiesForUrl invalid url: " + url);
			return out;
		}
    	// If no cookies match, out stays null rather than an empty array. Two cookies give ["a=1",
    	// "b=2"].
    	List<HttpCookie> cookies = cookieStore.get(uri);
    	if (cookies.size()>0)
    	{
    		out = new String[cookies.size()];
    		int index = 0;
    		for(HttpCookie cookie : cookies) 
    		{
    			out[index++] = String.format("%s=%s",cookie.getName(),cookie.getValue());
    		}
    		Logger.debug(TAG, String.format("getCookiesForUrl %s return  %d cookies",url, out.length));
    	}
    	return out;
    }
  
    private static void setCookiesForUrl(String url, String[] cookies)
    {      
	
        if (cookieStore == null)
        { 
        	Logger.debug(TAG, "setCookiesForUrl invalid cookieStore");
        	return;
        }
        URI uri = null;
        try 
        {
        	uri = new URI(url);
        } catch (URISyntaxException e) 
        {
        	Logger.debug(TAG, "setCookiesForUrl invalid url: " + url);
            return;
        }
        for ( String cookieStr : cookies)
        {
        	// Splits at the first '='. "sid=a=b" gives name "sid" and value "a=b". Strings with no
        	// '=' are skipped.
        	int pos = cookieStr.indexOf("=");
        	if (pos >= 0)
        	{
        		String name = cookieStr.substring(0,pos);
        		String value = cookieStr.substring(pos+1); 
        		HttpCookie cookie = new HttpCookie(name,value);
        		cookie.setDomain(uri.getHost());
        		cookie.setPath(uri.getPath().concat("/"));
        		cookie.setDiscard(true);
        		cookieStore.add(uri,cookie);
        	}
        }
        // The return value is ignored, so the call only produces the debug log of how many cookies
        // the store now returns for the url.
        getCookiesForUrl(url);
        Logger.debug(TAG, "setCookiesForUrl");
    }
    
    private static native boolean isUseSharedCookieStorage();
    private static native void setUseSharedCookieStorage(boolean value);
}
