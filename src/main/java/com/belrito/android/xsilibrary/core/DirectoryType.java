/*
 * Lists the directory kinds the library can address. Each constant carries a path segment, a main
 * tag and a per-entry tag, and the three getters expose them.
 */
package com.belrito.android.xsilibrary.core;

public enum DirectoryType {

    ENTERPRISE("Enterprise", "Enterprise", "directoryDetails"),
    PERSONAL("Personal", "Personal", "entry"),
    /**
     * GROUP_COMMON and ENTERPRISE_COMMON share the entry tag commonPhoneEntry, so code that
     * dispatches on the entry tag alone cannot tell them apart.
     */
    GROUP_COMMON("GroupCommon", "GroupCommon", "commonPhoneEntry"),
    ENTERPRISE_COMMON("EnterpriseCommon", "EnterpriseCommon", "commonPhoneEntry");

    private final String urlPath;
    private final String mainTag;
    private final String entryTag;

    DirectoryType(String urlPath, String mainTag, String entryTag) {
        this.urlPath = urlPath;
        this.mainTag = mainTag;
        this.entryTag = entryTag;
    }

    public String getUrlPath() { return this.urlPath; }

    public String getMainTag() { return this.mainTag; }

    public String getEntryTag() { return this.entryTag; }
}
