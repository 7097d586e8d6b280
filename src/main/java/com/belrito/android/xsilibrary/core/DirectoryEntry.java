/*
 * Holds one directory entry's name, number and extension as strings that start null. Name and
 * number have getters and setters, while the extension has only a setter.
 */
package com.belrito.android.xsilibrary.core;

public class DirectoryEntry {
    private String name;
    private String number;
    private String extension;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

}
