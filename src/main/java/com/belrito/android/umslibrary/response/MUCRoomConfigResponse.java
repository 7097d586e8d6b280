package com.belrito.android.umslibrary.response;

/**
 * Configuration of a room: whether joining needs the owner's approval, its audio bridge and the
 * seed and hashed name that go into guest links. The getters read the config and answer null or
 * false without one.
 */
public class MUCRoomConfigResponse extends UMSResponse {

    /**
     * Null when the reply has no config; the getters below cover that, getConfig does not.
     */
    private Config config;

    public Config getConfig() {
        return config;
    }

    public boolean isJoinRequiresApproval() {
        // A missing config reads as no approval needed.
        return config != null && config.joinRequiresApproval;
    }

    public String getDialInNumber() {
        return config != null ? config.dialInNumber : null;
    }

    public String getSecurityPin() {
        return config != null ? config.securityPin : null;
    }

    public String getAltDialInNumber() {
        return config != null ? config.altDialInNumber : null;
    }

    public String getMucSeed() {
        return config != null ? config.mucSeed : null;
    }

    public String getHashedRoomName() {
        return config != null ? config.hashedRoomName : null;
    }

    /**
     * The fields have no getters of their own; they are read only through the outer class's
     * null-safe getters.
     */
    public static class Config {
        private boolean joinRequiresApproval;
        private String dialInNumber;
        private String securityPin;
        private String altDialInNumber;
        private String mucSeed;
        private String hashedRoomName;
    }
}
