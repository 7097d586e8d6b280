/*
 * Downloads message attachments in three stages: it authenticates with the hub, asks the
 * attachment server where the file lives, and hands that location to the Android DownloadManager.
 * startDownload checks the storage permissions, marks the attachment as in progress, and starts
 * the chain. Each stage's result is delivered on the main thread and feeds the next stage. A
 * background thread then polls DownloadManager for the queued download, reports percentage
 * changes, and ends in onDownloadComplete or onError. Those methods update the database and the
 * per-attachment task map inherited from AttachmentManager. One shared instance holds the Retrofit
 * service and the worker pool until reset clears them.
 */
package org.belrito.iris.attachments;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.core.PermissionManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.AttachmentDownloadInterface;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import rx.Observable;

public class AttachmentDownloadManager extends AttachmentManager implements AttachmentListener {

    /**
     * Lazily created by getInstance and cleared by reset; no locking guards its creation.
     */
    private static AttachmentDownloadManager instance;

    /**
     * Fetched again on each enqueueDownload; the polling thread queries through this field.
     */
    private DownloadManager downloadManager;

    /**
     * Worker pool created on first use by ensureExecutor; it runs the download-location requests.
     */
    private ExecutorService executor;

    private AttachmentDownloadManager(Context context) {

        // enqueueDownload writes into a Downloads subfolder under this same app-named public
        // directory.
        super(context);
        // ensure that we have the directory to store the downloaded attachment :
        File folder = android.os.Environment.getExternalStoragePublicDirectory(context.getString(R.string.app_name));
        if (!folder.exists()) {
            folder.mkdir();
        }

    }

    /**
     * Builds the instance from IrisUtils.getContext() on the first call, and again after reset has
     * nulled it.
     */
    public static AttachmentDownloadManager getInstance() {
        if (instance == null) {
            instance = new AttachmentDownloadManager(IrisUtils.getContext());
        }
        return instance;
    }

    /**
     * Built once by initService from the first URL it receives and reused for every later download
     * until reset.
     */
    private AttachmentDownloadInterface downloadService;

