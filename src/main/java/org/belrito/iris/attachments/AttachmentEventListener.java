/*
 * Callback contract for attachment events keyed by message id: start, percentage progress, error,
 * and a changed record.
 */
package org.belrito.iris.attachments;

import org.belrito.iris.datamodel.db.AttachmentDataRecord;

public interface AttachmentEventListener {

    void onStarted(String msgId);

    void onProgress(String msgId, int percentage);

    void onError(String msgId, int errorCode, String description);

    void onStateChanged(String msgId, AttachmentDataRecord attachmentDataRecord);

}
