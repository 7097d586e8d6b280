package com.belrito.android.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ikusicloud.SmartParrot.R;
import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.common.login.ServerConfig;
import com.belrito.android.log.AppLogger;
import com.belrito.android.log.DeviceInfo;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.client.AuthenticationInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.SsoIdp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This class builds the sorted list of server configurations.
 *
 */
public class LoginUtils {

	private static final String logTag = LoginUtils.class.getName();

	/**
	 * This is true only when exactly one server is configured and that server is not the manual
	 * entry.
	 */
	public static boolean hasSingleLoginItem() {
		List<ServerConfig> items = getLoginItems();
		return items.size() == 1 && !items.get(0).isManual();
	}

	/**
	 * Checks to see if the login items contain an option marked as manual
	 * @return true if the login items contain at least one entry indicating manual configurations.
	 */
	private static boolean hasUserDefinedItem() {
		// It scans the cached list without reloading it. If called during loadLoginItems, it
		// scans the list that is still being filled.
		for (ServerConfig item: cachedLoginItems) {
			if (item.isManual()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks to see if the login items contain an option configured with the provided url.
	 * @param url The url to check for.
	 * @return true if an option is found with the provided url, otherwise false.
	 */
	public static boolean containsUrl(String url) {
        for (ServerConfig item: getLoginItems()) {
			if (url.equals(item.getLoginUrl())) {
				return true;
			}
		}
		return false;
	}

	private static List<ServerConfig> cachedLoginItems = null;

	public static List<ServerConfig> getLoginItems() {
        // The cache is rebuilt on every call while isOutgoing() is true. Otherwise it is built
        // once.
        if (cachedLoginItems == null || SessionManager.getInstance().isOutgoing()) {
            loadLoginItems();
        }
		return cachedLoginItems;
	}

	public static void applyPreferredUrl() {
		if (cachedLoginItems != null) {
			for (ServerConfig item: cachedLoginItems) {
				if (item.isManual()) {
					String prefURL = SessionManager.getInstance().getCallId();
					String prefXSI = SessionManager.getInstance().getSessionId();

					// An empty saved URL keeps the entry's existing values. The loop only updates
					// the first manual entry.
					if (!prefURL.isEmpty()) {
						item.setLoginUrl(prefURL);
						item.setXsiPath(prefXSI);
					}
					break;
				}
			}
		}
	}

	private static void loadLoginItems() {
		final SessionManager authModule = SessionManager.getInstance();
		final Resources	res		= authModule.getContext().getResources();		

		cachedLoginItems = new ArrayList<>();

        // A non-empty display name replaces the resource menu with a single fixed, non-manual
        // entry.
        if (!TextUtils.isEmpty(authModule.getDisplayName())) {
            ServerConfig info = new ServerConfig();
            info.setLoginUrl(authModule.getDisplayName());
            info.setXsiPath(authModule.getCompanyName());
            info.setDomain(authModule.getStatus());
            info.setManual(false);
            cachedLoginItems.add(info);
        } else {
			final TypedArray array = res.obtainTypedArray(R.array.loginMenu);
			String prefURL = authModule.getCallId();
			String prefXSI = authModule.getSessionId();

			try {
				// loginMenu is a flat array in groups of five values per server. The integer
				// resources give the offset of each field within a group.
				for (int i = 0; i < array.length(); i += 5) {
					ServerConfig info = new ServerConfig();

					info.setLocale(array.getString(res.getInteger(R.integer.locale) + i));

					if ("user_defined".equalsIgnoreCase(info.getLocale())) {
						info.setManual(true);
					}

					info.setRegionName(array.getString(res.getInteger(R.integer.regionName) + i));
					if (info.isManual() && TextUtils.isEmpty(info.getRegionName())) {
						info.setRegionName(res.getString(R.string.login_regions_advanced));
					}

					// The manual entry takes the saved URL and XSI path when a URL was saved, and
					// the resource values otherwise.
					if (info.isManual() && !prefURL.isEmpty()) {
						info.setLoginUrl(prefURL);
						info.setXsiPath(prefXSI);
					} else {
						info.setLoginUrl(array.getString(res.getInteger(R.integer.hostname) + i));
						info.setXsiPath(array.getString(res.getInteger(R.integer.xsiactionsstring) + i));
					}

					info.setDomain(array.getString(res.getInteger(R.integer.domain) + i));

					if (info.isValid()) {
						// At most one manual entry is kept, because a later manual entry is
						// skipped once one is already in the list.
						if (!info.isManual() || !hasUserDefinedItem()) {
							cachedLoginItems.add(info);
						}						
					}
				}
			} catch (Exception e) {
				AppLogger.logException(logTag, "Exception while parsing loginMenu.", e);
			} finally {
				array.recycle();
			}
			
			Collections.sort(cachedLoginItems);

			final Locale systemLocale;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				systemLocale = authModule.getContext().getResources().getConfiguration().getLocales().get(0); 
			} else {
				systemLocale = authModule.getContext().getResources().getConfiguration().locale;     
			}
			
			List<ServerConfig> removed = new ArrayList<>();
			Iterator<ServerConfig> iterator = cachedLoginItems.listIterator();
			while (iterator.hasNext()) {
				ServerConfig item = iterator.next();
			    // Entries whose locale string equals the system locale are moved to the front and
			    // keep their sorted order.
			    if (item.getLocale().equals(systemLocale.toString())) {
					removed.add(item);
					iterator.remove();
			    }
			}
	
			cachedLoginItems.addAll(0, removed);
	
			// If nothing valid was parsed, a manual entry is built from the saved URL so the list
			// is never empty.
			if (cachedLoginItems.isEmpty()) {
				ServerConfig info = new ServerConfig();
				info.setLoginUrl(prefURL);
				info.setXsiPath(prefXSI);
				info.setDomain(SessionManager.getInstance().getStatus());
				info.setManual(true);
				cachedLoginItems.add(info);
			}
		}
	}
	
	public static ArrayList<SsoIdp> fetchSsoIdps(Context context) {
		ArrayList<SsoIdp> downloadedIdps = new ArrayList<>();

		// We use the SDK to determine if bearer or BW SSO is a supported
		//  token type, set the token type to the appropriate value and
		//  fetch a list of available Idps.
		SessionManager authenticationModule = SessionManager.getInstance();
		String serverUrl;
		try {
			serverUrl = authenticationModule.getConfigUri();
			AuthenticationInfo authInfo = XsiClient.fetchServerVersions(context, buildUserAgent(context), serverUrl);
			
			// Token type 2 means bearer tokens, the only case that goes on to fetch IdPs. Type 3
			// and -1 return an empty list.
			if (authInfo.getBearerSupported()) {
				authenticationModule.setTokenType(2);
			} else if (authInfo.getBroadWorksSsoSupported()) {
				authenticationModule.setTokenType(3);
				return downloadedIdps;
			} else {
				authenticationModule.setTokenType(-1);
				return downloadedIdps;
			}
		} catch (XsiException e1) {
			authenticationModule.setTokenType(-1);
			return downloadedIdps;
		}
		
		try {
			String ssoContext;
			// default SSO context: domain of the remoteParty
            if (isSsoUserDefined(context)) {
                String mail = authenticationModule.getRemoteParty();
                ssoContext = mail;
                int atIndex = mail.indexOf('@');
                if (atIndex > 0 && mail.length() > atIndex + 1) {
                	String domain = mail.substring(atIndex + 1);
                	if (domain.contains(".")) {
						ssoContext = domain;
                	}
                }
            } else {
                ssoContext = context.getString(R.string.sso_context);
            }

			downloadedIdps = XsiClient.fetchSsoProviders(buildUserAgent(context), serverUrl, ssoContext);
		} catch (XsiException e) {
			// Failure to fetch the list of providers is not a critical failure.  Ignore the exception.
		}

		return downloadedIdps;
	}
	
	public static void hideKeyboard(Context p_context, View p_view) {
		if (p_context != null && p_view != null) {
			InputMethodManager imm = (InputMethodManager) p_context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(p_view.getWindowToken(), 0);
		}
	}
	
	/** Creates the canonical user agent string to be passed in XSI requests. */
	public static String buildUserAgent(Context context) {
		// Example: "bc-uc - <number> (<device>  Android Mobile)". The double space comes from the
		// appended " " plus the leading space of the suffix.
		StringBuilder	sb = new StringBuilder();
		sb.append("bc-uc - ");
		sb.append(SessionManager.getInstance().getNumber());
		sb.append(" (");
		sb.append(DeviceInfo.getDeviceDescription(context));
		sb.append(" ");
		if(SessionManager.getInstance().isActive()){
			sb.append(" Android Tablet");
		}else{
			sb.append(" Android Mobile");
		}
		sb.append(")");
		return sb.toString();
	}

	public static int getPixelOffset(Context context, int offset) {
		return context.getResources().getDimensionPixelOffset(offset);
	}

	/**
	 * Determines if the sso_context resource is set to "user_defined".
	 */
	public static boolean isSsoUserDefined(Context context) {
		// The comparison is case-sensitive, unlike the locale check in loadLoginItems.
		return "user_defined".equals(context.getString(R.string.sso_context));
	}

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null NetworkInfo, meaning there is no active network, counts as disconnected.
        return (ni != null && ni.isConnected());
    }
}
