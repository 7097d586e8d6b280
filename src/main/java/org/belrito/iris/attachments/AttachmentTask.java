/*
 * Progress record for one attachment transfer, flagged as download or upload and holding the
 * latest percentage from the managers.
 */
package org.belrito.iris.attachments;

public class AttachmentTask {
    private int progress;
    private String attachmentId;

    private boolean isDownload;

    public AttachmentTask(String attachmentId, boolean typeDownload) {
        this.attachmentId = attachmentId;
        this.isDownload = typeDownload;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int percentProgress) {
        this.progress = percentProgress;
    }
}
