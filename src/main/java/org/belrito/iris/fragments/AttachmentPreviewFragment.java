/*
 * Shows an image attachment in a dialog before sending, so the user can confirm with Send or back
 * out with Cancel. The image path comes from the attachment_image_path argument. The image is
 * decoded at a size matched to the preview view once that view is laid out. Callers set a dismiss
 * listener and call isCancelled when the dialog closes to learn the choice.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.attachments.AttachmentUtils;
import org.belrito.iris.http.ResultCallback2;

public class AttachmentPreviewFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener,
        View.OnClickListener, ResultCallback2 {

    public static final String TAG = AttachmentPreviewFragment.class.getSimpleName();

    private View rootView;
    private ImageView imageView;
    private TextView cancelButton;
    private TextView doneButton;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Starts true, so any dismissal that does not come through the done button reads as cancelled.
     */
    private boolean cancelled = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A listener set before the content view is created is attached to the dialog here.
        if (this.dismissListener != null) {
            getDialog().setOnDismissListener(this.dismissListener);
        }
        rootView = inflater.inflate(R.layout.attachment_preview_layout, null, false);
        Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.content_tool_bar);
        setToolbar(toolbar);
        return rootView;
    }

    @Override
    public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    public void setupViews(@Nullable View view) {
        cancelButton = (TextView)view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        doneButton = (TextView)view.findViewById(R.id.done);
        doneButton.setText(R.string.send);
        doneButton.setOnClickListener(this);
        imageView = (ImageView) view.findViewById(R.id.attachment_preview);
        imageView.post(new Runnable() {
            @Override
            public void run() {
                // the view is measured by now, so the preview can be scaled to its size
                AppLogger.logDebug(TAG,"PreviewImage :: "+imageView.getHeight()+" :: "+imageView.getWidth());
                loadPreviewImage(imageView.getWidth(),imageView.getHeight());
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The flag is set before dismiss so a listener reading isCancelled during dismissal sees
        // the user's choice.
        switch (v.getId()) {
            case R.id.cancel:
                cancelled = true;
                break;
            case R.id.done:
                cancelled = false;
                break;
            default:
                break;
        }
        dismiss();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The caller's listener runs before the base class's dismissal handling.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResult(int resultCode) {

    }

    /**
     * Decodes a reduced-size bitmap for the given view dimensions. If decoding throws, the error
     * is logged; if it throws or yields null, the view is left without an image.
     */
    public void loadPreviewImage(int viewWidth, int viewHeight) {
        String imgPath = getArguments().getString("attachment_image_path");
        Bitmap bitmap = null;
        try {
            bitmap = AttachmentUtils.decodeSampledBitmap(getContext(), Uri.parse(imgPath), viewWidth, viewHeight);
        } catch (Exception e) {
            AppLogger.logException(TAG, "Error in to get bitmap ", e);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