    /**
     * Derives the Retrofit base URL by cutting the endpoint after its last slash, so "a/b/c" gives
     * "a/b/". A URL with no slash is used whole. Later calls with a different endpoint keep the
     * first service until reset.
     */
    public void initService(String serverEndPoint) {
        if (downloadService == null) {
            int lastSlash = serverEndPoint.lastIndexOf("/");
            String baseUrl = serverEndPoint;
            if (lastSlash != -1) {
                baseUrl = serverEndPoint.substring(0, lastSlash) + "/";
            }
            OkHttpClient.Builder builder = IrisUtils.createClientBuilder(HttpManager.getInstance()
                    .getHttpClientBuilder());
            OkHttpClient httpClient = builder.build();

            Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl)
                    .client(httpClient).build();
            downloadService = retrofit.create(AttachmentDownloadInterface.class);
        }

    }

    /**
     * The hub token is fetched on an io thread and handed to downloadAttachment on the main
     * thread. If authentication fails, the listener gets error code -1002, which sets it apart
     * from the -1003 location failure.
     */
    public void requestDownloadUrl(final AttachmentBean attachmentBean, final String url,
                                   final AttachmentListener listener, final boolean autoDownload) {
        Observable<String> observable = XsiSessionManager.getInstance().authenticateHub();
        observable = observable.subscribeOn(rx.schedulers.Schedulers.io());
        observable = observable.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());

        observable.subscribe(authenticateToken -> downloadAttachment(attachmentBean, url, authenticateToken, listener,
                autoDownload), error -> {
            AppLogger.logException("AttachmentDownloadManager", error.getMessage(),
                    error);
            listener.onError(attachmentBean.getAttachmentId(), -1002,
                    error.getMessage());
        });
    }

    /**
     * Uses the text after the URL's last slash as the id sent to getDownloadLocation, so "a/b/c"
     * sends "c". The request runs on the executor and Retrofit's async enqueue, and the subscriber
     * is completed from Retrofit's callback. observeOn then brings the location or the error back
     * to the main thread.
     */
    private void downloadAttachment(final AttachmentBean attachmentBean, String url,
                                    final String authenticateToken, final AttachmentListener listener, final boolean autoDownload) {
        initService(url);
        int lastSlash = url.lastIndexOf("/");
        String tempUid = url;
        if (lastSlash != -1) {
            tempUid = url.substring(lastSlash + 1, url.length());
        }

        final String finalUID = tempUid;
        Observable<String> observable = Observable.create(subscriber -> {
            ensureExecutor();

            executor.execute(new Runnable() {

                @Override
                public void run() {

                    Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                            String location = null;
                            try {

                                // Only a 2xx body is parsed. Any other status leaves location
                                // null, which ends in the "Empty Location" error below.
                                if (response.code() >= 200 && response.code() < 300) {
                                    String data = response.body().string();
                                    AppLogger.logDebug("AttachmentDownloadManager", "AttachmentDownload::"
                                            + "log authenticateHubUser onResponse" + data);

                                    JSONObject location_json = new JSONObject(data);
                                    location = location_json.getString("downloadUrl");

                                }

                            } catch (Exception e) {
                                AppLogger.logException(
                                        "AttachmentDownloadManager",
                                        e.getMessage(),
                                        e);

                            }
                            // A missing or empty "downloadUrl", or a JSON parse failure (caught
                            // above), both reach onError here. The caller then reports it as code
                            // -1003.
                            if (!TextUtils.isEmpty(location)) {
                                subscriber.onNext(location);
                                subscriber.onCompleted();
                            } else {
                                AppLogger.logDebug("AttachmentDownloadManager",
                                        "AttachmentDownload Token is Empty : " + location);
                                subscriber.onError(new Exception("Empty Location"));
                            }

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            AppLogger.logException("AttachmentDownloadManager", "AttachmentDownload::" +
                                            "log retrieveDownloadUrlLocation Failed ", t);
                            subscriber.onError(t);
                        }
                    };
                    Call<ResponseBody> call = downloadService.getDownloadLocation(finalUID,
                            XsiSessionManager.getInstance().getLoginCredentials().getXspUrl(), XsiSessionManager.getInstance()
                                    .getLoginCredentials().getUserId(), authenticateToken);
                    call.enqueue(callback);

                }
            });

        });
        observable = observable.subscribeOn(rx.schedulers.Schedulers.io());
        observable = observable.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
        observable.subscribe(location -> enqueueDownload(location, attachmentBean, autoDownload), error -> {
            AppLogger.logException("AttachmentDownloadManager",
                    error.getMessage(),
                    error);
            listener.onError(attachmentBean.getAttachmentId(),
                    -1003,
                    error.getMessage());
        });
    }

    /**
     * Creates the fixed pool of five threads only once; later calls reuse it.
     */
    protected void ensureExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(5);
        }
    }

    public void startDownload(final AttachmentBean attachmentBean, final String url,
                              final boolean autoDownload) {
        // Without both storage permissions it returns silently: the state stays unchanged and no
        // listener is called. With them, the manager passes itself as the listener, so failures
        // land in its own onError.
        if (PermissionManager.hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            markDownloadStarted(attachmentBean.getAttachmentId());
            requestDownloadUrl(attachmentBean, url, this, autoDownload);
        }
    }

    private void enqueueDownload(final String attachmentDownloadUrl, final AttachmentBean attachmentBean,
                                 boolean autoDownload) {

        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(attachmentDownloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        // Hidden notification: progress is shown only through the app's own broadcasts.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        // The metered setting is applied only for automatic downloads. With the default 0, or when
        // autoDownload is false, neither branch runs and the request keeps DownloadManager's
        // default network policy.
        int selectedValue = PreferenceUtil.getUserInt("AUTODOWNLOAD_OPTIONS", 0);
        if(autoDownload) {

            // 2 allows metered networks, 1 restricts to unmetered ones
            if(2 == selectedValue) {
                request.setAllowedOverMetered(true);
            } else if (1 == selectedValue) {
                request.setAllowedOverMetered(false);
            }
        }

        String title = attachmentBean.getTitle();
        if (!TextUtils.isEmpty(title)) {
            // Keeps only the last path part, so a title of "a/b/photo.png" becomes "photo.png". An
            // empty title, ".", or ".." is then replaced by the current millisecond time.
            title = new File(title).getName();
        }
        if (TextUtils.isEmpty(title) || ".".equals(title) || "..".equals(title)) {
            title = "" + System.currentTimeMillis();
        }

        // The saved extension follows the MIME type of the original. For example, title
        // "report.txt" with a type mapping to "pdf" gives "Downloads/report.pdf". "report.pdf"
        // keeps its name and sets mimeTypeMatched. A title with no dot gets the MIME extension
        // appended.
        String actualExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(attachmentBean.getOriginal().getType());
        int idx = title.lastIndexOf(".");
        String filePath = "Downloads" + File.separator + title;
        String fileNameExtension = null;
        boolean mimeTypeMatched = false;

        if (idx != -1) {

            fileNameExtension = title.substring(idx);
            fileNameExtension = fileNameExtension.replace(".", "");
            if (!TextUtils.isEmpty(actualExtension)
                    && !fileNameExtension.equalsIgnoreCase(actualExtension)) {
                String filename = title.substring(0, idx) + "." + actualExtension;
                filePath = "Downloads" + File.separator + filename;
            } else {
                mimeTypeMatched = true;
            }
        } else {
            filePath = "Downloads" + File.separator + title + "." + actualExtension;
        }

        File appFolder = Environment.getExternalStoragePublicDirectory(context.getString(R.string.app_name));
        File file = new File(appFolder, filePath);
        // Only one clash check is made. If the chosen name exists, a timestamp is inserted before
        // the extension, e.g. "report_<millis>.pdf". The extension is the title's own one when it
        // matched the MIME type.
        if (file.exists()) {
            String baseName = idx != -1 ? title.substring(0, idx) : title;
            String filename = baseName + "_" + System.currentTimeMillis() + "."
                    + (mimeTypeMatched ? fileNameExtension : actualExtension);
            filePath = "Downloads" + File.separator + filename;
        }
        request.setDestinationInExternalPublicDir(context.getString(R.string.app_name), filePath);

        // The id returned by enqueue is what the polling thread filters on.
        final long enqueue = downloadManager.enqueue(request);

        // Polls the download row in a loop until it reaches success or failure. Paused, pending,
        // and running rows just keep the loop going. Each cursor is closed before the next query.
        new Thread(new Runnable() {
            @Override
            public void run() {

                boolean downloading = true;
                int previousDownload = -1;

                while (downloading) {

                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(enqueue);

                    Cursor cursor = downloadManager.query(q);
                    // An empty result means the row for this id no longer exists; this is reported
                    // as a failed download and polling stops.
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        onError(attachmentBean.getAttachmentId(), DownloadManager.STATUS_FAILED,
                                describeDownloadStatus(DownloadManager.STATUS_FAILED));
                        break;
                    }
                    int bytes_downloaded = cursor.getInt(cursor
                            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = cursor.getInt(cursor
                            .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                        String downloadUri = cursor.getString(cursor
                                .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                        downloading = false;
                        onDownloadComplete(attachmentBean.getAttachmentId(), downloadUri);
                    } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                        onError(attachmentBean.getAttachmentId(), downloadStatus, describeDownloadStatus(downloadStatus));
                    }

                    if (downloading) {

                        // Progress is a truncated percentage: 250 of 1000 bytes gives 0.25, which
                        // becomes 25. It is reported only when the value differs from the last one
                        // sent, so repeated polls at the same percent broadcast nothing.
                        final float val = (float) bytes_downloaded / bytes_total;
                        int dl_progress = (int) ((val) * 100);
                        if (previousDownload != dl_progress) {
                            previousDownload = dl_progress;
                            AppLogger.logVerbose("AttachmentDownloadManager", "Download Progress attachmentId: "
                                    + dl_progress + "\t" + attachmentBean.getAttachmentId());
                            reportProgress(attachmentBean.getAttachmentId(), dl_progress);

                        }
                    }
                    cursor.close();
                }

            }
        }).start();

    }

    /**
     * Turns a DownloadManager status constant into a short message. In this class it is only
     * called with the failed status.
     */
    private String describeDownloadStatus(int downloadStatus) {
        String msg;
        switch (downloadStatus) {
            case DownloadManager.STATUS_FAILED:
                msg = "Download failed!";
                break;
            case DownloadManager.STATUS_PAUSED:
                msg = "Download paused!";
                break;
            case DownloadManager.STATUS_PENDING:
                msg = "Download pending!";
                break;
            case DownloadManager.STATUS_RUNNING:
                msg = "Download in progress!";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                msg = "Download complete!";
                break;
            default:
                msg = "Download is nowhere in sight";
                break;
        }
        return (msg);
    }

    /**
     * Stores the percentage on the download task, which also broadcasts the change.
     */
    public void reportProgress(String attachmentId, int percentage) {
        updateDownloadProgress(attachmentId, percentage);
    }

    public void onDownloadComplete(String attachmentId, String filePath) {
        updateDownloadProgress(attachmentId, -1);

        AttachmentBean attachmentBean = getAttachmentById(attachmentId);
        if (attachmentBean != null) {
            attachmentBean.setFileLocation(filePath != null && filePath.startsWith("file://") ?
                    filePath.substring("file://".length()) : filePath);

            attachmentBean.setState(AttachmentManager.TransferState.STATE_DOWNLOAD_COMPLETED.ordinal());

            // update DB
            DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
            if (databaseManager != null) {
                databaseManager.updateAttachment(attachmentBean);
            }

            // Broadcast to UI
            Intent intent = new Intent("download_upload_progress");
            intent.putExtra("attachmentId", attachmentId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }
    }

    @Override
    public void onError(String attachmentId, int errorCode, String description) {
        DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        if (databaseManager != null) {
            databaseManager.updateAttachmentState(attachmentId, AttachmentManager.TransferState.STATE_DOWNLOAD_ERROR);
            updateDownloadProgress(attachmentId, -1);
        }

    }

    /**
     * @param attachmentId
     *            attachmentId to identify the attachment being downloaded
     */
    public void markDownloadStarted(String attachmentId) {
        // Progress 0 creates the download task, so the UI sees the download as active before the
        // hub request starts.
        updateDownloadProgress(attachmentId, 0);
        AttachmentBean attachmentBean = getAttachmentById(attachmentId);
        if (attachmentBean != null) {
            attachmentBean.setState(AttachmentManager.TransferState.STATE_DOWNLOAD_INPROGRESS.ordinal());
            // update DB
            DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
            if (databaseManager != null) {
                databaseManager.updateAttachment(attachmentBean);
            }

            // Broadcast to UI
            Intent intent = new Intent("download_upload_progress");
            intent.putExtra("attachmentId", attachmentId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }
    }

    /**
     * Drops the singleton, the executor, and the service reference. The next getInstance builds a
     * new manager, and the next download rebuilds the service from its URL.
     */
    public void reset() {
        instance = null;
        executor = null;
        downloadService = null;
    }

}
