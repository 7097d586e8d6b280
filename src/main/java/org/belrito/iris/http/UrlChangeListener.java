package org.belrito.iris.http;

/**
 * Told when requests move to another resolved server URL.
 */
public interface UrlChangeListener {
    /**
     * Called with the newly resolved server URL.
     */
    void onUrlChanged(String url);
}
