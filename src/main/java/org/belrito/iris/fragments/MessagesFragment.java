/*
 * Shows the list of conversations, one row per conversation, and turns taps, swipe buttons,
 * context menus and toolbar actions on those rows into calls on the message, room, contact and
 * dial managers. Rows come from a MessageLoader. Each onLoadFinished hands the list to a
 * MessageProcessor thread, which resolves contacts, fills the adapter's vCard cache and loads
 * unread counts in one query, then refreshes the adapter on the UI thread. A MessageObserver
 * registered with MessageHistoryManager forces the loader to reload when message, status or room
 * URIs change. The adapters and the sticky header decoration are built on the UI thread by
 * setupMessageList, and onLoadFinished does nothing until that adapter exists. The selectedBean
 * and selectedPosition fields carry the chosen row between the context menu, its item clicks and
 * the highlighted row.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.VCardBean;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.MessageHistoryAdapter;
import org.belrito.iris.adapter.MessagesHeaderAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.customviews.ConcatAdapterBuilder;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.StickyHeaderDecoration;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactDetail2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.loader.MessageLoader;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Many methods cast getActivity() to HomeScreenActivity, so the fragment must be attached to that
 * activity. The fragment is also the loader callback, the swipe-refresh listener, the context menu
 * item listener and the click listener for its own views.
 */
