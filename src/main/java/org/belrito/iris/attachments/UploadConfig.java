/*
 * Upload settings: server URLs, user name, and a chunk size limit of 5 × 1024 × 1024 = 5,242,880
 * bytes.
 */
package org.belrito.iris.attachments;

public class UploadConfig {
    protected String xspUrl;
    protected String bcasUrl;
    protected String userName;
    private int maxChunkSize = 5 * 1024 * 1024;     // by default, 5 MB.

    public UploadConfig(String xspURL, String bcasURL, String user) {
        xspUrl = xspURL;
        bcasUrl = bcasURL;
        userName = user;
    }

}
