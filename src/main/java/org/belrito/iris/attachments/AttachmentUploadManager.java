/*
 * Runs each attachment upload end to end as a process-wide singleton. upload() records the source
 * in the database and posts the attachment message to history. Once server config details exist,
 * it builds the upload endpoint, fetches a hub token, asks the server to start an upload and hands
 * the file to an AttachmentUploadTask. The manager passes itself as the listener at each stage, so
 * progress, completion and errors come back to onProgress, onStateChanged and onError. Between
 * start and completion, pendingUploads holds the outgoing message request and attachment bean by
 * attachment id. The Retrofit service exists only after applyConfig has run, and reset() discards
 * it together with the config and the singleton.
 */
package org.belrito.iris.attachments;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.ikusicloud.SmartParrot.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import okhttp3.OkHttpClient;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.core.SystemNotificationManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.AttachmentDataRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.IrisUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

/**
 * Manages listeners and delegates attachment upload requests to appropriate tasks
 * for upload of files.
 *
 */
public class AttachmentUploadManager extends AttachmentManager implements AttachmentEventListener {

    /**
     * Created lazily on the first getInstance call and set back to null by reset, after which the
     * next call builds a fresh manager with no config.
     */
    private static AttachmentUploadManager instance;

    /**
     * Tracks started upload tasks by attachment id without keeping them alive; entries are removed
     * when the upload completes or errors.
     */
    private Hashtable<String, WeakReference<AttachmentUploadTask>> taskReferences = new Hashtable<>();
    /**
     * Null until the first upload() that passes the config check; maps attachment id to the
     * message request and bean needed to send the message once the file is stored.
     */
    private Hashtable<String, PendingUpload> pendingUploads;

    /**
     * Pairs the message to send with the attachment bean that onStateChanged fills in with the
     * uploaded file data before sending.
     */
    public static class PendingUpload {

        private final SendMessageRequest request;
        private final AttachmentBean attachment;

        public PendingUpload(SendMessageRequest request, AttachmentBean attachment) {

            this.request = request;
            this.attachment = attachment;

        }

    }

    /**
     * Holds only the most recent start-upload call; cancelUpload checks that it has executed
     * before cancelling the current task.
     */
    public Call<StartUploadResponse> uploadCall;

    /**
     * Endpoint and user identity built by applyConfig; null until ensureConfigured runs, and null
     * again after reset.
     */
    private UploadConfig config;
    /**
     * Retrofit client whose base URL comes from config.bcasUrl, so it is rebuilt whenever
     * applyConfig runs.
     */
    private AttachmentService service;

    /**
     * Most recently started task; cancelUpload acts on this one only, while earlier tasks are
     * reachable only through taskReferences.
     */
    AttachmentUploadTask uploadTask;

    /**
     * Private constructor for maintaining singleton.
     */
    private AttachmentUploadManager(Context context) {
        super(context);
    }

    /**
     * Return a singleton instance to the caller.
     *
     * @return
     */
    public static AttachmentUploadManager getInstance() {
        if (instance == null) {
            instance = new AttachmentUploadManager(IrisUtils.getContext());
        }
        return instance;
    }

