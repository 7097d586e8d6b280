/*
 * Binds a chat row that shows a file or image attachment, choosing between the full cached file, a
 * thumbnail or file tile, and progress or error overlays based on the attachment's stored transfer
 * state. The constructor finds the attachment views and creates two image loaders backed by the
 * download manager's attachment and thumbnail caches. bind then decides which loader to call and
 * which overlays to show. Every load passes size limits, a mask drawable id, an image ratio and a
 * background colour in a ContentValues bundle. The image's parent view is tagged with the
 * attachment id, and bind reads that tag later to avoid reloading a thumbnail in the middle of a
 * transfer.
 */
package org.belrito.iris.chat;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.attachments.AttachmentDownloadManager;
import org.belrito.iris.attachments.AttachmentManager;
import org.belrito.iris.attachments.AttachmentTask;
import org.belrito.iris.attachments.AttachmentUploadManager;
import org.belrito.iris.customviews.CircularProgressBar;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.image.MaskedImageWorker;
import org.belrito.iris.image.ThumbnailLoader;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

import com.belrito.android.log.AppLogger;

public class AttachmentChatHolder extends ChatItemHolder
{

    private static final String TAG = AttachmentChatHolder.class.getName();
    private View attachmentLayout;
    private CircularProgressBar progressBar;
    private ImageView attachmentImage;
    private ImageView downloadIcon;
    private View rootView;
    private ImageView rightAlert;
    private ImageView leftAlert;
    /**
     * Size limits handed to the image loaders. For attachments without a thumbnail, bind halves
     * both height limits.
     */
    private int maxWidth;
    private int maxHeight;
    private int minHeight;
    /**
     * Loads the full attachment file once it is available; the thumbnail loader handles every
     * other case.
     */
    private MaskedImageWorker imageLoader;
    private ThumbnailLoader thumbnailLoader;
    private ImageView clipIcon;
    private TextView attachmentTitle;

    /**
     * The child views are looked up only when the inflated row contains attachment_layout, and
     * that container is made visible.
     */
    public AttachmentChatHolder(View itemView, int chatType, int maxWidth, int maxHeight, int minHeight)
    {
        super(itemView, chatType);
        rootView = itemView;
        attachmentLayout = itemView.findViewById(R.id.attachment_layout);
        if (attachmentLayout != null)
        {
            attachmentLayout.setVisibility(View.VISIBLE);
            progressBar = (CircularProgressBar) attachmentLayout.findViewById(R.id.circle_progress);
            attachmentImage = (ImageView) attachmentLayout.findViewById(R.id.attachment_image);
            downloadIcon = (ImageView) attachmentLayout.findViewById(R.id.attachment_download_icon);
            rightAlert = (ImageView) attachmentLayout.findViewById(R.id.attachment_right_alert);
            leftAlert = (ImageView) attachmentLayout.findViewById(R.id.attachment_left_alert);
            clipIcon = (ImageView) attachmentLayout.findViewById(R.id.attachment_clip_icon);
            attachmentTitle = (TextView) attachmentLayout.findViewById(R.id.attachmentTitle);
        }
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.minHeight = minHeight;
        // Both loaders have fade-in turned off and read from the caches owned by
        // AttachmentDownloadManager.
        imageLoader = new MaskedImageWorker(rootView.getContext(), AttachmentDownloadManager.getInstance().getAttachmentCache());
        imageLoader.setFadeIn(false);
        thumbnailLoader = new ThumbnailLoader(rootView.getContext(), AttachmentDownloadManager.getInstance().getThumbnailCache());
        thumbnailLoader.setFadeIn(false);
        attachmentTitle.setMaxWidth(maxWidth);
    }

    public CircularProgressBar getProgressBar()
    {
        return progressBar;
    }

