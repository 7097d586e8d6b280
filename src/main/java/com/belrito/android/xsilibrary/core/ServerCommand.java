/*
 * Pairs a command URI with its list of command versions, both supplied to the constructor.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class ServerCommand {
    private String uri;
    private ArrayList<CommandVersion> commandVersions = new ArrayList<CommandVersion>();

    public ServerCommand(String uri, ArrayList<CommandVersion> commandVersions) {
        super();
        this.uri = uri;
        // The caller's list replaces the initializer's empty list by reference, so later edits
        // made by the caller show through getCommandVersions.
        this.commandVersions = commandVersions;
    }

    public String getUri() {
        return uri;
    }

    public ArrayList<CommandVersion> getCommandVersions() {
        return commandVersions;
    }

}
