/*
 * A grid cell button that shows an icon, a title and a toggle indicator and carries an integer
 * function code. The constructor inflates the layout and binds the child views before it stores
 * the icon, title, function and toggle state. The icon image reaches its view only in updateViews,
 * which runs when the button is attached to a window. The title, description and toggle setters
 * push their change to the views through runOnUiThread, so the context must be an Activity.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.helper.CallDrawables;

import com.ikusicloud.SmartParrot.R;

public class InCallGridButton extends RelativeLayout {

    private StateListDrawable iconDrawable;

    private String titleText;

    private View toggle;

    private boolean toggleOn;

    private ImageView icon;

    private TextView title;

    private Context context;

    private String description = "";

    private int function = -1;

    public InCallGridButton(Context context, int icon, int title, int function, boolean toggle) {
        super(context);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.incall_grid_button, this, true);
        this.bindViews();
        this.setIcon(icon);
        this.setTitle(title);
        this.setFunction(function);
        this.setToggle(toggle);
    }

    @Override
    protected void onAttachedToWindow() {
        this.updateViews();
        super.onAttachedToWindow();
    }

    private void bindViews() {
        this.icon = (ImageView) this.findViewById(R.id.icon);
        this.title = (TextView) this.findViewById(R.id.title);
        this.toggle = this.findViewById(R.id.toggle);
        this.toggle.setBackground(CallDrawables.getSelectableCellDrawable(context));
        this.setBackground(CallDrawables.getBlackButtonDrawable(context));
    }

    /**
     * A missing icon or title is made invisible rather than gone, so the cell keeps its layout.
     * The content description puts the title and the description on separate lines, for example
     * "Mute\nOff".
     */
    private void updateViews() {
        if (this.iconDrawable == null) {
            this.icon.setVisibility(View.INVISIBLE);
        }
        this.icon.setImageDrawable(this.iconDrawable);
        if (this.titleText == null) {
            this.title.setVisibility(View.INVISIBLE);
        }
        this.title.setText(this.titleText);
        this.title.setContentDescription(this.titleText + "\n" + this.description);
        if (this.toggleOn) {
            this.toggle.setVisibility(View.VISIBLE);
        } else {
            this.toggle.setVisibility(View.INVISIBLE);
        }
    }

    public StateListDrawable getIcon() {
        return this.iconDrawable;
    }

    /**
     * The resource must be a StateListDrawable or the cast throws. -1 keeps the current icon, and
     * a new one is shown only when updateViews next runs on attach.
     */
    public void setIcon(int iconId) {
        if (iconId != -1) {
            this.iconDrawable = (StateListDrawable) ContextCompat.getDrawable(context, iconId);
        }
    }

    public String getTitle() {
        return this.titleText;
    }

    /**
     * -1 keeps the current title but still reapplies it. runOnUiThread runs the update at once
     * when already on the UI thread and posts it otherwise. The content description is not
     * refreshed here.
     */
    public void setTitle(int titleId) {
        if (titleId != -1) {
            this.titleText = this.getResources().getString(titleId);
        }
        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (InCallGridButton.this.title != null) {
                    InCallGridButton.this.title.setText(InCallGridButton.this.titleText);
                }
            }
        });
    }

    /**
     * Unlike setTitle, -1 clears the description to an empty string instead of keeping the old
     * one.
     */
    public void setDescription(int desc) {
        if (desc != -1) {
            this.description = this.getResources().getString(desc);
        } else {
            this.description = "";
        }
        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (InCallGridButton.this.title != null) {
                    InCallGridButton.this.title.setContentDescription(
                            InCallGridButton.this.titleText + "\n" + InCallGridButton.this.description);
                }
            }
        });
    }

    /**
     * The toggle is visible when on and invisible, keeping its space, when off.
     */
    public void setToggle(boolean toggle) {
        this.toggleOn = toggle;
        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (InCallGridButton.this.toggle != null) {
                    InCallGridButton.this.toggle.setVisibility(
                            InCallGridButton.this.toggleOn ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    public int getFunction() {
        return this.function;
    }

    public void setFunction(int function) {
        this.function = function;
    }
}