public class MessagesFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<List<MessageBean>>,
        SwipeRefreshLayout.OnRefreshListener, MenuItem.OnMenuItemClickListener, View.OnClickListener {
    public static final String TAG = MessagesFragment.class.getSimpleName();
    private View rootView;
    private SuperRecyclerView superRecyclerView;
    private MessageHistoryAdapter messageAdapter;
    private MessagesHeaderAdapter contactAdapter;
    private StickyHeaderDecoration stickyHeaderDecoration;
    private ListDividerDecoration dividerDecoration;
    private MessageHistoryManager messageManager;
    private TextView newChatButton;
    private View emptyView;
    private TextView emptyText;
    private TextView unreadBadge;
    private Toolbar toolbar;
    private ImageButton fabButton;
    /**
     * Row chosen when the last context menu was built, taken from the clicked view's MessageBean
     * tag. onMenuItemClick reads it, so it must be set before any of those menu items is clicked.
     * It keeps its earlier value when a later view carries no MessageBean tag.
     */
    private MessageBean selectedBean;
    private MessageProcessor messageProcessor;
    /**
     * Static, so it is shared by every instance. MessageObserver sets it when a message or
     * room-list URI arrives. After that, each onLoadFinished that reaches the adapter branch hides
     * the progress indicator.
     */
    private static boolean newTextReceived;
    /**
     * Thread for the swipe hint. startSwipeAnimation starts one only while this field is null, and
     * no line sets it back to null, so the hint runs at most once per fragment instance. onDestroy
     * interrupts it.
     */
    private Thread animationThread;
    /**
     * Handler created on the thread that constructs the fragment; MessageObserver receives its
     * onChange calls through it.
     */
    private Handler handler = new Handler();
    private MessageObserver contentObserver = null;
    private int unreadCount = 0;
    /**
     * Replaced by the background read in setupMessageList. The same list object is then handed to
     * both the message adapter and the header adapter.
     */
    private List<MessageBean> messages = new ArrayList<>();
    /**
     * Adapter position of the highlighted row, or -1 when none is highlighted. It is reset to -1
     * on each non-empty load and by clearSelection, and set by restoreSelection and selectMessage.
     */
    private int selectedPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is claimed only when usesActivityOptionsMenu is true. Otherwise the
        // toolbar's own menu is used, and setupToolbar fills it.
        setHasOptionsMenu(usesActivityOptionsMenu());
        // The observer is created and registered here, before any view exists. Its onChange
        // therefore checks for a missing activity and catches any exception it meets.
        contentObserver = new MessageObserver(handler);
        messageManager = MessageHistoryManager.getInstance();
        if (messageManager != null) {
            // Registered under the class's simple name; onDestroy passes the same key to
            // removeMessage.
            messageManager.registerObserver(MessagesFragment.class.getSimpleName(), contentObserver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated through a clone of the inflater themed with MessgeSummaryTheme,
        // so attributes in fragment_messages resolve against that theme instead of the activity's.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.MessgeSummaryTheme);
        // No parent is passed and attachToRoot is false; the fragment manager adds the returned
        // view itself.
        rootView = inflater.cloneInContext(contextThemeWrapper).inflate(R.layout.fragment_messages, null, false);
        Analytics.getInstance().trackScreen("Conversation Summary");
        if (getResources().getBoolean(R.bool.isTablet)) {
            // The inherited keyboardListener is attached only on tablets. onDestroyView removes it
            // under the same condition, so the add and the remove stay paired.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters. initViews must find the recycler view and toolbar before setupMessageList
        // builds adapters on them, and loadMessages starts the loader last. Loader results are
        // ignored until setupMessageList's UI runnable has created messageAdapter.
        initViews(view);
        setupListeners();
        setupLayout();
        setupMessageList();
        loadMessages();

    }

    private void loadMessages() {
        // Loader id 9001 must match the id that reloadMessages looks up. initLoader reuses an
        // existing loader with that id and redelivers its last result instead of creating a new
        // one.
        getLoaderManager().initLoader(9001, null, this);
    }

    public void initViews(final View root) {
        // initToolbar runs first, so toolbar and unreadBadge exist before anything refreshes them.
        initToolbar();
        messageManager = MessageHistoryManager.getInstance();
        superRecyclerView = (SuperRecyclerView) root.findViewById(R.id.mesgHistoryListView);
        superRecyclerView.setRefreshListener(this);
        emptyView = root.findViewById(R.id.nothingView);
        emptyText = (TextView) root.findViewById(R.id.emptyText);
        emptyText.setTextColor(Branding.resolveColor(getContext(), R.color.PrimaryButton));
        IrisUtils.tintImageView((ImageView) root.findViewById(R.id.chat_big), R.color.ControlBackground);
        newChatButton = (TextView) root.findViewById(R.id.newChat);
        // getTintedDrawable may return null; in that case the new chat label is left with no
        // left-hand icon.
        Drawable newChatDrawable = IrisUtils.getTintedDrawable(R.drawable.edit_icon, R.color.ControlBackground);
        if (newChatDrawable != null) {
            newChatButton.setCompoundDrawablesWithIntrinsicBounds(newChatDrawable, null, null, null);
        }
        newChatButton.setOnClickListener(this);
        fabButton = (ImageButton) root.findViewById(R.id.fab_image_button);
        ViewCompat.setBackgroundTintList(fabButton,
                ColorStateList.valueOf(Branding.resolveColor(getAppContext(), R.color.PrimaryBackground)));
        fabButton.setOnClickListener(this);
        // The FAB reflects connectivity at view creation; setOnline updates it later.
        updateFabState();
    }

    private void updateFabState() {
        // Offline, the button is dimmed to 60% opacity and disabled, so its click never reaches
        // onClick. Online, it is fully opaque and enabled.
        if (NetworkStatus.getInstance().isConnected(getActivity())) {
            fabButton.setAlpha(1.0f);
            fabButton.setEnabled(true);
        } else {
            fabButton.setAlpha(.6f);
            fabButton.setEnabled(false);
        }
    }

    private void initToolbar() {
        Bundle bundle = getArguments();
        Bundle lToolBundle = new Bundle();
        lToolBundle.putSerializable("target", DeploymentModel.TargetType.MESSAGING);
        lToolBundle.putBoolean("leftMenu", true);
        // split is true only when the toolbar menu is in use and the arguments carry a fragmentId
        // other than -1. With no arguments it is false.
        lToolBundle.putBoolean("split", !usesActivityOptionsMenu() && bundle != null && bundle.getInt("fragmentId", -1)
                != -1);

        toolbar = configureToolbar(lToolBundle);
        // The badge comes from the inherited toolbar; updateUnreadBadge shows or hides it.
        unreadBadge = getUnreadCountView();
        resetToolbar();
    }

    public void resetToolbar() {
        if (toolbar != null) {
            // Collapsing the action view closes any open search field. The title is then reset to
            // Messages, and the subtitle, cancel label and presence indicator are hidden.
            toolbar.collapseActionView();
            setTextOrHide(getTitleView(), getString(R.string.messages));
            setTextOrHide(getSubtitleView(), null);
            setTextOrHide(getCancelView(), null);
            getPresenceView().setVisibility(View.GONE);
        }
    }

    public void setupListeners() {

    }

    public void setupLayout() {

    }

    public void setupMessageList() {

        // Only the getAllMessages database read runs on this plain background thread. Everything
        // that touches views is posted back through runOnUi.
        new Thread(
                () -> {
                    messages = messageManager.getAllMessages();
                    runOnUi(
                            () -> {
                                try {
                                    // Old decorations are removed first, so calling this again
                                    // does not stack a second sticky header or divider on the
                                    // list.
                                    if (stickyHeaderDecoration != null) {
                                        superRecyclerView.removeItemDecoration(stickyHeaderDecoration);
                                    }

                                    if (dividerDecoration != null) {
                                        superRecyclerView.removeItemDecoration(dividerDecoration);
                                    }

                                    messageAdapter = new MessageHistoryAdapter(getActivity(), 0, messages, this);
                                    messageAdapter.setHasHeader(true);
                                    superRecyclerView.setAdapter(messageAdapter);

                                    RecyclerView.LayoutManager mLayoutManager;
                                    mLayoutManager =
                                            new LinearLayoutManager(getAppContext());
                                    superRecyclerView.setLayoutManager(mLayoutManager);


                                    // ConcatAdapterBuilder ties the message adapter and the header
                                    // adapter to the inner RecyclerView and produces the sticky
                                    // header decoration. contactAdapter is built over the same
                                    // messages list and is given the message adapter's filtered
                                    // messages before it is linked back as the header adapter.
                                    ConcatAdapterBuilder cBuilder = new ConcatAdapterBuilder();
                                    cBuilder.add(messageAdapter);
                                    cBuilder.attachTo(superRecyclerView.getRecyclerView());
                                    contactAdapter = new MessagesHeaderAdapter(getContext(), messages);
                                    contactAdapter.setFilteredMessages(messageAdapter.getFilteredMessages());
                                    messageAdapter.setHeaderAdapter(contactAdapter);
                                    cBuilder.addHeaderAdapter(contactAdapter);
                                    stickyHeaderDecoration = cBuilder.build();
                                    superRecyclerView.addItemDecoration(stickyHeaderDecoration);

                                    // The divider decoration takes the sticky header's header
                                    // store, so it must be created after cBuilder.build().
                                    dividerDecoration = new ListDividerDecoration(
                                            getActivity(),
                                            R.color.transparent,
                                            R.dimen.left_right_margin, stickyHeaderDecoration.getHeaderStore());
                                    superRecyclerView.addItemDecoration(dividerDecoration);
                                    // Item clicks are attached to the RecyclerView inside the
                                    // SuperRecyclerView, not to the wrapper.
                                    ItemClickSupport itemClickSupport =
                                            ItemClickSupport.addTo(superRecyclerView.getRecyclerView());

                                    itemClickSupport.setOnItemClickListener(
                                            new ItemClickSupport.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(
                                                        RecyclerView recyclerView, int position, View v) {

                                                    MessageBean detail = messageAdapter.getMessage(position);
                                                    // A tap opens the row unless it is the placeholder
                                                    // bean that onLoadFinished tags with msgId "1000",
                                                    // or, in tablet landscape, the row already selected.
                                                    // Example: in tablet landscape with selectedPosition
                                                    // 3, tapping row 3 does nothing and tapping row 5
                                                    // selects it. On a phone, tapping row 3 again opens
                                                    // it again.
                                                    if ((detail == null
                                                                    || !detail.getMsgId()
                                                                    .equalsIgnoreCase("1000"))
                                                            && (!IrisUtils.isTabletLandscape()
                                                            || (selectedPosition != position)))
                                                        selectMessage(position);
                                                }
                                            });
                                } catch (Exception e) {
                                    // Failures while building the adapters are logged here and not
                                    // rethrown.
                                    AppLogger.logException(TAG, e.getMessage(), e);
                                }
                            });
                })
                .start();
    }


    @Override
    public void setOnline(boolean online) {
        // getMenuOptionIds gives different actions online and offline, so the menu is refreshed
        // here along with the FAB state.
        refreshOptionsMenu();
        updateFabState();

        if (online) {
            // Only on the transition to online is the manager asked to sendOfflineReadMessages.
            MessageHistoryManager.getInstance().sendOfflineReadMessages();
        }
    }

    private void selectMessage(int position) {

        // The position indexes messageAdapter, so callers must pass a position valid for it. A
        // null bean is ignored.
        final MessageBean detail = messageAdapter.getMessage(position);
        if (detail != null) {
            if (selectedPosition != position) {
                // The previous row is unmarked without a refresh, because the single refresh at
                // the end covers both changes. Reselecting the same position leaves it marked.
                clearSelection(false);
            }

            detail.setSelected(true);

            // The conversation's total message count is logged with the opening event before the
            // activity is asked to open it.
            int totalCount = messageManager.getMessageCount(detail.getWindowId());
            Analytics.getInstance().getInternalEvents().logConversationOpened(detail.getType(),
                    totalCount);

            ((HomeScreenActivity) getActivity()).disableMessagesAccessibility();
            ((HomeScreenActivity) getActivity()).openMessage(detail);

            // Marking the conversation read may force a reload. When that load finishes, it resets
            // selectedPosition and restores it from the details fragment. The assignment below
            // covers the list as it stands now.
            markConversationRead(detail);
            selectedPosition = position;
            messageAdapter.refresh();
        }
    }

    public void clearSelection(boolean notify) {
        // Bounds are checked against the adapter's item count. A stale position left after the
        // list shrank just resets to -1 without touching any bean. notify decides whether the
        // adapter refreshes.
        if (selectedPosition != -1 && messageAdapter != null && messageAdapter.getItemCount() > selectedPosition) {
            final MessageBean detail = messageAdapter.getMessage(selectedPosition);
            if (detail != null) {
                detail.setSelected(false);
                if (notify) {
                    messageAdapter.refresh();
                }
            }
        }

        // The reset happens even when no bean was unmarked.
        selectedPosition = -1;
    }


    public void resetSelection() {
        if (messageAdapter != null) {
            clearSelection(false);
            // Unlike clearSelection(true), this refreshes even when no row was selected.
            messageAdapter.refresh();
        }
    }

    @Override
    public Loader<List<MessageBean>> onCreateLoader(int id, Bundle args) {
        // Each call builds a new MessageLoader on the activity; the id and args are not consulted.
        MessageLoader loader = new MessageLoader(getActivity());
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<MessageBean>> loader, List<MessageBean> data) {
        final Activity activity = getActivity();
        // Results are dropped while the fragment is being removed or the activity is gone or
        // finishing. They are also dropped by the check below whenever messageAdapter is still
        // null.
        if (isRemoving() || activity == null || activity.isFinishing()) {
            return;
        }

        if (messageAdapter != null) {
            // A null or empty result skips processing and shows the empty view instead.
            if (data != null && data.size() > 0) {
                // One processor serves the whole fragment. A load that arrives while the previous
                // pass is still running interrupts that thread, which checks the flag on each row
                // and stops before loading unread counts.
                if (messageProcessor == null) {
                    messageProcessor = new MessageProcessor();
                } else {
                    messageProcessor.stopProcessing();
                }

                messageProcessor.setMessages(data);
                messageProcessor.startProcessing();

                // Selection is cleared before restoreSelection looks for the conversation shown in
                // the details fragment.
                selectedPosition = -1;

                emptyView.setVisibility(View.GONE);
                messageAdapter.clearMessages();
                // Heights decide whether the placeholder row is needed. Before layout the recycler
                // height is 0, so any list of two or more rows gets the placeholder.
                final int recyclerHeight = this.superRecyclerView.getRecyclerView().getHeight();
                final int itemHeight = (int) getResources().getDimension(R.dimen.message_list_item_height);

                // Placeholder row appended when the list fills the visible area
                if (data.size() > 1 && (data.size() * itemHeight) >= (recyclerHeight - itemHeight)) {
                    // Example: with a 1000 px recycler and 72 px rows, 14 rows give 1008 ≥ 928, so
                    // the bean is added; 12 rows give 864 < 928, so it is not. The bean only has
                    // its msgId set, and it goes at the end of the list before restoreSelection
                    // runs.
                    MessageBean messageBean = new MessageBean();
                    messageBean.setMsgId("1000");
                    data.add(messageBean);
                }

                // The selected flag is put on the matching bean before the adapter receives the
                // list.
                restoreSelection(data);
                messageAdapter.appendMessages(data);
                messageAdapter.refresh();

                setHasOptionsMenu(usesActivityOptionsMenu());

                // The badge is refreshed here only when the activity's content frame is empty or
                // on tablets.
                if (messageManager != null
                        && (((HomeScreenActivity) getActivity()).isContentFrameEmpty()
                        || getResources().getBoolean(R.bool.isTablet))) {
                    unreadCount = messageManager.getUnreadConversationCount();
                    updateUnreadBadge(unreadCount);
                }
                // Computed before posting, so the newly added room mark in MUCManager is consumed
                // during this call.
                final int roomPosition = findRoomPosition(data);

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // A newly added room wins over any restored selection. Otherwise, in
                        // tablet landscape with no row selected, a pending details bundle is
                        // shown, or the first row is opened if there is none. Because of
                        // short-circuiting, handleDetailsArgument runs only when the first two
                        // conditions hold.
                        if (roomPosition != -1) {
                            clearSelection(false);
                            selectMessage(roomPosition);
                        } else if (selectedPosition == -1 && IrisUtils.isTabletLandscape()
                                && !handleDetailsArgument()) {
                            selectMessage(0);
                        }
                        // After each non-empty load, the swipe hint check runs, the menu is
                        // refreshed (hasBroadcastItems may now differ), and the sticky header
                        // decoration is rebuilt for the new rows.
                        startSwipeAnimation();
                        refreshOptionsMenu();
                        rebuildDecorations();
                    }
                });
            } else {
                // With no rows, the details argument is still honoured in tablet landscape before
                // the empty view is shown.
                handleDetailsArgument();
                emptyView.setVisibility(View.VISIBLE);
            }
            if (newTextReceived) {
                IrisUtils.hideProgress();
            }
        }
    }

    /**
     * Only the sticky header decoration is recreated; the divider decoration from setupMessageList
     * stays attached. The same two adapters are registered again through a new
     * ConcatAdapterBuilder.
     */
    private void rebuildDecorations() {
        if (stickyHeaderDecoration != null) {
            superRecyclerView.removeItemDecoration(stickyHeaderDecoration);
        }
        ConcatAdapterBuilder cBuilder = new ConcatAdapterBuilder();
        cBuilder.add(messageAdapter);
        cBuilder.attachTo(superRecyclerView.getRecyclerView());
        cBuilder.addHeaderAdapter(contactAdapter);
        stickyHeaderDecoration = cBuilder.build();
        superRecyclerView.addItemDecoration(stickyHeaderDecoration);
    }

    private void refreshOptionsMenu() {
        if (getActivity() != null) {
            // With the toolbar menu, onPrepareOptionsMenu is run on it directly. With the activity
            // menu, invalidateOptionsMenu makes the activity rebuild it.
            if (!usesActivityOptionsMenu()) {
                onPrepareOptionsMenu(toolbar.getMenu());
            } else {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    private boolean handleDetailsArgument() {
        // The details bundle in the arguments is used once: it is replaced with null after being
        // shown, so a later load does not reopen it. Returns true only when something was shown.
        if (IrisUtils.isTabletLandscape()) {
            Bundle bundle = this.getArguments();
            if (bundle != null && bundle.getBundle("details") != null) {
                Bundle details = bundle.getBundle("details");
                ((HomeScreenActivity) getActivity()).showMessageDetails(details, null);
                bundle.putBundle("details", null);
                return true;
            }
        }

        return false;
    }

    private boolean hasBroadcastItems() {
        if (messageAdapter != null) {
            int size = messageAdapter.getItemCount();
            // Scans rows from the top and stops at the first row of view type 1. Returns true if a
            // view type 2 row appears before that. Example: types [2,1] give true, [0,1,2] give
            // false, [0,0] give false.
            for (int i = 0; i < size; i++) {
                if (messageAdapter.getMessage(i).getMessageViewType() == 1) {
                    break;
                }

                if (messageAdapter.getMessage(i).getMessageViewType() == 2) {
                    return true;
                }

            }
        }
        return false;
    }

    public void leaveAllRooms() {
        if (messageAdapter != null) {
            // Does nothing until the message adapter exists; after that it delegates to
            // MUCManager.leaveAllRooms.
            MUCManager.getInstance().leaveAllRooms();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<MessageBean>> loader) {
        try {
            // The adapter is emptied and redrawn so it keeps no rows from the result being reset.
            // Exceptions are logged.
            if (messageAdapter != null) {
                messageAdapter.clearMessages();
                messageAdapter.refresh();
            }
        } catch (Exception e) {
            AppLogger.logException(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onDestroyView() {
        // The toolbar badge is hidden before the view is torn down.
        unreadBadge.setVisibility(View.GONE);
        if (getResources().getBoolean(R.bool.isTablet)) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides any progress still showing from onStart, the leave-room click or another path, so
        // it does not outlive the fragment.
        IrisUtils.hideProgress();

        if (messageManager != null) {
            // Uses the same key as registerObserver in onCreate. messageManager is then nulled, so
            // later null-guarded calls such as onStart's reload are skipped.
            messageManager.removeMessage(MessagesFragment.class.getSimpleName());
            messageManager = null;
        }
        // The activity's home button is reset only when the activity stays alive and this fragment
        // used its menu.
        if (getActivity() != null && !getActivity().isFinishing() && usesActivityOptionsMenu()) {
            ((HomeScreenActivity) getActivity()).configureHomeButton(false, (View.OnClickListener) null, -1);
        }
        if (animationThread != null) {
            // Interrupting wakes the animation thread from Thread.sleep and ends the hint early.
            animationThread.interrupt();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (messageManager != null) {
            // Progress is shown only while messages is null. The loader is then forced to reload,
            // so the list is refreshed each time the fragment starts.
            if (messages == null) {
                IrisUtils.showProgress(getActivity(), "");
            }
            reloadMessages();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Any progress indicator is hidden when the fragment stops, matching onStart.
        IrisUtils.hideProgress();
    }

    public void filterMessages(String query) {
        if (messageAdapter != null) {
            // Filtering goes through the adapter's Filter, which runs asynchronously. The query is
            // ignored while there is no adapter.
            messageAdapter.getFilter().filter(query);
        }
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();

        Bundle rootBundleData = null;
        // selectedBean is taken from the view's tag when that tag is a MessageBean. Otherwise it
        // keeps its earlier value, which the branches below and onMenuItemClick then use.
        if (view.getTag() != null && view.getTag() instanceof MessageBean) {
            selectedBean = (MessageBean) view.getTag();
        }

        boolean isWebexRoom = false;
        // A conversation counts as a Webex room when its cached vCard selects the webex platform
        // and either the other party is not the signed-in user or Webex cross-launch is on. The
        // expression reduces to !isLoggedInUser || crossLaunch.
        if (selectedBean != null && messageAdapter != null) {
            VCardBean vCardBean =
                    messageAdapter.getVCard(selectedBean.getWindowId());
            if (vCardBean != null
                    && "webex".equalsIgnoreCase(vCardBean.getPlatformSelection())) {
                String contactId;
                // For group chats the other party is the recipient when this user sent the latest
                // message, and the sender otherwise. Other types use the bean's contactId. The
                // same rule recurs in onClick, onMenuItemClick, startCall, updateVCards and
                // MessageProcessor.
                if ("groupchat".equalsIgnoreCase(selectedBean.getType())) {
                    if (selectedBean.isSender()) {
                        contactId = selectedBean.getTo();
                    } else {
                        contactId = selectedBean.getFrom();
                    }
                } else {
                    contactId = selectedBean.getContactId();
                }

                boolean isLoggedInUser =
                        !TextUtils.isEmpty(contactId)
                                && contactId.equalsIgnoreCase(
                                HttpManager.getInstance().getCurrentJid());

                isWebexRoom = !isLoggedInUser || (isLoggedInUser && IrisUtils.isWebexCrossLaunchEnabled());
            }
        }

        // Only the More swipe button gets the conversation menu. Its items are then shown, hidden,
        // retitled or removed by conversation type.
        if (view.getId() == R.id.swipeMore) {
            inflater.inflate(R.menu.message_history_menu, menu);
            // With BroadWorks Anywhere on and no Webex room, Call Room is relabelled Join Room.
            if (!isWebexRoom && IrisUtils.isBroadWorksAnywhereEnabled()) {
                MenuItem menuItem = menu.findItem(R.id.call_room);
                if (menuItem != null) {
                    menuItem.setTitle(R.string.join_room);
                }
            }

            if (isWebexRoom) {
                // For Webex rooms Call Room is hidden, while the join entry keeps the Join Room
                // title and onMenuItemClick opens the Webex URL for it.
                menu.findItem(R.id.call_room).setVisible(false);
            }

            String type = null;
            if (selectedBean != null) {
                type = selectedBean.getType();
            }

            if (type != null) {
                // One-to-one chats show the room entry only with My Room enabled. It is titled
                // Leave Room when MUCManager already holds the other party's room and Join Room
                // otherwise; it is always Join Room for Webex rooms.
                if (type.equalsIgnoreCase("chat")) {
                    if (IrisUtils.isMyRoomEnabled()) {
                        menu.findItem(R.id.join_room).setVisible(true);
                        String impId = null;
                        if (selectedBean.isSender()) {
                            impId = selectedBean.getTo();
                        } else {
                            impId = selectedBean.getFrom();
                        }

                        String roomId = IrisUtils.getRoomId(null, impId);
                        if (isWebexRoom
                                || !MUCManager.getInstance().containsRoom(roomId)) {
                            menu.findItem(R.id.join_room).setTitle(R.string.join_room);
                        } else {
                            menu.findItem(R.id.join_room).setTitle(R.string.menu_leave_room);
                        }

                    } else {
                        menu.findItem(R.id.join_room).setVisible(false);
                    }
                } else if (type.equalsIgnoreCase("groupalias")) {
                    // Group aliases lose the profile, call and join entries.
                    menu.removeItem(R.id.viewProfile);
                    menu.removeItem(R.id.call_room);
                    menu.removeItem(R.id.join_room);
                } else if (type.equalsIgnoreCase("groupbroadcast")
                        || type.equalsIgnoreCase("groupalert")) {
                    // For broadcasts and alerts this user sent, mark read is dropped and the room
                    // is looked up by the from address, matching the swap in onMenuItemClick's
                    // join_room case. Received ones show the profile entry and, when unread
                    // messages remain, mark read.
                    if (selectedBean.isSender()) {
                        menu.removeItem(R.id.mark_read);
                        if (IrisUtils.isMyRoomEnabled()) {
                            String roomId = IrisUtils.getRoomId(null, selectedBean.getFrom());
                            menu.findItem(R.id.join_room).setVisible(true);
                            if (isWebexRoom
                                    || !MUCManager.getInstance().containsRoom(roomId)) {
                                menu.findItem(R.id.join_room).setTitle(R.string.join_room);
                            } else {

                                menu.findItem(R.id.join_room).setTitle(R.string.menu_leave_room);
                            }

                        } else {
                            menu.findItem(R.id.join_room).setVisible(false);
                        }
                        menu.removeItem(R.id.viewProfile);
                        menu.removeItem(R.id.call_room);
                    } else {

                        menu.findItem(R.id.viewProfile).setVisible(true);
                        int unreadCount = MessageHistoryManager.getInstance()
                                .getUnreadCount(selectedBean.getWindowId());

                        if (unreadCount > 0) {
                            menu.findItem(R.id.mark_read).setVisible(true);
                        }
                        menu.removeItem(R.id.call_room);
                        menu.removeItem(R.id.join_room);
                    }
                } else if (type.equalsIgnoreCase("groupchat")) {
                    // In group chats the profile entry is removed when the other party is the
                    // signed-in user. The room entry here only ever offers Join Room, and it is
                    // hidden once the room is held.
                    if (HttpManager.getInstance().getCurrentJid().equalsIgnoreCase(
                            selectedBean.isSender() ? selectedBean.getTo() : selectedBean.getFrom())) {
                        menu.removeItem(R.id.viewProfile);
                    }
                    if (IrisUtils.isMyRoomEnabled()) {
                        String impId = null;
                        if (selectedBean.isSender()) {
                            impId = selectedBean.getTo();
                        } else {
                            impId = selectedBean.getFrom();
                        }

                        String roomId = IrisUtils.getRoomId(null, impId);
                        if (isWebexRoom
                                || !MUCManager.getInstance().containsRoom(roomId)) {
                            menu.findItem(R.id.join_room).setVisible(true);
                            menu.findItem(R.id.join_room).setTitle(R.string.join_room);

                        } else {
                            menu.findItem(R.id.join_room).setVisible(false);
                        }

                    } else {
                        menu.findItem(R.id.join_room).setVisible(false);
                    }

                    menu.removeItem(R.id.call_room);
                } else if (type.equalsIgnoreCase("SMS")) {
                    // SMS conversations get neither call nor join; any other type loses only join.
                    menu.removeItem(R.id.call_room);
                    menu.removeItem(R.id.join_room);
                } else {
                    menu.removeItem(R.id.join_room);
                }
            }


        /*
         * Call Room is hidden when rooms are not visible, or, outside UCaaS mode,
         * when the contact has neither a bridge id nor a room id
         */
            if (!IrisUtils.isMyRoomVisible()) {
                menu.removeItem(R.id.call_room);
            } else {
                if (!IrisUtils.isUcaasMode()) {
                    String bridgeId = null;
                    String roomId = null;

                    // contactId follows the group chat rule. The contact's number of type 3
                    // supplies the bridge address and the pin1 room id, and Call Room stays only
                    // if either one is non-empty.
                    String contactId =
                            selectedBean.getType().equalsIgnoreCase("groupchat")
                                    ? (selectedBean.isSender()
                                    ? selectedBean.getTo()
                                    : selectedBean.getFrom())
                                    : selectedBean.getContactId();

                    Contact contact = ContactsManager.getInstance().getContactByUserId(contactId);
                    if (contact != null) {
                        ContactDetail2 contactNumber =
                                ContactsManager.getInstance().findNumberByType(contact, 3);

                        if (contactNumber != null) {
                            bridgeId = contactNumber.getAddress();
                            roomId = contactNumber.getPin1();
                        }
                    }

                    if (TextUtils.isEmpty(bridgeId) && TextUtils.isEmpty(roomId)) {
                        menu.removeItem(R.id.call_room);
                    }
                }
            }

            // mark read is removed when the conversation has no unread messages, even if a type
            // branch above had made it visible.
            int unreadCount = MessageHistoryManager.getInstance().getUnreadCount(selectedBean.getWindowId());

            if (unreadCount == 0) {
                menu.removeItem(R.id.mark_read);
            }
        }
        // The root view and the Call swipe button get the dialing menu. A Bundle stored on the
        // view under the R.id.data tag, if present, travels with every item as the "menuItemView"
        // extra.
        if (view == rootView || view.getId() == R.id.swipeCall) {
            inflater.inflate(R.menu.dialing_service_menu, menu);
            rootBundleData = (Bundle) view.getTag(R.id.data);
        }

        // Every item, from either menu, gets this fragment as its click listener, so
        // onMenuItemClick handles them all.
        int n1 = menu.size();

        for (int i = 0; i < n1; i++) {
            if (rootBundleData != null) {
                Intent intent = new Intent();
                intent.putExtra("menuItemView", rootBundleData);
                menu.getItem(i).setIntent(intent);
            }
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    private void markConversationRead(MessageBean detail) {
        // The unread count is read before the status update, so the analytics event reports how
        // many messages were marked. A conversation with nothing unread causes no write and no
        // reload.
        int unreadCount = MessageHistoryManager.getInstance().getUnreadCount(detail.getWindowId());

        if (detail != null && unreadCount > 0) {
            // Status 2 is the same value the mark-all paths pass to updateAllMessageStatus.
            messageManager.updateMessageStatus(detail.getWindowId(), 2);
            Analytics.getInstance().getInternalEvents().logMessagesMarkedRead("conversation", unreadCount);

            // Reloading lets the loader bring the new status into the rows and unread counts.
            reloadMessages();
        }
    }

    private void reloadMessages() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Uses the same id, 9001, as loadMessages. Before initLoader has run there is no
            // loader and nothing happens. forceLoad starts a new load even when data was already
            // delivered.
            Loader<Object> loader = getLoaderManager().getLoader(9001);
            if (loader != null) {
                AppLogger.logVerbose(TAG, "Force load in reloadMessageHistory()");
                loader.forceLoad();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // One handler serves the new-chat label, the FAB, the unread badge and each row's swipe
        // buttons. Swipe buttons carry their row's MessageBean as the view tag.
        switch (view.getId()) {
            case R.id.joinRoom:
                AppLogger.logDebug(TAG, "Onclick of Join Room Button");
                ((IrisApp) getActivity().getApplicationContext()).getDatabaseManager();
                MessageBean msgBean = (MessageBean) view.getTag();
                if (msgBean != null) {
                    VCardBean vCardBean =
                            messageAdapter.getVCard(msgBean.getWindowId());
                    // Webex rooms open the meetings URL, or show a toast when it is empty, and the
                    // break leaves the switch without the XMPP room join below. For the signed-in
                    // user's own Webex room, this happens only with cross-launch on.
                    if (vCardBean != null && "webex".equalsIgnoreCase(vCardBean.getPlatformSelection())) {
                        String contactId;
                        if ("groupchat".equalsIgnoreCase(msgBean.getType())) {
                            if (msgBean.isSender()) {
                                contactId = msgBean.getTo();
                            } else {
                                contactId = msgBean.getFrom();
                            }
                        } else {
                            contactId = msgBean.getContactId();
                        }

                        boolean isLoggedInUser = !TextUtils.isEmpty(contactId) && contactId.equalsIgnoreCase(HttpManager.getInstance().getCurrentJid());
                        if (!isLoggedInUser || IrisUtils.isWebexCrossLaunchEnabled()) {

                            String webexUrl = vCardBean.getWebexMeetingsUrl();
                            if (!TextUtils.isEmpty(webexUrl)) {
                                IrisUtils.openUrl(webexUrl);
                            } else {
                                AppLogger.logDebug(TAG, "RoomId is null failed to Join Room");
                                Toast.makeText(getActivity(), getString(R.string.room_info_not_available),
                                        Toast.LENGTH_LONG).show();
                            }
                            break;
                        }
                    }
                    String impId;
                    if (msgBean.isSender()) {
                        impId = msgBean.getTo();
                    } else {
                        impId = msgBean.getFrom();
                    }

                    // Otherwise the room id is derived from the other party's address. A null room
                    // id shows a toast instead of joining.
                    String roomId = IrisUtils.getRoomId(null, impId);
                    if (roomId != null) {
                        ((HomeScreenActivity) getActivity()).joinRoom2(roomId, impId);
                    } else {
                        AppLogger.logDebug(TAG, "RoomId is null failed to Join Room");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available),
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.swipeDelete:
                // Delete first marks the conversation read. It then deletes it in the manager and,
                // only when that returns true, removes it from the adapter and refreshes the
                // app-level unread badge.
                MessageBean bean = (MessageBean) view.getTag();
                if (bean != null) {
                    markConversationRead(bean);
                }
                int totalCount = messageManager.getMessageCount(bean.getWindowId());
                Analytics.getInstance().getInternalEvents().logConversationOpened(bean.getType(),
                        totalCount);

                boolean bRet = MessageHistoryManager.getInstance().deleteConversation(bean.getWindowId());
                if (bRet) {
                    messageAdapter.removeMessage(bean);
                    ((IrisApp) getActivity().getApplicationContext()).refreshUnreadBadge();
                }
                break;
            case R.id.newChat:
            // The empty-view label and the FAB both start a new chat the same way.
            case R.id.fab_image_button:
                ((HomeScreenActivity) getActivity()).openNewChat(true, null, 2);
                break;
            case R.id.swipeMore:
                // More opens the context menu that onCreateContextMenu builds for this view.
                IrisUtils.openContextMenu(this, view);
                break;
            case R.id.swipeProfile:
                MessageBean messageBean = (MessageBean) view.getTag();
                // A missing bean or an empty contactId shows an error toast instead of opening
                // contact details.
                if (messageBean == null || TextUtils.isEmpty(messageBean.getContactId())) {
                    AppLogger.logDebug(TAG, "either messageBeen is null or contactId");
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                    break;
                }
                Bundle bundle = new Bundle();
                bundle.putString("contactId", messageBean.getContactId());
                ((HomeScreenActivity) getActivity()).showContactDetails(bundle);
                break;

            case R.id.unreadcount:
                // Tapping the badge asks for confirmation, then marks every message read with the
                // same steps as the Mark action in onOptionsItemSelected.
                IrisUtils.showAlertDialog(
                        getActivity(),
                        "",
                        getString(R.string.title_mark_all_messages_read),
                        getString(R.string.action_mark),
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    int totalUnreadCount =
                                            messageManager.getUnreadMessageCount();
                                    Analytics.getInstance().getInternalEvents().logMessagesMarkedRead("all",
                                            totalUnreadCount);
                                    messageManager.updateAllMessageStatus(2);
                                    reloadMessages();
                                } else {
                                    dialog.dismiss();
                                }
                            }
                        }
                );
                break;

            case R.id.leaveRoom:
                AppLogger.logDebug(TAG, "Onclick of Leave Room");
                // Leave room derives the room id from the other party and shows progress. In this
                // class, that progress is hidden by onStop, onDestroy, or onLoadFinished once
                // newTextReceived is set.
                bean = (MessageBean) view.getTag();
                String lRoomId = IrisUtils.getRoomId(null,
                        bean.isSender() ? bean.getTo() : bean.getFrom());

                IrisUtils.showProgress(getActivity(), "");
                MUCManager.getInstance().leaveRoom(lRoomId, false);
                break;

            case R.id.swipeCall:
                String label;
                // The Call swipe button's text shows which action it offers. It is compared,
                // ignoring case, with the join or call-room label from resources after
                // Html.fromHtml strips its markup.
                if (IrisUtils.isBroadWorksAnywhereEnabled()) {
                    label = Html.fromHtml(getString(R.string.btn_join_room)).toString();
                } else {
                    label = Html.fromHtml(getString(R.string.call_room_swipe_btn)).toString();
                }

                boolean callRoom = ((Button) view).getText().toString().equalsIgnoreCase(label);
                // A room call first refreshes the party's vCard. With VoIP on, it opens the
                // dialing menu with dialRoom set, so both voice and video dial the room; otherwise
                // it dials the room with call type 1. A plain call opens the dialing menu when
                // canDialWithVoip allows, else dials directly with type 1.
                if (callRoom) {
                    MessageBean msgbean = (MessageBean) view.getTag();
                    String lContactId;
                    if ("groupchat".equalsIgnoreCase(msgbean.getType())) {
                        if (msgbean.isSender()) {
                            lContactId = msgbean.getTo();
                        } else {
                            lContactId = msgbean.getFrom();
                        }
                    } else {
                        lContactId = msgbean.getContactId();
                    }
                    if (!TextUtils.isEmpty(lContactId)) {
                        HttpManager.getInstance().fetchVCard(lContactId);
                    }
                    if (DialManager.getInstance().isVoipCallEnabled()) {

                        Bundle b = new Bundle();
                        b.putBoolean("dialRoom", true);
                        IrisUtils.openContextMenuWithData(this, view, b);
                    } else {
                        startCall((MessageBean) view.getTag(), true, 1);
                    }
                } else if (DialManager.getInstance().canDialWithVoip()) {
                    IrisUtils.openContextMenu(this, view);
                } else {
                    startCall((MessageBean) view.getTag(), false, 1);
                }

                break;
        }
    }

    @Override
    public int[] getMenuOptionIds() {
        // Mark comes first in every case. Offline drops New Broadcast, and the disableBroadcast
        // resource drops it online too. Leave All Joined Rooms appears only when hasBroadcastItems
        // is true and the signed-in user has a UCaaS detail.
        int optionMenuArray[];
        if (NetworkStatus.getInstance().isConnected(getActivity())) {
            if (hasBroadcastItems() && IrisUtils.hasUcaasDetail(HttpManager.getInstance().getCurrentJid())) {
                if (getResources().getBoolean(R.bool.disableBroadcast)) {
                    optionMenuArray =
                            new int[]{
                                    R.id.action_mark,
                                    R.id.action_leave_all_joined_rooms,
                                    R.id.action_search
                            };
                } else {
                    optionMenuArray =
                            new int[]{
                                    R.id.action_mark,
                                    R.id.action_new_broadcast,
                                    R.id.action_leave_all_joined_rooms,
                                    R.id.action_search
                            };
                }
            } else {
                if (getResources().getBoolean(R.bool.disableBroadcast)) {
                    optionMenuArray =
                            new int[]{
                                    R.id.action_mark,
                                    R.id.action_search
                            };
                } else {
                    optionMenuArray =
                            new int[]{
                                    R.id.action_mark,
                                    R.id.action_new_broadcast,
                                    R.id.action_search
                            };
                }
            }
        } else {
            if (hasBroadcastItems() && IrisUtils.hasUcaasDetail(HttpManager.getInstance().getCurrentJid())) {
                optionMenuArray =
                        new int[]{
                                R.id.action_mark,
                                R.id.action_leave_all_joined_rooms,
                                R.id.action_search
                        };
            } else {
                optionMenuArray =
                        new int[]{
                                R.id.action_mark,
                                R.id.action_search
                        };
            }
        }

        int[] menuArray;
        // New SMS is inserted at index 2: arraycopy takes the first two ids, action_new_sms goes
        // third, and the rest shift right. Example: {mark, new_broadcast, leave_all, search}
        // becomes {mark, new_broadcast, new_sms, leave_all, search}, and {mark, search} becomes
        // {mark, search, new_sms}. Every branch yields at least two ids.
        if (IrisUtils.isSmsEnabled()) {
            menuArray = new int[optionMenuArray.length + 1];
            System.arraycopy(optionMenuArray, 0, menuArray, 0, 2);
            menuArray[2] = R.id.action_new_sms;
            System.arraycopy(optionMenuArray, 2, menuArray, 3, optionMenuArray.length - 2);

        } else {
            menuArray = optionMenuArray;
        }

        return menuArray;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Mark logs the total unread count, sets status 2 on every message and reloads. The other
        // actions hand off to the activity or a dialog and set handledMenu to false, which becomes
        // the return value.
        boolean handledMenu = true;
        switch (item.getItemId()) {
            case R.id.action_mark:
                AppLogger.logVerbose(TAG, "Marking all the messages to read status");
                int totalUnreadCount = messageManager.getUnreadMessageCount();
                Analytics.getInstance().getInternalEvents().logMessagesMarkedRead("all", totalUnreadCount);

                messageManager.updateAllMessageStatus(2);
                reloadMessages();
                break;

            case R.id.action_new_broadcast:
                ((HomeScreenActivity) getActivity()).openNewChat(false, null, 4);
                handledMenu = false;
                break;

            case R.id.action_new_sms:
                AppLogger.logDebug(TAG, "Launching New SMS Screen.");
                ((HomeScreenActivity) getActivity()).openNewChat(false, null, 16);
                handledMenu = false;
                break;

            case R.id.action_leave_all_joined_rooms:
                AppLogger.logDebug(TAG, "Onclick of Leave All the Joined Rooms");

                // Leaving all rooms needs confirmation. The positive button calls leaveAllRooms,
                // which does nothing before the adapter exists.
                IrisUtils.showAlertDialog(
                        getActivity(),
                        getString(R.string.leave_all_rooms_dialog_title),
                        getString(R.string.leave_all_room_message),
                        getString(R.string.leave_rooms),
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    AppLogger.logDebug(TAG, "Onclick of Leave Room");
                                    leaveAllRooms();
                                } else {
                                    dialog.dismiss();
                                }
                            }
                        });
                handledMenu = false;
                break;

            case R.id.action_broadcast_all:

                ((HomeScreenActivity) getActivity()).openNewChat(false, null, 8);
                handledMenu = false;
                break;
            case R.id.action_search:
                handledMenu = false;
                break;
            default:
                // Ids not listed here fall through to the superclass.
                handledMenu = super.onOptionsItemSelected(item);
                break;
        }

        return handledMenu;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // dialToCallRoom is true only when the item carries the "menuItemView" Bundle from
        // onCreateContextMenu with dialRoom set. Without that extra it stays false.
        boolean dialToCallRoom = false;

        Intent intent = item.getIntent();
        if (intent != null) {
            Bundle rootBundle = intent.getBundleExtra("menuItemView");
            if (rootBundle != null) {
                dialToCallRoom = rootBundle.getBoolean("dialRoom");
            }
        }

        String contactId;
        // contactId follows the group chat rule. It is computed from selectedBean before the
        // switch, so onCreateContextMenu must already have set selectedBean.
        if (selectedBean.getType().equalsIgnoreCase("groupchat")) {
            if (selectedBean.isSender()) {
                contactId = selectedBean.getTo();
            } else {
                contactId = selectedBean.getFrom();
            }
        } else {
            contactId = selectedBean.getContactId();
        }

        switch (item.getItemId()) {
            case R.id.call_room:
                if (selectedBean != null) {
                    String lContactId;
                    if ("groupchat".equalsIgnoreCase(selectedBean.getType())) {
                        if (selectedBean.isSender()) {
                            lContactId = selectedBean.getTo();
                        } else {
                            lContactId = selectedBean.getFrom();
                        }
                    } else {
                        lContactId = selectedBean.getContactId();
                    }
                    if (!TextUtils.isEmpty(lContactId)) {
                        HttpManager.getInstance().fetchVCard(lContactId);
                    }
                }
                // With VoIP, the dialing menu is reopened on rootView 100 ms later with dialRoom
                // set, so its voice and video items then dial the room; rootView gets the dialing
                // menu in onCreateContextMenu. Without VoIP, the contact is dialed directly with
                // call type 1.
                if (DialManager.getInstance().isVoipCallEnabled()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Bundle b = new Bundle();
                            b.putBoolean("dialRoom", true);
                            IrisUtils.openContextMenuWithData(MessagesFragment.this, rootView, b);
                        }
                    }, 100);
                } else {
                    Contact contact = ContactsManager.getInstance().getContactByUserId(contactId);
                    DialManager.getInstance().dialContact(getActivity(), contact, 1);
                }
                break;

            case R.id.join_room:
                AppLogger.logDebug(TAG, "Onclick of Join Room from swipe options More button");
                if (selectedBean != null) {
                    String lContactId;
                    if ("groupchat".equalsIgnoreCase(selectedBean.getType())) {
                        if (selectedBean.isSender()) {
                            lContactId = selectedBean.getTo();
                        } else {
                            lContactId = selectedBean.getFrom();
                        }
                    } else {
                        lContactId = selectedBean.getContactId();
                    }
                    if (!TextUtils.isEmpty(lContactId)) {
                        HttpManager.getInstance().fetchVCard(lContactId);
                    }
                    VCardBean vCardBean =
                            messageAdapter.getVCard(selectedBean.getWindowId());
                    // Webex rooms open the meetings URL and break out of the switch, as in
                    // onClick's join room case.
                    if (vCardBean != null && "webex".equalsIgnoreCase(vCardBean.getPlatformSelection())) {
                        boolean isLoggedInUser = !TextUtils.isEmpty(lContactId) && lContactId.equalsIgnoreCase(HttpManager.getInstance().getCurrentJid());
                        if (!isLoggedInUser || IrisUtils.isWebexCrossLaunchEnabled()) {
                            String webexUrl = vCardBean.getWebexMeetingsUrl();
                            if (!TextUtils.isEmpty(webexUrl)) {
                                IrisUtils.openUrl(webexUrl);
                            } else {
                                AppLogger.logDebug(TAG, "RoomId is null failed to Join Room");
                                Toast.makeText(
                                        getActivity(),
                                        getString(R.string.room_info_not_available),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                            break;
                        }
                    }
                }

                ((IrisApp) getActivity().getApplicationContext()).getDatabaseManager();

                // The room id normally comes from the other party. Broadcasts and alerts swap it:
                // from when this user sent, to otherwise, matching the lookup in
                // onCreateContextMenu.
                String impId = selectedBean.isSender() ? selectedBean.getTo() : selectedBean.getFrom();
                if (selectedBean.getType().equalsIgnoreCase("groupbroadcast")
                        || selectedBean.getType().equalsIgnoreCase("groupalert")) {
                    if (selectedBean.isSender()) {
                        impId = selectedBean.getFrom();
                    } else {
                        impId = selectedBean.getTo();
                    }
                }

                String roomId = IrisUtils.getRoomId(null, impId);

                // The item toggles. A room MUCManager already holds is left; any other is joined
                // through the activity.
                if (roomId != null) {
                    if (MUCManager.getInstance().containsRoom(roomId)) {
                        MUCManager.getInstance().leaveRoom(roomId, false);
                    } else {
                        ((HomeScreenActivity) getActivity()).joinRoom2(roomId, impId);
                    }
                } else {
                    AppLogger.logDebug(TAG, "RoomId is null failed to Join Room");
                    Toast.makeText(getActivity(), getString(R.string.room_info_not_available),
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.voice_call:
                // Group chats and calls opened with dialRoom go through the room path of
                // startCall; everything else calls the contact directly. Type 1 here and type 2
                // below are the values the voice and video items pass.
                AppLogger.logDebug(TAG, "Initiating voice call");
                // Voice call start
                if (dialToCallRoom || "groupchat".equalsIgnoreCase(selectedBean.getType())) {
                    startCall(selectedBean, true, 1);
                } else {
                    startCall(selectedBean, false, 1);
                }
                break;

            case R.id.video_call:
                AppLogger.logDebug(TAG, "Initiating video call");
                // Video call start
                if (dialToCallRoom || "groupchat".equalsIgnoreCase(selectedBean.getType())) {
                    startCall(selectedBean, true, 2);
                } else {
                    startCall(selectedBean, false, 2);
                }
                break;
            case R.id.viewProfile:
                // Profile uses the contactId computed before the switch, so for group chats it is
                // the other party's address.
                if (!TextUtils.isEmpty(contactId)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("contactId", contactId);
                    ((HomeScreenActivity) getActivity()).showContactDetails(bundle);
                } else {
                    AppLogger.logDebug(TAG, "contactId is null");
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.mark_read:
                AppLogger.logVerbose(TAG, "Marking all the message to read status for the current conversation");
                markConversationRead(selectedBean);
                break;

        } // switch end

        // Every click is reported as handled, whichever branch ran.
        return true;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh closes any expanded search view and asks HttpManager to sync messages.
        // The list itself changes only when a later load delivers data.
        if (toolbar != null) {
            toolbar.collapseActionView();
        }
        HttpManager manager = HttpManager.getInstance();
        manager.syncMessages();
    }

    private void updateUnreadBadge(int unreadCount) {
        // Counts above 99 show "99+" with the text size set to 10, and zero or less hides the
        // badge. Example: 150 gives "99+", 42 gives "42", and 0 hides it.
        if (unreadCount > 0) {
            unreadBadge.setVisibility(View.VISIBLE);
            if (unreadCount > 99) {
                unreadBadge.setTextSize(10);
                unreadBadge.setText(String.valueOf(99) + "+");
            } else {
                unreadBadge.setText(String.valueOf(unreadCount));
            }
        } else {
            unreadBadge.setVisibility(View.GONE);
        }
    }

    public void setFabVisible(boolean isVisible) {
        // Does nothing before initViews has found the button.
        if (fabButton != null) {
            if (isVisible) {
                fabButton.setVisibility(View.VISIBLE);
            } else {
                fabButton.setVisibility(View.GONE);
            }
        }
    }

    private void startCall(MessageBean detail, boolean dialCallRoom, int callType) {
        // No bean or no contactId means no call. Room calls go through dialContact even when no
        // contact is found. Direct calls use the directory contact when one is found and otherwise
        // dial the contactId string through dialNumber.
        if (detail != null) {
            String contactId;

            if (detail.getType().equalsIgnoreCase("groupchat")) {
                if (detail.isSender()) {
                    contactId = detail.getTo();
                } else {
                    contactId = detail.getFrom();
                }
            } else {
                contactId = detail.getContactId();
            }
            if (contactId != null) {
                AppLogger.logVerbose(TAG, "Initiate a call to the contact-" + contactId);
                Contact contact;
                ContactsManager mContactManager = ContactsManager.getInstance();

                contact = mContactManager.getContactByUserId(contactId);

                if (dialCallRoom) {
                    DialManager.getInstance().dialContact(getActivity(), contact, callType);
                } else {
                    if (contact != null) {
                        DialManager.getInstance().dialDirectoryContact(getActivity(), contact, callType);
                    } else {
                        DialManager.getInstance().dialNumber(getActivity(), contactId, callType);
                    }
                }
            }
        }
    }

    public void refreshView() {
        // Builds the toolbar if it was never set up, resets its title, then updates the badge from
        // the manager's unread conversation count.
        if (toolbar == null) {
            AppLogger.logDebug(TAG, "reset toolbar");
            initToolbar();
        }

        resetToolbar();

        if (messageManager != null) {
            unreadCount = messageManager.getUnreadConversationCount();
            updateUnreadBadge(unreadCount);
        }
    }

    public void updateMessageStatus(String windowId, int msgStatus) {
        // Only the adapter's bean is updated and redrawn, with no reload; blank window ids are
        // ignored. On tablets the badge count is read again as well.
        if (messageAdapter != null && !TextUtils.isEmpty(windowId)) {
            MessageBean messageBean = messageAdapter.findMessageByWindowId(windowId);
            if (messageBean != null) {
                messageBean.setMsgStatus(msgStatus);
                messageAdapter.refresh();
            }

            if (getResources().getBoolean(R.bool.isTablet) && messageManager != null) {
                unreadCount = messageManager.getUnreadConversationCount();
                updateUnreadBadge(unreadCount);
            }
        }
    }

    public void restoreSelection(List<MessageBean> data) {
        // Clears the old selection, then looks for the conversation open in MessageDetailsFragment
        // by window id and marks the first match in data, storing its index. With no details
        // fragment, no window id or no match, nothing stays selected.
        if (data != null && data.size() > 0) {
            clearSelection(false);
            MessageDetailsFragment messageDetailsFragment =
                    (MessageDetailsFragment)
                            getActivity()
                                    .getSupportFragmentManager()
                                    .findFragmentByTag(MessageDetailsFragment.LOG_TAG);

            if (messageDetailsFragment != null) {
                MessageBean selectedBean = messageDetailsFragment.getMessage();
                if (messageAdapter != null
                        && selectedBean != null
                        && !TextUtils.isEmpty(selectedBean.getWindowId())) {
                    int count = 0;
                    for (MessageBean messageBean : data) {
                        if (selectedBean.getWindowId().equals(messageBean.getWindowId())) {
                            messageBean.setSelected(true);
                            selectedPosition = count;
                            break;
                        }
                        count++;
                    }
                }
            }
        }
    }

    /**
     * While the keyboard is up the activity hides the messages pane, and onKeyboardHidden shows it
     * again.
     */
    @Override
    protected void onKeyboardShown() {
        ((HomeScreenActivity) getActivity()).setMessagesVisible(false);
    }

    @Override
    protected void onKeyboardHidden() {
        ((HomeScreenActivity) getActivity()).setMessagesVisible(true);
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener listener) {
        // The menu is cleared before main_menu is inflated, so repeated setup does not duplicate
        // items. onPrepareOptionsMenu then prepares it, and the activity attaches its search
        // handling.
        if (toolbar.getMenu() != null) {
            toolbar.getMenu().clear();
        }

        toolbar.inflateMenu(R.menu.main_menu);
        toolbar.setOnMenuItemClickListener(listener);

        onPrepareOptionsMenu(toolbar.getMenu());
        ((HomeScreenActivity) getActivity()).initSearchMenu(toolbar.getMenu());
        // In split view, the dialog's navigation icon becomes a tinted close icon; otherwise the
        // activity's home button is reset.
        if (baseDialogFragment != null) {
            ((SplitViewFragment) baseDialogFragment)
                    .setNavigation(
                            IrisUtils.getTintedDrawable(
                                    R.drawable.action_top_nav_close_icon,
                                    R.color.ContentBackground),
                            null,
                            false);
        } else {
            ((HomeScreenActivity) getActivity()).configureHomeButton(false, (View.OnClickListener) null, -1);
        }
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        // Toolbar item clicks go through the same logic as the options menu.
        return onOptionsItemSelected(item);
    }

    @Override
    protected void setNavigation(boolean handlingMenu, int icon, View.OnClickListener listener) {
        ((HomeScreenActivity)getActivity()).configureHomeButton(handlingMenu, listener, icon);
    }

    // True on phones when messaging is not the landing page
    private boolean usesActivityOptionsMenu() {
        boolean isLandingPage =
                ((HomeScreenActivity) getActivity()).getLandingPage() == DeploymentModel.TargetType.MESSAGING;
        return !isLandingPage && !getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Receives change URIs from MessageHistoryManager on the fragment's handler. For each URI it
     * decides whether to reload, redraw the adapter or refresh the profile header.
     */
    class MessageObserver extends ContentObserver {

        public MessageObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                final Activity activity = getActivity();
                if (activity != null) {
                    AppLogger.logVerbose(TAG, "Updating the Message screen " + uri.toString());
                    // Message updates match by prefix, so any URI under messageupdate reloads,
                    // including the /server variant below. The MUC room list URI must match
                    // exactly. Both set newTextReceived.
                    if (uri.toString().startsWith(getString(R.string.messageupdate))
                            || uri.toString().equals(getString(R.string.mucroomlistupdate))) {
                        newTextReceived = true;
                        // IrisUtils.isAvailable gates the sound: it plays only while the flag is
                        // set, and the flag is cleared right after. Later updates stay silent
                        // until other code sets it again.
                        if (IrisUtils.isAvailable) {
                            IrisUtils.playNotificationSound(R.raw.newtext);
                        }
                        IrisUtils.isAvailable = false;
                        reloadMessages();
                        // After a server update, if no conversation is left unread, pending
                        // message notifications are cancelled.
                        if (uri.toString().equals(getString(R.string.messageupdate) + "/server")) {
                            if (messageManager != null) {
                                int totalUnreadCount = messageManager.getUnreadConversationCount();
                                AppLogger.logDebug(TAG, "totalUnreadCount " + totalUnreadCount);
                                if (totalUnreadCount == 0) {
                                    messageManager.cancelMessageNotifications();
                                }
                            }
                        }
                    } else if (uri.toString().equals(getString(R.string.vcardupdate))) {
                        ((HomeScreenActivity) getActivity()).refreshProfileHeader();
                        // A vCard change refreshes the profile header and redraws rows without
                        // reloading.
                        messageAdapter.refresh();
                    } else if (uri.toString().equals(getString(R.string.messagestatusupdate))) {
                        // Status changes and sent messages reload; any other URI only redraws the
                        // current rows.
                        reloadMessages();
                    } else if (uri.toString().equals(getString(R.string.messageupdate_send))) {
                        reloadMessages();
                    } else if (uri.toString().equals(getString(R.string.vcardupdate))) {
                        updateVCards();
                    } else {
                        messageAdapter.refresh();
                    }
                }
            } catch (Exception e) {
                // Any exception is logged rather than passed on to the handler.
                AppLogger.logException(TAG, e.getMessage(), e);
            }
        }
    }

    private int findRoomPosition(List<MessageBean> data) {
        // Looks for the room MUCManager reports as newly added and returns its index in data. The
        // mark is cleared only when the room is found, so a later load can still match it. Returns
        // -1 when My Room is off, nothing is pending, or the room is absent.
        if (IrisUtils.isMyRoomEnabled()) {
            String windowId = MUCManager.getInstance().getNewlyAddedRoom();
            if (!TextUtils.isEmpty(windowId)) {
                int position = 0;
                for (MessageBean messageBean : data) {
                    if (windowId.equals(messageBean.getWindowId())) {
                        MUCManager.getInstance().setNewlyAddedRoom(null);
                        return position;
                    }
                    position++;
                }
            }
        }

        return -1;
    }

    public void startSwipeAnimation() {
        // The hint runs only when there are rows, the global SwipeCount preference is false, no
        // hint thread was started before, and the recycler view is not tagged animationDone.
        if (messageAdapter != null
                && messageAdapter.getItemCount() != 0
                && (!PreferenceUtil.getGlobalBoolean("SwipeCount", false))
                && animationThread == null
                && !"animationDone".equals(superRecyclerView.getTag())) {
            animationThread =
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Two cycles of open then close, one second apart, take
                                        // about four seconds in all. The swipe calls are posted to
                                        // the UI thread while the sleeps stay on this thread.
                                        for (int i = 0; i < 2; i++) {
                                            Thread.sleep(1000);
                                            runOnUi(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            messageAdapter.openFirstItemSwipe(
                                                                    superRecyclerView
                                                                            .getRecyclerView());
                                                        }
                                                    });

                                            Thread.sleep(1000);
                                            runOnUi(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            messageAdapter.closeFirstItemSwipe(
                                                                    superRecyclerView
                                                                            .getRecyclerView());
                                                        }
                                                    });
                                        }

                                        // The tag is set only after both cycles finish; an
                                        // interrupt skips it.
                                        superRecyclerView.setTag("animationDone");
                                    } catch (InterruptedException e) {
                                        AppLogger.logException(TAG, e.getLocalizedMessage(), e);
                                    }
                                }
                            });
            animationThread.start();
        }
    }

    public void notifyDataChanged() {
        if (messageAdapter != null) {
            messageAdapter.refresh();
        }
    }

    private void updateVCards() {
        // Rebuilds the adapter's vCard cache, and only with My Room enabled. It clears the cache,
        // then for each row resolves the contact with the group chat rule and loads the vCard by
        // impId, falling back to userId, or by the raw contactId when no contact is found.
        if (IrisUtils.isMyRoomEnabled() && messageAdapter != null) {
            List<MessageBean> list = messageAdapter.getAllMessages();
            if (list != null) {
                messageAdapter.clearVCards();
                DatabaseManager databaseManager = ((IrisApp) getAppContext()).getDatabaseManager();
                for (MessageBean detail : list) {
                    if (detail != null) {
                        String contactId;
                        if ("groupchat".equalsIgnoreCase(detail.getType())) {
                            if (detail.isSender()) {
                                contactId = detail.getTo();
                            } else {
                                contactId = detail.getFrom();
                            }
                        } else {
                            contactId = detail.getContactId();
                        }

                        Contact contact = null;
                        if (contactId != null) {
                            contact = ContactsManager.getInstance().getContact(contactId);
                        }

                        if (messageAdapter.getVCard(detail.getWindowId()) == null) {
                            VCardBean vCardBean = null;
                            if (contact != null) {
                                vCardBean =
                                        databaseManager.getVCard(
                                                !TextUtils.isEmpty(contact.getImpId())
                                                        ? contact.getImpId()
                                                        : contact.getUserId());
                            } else {
                                vCardBean = databaseManager.getVCard(contactId);
                            }

                            messageAdapter.putVCard(detail.getWindowId(), vCardBean);
                        }
                    }
                }
                messageAdapter.refresh();
            }
        }
    }

    /**
     * Runs a background pass over a loaded list: it resolves each row's contact, caches vCards,
     * loads unread counts, then refreshes the adapter. onLoadFinished reuses one instance,
     * interrupting a running pass before setting new messages and starting a fresh thread.
     */
    private class MessageProcessor implements Runnable {
        List<MessageBean> messages;
        private Thread thread;

        public void setMessages(List<MessageBean> data) {
            // Unread counts are cleared on the adapter right away, so rows show none until the new
            // pass supplies them. The list is copied into a new ArrayList, so later changes to
            // data don't reach the pass.
            messageAdapter.clearUnreadCounts();
            messages = new ArrayList<>(data);
        }

        public void startProcessing() {
            thread = new Thread(this);
            AppLogger.logDebug(TAG, "Start message bean processing");
            thread.start();
        }

        public void stopProcessing() {
            try {
                // interrupt only sets the flag; the pass notices it at its next row.
                if (thread != null && thread.getState() != Thread.State.TERMINATED) {
                    AppLogger.logDebug(TAG, "Stop message bean processing");
                    thread.interrupt();
                }
            } catch (Exception ex) {
                AppLogger.logException(TAG, "Error while interrupt the thread", ex);
            }
        }

        @Override
        public void run() {
            List<MessageBean> list = new ArrayList<MessageBean>(messages);
            if (list != null) {
                DatabaseManager databaseManager =
                        ((IrisApp) getAppContext()).getDatabaseManager();
                int count = 0;
                StringBuilder conversationIds = new StringBuilder();
                // The vCard cache is cleared at the start of each pass, so every window's vCard is
                // looked up again.
                messageAdapter.clearVCards();
                for (MessageBean detail : list) {
                    count++;
                    // Checked once per row. An interrupted pass returns without setting unread
                    // counts or refreshing.
                    if (Thread.currentThread().isInterrupted()) {
                        AppLogger.logDebug(TAG, "Interrupt message bean thread");
                        return;
                    }
                    if (conversationIds.length() > 0) {
                        conversationIds.append(",");
                    }
                    // Window ids are quoted by the database manager and joined with commas,
                    // forming the list for the single unread-count query after the loop.
                    conversationIds.append(databaseManager.quoteValue(detail.getWindowId()));

                    try {
                        AppLogger.logDebug(TAG, "Process message bean");
                        String contactId;
                        if ("groupchat".equalsIgnoreCase(detail.getType())) {
                            if (detail.isSender()) {
                                contactId = detail.getTo();
                            } else {
                                contactId = detail.getFrom();
                            }
                        } else {
                            contactId = detail.getContactId();
                        }

                        Contact contact = null;
                        if (contactId != null) {
                            AppLogger.logDebug(TAG, "Find contact " + contactId);
                            // Contact lookup falls back in order: the contact manager's contact,
                            // the first contact by JID, the manager's contact info, then the XSI
                            // session's contact. Whatever is found, or null, is cached under
                            // contactId.
                            contact = ContactsManager.getInstance().getContact(contactId);
                            if (contact == null) {
                                contact = ContactsManager.getInstance().getFirstContactByJid(
                                        contactId);
                                if (contact == null) {
                                    com.belrito.android.xsilibrary.contact.Contact info = ContactsManager.getInstance().getContactInfo(contactId);
                                    if (info == null) {
                                        info = XsiSessionManager.getInstance().getContactByUserId(contactId);
                                    }
                                    if (info != null) {
                                        contact = ContactsManager.getInstance().convertInfoToContact(info);
                                    }
                                }
                                ContactsManager.getInstance().cacheContact(contact, contactId);
                            }
                        }

                        // With My Room enabled, a missing vCard is loaded by impId or userId, or
                        // by contactId when no contact is found. A null result is passed to
                        // putVCard as well.
                        if (IrisUtils.isMyRoomEnabled()
                                && messageAdapter.getVCard(detail.getWindowId()) == null) {
                            VCardBean vCardBean = null;
                            if (contact != null) {
                                vCardBean =
                                        databaseManager.getVCard(
                                                !TextUtils.isEmpty(contact.getImpId())
                                                        ? contact.getImpId()
                                                        : contact.getUserId());
                            } else {
                                vCardBean = databaseManager.getVCard(contactId);
                            }

                            messageAdapter.putVCard(detail.getWindowId(), vCardBean);
                        }

                    } catch (Exception ex) {
                        // A failure on one row is logged, and the loop moves on to the next.
                        AppLogger.logException(TAG, "Error while execution thread pool", ex);
                    }
                }

                // One query covers all windows; an empty id list skips it.
                if (conversationIds.length() > 0 && databaseManager != null) {
                    Map<String, Integer> unreadCountList =
                            databaseManager.getUnreadCountsByWindow(conversationIds);
                    messageAdapter.setUnreadCounts(unreadCountList);
                }

                // The refresh is posted to the UI thread, because this code runs on the
                // processor's own thread.
                runOnUi(
                        new Runnable() {
                            @Override
                            public void run() {
                                AppLogger.logDebug(TAG, "Message processing done update the UI");
                                messageAdapter.refresh();
                            }
                        });
            }
        }
    }
}
