/*
 * Handles a VIEW deep link that carries SSO sign-in results. It reads userid and token from the
 * link's query and decodes the token's first dot-separated part as a header. Depending on that
 * header it either decrypts the payload or passes the token through unchanged. A successful parse
 * hands the credentials to LoginActivity with the SSO login action. A missing link or any failure
 * while parsing starts LoginActivity with the failed action instead. Both paths finish this
 * activity, and any other intent action just finishes it.
 */
package com.belrito.android.common.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belrito.android.log.AppLogger;
import com.belrito.android.common.util.IntentFactory;
import com.belrito.android.xsilibrary.crypto.CryptoHelper;

import java.net.URLDecoder;

public class SsoDeepLinkActivity extends Activity {

    private static final String TAG = SsoDeepLinkActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri == null) {
                launchFailedLogin();
            } else {
                String userId = null;
                String encodedToken = null;
                boolean isTokenEncrypted = false;
                String token;

                boolean loginFailed = false;

                try {

                    String query = uri.getQuery();
                    String[] pairs = query.split("&");
                    // Each pair is split at its first "=", and only the name is URL-decoded while
                    // the value is kept raw. For example, "userid=u1&token=a.b" gives userId "u1"
                    // and token "a.b". A pair like "token=" or one with no "=" gives a null value.
                    for (String pair : pairs) {
                        String name, value;
                        int idx = pair.indexOf("=");
                        if (idx > 0) {
                            name = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                        } else {
                            name = pair;
                        }
                        if (idx > 0 && pair.length() > idx + 1) {
                            value = pair.substring(idx + 1);
                        } else {
                            value = null;
                        }
                        if("userid".equalsIgnoreCase(name)) {
                            userId = value;
                        } else if("token".equalsIgnoreCase(name)) {
                            encodedToken = value;
                        }
                    }

                    // If the query or the token is missing, or an encrypted token has fewer than
                    // four parts, the resulting exception is caught below and becomes a failed
                    // login.
                    String[] encodedTokenParts = encodedToken.split("\\.");
                    final byte[] rawData = CryptoHelper.base64Decode(encodedTokenParts[0]);
                    String tokenHeader = new String(rawData, "UTF-8");
                    // A header containing "enc" marks an encrypted token. Its second, third and
                    // fourth parts are passed to decryptPayload as key, IV and ciphertext.
                    if(tokenHeader.contains("enc")) {
                        isTokenEncrypted = true;
                        String encryptedKey = encodedTokenParts[1];
                        String encryptedIV = encodedTokenParts[2];
                        String encryptedJson = encodedTokenParts[3];
                        token = CryptoHelper.decryptPayload(encryptedKey, encryptedIV, encryptedJson);
                    } else {
                        token = encodedToken;
                        // Check for CRLF injection
                        if (token.contains("\r") || token.contains("\n")) {
                            launchFailedLogin();
                            return;
                        }
                    }

                    launchLogin(token, userId, isTokenEncrypted);

                } catch (Exception ex) {
                    AppLogger.logException(TAG, "sso login error", ex);
                    loginFailed = true;
                }
                if(loginFailed) {
                    launchFailedLogin();
                }
            }
        } else {
            finish();
        }
    }

    private void launchLogin(String decryptedEncodedToken, String userId, boolean isTokenEncrypted) {
        // Wraps the user id and token in Credentials and starts LoginActivity with them and the
        // encrypted flag. Finishing removes this relay activity from the back stack.
        Credentials userInfo = new Credentials(userId, decryptedEncodedToken, 1);
        Intent loginIntent = IntentFactory.createIntent(this, LoginActivity.class);
        loginIntent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN");
        loginIntent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SIGNIN_USER_INFO", userInfo);
        loginIntent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_IS_TOKEN_ENCRYPTED", isTokenEncrypted);
        startActivity(loginIntent);
        finish();
    }

    private void launchFailedLogin() {
        Intent loginIntent = IntentFactory.createIntent(this, LoginActivity.class);
        loginIntent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN_FAILED");
        startActivity(loginIntent);
        finish();
    }
}
