/*
 * Builds an alert dialog whose layout is put together in code. Callers set a title, a message, an
 * optional custom view, up to three button labels with listeners, the theme and the cancel
 * behaviour on a Builder, then call create. create makes the dialog, builds a vertical content
 * column and passes the stored listeners to it. Each button gets a DialogInterface button constant
 * as its id and the dialog as its click listener, so a click reaches onClick, which routes it by
 * id to the matching listener or, when none was set, dismisses the dialog.
 */
package com.belrito.android.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.helper.AppUtils;
import com.ikusicloud.SmartParrot.R;

public class CustomAlertDialog extends Dialog implements android.view.View.OnClickListener {
	
	/**
	 * Listeners for the three buttons; any may be null, and then a click on that button just
	 * dismisses the dialog.
	 */
	private android.content.DialogInterface.OnClickListener positiveListener;
	private android.content.DialogInterface.OnClickListener negativeListener;
	private android.content.DialogInterface.OnClickListener neutralListener;
	
	protected CustomAlertDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public void setNegativeButtonListener(android.content.DialogInterface.OnClickListener listener) {
		this.negativeListener = listener;
	}
	
	public void setNeutralButtonListener(android.content.DialogInterface.OnClickListener listener) {
		this.neutralListener = listener;
	}
	
	public void setPositiveButtonListener(android.content.DialogInterface.OnClickListener listener) {
		this.positiveListener = listener;
	}

