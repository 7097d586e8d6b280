/*
 * Uploads one attachment's bytes on a background thread and records the result. It first measures
 * the source length, then streams the file to the upload URL from the start response with a
 * fixed-length PUT, computing an MD5 digest and publishing percentage progress as it goes. Back on
 * the main thread it deletes the local file at the source path. On success it loads the attachment
 * record saved earlier, adds size, checksum, expiry in epoch seconds and the download URL, and
 * passes it to listener.onStateChanged. Upload errors go to listener.onError with code -1001
 * unless the task was cancelled.
 */
package org.belrito.iris.attachments;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.belrito.android.log.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.AttachmentDataRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.IrisUtils;

/**
 * Uploads a file to BCAS
 */
public class AttachmentUploadTask extends AsyncTask<Void, Integer, Boolean> {

    private Context context;

    private String attachmentId;


    /**
     * {@link StartUploadResponse} instance containing the location
     * to upload the file to and the id to generate the download link
     */
    private StartUploadResponse startUploadResponse;

    /**
     * {@link AttachmentUploadRequest} instance to get the file Uri
     */
    private AttachmentUploadRequest uploadRequest;

    /**
     * {@link AttachmentEventListener} instance to notify the progress
     * and completion of the upload
     */
    private AttachmentEventListener listener;

    /**
     * Byte count measured before sending; it is also sent as Content-Length and stored in the
     * record on success.
     */
    private long contentLength;

    /**
     * Base server URL from the manager's config, combined with the response path to form the
     * download link.
     */
    private String bcassUrl;

    /**
     * Created in uploadFile and updated with every chunk sent; handleUploadResult reads the final
     * digest, so it holds a full checksum only after a complete upload.
     */
    MessageDigest digest = null;

    /**
     * Set from the request in uploadFile so handleUploadResult can delete the file afterwards.
     */
    private Uri sourceUri = null;

    /**
     * Create a new instance of the file upload task
     *
     * @param attachmentId
     * @param listener
     * @param uploadResponse
     * @param uploadRequest
     * @param bcassUrl
     * @param context
     */
    public AttachmentUploadTask(String attachmentId, AttachmentEventListener listener, StartUploadResponse uploadResponse, AttachmentUploadRequest uploadRequest, String bcassUrl, Context context) {

        try {
            this.attachmentId = attachmentId;
            this.startUploadResponse = uploadResponse;
            this.uploadRequest = uploadRequest;
            this.bcassUrl = bcassUrl;
            this.listener = listener;
            this.context = context;

        } catch (Exception e) {
            AppLogger.logException("AttachmentUploadTask", e.getMessage(), e);
        }

    }

