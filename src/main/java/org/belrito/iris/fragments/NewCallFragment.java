/*
 * Shows a directory search from which a contact's number is picked and handed to the shared call
 * controller, either as a new voice or video call or as a number chosen for the current call. The
 * "type" argument sets callType, and the header titles map 1, 2 and 3 to new call, transfer and
 * conference; callType drives the title, the context menus and the path taken in placeCall. Each
 * edit in the search box runs a directory search. Tapping a result copies that contact's numbers
 * into fields and opens a context menu that lists them, and the chosen item reaches placeCall
 * through onMenuItemClick. The fragment listens for communication events from onCreate until
 * onDestroy, so onCallEnded can close it.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.calls.controller.ICallController;
import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.contact.Contact;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callback.CallLogCallback;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.core.ContactCache;
import org.belrito.iris.customviews.DirectorySearchController;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.http.ResultCallback2;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;

/**
 * This class handles dialing the number and make calls
 */
public class NewCallFragment extends ToolbarFragment implements TextWatcher,
    MenuItem.OnMenuItemClickListener, View.OnClickListener,
    CommunicationEventsListener,
    ResultCallback2, CallLogCallback, ItemClickSupport.OnItemClickListener {

  /**
   * Also used as the back-stack name that placeCall and closeAndReturn pop inclusively.
   */
  public static final String TAG = NewCallFragment.class.getSimpleName();
  private RecyclerView directoryList;
  private View rootView;
  private EditText searchBox;
  private ImageView clearButton;
  private DirectorySearchController directoryAdapter;
  /**
   * This field and the number fields below it hold the last tapped contact's numbers; onItemClick
   * fills them, and they are read when its context menu is built and when an item is picked.
   */
  private String workPhone;
  private String extension;
  private String personalPhone;
  private String pagerNumber;
  private String mobileNumber;
  /**
   * Last query sent to the directory search; it is only read by the log line in onItemClick.
   */
  private String searchQuery;
  /**
   * Holds 1, 2 or 3 from the "type" argument; it stays 0 when the fragment has no arguments, which
   * leaves the header title null.
   */
  private int callType;
  /**
   * The number passed to the call controller; placeCall only overwrites it with a non-null number,
   * so a null argument reuses the previous pick.
   */
  private String selectedNumber;
  private String displayName;
  private Contact selectedContact;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The options menu is used only on phones; setupToolbar inflates the same menu into a supplied
    // toolbar.
    setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    // Paired with the removal in onDestroy; without it onCallEnded would never be delivered here.
    CallingModuleManager.getInstance().addCommunicationEventsListener(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    rootView = inflater.inflate(R.layout.fragment_new_call, null, false);

    return rootView;
  }

  @Override
  public int[] getMenuOptionIds() {
    return new int[] {R.id.new_call_dialpad};
  }

  @Override
  protected void setupToolbar(Toolbar toolbar, BaseDialogFragment dialogFragment,
      Toolbar.OnMenuItemClickListener listener) {
    dialogFragment.inflateToolbarMenu(toolbar, R.menu.new_call_dialpad_menu, listener);
    // Runs the toolbar's menu through the same preparation step as the options menu.
    onPrepareOptionsMenu(toolbar.getMenu());
    dialogFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
  }

  @Override
  protected boolean handleMenuItem(MenuItem menuItem) {
    return onOptionsItemSelected(menuItem);
  }

  /**
   * The listener argument is not used; the home button always runs closeAndReturn.
   */
  @Override
  protected void setNavigation(boolean clear, int resId, View.OnClickListener listener) {
    ((HomeScreenActivity) getActivity()).configureHomeButton(clear, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closeAndReturn();
      }
    }, resId);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.new_call_dialpad_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.new_call_dialpad:
        ((HomeScreenActivity) getActivity())
            .showDialpadFragment(callType, 1, getFragmentManager());
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  public void initViews(View view) {
    clearButton = (ImageView) view.findViewById(R.id.search_clear_img);
    IrisUtils.tintImageView(clearButton, R.color.SymbolicGray);
    clearButton.setOnClickListener(this);
    searchBox = (EditText) view.findViewById(R.id.search_box);
    searchBox.addTextChangedListener(this);
    directoryList = (RecyclerView) view.findViewById(R.id.directory_list);
    directoryAdapter = new DirectorySearchController(getAppContext(), directoryList, 5);
    ItemClickSupport itemClickSupport = ItemClickSupport.attachTo(directoryList);
    itemClickSupport.setOnItemClickListener(this);
    // Taps on list rows go through ItemClickSupport to onItemClick, and the adapter's own click
    // listener is set to null.
    directoryAdapter.setClickListener(null);
    directoryAdapter.setSearchListener(this);
    directoryAdapter.setup(this, view);
    getToolbar();
    String title = null;
    // Any callType other than 1, 2 or 3, including the 0 left when there are no arguments, gives a
    // null title.
    if (callType == 1) {
      title = getString(R.string.new_call);
    } else if (callType == 2) {
      title = getString(R.string.transfer);
    } else if (callType == 3) {
      title = getString(R.string.conference);
    }
    // show the keyboard for the search box
    searchBox.post(new Runnable() {
      @Override
      public void run() {
        InputMethodManager im = (InputMethodManager)
            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.showSoftInput(searchBox, 0);
      }
    });

    setHeader(title, null, null, null, null);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // directoryAdapter is only created in initViews, so it can still be null here.
    if (directoryAdapter != null) {
      directoryAdapter.destroy();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Bundle extras = getArguments();
    if (extras != null) {
      // Defaults to 1 (new call) when the "type" key is absent.
      callType = extras.getInt("type", 1);
    }
    // callType is read first because initViews picks the title from it, and resetSearch must come
    // after initViews because searchContacts uses the adapter created there.
    initViews(view);
    resetSearch();
    onLoadData();
    onSetupViews();
  }

  public void resetSearch() {
    // Runs the same empty-query search that clearing the search box triggers.
    searchContacts("");
  }

  public void onLoadData() {

  }

  public void onSetupViews() {

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    MenuInflater inflater = getActivity().getMenuInflater();

    // For the clear button the menu depends on callType; for a callType of 3 or any other value
    // this branch adds nothing.
    if (view == clearButton) {
      if (callType == 1) {
        menu.setHeaderTitle(getString(R.string.callsettings_broadworks_dialing_service_title));
        inflater.inflate(R.menu.dialing_service_menu, menu);
      } else if (callType == 2) {
        menu.setHeaderTitle(getString(R.string.transfer_call));
        inflater.inflate(R.menu.call_transfer_menu, menu);
        menu.findItem(R.id.transfer_user).setTitle(getString(R.string.transfer_to_user, displayName));
      }
    } else {
      // Each number item is shown only when its field is non-empty and is titled with its label
      // followed by the number in brackets; for example, an extension "1234" gives the extension
      // label plus " (1234)".
      inflater.inflate(R.menu.new_call_menu, menu);
      if (!TextUtils.isEmpty(workPhone)) {
        menu.findItem(R.id.work_phone)
            .setTitle(getString(R.string.profile_work_phone) + " (" + workPhone + ")")
            .setVisible(true);
      } else {
        menu.findItem(R.id.work_phone).setVisible(false);
      }
      if (!TextUtils.isEmpty(extension)) {
        menu.findItem(R.id.extension)
            .setTitle(getString(R.string.profile_extension) + " (" + extension + ")")
            .setVisible(true);
      } else {
        menu.findItem(R.id.extension).setVisible(false);
      }
      if (!TextUtils.isEmpty(personalPhone)) {
        menu.findItem(R.id.personal_phone)
            .setTitle(getString(R.string.profile_personal_phone) + " (" + personalPhone + ")")
            .setVisible(true);
      } else {
        menu.findItem(R.id.personal_phone).setVisible(false);
      }
      if (!TextUtils.isEmpty(pagerNumber)) {
        menu.findItem(R.id.pager_number)
            .setTitle(getString(R.string.pager_number) + " (" + pagerNumber + ")")
            .setVisible(true);
      } else {
        menu.findItem(R.id.pager_number).setVisible(false);
      }
      if (!TextUtils.isEmpty(mobileNumber)) {
        menu.findItem(R.id.mobile_number)
            .setTitle(getString(R.string.profile_mobile) + " (" + mobileNumber + ")")
            .setVisible(true);
      } else {
        menu.findItem(R.id.mobile_number).setVisible(false);
      }
    }

    // Every item, whichever menu was inflated, gets this listener, so selections arrive at
    // onMenuItemClick.
    int size = menu.size();
    for (int index = 0; index < size; index++) {
      menu.getItem(index).setOnMenuItemClickListener(this);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.search_clear_img:
        // Setting empty text fires onTextChanged, which repeats the search with an empty query.
        searchBox.setText("");
        break;

      default:
        break;
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Search from the DirectorySearchController
    searchContacts(s.toString());
  }

  @Override
  public void afterTextChanged(Editable s) {

  }

  public void searchContacts(String searchString) {
    searchQuery = searchString;
    directoryAdapter.search(searchString, 7);
  }

  @Override
  public void onResult(int result) {

  }

  @Override
  public void onFinished() {

  }

  @Override
  public void onCleared() {

  }

  @Override
  public void onItemsAdded(ArrayList<Contact> searchReasult) {

  }

  @Override
  public void onItemAdded(Contact item) {

  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    boolean result = true;
    CallHelper helper = new CallHelper(getActivity());
    ICallController callController;
    callController = CallingModuleManager.getInstance().getCallController();
    switch (item.getItemId()) {
      case R.id.voice_call:
        AppLogger.logDebug(TAG, "make voice call");
        callController.onNumberChosenNewVoiceCall(getActivity(), selectedNumber);
        returnToCallScreen();
        break;
      case R.id.video_call:
        AppLogger.logDebug(TAG, "make video call");
        callController.onNumberChosenNewVideoCall(getActivity(), selectedNumber);
        returnToCallScreen();
        break;
      case R.id.work_phone:
        callNumber(workPhone);
        return result;
      case R.id.extension:
        callNumber(extension);
        return result;
      case R.id.personal_phone:
        callNumber(personalPhone);
        return result;
      case R.id.pager_number:
        callNumber(pagerNumber);
        return result;
      case R.id.mobile_number:
        callNumber(mobileNumber);
        return result;
      default:
        break;
    }
    result = super.onOptionsItemSelected(item);
    return result;
  }

  /**
   * Always uses mode 3, which sends placeCall down the onNumberChosen path even when callType is
   * 1.
   */
  public void callNumber(String number) {
    placeCall(number, 3);
  }

  /**
   * Example: with callType 1 and callMode 2 a new video call starts; with callType 1 and callMode
   * 3 the number goes to onNumberChosen; with callType 3 the screen then returns to the call view.
   */
  public void placeCall(String number, int callMode) {
    AppLogger.logDebug(TAG, "selected number " + number + " callType : " + callMode);
    if (number != null) {
      selectedNumber = number;
    }

    ICallController callController = CallingModuleManager.getInstance().getCallController();
    if (callController != null) {
      // Holds the result of showAudioCallDialogIfChooser, which is asked only when no call is in
      // progress; when it is true, this fragment's back-stack entry is popped.
      boolean isCallInProgress = false;
      if (!CallingModuleManager.getInstance().isCallInProgress()) {
        isCallInProgress = CallingModuleManager.getInstance().showAudioCallDialogIfChooser();
      }
      if (callType == 1 && callMode != 3) {
        if (callMode == 2) {
          callController.onNumberChosenNewVideoCall(getActivity(), selectedNumber);
        } else {
          callController.onNumberChosenNewVoiceCall(getActivity(), selectedNumber);
        }
      } else {
        AppLogger.logDebug(TAG, "add participant on background");
        // The label is the contact's display name, or the number itself when no contact was
        // tapped.
        callController.onNumberChosen(getActivity(), selectedNumber, selectedContact == null ? selectedNumber : IrisUtils.getDisplayNameForContact(selectedContact));
      }
      if (isCallInProgress) {
        getFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
    }
    // For conference this runs even when the controller is null, so the screen still closes.
    if (callType == 3) {
      returnToCallScreen();
    }
  }

  private void returnToCallScreen() {
    AppLogger.logDebug(TAG, "Return back to call fragment");
    ((HomeScreenActivity)getActivity()).popFragment(getResources().getBoolean(R.bool.isTablet));
    // After closing, the video call dialog is shown again only while a call is still in progress.
    if (CallingModuleManager.getInstance().isCallInProgress()) {
      CallingModuleManager.getInstance().showVideoCallDialog();
    }
  }

  @Override
  public void onCallsUpdated() {
    AppLogger.logDebug(TAG, "onCallsUpdated");
  }

  @Override
  public void onCallEnded() {
    AppLogger.logDebug(TAG, "onCallEnded");
    if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
      // The work moves to the UI thread, and getActivity is checked again inside because the
      // fragment may have detached by the time the runnable runs.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          AppLogger.logDebug(TAG, "on call ended remove new call fragment");
          // Only when the activity reports it is not active: it pops once, and if the content
          // frame still holds a NewCallFragment it pops a second time.
          if (getActivity() != null && !((HomeScreenActivity) getActivity()).isActive()) {
            ((HomeScreenActivity) getActivity()).popFragment(getResources().getBoolean(R.bool.isTablet));
            Fragment frag = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (frag != null && frag instanceof NewCallFragment) {
              ((HomeScreenActivity) getActivity()).popFragment(getResources().getBoolean(R.bool.isTablet));
            }
          }
        }
      });
    }
  }

  @Override
  public void onDestroy() {
    AppLogger.logDebug(TAG, "Remove communication event listener");
    // The listener is removed before super.onDestroy, which ends the pairing begun in onCreate.
    CallingModuleManager.getInstance().removeCommunicationEventsListener(this);
    // The keyboard is hidden only when the activity is not finishing.
    if (getActivity() != null && !getActivity().isFinishing()) {
      ((HomeScreenActivity) getActivity()).hideKeyboard();
    }
    super.onDestroy();
  }

  @Override
  public void onItemClick(RecyclerView parent, int position, View v) {
    AppLogger.logDebug(TAG, "onItemClick called");
    // A null item means the tap does nothing.
    selectedContact = directoryAdapter.getItem(position);
    if (selectedContact != null) {
      if (selectedContact instanceof PhoneNumbers) {
        // PhoneNumbers entries first load their numbers from the cache; then the work number
        // becomes the main number and the home number the personal one.
        ContactCache.getInstance().loadPhoneNumbers((PhoneNumbers) selectedContact);
        selectedContact.setNumber(((PhoneNumbers) selectedContact).getWork());
        selectedContact.setPersonalNumber(((PhoneNumbers) selectedContact).getHome());
      }
      // Only the main number, extension and mobile are checked, so a contact with just a personal
      // or pager number gets the toast.
      if (TextUtils.isEmpty(selectedContact.getNumber())
          && TextUtils.isEmpty(selectedContact.getExtension())
          && TextUtils.isEmpty(selectedContact.getMobile())) {
        AppLogger.logDebug(TAG, "Contactinfo is null or number not available, Search string " + searchQuery);
        Toast.makeText(getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
      } else {
        workPhone = selectedContact.getNumber();
        extension = selectedContact.getExtension();
        personalPhone = selectedContact.getPersonalNumber();
        mobileNumber = selectedContact.getMobile();
        pagerNumber = selectedContact.getPager();
        displayName = IrisUtils.getDisplayNameForContact(selectedContact);
        // Registering, opening and unregistering in one step shows the menu for rootView now,
        // while a later long press on the root view does not open it.
        registerForContextMenu(rootView);
        getActivity().openContextMenu(rootView);
        unregisterForContextMenu(rootView);
      }
    }
  }

  public void closeAndReturn() {
    // Before leaving, it shows the video dialog if a call is active, otherwise the audio chooser
    // dialog, then pops back to and including this fragment's entry.
    if (CallingModuleManager.getInstance().isCallInProgress()) {
      CallingModuleManager.getInstance().showVideoCallDialog();
    } else {
      CallingModuleManager.getInstance().showAudioCallDialogIfChooser();
    }
    getFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }
}
