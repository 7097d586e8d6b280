/*
 * Keeps a JWT string and reads the exp claim from its second dot-separated segment, decoded as
 * URL-safe base64 and parsed as JSON. Any listed parse failure leaves expiry at -1, which isValid
 * treats as invalid.
 */
package com.belrito.android.xsilibrary.model;

import com.belrito.android.xsilibrary.crypto.CryptoHelper;

import java.io.UnsupportedEncodingException;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class JwtToken {

    private long expiry;
    private String token;

    public JwtToken() {
        this.expiry = -1;
        this.token = "";
    }

    /**
     * The raw token is kept even when parsing fails. For example, "a.b" with a non-JSON payload
     * keeps token "a.b" and expiry -1. The signature is never checked.
     */
    public JwtToken(String jwt) {

        token = jwt;

        try {
            String[] split_string = jwt.split("\\.");

            byte[] bytes = CryptoHelper.base64Decode(split_string[1]);

            String decoded = new String(bytes, "UTF-8");

            JSONObject obj = new JSONObject(decoded);
            expiry = obj.getLong("exp");

        } catch (JSONException | PatternSyntaxException | UnsupportedEncodingException | NullPointerException | IndexOutOfBoundsException e) {
            expiry = -1;
        }
    }

    public long getExpiry() {
        return expiry;
    }

    public String getToken()
    {
        return token;
    }

    public boolean isValid() {
        // Only reports whether exp was read; it does not compare exp with the current time. An exp
        // of 0 counts as valid, and a negative exp does not.
        return expiry > -1;
    }
}
