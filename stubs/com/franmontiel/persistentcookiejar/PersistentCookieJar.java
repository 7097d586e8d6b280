// Stand-in for PersistentCookieJar (com.github.franmontiel:PersistentCookieJar, JitPack only, not
// served here): an okhttp CookieJar holding cookies in a SetCookieCache and writing the persistent
// ones through a SharedPrefsCookiePersistor; expired cookies are dropped when a request is made.
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class PersistentCookieJar implements CookieJar {
    private final SetCookieCache cache;
    private final SharedPrefsCookiePersistor persistor;

    public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
        this.cache.addAll(persistor.loadAll());
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cache.addAll(cookies);
        List<Cookie> persistent = new ArrayList<Cookie>();
        List<Cookie> session = new ArrayList<Cookie>();
        for (Cookie cookie : cookies) {
            (cookie.persistent() ? persistent : session).add(cookie);
        }
        persistor.saveAll(persistent);
        // A session cookie replacing a stored persistent one must not come back after a restart.
        persistor.removeAll(session);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> expired = new ArrayList<Cookie>();
        List<Cookie> valid = new ArrayList<Cookie>();
        long now = System.currentTimeMillis();
        for (Cookie cookie : cache.getAll()) {
            if (cookie.expiresAt() < now) {
                expired.add(cookie);
            } else if (cookie.matches(url)) {
                valid.add(cookie);
            }
        }
        cache.removeAll(expired);
        persistor.removeAll(expired);
        return valid;
    }
}