    /**
     * Applies the provided config to the upload manager to allow uploads to the BCAS server
     *
     * @param config
     */
    private void applyConfig(UploadConfig config) {
        // A non-null config is used as given; null means derive one from the attachment details in
        // the server config, whose presence upload() checks before calling ensureConfigured.
        if (config == null) {
            // Auto generate the config from the configDetails
            ConfigDetailsBean details = HttpManager.getInstance().getConfigDetails();
            String protocol;
            int port;
            String host;
            String path;
            String url;

            ConfigDetailsBean.AttachmentConfigDetail detail = details.getAttachmentDetail();

            if (detail.isSecure()) {
                protocol = "https://";
            } else {
                protocol = "http://";
            }
            host = detail.getDomainName();
            port = detail.getDomainPort();
            path = detail.getContext();

            // The base is protocol plus host, with the port added only when it is non-zero, so a
            // zero port leaves the scheme's default port.
            url = protocol + host;

            if (port != 0) {
                url += ":" + port;
            }

            boolean urlEndsWithSlash = url.endsWith("/");

            if (!TextUtils.isEmpty(path)) {
                boolean pathStartsWithSlash = path.startsWith("/");

                // Joins base and context with exactly one slash: a base ending in "/" with context
                // "/api" and a base without a slash with context "api" both end up as the base
                // followed by "/api".
                if (urlEndsWithSlash && pathStartsWithSlash) {
                    // URL ends with a slash AND path starts with a slash, remove the slash from path
                    path = path.substring(1);

                } else if (!urlEndsWithSlash && !pathStartsWithSlash) {
                    // URL DOESN'T end with a slash AND path DOESN'T start with a slash, add a slash to URL
                    url += "/";
                }

                // Concatenate the path and URL
                url += path;
            }

            // Retrofit needs a base URL ending in a slash; with port 8443 and context "api" the
            // final value is protocol + host + ":8443/api/". The XSP URL and user id from the
            // login credentials go into the config beside it.
            if (!url.endsWith("/")) {
                // Make sure that we have a trailing slash
                url += "/";
            }

            // Configure based on Config Details
            config = new UploadConfig(XsiSessionManager.getInstance().getLoginCredentials().getXspUrl(), url, XsiSessionManager.getInstance().getLoginCredentials().getUserId());

        }

        // Stored before initRetrofit, which reads config.bcasUrl to build the service.
        this.config = config;
        initRetrofit();

    }

    /**
     * Checks if the UploadConfig exists and configures the manager
     * with the UploadConfig
     */
    private void ensureConfigured() {

        // Runs only while no config is stored: later uploads reuse it even if server details
        // change, until reset clears it.
        if (config == null) {
            applyConfig(null);
        }

    }

    /**
     * Fetches an authentication token and starts the upload process
     *
     * @param attachmentId
     * @param uploadRequest
     * @param listener
     */
    public void uploadWithToken(final String attachmentId, final AttachmentUploadRequest uploadRequest, final AttachmentEventListener listener) {

        // The token fetch runs on the IO scheduler and its result is delivered on the main thread,
        // where startUpload enqueues the Retrofit call.
        Observable<String> observable = XsiSessionManager.getInstance().authenticateHub();
        observable = observable.subscribeOn(rx.schedulers.Schedulers.io());
        observable = observable.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
        observable.subscribe(authenticateToken -> {
            // Server and user fields are set here and again in startUpload, so they match config
            // whichever path reaches the start call.
            uploadRequest.serverUrl = config.xspUrl;
            uploadRequest.userId = config.userName;
            // The fetched token replaces the null token that upload() gave the request.
            uploadRequest.setToken(authenticateToken);

            startUpload(attachmentId, uploadRequest, listener);
        }, error -> {


            AppLogger.logException("AttachmentUploadManager", error.getMessage(), error);
            // A token failure is reported with code -1001, the same code used for network
            // failures, to the given listener (the manager itself when called from upload).
            listener.onError(attachmentId, -1001, error.getMessage());
        });

    }

