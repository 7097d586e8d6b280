/*
 * Describes one login server entry (locale, region name, login URL, XSI path, domain and a manual
 * flag) that can be sorted and checked for use. Equality and hashing look only at the login URL,
 * so two entries with the same URL but different regions are equal. Sorting goes through
 * compareLocale, which reads the system locale from the SessionManager singleton's context, so
 * that context must be set before a list of entries is sorted. isValid accepts a manual entry, or
 * one that has both a region name and a login URL.
 */
package com.belrito.android.common.login;

import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.callfunctions.SessionManager;

import java.util.Locale;

public class ServerConfig implements Comparable {

  private String locale;

  private String regionName;

  private String loginUrl;

  private String xsiPath;

  private String domain;

  private boolean manual;

  public ServerConfig() {
    // Fields start as empty strings rather than null, so the compareTo calls in compareLocale and
    // the emptiness checks in isValid have strings to work on.
    locale = "";
    regionName = "";
    loginUrl = "";
    xsiPath = "";
    domain = "";
  }

  @Override
  public int compareTo(Object o) {
    // Throws ClassCastException if o is not a ServerConfig.
    ServerConfig another = (ServerConfig) o;
    return compareLocale(another);
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public String getRegionName() {
    return regionName;
  }

  public void setRegionName(String regionName) {
    this.regionName = regionName;
  }

  public String getLoginUrl() {
    return loginUrl;
  }

  public void setLoginUrl(String loginUrl) {
    this.loginUrl = loginUrl;
  }

  public String getXsiPath() {
    return xsiPath;
  }

  public void setXsiPath(String xsiPath) {
    this.xsiPath = xsiPath;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public boolean isManual() {
    return manual;
  }

  public void setManual(boolean manual) {
    this.manual = manual;
  }

  @Override
  public boolean equals(Object obj) {
    boolean result = false;
    if (obj != null && obj instanceof ServerConfig) {
      ServerConfig li = (ServerConfig) obj;
      // Two entries whose URLs are both null also count as equal.
      result = (loginUrl == null && li.loginUrl == null) || (loginUrl != null && loginUrl.equals(li.loginUrl));
    }
    return result;
  }

  @Override
  public int hashCode() {
    if (loginUrl != null) {
      return loginUrl.hashCode();
    } else {
      // With no URL, the identity hash of Object is used.
      return super.hashCode();
    }
  }

  /**
   * Orders region settings by locale, moving entries that match the system locale forward;
   * user_defined entries sort last and equal locales are ordered by region name.
   */
  public int compareLocale(ServerConfig o) {
    int result = 0;
    // The user_defined rule is checked only for this entry, and it returns 1 without looking at o.
    if ("user_defined".equalsIgnoreCase(locale)) {
      result = 1;
    } else {
      Locale systemLocale;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        systemLocale =
            SessionManager.getInstance().getContext().getResources().getConfiguration().getLocales().get(0);
      } else {
        systemLocale =
            SessionManager.getInstance().getContext().getResources().getConfiguration().locale;
      }
      // Plain string order first; for example, "en_US" against "fr_FR" gives a negative result.
      result = locale.compareTo(o.locale);
      if (result == 0) {
        result = regionName.compareTo(o.regionName);
      } else {
        if (result > 0) {
          // With a French system locale, "fr_FR" against "en_US" first compares positive and is
          // then forced to -1, so the French entry sorts first. startsWith also lets "fr_CA" match
          // the language "fr".
          if (locale.equals(systemLocale.toString()) || locale.startsWith(systemLocale.getLanguage()))
            result = -1;
        } else {
          if (result < 0)
            if (o.locale.equals(systemLocale.toString()) || o.locale.startsWith(systemLocale.getLanguage()))
              result = 1;
        }
      }
    }
    return result;
  }

  public boolean isValid() {
    // A manual entry passes even when its region name and URL are empty.
    return isManual() || (!TextUtils.isEmpty(regionName) && !TextUtils.isEmpty(loginUrl));
  }
}
