package org.belrito.iris.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.fragments.IrisTourFragment;

/**
 * First-run host of the tour. The tour fragment runs as a full-screen dialog over the splash
 * backdrop; when it finishes it starts pre-login or login and closes this activity, and closing
 * the tour any other way closes it too.
 */
public class IrisTourActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reuses the splash layout so the tour dialog sits over the same backdrop.
        super.createActivity(R.layout.activity_splash, savedInstanceState);
        // Shown only on first creation, so a recreated activity does not add a second tour.
        if (savedInstanceState == null) {
            IrisTourFragment tourFragment = new IrisTourFragment();
            // Any dismissal closes this activity, including the one after the tour has started the
            // next screen.
            tourFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            getFragmentDelegate().showDialog(tourFragment, IrisTourFragment.TAG);
        }
    }
}
