package com.belrito.android.umslibrary.response;

import com.google.gson.Gson;

import java.util.List;

/**
 * Reseller configuration: the XSI endpoint and actions path to sign in against, and the branding
 * (colours, texts, logo location). toString gives the JSON form, which is how the response is
 * kept in the preferences.
 */
public class DynamicBrandingResponse {

    /**
     * A primitive int: a response without a version reads 0 and is never newer than a stored
     * response with version 0 or more.
     */
    private int version;
    private String xsiEndpointUrl;
    private String xsiActionsPath;
    private Branding branding;

    public String getXsiEndpointUrl() {
        return xsiEndpointUrl;
    }

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    public Branding getBranding() {
        return branding;
    }

    /**
     * True when this response carries a higher branding version than the stored one.
     */
    public boolean isNewVersion(DynamicBrandingResponse other) {
        // A null stored response counts as older, so the first response is always new; equal
        // versions are not new.
        return other == null || version > other.version;
    }

    @Override
    public String toString() {
        // A fresh Gson with default settings, which leaves null fields out of the stored JSON.
        return new Gson().toJson(this);
    }

    public static class Branding {
        /**
         * Each list or object stays null when the reseller sends none, so callers check before
         * use.
         */
        private List<Color> colors;
        private List<Text> text;
        private Image images;
        /**
         * Boxed so that an absent value stays null and the caller's default applies.
         */
        private Boolean usernameAndPasswordPasteEditActionEnabled;

        public List<Color> getColors() {
            return colors;
        }

        public List<Text> getText() {
            return text;
        }

        public Image getImages() {
            return images;
        }

        /**
         * Falls back to the given default when the reseller does not set it.
         */
        public boolean isUsernameAndPasswordPasteEditActionEnabled(boolean defaultValue) {
            return usernameAndPasswordPasteEditActionEnabled != null ? usernameAndPasswordPasteEditActionEnabled : defaultValue;
        }
    }

    public static class Color {
        private String name;
        private String hex;

        public String getName() {
            return name;
        }

        public String getHex() {
            return hex;
        }
    }

    public static class Text {
        private String name;
        private String language;
        private String string;

        public String getName() {
            return name;
        }

        public String getLanguage() {
            return language;
        }

        public String getString() {
            return string;
        }
    }

    public static class Image {
        private String src;

        public String getSrc() {
            return src;
        }
    }
}
