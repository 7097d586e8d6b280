/*
 * Mutable display and behaviour data for one list item: a type code, label and sub-label, status
 * text, icon, group id, selection and enabled flags, plus Android listeners for an editable text
 * field. setType can clear enabled, so the order of setType and setEnabled calls decides the final
 * enabled state.
 */
package com.belrito.android.umslibrary.model;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

public class PreferenceItem {

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Starts false; kept independently of enabled, so a disabled item can still report itself
     * selected.
     */
    private boolean selected;

    private int type;

    private String label;

    private String subLabel;

    private Drawable icon;

    private String status;

    private int groupId;

    /**
     * Starts true and is changed only by setEnabled or by setType for the two disabling type
     * codes.
     */
    private boolean enabled = true;

    private int inputType;

    private TextView.OnEditorActionListener editorActionListener;

	private View.OnFocusChangeListener focusChangeListener;

    private int extraValue;

    private int tagValue;

    public int getType() {
		return type;
	}

	/**
	 * setType only ever clears enabled and never restores it, so moving an item from type 1 to
	 * another type leaves it disabled unless setEnabled(true) is called afterwards.
	 */
	public void setType(int type) {
		this.type = type;
		// items of these types are never enabled
		if (this.type == 1 || this.type == 128) {
			enabled = false;
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getSubLabel() {
		return subLabel;
	}

	public void setSubLabel(String subLabel) {
		this.subLabel = subLabel;
	}

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public int getInputType() {
        return inputType;
    }

    /**
     * Stored as given for a text field to use; this class never invokes it.
     */
    public void setEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        this.editorActionListener = onEditorActionListener;
    }

    public TextView.OnEditorActionListener getEditorActionListener() {
        return editorActionListener;
    }

    public int getExtraValue() {
        return extraValue;
    }

	public View.OnFocusChangeListener getFocusChangeListener() {
		return focusChangeListener;
	}

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
    
    public int getTagValue() {
        return tagValue;
    }

    public void setTagValue(int tagValue) {
        this.tagValue = tagValue;
    }
}