    /**
     * Builds the row in up to three passes: the first two are exclusive (cached file, or thumbnail
     * with transfer overlays), and then an expiry check runs last and can override the overlays
     * either of them set.
     */
    public void bind(AttachmentBean attachmentBean, View.OnClickListener onClickListener, boolean outboundMessage)
    {
        // The message root must already carry an Integer tag under balloon_background, because a
        // missing tag would fail the unboxing. That drawable id becomes the image mask, and the
        // root's own background is cleared afterwards.
        int drawableId = (Integer) getMessageRoot().getTag(R.id.balloon_background);
        // The stored state is used as an ordinal of TransferState, so it must lie between 0 and
        // values().length - 1.
        AttachmentManager.TransferState state = AttachmentManager.TransferState.values()[attachmentBean.getState()];
        getMessageRoot().setBackground(null);
        // Only the two completed states count as cached. Error and in-progress states all fall to
        // the thumbnail branch.
        boolean imageCached = false;
        if (state == AttachmentManager.TransferState.STATE_DOWNLOAD_COMPLETED
                || state == AttachmentManager.TransferState.STATE_UPLOAD_COMPLETED)
        {
            imageCached = true;
        }

        AppLogger.logDebug(TAG, "DB Status : " + state);
        // A completed state whose file is not available also goes to the else branch. There, the
        // imageCached block hides every overlay over the thumbnail.
        if (AttachmentDownloadManager.getInstance().isFileAvailable(attachmentBean) && imageCached)
        {
            getProgressBar().setVisibility(View.GONE);
            getDownloadIcon().setVisibility(View.GONE);
            getAttachmentImage().setVisibility(View.VISIBLE);
            rightAlert.setVisibility(View.GONE);
            leftAlert.setVisibility(View.GONE);

            String downloadFileURI = attachmentBean.getFileLocation();
            final ContentValues args = new ContentValues();
            String thumbnail = attachmentBean.getThumbnail();
            // With no thumbnail the attachment is drawn as a file tile: clip icon, title, halved
            // heights and the primary background colour. For example, maxHeight 400 and minHeight
            // 100 become 200 and 50.
            if (TextUtils.isEmpty(thumbnail))
            {
                clipIcon.setVisibility(View.VISIBLE);
                attachmentTitle.setText(attachmentBean.getTitle());
                attachmentTitle.setVisibility(View.VISIBLE);
                args.put("maxWidth", maxWidth);
                args.put("maxHeight", maxHeight / 2);
                args.put("minHeight", minHeight / 2);
                args.put("bgColor", Branding.resolveColor(rootView.getContext(), R.color.PrimaryBackground));
                ((RelativeLayout.LayoutParams) clipIcon.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.CENTER_IN_PARENT);
            }
            else
            {
                clipIcon.setVisibility(View.GONE);
                attachmentTitle.setVisibility(View.GONE);
                args.put("maxWidth", maxWidth);
                args.put("maxHeight", maxHeight);
                args.put("minHeight", minHeight);
                // The background colour matches the balloon side, outgoing or incoming, so the
                // mask edges blend with the balloon.
                if (outboundMessage)
                {
                    args.put("bgColor", Branding.resolveColor(rootView.getContext(), R.color.OutgoingChatBalloonBackground));
                }
                else
                {
                    args.put("bgColor", Branding.resolveColor(rootView.getContext(), R.color.IncomingChatBalloonBackground));
                }
            }

            args.put("maskId", drawableId);
            args.put("imageRatio", attachmentBean.getImageRatio());

            // Locations holding an encoded space are decoded before they are handed to the loader.
            if (downloadFileURI.contains("%20"))
            {
                downloadFileURI = IrisUtils.decodeFileLocation(downloadFileURI);
            }

            imageLoader.loadImage(downloadFileURI, attachmentBean.getAttachmentId(), getAttachmentImage(), args);
            // The click listener and the id tag are set only here, on the path where the full file
            // is shown.
            getAttachmentImage().setOnClickListener(onClickListener);
            ((View) getAttachmentImage().getParent()).setTag(attachmentBean.getAttachmentId());
        }
        else
        {
            String thumbnail = attachmentBean.getThumbnail();
            // The value is -1 when no download or upload task is registered for this id.
            int progress = getTaskProgress(attachmentBean.getAttachmentId());
            AppLogger.logDebug(TAG, "Progress : " + progress);
            // The file-tile case still goes through the thumbnail loader, using the empty
            // thumbnail string. Unlike the cached branch, it removes the clip icon's centring
            // rule.
            if (TextUtils.isEmpty(thumbnail))
            {
                ((View) getAttachmentImage().getParent()).setTag(attachmentBean.getAttachmentId());
                final ContentValues args = new ContentValues();
                args.put("maxWidth", maxWidth);
                args.put("maxHeight", maxHeight / 2);
                args.put("minHeight", minHeight / 2);
                args.put("maskId", drawableId);
                args.put("imageRatio", attachmentBean.getImageRatio());
                args.put("bgColor", Branding.resolveColor(rootView.getContext(), R.color.PrimaryBackground));
                thumbnailLoader.loadImage(thumbnail, attachmentBean.getAttachmentId(), getAttachmentImage(), args);
                clipIcon.setVisibility(View.VISIBLE);
                attachmentTitle.setText(attachmentBean.getTitle());
                attachmentTitle.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) clipIcon.getLayoutParams()).removeRule(RelativeLayout.CENTER_IN_PARENT);
            }
            else if (thumbnail != null)
            {
                clipIcon.setVisibility(View.GONE);
                attachmentTitle.setVisibility(View.GONE);
                // The thumbnail is reloaded unless progress is above zero and the parent tag
                // already holds this id. For example, progress 40 with a matching tag skips the
                // load, so only the progress bar changes. Progress 0 or -1, or a recycled row
                // tagged with another id, reloads it.
                if (!(progress > 0 && attachmentBean.getAttachmentId().equals(((View) getAttachmentImage().getParent()).getTag())))
                {
                    ((View) getAttachmentImage().getParent()).setTag(attachmentBean.getAttachmentId());
                    final ContentValues args = new ContentValues();
                    args.put("maxWidth", maxWidth);
                    args.put("maxHeight", maxHeight);
                    args.put("minHeight", minHeight);
                    args.put("maskId", drawableId);
                    if (outboundMessage)
                    {
                        args.put("bgColor", Branding.resolveColor(rootView.getContext(), R.color.OutgoingChatBalloonBackground));
                    }
                    else
                    {
                        args.put("bgColor", Branding.resolveColor(rootView.getContext(), R.color.IncomingChatBalloonBackground));
                    }

                    args.put("imageRatio", attachmentBean.getImageRatio());
                    thumbnailLoader.loadImage(thumbnail, attachmentBean.getAttachmentId(), getAttachmentImage(), args);
                }
            }

