/*
 * Shows the Personal Assistant screen as a toolbar header titled with the assistant string; its
 * load and setup hooks are empty.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * This class displays the Personal Assistant screen
 */
public class PersonalAssistantFragment extends ToolbarFragment {

  public static final String TAG = CallForwardFragment.class.getSimpleName();
  private View rootView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The options menu is used only on phones.
    setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_pa, null, false);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews(view);
    onInitData();
    onSetupViews();
    onAfterLoad();
  }

  public void initViews(View view) {
    getToolbar();
    setHeader(getString(R.string.pa), null, null, null, null);
  }

  public void onInitData() {

  }

  public void onSetupViews() {

  }

  public void onAfterLoad() {

  }

  @Override
  protected void setupToolbar(Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener listener) {
    // Inflates the main menu into the supplied toolbar and runs it through the options-menu
    // preparation.
    dialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
    onPrepareOptionsMenu(toolbar.getMenu());
    dialogFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
  }

  @Override
  protected boolean handleMenuItem(MenuItem menuItem) {
    return onOptionsItemSelected(menuItem);
  }

  /**
   * Unlike the new-call screen, the caller's listener is passed straight to the home button.
   */
  @Override
  protected void setNavigation(boolean clear, int resId, View.OnClickListener listener) {
    ((HomeScreenActivity) getActivity()).configureHomeButton(clear, listener, resId);
  }

  @Override
  public void onDestroy() {
    // After super.onDestroy, the activity's home button is reset with no listener and a resource
    // id of -1.
    super.onDestroy();
    ((HomeScreenActivity) getActivity()).configureHomeButton(false, null, -1);
  }
}
