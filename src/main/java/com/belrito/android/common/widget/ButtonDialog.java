/*
 * A dialog with up to three buttons, assembled by the nested builder. The builder stores the
 * title, message, button labels, listeners and cancel flags; create() constructs the dialog first,
 * then builds a vertical layout of title, message, optional custom view and button footer, and
 * copies the listeners and flags onto the dialog. Each footer button has its id replaced by a
 * DialogInterface BUTTON_* constant and uses the dialog as its click listener. onClick then routes
 * by that id to the stored listener, or dismisses when none is set.
 */
package com.belrito.android.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.common.util.LoginUtils;

import com.ikusicloud.SmartParrot.R;

/**
 * Dialog has 1-3 buttons.
 */
public class ButtonDialog extends Dialog implements View.OnClickListener {

    private OnClickListener positiveListener;
    private OnClickListener neutralListener;
    private OnClickListener negativeListener;

    protected ButtonDialog(Context context, int theme) {
	super(context, theme);
    }

    public void setNegativeListener(OnClickListener negativeListener) {
	this.negativeListener = negativeListener;
    }

    public void setNeutralListener(OnClickListener neutralListener) {
	this.neutralListener = neutralListener;
    }

    public void setPositiveListener(OnClickListener positiveListener) {
	this.positiveListener = positiveListener;
    }

    /**
     * Routing depends on buildFooter having replaced the button ids with BUTTON_* constants. A
     * view with any other id falls through the switch and nothing happens. Without a listener, the
     * press just closes the dialog.
     */
    @Override
    public void onClick(View v) {
	int id = v.getId();
	switch (id) {
	case DialogInterface.BUTTON_NEGATIVE:
	    if (negativeListener != null) {
		negativeListener.onClick(this, id);
	    } else {
		dismiss();
	    }
	    break;
	case DialogInterface.BUTTON_NEUTRAL:
	    if (neutralListener != null) {
		neutralListener.onClick(this, id);
	    } else {
		dismiss();
	    }
	    break;
	case DialogInterface.BUTTON_POSITIVE:
	    if (positiveListener != null) {
		positiveListener.onClick(this, id);
	    } else {
		dismiss();
	    }
	    break;
	}
    }

    public static class ButtonDialogBuilder {
	private Context context;
	private CharSequence title;
	private String message;

	private TextView messageView;
	private LinearLayout titleLayout;
	private RelativeLayout footerLayout;
	private LinearLayout contentLayout;

	private OnCancelListener cancelListener;
	private OnClickListener positiveListener;
	private OnClickListener negativeListener;
	private OnClickListener neutralListener;

	private View customView;

	/**
	 * Both flags default to false, so back-press and outside taps leave the dialog open unless the
	 * builder is told otherwise.
	 */
	private boolean cancelable = false;
	private boolean canceledOnTouchOutside = false;

	private int theme = R.style.Dialog_Alert;

	/**
	 * A value of -1 means "no button". buildFooter shows a button only when its label id is above
	 * -1, and skips the footer entirely when all ids are -1 and no listener is set.
	 */
	private int positiveButtonResId = -1;
	private int positiveTextColorResId = -1;
	private int neutralButtonResId = -1;
	private int negativeButtonResId = -1;

	private boolean multiLineButtons;

	/**
	 * Holds the dialog being built so buildFooter can register it as the buttons' click listener.
	 */
	ButtonDialog dialog = null;

	public ButtonDialogBuilder(Context ctx) {
	    context = ctx;
	}

	public ButtonDialog create() {
	    // The dialog must exist before buildContentLayout runs. buildFooter passes this instance
	    // to setOnClickListener, and building the layout first would attach null listeners.
	    dialog = new ButtonDialog(context, theme);
	    contentLayout = buildContentLayout();
	    dialog.setContentView(contentLayout);
	    dialog.setPositiveListener(positiveListener);
	    dialog.setNeutralListener(neutralListener);
	    dialog.setNegativeListener(negativeListener);
	    dialog.setOnCancelListener(cancelListener);
	    dialog.setCancelable(cancelable);
	    dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
	    return dialog;
	}

	public ButtonDialogBuilder setTitle(CharSequence title) {
	    this.title = title;
	    return this;
	}

	public ButtonDialogBuilder setTitle(int titleId) {
	    // The string is resolved now, so a context is needed when the title is set, not later in
	    // create().
	    this.title = context.getString(titleId);
	    return this;
	}

	public ButtonDialogBuilder setCancelable(boolean isCancelable) {
	    cancelable = isCancelable;
	    return this;
	}

	public ButtonDialogBuilder setMessage(String message) {
	    this.message = message;
	    return this;
	}

	public ButtonDialogBuilder setMessage(int resId) {
	    // Passing -1 leaves any earlier message in place instead of failing on resource lookup.
	    if (resId > -1) {
		this.message = context.getString(resId);
	    }
	    return this;
	}

	public ButtonDialogBuilder setPositiveButton(int resid, final DialogInterface.OnClickListener listener) {
	    this.positiveButtonResId = resid;
	    this.positiveListener = listener;
	    return this;
	}

