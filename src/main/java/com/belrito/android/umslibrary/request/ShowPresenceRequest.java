package com.belrito.android.umslibrary.request;

/**
 * Base presence show body: the availability shown and the presence text.
 */
public class ShowPresenceRequest {

    /**
     * Both stay null until set; this base body is extended by other presence bodies.
     */
    private String show;
    private String text;

    public ShowPresenceRequest() {
    }

    public void setShow(String show) {
        this.show = show;
    }

    public void setText(String text) {
        this.text = text;
    }
}
