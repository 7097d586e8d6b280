/*
 * Parses a dotted version string into numeric major and minor parts plus a textual patch, and
 * carries the server commands patched for that version.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class ProtocolVersion {
    private int major;
    private int minor;
    private String patch;
    private ArrayList<ServerCommand> patchedCommands = new ArrayList<ServerCommand>();

    public ProtocolVersion(String baselineString, ArrayList<ServerCommand> patchedCommands) {
        // split takes a regex, hence the escaped dot. For example, "20.0.sp1" gives major 20,
        // minor 0 and patch "sp1", and any parts past the third are ignored.
        String[] splittedVersion = baselineString.split("\\.");
        if (splittedVersion.length > 0) {
            // Not guarded: a non-numeric or empty first part throws NumberFormatException out of
            // the constructor.
            this.major = Integer.parseInt(splittedVersion[0]);
        }
        if (splittedVersion.length > 1) {
            try {
                // A non-numeric minor is swallowed and minor stays 0, so "21.x" reads as major 21,
                // minor 0 and patch "".
                this.minor = Integer.parseInt(splittedVersion[1]);
            } catch (NumberFormatException ex) {
            }
        }
        if (splittedVersion.length > 2) {
            this.patch = splittedVersion[2];
        } else {
            this.patch = "";
        }
        // Replaces the empty list from the field initializer with the caller's reference, which
        // may be null.
        this.patchedCommands = patchedCommands;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public ArrayList<ServerCommand> getPatchedCommands() {
        return patchedCommands;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Always prints three parts, so "21" parses to major 21, minor 0 and patch "" and prints
        // as "21.0.".
        sb.append(major).append('.').append(minor).append('.').append(patch);
        return sb.toString();
    }

}
