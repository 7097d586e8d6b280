/*
 * Shows a dialog explaining that a call cannot go ahead, with a button repeating a call option and
 * a button that opens call settings. Three static entry points build it with different arguments:
 * ensureCallAvailable with an empty bundle, showEmergencyDialog with "emergencyVoipOnly", and
 * showDialingUnavailableDialog with "dialingUnavailable". onViewCreated reads these flags to
 * choose the description text and the option label, hiding the option button when there is no
 * label. The caller's click listener must be set before the view is created, because onViewCreated
 * is where it is attached.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.core.CallSettingsManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

public class CallOptionDialogFragment extends DialogFragment implements View.OnClickListener {
  private TextView lastCallOptionView;
  private TextView callSettingsView;
  /**
   * Attached to the option button in onViewCreated; setting it after that does not change an
   * existing view.
   */
  private View.OnClickListener lastCallClickListener;

  public CallOptionDialogFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.call_option_dialog, null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ((TextView) view.findViewById(R.id.call_option_title)).setText(R.string.cannot_call);
    ((TextView) view.findViewById(R.id.call_option_description)).setText(R.string.call_wifi_unavailable);
    // Null leaves the option button hidden by the check at the end of this method.
    String lastCallOption = null;
    Bundle args = getArguments();
    // With no arguments, the Wi-Fi description stays and the option button is hidden.
    // ensureCallAvailable passes an empty bundle, so its dialog takes the branch that reads the
    // last option.
    if (args != null) {
      boolean emergencyVoipOnly = args.getBoolean("emergencyVoipOnly");
      if (!emergencyVoipOnly) {
        // Reads the stored last outgoing option, falling back to the default calling option. 0
        // maps to call through, 1 to call back, 2 to this phone and 3 to the VoIP label; any other
        // value leaves the label null.
        int isLastCallOption = PreferenceUtil.getUserInt("lastOutgoingCallOption",
            CallSettingsManager.getInstance().getDefaultCallingOption());
        if (isLastCallOption == 1) {
          lastCallOption = getString(R.string.call_back);
        } else if (isLastCallOption == 0) {
          lastCallOption = getString(R.string.call_through);
        } else if (isLastCallOption == 2) {
          lastCallOption = getString(R.string.this_phone);
        } else if (isLastCallOption == 3) {
          lastCallOption = IrisUtils.getVoipLabel();
        }
        boolean dialingUnavailable = args.getBoolean("dialingUnavailable");
        // Overrides the description and clears the label, so only the settings button is offered.
        if (dialingUnavailable) {
          ((TextView) view.findViewById(R.id.call_option_description)).setText(R.string.voip_unavailable_emergency_number);
          lastCallOption = null;
        }
      } else {
        ((TextView) view.findViewById(R.id.call_option_description)).setText(R.string.voip_unavailable_emergency_number);
        // The emergency case always offers this phone, whatever the stored option is.
        lastCallOption = getString(R.string.this_phone);
      }
    }
    lastCallOptionView = (TextView) view.findViewById(R.id.lastCallOption);
    callSettingsView = (TextView) view.findViewById(R.id.callSettings);
    lastCallOptionView.setOnClickListener(lastCallClickListener);
    callSettingsView.setOnClickListener(this);
    lastCallOptionView.setTextColor(Branding.resolveColor(getContext(), R.color.PrimaryButton));
    callSettingsView.setTextColor(Branding.resolveColor(getContext(), R.color.PrimaryButton));

    if (TextUtils.isEmpty(lastCallOption)) {
      ((TextView) view.findViewById(R.id.lastCallOption)).setVisibility(View.GONE);
    } else {
      ((TextView) view.findViewById(R.id.lastCallOption)).setVisibility(View.VISIBLE);
      ((TextView) view.findViewById(R.id.lastCallOption)).setText(lastCallOption);
    }
  }

  /**
   * Returns true when the VoIP-over-cellular preference is on or Wi-Fi is available. Otherwise it
   * returns false and shows the dialog, but only if activity is non-null. Example: preference off,
   * no Wi-Fi, activity null gives false with nothing shown.
   */
  public static boolean ensureCallAvailable(final Context context, final BaseFragmentActivity activity, final View.OnClickListener clicklistener) {
    boolean ensured = true;
    boolean isWiFiEnabledForVoip = com.belrito.android.common.config.AppPreferences.isVoipOverCellularEnabled();
    if (!isWiFiEnabledForVoip && !NetworkStatus.getInstance().isWifiAvailable(context)) {
      final CallOptionDialogFragment dialog = new CallOptionDialogFragment();
      dialog.setArguments(new Bundle());
      dialog.setLastCallClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Only the option button forwards to the caller's listener, and the dialog closes after
          // it runs.
          if (v.getId() == R.id.lastCallOption) {
            clicklistener.onClick(v);
            dialog.dismiss();
          }
        }
      });
      if (activity != null) {
        activity.getFragmentDelegate().showDialog(dialog, "calloptiondialog");
      }

      ensured = false;
    }
    return ensured;
  }

  /**
   * Shows the call option dialog for emergency numbers, offering only this phone.
   */
  public static void showEmergencyDialog(final Context context, final BaseFragmentActivity activity, final View.OnClickListener clicklistener) {
    final CallOptionDialogFragment dialog = new CallOptionDialogFragment();
    Bundle args = new Bundle();
    args.putBoolean("emergencyVoipOnly", true);
    dialog.setArguments(args);
    dialog.setLastCallClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.getId() == R.id.lastCallOption) {
          clicklistener.onClick(v);
          dialog.dismiss();
        }
      }
    });
    if (activity != null) {
      activity.getFragmentDelegate().showDialog(dialog, "calloptiondialog");
    }
  }

  public void setLastCallClickListener(View.OnClickListener onClickListener) {
    lastCallClickListener = onClickListener;
  }

  /**
   * Handles the settings button. On tablets it opens the main dialog with fragmentId 2006, on
   * phones the preference screen. It then closes itself and any dialog tagged
   * "ContactDetailDialogFragment".
   */
  @Override
  public void onClick(View v) {
    if (getResources().getBoolean(R.bool.isTablet)) {
      Bundle args = new Bundle();
      args.putInt("fragmentId", 2006);
      ((HomeScreenActivity) getActivity()).showMainDialog(args);
    } else {
      ((HomeScreenActivity) getActivity()).showPreferenceScreen(null, null);
    }
    dismiss();
    ContactDetailDialogFragment contactDetailDialog = ((ContactDetailDialogFragment) getFragmentManager().findFragmentByTag("ContactDetailDialogFragment"));
    if (null != contactDetailDialog) {
      contactDetailDialog.dismiss();
    }
  }

  /**
   * Sets no option listener; the dialingUnavailable flag makes onViewCreated hide the option
   * button, so only settings can be opened.
   */
  public static void showDialingUnavailableDialog(final Context context, final BaseFragmentActivity activity, final View.OnClickListener clicklistener) {
    final CallOptionDialogFragment dialog = new CallOptionDialogFragment();
    final Bundle args = new Bundle();
    args.putBoolean("dialingUnavailable", true);
    dialog.setArguments(args);
    if (activity != null) {
      activity.getFragmentDelegate().showDialog(dialog, "calloptiondialog");
    }
  }
}
