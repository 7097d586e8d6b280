package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.helper.CallDrawables;
import com.ikusicloud.SmartParrot.R;

/**
 * One grid cell: an icon, an unread badge and a toggle underbar. The spoken text is made from the
 * title and, when present, the description.
 */
public class CallControlGridButton extends RelativeLayout {

	private Context context;
	private ImageView icon;
	private StateListDrawable iconDrawable;

	private TextView badge;
	private View toggleIndicator;
	
	private boolean isToggle;
	private int badgeCount = 0;
	private int function = -1;
	private String description = "";
	private String title = "";
	
	public CallControlGridButton(Context context, int imageId, int button, boolean isToggle, int titleId, int descriptionId) {
		super(context);
		this.context = context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
	    inflater.inflate(R.layout.call_control_grid_button, this, true);
	    
		bindViews();
		
		setIcon(imageId);
		setFunction(button);
		setToggle(isToggle);
		setTitle(titleId);
		setDescription(descriptionId);
	}
	
	public CallControlGridButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
	    inflater.inflate(R.layout.call_control_grid_button, this, true);
	    
	    readAttributes(attrs);
	    bindViews();
	    // Refreshing through an Activity means the context must be an Activity; otherwise the cast
	    // in refreshOnUiThread throws.
	    refreshOnUiThread();
	}
	
	private void readAttributes(AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CallControlGridButton, 0, 0);
		iconDrawable = (StateListDrawable) typedArray.getDrawable(R.styleable.CallControlGridButton_buttonIcon);
		isToggle = typedArray.getBoolean(R.styleable.CallControlGridButton_buttonIsToggle, false);
		typedArray.recycle();
	}
	
	private void bindViews() {
		icon = (ImageView) findViewById(R.id.icon);
	    badge = (TextView) findViewById(R.id.badge);
	    toggleIndicator = findViewById(R.id.toggle);
	    
	    toggleIndicator.setBackground(CallDrawables.getSelectableCellDrawable(context));
	    
	    this.setBackground(CallDrawables.getTransparentButtonDrawable(context));
	}
	
	@Override
	public void setContentDescription(CharSequence contentDescription) {
		// Stores only the plain title and appends the description to what is spoken. updateViews
		// passes title back in, so repeated refreshes do not stack descriptions.
		this.title = contentDescription.toString();
		super.setContentDescription(contentDescription + (TextUtils.isEmpty(getDescription()) ? "" : ("\n" + getDescription())) );
	}
	
	public void updateDisplay(int imageId, boolean isToggle, int button, int titleId,
			int descriptionId, int viewId) {
		setIcon(imageId);
		setToggle(isToggle);
		setFunction(button);
		setTag(button);
		
		// -1 leaves the existing title, description and view id as they are.
		if (titleId != -1) {
			setTitle(titleId);
		}
		
		if (descriptionId != -1) {
			setDescription(descriptionId);
		}
		
		if (viewId != -1) {
			setId(viewId);
		}
		
		refreshOnUiThread();
	}
	
	public void applyConfig(int imageId, boolean isToggle, int titleId, int descriptionId) {
		
		setIcon(imageId);
		setToggle(isToggle);
		
		if (titleId != -1) {
			setTitle(titleId);
		}
		
		if (descriptionId != -1) {
			setDescription(descriptionId);
		}
		
		refreshOnUiThread();
	}
	
	/**
	 * All view changes are posted to the UI thread, so setters may be called from any thread.
	 * Several calls in a row each queue their own refresh.
	 */
	private void refreshOnUiThread() {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateViews();
			}
		});	
	}
	
	private void updateViews() {
		// A null drawable hides the icon. Nothing here shows it again once a drawable is set.
		if (iconDrawable == null) icon.setVisibility(View.INVISIBLE);
		
		icon.setImageDrawable(iconDrawable);
		
		String contentDescription = "";
		
		badge.setText(String.valueOf(badgeCount));
		if (badgeCount != 0) {
			badge.setVisibility(View.VISIBLE);
			// Negative counts still show the badge but leave its spoken text empty. A count of 1
			// uses the singular word, e.g. "1" with accessibility_chat.
			if (badgeCount >= 1) {
				contentDescription += "\n";
				contentDescription += context.getString(R.string.accessibility_count_unread_items,
					"" + badgeCount,
					badgeCount == 1 ? context.getString(R.string.accessibility_chat) :
						context.getString(R.string.accessibility_chats));
			}
			badge.setContentDescription(contentDescription);
		} else {
			badge.setVisibility(View.INVISIBLE);
			badge.setContentDescription("");
		}
		
		if (isToggle) {
			toggleIndicator.setVisibility(View.VISIBLE);
		} else {
			toggleIndicator.setVisibility(View.INVISIBLE);
		}

		setContentDescription(title);
	}
	
	public StateListDrawable getIcon() {
		return iconDrawable;
	}

	/**
	 * -1 keeps the current drawable. The resource must be a selector, or the cast throws.
	 */
	private void setIcon(int iconId) {
		if (iconId != -1) {
			iconDrawable = (StateListDrawable) ContextCompat.getDrawable(context, iconId);
		} 
	}

	public void setBadgeCount(int badgeCount) {
		this.badgeCount = badgeCount;
		refreshOnUiThread();
	}

	private void setToggle(boolean isToggle) {
		this.isToggle = isToggle;
	}

	public int getFunction() {
		return function;
	}

	private void setFunction(int function) {
		this.function = function;
	}
	
	public String getTitle() {
		return title;
	}
	
	private void setTitle(int title) {
		// Expects a valid string id; -1 would make getString throw, which is why callers check for
		// it first.
		this.title = context.getString(title);
	}

	public String getDescription() {
		return description;
	}

	private void setDescription(int description) {
		if (description == -1) {
			this.description = "";
		} else {
			this.description = context.getString(description);
		}
	}
	
}
