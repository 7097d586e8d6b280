package org.belrito.iris.activity;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.activity.CallActivityListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ikusicloud.SmartParrot.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import org.belrito.iris.callback.DataModelCallback;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.datamodel.MenuItem2;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.AvailabilityDialogFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.ContactProfileFragment2;
import org.belrito.iris.fragments.DialerFragment;
import org.belrito.iris.fragments.GroupMembersFragment;
import org.belrito.iris.fragments.HubSettingsFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.MessageHistoryFragment;
import org.belrito.iris.fragments.NewChatDialogFragment;
import org.belrito.iris.fragments.PresenceLocationFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.fragments.WebPageFragment;
import org.belrito.iris.util.IrisUtils;

public class HomeScreenActivity extends BaseFragmentActivity
        implements
            SearchView.OnQueryTextListener,
            MenuItem.OnMenuItemClickListener,
            View.OnClickListener,
            View.OnLongClickListener,
            CallActivityListener,
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            DataModelCallback {

  private Toolbar toolbar;
  private TextView titleView;
  private TextView subtitleView;

  private Timer timer;

  private DrawerLayout drawerLayout;

  private String currentQuery;

  MenuItem searchMenuItem;

  @Override
  public boolean onLongClick(View v){
    boolean handled = false;
    switch(v.getId()){
    case R.id.shortcut_call_room_layout:
      handled = true;
      drawerLayout.closeDrawers();
      com.belrito.android.xsilibrary.contact.Contact contact = ContactsManager.getInstance().getOwnContactInfo();
      DialManager.getInstance().dialContactWithUvs(this, contact, 4097);
      break;
    default:
      break;
    }
    return handled;
  }

  /**
   * Function which loads the slider items from the resources.
   */
  private ArrayList<MenuItem2> loadSliderItems(Context context, int resourceId){

    Resources res = context.getResources();
    TypedArray menuItems = res.obtainTypedArray(resourceId);
    ArrayList<MenuItem2> itemList = new ArrayList<MenuItem2>();
    try{
      MenuItem2 sliderListItem;

      TypedValue tmpvalue;
      HashMap<Integer, ArrayList<MenuItem2>> menuHashmap = new HashMap<Integer, ArrayList<MenuItem2>>();
      for (int n = 0; n < menuItems.length(); n++){
        tmpvalue = new TypedValue();
        menuItems.getValue(n, tmpvalue);
        sliderListItem = createSliderItem(context, tmpvalue.resourceId);

        // Check for menu items to be added in List
        if(org.belrito.iris.util.IrisUtils.isLimitedMode()){

          // In limited mode, items whose id is at or below a cutoff are skipped, except the
          // directory and dialpad items. The cutoff is the second divider id when the landing page
          // is a web view, otherwise the call history id; so ordering of ids in resources decides
          // which items survive.
          if(sliderListItem.getId() <= (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW
              ? res.getInteger(R.integer.menu_divider_id_2) : res
              .getInteger(R.integer.menu_call_history_id))
              && sliderListItem.getId() != res.getInteger(R.integer.menu_directory_id)){

            if(sliderListItem.getId() != res.getInteger(R.integer.menu_dialpad_id)){
              continue;
            }
          }
        }
        // The item is added first and then removed below if the configuration rules it out; the
        // group bookkeeping further down relies on itemList.contains to tell whether the item
        // survived.
        itemList.add(sliderListItem);

        // Remove or update items depending on the current configuration
        if(sliderListItem.getId() == getResources().getInteger(R.integer.menu_use_voip)){
          // Handle VoipOption

          if(!IrisUtils.isVoipOptionsEnabled()){
            AppLogger.logDebug("HomeScreenActivity", "VOIP not enabled, removing VOIP option from side menu");
            itemList.remove(sliderListItem);
          }else{
            // The VoIP entry is shown as selected only when VoIP mode is on and the outgoing call
            // option equals 3.
            boolean selected =
                CallingModuleManager.getInstance().isVoipMode()
                    && CallSettings.getInstance().getOutgoingCallOption() == 3;
            AppLogger.logDebug("HomeScreenActivity", "Outgoing Call Option :" + selected);
            sliderListItem.setSelected(selected);
          }
        }else if(sliderListItem.getId() == getResources().getInteger(R.integer.menu_dialpad_id)){
          // The dialpad entry is hidden during a call, when the dialpad is disabled, or when the
          // dialpad is already the landing page.
          if(CallingModuleManager.getInstance().isCallInProgress() || !isDialpadEnabled()
              || getLandingPage() == DeploymentModel.TargetType.DIAL_PAD){
            itemList.remove(sliderListItem);
          }
        }else if(sliderListItem.getId() == getResources().getInteger(R.integer.menu_voicemail)){
          // Voicemail stays unless visual voicemail is off and either calling voicemail is
          // disabled by resource or no voicemail number is known.
          if(!CallingModuleManager.getInstance().isVisualVoiceMailEnabled()
              && (getResources().getBoolean(R.bool.callvoicemaildisabled) || android.text.TextUtils
                  .isEmpty(CallingModuleManager.getInstance().getVoiceMailNumber())))
            itemList.remove(sliderListItem);
        }else if(sliderListItem.getId() == getResources().getInteger(R.integer.menu_message_id)
            || sliderListItem.getId() == getResources().getInteger(R.integer.menu_divider_id_1)){
          // Messages and the first divider are dropped together outside full mode, or when
          // messaging is already the landing page.
          if(!IrisUtils.isFullMode() || getLandingPage() == DeploymentModel.TargetType.MESSAGING){
            itemList.remove(sliderListItem);
          }
        }else if(sliderListItem.getId() == res.getInteger(R.integer.menu_call_history_id)){
          if(getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS
              || !IrisUtils.isCallHistoryEnabled()){
            itemList.remove(sliderListItem);
          }
        }else if(sliderListItem.getId() == res.getInteger(R.integer.menu_help_id)){
          if(android.text.TextUtils.isEmpty(getString(R.string.helpURL))){
            itemList.remove(sliderListItem);
          }
        }

        // Group id 0 means the item belongs to no group. For grouped items a list is kept per
        // group even when the item was removed, so a group whose members were all removed ends
        // with an empty list.
        if(sliderListItem.getGroupId() != 0){
          ArrayList<MenuItem2> tempItemList = menuHashmap.get(sliderListItem.getGroupId());
          if(tempItemList == null){
            tempItemList = new ArrayList<MenuItem2>();
            if(itemList.contains(sliderListItem))
              tempItemList.add(sliderListItem);
            menuHashmap.put(sliderListItem.getGroupId(), tempItemList);
          }else{
            if(itemList.contains(sliderListItem))
              tempItemList.add(sliderListItem);
          }
        }

      }
      // Check for groups if their size is 0 then remove that group

      final Set<Integer> groupIdSet = menuHashmap.keySet();
      ArrayList<MenuItem2> tempItemList;
      for (Integer integer : groupIdSet){
        tempItemList = menuHashmap.get(integer);
        if(tempItemList == null || tempItemList.size() == 0){
          // Removes the group header by equality with a fresh MenuItem2 whose id is the group id,
          // so this only works if the header item's id matches its group id and MenuItem2 equality
          // compares ids.
          itemList.remove(new MenuItem2(integer, 0, 0));
        }
      }

      // add an empty item at the top of the slider
      itemList.add(0, new org.belrito.iris.datamodel.MenuItem2(0, 0, 0));

    }catch(Exception exception){
      // Any failure ends parsing early; the items collected so far are still returned.
      AppLogger.logException("HomeScreenActivity", "Exception while getting slider items", exception);
    }finally{
      // The typed array is recycled on every path, including after an exception.
      if(menuItems != null){
        menuItems.recycle();
      }
    }
    return itemList;
  }

  /**
   * Builds one slider item from the typed array with the given resource id.
   */
  private MenuItem2 createSliderItem(final Context context, int resourceId){

    Resources res = context.getResources();
    MenuItem2 sliderListItem;
    TypedArray item = res.obtainTypedArray(resourceId);
    sliderListItem =

        new org.belrito.iris.datamodel.MenuItem2(item.getInt(
            res.getInteger(R.integer.actionId), 0), item.getResourceId(
            res.getInteger(R.integer.string), 0), item.getResourceId(
            res.getInteger(R.integer.drawable), 0));
    // Add action hint string id
    if(item.length() > 3){
      sliderListItem.setActionHint(item.getResourceId(res.getInteger(R.integer.actionHint), 0));
    }
    if(item.length() > 4){
      int groupId = item.getResourceId(res.getInteger(R.integer.groupId), 0);
      // The group id value in the array is itself a resource reference to an integer, so it is
      // resolved a second time here.
      sliderListItem.setGroupId(res.getInteger(groupId));
    }

    // Recycled before returning; the item must not be read after this.
    item.recycle();
    return sliderListItem;
  }

  /**
   * On a tablet whose landing page is not messaging, details go into the split view. In landscape
   * without a visible message history, the details bundle is nested under "details" and the
   * messages screen is opened instead.
   */
  public void showMessageDetails(Bundle args, FragmentManager fragmentManager){
    // In landscape mode on tablet, show messages in the split view message history fragment

    if(getResources().getBoolean(R.bool.isTablet)
        && (getLandingPage() != DeploymentModel.TargetType.MESSAGING)){
      boolean isTabletLandscape = IrisUtils.isTabletLandscape();
      if(isTabletLandscape){
        final SplitViewFragment splitViewFragment =
            (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        boolean isMessagesFragmentShown =
            (splitViewFragment != null)
                && !splitViewFragment.isFragmentAbsent(MessageHistoryFragment.TAG);

        if(!isMessagesFragmentShown){
          Bundle newArgs = new Bundle();
          newArgs.putBundle("details", args);
          showMessagesFragment(newArgs, null);
          return;
        }
      }
      int type = args.getInt("fragmentId", -1);
      // A missing fragment id is set to 2009 and the split view shows the details; this mutates
      // the caller's bundle.
      if(type == -1){
        args.putInt("fragmentId", 2009);
        showSplitView(args);
        return;
      }
    }

    // A null manager means the activity's own support fragment manager.
    if(fragmentManager == null){
      fragmentManager = getSupportFragmentManager();
    }

    // Get MessageHistoryFragment and deselect message.
    final MessageHistoryFragment messagesFragment =
        (MessageHistoryFragment) fragmentManager.findFragmentByTag(MessageHistoryFragment.TAG);
    if(messagesFragment != null){
      messagesFragment.clearSelection(true);
    }

    // In One Step back operation all the stack messages will be taken out
    fragmentManager.popBackStack(MessageDetailsFragment.LOG_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    if(searchMenuItem != null && searchMenuItem.isActionViewExpanded()){
      searchMenuItem.collapseActionView();
    }

    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
    final MessageDetailsFragment messageDetailsFragment = new MessageDetailsFragment();
    messageDetailsFragment.setArguments(args);

    // On phones, clear the back stack except the landing page
    if(!getResources().getBoolean(R.bool.isTablet)){
      // Runs before the new transaction is committed, so the pops happen before the details screen
      // is added.
      clearBackStackExceptLanding();
    }

    fragmentTransaction.replace(R.id.content_frame, messageDetailsFragment,
        MessageDetailsFragment.LOG_TAG);

    fragmentTransaction.addToBackStack(MessageDetailsFragment.LOG_TAG);

    fragmentTransaction.commitAllowingStateLoss();

    // Dismiss the common dialog if it is present.
    if(getResources().getBoolean(R.bool.isTablet)){
      // Only when the caller asked for it does the common dialog close after the details are
      // shown.
      if(args.getBoolean("remove_view", false)){
        final CommonDialogFragment fragment =
            (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if(fragment != null){
          fragment.dismiss();
        }
      }
    }
  }

  /**
   * Pops every back stack entry except the landing page's and the message history. With an unknown
   * landing page the tag stays null and only message history is kept.
   */
  public void clearBackStackExceptLanding(){

    DeploymentModel.TargetType landingPage = getLandingPage();
    String landingTag = null;
    switch(landingPage){
    case WEB_VIEW:
      landingTag = WebPageFragment.TAG;
      break;
    case MESSAGING:
      landingTag = MessageHistoryFragment.TAG;
      break;
    case RECENT_CALLS:
      landingTag = CallHistoryFragment.TAG;
      break;
    case DIAL_PAD:
      landingTag = DialerFragment.TAG;
      break;
    default:
      break;
    }

    // The count is re-read on each pass, since popping may shrink the stack while iterating.
    for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++){

      FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(i);
      if(!(backStackEntry.getName().equalsIgnoreCase(landingTag))
          && !backStackEntry.getName().equalsIgnoreCase(MessageHistoryFragment.TAG)){
        getSupportFragmentManager().popBackStack(backStackEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
    }
  }

  public void openMessage(MessageBean message){
    openMessageToJoin(message, false, 0);
  }

  public void openMessageWithLaunchMode(MessageBean message, int launchMode){
    openMessageToJoin(message, false, launchMode);
  }

  public void openMessageToJoin(MessageBean message, boolean join, int launchMode){
    Bundle args = new Bundle();
    args.putSerializable("message", message);
    args.putString("queryString", currentQuery);
    // On tablets the common dialog is closed once details open.
    args.putBoolean("remove_view",
        getResources().getBoolean(R.bool.isTablet));
    args.putInt("launch_mode", launchMode);
    if(join){
      args.putString("actionString", "join");
    }
    showMessageDetails(args, null);
  }

  public void openNewChatWithText(boolean launchFromFab, List<?> participants,
      int chatType, String sharedText){
    NewChatDialogFragment newChatFragment = new NewChatDialogFragment();
    Bundle args = new Bundle();
    if(launchFromFab){
      args.putBoolean(getString(R.string.from_fab), launchFromFab);
    }else{
      args.putInt("chat_type", chatType);
    }
    if(participants != null && participants.size() > 0){
      args.putSerializable("members", (Serializable) participants);
    }
    args.putString("shared_text", sharedText);
    newChatFragment.setArguments(args);
    getFragmentDelegate().showDialog(newChatFragment, NewChatDialogFragment.TAG);
  }

  public void openNewChat(boolean launchFromFab, List<?> participants, int chatType){
    AppLogger.logVerbose("HomeScreenActivity", "Launching new chat window without share text");
    toolbar.collapseActionView();
    openNewChatWithText(launchFromFab, participants, chatType, null);

  }

  public void openUserProfile(){
    if(XsiSessionManager.getInstance().getUserProfileData() != null){
      AppLogger.logVerbose("HomeScreenActivity", "Launching User Profile Screen");

      final UserProfileFragment userProfileFragment = new UserProfileFragment();
      Bundle args = new Bundle();

      String contactId =
          XsiSessionManager.getInstance().getUserProfileData().getImpId();

      if(android.text.TextUtils.isEmpty(contactId)){
        contactId =
            XsiSessionManager.getInstance().getUserProfileData()
                .getUserId();
      }

      args.putString("contactId", contactId);

      userProfileFragment.setArguments(args);

      getFragmentDelegate().showDialog(userProfileFragment, UserProfileFragment.TAG);
    }
  }

  private void openSetAvailability(){
    final AvailabilityDialogFragment setMyAvailability = new AvailabilityDialogFragment();
    getFragmentDelegate().showDialog(setMyAvailability, AvailabilityDialogFragment.TAG);
  }

  private void openSetLocation(){
    PresenceLocationFragment setLocationFragment = new PresenceLocationFragment();
    getFragmentDelegate().showDialog(setLocationFragment, PresenceLocationFragment.logTag);
  }

  public void showContactDetails(Bundle args){

    if(args != null){
      args.putBoolean("nativeContact", false);

      boolean isSplitView = args.getBoolean("contentView", false);
      if(isSplitView){
        // With a recent calls landing page, contact details go straight to the content frame;
        // otherwise they go into the common dialog with fragment id 2010.
        if(getLandingPage() != DeploymentModel.TargetType.RECENT_CALLS){
          args.putInt("fragmentId", 2010);
          showMainDialog(args);
        }else{
          showContactProfileScreen(args, null);
        }

      }else{
        showContactDetailDialog(args);
      }
    }

  }

  public void showNativeContactDetails(Bundle bundle){

    AppLogger.logVerbose("HomeScreenActivity", "Launching Contact Profile Screen");

    if(bundle != null){
      bundle.putBoolean("nativeContact", true);

      boolean isSplitView = bundle.getBoolean("contentView", false);
      if(isSplitView){
        if(getLandingPage() != DeploymentModel.TargetType.RECENT_CALLS){
          // Same routing as for directory contacts, using fragment id 2011 for native contacts.
          bundle.putInt("fragmentId", 2011);
          showMainDialog(bundle);
        }else{
          showNativeContactDetailScreen(bundle, null);
        }
      }else{
        showContactDetailDialog(bundle);
      }
    }
  }

  private void showContactDetailDialog(Bundle args){

    AppLogger.logVerbose("HomeScreenActivity", "Launching Contact Profile Screen");

    final ContactDetailDialogFragment contactDetailDialogFragment =
        new ContactDetailDialogFragment();
    contactDetailDialogFragment.setArguments(args);

    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.add(contactDetailDialogFragment,
        "ContactDetailDialogFragment");
    fragmentTransaction.commitAllowingStateLoss();
  }

  public void showContactProfileScreen(Bundle args, FragmentManager fragmentManager){
    if(args != null){

      if(fragmentManager == null){
        fragmentManager = getSupportFragmentManager();
      }

      // In One Step back operation all the stack messages will be taken out
      fragmentManager.popBackStack(ContactProfileFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

      // In One Step back operation all the stack messages will be taken out
      fragmentManager.popBackStack(ContactProfileFragment2.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

      AppLogger.logVerbose("HomeScreenActivity", "Launching Contact Profile Screen");

      final ContactProfileFragment contactProfileFragment = new ContactProfileFragment();
      contactProfileFragment.setArguments(args);

      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
          R.anim.slide_in_left, R.anim.slide_out_right);
      fragmentTransaction
          .replace(R.id.content_frame, contactProfileFragment, ContactProfileFragment.TAG);
      fragmentTransaction.addToBackStack(ContactProfileFragment.TAG);
      fragmentTransaction.commitAllowingStateLoss();
    }
  }

  public void showNativeContactDetailScreen(Bundle args, FragmentManager fragmentManager){

    if(fragmentManager == null){
      fragmentManager = getSupportFragmentManager();
    }

    // In One Step back operation all the stack messages will be taken out
    fragmentManager.popBackStack(ContactProfileFragment2.TAG,
        FragmentManager.POP_BACK_STACK_INCLUSIVE);

    // In One Step back operation all the stack messages will be taken out
    fragmentManager.popBackStack(ContactProfileFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    AppLogger.logVerbose("HomeScreenActivity", "Launching Contact Details Screen for Native contacts");

    final ContactProfileFragment2 nativeContactDetailFragment = new ContactProfileFragment2();

    nativeContactDetailFragment.setArguments(args);

    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
        R.anim.slide_out_right);
    fragmentTransaction.replace(R.id.content_frame, nativeContactDetailFragment,
        ContactProfileFragment2.TAG);
    fragmentTransaction.addToBackStack(ContactProfileFragment2.TAG);
    fragmentTransaction.commitAllowingStateLoss();
  }

  /**
   * If the common dialog is already showing, its arguments are handed to it instead of creating a
   * second one under the same tag.
   */
  public void showMainDialog(Bundle arg){
    final CommonDialogFragment mainFragment =
        (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
    if(mainFragment == null || mainFragment.getDialog() == null
        || !mainFragment.getDialog().isShowing()){
      AppLogger.logVerbose("HomeScreenActivity", "Launching MainDialogFragment");
      final CommonDialogFragment MainFragment = new CommonDialogFragment();
      MainFragment.setArguments(arg);

      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.add(MainFragment, "CommonDialogFragment");
      fragmentTransaction.commitAllowingStateLoss();

    }else{
      mainFragment.handleFragmentArgs(arg);
    }
  }

  public void dismissMainDialog(){
    // Dismiss the common dialog if it is present.
    final CommonDialogFragment fragment =
        (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");

    if(fragment != null){
      fragment.dismiss();
    }
  }

  public FragmentManager getMainDialogChildFragmentManager(){
    final CommonDialogFragment fragment =
        (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");

    // Null when no common dialog exists.
    return fragment != null ? fragment.getChildFragmentManager() : null;
  }

  /**
   * Launches the Group member screen with the selected group information.
   * 
   * @param group IM Group with its members.
   */
  public void openGroupMembersFromGroup(FragmentManager fragmentManager,
      org.belrito.iris.datamodel.db.Group group){

    AppLogger.logVerbose("HomeScreenActivity", "Launching Group Member from group data");

    final GroupMembersFragment groupMembersFragment = new GroupMembersFragment();
    groupMembersFragment.setGroup(group);
    FragmentTransaction fragmentTransaction;
    // Slide animations apply only when the activity's own manager is used, not for a supplied
    // child manager.
    if(fragmentManager == null){
      fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
          R.anim.slide_in_left, R.anim.slide_out_right);
    }else{

      fragmentTransaction = fragmentManager.beginTransaction();

    }

    fragmentTransaction.replace(R.id.content_frame, groupMembersFragment, GroupMembersFragment.TAG);

    fragmentTransaction.addToBackStack(GroupMembersFragment.TAG);

    fragmentTransaction.commitAllowingStateLoss();
  }

  /**
   * Shows the group member list screen.
   * 
   * @param groupMembersList group list
   */
  public void openGroupMembersFromList(ArrayList<Contact> groupMembersList,
      FragmentManager fragmentManager){

    AppLogger.logVerbose("HomeScreenActivity", "Launching Group Member from Member List");

    final GroupMembersFragment groupMembersFragment = new GroupMembersFragment();
    groupMembersFragment.setContacts(groupMembersList);
    FragmentTransaction fragmentTransaction;
    if(fragmentManager == null){
      fragmentTransaction = getSupportFragmentManager().beginTransaction();
    }else{
      fragmentTransaction = fragmentManager.beginTransaction();
    }
    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
        R.anim.slide_out_right);

    fragmentTransaction.replace(R.id.content_frame, groupMembersFragment, GroupMembersFragment.TAG);

    fragmentTransaction.addToBackStack(GroupMembersFragment.TAG);

    fragmentTransaction.commitAllowingStateLoss();
  }

  /**
   * This function shows the hub fragment screen
   */
  public void openHubScreen(FragmentManager fragmentManager){
    AppLogger.logVerbose("HomeScreenActivity", "Launching Hub Screen");
    final HubSettingsFragment hubFragment = new HubSettingsFragment();
    if(fragmentManager == null){
      fragmentManager = getSupportFragmentManager();
    }
    final FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
        R.anim.slide_out_right);
    transaction.replace(R.id.content_frame, hubFragment,
        HubSettingsFragment.TAG);
    transaction.addToBackStack(
        HubSettingsFragment.TAG);
    transaction.commitAllowingStateLoss();
  }

}
