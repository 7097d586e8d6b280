/*
 * Mutable holder of REST client options that Manager's constructor hands to native initialisation.
 * It holds endpoint discovery, credentials, TLS, timeout, response format and authentication
 * choices. Each setter stores its value with no validation, and each getter returns the field as
 * stored.
 */
package com.belrito.rest;

public class Settings
{
    /**
     * Response format codes. The default is RESPONSE_TYPE_BY_CONTENT_TYPE (0).
     */
    public final static int RESPONSE_TYPE_BY_CONTENT_TYPE = 0;
    public final static int RESPONSE_TYPE_XML = 1;
    public final static int RESPONSE_TYPE_JSON = 2;
    public final static int RESPONSE_TYPE_STRING = 3;
    public final static int RESPONSE_TYPE_RAW_DATA = 4;

    /**
     * Authentication scheme codes. The default is AUTHENTICATION_BASIC (0).
     */
    public static final int AUTHENTICATION_BASIC = 0;
    public static final int AUTHENTICATION_DIGEST = 1;
    public static final int AUTHENTICATION_TOKEN = 2;
    public static final int AUTHENTICATION_DEVICE_TOKEN = 3;

    /**
     * Ways to find the endpoint for m_domain. The default is RESOLVE_BY_NAME.
     */
    public static final int RESOLVE_BY_NAME = 0;
    public static final int RESOLVE_BY_SRV = 1;
    public static final int RESOLVE_BY_NAPTR = 2;

    /**
     * String fields, including the credentials and m_sslVerificationName, stay null until their
     * setters run.
     */
    private String m_domain;
    private String m_services;
    private int m_serviceDiscoveryType = RESOLVE_BY_NAME;

    /**
     * TLS is off by default, and m_ignoreSslErrors also starts false.
     */
    private boolean m_sslEnabled   = false;
    private String  m_userName;
    private String  m_password;
    private String  m_userAgent;

    /**
     * The default is 30 * 1000 = 30000. This class sets no unit for it.
     */
    private int  m_requestTimeout = 30 * 1000;
    private boolean m_ignoreSslErrors = false;
    /**
     * This field is private, has a getter but no setter, and is only assigned here, so getIPv6Only
     * always returns false.
     */
    private boolean m_ipv6Only = false;
    private int m_responseType = RESPONSE_TYPE_BY_CONTENT_TYPE;
    private int m_authentication =  AUTHENTICATION_BASIC;
    /**
     * Connection reuse is off by default.
     */
    private boolean m_reuseConnection = false;
    private String m_sslVerificationName;

    public String  getDomain                 () { return m_domain; }
    public String  getServices               () { return m_services; }
    public int     getServiceDiscoveryType     () { return m_serviceDiscoveryType; }
    public boolean getSslEnabled             () { return m_sslEnabled; }
    public String  getSslVerificationName    () { return m_sslVerificationName; }
    public String  getUserName               () { return m_userName; }
    public String  getPassword               () { return m_password; }
    public String  getUserAgent              () { return m_userAgent; }
    public int     getRequestTimeout         () { return m_requestTimeout; }
    public boolean getIgnoreSslErrors        () { return m_ignoreSslErrors; }
    public boolean getIPv6Only               () { return m_ipv6Only; }
    public int     getResponseType           () { return m_responseType; }
    public int     getAuthentication         () { return m_authentication; }
    public boolean getReuseConnection        () { return m_reuseConnection; }

    /**
     * No setter checks its argument. setResponseType(7) or setServiceDiscoveryType(-1) is stored
     * even though no constant has that value.
     */
    public void setDomain(String val)
    {
        m_domain = val;
    }

    public void setServices(String val)
    {
        m_services = val;
    }

    public void setServiceDiscoveryType (int val)
    {
        m_serviceDiscoveryType = val;
    }

    public void setSslEnabled (boolean val)
    {
        m_sslEnabled = val;
    }

    public void setSslVerificationName(String val)
    {
        m_sslVerificationName = val;
    }

    public void setUserName (String val)
    {
        m_userName = val;
    }

    public void setPassword (String val)
    {
        m_password = val;
    }

    public void setUserAgent (String val)
    {
        m_userAgent = val;
    }

    /**
     * Zero or negative timeouts are stored as given.
     */
    public void setRequestTimeout (int val)
    {
        m_requestTimeout = val;
    }

    public void setIgnoreSslErrors (boolean val)
    {
        m_ignoreSslErrors = val;
    }

    public void setResponseType (int val)
    {
        m_responseType = val;
    }

    /**
     * Accepts any int, not only the four AUTHENTICATION constants.
     */
    public void setAuthentication (int val){
        m_authentication = val;
    }

    public void setReuseConnection (boolean val){
        m_reuseConnection = val;
    }
}
