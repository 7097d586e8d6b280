/*
 * Holds one login's account, password, token type, token expiry and single sign-on
 * identity-provider name, and exposes them through the CallSnapshot getters: the account is
 * returned as the name, the password as the number and the expiry as the timestamp. A null account
 * or password is read back as an empty string.
 */
package com.belrito.android.common.login;

import android.text.TextUtils;

import com.belrito.android.common.callfunctions.CallSnapshot;

import java.io.Serializable;

public class Credentials implements CallSnapshot, Serializable {

  private String account;

  private String password;

  private int tokenType;

  private long tokenExpiration;

  private String ssoIdpName;

  public Credentials(String account, String password, int tokenType) {
    // Expiry stays -1 until setTokenExpiration is called.
    this.tokenExpiration = -1;
    this.ssoIdpName = "";
    this.account = account;
    this.password = password;
    this.tokenType = tokenType;
  }

  @Override
  public String getName() {
    return account != null ? account : "";
  }

  @Override
  public String getNumber() {
    return password != null ? password : "";
  }

  @Override
  public int getType() {
    return tokenType;
  }

  @Override
  public long getTimestamp() {
    return tokenExpiration;
  }

  @Override
  public String getDescription() {
    // The provider name is returned only for token type 1 with a non-empty name; for example, type
    // 0 with name "corp" yields "".
    return TextUtils.isEmpty(ssoIdpName) || tokenType != 1 ? "" : ssoIdpName;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setTokenExpiration(long tokenExpiration) {
    this.tokenExpiration = tokenExpiration;
  }

  public void setSsoIdpName(String ssoIdpName) {
    this.ssoIdpName = ssoIdpName;
  }
}
