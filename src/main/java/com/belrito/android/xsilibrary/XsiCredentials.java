package com.belrito.android.xsilibrary;

import android.net.Uri;

/**
 * Login data for the XSI server: user, password or token, token type (-1 = password login),
 * server URL and actions path. The short accessors a() to f() are the ones XsiClient reads.
 */
public class XsiCredentials {
    private final String userName;
    private final String password;
    private final int tokenType;
    private final String serverUrl;
    private final String actionsPath;
    private final boolean allowAllHttpsCertificates;

    public XsiCredentials(String userName, String password, int tokenType, String serverUrl,
                          String actionsPath, boolean allowAllHttpsCertificates) {
        this.userName = userName;
        this.password = password;
        this.tokenType = tokenType;
        this.serverUrl = serverUrl;
        this.actionsPath = actionsPath;
        this.allowAllHttpsCertificates = allowAllHttpsCertificates;
    }

    /**
     * getUserName, getUsername and getUserId all return the same login user name.
     */
    public String getUserName() {
        return userName;
    }

    public String getUsername() {
        return userName;
    }

    public String getUserId() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Same value as getServerUrl.
     */
    public String getXspUrl() {
        return serverUrl;
    }

    /**
     * The XSP host without scheme, port or path.
     */
    public String getXspAddress() {
        if (serverUrl == null) {
            return null;
        }
        String host = Uri.parse(serverUrl.contains("://") ? serverUrl : "https://" + serverUrl).getHost();
        // Falls back to the raw URL when no host can be parsed.
        return host != null ? host : serverUrl;
    }

    public String getActionsPath() {
        return actionsPath;
    }

    /**
     * The short accessors follow constructor order: a user name, b password, c token type, d
     * server URL, e actions path, f certificate flag.
     */
    public String a() {
        return userName;
    }

    public String b() {
        return password;
    }

    public int c() {
        return tokenType;
    }

    public String d() {
        return serverUrl;
    }

    public String e() {
        return actionsPath;
    }

    public boolean f() {
        return allowAllHttpsCertificates;
    }
}