	@Override
	public void onClick(View v) {
		// This is not the layout id: buildFooter replaces each button's id with BUTTON_POSITIVE,
		// BUTTON_NEGATIVE or BUTTON_NEUTRAL, so only those values match a case here and clicks on
		// other views do nothing.
		int vId = v.getId();
		switch(vId){
			case DialogInterface.BUTTON_POSITIVE:
				if (this.positiveListener != null) {
					// With a listener set, the dialog is not dismissed here; the listener gets the
					// dialog and the button constant, and it must dismiss the dialog itself if it
					// should close.
					this.positiveListener.onClick(this, vId);
				} else {
					this.dismiss();
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				if (this.negativeListener != null) {
					this.negativeListener.onClick(this, vId);
				} else {
					this.dismiss();
				}
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				if (this.neutralListener != null) {
					this.neutralListener.onClick(this, vId);
				} else {
					this.dismiss();
				}
				break;
		}
	}
	
	public static class Builder {
		
		private CharSequence title;

		private String message;
		
		/**
		 * Both false by default, so back presses and touches outside the dialog do not close it
		 * unless the caller turns them on.
		 */
		private boolean cancelable = false;
		private boolean canceledOnTouchOutside = false;
		
		private OnCancelListener cancelListener;
		private android.content.DialogInterface.OnClickListener positiveListener2;
		private android.content.DialogInterface.OnClickListener neutralListener2;
		private android.content.DialogInterface.OnClickListener negativeListener2;

		private LinearLayout contentLayout;
		private LinearLayout titleLayout;
		private RelativeLayout footerLayout;
		private TextView messageView;
		private View customView;
		/**
		 * Default light theme; isInverseStyle is false for it while the inverse flag is clear, so
		 * the non-inverse text appearances are used.
		 */
		private int theme = R.style.Dialog_Alert_Light;
		private boolean inverseStyle = false;
		
		private Context context;

		/**
		 * -1 means not set; buildFooter configures a button only when its label id is above -1.
		 */
		private int positiveButtonResId = -1;
		private int positiveButtonColorResId = -1;
		private int neutralButtonResId = -1;
		private int negativeButtonResId = -1;

		/**
		 * Assigned in create before the layout is built, because buildFooter registers it as the
		 * click listener of each button; building the content first would give the buttons a null
		 * listener.
		 */
		CustomAlertDialog dialog = null;
		private boolean twoLineButtons;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Each call makes a new dialog and new title, message and footer views from the builder's
		 * current state; settings changed afterwards do not reach a dialog already returned.
		 */
		public CustomAlertDialog create() {
			this.dialog = new CustomAlertDialog(context, theme);
			this.contentLayout = buildContent();
			this.dialog.setContentView(contentLayout);
			this.dialog.setPositiveButtonListener(positiveListener2);
			this.dialog.setNeutralButtonListener(neutralListener2);
			this.dialog.setNegativeButtonListener(negativeListener2);
			this.dialog.setOnCancelListener(cancelListener);
			this.dialog.setCancelable(cancelable);
			this.dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
			return this.dialog;
		}

		public Builder setCustomView(View layout) {
			this.customView = layout;
			return this;
		}

		/**
		 * Switches to the incoming-call theme and clears the inverse flag, so the title and
		 * message use the normal text appearances.
		 */
		public Builder useIncomingCallTheme() {
			this.theme = R.style.Dialog_Alert_IncomingCall;
			this.inverseStyle = false;
			return this;
		}
		
		/**
		 * True when the inverse flag is set or the theme is plain Dialog_Alert; for the default
		 * light theme or the incoming-call theme with the flag clear, it is false.
		 */
		public boolean isInverseStyle() {
			return this.inverseStyle || this.theme == R.style.Dialog_Alert;
		}
		
		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}
		
		public Builder setTitle(int resId) {
			this.title = context.getString(resId);
			return this;
		}
		
		public Builder setCancelable(boolean cancelable) {
			this.cancelable  = cancelable;
			return this;
		}
		
		public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
			this.canceledOnTouchOutside = canceledOnTouchOutside;
			return this;
		}
		
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}
		
		/**
		 * A negative id such as -1 leaves any message set earlier unchanged instead of resolving a
		 * resource.
		 */
		public Builder setMessage(int resId) {
			if (resId > -1) {
				this.message = context.getString(resId);
			}
			return this;
		}

		/**
		 * resid is the string resource for the label; the listener is kept here and handed to the
		 * dialog in create.
		 */
		public Builder setPositiveButton(int resid, android.content.DialogInterface.OnClickListener listener) {
			this.positiveButtonResId = resid;
			this.positiveListener2 = listener;
			return this;
		}

		public Builder setNeutralButton(int resid, android.content.DialogInterface.OnClickListener listener) {
			this.neutralButtonResId = resid;
			this.neutralListener2 = listener;
			return this;
		}

		public Builder setNegativeButton(int resid, android.content.DialogInterface.OnClickListener listener) {
			this.negativeButtonResId = resid;
			this.negativeListener2 = listener;
			return this;
		}

		public Builder setOnCancelListener(OnCancelListener cancelListener) {
			this.cancelListener = cancelListener;
			return this;
		}
		
		private LinearLayout buildContent() {
			LinearLayout content = new LinearLayout(this.context);
			content.setOrientation(LinearLayout.VERTICAL);

			// A null or empty title adds no title block, so the message or custom view starts at
			// the top.
			if (!TextUtils.isEmpty(this.title)) {
				titleLayout = new LinearLayout(this.context);
				titleLayout.setOrientation(LinearLayout.VERTICAL);

				TextView titleTextView = new TextView(this.context);
				titleTextView.setText(title);
				if (isInverseStyle()) {
					titleTextView.setTextAppearance(this.context, R.style.TextAppearance_Inverse_DialogTitle);
				} else {
					titleTextView.setTextAppearance(this.context, R.style.TextAppearance_DialogTitle);
				}
				// The title gets the extra-extra-large offset as padding on the left and right,
				// and the large offset above and below.
				int hOffset = AppUtils.getDimensionOffset(this.context, R.dimen.viewOffsetXXLarge);
				int vOffset = AppUtils.getDimensionOffset(this.context, R.dimen.viewOffsetLarge);
				titleTextView.setPadding(hOffset, vOffset, hOffset, vOffset);
				titleTextView.setTypeface(null, Typeface.BOLD);
				titleLayout.addView(titleTextView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				content.addView(titleLayout, layoutParams);
			}

			if (!TextUtils.isEmpty(this.message)) {
				messageView = new TextView(this.context);
				messageView.setText(message);
				if (isInverseStyle()) {
					messageView.setTextAppearance(this.context, R.style.TextAppearance_Inverse_DialogMessage);
				} else {
					messageView.setTextAppearance(this.context, R.style.TextAppearance_DialogMessage);
				}

				LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// The message gets the extra-large offset as its top margin, and the
				// extra-extra-large offset below it and at both sides.
				int margin = AppUtils.getDimensionOffset(this.context, R.dimen.viewOffsetXLarge);
				int horizontalMargin = AppUtils.getDimensionOffset(this.context, R.dimen.viewOffsetXXLarge);
				layoutParams.topMargin = margin;
				layoutParams.bottomMargin = horizontalMargin;
				layoutParams.leftMargin = horizontalMargin;
				layoutParams.rightMargin = horizontalMargin;
				layoutParams.gravity = Gravity.TOP;
				content.addView(messageView, layoutParams);
			}
			if (this.customView != null) {
				// The custom view fills the width and, with weight 1, takes the height left over
				// between the message and the footer in the vertical column.
				LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				
				layoutParams.leftMargin = AppUtils.getDimensionOffset(this.context, R.dimen.viewOffsetSmall);
				layoutParams.rightMargin = AppUtils.getDimensionOffset(this.context, R.dimen.viewOffsetSmall);
				layoutParams.weight = 1.0f;
				content.addView(this.customView, layoutParams);
			}
			// buildFooter returns null when no label or listener was given, and then no footer is
			// added.
			footerLayout = buildFooter();
			if (footerLayout != null) {
				LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.BOTTOM;
				content.addView(footerLayout, layoutParams);
			}
			int width = AppUtils.getDimensionOffset(context, R.dimen.minDialogWidth);
			content.setMinimumWidth(width);
			return content;
		}
		
		private RelativeLayout buildFooter() {
			RelativeLayout buttonBar = null;
			// The bar is inflated when any label id is set or any listener is non-null. Each
			// button below is set up only when its label id is above -1, so a listener without a
			// label inflates the bar but leaves that button unconfigured.
			if (positiveButtonResId != -1 || (positiveListener2 != null)
					|| neutralButtonResId != -1 || (neutralListener2 != null)
					|| negativeButtonResId != -1 || (negativeListener2 != null)) {
				LayoutInflater li = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				buttonBar = (RelativeLayout) li.inflate(R.layout.dialog_button_bar, null);
				if (this.positiveButtonResId > -1) {
					Button positive = (Button) buttonBar.findViewById(R.id.button_positive);
					// The colour provider's primary button colour is applied first, then replaced
					// by the explicit colour resource when one is set.
					positive.setTextColor(CallController.getInstance().getColorProvider().getPrimaryButtonColor(context));
					// After this id swap, the layout id button_positive no longer finds this
					// button, and the dialog's onClick can tell the buttons apart.
					positive.setId(DialogInterface.BUTTON_POSITIVE);
					positive.setText(this.context.getString(this.positiveButtonResId));
					if (positiveButtonColorResId > -1) {
						positive.setTextColor(ContextCompat.getColor(this.context, positiveButtonColorResId));
					}
					positive.setVisibility(View.VISIBLE);
					positive.setOnClickListener(this.dialog);
					// Takes effect only if setTwoLineButtons(true) was called before create,
					// because the flag is read while the footer is built.
					if (twoLineButtons) setTwoLineText(positive);
				}
			
				if (this.neutralButtonResId > -1) {
					Button nutral = (Button) buttonBar.findViewById(R.id.button_neutral);
					nutral.setTextColor(CallController.getInstance().getColorProvider().getPrimaryButtonColor(context));
					nutral.setId(DialogInterface.BUTTON_NEUTRAL);
					nutral.setText(this.context.getString(this.neutralButtonResId));
					nutral.setVisibility(View.VISIBLE);
					nutral.setOnClickListener(this.dialog);
					if (twoLineButtons) setTwoLineText(nutral);
				}

				if (this.negativeButtonResId > -1) {
					Button negative = (Button) buttonBar.findViewById(R.id.button_negative);
					negative.setTextColor(CallController.getInstance().getColorProvider().getPrimaryButtonColor(context));
					negative.setId(DialogInterface.BUTTON_NEGATIVE);
					negative.setText(this.context.getString(this.negativeButtonResId));
					negative.setVisibility(View.VISIBLE);
					negative.setOnClickListener(this.dialog);
					if (twoLineButtons) setTwoLineText(negative);
				}
			}
			return buttonBar;
		}

		/**
		 * Setting flag to true will convert button text to a two-line format.
		 */
		public void setTwoLineButtons(boolean twoLines) {
			this.twoLineButtons = twoLines;
		}
		
		/**
		 * Fixes the button at exactly two lines and turns off single-line mode so the label can
		 * wrap onto the second line.
		 */
		private void setTwoLineText(Button button) {
			button.setLines(2);
			button.setMaxLines(2);
			button.setSingleLine(false);
		}
	}
}
