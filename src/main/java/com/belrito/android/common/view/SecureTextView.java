/*
 * An edit text field that, if the session manager reports the session as not visible when the view
 * is built, turns off long-press and the text selection action mode and drops focus on each touch.
 * Each constructor calls configureSecureInput once, after the superclass has set up the view, so
 * that check happens only at construction. onTouchEvent checks visibility again on every event
 * and, on a press while not visible, uses reflection on the framework's Editor to disable the
 * insertion handle before normal touch handling runs. Suggestions are always reported as disabled.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.callfunctions.SessionManager;

import java.lang.reflect.Field;

public class SecureTextView extends TextInputEditText {

	public SecureTextView(Context context) {
        super(context);

        configureSecureInput();
    }

    public SecureTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        configureSecureInput();
    }

    public SecureTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        configureSecureInput();
    }

    // Blocks long-press, the copy/paste action mode and keeps focus off the field while the session is not visible
    private void configureSecureInput() {
        if (!SessionManager.getInstance().isVisible()) {
            setLongClickable(false);

            // Every callback method returns false, so the selection action mode is refused when it
            // is created and no cut, copy or paste menu appears.
            ActionMode.Callback actionModeEmptyCallback = new ActionMode.Callback() {
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }
                public void onDestroyActionMode(ActionMode mode) {
                }
            };

            setCustomSelectionActionModeCallback(actionModeEmptyCallback);
            
            // Clears focus on every touch but returns false, so the event still reaches
            // onTouchEvent and the normal handling.
            setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					clearFocus();
					return false;
				}
			});

        }

    }


    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean isSuggestionsEnabled() {
        // Always false, whatever the session state, so the input method is told not to offer
        // suggestions.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean handledByAndroid = false;

        if(!SessionManager.getInstance().isVisible()) {
            // The flag is switched off on ACTION_DOWN, before super.onTouchEvent runs, so it is
            // already off while the framework handles the rest of that gesture.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                //Disable the insertion controller
                disableInsertionController();
            }
            handledByAndroid = super.onTouchEvent(event);
        } else {
            handledByAndroid = super.onTouchEvent(event);
        }

        return handledByAndroid;
    }

    // Turns off the text insertion handle through the hidden Editor field
    private void disableInsertionController() {
        final String cls = "android.widget.Editor";
        // Both fields are hidden framework members looked up by name; if either is missing or
        // access is refused, the exception is swallowed and the insertion handle keeps its default
        // behaviour.
        try {
            Class<?> editorClass = Class.forName(cls);
            Field m = editorClass.getDeclaredField("mInsertionControllerEnabled");
            m.setAccessible(true);
            Field mEditor = TextView.class.getDeclaredField("mEditor");
            mEditor.setAccessible(true);
            Object editorObj = mEditor.get(this);
            m.set(editorObj, false);
        } catch (Exception ignored) {}
    }


}