    /**
     * Uploads the file using an HttpsURLConnection stream
     *
     * @param unused
     * @return true on success, false on failure
     */
    @SuppressWarnings("WeakerAccess,unchecked")
    protected Boolean uploadFile(Void... unused) {

        Uri uri = uploadRequest.getUri();
        sourceUri = uri;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        // A task cancelled before it starts opens no streams and returns false.
        if (isCancelled()){
            return false;
        }

        try {

            String filePath = uri.toString();

            // Content URIs are read through the resolver; any other URI is opened as a file path.
            if (filePath.startsWith("content://")) {

                ContentResolver resolver = AttachmentUploadManager.getInstance().getContext().getContentResolver();

                // The stream is read once in full just to count bytes and then opened again for
                // sending, because fixed-length mode needs the size before any byte is written.
                contentLength = countBytes(resolver, uri);
                inputStream = resolver.openInputStream(uri);

            } else {
                inputStream = new FileInputStream(uri.getPath());
                // For a plain file, the bytes available on the freshly opened stream are taken as
                // the size.
                contentLength = inputStream.available();

            }

            // Narrowed to int because the request setter takes an int.
            uploadRequest.setContentLength((int) contentLength);

            URL url = new URL(startUploadResponse.getUploadUrl());
            AppLogger.logDebug("AttachmentUploadTask", "Uploading File to " + startUploadResponse.getUploadUrl());
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // PUT sends the raw file bytes as the body, with the file name and MIME type carried
            // in headers.
            urlConnection.setRequestMethod("PUT");
            urlConnection.setRequestProperty("Connection", "keep-alive");

            urlConnection.setRequestProperty("Content-Disposition", "inline; filename=" + uploadRequest.getFileName());
            urlConnection.setRequestProperty("Content-Type", uploadRequest.getMimeType());

            byte[] buffer = new byte[1024 * 100];
            int bytesRead;

            // contentLength holds the full file size. The fixed-length mode below requires exactly
            // this many bytes to be written.
            urlConnection.setRequestProperty("Content-Length", String.valueOf(contentLength));

            // The long overload exists from KitKat; older versions only accept an int size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                urlConnection.setFixedLengthStreamingMode(contentLength);
            } else {
                urlConnection.setFixedLengthStreamingMode((int) contentLength);
            }

            outputStream = urlConnection.getOutputStream();
            long totalRead = 0;

            // MD5 over exactly the bytes sent, later stored as the checksum.
            digest = MessageDigest.getInstance("MD5");

            // Chunks of up to 100 KB are written, hashed and reported; a 250,000-byte file reads
            // 102,400, 102,400 and 45,196 bytes, giving progress 40, 81 and 100.
            while ((bytesRead = inputStream.read(buffer)) != -1) {

                outputStream.write(buffer, 0, bytesRead);

                totalRead += bytesRead;
                int progress = 0;
                // With a zero length the progress stays 0, avoiding a division by zero.
                if (contentLength > 0) {
                    float val = ((float) totalRead / contentLength);
                    progress = (int) (100 * val);
                }

                digest.update(buffer, 0, bytesRead);

                publishProgress(progress);
            }

            // Closing the body finishes the request before the response code is read.
            outputStream.close();

            int responseCode = urlConnection.getResponseCode();
            AppLogger.logDebug("AttachmentUploadTask", "Response Code : " + responseCode);

            // Reads at most one buffer of the reply for logging; for an error status
            // getInputStream throws, and the IOException handler reports it.
            InputStream in = urlConnection.getInputStream();
            in.read(buffer);

            AppLogger.logDebug("AttachmentUploadTask", "Response " + new String(buffer));
            in.close();

            return true;

        } catch (NoSuchAlgorithmException | IOException e) {
            // Failures caused by cancellation are not reported; either way the task returns false.
            if (!isCancelled()) {
                AppLogger.logException("AttachmentUploadTask", e.getMessage(), e);
                listener.onError(attachmentId, -1001, e.getMessage());
            }
            return false;
        } finally {

            // Both streams are closed even after a failure; on success the output stream was
            // already closed once above.
            try {

                if (outputStream != null)
                    outputStream.close();

                if (inputStream!=null)
                    inputStream.close();

            } catch (Exception e) {
                AppLogger.logException("AttachmentUploadTask", e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the main thread with the value passed to publishProgress.
        reportProgress(values);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return uploadFile(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread with the result of uploadFile.
        handleUploadResult(result);
    }

    /**
     * Report upload progress changes to the listener
     *
     * @param values
     */
    protected void reportProgress(Integer... values) {
        // Only the first value is used, since uploadFile publishes one value per call.
        listener.onProgress(attachmentId, values[0]);
        AppLogger.logDebug("AttachmentUploadTask", "Upload Progress" + values[0]);
    }

    /**
     * Handle the upload result, notifying the listener on success
     *
     * @param success true if upload was success, false if upload failed
     */
    protected void handleUploadResult(Boolean success) {
        AppLogger.logDebug("AttachmentUploadTask", "Upload Task Completed : " + success);

        // Delete the resized image
        deleteResizedFile(sourceUri);

        // The local file is deleted before the result is checked, so it is removed whether or not
        // the upload succeeded.
        if (isCancelled()){
            AppLogger.logError("AttachmentUploadTask", "Upload task was cancelled");
        } else {
            if (success) {
                // Store the content length and MD5 checksum
                AttachmentDataRecord dataRecord = null;
                DatabaseManager db = ((IrisApp) context.getApplicationContext()).getDatabaseManager();

                if (db != null) {
                    // Loads the record that AttachmentUploadManager.upload saved before starting,
                    // under the same attachment id.
                    dataRecord = db.getAttachmentData(attachmentId);
                }

                // dataRecord is still null here if the database manager was missing or has no record.
                if (dataRecord == null) {
                    AppLogger.logError("AttachmentUploadTask", "No attachment record for " + attachmentId);
                    // Returns without calling the listener, so nothing further is saved or sent.
                    return;
                }
                dataRecord.setContentLength(String.valueOf(contentLength));

                // Hex string of the MD5 digest; calling digest() also resets the digest object.
                String md5Checksum = IrisUtils.bytesToHex(digest.digest());

                dataRecord.setChecksum(md5Checksum);


                // Parse the expiry time, given in UTC

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                // The trailing Z is matched as a literal, so the zone is set to GMT for the time
                // to be read as UTC.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                try {
                    if (startUploadResponse.getExpiryDate() != null) {

                        Date d1 = sdf.parse(startUploadResponse.getExpiryDate());
                        AppLogger.logDebug("AttachmentUploadTask", "Expiry date = " + d1.toString());

                        // Stored in whole epoch seconds; the division drops the milliseconds.
                        long expiryTimeEpoch = (d1.getTime() / 1000);

                        dataRecord.setExpiry(String.valueOf(expiryTimeEpoch));
                    }
                } catch (ParseException e) {
                    // A bad expiry string only leaves the expiry unset; the rest of the record is
                    // still filled and reported.
                    AppLogger.logException("AttachmentUploadTask", e.getMessage(), e);
                }


                /*
                 * Add the download URL to this record
                 */

                Uri uri = Uri.parse(bcassUrl);
                String path = uri.getPath();

                // Avoids repeating the base path: with a base URL path of "/bcas/" and a response
                // path "/bcas/files/42", the link is the base URL followed by "files/42".
                if (startUploadResponse.getPath().startsWith(path)) {
                    dataRecord.setUrl(bcassUrl + startUploadResponse.getPath().substring(path.length()));
                } else {
                    dataRecord.setUrl(bcassUrl + startUploadResponse.getPath());
                }
                // Hands the filled record to the manager, which saves it and sends the pending
                // message.
                listener.onStateChanged(attachmentId, dataRecord);

            }
        }
    }

    /**
     * Counts bytes by reading to the end; the stream is closed even if a read fails.
     */
    private static long countBytes(ContentResolver resolver, Uri uri) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        try {
            byte[] buf = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                total += n;
            }
            return total;
        } finally {
            in.close();
        }
    }

    private void deleteResizedFile(Uri fileUri) {
        // Uses only the URI's path, so the file deleted is whatever lies at that path in local
        // storage.
        File resizedFile = new File(fileUri.getPath());

        if (resizedFile != null && resizedFile.exists()) {
            resizedFile.delete();

            AppLogger.logDebug("AttachmentUploadTask", "Resized image deleted");
        } else {
            AppLogger.logDebug("AttachmentUploadTask", "Resized image does not exist");
        }
    }
}
