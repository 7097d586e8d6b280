package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Simple XML mapping of one web call-settings request parameter: its key, value and data type
 * (boolean, integer, decimal or string).
 */
@Root(name = "parameter")
public class CallSettingParameter {

    /**
     * Every element is optional, so any getter can return null. The value is kept as text and type
     * says how to read it.
     */
    @Element(name = "key", required = false)
    private String key;

    @Element(name = "value", required = false)
    private String value;

    @Element(name = "type", required = false)
    private String type;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
