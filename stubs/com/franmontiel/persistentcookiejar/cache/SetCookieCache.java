// Stand-in for PersistentCookieJar's SetCookieCache (com.github.franmontiel:PersistentCookieJar,
// JitPack only, not served here): the in-memory cookie set, one entry per name, domain, path,
// secure and host-only flag; a newer cookie replaces the one with the same identity.
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache {
    private final Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();

    static String identity(Cookie cookie) {
        return (cookie.secure() ? "https://" : "http://") + cookie.domain() + cookie.path() + "|" + cookie.name()
                + (cookie.hostOnly() ? "|hostOnly" : "");
    }

    public synchronized void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            String key = identity(cookie);
            cookies.remove(key);
            cookies.put(key, cookie);
        }
    }

    public synchronized void removeAll(Collection<Cookie> oldCookies) {
        for (Cookie cookie : oldCookies) {
            cookies.remove(identity(cookie));
        }
    }

    public synchronized List<Cookie> getAll() {
        return new ArrayList<Cookie>(cookies.values());
    }
}
