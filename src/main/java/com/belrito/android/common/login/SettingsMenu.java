/*
 * Wires the settings button and version label inside a given layout, and shows that layout only on
 * the server and credentials screens. Tapping the button builds a bottom-sheet list of commands.
 * "Settings and about" (1) is always listed, followed by either an entry labelled with
 * SessionManager's tag (3) when isOutgoing is true, or "edit login info" (2) when the credentials
 * screen allows it. When neither extra entry applies, no sheet is shown and the activity is
 * attached directly. The chosen command id maps to attachActivity, EditLoginInfoActivity or
 * detachActivity. currentScreen is read at tap time, so setCurrentScreen affects the next tap.
 */
package com.belrito.android.common.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import com.belrito.android.common.callfunctions.SessionManager;
import com.belrito.android.common.widget.ListItem;
import com.belrito.android.common.widget.ListItemAdapter;
import com.belrito.android.common.util.LoginUtils;
import com.belrito.android.common.view.TintableImageView;
import com.belrito.android.log.DeviceInfo;

import java.util.ArrayList;

public class SettingsMenu {

  public enum Screen {
    SERVER_SCREEN,
    CREDENTIALS_SCREEN,
    OTHER_SCREEN
  }

  private View layout;
  /**
   * Starts as OTHER_SCREEN, but the constructor does not hide the layout; visibility changes only
   * through setCurrentScreen.
   */
  private Screen currentScreen = Screen.OTHER_SCREEN;

  public SettingsMenu(Activity activity, View layout) {
    this.layout = layout;
    setupViews(activity, layout);
  }

  public void setCurrentScreen(Screen screen) {
    currentScreen = screen;
    if (Screen.OTHER_SCREEN.equals(screen)) {
      // GONE rather than INVISIBLE, so the hidden menu takes no room in the parent.
      layout.setVisibility(View.GONE);
      return;
    }
    layout.setVisibility(View.VISIBLE);
  }

  private void setupViews(final Activity activity, View layout) {
    final SessionManager authenticationModule = SessionManager.getInstance();
    // Tint for the button comes from the session's color provider for this activity.
    int loginIconColor =
        SessionManager.getInstance().getColorProvider().getLoginIconColor(activity);
    TintableImageView settingsButton =
        (TintableImageView) layout.findViewById(R.id.settings_button);
    settingsButton.setSingleColorFilter(loginIconColor);
    TextView tv_version =
        (TextView) layout.findViewById(R.id.tv_version);
    tv_version.setText(DeviceInfo.getAppVersion(activity));
    settingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The list is rebuilt on every tap, so session and login-item conditions are evaluated
        // fresh each time.
        final ArrayList<ListItem> items = new ArrayList<>();
        // The second argument is the command id that onItemClick reads back.
        items.add(new ListItem(activity.getString(R.string.settings_and_about), 1));
        if (authenticationModule.isOutgoing()) {
          items.add(new ListItem(authenticationModule.getTag(), 3));
        } else {
          // Without login info to edit, the button opens the settings directly
          if (Screen.CREDENTIALS_SCREEN.equals(currentScreen)
            && (authenticationModule.isConnected() || LoginUtils.getLoginItems().size() > 1
            || (LoginUtils.getLoginItems().size() == 1 && LoginUtils.getLoginItems().get(0).isManual()))) {
            items.add(new ListItem(activity.getString(R.string.edit_login_info), 2));
          } else {
            // The return skips building the dialog, so a tap opens the settings directly.
            authenticationModule.attachActivity(activity);
            return;
          }
        }
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
        ListItemAdapter optionsAdapter = new ListItemAdapter(activity, items);
        ListView optionsList = new ListView(activity);
        optionsList.setCacheColorHint(ContextCompat.getColor(activity,R.color.ContentBackground));
        optionsList.setAdapter(optionsAdapter);
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
            // Position indexes straight into items because the adapter was built from this same
            // list.
            int id = items.get(position).getCommand();
            if (id == 1) {
              authenticationModule.attachActivity(activity);
            } else if (id == 2) {
              Intent intent = new Intent(activity, EditLoginInfoActivity.class);
              activity.startActivity(intent);
            } else if (id == 3) {
              authenticationModule.detachActivity(activity);
            }
            // The sheet closes after any selection, including an id that matches no branch.
            bottomSheetDialog.dismiss();
          }
        });
        bottomSheetDialog.setContentView(optionsList);
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {
            BottomSheetDialog bd = (BottomSheetDialog) dialog;
            // design_bottom_sheet is the support library's container view inside a
            // BottomSheetDialog.
            View bottomSheet = bd.findViewById(android.support.design.R.id.design_bottom_sheet);
            // Forced to the expanded state on show so the whole list is visible instead of only
            // the peek height.
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
          }
        });
        bottomSheetDialog.show();
      }
    });
  }
}
