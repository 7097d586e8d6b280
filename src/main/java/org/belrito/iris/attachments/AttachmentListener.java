/*
 * Single callback for reporting an attachment failure with a code and description.
 */
package org.belrito.iris.attachments;

public interface AttachmentListener {
    void onError(String attachmentId, int errorCode, String description);

}