	private LinearLayout buildContentLayout() {

	    LinearLayout content = new LinearLayout(context);
	    content.setOrientation(LinearLayout.VERTICAL);

	    // A title row is added only for non-empty text. A dialog with no title starts directly
	    // with the message or the footer.
	    if (!TextUtils.isEmpty(title)) {
		titleLayout = new LinearLayout(context);
		titleLayout.setOrientation(LinearLayout.VERTICAL);

		TextView titleTextView = new TextView(context);
		titleTextView.setText(title);
		titleTextView.setTextAppearance(context, R.style.TextAppearance_DialogTitle);

		// The title gets XXLarge horizontal and Large vertical padding. The message below uses
		// XLarge on top and XXLarge on the other sides, which keeps both texts aligned at the same
		// inset.
		int titleOffsetHorizontal = LoginUtils.getPixelOffset(context, R.dimen.viewOffsetXXLarge);
		int titleOffsetVertical = LoginUtils.getPixelOffset(context, R.dimen.viewOffsetLarge);
		titleTextView.setPadding(titleOffsetHorizontal,titleOffsetVertical,titleOffsetHorizontal,titleOffsetVertical);
		
		titleTextView.setTypeface(null, Typeface.BOLD);

		titleLayout.addView(titleTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		content.addView(titleLayout, params);
	    }

	    if (!TextUtils.isEmpty(message)) {
		messageView = new TextView(context);
		messageView.setText(message);
		messageView.setTextAppearance(context, R.style.TextAppearance_DialogMessage);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		int offsetTop = LoginUtils.getPixelOffset(context, R.dimen.viewOffsetXLarge);
		int offsetRest = LoginUtils.getPixelOffset(context, R.dimen.viewOffsetXXLarge);

		params.topMargin = offsetTop;
		params.bottomMargin = offsetRest;
		params.leftMargin = offsetRest;
		params.rightMargin = offsetRest;
		params.gravity = Gravity.TOP;
		content.addView(messageView, params);
	    }

	    if (customView != null) {
		LinearLayout.LayoutParams viewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		viewParams.leftMargin = LoginUtils.getPixelOffset(context, R.dimen.viewOffsetSmall);
		viewParams.rightMargin = LoginUtils.getPixelOffset(context, R.dimen.viewOffsetSmall);
		// A weight of 1 makes the custom view take the vertical space left between the message and
		// the footer.
		viewParams.weight = 1.0f;
		content.addView(customView, viewParams);
	    }

	    footerLayout = buildFooter();
	    if (footerLayout != null) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		content.addView(footerLayout, params);
	    }
	    
	    int width = LoginUtils.getPixelOffset(context, R.dimen.minDialogWidth);
	    content.setMinimumWidth(width);

	    return content;
	}

	private RelativeLayout buildFooter() {
	    RelativeLayout footer = null;

	    // A listener set without a label id still inflates the footer here. However, that button
	    // is neither made visible nor wired by this method.
	    if (positiveButtonResId == -1 && positiveListener == null 
		    && neutralButtonResId == -1 && neutralListener == null 
		    && negativeButtonResId == -1 && negativeListener == null) {
		return footer;
	    }

	    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    footer = (RelativeLayout) li.inflate(R.layout.dialog_button_bar, null);

	    if (positiveButtonResId > -1) {
		Button positive = (Button) footer.findViewById(R.id.button_positive);
		// The text colour comes from the session's colour provider. It is replaced below when
		// positiveTextColorResId holds a colour resource above -1.
		positive.setTextColor(SessionManager.getInstance().getColorProvider().getSecondaryContentTextColor(context));
		// After this, the button can no longer be found by its layout id. The same applies to the
		// neutral and negative buttons.
		positive.setId(DialogInterface.BUTTON_POSITIVE);
		positive.setText(context.getString(positiveButtonResId));
		if(positiveTextColorResId>-1){
		    positive.setTextColor(ContextCompat.getColor(context, positiveTextColorResId));
		}
		positive.setVisibility(View.VISIBLE);
		positive.setOnClickListener(dialog);
		// Multi-line mode fixes each button at exactly two lines, so long labels wrap instead of
		// being cut to one line.
		if (multiLineButtons) {
		    setMultiLineButton(positive);
		}
	    }

	    if (neutralButtonResId > -1) {
		Button neutral = (Button) footer.findViewById(R.id.button_neutral);
		neutral.setTextColor(SessionManager.getInstance().getColorProvider().getSecondaryContentTextColor(context));
		neutral.setId(DialogInterface.BUTTON_NEUTRAL);
		neutral.setText(context.getString(neutralButtonResId));
		neutral.setVisibility(View.VISIBLE);
		neutral.setOnClickListener(dialog);
		if (multiLineButtons) {
		    setMultiLineButton(neutral);
		}
	    }

	    if (negativeButtonResId > -1) {
		Button negative = (Button) footer.findViewById(R.id.button_negative);
		negative.setTextColor(SessionManager.getInstance().getColorProvider().getSecondaryContentTextColor(context));
		negative.setId(DialogInterface.BUTTON_NEGATIVE);
		negative.setText(context.getString(negativeButtonResId));
		negative.setVisibility(View.VISIBLE);
		negative.setOnClickListener(dialog);
		if (multiLineButtons) {
		    setMultiLineButton(negative);
		}
	    }
	    return footer;
	}

	private void setMultiLineButton(Button button) {
	    button.setLines(2);
	    button.setMaxLines(2);
	    button.setSingleLine(false);
	}
    }

}
