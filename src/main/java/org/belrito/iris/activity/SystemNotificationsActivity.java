/*
 * Shows a NotificationsFragment inside content_frame, below a toolbar that has no title. onCreate
 * goes through createActivity, whose hooks place the fragment first and then set up the toolbar.
 */
package org.belrito.iris.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.fragments.NotificationsFragment;

public class SystemNotificationsActivity extends BaseFragmentActivity {
	public static final String TAG = SystemNotificationsActivity.class.getSimpleName();
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.createActivity(R.layout.activity_system_notifications, savedInstanceState);
	}
	
	@Override
	public void setupListeners() {
	}

	@Override
	public void getUiControls(final View mainParentView) {
		FragmentManager FM = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = FM.beginTransaction();
		// Zero means no transition animation.
		fragmentTransaction.setTransition(0);
		// Replace removes any fragment already in the frame, for example one restored after
		// recreation, so only one instance is shown.
		fragmentTransaction.replace(R.id.content_frame, new NotificationsFragment(), NotificationsFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void setupToolbar() {
		toolbar = findViewById(R.id.content_tool_bar);
		setSupportActionBar(toolbar);
		// The title display is turned off so the toolbar shows only what its layout contains.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

}
