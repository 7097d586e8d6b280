/*
 * Maps the web-button element and its link entries with Simple XML. strict = false lets unknown
 * attributes and elements pass, and required = false makes every member optional. The outer type
 * holds the shown flag, the presentation type and the link list. Each Link holds one URL with its
 * title, description and web-view options. Only a link's URL can be changed after parsing, and
 * Link can be cloned, so calling setUrl on a clone leaves the parsed link unchanged.
 */
package com.belrito.android.umslibrary.model;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Simple XML mapping of the side-menu web button: whether it is shown, how its links are
 * presented ("direct" lists each link as its own menu row) and the links themselves.
 */
@Root(name = "web-button", strict = false)
public class LinkBean implements Serializable {

    @Attribute(name = "enabled", required = false)
    private boolean enabled;

    @Attribute(name = "type", required = false)
    private String type;

    /**
     * inline = true reads the link elements directly under web-button, with no wrapping list
     * element. When no link is present, links stays null.
     */
    @ElementList(entry = "link", inline = true, required = false)
    private List<Link> links;

    public boolean isEnabled() {
        return enabled;
    }

    public String getType() {
        return type;
    }

    public List<Link> getLinks() {
        return links;
    }

    /**
     * Null-safe count: a missing list gives 0 instead of throwing.
     */
    public int getLinkSize() {
        return links == null ? 0 : links.size();
    }

    /**
     * One web link: where it points, how it is titled and how the web view treats it.
     */
    @Root(name = "link", strict = false)
    public static class Link implements Serializable, Cloneable {

        /**
         * Defaults to true, so a link without this attribute is enabled. The outer enabled, by
         * contrast, stays false when absent.
         */
        @Attribute(name = "enabled", required = false)
        private boolean enabled = true;

        @Attribute(name = "target", required = false)
        private String target;

        @Attribute(name = "use-page-title", required = false)
        private boolean usePageTitle;

        @Attribute(name = "keep-loaded", required = false)
        private boolean keepLoaded;

        @Attribute(name = "encode", required = false)
        private boolean encode;

        @Attribute(name = "refresh-policy", required = false)
        private String landingPageRefreshPolicy;

        @Attribute(name = "ref", required = false)
        private String ref;

        @Element(name = "url", required = false)
        private String url;

        @Element(name = "title", required = false)
        private String title;

        @Element(name = "description", required = false)
        private String description;

        public Link() {
        }

        public String getRef() {
            return ref;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public boolean isUsePageTitle() {
            return usePageTitle;
        }

        public String getLandingPageRefreshPolicy() {
            return landingPageRefreshPolicy;
        }

        public String getTarget() {
            return target;
        }

        public boolean isKeepLoaded() {
            return keepLoaded;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isEncode() {
            return encode;
        }

        /**
         * Made public so other classes can copy a link. A shallow copy is enough because every
         * field is a String or a boolean.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