            // Progress and alert views are updated for every attachment, with or without a thumbnail.
            if (!imageCached)
            {
                // An error shows the retry icon and a red alert on the sender's side: right for
                // outbound messages, left for inbound ones. Any other non-completed state that is
                // not in progress leaves the overlays as the previous bind left them.
                if (state == AttachmentManager.TransferState.STATE_DOWNLOAD_ERROR
                        || state == AttachmentManager.TransferState.STATE_UPLOAD_ERROR)
                {
                    AppLogger.logDebug(TAG, "TRANSMISSION_STATE.STATE_ERROR");
                    getProgressBar().setVisibility(View.GONE);
                    getDownloadIcon().setVisibility(View.VISIBLE);

                    if (outboundMessage)
                    {
                        IrisUtils.tintImageView(rightAlert, R.color.SymbolicRed);
                        rightAlert.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        IrisUtils.tintImageView(leftAlert, R.color.SymbolicRed);
                        leftAlert.setVisibility(View.VISIBLE);
                    }

                    // A download error shows the download drawable; an upload error shows the
                    // upload drawable.
                    getDownloadIcon().setImageResource(state == AttachmentManager.TransferState.STATE_DOWNLOAD_ERROR ? R.drawable.attachment_download_icon : R.drawable.attachment_upload_icon);
                    getDownloadIcon().setVisibility(View.VISIBLE);
                    setEnabledWithAlpha(getDownloadIcon(), true);
                }
                // While a transfer is in progress, show the progress bar if a task is known, else the download icon
                else if (state == AttachmentManager.TransferState.STATE_UPLOAD_INPROGRESS
                        || state == AttachmentManager.TransferState.STATE_DOWNLOAD_INPROGRESS)
                {
                    // The alerts are hidden only when a task exists; the fallback path leaves them
                    // unchanged.
                    if (progress != -1)
                    {
                        rightAlert.setVisibility(View.GONE);
                        leftAlert.setVisibility(View.GONE);
                        getProgressBar().setVisibility(View.VISIBLE);
                        getDownloadIcon().setVisibility(View.GONE);
                        getProgressBar().setProgress(progress);
                    }
                    else
                    {
                        getProgressBar().setVisibility(View.GONE);
                        getDownloadIcon().setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                // The state is completed but the file is missing, so the thumbnail stays with
                // every overlay hidden.
                getAttachmentImage().setVisibility(View.VISIBLE);
                getDownloadIcon().setVisibility(View.GONE);
                getProgressBar().setVisibility(View.GONE);
                rightAlert.setVisibility(View.GONE);
                leftAlert.setVisibility(View.GONE);
            }
        }

        // An expired low-res copy overrides the earlier overlays with a disabled, half-transparent
        // download icon. Expiry is compared in whole seconds. For example, expiry 1000 against a
        // current time of 1001 counts as expired, while an unparsable expiry becomes -1 and is
        // ignored.
        if (attachmentBean.getLowRes() != null)
        {
            long currTimeStamp = System.currentTimeMillis() / 1000;
            long expireTimeStamp = IrisUtils.parseIntOrDefault(attachmentBean.getLowRes().getExpiry(), -1);
            if (expireTimeStamp != -1 && currTimeStamp > expireTimeStamp)
            {
                getProgressBar().setVisibility(View.GONE);
                rightAlert.setVisibility(View.GONE);
                leftAlert.setVisibility(View.GONE);
                getDownloadIcon().setVisibility(View.VISIBLE);
                setEnabledWithAlpha(getDownloadIcon(), false);
            }
        }
    }

    /**
     * Disabled views are dimmed to half opacity, and null views are skipped.
     */
    private void setEnabledWithAlpha(final View view, final boolean enabled)
    {

        if (view != null)
        {
            view.setAlpha(enabled ? 1.0f : 0.5f);
            view.setEnabled(enabled);
        }
    }

    /**
     * The download manager is checked first and the upload manager second. The result is the found
     * task's progress, or -1 when neither manager has one.
     */
    public int getTaskProgress(String attachmentId)
    {
        AttachmentTask task = AttachmentDownloadManager.getInstance().getDownloadTask(attachmentId);
        if (task == null)
        {
            task = AttachmentUploadManager.getInstance().getUploadTask(attachmentId);
        }

        return task != null ? task.getProgress() : -1;
    }

    public ImageView getAttachmentImage()
    {
        return attachmentImage;
    }

    public ImageView getDownloadIcon()
    {
        return downloadIcon;
    }
}