    /**
     * Stores the attachment data in the database.
     * Fetches a token and starts the upload process
     *
     * @param bean
     * @param request
     * @param filename
     * @param sourceUri
     * @param allowedUsers
     * @param mimeType
     */
    public void upload(AttachmentBean bean, SendMessageRequest request, String filename, Uri sourceUri, List<String> allowedUsers, String mimeType) {

        AttachmentDataRecord data = new AttachmentDataRecord();
        data.setUrl(sourceUri.toString());
        data.setAttachmentId(bean.getAttachmentId());
        data.setMimeType(mimeType);

        // The source location and MIME type are saved first, so the upload task can later load
        // this record by attachment id and complete it; skipped if there is no database manager.
        final DatabaseManager db = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        if (db != null) {
            db.saveAttachmentData(data);
        }


        // The message goes into history before the upload begins, so it appears whether or not the
        // upload later succeeds.
        MessageHistoryManager.getInstance().sendAttachmentMessage(request.getMessage(), bean);

        AttachmentUploadRequest uploadRequest = new AttachmentUploadRequest(filename, sourceUri, null, mimeType);
        uploadRequest.setAllowedUsers(allowedUsers);

        // Error text with the app name substituted into the config error string; shown only when
        // config details are missing.
        String message = String.format(context.getResources().getString(R.string.config_file_error), context.getResources().getString(R.string.app_name));

        // Without server config details no endpoint can be built, so notification 1011 is raised
        // and nothing is uploaded or marked in progress.
        if (HttpManager.getInstance().getConfigDetails() == null) {
            SystemNotificationManager.getInstance().raise(new Notification2(1011,
                    message, System.currentTimeMillis()));
        } else {
            ensureConfigured();
            // Starts the asynchronous chain with this manager as listener, so all later callbacks
            // arrive in this class.
            uploadWithToken(bean.getAttachmentId(), uploadRequest, this);
            if (pendingUploads == null) {
                pendingUploads = new Hashtable<>();
            }
            // Keyed by attachment id so onStateChanged can find the message to send; a second
            // upload with the same id replaces the earlier entry.
            pendingUploads.put(bean.getAttachmentId(), new PendingUpload(request, bean));
            // Progress starts at 0, and the bean is then marked in progress in the database.
            updateUploadProgress(bean.getAttachmentId(), 0);

            bean.setState(TransferState.STATE_UPLOAD_INPROGRESS.ordinal());
            // db is checked for null here as above.
            if (db != null) {
                db.updateAttachment(bean);
            }
        }

    }

    /**
     * Sends the start request; a successful response carries the id, path and upload URL the task
     * needs, while an HTTP error or network failure goes to listener.onError.
     */
    void startUpload(final String attachmentId, final AttachmentUploadRequest uploadRequest, final AttachmentEventListener listener) {
        uploadRequest.serverUrl = config.xspUrl;
        uploadRequest.userId = config.userName;

        // Kept in the field so cancelUpload can see that a call has gone out.
        uploadCall = service.startUpload(uploadRequest);

        uploadCall.enqueue(new Callback<StartUploadResponse>() {

            @Override
            public void onResponse(Call<StartUploadResponse> uploadCall, Response<StartUploadResponse> response) {

                AppLogger.logDebug("AttachmentUploadManager", String.valueOf(response.isSuccessful()));

                if (response.isSuccessful()) {
                    StartUploadResponse uploadResponse = response.body();
                    // onStarted is called before the task is created; the manager's own onStarted
                    // does nothing.
                    listener.onStarted(attachmentId);

                    AppLogger.logDebug("AttachmentUploadManager", "ID fetched : " + uploadResponse.getId());
                    AppLogger.logDebug("AttachmentUploadManager", "Upload URL : " + uploadResponse.getPath());
                    // Retrofit delivers this callback on the main thread; the task then uploads on
                    // a background thread.
                    startUploadTask(attachmentId, uploadRequest, uploadResponse);
                } else {
                    try {
                        // A 409 is only logged differently; it is still reported to the listener
                        // as an error with the server's body.
                        if (response.code() == 409) {
                            AppLogger.logDebug("AttachmentUploadManager", "Upload for this file already completed");
                        }
                        // The error body text becomes the message; if reading it throws, the
                        // exception message is reported instead with the same HTTP code.
                        String error = response.errorBody().string();
                        listener.onError(attachmentId, response.code(), error);
                    } catch (Exception e) {
                        AppLogger.logException("AttachmentUploadManager", e.getMessage(), e);

                        listener.onError(attachmentId, response.code(), e.getMessage());

                    }
                }

            }

            @Override
            public void onFailure(Call<StartUploadResponse> uploadCall, Throwable t) {

                AppLogger.logException("AttachmentUploadManager", t.getMessage(), t);
                listener.onError(attachmentId, -1001, t.getMessage());

            }
        });

    }

