// Stand-in for PersistentCookieJar's SharedPrefsCookiePersistor (com.github.franmontiel:
// PersistentCookieJar, JitPack only, not served here): keeps persistent cookies in the
// "CookiePersistence" SharedPreferences, each as its Set-Cookie form, so they survive a restart.
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {
    private final SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    private static String key(Cookie cookie) {
        return (cookie.secure() ? "https://" : "http://") + cookie.domain() + cookie.path() + "|" + cookie.name()
                + (cookie.hostOnly() ? "|hostOnly" : "");
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Values are read as Cookie.toString text, not as the library's hex-encoded serialised
            // cookie. An entry in that form parses to null and is skipped.
            String stored = String.valueOf(entry.getValue());
            // The key starts with the cookie's origin, which is the url the stored form is parsed
            // against so that its domain and path attributes are accepted.
            String origin = entry.getKey().substring(0, entry.getKey().indexOf('|'));
            HttpUrl url = HttpUrl.parse(origin);
            Cookie cookie = url != null ? Cookie.parse(url, stored) : null;
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.putString(key(cookie), cookie.toString());
        }
        editor.apply();
    }

    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.remove(key(cookie));
        }
        editor.apply();
    }
}
