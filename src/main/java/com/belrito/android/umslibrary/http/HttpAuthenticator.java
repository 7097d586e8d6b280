package com.belrito.android.umslibrary.http;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers an authentication challenge with basic credentials. A request that already carried
 * these credentials is not retried, so wrong credentials end in the 401.
 */
public class HttpAuthenticator implements Authenticator {

    private final String username;
    private final String password;

    public HttpAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        if (username == null || password == null) {
            // Returning null makes OkHttp give up and hand the 401 back to the caller.
            return null;
        }
        String credential = Credentials.basic(username, password);
        // The same credentials already sent means they were refused; retrying them would loop.
        if (credential.equals(response.request().header("Authorization"))) {
            return null;
        }
        return response.request().newBuilder().header("Authorization", credential).build();
    }
}
