/*
 * Chooses which BroadWorks protocol version string to send for device, profile and directory
 * commands, based on the version the server reports. loadFromVersion must be called first to set
 * the five flags. Until then the device, profile and enterprise-directory getters answer "20.0"
 * and full-name search is reported as unsupported. Each call to loadFromVersion recomputes every
 * flag in local variables and assigns them all together at the end, so a later call fully replaces
 * the earlier result, including turning flags back off.
 */
package com.belrito.android.xsilibrary.client;

import com.belrito.android.xsilibrary.core.CommandVersion;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.ProtocolVersion;
import com.belrito.android.xsilibrary.core.ServerCommand;

public class BroadWorksVersionSelector {
    private boolean advancedEnterpriseDirectory = false;
    private boolean advancedDevice = false;
    private boolean advancedProfile = false;
    private boolean enterpriseSearchByFullName = false;
    private boolean majorVersion22OrAbove = false;

    public String getBaseVersion(){
        return "20.0";
    }

    public String getVersion21(){
        return "21.0";
    }

    public String getFallbackVersion(){
        return "21.0";
    }

    public String getDeviceVersion(){
        return advancedDevice ? "21.1" : "20.0";
    }

    public String getProfileVersion(){
        return advancedProfile ? "21.7" : "20.0";
    }

    public String getVersionByAbove20(boolean isAbove20){
        return isAbove20 ? "20.0" : "19.0";
    }

    /**
     * Checks the flags from newest down, and only for ENTERPRISE; any other directory type gets
     * "20.0". Example: a 21.3 server whose enterprise directory command is patched to 21.5 has
     * both full-name search and advanced directory set, and so gets "21.5".
     */
    public String getEnterpriseDirectoryVersion(DirectoryType dirType){
        return majorVersion22OrAbove && DirectoryType.ENTERPRISE == dirType
                ? "22.0"
                : enterpriseSearchByFullName && DirectoryType.ENTERPRISE == dirType
                ? "21.5"
                : advancedEnterpriseDirectory && DirectoryType.ENTERPRISE == dirType
                ? "21.2"
                : "20.0";
    }

    public boolean isEnterpriseSearchByFullNameSupported(){
        return this.enterpriseSearchByFullName;
    }

    public void loadFromVersion(ProtocolVersion protocolVersion) {
        boolean useAdvancedEnterpriseDirectoryVersion = false;
        boolean hasEnterpriseDirectorySupportForSearchByFullName = false;
        boolean isMajorVersion22orAbove = false;
        boolean useAdvancedDeviceVersion = false;
        boolean useAdvancedProfileVersion = false;

        // Thresholds by version: 21.1 enables device, 21.2 the enterprise directory, 21.5
        // full-name search and 21.7 profile. Any major above 21 enables all of these as well as
        // the 22.0 directory version.
        if(protocolVersion.getMajor() > 21) {
            isMajorVersion22orAbove = true;
        }

        if(protocolVersion.getMajor() > 21 || (protocolVersion.getMajor() == 21 && protocolVersion.getMinor() >= 5)){
            hasEnterpriseDirectorySupportForSearchByFullName = true;
        }

        if(protocolVersion.getMajor() > 21 || (protocolVersion.getMajor() == 21 && protocolVersion.getMinor() > 1)){
            useAdvancedEnterpriseDirectoryVersion = true;
        }

        if(protocolVersion.getMajor() > 21 || (protocolVersion.getMajor() == 21 && protocolVersion.getMinor() > 6)){
            useAdvancedProfileVersion = true;
        }

        if(protocolVersion.getMajor() > 21 || (protocolVersion.getMajor() == 21 && protocolVersion.getMinor() > 0)){
            useAdvancedDeviceVersion = true;
        }

        // Patched commands can enable newer versions on older servers
        for ( ServerCommand patchedCommand : protocolVersion.getPatchedCommands()) {
            // URIs must match exactly. Patches can only switch flags on: 21.2 and 21.5 for the
            // enterprise directory, 21.7 for the profile. The device flag and the 22.0 level come
            // only from the version number.
            if(patchedCommand.getUri().equals("/v2.0/user/%userid%/directories/enterprise")){
                for ( CommandVersion patchedCommandVersion : patchedCommand.getCommandVersions() ) {
                    if(patchedCommandVersion.getVersion().equals("21.2")){
                        useAdvancedEnterpriseDirectoryVersion = true;
                    }
                    if(patchedCommandVersion.getVersion().equals("21.5")){
                        hasEnterpriseDirectorySupportForSearchByFullName = true;
                    }
                }
            }else if(patchedCommand.getUri().equals("/v2.0/user/%userid%/profile")){
                for ( CommandVersion patchedCommandVersion : patchedCommand.getCommandVersions() ) {
                    if(patchedCommandVersion.getVersion().equals("21.7")){
                        useAdvancedProfileVersion = true;
                    }
                }
            }
        }
        this.advancedEnterpriseDirectory = useAdvancedEnterpriseDirectoryVersion;
        this.enterpriseSearchByFullName = hasEnterpriseDirectorySupportForSearchByFullName;
        this.majorVersion22OrAbove = isMajorVersion22orAbove;
        this.advancedDevice = useAdvancedDeviceVersion;
        this.advancedProfile = useAdvancedProfileVersion;
    }
}
