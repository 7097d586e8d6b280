/*
 * Shows a dialog for naming a new location, with a switch that, when on, attaches the device's
 * current time zone to it. onViewCreated wires up the toolbar, the name input and the switch, and
 * the toolbar action button triggers saveLocation. saveLocation checks the name, builds a
 * Location2 and uploads it through PresenceManager while a progress indicator is shown. A
 * successful HTTP response selects the location and dismisses the dialog. The soft input mode is
 * set to pan while the dialog is shown and back to resize in onDestroy, and the keyboard is hidden
 * in onStop.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.ikusicloud.SmartParrot.R;

import java.util.TimeZone;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.datamodel.db.Location2;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddLocationDialog extends BaseDialogFragment implements DialogInterface.OnDismissListener, View.OnClickListener {

    public static final String TAG = AddLocationDialog.class.getSimpleName();

    /**
     * Optional external listener that onDismiss calls; when it is null, nothing is forwarded.
     */
    private DialogInterface.OnDismissListener dismissListener;
    private EditText locationNameInput;
    private SwitchCompat publishSwitch;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 2 = no-frame dialog style
        setStyle(2, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_location, null, false);
        Analytics.getInstance().trackScreen("Add Location Label");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pan mode shifts the window instead of resizing it. onDestroy sets resize mode on the
        // same activity window, so these two calls must stay paired.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setupViews(view);
        // These three hooks have empty bodies here, so their call order only matters to code that
        // overrides them.
        resizeDialog();
        onSetupSecond();
        onSetupThird();
    }

    public void setupViews(final View root) {
        setTitle(R.string.add_label_title);
        setActionTextAppearance(R.style.addLocationActionStyle);
        setCloseIcon(R.drawable.action_top_nav_close_icon);
        setActionText(R.string.share_location);
        setActionVisibility(View.VISIBLE);
        locationNameInput = (EditText) root.findViewById(R.id.location_name);

        TextView title = (TextView) root.findViewById(R.id.title);
        title.setText(getString(R.string.show_time));
        TextView subTitle = (TextView) root.findViewById(R.id.subTitle);
        // Shows the device's default time zone ID, the same value saveLocation attaches when the
        // publish switch is on.
        subTitle.setText(getTimeZoneId());

        // Registers this fragment as the click listener; onClick acts only on the action button
        // id.
        setButtonListener(2, this);
        publishSwitch = (SwitchCompat) root.findViewById(R.id.publishLocationSwitch);
        Branding.tintSwitch(publishSwitch, Branding.resolveColor(root.getContext(), R.color.PrimaryButton));
        // The switch starts on, so by default a new location carries time zone data.
        publishSwitch.setChecked(true);
    }

    private String getTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The keyboard is hidden in onStop, and hideKeyboard skips the call when getView already
        // returns null.
        hideKeyboard();
    }

    public void resizeDialog() {
    }

    public void onSetupSecond() {
    }

    public void onSetupThird() {
    }

    @Override
    public void onClick(View view) {
        // Any other view id is ignored.
        switch (view.getId()) {
            case R.id.toolbar_action_btn:
                saveLocation();
                break;
        }
    }

    /**
     * An empty name only shows an alert; nothing is uploaded and the dialog stays open.
     */
    private void saveLocation() {
        final String locationName = locationNameInput.getText().toString();
        if (TextUtils.isEmpty(locationName)) {
            IrisUtils.showAlertDialog(getActivity(), getActivity().getString(R.string.error), getActivity().getString(R.string.location_name_error), getActivity().getString(R.string.ok), null, null);
        } else {
            final Location2 locationBean = new Location2();
            locationBean.setLabel(locationName);
            if (publishSwitch.isChecked()) {
                TimeZone tz = TimeZone.getDefault();
                locationBean.setTimezoneId(tz.getID());
                // getOffset at the current instant is in milliseconds and includes daylight
                // saving, e.g. 7200000 for a zone that is two hours ahead of UTC at that moment.
                locationBean.setOffset(tz.getOffset(System.currentTimeMillis()));
            }
            // The progress indicator shown here is hidden in both callback branches.
            IrisUtils.showProgress(getActivity(), "");
            AppLogger.logDebug(TAG, "Location::log Requested to add the newly created location label");
            Analytics.getInstance().trackEvent("Presence", "Location", "manual");
            // An HTTP error is handled like a failure; any other response selects the location and
            // closes the dialog without checking the body.
            PresenceManager.getInstance().uploadLocationText(locationBean, new Callback<UMSResponse>() {

                @Override
                public void onResponse(Call<UMSResponse> call, final Response<UMSResponse> response) {
                    if (!response.isSuccessful()) {
                        // Sends an HTTP error down the same onFailure path, with the response
                        // message as the throwable's text.
                        onFailure(call, new Throwable(response.message()));
                        return;
                    }
                    final UMSResponse response1 = response.body();
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            IrisUtils.hideProgress();
                                            AppLogger.logDebug(TAG, "Location::log Successfully Set the newly created location, Now updating the db.");
                                            // The bean that was uploaded, not the response body,
                                            // is the location that gets selected.
                                            PresenceManager.getInstance().selectLocation(locationBean);
                                            dismiss();
                                        }
                                    }
                            );
                        }
                    });
                }

                @Override
                public void onFailure(Call<UMSResponse> call, Throwable t) {
                    // On failure the progress indicator is hidden and the dialog stays open.
                    IrisUtils.hideProgress();
                    IrisUtils.showAlertDialog(getActivity(), getActivity().getString(R.string.error), getActivity().getString(R.string.unable_to_process), getActivity().getString(R.string.ok), null, null);
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Calls the external listener first, then lets the base class finish the dismissal.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        dismissListener = onDismissListener;
    }

    /**
     * Uses the application context for the input method service and the view's window token; when
     * there is no view, nothing is hidden.
     */
    private void hideKeyboard() {
        View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }
}