    /**
     * Starts an upload task using the parameters specified in the uploadResponse
     *
     * @param attachmentId
     * @param uploadRequest
     * @param uploadResponse
     */
    void startUploadTask(final String attachmentId, AttachmentUploadRequest uploadRequest, StartUploadResponse uploadResponse) {

        // The task reports to this manager rather than to the listener passed to startUpload, and
        // gets config.bcasUrl to build the download link.
        uploadTask = new AttachmentUploadTask(attachmentId, this, uploadResponse, uploadRequest, config.bcasUrl, context);
        // A weak reference, so this map does not keep tasks alive; the entry is removed in
        // onStateChanged or onError.
        taskReferences.put(attachmentId, new WeakReference<>(uploadTask));
        uploadTask.execute();
    }

    /**
     * Cancel the ongoing file upload request.
     */
    public void cancelUpload() {
        // Needs an executed start call and an existing task; before startUploadTask has run this
        // does nothing, and cancel(true) interrupts the background upload.
        if (uploadCall != null && uploadCall.isExecuted() && uploadTask != null) {
            AppLogger.logDebug("AttachmentUploadManager", "XYZ");
            uploadTask.cancel(true);
        }
    }

    /**
     * Initialize the Retrofit instance and create a service instance
     */
    private void initRetrofit() {
        OkHttpClient.Builder clientBuilder = HttpManager.getInstance().getHttpClientBuilder();

        // The shared builder from HttpManager passes through IrisUtils before it is built, so this
        // client gets the settings both apply.
        clientBuilder = IrisUtils.createClientBuilder(clientBuilder);

        // Create an OkHttpClient
        OkHttpClient okHttpClient = clientBuilder.build();

        // Create a retrofit instance
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(config.bcasUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Create a service
        service = retrofit.create(AttachmentService.class);
    }

    @Override
    public void onStarted(String attachmentId) {
    }

    @Override
    public void onStateChanged(String attachmentId, final AttachmentDataRecord data) {

        // Saves the completed record that the task filled with size, checksum, expiry and download
        // URL.
        final DatabaseManager db = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        if (db != null) {
            db.saveAttachmentData(data);
        }


        if (pendingUploads != null) {
            PendingUpload pending = pendingUploads.get(attachmentId);
            // The same uploaded record serves as both the low-resolution and the original version
            // of the attachment.
            pending.attachment.setLowRes(data);
            pending.attachment.setOriginal(data);
            pending.attachment.setState(TransferState.STATE_UPLOAD_COMPLETED.ordinal());

            List<AttachmentBean> list = new ArrayList<>();
            list.add(pending.attachment);
            // Sends the original message with the completed attachment as its only entry; only
            // after that are the pending and task entries dropped.
            HttpManager.getInstance().sendMessage(pending.request, list);

            pendingUploads.remove(attachmentId);
            taskReferences.remove(attachmentId);

        }

    }

    public void reset() {
        instance = null;
        // Clearing config and service makes the next upload rebuild the endpoint from the current
        // server details.
        config = null;
        service = null;

    }

    @Override
    public void onError(String attachmentId, int error, String errorMessage) {

        final DatabaseManager db = ((IrisApp) context.getApplicationContext()).getDatabaseManager();

        if (db != null) {
            // Marks the attachment as failed and reports progress -1; pending and task entries are
            // removed only when the database manager exists.
            db.updateAttachmentState(attachmentId, TransferState.STATE_UPLOAD_ERROR);
            updateUploadProgress(attachmentId, -1);
            pendingUploads.remove(attachmentId);
            taskReferences.remove(attachmentId);
        }

    }

    /**
     * Forwards each task update, from 0 to 100, to the progress display.
     */
    @Override
    public void onProgress(String attachmentId, int progress) {
        // Show progress on the circular progress drawable
        updateUploadProgress(attachmentId, progress);
    }
}
