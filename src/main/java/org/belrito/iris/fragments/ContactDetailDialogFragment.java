/*
 * Shows a full-screen dialog with a branded toolbar and hosts a contact profile as a child
 * fragment. createContentView builds the toolbar and a default close button; onViewCreated posts
 * the child insertion and then runs four hooks that are empty here and can be overridden. A true
 * "nativeContact" argument picks ContactProfileFragment2, and anything else picks
 * ContactProfileFragment; the whole argument bundle is passed on to the chosen fragment.
 */
package org.belrito.iris.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

public class ContactDetailDialogFragment extends BaseDialogFragment {

    private View rootView;
    private Toolbar toolbar;

    private RelativeLayout toolbarRoot2;

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug("ContactDetailDialogFragment", "Launching ContactDetailDialogFragment");
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_dialog, null, false);


        toolbarRoot2 = (RelativeLayout) rootView.findViewById(R.id.tool_bar_root);
        toolbar = (Toolbar) rootView.findViewById(R.id.content_tool_bar);

        toolbar.setBackgroundColor(Branding.resolveColor(getContext(), R.color.PrimaryBackground));

        // setupViews runs twice: here with the toolbar and again from onViewCreated with the root
        // view, so overrides must handle both.
        setupViews(toolbar);

        toolbar.setNavigationContentDescription(getString(R.string.close));

        // Taps outside the dialog do not cancel it.
        getDialog().setCanceledOnTouchOutside(false);
        // A null listener gets the default dismiss handler from setNavigationButton.
        setNavigationButton(IrisUtils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.ContentBackground), null);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // Posting defers the child fragment until after onViewCreated returns and the hooks below
        // have run; without arguments no profile is shown.
        handler.post(new Runnable() {
            public void run() {
                Bundle bundle = getArguments();
                if (bundle != null) {
                    showProfileFragment(bundle);
                }
            }
        });
        setupViews(view);
        resizeDialog();
        loadData();
        setupBindings();
    }

    public void setupViews(View view){}
    public void resizeDialog(){}
    public void loadData(){}
    public void setupBindings(){}

    public  Toolbar getToolbar(){
        TextView lCancel = null;

            // Hides the toolbar's cancel text when the layout has one, then returns the toolbar.
            lCancel = (TextView) toolbar.findViewById(R.id.toolbar_cancel);

        if (lCancel != null) {
            lCancel.setVisibility(View.GONE);
        }

        return toolbar;
    }

    public void setNavigationButton(Drawable iconDrawable, View.OnClickListener clickListener) {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            };
        }
        toolbar.setNavigationIcon(iconDrawable);
        toolbar.setNavigationOnClickListener(clickListener);
    }

    private void showProfileFragment(Bundle bundle) {

        final boolean isNativeContact = bundle.getBoolean("nativeContact", false);

        final Fragment lFragment;

        // A missing nativeContact flag reads as false and selects ContactProfileFragment.
        if (!isNativeContact)
            lFragment = new ContactProfileFragment();
        else
            lFragment = new ContactProfileFragment2();

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.content_frame, lFragment, "ContactDetailDialogFragment");
        lFragment.setArguments(bundle);
        fragmentTransaction.addToBackStack(null);
        // commitAllowingStateLoss does not throw if the state was already saved, but the addition
        // can then be lost on restore. executePendingTransactions applies it at once rather than
        // on a later frame.
        fragmentTransaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
    }

}
