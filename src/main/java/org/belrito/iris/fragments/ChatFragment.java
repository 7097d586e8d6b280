/*
 * Displays one conversation and its compose area, built around the MessageBean passed in the
 * arguments. onViewCreated resolves the peer or room address and starts a background contact
 * lookup. After a short delay it binds the views and starts ConversationLoader 9002, whose results
 * refill ChatAdapter. ChatContentObserver is registered with the message history and MUC managers
 * in onStart; it reacts to change URIs by forcing that loader to reload and by refreshing group
 * names, room state or the menu. Text goes out through HttpManager and media through
 * AttachmentUploadManager, while the chat type string decides the header, the compose or read-only
 * layout and the toolbar menu.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.ikusicloud.SmartParrot.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.ChatAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.attachments.AttachmentDownloadManager;
import org.belrito.iris.attachments.AttachmentManager;
import org.belrito.iris.attachments.AttachmentUploadManager;
import org.belrito.iris.attachments.AttachmentUploadRequest;
import org.belrito.iris.attachments.AttachmentUtils;
import org.belrito.iris.callbacks.dialog.CallDialogFragment;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.core.FeatureFlags;
import org.belrito.iris.core.HubManager;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.PermissionManager;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.crop.ImageCropper;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.AttachmentDataRecord;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.GroupMsgMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.loader.ConversationLoader;
import org.belrito.iris.interfaces.ChatItem;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.MediaPaths;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.ServiceConfig;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;

/**
 * Fragment that shows a chat conversation and its compose area.
 */

public class ChatFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<List<ChatItem>>,
        MenuItem.OnMenuItemClickListener, View.OnClickListener, Callback<PresenceInfoResponse>

{
    /**
     * Used as the log tag; it equals the simple-name key under which onStart registers the content
     * observer with MessageHistoryManager.
     */
    public static final String TAG = ChatFragment.class.getSimpleName();
    private MessageHistoryManager messageManager;
    private View rootView;
    private RecyclerView chatList;
    private LinearLayoutManager chatLayoutManager;
    private ChatAdapter chatAdapter;
    /**
     * List object handed to ChatAdapter at construction; loader results reach the adapter through
     * clearMessages and addMessages rather than through this field.
     */
    private ArrayList<ChatItem> chatItems;
    private ImageView broadcastIcon;
    private TextView replyToView;
    /**
     * Type string of the seed message. The code branches on "chat", "SMS", "groupchat",
     * "groupchatad", "groupalias", "groupbroadcast" and "groupalert". It picks the header text,
     * the compose or read-only layout and the toolbar items, and it is stamped on each outgoing
     * message.
     */
    private String chatType;
    private String domain;
    /**
     * Address that messages are sent to: the recipient for an outbound seed message and the sender
     * for an inbound one. For "groupchat" it is replaced by the room id derived from it, or by the
     * window id when no room id can be derived.
     */
    private String jid;
    /**
     * Conversation id: passed to the loader as "conversationId" and copied onto every outgoing
     * text and attachment message.
     */
    private String windowId;
    /**
     * Seed message from the arguments. onViewCreated replaces it with the stored copy that has the
     * same message id, when one exists. Most menu and click handlers derive the other party from
     * its sender flag and its to/from fields.
     */
    private MessageBean message;
    private PresenceBean presence;
    private EditText messageInput;
    private TextView sendButton;
    private TextView readOnlyText;
    private ImageView helpIcon;
    private View composeLayout;
    private View readOnlyLayout;
    private View joinRoomParent;
    private Button joinRoomButton;
    private ProgressBar joinRoomSpinner;
    /**
     * Read from the "pagingEnabled" argument. While it is false, updateHeader writes the title,
     * subtitle and presence; while it is true, the header is left as it is.
     */
    private boolean pagingEnabled = false;
    /**
     * Whether sending is allowed. bindViews starts from true and may clear it from the gateway
     * config, the "IM_SERVICE_ENABLED" user preference or ServiceConfig. The text watcher enables
     * the send button only while it is true.
     */
    private boolean imEnabled = true;
    private ImageView sendMediaIcon;
    /**
     * Message to bring into view on the first load. It is set only when a search query arrived,
     * and scrollChatList clears it after one use.
     */
    private String scrollToMsgId;
    private View groupNameLayout;
    private View groupDivider;
    /**
     * Search text from the chat window bundle, handed to ChatAdapter.
     */
    private String queryString;
    /**
     * Action from the chat window bundle; "join" (in any case) makes the delayed binding call
     * autoJoinRoom.
     */
    private String actionString;
    /**
     * Handler bound to the looper of the thread that creates the fragment. It runs the delayed
     * binding, the observer callbacks, the delayed reload and the attachment follow-ups;
     * onDestroyView drops all of its pending work.
     */
    private Handler handler = new Handler();
    /**
     * Phone number used for one-to-one calls: the mobile number of the resolved contact, else its
     * first number, as chosen in updateHeader.
     */
    private String contactName;
    /**
     * Database contact for the other party. The background thread started in onViewCreated writes
     * it, and the action_mark item reads it when dialing.
     */
    private Contact contact;
    /**
     * One observer instance shared by both registrations in onStart. It is created in onCreateView
     * so that it exists before onStart runs.
     */
    private ContentObserver contentObserver = null;
    private View.OnClickListener navigationClickListener;
    private TextView titleView;
    private TextView subtitleView;
    private View presenceLayout;
    private Toolbar toolbar;

    private TextView groupNamesView;
    /**
     * Group members of the seed message, set only for "groupalias", "groupalert" and
     * "groupbroadcast". sendText and sendAttachment copy them into each outgoing message as JIDs.
     */
    private List<GroupMsgMember> memberList;
    /**
     * Contacts for the group members. updateGroupNames rebuilds it for non-room groups, and
     * action_user hands it to the group members screen. It stays null when that path never ran.
     */
    private ArrayList<Contact> participants;
    /**
     * Name shown in the title, taken from the resolved contact and falling back to the message's
     * contact id. It is also used in the reply-to label and in the room join text.
     */
    private String displayName;
    /**
     * Title from the contact detail record, shown as the subtitle for inbound broadcasts and
     * alerts.
     */
    private String contactStatus;
    private TextView lastSeenView;
    /**
     * Dial information for the other party or room owner. The background thread fills it from the
     * database contact, or through getContactInfo when no database contact exists. Room and VoIP
     * dials pass it to DialManager.
     */
    private com.belrito.android.xsilibrary.contact.Contact dialContact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on this fragment's options menu. bindViews switches it off again in dialog mode
        // and then drives the parent's toolbar menu itself.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView because bindViews and the dialing context menu, which is opened on
        // rootView, use it after this method returns.
        rootView = inflater.inflate(R.layout.chat_layout, null, false);
        // The observer dispatches onChange through this handler, and it must exist before onStart
        // registers it.
        contentObserver = new ChatContentObserver(handler);
        messageManager = MessageHistoryManager.getInstance();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // messageManager is assigned in onCreateView; the observer is registered under the class
        // simple name.
        if (messageManager != null) {
            messageManager.registerObserver(ChatFragment.class.getSimpleName(), contentObserver);
        }
        MUCManager.getInstance().registerObserver(contentObserver);
        // joinRoomButton is null until the delayed bindViews has run. Room state is therefore
        // refreshed here only on starts that come after binding, such as returning to the screen.
        if (joinRoomButton != null)
            updateRoomState();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (messageManager != null) {
            // Called with the same key that onStart used for registration.
            messageManager.removeMessage(ChatFragment.class.getSimpleName());
        }
        // The MUC observer is unregistered only when the activity is neither finishing nor signing
        // out; the host is assumed to be a HomeScreenActivity.
        if (getActivity() != null && !getActivity().isFinishing() && !((HomeScreenActivity) getActivity()).isSigningOut()) {
            MUCManager.getInstance().unregisterObserver(contentObserver);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Reports the screen view before any view setup happens.
        Analytics.getInstance().trackScreen("Conversation Details");
        super.onViewCreated(view, savedInstanceState);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            pagingEnabled = bundle.getBoolean("pagingEnabled", false);
            message = (MessageBean) bundle.getSerializable("messageBean");
            // Prefers the stored copy of the same message id over the serialized argument. For an
            // "SMS" custom type, the stored copy is retyped so the conversation keeps following
            // the SMS branches.
            MessageBean dbMsgObj = messageManager.getMessage(message.getMsgId());
            if (dbMsgObj != null) {
                if ("SMS".equalsIgnoreCase(message.getCustomType())) {
                    dbMsgObj.setType(message.getCustomType());
                }
                message = dbMsgObj;
            } else {
                message = new MessageBean(message);
            }
            windowId = message.getWindowId();
            domain = message.getDomain();
            chatType = message.getType();
            // Other party's address: an outbound message gives its recipient and an inbound one
            // its sender. For example, an inbound chat gives the address of the peer who sent it.
            if (IrisUtils.isOutboundMessage(message)) {
                this.jid = message.getTo();
            } else {
                this.jid = message.getFrom();
            }
            // For room chats, the address becomes the room id derived from the peer address. When
            // getRoomId returns null, the window id is used as the address instead.
            if ("groupchat".equalsIgnoreCase(chatType)) {
                String roomJid = IrisUtils.getRoomId(null, this.jid);
                if (roomJid != null) {
                    this.jid = roomJid;
                } else {
                    this.jid = message.getWindowId();
                }
            }
            // The arguments must contain "chatwindowBundle". Its "queryString" and "actionString"
            // entries may be absent, which gives null.
            Bundle chatBundle = bundle.getBundle("chatwindowBundle");
            this.queryString = (String) chatBundle.get("queryString");
            actionString = (String) chatBundle.get("actionString");
            // A non-empty search query makes the seed message the scroll target for the first
            // load.
            if (!TextUtils.isEmpty(queryString)) {
                scrollToMsgId = message.getMsgId();
            }
            // Member lists are kept only for the three group message types; other types send
            // without a members list.
            if (!TextUtils.isEmpty(chatType) && ("groupalias".equalsIgnoreCase(chatType)
                    || "groupalert".equalsIgnoreCase(chatType)
                    || "groupbroadcast".equalsIgnoreCase(chatType))) {
                memberList = message.getMemberList();
            }
        }
        if (message != null) {

            // Contact lookups run off the main thread. For room chats the lookup key is the peer
            // address chosen by the sender flag; otherwise it is the contact id. The contact and
            // dialContact fields are assigned whenever the thread finishes, so handlers that read
            // them may run before they are set.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String contactIdentifier;
                    if ("groupchat".equalsIgnoreCase(chatType)) {
                        if (message.isSender()) {
                            contactIdentifier = message.getTo();
                        } else {
                            contactIdentifier = message.getFrom();
                        }
                    } else {
                        contactIdentifier = message.getContactId();
                    }
                    // A database contact is converted into dial information. Without one,
                    // ContactsManager resolves the dial information from the identifier alone.
                    contact = ContactsManager.getInstance().getContact(contactIdentifier);
                    if (contact == null){
                        dialContact = ContactsManager.getInstance().getContactInfo(contactIdentifier);
                    } else {
                        dialContact = ContactsManager.getInstance().convertContactToInfo(contact);
                    }
                }
            }).start();
        }
        // Views are bound after a 210 ms delay. The runnable checks the arguments and the activity
        // again because the fragment may have been detached meanwhile, and onDestroyView cancels
        // the runnable if it is still pending.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = getArguments();
                if (bundle != null && getActivity() != null) {
                    bindViews(view);
                    initLoader();
                    // autoJoinRoom must come after bindViews, since it reads the join panel
                    // visibility that updateRoomState sets during binding.
                    if (!TextUtils.isEmpty(actionString) && actionString.equalsIgnoreCase("join")) {
                        autoJoinRoom();
                    }
                }
            }
        }, 210);
        // Participants are requested at once, not after the delay. Their arrival is reported
        // through the observer, which updates the group names only once the views exist.
        initPaging();
        fetchParticipantsIfKnownRoom();
    }

    /**
     * Requests the room's participants when the room is already known. It passes no callback, so
     * results arrive through the registered observers.
     */
    private void fetchParticipantsIfKnownRoom() {
        if (MUCManager.getInstance().containsRoom(jid)) {
            MUCManager.getInstance().fetchParticipants(jid, (Callback) null);
        }
    }

    /**
     * Initialize the views
     *
     * @param view The root view of the fragment layout
     */
    public void bindViews(final View view) {
        // Dialog mode is signalled by a "fragmentId" of 2009 in the chat window bundle. A missing
        // key reads as -1, which means normal mode.
        boolean isDialog;
        Bundle bundle = getArguments();
        if (bundle != null) {
            Bundle dialogBundle = bundle.getBundle("chatwindowBundle");
            int dialogStatus = dialogBundle.getInt("fragmentId", -1);
            isDialog = dialogStatus == 2009;
        } else {
            isDialog = false;
        }


        // The parent must be a MessageDetailsFragment. Its toolbar holds the title, subtitle and
        // presence views and, in dialog mode, the menu.
        MessageDetailsFragment baseDialogFragment = ((MessageDetailsFragment) getParentFragment());
        toolbar = baseDialogFragment.getToolbar();
        // In dialog mode, the fragment's own options menu is disabled and the parent's toolbar
        // gets a fresh main_menu, prepared at once with this fragment's rules. Item clicks are
        // routed to onOptionsItemSelected, so both menu paths share one handler.
        if (isDialog) {
            setHasOptionsMenu(false);
            toolbar.collapseActionView();
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }

            toolbar.inflateMenu(R.menu.main_menu);
            onPrepareOptionsMenu(toolbar.getMenu());
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });
        }

        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setOnClickListener(this);
        subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        // The subtitle defaults to 16sp with middle ellipsis; the SMS branch below shrinks it to
        // 12sp.
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        subtitleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        presenceLayout = toolbar.findViewById(R.id.toolbar_presence);

        groupNameLayout = view.findViewById(R.id.grpNameListId);
        groupDivider = view.findViewById(R.id.groupDivider);
        groupNamesView = (TextView) view.findViewById(R.id.groupMemberListNames);
        groupNamesView.setTextColor(Branding.resolveColor(getContext(), R.color.ChatPrimaryText));

        sendButton = (TextView) view.findViewById(R.id.sendMessage);
        sendButton.setOnClickListener(this);
        // Stays disabled until the text watcher sees non-empty input while messaging is enabled.
        sendButton.setEnabled(false);

        ((HomeScreenActivity) getActivity()).adjustTitleSize(subtitleView, titleView);

        // Media controls are wired only when attachments are available and the chat is not SMS.
        // Otherwise sendMediaIcon stays null, which later code checks for.
        if (FeatureFlags.getInstance().isAttachmentsAvailable() && !"SMS".equalsIgnoreCase(chatType)) {
            sendMediaIcon = (ImageView) rootView.findViewById(R.id.sendMedia);
            IrisUtils.tintImageView(sendMediaIcon, R.color.PrimaryBackground);
            sendMediaIcon.setOnClickListener(this);
            rootView.findViewById(R.id.sendMediaLayout).setOnClickListener(this);
            rootView.findViewById(R.id.sendMediaLayout).setVisibility(View.VISIBLE);
            // The send button is shown here; the text watcher then hides it whenever the input
            // becomes empty.
            sendButton.setVisibility(View.VISIBLE);
        }

        rootView.setBackgroundColor(Branding.resolveColor(getAppContext(), R.color.ChatBackground));

        composeLayout = view.findViewById(R.id.composeView);
        readOnlyLayout = view.findViewById(R.id.readOnlyView);

        readOnlyLayout.setOnClickListener(this);
        Branding.setViewColor(getContext(), readOnlyLayout, R.color.IncomingChatBalloonBackground);
        helpIcon = (ImageView) view.findViewById(R.id.help);
        IrisUtils.tintImageView(helpIcon, R.color.PrimaryBackground);

        readOnlyText = (TextView) view.findViewById(R.id.readOnlyMessage);
        messageInput = (EditText) view.findViewById(R.id.messageComposeEdtText);
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        joinRoomParent = view.findViewById(R.id.joinRoomParent);
        joinRoomButton = (Button) view.findViewById(R.id.joinRoomButton);
        joinRoomButton.setText(R.string.join_room);
        joinRoomSpinner = (ProgressBar) view.findViewById(R.id.joinRoomspinner);
        joinRoomButton.setOnClickListener(this);

        Branding.styleButtonStroke(getContext(), joinRoomButton);

        // The gateway config can turn messaging off. Only if it is still on are the user
        // preference (default true) and ServiceConfig consulted. With no config, the value stays
        // true until those two checks run.
        ConfigDetailsBean configDetailsBean = IrisUtils.getConfigDetails();
        if (configDetailsBean != null) {
            imEnabled = configDetailsBean.validateMessageGatewayParam();
        }

        if (imEnabled) {
            imEnabled = PreferenceUtil.getUserBoolean("IM_SERVICE_ENABLED", true) &&
                    ServiceConfig.getInstance().isImEnabled();
        }

        // Enables send for non-empty text only while messaging is enabled. With attachments
        // available, empty input also hides the send button, and non-empty input shows it again.
        messageInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String txt = s.toString();
                boolean isAttachmentEnabled = FeatureFlags.getInstance().isAttachmentsAvailable();

                if (!TextUtils.isEmpty(txt) && imEnabled) {
                    sendButton.setEnabled(true);
                    if (isAttachmentEnabled) {
                        sendButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    sendButton.setEnabled(false);
                    if (isAttachmentEnabled) {
                        sendButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        chatList = (RecyclerView) view.findViewById(R.id.chat_listView);
        chatList.setBackgroundColor(Branding.resolveColor(getAppContext(), R.color.ChatBackground));

        lastSeenView = (TextView) view.findViewById(R.id.lastSeenTime);
        broadcastIcon = (ImageView) rootView.findViewById(R.id.broadcast);

        chatItems = new ArrayList<>();
        chatAdapter = new ChatAdapter(getActivity(), 0, chatItems, queryString, this, chatList);
        chatLayoutManager = new LinearLayoutManager(getAppContext());
        // Stacking from the end fills the list from the bottom, so a short conversation sits at
        // the bottom of the list.
        chatLayoutManager.setStackFromEnd(true);
        chatList.setLayoutManager(chatLayoutManager);
        chatList.setItemAnimator(new DefaultItemAnimator());
        // The adapter's receiver listens for local "download_upload_progress" broadcasts;
        // onDestroy unregisters it before dropping the adapter.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatAdapter.getAttachmentReceiver(),
                new IntentFilter("download_upload_progress"));
        chatList.addItemDecoration(new ListDividerDecoration(getContext(), R.drawable.chat_list_divider));
        chatList.setAdapter(chatAdapter);
        // With change animations off and all durations at zero, item updates redraw in place
        // instead of cross-fading.
        RecyclerView.ItemAnimator itemAnimator = chatList.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) itemAnimator;
            simpleItemAnimator.setSupportsChangeAnimations(false);
            simpleItemAnimator.setChangeDuration(0);
            simpleItemAnimator.setMoveDuration(0);
        }

        replyToView = (TextView) view.findViewById(R.id.replyTo);
        replyToView.setTextColor(Branding.resolveColor(getContext(), R.color.PrimaryButton));
        // The header and group names are filled only here, after the toolbar and group views are
        // found, because both write to those views.
        initPaging();
        updateHeader(message);
        updateGroupNames(message);
        IrisUtils.tintImageView(broadcastIcon, R.color.DimmedText);

        if (!TextUtils.isEmpty(chatType)) {
            AppLogger.logVerbose(TAG, "Chat Type " + chatType);

            // SMS: no media button and no presence, the raw address as the title and a fixed SMS
            // subtitle. These texts are set after updateHeader, so they replace the title it
            // wrote.
            if ("SMS".equalsIgnoreCase(chatType)) {
                if (sendMediaIcon != null) {
                    sendMediaIcon.setVisibility(View.GONE);
                }
                presenceLayout.setVisibility(View.GONE);
                messageInput.setHint(R.string.new_sms_message_hint);
                titleView.setText(jid);
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(getString(R.string.sms_message));
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else if (chatType.equalsIgnoreCase("chat") || chatType.equalsIgnoreCase("groupalias")) {
                // One-to-one chats and "groupalias" groups always get a compose area.
                readOnlyLayout.setVisibility(View.GONE);
                composeLayout.setVisibility(View.VISIBLE);
                messageInput.setHint(getString(R.string.chat_hint));
                broadcastIcon.setVisibility(View.GONE);
            } else if (chatType.equalsIgnoreCase("groupbroadcast")) {

                // Broadcasts: the sender gets a compose area with the broadcast hint and icon. A
                // receiver gets a one-way read-only bar without the help dialog, plus a reply link
                // that names the sender (display name, else raw address) and opens a private chat
                // through startReply.
                if (IrisUtils.isOutboundMessage(message)) {
                    readOnlyLayout.setVisibility(View.GONE);
                    composeLayout.setVisibility(View.VISIBLE);
                    messageInput.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);
                } else {
                    composeLayout.setVisibility(View.GONE);
                    readOnlyLayout.setVisibility(View.VISIBLE);
                    readOnlyLayout.setOnClickListener(null);
                    readOnlyText.setText(getString(R.string.one_way));
                    readOnlyText.setTextColor(Branding.resolveColor(readOnlyText.getContext(), R.color.DimmedText));
                    helpIcon.setVisibility(View.GONE);
                    if (message != null && !TextUtils.isEmpty(message.getFrom())) {
                        replyToView.setText(String.format(getString(R.string.reply_to),
                                (!TextUtils.isEmpty(displayName)) ? displayName : message.getFrom()));
                        replyToView.setVisibility(View.VISIBLE);
                        replyToView.setOnClickListener(this);
                    }
                }
            } else if (chatType.equalsIgnoreCase("groupalert")) {
                // Alerts behave like broadcasts, except that a receiver gets no reply link.
                if (IrisUtils.isOutboundMessage(message)) {
                    readOnlyLayout.setVisibility(View.GONE);
                    composeLayout.setVisibility(View.VISIBLE);
                    messageInput.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);
                } else {
                    composeLayout.setVisibility(View.GONE);
                    readOnlyLayout.setVisibility(View.VISIBLE);
                    readOnlyText.setText(R.string.one_way);
                    readOnlyLayout.setOnClickListener(null);
                    readOnlyText.setTextColor(Branding.resolveColor(readOnlyText.getContext(), R.color.DimmedText));
                    helpIcon.setVisibility(View.GONE);
                }
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                // Room chats pick join, compose or read-only controls from the room platform and
                // the room membership.
                updateRoomState();
            } else {
                // Any other type is read-only; tapping the bar opens the read-only explanation
                // dialog.
                composeLayout.setVisibility(View.GONE);
                readOnlyLayout.setVisibility(View.VISIBLE);
                readOnlyLayout.setOnClickListener(this);
                readOnlyText.setText(getString(R.string.read_only));
                readOnlyText.setTextColor(Branding.resolveColor(readOnlyText.getContext(), R.color.DimmedText));
                helpIcon.setVisibility(View.VISIBLE);
            }
        }

        // On devices where IrisUtils.isArcDevice() is true, ENTER sends when the send button is
        // enabled. The listener returns true only then, so other keys reach the input as usual.
        if (IrisUtils.isArcDevice()) {
            // Send the message when the ENTER key is pressed.
            messageInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    boolean eventHandled = false;
                    if (sendButton.isEnabled()
                            && keyCode == KeyEvent.KEYCODE_ENTER) {
                        sendButton.performClick();
                        eventHandled = true;
                    }
                    return eventHandled;
                }
            });

            messageInput.setOnEditorActionListener(IrisUtils.createEditorActionListener(messageInput));
        }
    }

    /**
     * Only one-to-one chats show presence. Without a network, the presence views are hidden rather
     * than left showing an old state.
     */
    private void refreshPresence() {
        if (getActivity() != null && !TextUtils.isEmpty(chatType)) {
            if ("chat".equalsIgnoreCase(chatType)) {
                boolean isConnected = NetworkStatus.getInstance().isConnected(getActivity());
                if (isConnected) {
                    requestPresence();
                } else {
                    presenceLayout.setVisibility(View.GONE);
                    subtitleView.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Initialize loader
     */
    private void initLoader() {
        // Loader id 9002 is also what ChatContentObserver looks up to force a reload. initLoader
        // reuses an existing loader with that id and delivers its last result again.
        Bundle args = new Bundle();
        args.putString("conversationId", windowId);

        getLoaderManager().initLoader(9002, args, this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        // The media button opens the media menu with its clear item hidden.
        if (view.getId() == R.id.sendMedia) {
            menu.setHeaderTitle(getString(R.string.send_media));
            inflater.inflate(R.menu.user_profile_menu, menu);
            MenuItem addParticipantMenu = menu.findItem(R.id.clear);
            addParticipantMenu.setVisible(false);
        }
        Bundle data = null;
        // The dialing menu is attached either to rootView, where action_mark and menu_call open
        // it, or to the call action view. Its data bundle comes from the view's R.id.data tag.
        if (view == rootView || view.getId() == R.id.action_call) {
            inflater.inflate(R.menu.dialing_service_menu, menu);
            data = (Bundle) view.getTag(R.id.data);
        }
        // Each item gets this fragment as its click listener. When a bundle exists, it is wrapped
        // in an intent under "menuItemView", so onMenuItemClick can tell a room dial from a plain
        // one.
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            if (data != null) {
                Intent intent = new Intent();
                intent.putExtra("menuItemView", data);
                menu.getItem(i).setIntent(intent);
            }
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }


    private void initPaging() {
        if (!pagingEnabled) {
        }
    }

    /**
     * Update header title and subtitle based on chat details and message type
     *
     * @param messageDetails The message details
     */
    private void updateHeader(MessageBean messageDetails) {

        // Returns early without an activity, while removing, or with no chat type, so the views
        // below are not touched in those states.
        Activity activity = getActivity();
        if (activity == null || isRemoving() || TextUtils.isEmpty(chatType)) {
            return;
        }
        String resolvedImpId;

        // Room chats take the sender as the lookup key; other types use the contact id.
        if ("groupchat".equalsIgnoreCase(chatType)) {
            resolvedImpId = messageDetails.getFrom();
        } else {
            resolvedImpId = messageDetails.getContactId();
        }

        Contact contact = null;
        if (!TextUtils.isEmpty(resolvedImpId)) {
            ContactsManager mContactManager = ContactsManager.getInstance();

            contact = mContactManager.getContactByImpId(resolvedImpId);
        }


        // For SMS with no stored contact, a contact is created from the contact id, so a number
        // and a name can still be derived.
        if (contact == null) {
            if (chatType.equalsIgnoreCase("SMS")) {
                contact = ContactsManager.getInstance().createContactFromId(messageDetails.getContactId());
            }
        } else {
            contactStatus = (contact.getContactDetail() != null ? contact.getContactDetail().getTitle() : null);
        }

        if (contact != null) {
            // Call number: the mobile number first, else the contact's first number. displayName
            // falls back to the contact id when it stays empty.
            contactName = IrisUtils.getNumberOfType(contact, Phone.TYPE_MOBILE, true);
            if (TextUtils.isEmpty(contactName)) {
                contactName = IrisUtils.getFirstNumber(contact);
            }

            displayName = IrisUtils.getDisplayNameForDbContact(contact);
        }

        if (TextUtils.isEmpty(displayName)) {
            displayName = messageDetails.getContactId();
        }
        // With paging off, the subtitle and presence start hidden, and each type below reveals
        // what it needs.
        if (!pagingEnabled) {
            subtitleView.setVisibility(View.GONE);
            presenceLayout.setVisibility(View.GONE);

            if (chatType.equalsIgnoreCase("groupalias")) {
                titleView.setText(getString(R.string.group_messaging));
                subtitleView.setVisibility(View.GONE);
            } else if (chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {
                // Sent broadcasts: the title depends on whether the recipient is the current user.
                // The subtitle depends on the type: reply allowed for "groupbroadcast", one-way
                // for "groupalert". Received ones show the sender's name and, when present, their
                // status.
                if (IrisUtils.isOutboundMessage(messageDetails)) {
                    if (IrisUtils.isCurrentUser(messageDetails.getTo())) {
                        titleView.setText(getString(R.string.company_broadcast));
                    } else {
                        titleView.setText(getString(R.string.broadcast));
                    }
                    subtitleView.setVisibility(View.VISIBLE);
                    if ((messageDetails != null) && messageDetails.getType().equalsIgnoreCase("groupbroadcast")) {
                        subtitleView.setText(R.string.broadcast_with_reply);
                    } else {
                        subtitleView.setText(R.string.broadcast_one_way_message);
                    }
                } else {
                    titleView.setText(displayName);
                    if (!TextUtils.isEmpty(contactStatus)) {
                        subtitleView.setText(contactStatus);
                        subtitleView.setVisibility(View.VISIBLE);
                    }
                }

            } else if (messageDetails.getType().equalsIgnoreCase("groupchatad")) {
                titleView.setText(getString(R.string.group_chat));
                subtitleView.setVisibility(View.GONE);
            } else if ("groupchat".equalsIgnoreCase(chatType)) {
                // Room chats: "my room" when the sender key is the signed-in user; otherwise the
                // owner's display name is formatted into the room title.
                String loggedInUser = HttpManager.getInstance().getCurrentJid();
                if (resolvedImpId.equalsIgnoreCase(loggedInUser)) {
                    titleView.setText(getString(R.string.my_room));
                } else {
                    titleView.setText(String.format(getString(R.string.others_room), displayName));
                }
            } else {
                // One-to-one: shows a pending state at once, then asks for the real presence.
                titleView.setText(displayName);
                setPresenceState(PresenceBean.PresenceState.PRESENCE_PENDING);

                requestPresence();
            }
        }
    }

    private void requestPresence() {
        // fetchPresence gets this fragment as the Retrofit callback. The value it returns is shown
        // at once, and onResponse or onFailure update it later.
        presence = PresenceManager.getInstance().fetchPresence(jid, this);
        updatePresence(presence);
    }

    /**
     * Updates Group names
     *
     * @param messageDetails The message details
     */
    private void updateGroupNames(MessageBean messageDetails) {
        // Builds the member summary under the header: up to two names, then a "more" suffix that
        // carries the remaining count.
        if (!TextUtils.isEmpty(chatType)) {
            String displayNames = new String();

            boolean isGroupProfile = false;
            // && binds tighter than ||, so "groupalias" always qualifies, while "groupchat" needs
            // the room to be known to MUCManager.
            if (chatType.equalsIgnoreCase("groupalias") ||
                    chatType.equalsIgnoreCase("groupchat") && MUCManager.getInstance().containsRoom(jid)) {
                isGroupProfile = true;
            }

            if (!isGroupProfile) {
                // Broadcasts and alerts qualify only when the recipient is not the current user
                // and the seed message is outbound.
                if (chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {
                    isGroupProfile = !(IrisUtils.isCurrentUser(messageDetails.getTo()));
                }
                if (isGroupProfile) {
                    isGroupProfile = IrisUtils.isOutboundMessage(messageDetails);
                }
            }

            if (isGroupProfile) {
                // Room participants: commas are removed from each name, since commas separate the
                // names. The first two non-empty names are joined; the next non-null participant
                // stops the loop and appends the size minus two. For participants A, B, C and D,
                // the "more" string is formatted with "A, B" and "2".
                if (chatType.equalsIgnoreCase("groupchat")) {
                    List<MUCParticipant> participants = MUCManager.getInstance().getParticipants2(jid);

                    if ((participants != null) && (participants.size() > 0)) {
                        int count = 0;
                        for (MUCParticipant mucParticipant : participants) {
                            if (mucParticipant != null) {
                                String name = IrisUtils.composeDisplayName(null, mucParticipant.getFirstName(),
                                        mucParticipant.getLastName(), mucParticipant.getNickname(), true);
                                if (!TextUtils.isEmpty(name)) {
                                    if (name.contains(",")) {
                                        name = name.replace(",", "");
                                    }
                                }
                                if (count < 2) {
                                    if (!TextUtils.isEmpty(name)) {
                                        displayNames = (count > 0) ? displayNames + ", " + name : displayNames + name;
                                        count++;
                                    }
                                } else {
                                    displayNames = String.format(getString(R.string.group_name_more_user),
                                            displayNames, String.valueOf(participants.size() - 2));
                                    break;
                                }
                            }

                        }
                    }

                } else {
                    // Other groups: participants is reused and cleared each time, so repeated
                    // calls do not pile up entries. The signed-in user is skipped.
                    List<GroupMsgMember> msgMembers = messageDetails.getMemberList();
                    if (participants == null) {
                        participants = new ArrayList<Contact>();
                    } else {
                        participants.clear();
                    }
                    if (msgMembers != null) {
                        int count = 0;
                        for (int i = 0; i < msgMembers.size(); i++) {
                            GroupMsgMember memberItem = msgMembers.get(i);
                            String memberJid = memberItem.getMemberId();
                            if (!memberJid.equalsIgnoreCase(HttpManager.getInstance().getCurrentJid())) {
                                Contact contact = ContactsManager.getInstance().getContactByImpId(memberJid);
                                // The first two other members name the summary, using the raw
                                // address when no contact matches by imp id.
                                if (count < 2) {
                                    if (count > 0) {
                                        displayNames = displayNames + ", ";
                                    }

                                    if (contact != null) {
                                        displayNames = displayNames + IrisUtils.formatDbContactName(contact, true);
                                    } else {
                                        displayNames = displayNames + memberJid;
                                    }

                                    count++;
                                }
                                // Each member still becomes a participant: matched by imp id, then
                                // by JID, else a bare contact whose contact id and imp id are the
                                // address.
                                if (contact == null) {
                                    contact = ContactsManager.getInstance().getFirstContactByJid(memberJid);
                                }
                                if (contact == null) {
                                    contact = new Contact();
                                    contact.setContactId(memberJid);
                                    contact.setImpId(memberJid);
                                }
                                participants.add(contact);
                            }
                        }
                        // The suffix counts the other members beyond two; five members besides the
                        // user give 3 as the count.
                        if ((participants.size() - 2) > 0) {
                            displayNames = String.format(getString(R.string.group_name_more_user),
                                    displayNames, String.valueOf(participants.size() - 2));
                        }
                    }
                }
            }
            // A non-empty summary shows the whole group name layout; an empty one hides only the
            // names and the divider.
            if (!TextUtils.isEmpty(displayNames)) {
                groupNameLayout.setVisibility(View.VISIBLE);
                groupNamesView.setVisibility(View.VISIBLE);
                groupDivider.setVisibility(View.VISIBLE);
                groupNamesView.setText(displayNames);
            } else {
                groupNamesView.setVisibility(View.GONE);
                groupDivider.setVisibility(View.GONE);
            }
        }
    }

    public void onChatItemsReset() {
    }

    @Override
    public void setOnline(boolean online) {
        // Presence is refreshed whenever setOnline is called, whatever the flag's value.
        refreshPresence();
    }

    @Override
    public Loader<List<ChatItem>> onCreateLoader(int id, Bundle args) {
        // The conversation id comes from the arguments built in initLoader.
        ConversationLoader loader = new ConversationLoader(getActivity());
        String mConversationId = args.getString("conversationId");
        loader.setConversationId(mConversationId);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<ChatItem>> loader, List<ChatItem> result) {
        // chatAdapter is null after onDestroy, so late results are dropped.
        if (chatAdapter != null) {
            chatAdapter.getItemCount();
            // The list is cleared first; an empty or null result leaves it empty.
            chatAdapter.clearMessages();
            if (result != null && result.size() > 0) {
                onChatItemsReset();
                chatAdapter.addMessages(result);
                chatAdapter.refreshItems();
                final List<ChatItem> finalResult = result;
                // Scrolling is posted so that it runs after the RecyclerView has laid out the new
                // items.
                chatList.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollChatList(finalResult);
                    }
                });

                // Unread messages of this window are marked with status 2, both here and in
                // MessagesFragment. This happens only when a fragment tagged "calldialogfragment"
                // exists and its dialog is not showing.
                CallDialogFragment callDialog = (CallDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("calldialogfragment");
                if (getActivity() != null && !getActivity().isFinishing() &&
                        callDialog != null && callDialog.getDialog() != null &&
                        !callDialog.getDialog().isShowing()) {
                    int count = MessageHistoryManager.getInstance().getUnreadCount(message.getWindowId());
                    if (message != null && count > 0) {
                        messageManager.updateMessageStatus(message.getWindowId(), 2);
                        MessagesFragment messageHistoryFragment = (MessagesFragment)
                                getActivity().getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
                        if (messageHistoryFragment != null)
                            messageHistoryFragment.updateMessageStatus(message.getWindowId(), 2);
                    }
                }

            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ChatItem>> loader) {
        // Clears and redraws so that no old rows remain after the loader goes away.
        if (chatAdapter != null) {
            chatAdapter.clearMessages();
            chatAdapter.refreshItems();
        }
    }


    /**
     * With a scroll target, the first MessageBean with that id is brought into view. The target is
     * cleared even when no item matches, so later reloads go to the bottom. Without a target, the
     * last row is shown: 10 items scroll to position 9.
     */
    private void scrollChatList(List<ChatItem> chatItems) {
        if (chatItems.size() > 0) {
            if (scrollToMsgId != null) {
                int i = 0;
                for (; i < chatItems.size(); i++) {
                    if (chatItems.get(i) instanceof MessageBean) {
                        if (((MessageBean) chatItems.get(i)).getMsgId().equals(scrollToMsgId)) {
                            chatList.scrollToPosition(i);
                            break;
                        }
                    }
                }
                scrollToMsgId = null;
            } else {
                int position = chatItems.size();
                this.chatList.scrollToPosition(position - 1);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // One handler for the toolbar title, the compose controls, the call action view and views
        // with ids such as attachment_image, chatProfile and msgSendErrorImg.
        switch (view.getId()) {
            // The title opens the other party's profile, chosen by the sender flag.
            case R.id.toolbar_title: {
                String jid;
                if (message.isSender()) {
                    jid = message.getTo();
                } else {
                    jid = message.getFrom();
                }
                openProfile(jid);
                break;
            }
            case R.id.attachment_image: {
                // The attachment id is the tag of the tapped image's parent view; its stored file
                // location is then opened with ACTION_VIEW.
                String mediaId = (String) ((View) view.getParent()).getTag();
                IrisApp context = ((IrisApp) getActivity().getApplicationContext());
                String attachment_path = context.getDatabaseManager().getAttachmentById(mediaId).getFileLocation();
                try {
                    // Locations that contain "%20" are decoded first, so the path and extension
                    // match the real file name.
                    if (attachment_path.contains("%20")) {
                        attachment_path = IrisUtils.decodeFileLocation(attachment_path);
                    }
                    String typeStr = ChatFragment.getMimeType(attachment_path);
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    if (attachment_path.startsWith("content")) {
                        if (!TextUtils.isEmpty(typeStr) && typeStr.startsWith("image")) {
                            intent.setDataAndType(Uri.parse(attachment_path), "image/*");
                        } else {
                            intent.setData(Uri.parse(attachment_path));
                        }
                    } else {
                        Uri contentUri = FileProvider.getUriForFile(getContext(), MediaPaths.
                                getFilesAuthority(getContext()), new File(attachment_path));

                        if (!TextUtils.isEmpty(typeStr) && typeStr.startsWith("image")) {
                            intent.setDataAndType(contentUri, "image/*");
                        } else {
                            intent.setData(contentUri);
                        }
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    AppLogger.logException(TAG, e.getMessage(), e);
                }
                break;
            }
            case R.id.attachment_download_icon: {
                MessageBean mMessage = (MessageBean) view.getTag();
                // Only the first attachment is handled. A failed upload is resent with the same
                // message id, which makes sendAttachment reuse the stored attachment.
                if ((mMessage.getAttachments() != null) && (mMessage.getAttachments().size() > 0)) {
                    final AttachmentBean attachmentObj = (AttachmentBean) mMessage.getAttachments().get(0);
                    int state = attachmentObj.getState();
                    if (state == AttachmentManager.TransferState.STATE_UPLOAD_ERROR.ordinal()) {
                        sendAttachment(Uri.parse(attachmentObj.getFileLocation()), mMessage.getMsgId());
                    } else {
                        // Otherwise a download needs the original data record. After storage
                        // permission is granted, startDownload runs only when
                        // checkAttachmentSizeAndDownload returns false.
                        final AttachmentDataRecord mi = attachmentObj.getOriginal();
                        if (mi != null) {
                            PermissionManager.requestStoragePermission(getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    if (!IrisUtils.checkAttachmentSizeAndDownload(ChatFragment.this, view, attachmentObj)) {
                                        AttachmentDownloadManager.getInstance().startDownload(attachmentObj, mi.getKey(), false);
                                    }
                                }
                            }, null);
                        }
                    }
                }

                break;
            }

            case R.id.chatProfile: {
                MessageBean bean = (MessageBean) view.getTag();
                openContactProfile(bean);
                break;
            }

            // Opens the menu on the child sendMedia view, so onCreateContextMenu sees that id and
            // inflates the media menu.
            case R.id.sendMediaLayout:
                IrisUtils.openContextMenu(ChatFragment.this, view.findViewById(R.id.sendMedia));
                break;

            case R.id.sendMedia:
                AppLogger.logDebug(TAG, "Onclick of Camera Icon");
                IrisUtils.openContextMenu(ChatFragment.this, view);
                break;
            case R.id.voiceCommandMsg: {
                AppLogger.logDebug(TAG, "Onclick of Voice Icon");
                // Asks speech recognition for up to five free-form results in en-US; request code
                // 1234 is handled in onActivityResult.
                Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));
                voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                String languageTag = "en-US";
                voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag);

                startActivityForResult(voiceIntent, 1234);
                break;
            }
            case R.id.sendMessage: {
                String message = messageInput.getText().toString();
                // Whitespace-only input is ignored, but accepted text is sent untrimmed.
                if ((message != null) && (message.trim().length() > 0)) {
                    sendText(message, null);
                } else {
                    AppLogger.logDebug(TAG, "Empty chat messages are ignored.");
                }
                break;
            }
            case R.id.readOnlyView:
                ((BaseFragmentActivity) getActivity()).createDialog(getString(R.string.read_only_chat), getString(R.string.read_only_message));
                break;
            case R.id.joinRoomButton: {
                AppLogger.logDebug(TAG, "Onclick of Join Room");
                // On "ucone", joins the room at the chat address and names the other party as the
                // inviter, with a spinner and progress shown. Success only hides the progress; the
                // layout then follows from updateRoomState when the observer reports a room list
                // update. On error, the join controls return if the room is still unknown.
                if ("ucone".equalsIgnoreCase(getRoomPlatform())) {
                    joinRoomSpinner.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.joining_room);
                    String inviter = message.isSender() ? message.getTo() : message.getFrom();
                    Observable observable = MUCManager.getInstance().joinRoomWithKey(getActivity(), inviter, jid, null);

                    IrisUtils.showProgress(getActivity(), "");
                    observable.subscribe(status -> IrisUtils.hideProgress(),
                            error -> {
                                Toast.makeText(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
                                IrisUtils.hideProgress();
                                if (!MUCManager.getInstance().containsRoom(jid)) {
                                    joinRoomSpinner.setVisibility(View.GONE);
                                    composeLayout.setVisibility(View.GONE);
                                    setJoinRoomVisibility(View.VISIBLE);
                                    joinRoomButton.setText(R.string.join_room);
                                }
                            });
                } else {
                    // On other platforms, the owner's vCard meetings URL is opened, or a toast
                    // says the room information is unavailable.
                    String webexUrl = null;
                    VCardBean vCardBean = getVCardBean();
                    if (vCardBean != null) {
                        webexUrl = vCardBean.getWebexMeetingsUrl();
                    }
                    if (!TextUtils.isEmpty(webexUrl)) {
                        IrisUtils.openUrl(webexUrl);
                    } else {
                        AppLogger.logDebug(TAG, "Webex url is empty");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.replyTo:
                startReply();
                break;

            case R.id.msgSendErrorImg:
                showRetryDialog(view);
                break;

            case R.id.action_call:
                // Call action tap: room chats dial the owner's dial information through
                // dialContactWithUvs, other chats dial contactName, both with dial type 1.
                if (chatType.equalsIgnoreCase("groupchat")) {
                    DialManager.getInstance().dialContactWithUvs(getActivity(), dialContact, 1);
                } else {
                    DialManager.getInstance().dialNumber(getActivity(), contactName, 1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int[] getMenuOptionIds() {
        return new int[]{R.id.action_call};
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The room platform is resolved once: from the vCard when rooms are enabled, defaulting to
        // "ucone".
        String roomSelection = getRoomPlatform();
        MenuItem mCallinMenuItem = menu.findItem(R.id.action_call);
        MenuItemCompat.setContentDescription(mCallinMenuItem, getString(R.string.call));

        // Room chats get the room call icon and description before the parent prepares the menu.
        if (!TextUtils.isEmpty(chatType) && chatType.equalsIgnoreCase("groupchat")) {
            mCallinMenuItem.setIcon(R.drawable.side_menu_call_my_room);
            MenuItemCompat.setContentDescription(mCallinMenuItem, getString(R.string.call_room));
        }
        super.onPrepareOptionsMenu(menu);

        MenuItem mParticipants = menu.findItem(R.id.action_user);
        MenuItemCompat.setContentDescription(mParticipants, getString(R.string.view_participants));
        MenuItem mProfile = menu.findItem(R.id.action_profile);
        // The profile item is hidden by default; only received broadcasts and alerts show it.
        mProfile.setVisible(false);
        MenuItemCompat.setContentDescription(mProfile, getString(R.string.profile));

        String loggedInJid = HttpManager.getInstance().getCurrentJid();
        if (!TextUtils.isEmpty(chatType)) {
            // Room ads not sent by the signed-in user, including those with a null sender, show
            // the call item only when the room is visible and the platform is "ucone".
            if (chatType.equalsIgnoreCase("groupchatad") &&
                    ((message.getFrom() == null) || (message.getFrom() != null && !message.getFrom().equalsIgnoreCase(loggedInJid)))) {
                mCallinMenuItem.setVisible(IrisUtils.isMyRoomVisible() && "ucone".equalsIgnoreCase(roomSelection));
            } else if (chatType.equalsIgnoreCase("chat")) {
                // action_mark serves as the room dial item; its title switches between join room
                // and call room on an IrisUtils flag.
                MenuItem item = menu.findItem(R.id.action_mark);
                item.setTitle(IrisUtils.isBroadWorksAnywhereEnabled() ? getString(R.string.join_room) :
                        getString(R.string.call_room));
                // It is shown only for visible rooms on "ucone". Outside UCaaS mode, it is hidden
                // when the loaded dialContact has neither a number nor an extension; a null
                // dialContact leaves it shown.
                if (IrisUtils.isMyRoomVisible() && "ucone".equalsIgnoreCase(roomSelection)) {
                    if (!IrisUtils.isUcaasMode() && dialContact != null && TextUtils.isEmpty(dialContact.getNumber()) &&
                            TextUtils.isEmpty(dialContact.getExtension())) {
                        item.setVisible(false);
                    } else {
                        item.setVisible(true);
                    }
                } else {
                    item.setVisible(false);
                }
                // The video call item follows DialManager.canDialWithVoip.
                if (DialManager.getInstance().canDialWithVoip()) {
                    item = menu.findItem(R.id.action_video_call);
                    item.setVisible(true);
                } else {
                    item = menu.findItem(R.id.action_video_call);
                    item.setVisible(false);
                }
                item = menu.findItem(R.id.view_profile);
                item.setVisible(true);

                item = menu.findItem(R.id.get_new_msg);
                item.setVisible(false);
                item = menu.findItem(R.id.cancel);
                item.setVisible(false);

                mCallinMenuItem.setVisible(true);
                // Shared content appears in full mode with hub settings on and the parent on its
                // first page, unless the user turned "HUB_ENABLED" off.
                if (IrisUtils.isFullMode() && HubManager.getInstance().isHubSettingsEnabled() && ((MessageDetailsFragment) getParentFragment()).getCurrentPage() == 0) {
                    boolean isHubEnabled = PreferenceUtil.getUserBoolean("HUB_ENABLED", true);
                    if (isHubEnabled) {
                        MenuItem hubItem = menu.findItem(R.id.shared_content);
                        hubItem.setVisible(true);
                    }
                }
                // When rooms are enabled, action_new_broadcast serves as the join/leave room item.
                // The non-"ucone" vCard platform always reads join; otherwise the title reads
                // leave when the other party's room id is known to MUCManager, and join when it is
                // not.
                item = menu.findItem(R.id.action_new_broadcast);
                if (IrisUtils.isMyRoomEnabled()) {
                    if ("webex".equalsIgnoreCase(roomSelection)) {
                        item.setTitle(getString(R.string.join_room));
                    } else {
                        AppLogger.logDebug(TAG, "MyRoom is enabled showing Join Room option");
                        String inviter;
                        if (message.isSender()) {
                            inviter = message.getTo();
                        } else {
                            inviter = message.getFrom();
                        }
                        String roomJid = IrisUtils.getRoomId(null, inviter);
                        if (MUCManager.getInstance().containsRoom(roomJid)) {
                            AppLogger.logDebug(TAG, "Room is Active setting menu item name to - Leave Room");
                            item.setTitle(getString(R.string.menu_leave_room));
                        } else {
                            AppLogger.logDebug(TAG, "Room is not Active setting menu item name to - Join Room");
                            item.setTitle(getString(R.string.join_room));
                        }
                    }
                    item.setVisible(true);
                } else {
                    AppLogger.logDebug(TAG, "MyRoom is disabled hiding Join Room option");
                    item.setVisible(false);
                }
            } else if (chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {
                // Senders to someone other than themselves can list participants, receivers can
                // open the sender's profile, and calls are off.
                if (!IrisUtils.isCurrentUser(jid) && IrisUtils.isOutboundMessage(message)) {
                    mParticipants.setVisible(true);
                }
                if (!IrisUtils.isOutboundMessage(message)) {
                    mProfile.setVisible(true);
                }
                mCallinMenuItem.setVisible(false);
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                mCallinMenuItem.setVisible(IrisUtils.isMyRoomVisible() && "ucone".equalsIgnoreCase(roomSelection));
            } else {
                mCallinMenuItem.setVisible(true);
            }

            // A second pass by type: "groupalias" shows participants and hides calls, overriding
            // the earlier choice.
            if (chatType.equalsIgnoreCase("groupalias")) {
                mParticipants.setVisible(true);
                mCallinMenuItem.setVisible(false);
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                MenuItem item = menu.findItem(R.id.get_new_msg);
                item.setVisible(false);
                String contactId;
                if (chatType.equalsIgnoreCase("groupchat")) {
                    if (message.isSender()) {
                        contactId = message.getTo();
                    } else {
                        contactId = message.getFrom();
                    }
                } else {
                    contactId = message.getContactId();
                }

                // In the user's own room, only the guest join link may show. It needs rooms and
                // the guest client enabled, a non-empty link and the "ucone" platform.
                if (!TextUtils.isEmpty(contactId) && contactId.equalsIgnoreCase(HttpManager.getInstance().getCurrentJid())) {
                    String myRoomInvitationLink = MUCManager.getInstance().buildGuestLinkText();
                    MenuItem copyGuestJoinLink = menu.findItem(R.id.action_copy_guest_join_link);
                    ConfigDetailsBean configDetails = IrisUtils.getConfigDetails();
                    if (IrisUtils.isMyRoomEnabled() && configDetails.isGuestClientEnabled() &&
                            !TextUtils.isEmpty(myRoomInvitationLink) && "ucone".equalsIgnoreCase(roomSelection)) {
                        AppLogger.logDebug(TAG, "Rooms support is enabled");
                        copyGuestJoinLink.setVisible(true);
                    } else {
                        copyGuestJoinLink.setVisible(false);
                    }
                } else {
                    // In someone else's room, the profile, call and chat items show, titled with
                    // the owner's first and last names when the contact has both.
                    Contact contact = null;
                    if (contactId != null) {
                        contact = ContactsManager.getInstance().getContactByImpId(contactId);
                        if (contact == null) {
                            contact = ContactsManager.getInstance().getFirstContactByJid(contactId);
                        }
                    }

                    MenuItem mViewProfile = menu.findItem(R.id.view_profile);
                    mViewProfile.setVisible(true);

                    MenuItem callMenu = menu.findItem(R.id.menu_call);
                    if (contact != null && !TextUtils.isEmpty(contact.getFirstname()) && !TextUtils.isEmpty(contact.getLastname())) {
                        callMenu.setTitle(getString(R.string.menu_call) + " " + contact.getFirstname() + " " + contact.getLastname());
                    } else {
                        callMenu.setTitle(getString(R.string.menu_call));
                    }
                    callMenu.setVisible(true);

                    MenuItem chatMenu = menu.findItem(R.id.menu_chat);
                    if (contact != null && !TextUtils.isEmpty(contact.getFirstname()) && !TextUtils.isEmpty(contact.getLastname())) {
                        chatMenu.setTitle(getString(R.string.chat) + " " + contact.getFirstname() + " " + contact.getLastname());
                    } else {
                        chatMenu.setTitle(getString(R.string.chat));
                    }
                    chatMenu.setVisible(true);
                }

                // Joined rooms on "ucone" add the participants and leave room items.
                if (MUCManager.getInstance().containsRoom(jid) && "ucone".equalsIgnoreCase(roomSelection)) {
                    mParticipants = menu.findItem(R.id.action_view_participants);
                    mParticipants.setVisible(true);
                    MenuItem leaveRoom = menu.findItem(R.id.action_leave_room);
                    leaveRoom.setVisible(true);
                }
            }

            if (chatType.equalsIgnoreCase("SMS")) {
                MenuItem item = menu.findItem(R.id.menu_sms_action_profile);
                item.setVisible(true);
            }

            // A visible call item with an icon gets an ImageView action view with the same id, so
            // a tap reaches onClick's action_call case. A long press dials with type 4097:
            // contactName outside rooms, dialContact in rooms outside UCaaS mode. The long press
            // is always consumed.
            if (mCallinMenuItem.isVisible() && mCallinMenuItem.getIcon() != null) {
                ImageView view = new ImageView(getActivity());
                view.setId(mCallinMenuItem.getItemId());
                view.setImageDrawable(mCallinMenuItem.getIcon());
                view.setContentDescription(getString(R.string.call));
                if (!TextUtils.isEmpty(chatType) && chatType.equalsIgnoreCase("groupchat")) {
                    view.setContentDescription(getString(R.string.call_room));
                }
                mCallinMenuItem.setActionView(view);
                mCallinMenuItem.getActionView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!chatType.equalsIgnoreCase("groupchat")) {
                            DialManager.getInstance().dialNumber(getActivity(), contactName, 4097);
                        } else if (!IrisUtils.isUcaasMode()) {
                            DialManager.getInstance().dialContactWithUvs(getActivity(), dialContact, 4097);
                        }
                        return true;
                    }
                });
                mCallinMenuItem.getActionView().setOnClickListener(this);
            }
        }
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment dialog, Toolbar.OnMenuItemClickListener menuClickListener) {
        // Nothing to do here
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return false;
    }

    @Override
    protected void setNavigation(boolean handlingMenu, int iconId, View.OnClickListener clickListener) {
        // The listener is built once and reused. On tablets, it clears the selection in
        // MessagesFragment before popping this fragment.
        if (navigationClickListener == null) {
            navigationClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        MessagesFragment messageHistoryFragment = (MessagesFragment)
                                getActivity().getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
                        if (messageHistoryFragment != null)
                            messageHistoryFragment.clearSelection(true);
                    }
                    ((HomeScreenActivity) getActivity()).popFragment(false);
                }
            };
        }
        // Tablet landscape passes -1 as the icon id; other layouts use the back arrow drawable.
        if (IrisUtils.isTabletLandscape()) {
            ((HomeScreenActivity) getActivity()).configureHomeButton(handlingMenu, navigationClickListener, -1);
        } else {
            ((HomeScreenActivity) getActivity()).configureHomeButton(handlingMenu, navigationClickListener, R.drawable.action_top_nav_arrow);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal = false;
        switch (item.getItemId()) {
            // Video call to dialContact with dial type 2.
            case R.id.action_video_call:
                DialManager.getInstance().dialContactInfo(getActivity(), dialContact, 2);
                retVal = true;
                break;
            case R.id.action_mark:
                // With VoIP enabled, a voice/video chooser is shown, marked as a room dial.
                // Otherwise the room is dialed at once. contact and dialContact may still be null
                // if the background lookup has not finished, so both are checked first.
                if (DialManager.getInstance().isVoipCallEnabled()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("dialRoom", true);
                    IrisUtils.openContextMenuWithData(this, rootView, bundle);
                } else {
                    // Without VoIP, the database contact's user id, when present, replaces
                    // dialContact's id before the room dial.
                    if (contact != null && dialContact != null && !TextUtils.isEmpty(contact.getUserId())) {
                        dialContact.setId(contact.getUserId());
                    }
                    DialManager.getInstance().dialContactWithUvs(getActivity(), dialContact, 1);
                }
                retVal = true;
                break;
            case R.id.action_new_broadcast: {
                //Join Room or Leave Room
                VCardBean vCard = getVCardBean();
                // With rooms enabled and the non-"ucone" platform on the owner's vCard, the
                // meetings URL is opened and nothing else happens.
                if (IrisUtils.isMyRoomEnabled() && vCard != null &&
                        "webex".equalsIgnoreCase(vCard.getPlatformSelection())) {
                    String webexUrl = vCard.getWebexMeetingsUrl();
                    if (!TextUtils.isEmpty(webexUrl)) {
                        IrisUtils.openUrl(webexUrl);
                    } else {
                        AppLogger.logDebug(TAG, "Webex url is empty");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                    retVal = true;
                    break;
                }
                String inviter;
                if (message.isSender()) {
                    inviter = message.getTo();
                } else {
                    inviter = message.getFrom();
                }
                // The room id is derived from the other party: a known room is left, an unknown
                // one is joined, and a null id gives a toast.
                String roomJid = IrisUtils.getRoomId(null, inviter);
                if (MUCManager.getInstance().containsRoom(roomJid)) {
                    AppLogger.logDebug(TAG, "Onclick of Leave Room from option menu");
                    MUCManager.getInstance().leaveRoom(roomJid, false);
                } else if (roomJid != null) {
                    AppLogger.logDebug(TAG, "Onclick of Join Room from option menu");
                    Observable observable = MUCManager.getInstance().joinRoomWithKey(getActivity(), inviter, roomJid, null);
                    IrisUtils.showProgress(getActivity(), "");
                    observable.subscribe(status -> IrisUtils.hideProgress(),
                            error -> {
                                Toast.makeText(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
                                IrisUtils.hideProgress();
                                // The join controls are restored only when the current chat is
                                // the room being joined and it is still not joined.
                                if (roomJid.equalsIgnoreCase(jid) && !MUCManager.getInstance().containsRoom(roomJid)) {
                                    joinRoomSpinner.setVisibility(View.GONE);
                                    composeLayout.setVisibility(View.GONE);
                                    setJoinRoomVisibility(View.VISIBLE);
                                    joinRoomButton.setText(R.string.join_room);
                                }
                            });
                } else {
                    AppLogger.logDebug(TAG, "RoomId is null failed to Join Room");
                    Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                }
                retVal = true;
                break;
            }
            case R.id.get_new_msg:
                HttpManager.getInstance().syncMessages();
                retVal = true;
                break;
            case R.id.action_user:
                // Tablets show the member list in a main dialog with fragmentId 2001; phones open
                // the group members screen. For room chats, updateGroupNames never fills
                // participants, so it may be null here.
                if (getResources().getBoolean(R.bool.isTablet)) {
                    Bundle b = new Bundle();
                    b.putInt("fragmentId", 2001);
                    b.putSerializable("participantList", participants);
                    ((HomeScreenActivity) getActivity()).showMainDialog(b);
                } else {
                    ((HomeScreenActivity) getActivity()).openGroupMembersFromList(participants, null);
                }
                retVal = true;
                break;

            case R.id.action_profile:
            case R.id.view_profile: {
                // Both profile items open the other party's profile, chosen by the sender flag.
                String jid;
                if (message.isSender()) {
                    jid = message.getTo();
                } else {
                    jid = message.getFrom();
                }
                openProfile(jid);
                retVal = true;
                break;
            }

            case R.id.action_view_participants:
                AppLogger.logDebug(TAG, "Onclick of View Room Participants");
                openParticipants();
                retVal = true;
                break;

            case R.id.menu_call: {
                AppLogger.logDebug(TAG, "Onclick of Call");
                String contactIdentifier;
                if (chatType.equalsIgnoreCase("groupchat")) {
                    if (message.isSender()) {
                        contactIdentifier = message.getTo();
                    } else {
                        contactIdentifier = message.getFrom();
                    }
                } else {
                    contactIdentifier = message.getContactId();
                }

                Contact contact = null;

                // The contact is looked up by imp id, then by JID. With VoIP, a voice/video
                // chooser opens with dialRoom false; otherwise the directory contact is dialed.
                // Without a contact nothing happens, but the item still counts as handled.
                if (contactIdentifier != null) {
                    contact = ContactsManager.getInstance().getContactByImpId(contactIdentifier);
                    if (contact == null) {
                        contact = ContactsManager.getInstance().getFirstContactByJid(contactIdentifier);
                    }
                }
                if (contact != null) {
                    if (DialManager.getInstance().canDialWithVoip()) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("dialRoom", false);
                        IrisUtils.openContextMenuWithData(this, rootView, bundle);

                    } else {
                        DialManager.getInstance().dialDirectoryContact(getActivity(),
                                contact, 1);
                    }
                }
                retVal = true;
                break;
            }

            case R.id.menu_chat: {
                AppLogger.logDebug(TAG, "Onclick of Chat");
                String contactId;
                if (chatType.equalsIgnoreCase("groupchat")) {
                    if (message.isSender()) {
                        contactId = message.getTo();
                    } else {
                        contactId = message.getFrom();
                    }
                } else {
                    contactId = message.getContactId();
                }

                Contact contact1 = null;
                if (contactId != null) {
                    contact1 = ContactsManager.getInstance().getContactByImpId(contactId);
                    if (contact1 == null) {
                        contact1 = ContactsManager.getInstance().getFirstContactByJid(contactId);
                    }
                }
                // Opens a one-to-one chat with the resolved imp id, or with the contact's display
                // name as the address when that id is empty.
                if (contact1 != null) {
                    if (TextUtils.isEmpty(contact1.getResolvedImpId())) {
                        startChatWith(IrisUtils.getDisplayNameForDbContact(contact1));
                    } else {
                        startChatWith(contact1.getResolvedImpId());
                    }
                }

                retVal = true;
                break;
            }
            case R.id.action_leave_room: {
                AppLogger.logDebug(TAG, "Onclick of Leave Room");
                String inviterJid;
                if (message.isSender()) {
                    inviterJid = message.getTo();
                } else {
                    inviterJid = message.getFrom();
                }
                String leaveRoomJid = IrisUtils.getRoomId(null, inviterJid);
                // The progress shown here is hidden by updateRoomState once the observer reports
                // the room list change.
                IrisUtils.showProgress(getActivity(), "");
                MUCManager.getInstance().leaveRoom(leaveRoomJid, false);
                retVal = true;
                break;
            }

            case R.id.action_copy_my_room_invitation: {
                AppLogger.logDebug(TAG, "Onclick of copy my room invitation");
                String myRoomInvitationLink = MUCManager.getInstance().buildInvitationText();
                if (!TextUtils.isEmpty(myRoomInvitationLink)) {
                    IrisUtils.copyToClipboard(getContext(), myRoomInvitationLink);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                retVal = true;
                break;
            }

            case R.id.action_email_my_room_invitation: {
                AppLogger.logDebug(TAG, "Onclick of email my room invitation");
                String myRoomInvitation = MUCManager.getInstance().buildInvitationText();
                // Opens an email with the invitation text, no recipients and a subject formatted
                // with the app's full name.
                if (!TextUtils.isEmpty(myRoomInvitation)) {
                    String[] emailAddresses = null;
                    String emailSubject = String.format(getString(R.string.myroom_invitation_subject),
                            getString(R.string.app_full_name));
                    IrisUtils.sendEmailWithAttachment(getContext(), emailSubject, myRoomInvitation, emailAddresses, null);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }

                retVal = true;
                break;
            }

            case R.id.action_copy_guest_join_link: {
                AppLogger.logDebug(TAG, "Onclick of copy guest join link");
                String guestJoinLink = MUCManager.getInstance().buildGuestLinkText();
                if (!TextUtils.isEmpty(guestJoinLink)) {
                    IrisUtils.copyToClipboard(getContext(), guestJoinLink);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                retVal = true;
                break;
            }

            case R.id.menu_sms_action_profile:
                AppLogger.logDebug(TAG, "Onclick of menu SMS profile");
                // The SMS profile is keyed by the contact id rather than by to/from.
                openProfile(message.getContactId());
                retVal = true;
                break;
            case R.id.shared_content:
                // Switches the parent to page 1; the shared content item is offered only while the
                // parent is on page 0.
                if (getParentFragment() != null && getParentFragment() instanceof MessageDetailsFragment) {
                    ((MessageDetailsFragment) getParentFragment()).setCurrentPage(1);
                }
                retVal = true;
                break;
            default:
                // Items not handled here go to the parent implementation.
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    private void updatePresence(final PresenceBean presence) {
        // Runs through runOnUi, so the direct call from requestPresence and the Retrofit callbacks
        // update the views the same way. A detached fragment is skipped.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                // Presence disabled or no network hides the presence views; otherwise a missing
                // value shows offline, and a real one shows its text and icon.
                if (!IrisUtils.isPresenceEnabled()
                        || !NetworkStatus.getInstance().isConnected(getActivity())) {
                    presenceLayout.setVisibility(View.GONE);
                    subtitleView.setVisibility(View.GONE);
                }
                // Ensures presence text is only valid if it is not null or empty.
                else if (presence == null || TextUtils.isEmpty(presence.getShowValue())) {
                    setPresenceState(PresenceBean.PresenceState.PRESENCE_OFFLINE);
                } else {
                    getString(R.string.status_dnd);
                    presenceLayout.setVisibility(View.VISIBLE);
                    subtitleView.setVisibility(View.VISIBLE);
                    PresenceManager.getInstance().setPresenceText(subtitleView, presence, true);
                    PresenceManager.getInstance().setPresenceIcon(presenceLayout, presence, 1);
                }
            }
        });
    }

    private void setPresenceState(final PresenceBean.PresenceState presenceType) {
        // Builds a PresenceBean holding only the label for the given state; without a network, the
        // views are hidden instead.
        if ((NetworkStatus.getInstance().isConnected(getActivity()))) {
            subtitleView.setVisibility(View.VISIBLE);
            presenceLayout.setVisibility(View.VISIBLE);
            String status = PresenceManager.getInstance().getPresenceLabel(presenceType);
            PresenceBean presence = new PresenceBean(status);
            PresenceManager.getInstance().setPresenceText(subtitleView, presence, false);
            PresenceManager.getInstance().setPresenceIcon(presenceLayout, presence, 1);
        } else {
            subtitleView.setVisibility(View.GONE);
            presenceLayout.setVisibility(View.GONE);
        }
    }

    private void showRetryDialog(final View view) {
        // The failed message comes from the view's tag; retry resends its body under the same
        // message id.
        final MessageBean msg = (MessageBean) view.getTag();
        IrisUtils.showAlertDialog(getActivity(), getActivity().getString(R.string.error),
                getActivity().getString(R.string.unable_to_deliver_message),
                getActivity().getString(R.string.try_again), getActivity().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        if (msg != null) {
                            sendText(msg.getBody(), msg.getMsgId());
                        }
                    }
                });
    }

    /**
     * Handles the items of both context menus. The "dialRoom" flag from the item's intent picks
     * the dial path. When true, dialContact is dialed through dialContactWithUvs. When false, room
     * chats dial dialContact's info and other chats dial contactName. Voice maps to dial type 1
     * and video to 2.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        boolean isVoipCall = false;
        Intent intent = item.getIntent();
        if (intent != null) {
            Bundle b = intent.getBundleExtra("menuItemView");
            if (b != null) {
                isVoipCall = b.getBoolean("dialRoom");

            }
        }

        if (isVoipCall) {
            switch (item.getItemId()) {
                case R.id.voice_call:
                case R.id.video_call: {
                    AppLogger.logDebug(TAG, "Establishing voice call");
                    int dialType = 1;
                    if (item.getItemId() != R.id.voice_call) {
                        dialType = 2;
                    }
                    DialManager.getInstance().dialContactWithUvs(getActivity(), dialContact, dialType);
                    break;
                }
                default:
                    break;
            }
        } else {
            switch (item.getItemId()) {
                case R.id.voice_call:
                case R.id.video_call: {
                    AppLogger.logDebug(TAG, "Launching voice or video call");
                    int dialType = 1;
                    if (item.getItemId() != R.id.voice_call) {
                        dialType = 2;
                    }
                    if (chatType.equalsIgnoreCase("groupchat")) {
                        DialManager.getInstance().dialContactInfo(getActivity(), dialContact, dialType);
                    } else {
                        DialManager.getInstance().dialNumber(getActivity(), contactName, dialType);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Media items are checked separately: camera and gallery hand off to ImageCropper, whose
        // results return in onActivityResult.
        switch (item.getItemId()) {
            case R.id.camera:
                ImageCropper.openCamera(this);
                break;
            case R.id.gallery:
                ImageCropper.openGallery(this);
                break;
            default:
                break;
        }

        // The result is whatever the parent's onOptionsItemSelected returns for this item.
        return super.onOptionsItemSelected(item);
    }

    private void updateRoomState() {
        // Acts only for room chats; any progress from a join or leave is hidden first.
        if (chatType.equalsIgnoreCase("groupchat")) {
            IrisUtils.hideProgress();
            String webexLink = null;
            // An HTML anchor to the owner's meetings URL is built when the vCard has one.
            VCardBean vCardBean = getVCardBean();
            if (vCardBean != null && !TextUtils.isEmpty(vCardBean.getWebexMeetingsUrl())) {
                webexLink = "<a href=\'" + vCardBean.getWebexMeetingsUrl() + "\'> " + getString(R.string.webex_my_personal_room) + "</a>";
            }
            // On "ucone", membership decides the layout. Joined rooms show compose and fetch
            // participants; unjoined rooms show the join button and hide compose and group names.
            if ("ucone".equalsIgnoreCase(getRoomPlatform())) {
                if (MUCManager.getInstance().containsRoom(jid)) {
                    setJoinRoomVisibility(View.GONE);
                    composeLayout.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.join_room);
                    fetchParticipantsIfKnownRoom();
                    readOnlyLayout.setVisibility(View.GONE);
                } else {
                    joinRoomSpinner.setVisibility(View.GONE);
                    composeLayout.setVisibility(View.GONE);
                    setJoinRoomVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.join_room);
                    groupNamesView.setVisibility(View.GONE);
                    groupDivider.setVisibility(View.GONE);
                    readOnlyLayout.setVisibility(View.GONE);
                }
            } else if ("webex".equalsIgnoreCase(getRoomPlatform()) && !TextUtils.isEmpty(webexLink)) {
                // On the other platform with a link, the join button carries HTML text with the
                // link and the owner's name, in content and highlight colors.
                joinRoomSpinner.setVisibility(View.GONE);
                composeLayout.setVisibility(View.GONE);
                setJoinRoomVisibility(View.VISIBLE);
                joinRoomButton.setText(Html.fromHtml(getString(R.string.webex_join_room, displayName, webexLink)));
                joinRoomButton.setTextColor(getResources().getColor(R.color.PrimaryContentText));
                joinRoomButton.setLinkTextColor(getResources().getColor(R.color.HighlightBackground));
                groupNamesView.setVisibility(View.GONE);
                groupDivider.setVisibility(View.GONE);
                readOnlyLayout.setVisibility(View.GONE);
            } else {
                // Otherwise the room is read-only and shows the help icon.
                composeLayout.setVisibility(View.GONE);
                setJoinRoomVisibility(View.GONE);
                readOnlyLayout.setVisibility(View.VISIBLE);
                readOnlyText.setText(getString(R.string.read_only));
                readOnlyText.setTextColor(Branding.resolveColor(readOnlyText.getContext(), R.color.DimmedText));
                helpIcon.setVisibility(View.VISIBLE);
            }
            // With rooms disabled, the read-only bar ends up visible in every branch.
            if (!IrisUtils.isMyRoomEnabled()) {
                readOnlyLayout.setVisibility(View.VISIBLE);
            }
            // The menu is refreshed so that the participants, leave and join items match the new
            // membership.
            refreshOptionsMenu();
        }
    }

    private void refreshOptionsMenu() {
        if (getActivity() != null) {
            // On phones whose landing page is messaging, the activity menu is invalidated so that
            // the framework prepares it again; otherwise the toolbar menu is prepared in place.
            boolean isMessageLandingPage = ((HomeScreenActivity) getActivity()).getLandingPage() == DeploymentModel.TargetType.MESSAGING;

            if (isMessageLandingPage && !getResources().getBoolean(R.bool.isTablet)) {
                getActivity().invalidateOptionsMenu();
            } else {
                if (toolbar != null) {
                    onPrepareOptionsMenu(toolbar.getMenu());
                }
            }
        }
    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {

        PresenceInfoResponse presenceInfoResponse = response.body();

        // Only the first user entry is used. A null body, an empty list or a null first entry all
        // end in the offline state.
        if (presenceInfoResponse != null &&
                presenceInfoResponse.getUsers() != null &&
                presenceInfoResponse.getUsers().size() > 0) {

            presence = presenceInfoResponse.getUsers().get(0);

            if (presence != null) {
                updatePresence(presence);
            } else {
                updatePresence((PresenceBean) null);
            }

        } else {
            updatePresence((PresenceBean) null);
        }
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
        // Failures also show the offline state.
        updatePresence((PresenceBean) null);
    }

    private void sendAttachment(Uri uri, String msgId) {
        // Proceeds only when checkUploadSize returns false. A new message id is generated, or the
        // retried one is kept.
        if (!IrisUtils.checkUploadSize(getActivity(), uri)) {
            MessageBean messageObject = new MessageBean();
            messageObject.setTo(jid);
            messageObject.setType(chatType);
            messageObject.setLang(IrisUtils.getLanguageCode());
            // The body is the attachment icon placeholder string.
            messageObject.setBody(AttachmentManager.attachmentIcon);
            if (msgId != null) {
                messageObject.setMsgId(msgId);
            } else {
                messageObject.setMsgId(UUID.randomUUID().toString());
            }
            messageObject.setWindowId(windowId);
            // Users allowed to fetch the file: every group member, or else the peer's contact id,
            // plus the signed-in user.
            ArrayList<String> allowedUsers = new ArrayList<>();
            if (memberList != null) {
                ArrayList<JID> members = new ArrayList<>();
                for (GroupMsgMember member : memberList) {
                    JID j = new JID(member.getMemberId());
                    members.add(j);
                    allowedUsers.add(member.getMemberId());
                }
                messageObject.setMembers(members);
            } else {
                allowedUsers.add(message.getContactId());
            }
            allowedUsers.add(HttpManager.getInstance().getCurrentJid());
            messageObject.setDomain(domain);
            messageObject.setFrom(HttpManager.getInstance().getCurrentJid());
            messageObject.setContactId(jid);
            messageObject.setCreatedTs(System.currentTimeMillis());

            SendMessageRequest sendMessageRequest = new SendMessageRequest();
            sendMessageRequest.setMessage(messageObject);

            // Sent-message analytics are recorded before the upload starts.
            notifyMessageSent(messageObject);

            String fileName = null;
            AttachmentBean attachmentObj;
            String mimeType;

            if (msgId == null) {
                attachmentObj = new AttachmentBean();
                String attachmentId = UUID.randomUUID().toString();
                attachmentObj.setState(AttachmentManager.TransferState.STATE_UPLOAD_INPROGRESS.ordinal());
                attachmentObj.setMsgId(messageObject.getMsgId());
                attachmentObj.setAttachmentId(attachmentId);
                String originalLocation = uri.toString();
                if (originalLocation != null && originalLocation.startsWith("file://")) {
                    originalLocation = originalLocation.substring("file://".length());
                }
                attachmentObj.setFileLocation(originalLocation);
                AttachmentManager.Thumbnail tb = AttachmentUploadManager.getInstance().createThumbnail(uri);
                if (tb != null) {
                    attachmentObj.setThumbnail(tb.getBase64Data());
                    attachmentObj.setImageRatio(tb.getAspectRatio());
                }
            } else {
                // A retry reuses the stored attachment for the message id, and its file location
                // replaces the URI.
                attachmentObj = AttachmentUploadManager.getInstance().getAttachmentByMessageId(msgId);
                if (attachmentObj != null) {
                    uri = Uri.parse(attachmentObj.getFileLocation());
                }
            }

            // content: URIs take their name and type from the resolver, and the cursor is closed
            // in finally. Other URIs use the last path segment and a type derived from the URI.
            if (uri.toString().startsWith("content:")) {
                Cursor cursor = null;
                try {
                    ContentResolver cr = getActivity().getContentResolver();
                    cursor = cr.query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                    mimeType = cr.getType(uri);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                fileName = uri.getLastPathSegment();
                mimeType = AttachmentUploadRequest.getMimeTypeFromUri(uri);
            }

            attachmentObj.setTitle(fileName);
            try {
                // The upload starts only when the content decodes as a bitmap. Images wider or
                // taller than 1920 px are resized first: 4000×3000 is resized, 1920×1080 is not.
                // Decode errors are logged.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                if (bitmap != null) {
                    if ((bitmap.getWidth() > 1920) || (bitmap.getHeight() > 1920)) {
                        uri = resizeAttachment(bitmap, fileName, uri);
                    }
                    AttachmentUploadManager.getInstance().upload(attachmentObj, sendMessageRequest, fileName, uri, allowedUsers, mimeType);
                }
            } catch (IOException e) {
                AppLogger.logException(TAG, e.getMessage(), e);
            }
            // The input is cleared even when no upload started.
            messageInput.setText("");
        }
    }

    public Uri resizeAttachment(Bitmap bitmap, String fileName, Uri originalUri) {
        // Falls back to the original URI when the resized copy cannot be saved.
        Uri uri = AttachmentUtils.saveResizedImage(bitmap, fileName);
        if (uri == null) {
            uri = originalUri;
        }
        return uri;
    }

    private void sendText(String message, String msgId) {
        // Outgoing text: the recipient and contact id are the chat address, the members come from
        // memberList, and the sender is the signed-in user. Retries keep their message id.
        MessageBean msg = new MessageBean();

        msg.setTo(jid);
        msg.setType(chatType);
        msg.setLang(IrisUtils.getLanguageCode());
        msg.setBody(message);
        if (msgId != null) {
            msg.setMsgId(msgId);
        } else {
            msg.setMsgId(UUID.randomUUID().toString());
        }
        msg.setWindowId(windowId);
        if (memberList != null) {
            ArrayList<JID> members = new ArrayList<>();
            for (GroupMsgMember member : memberList) {
                JID j = new JID(member.getMemberId());
                members.add(j);
            }
            msg.setMembers(members);
        }

        msg.setDomain(domain);
        msg.setFrom(HttpManager.getInstance().getCurrentJid());
        msg.setContactId(jid);
        msg.setCreatedTs(System.currentTimeMillis());
        SendMessageRequest sendMessageRequest = new SendMessageRequest();
        sendMessageRequest.setMessage(msg);
        // Analytics come first, then the send through HttpManager. The input is cleared
        // afterwards, also for retries from the dialog.
        notifyMessageSent(msg);
        HttpManager.getInstance().sendMessage(sendMessageRequest);
        messageInput.setText("");
    }

    private void notifyMessageSent(MessageBean msg) {
        String chatType = msg.getType();
        // Integer.MIN_VALUE marks a message without a members list; three members give 3.
        int participantCount = Integer.MIN_VALUE;
        if (msg.getMembers() != null) {
            participantCount = msg.getMembers().size();
        }
        Analytics.getInstance().trackMessageSent(chatType, participantCount);
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            // Drops all pending runnables, including the delayed bind and the reloads, so none of
            // them touch the destroyed views.
            handler.removeCallbacksAndMessages(null);
        }

        hideKeyboard();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregisters the attachment receiver and drops the adapter, which turns the loader
        // callbacks into no-ops.
        if (chatAdapter != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chatAdapter.getAttachmentReceiver());
            chatAdapter = null;
        }
        super.onDestroy();
        if (!pagingEnabled) {
        }
        ((HomeScreenActivity) getActivity()).enableMessagesAccessibility();
    }

    private void hideKeyboard() {
        try {
            // If bindViews never ran, messageInput is null; the resulting exception is caught and
            // logged.
            InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInput.getApplicationWindowToken(), 0);
        } catch (Exception e) {
            AppLogger.logException(TAG, e.getMessage(), e);
        }
    }

    private void openProfile(String jid) {
        // Empty addresses are ignored; the message type sent along is the conversation's type.
        if (!TextUtils.isEmpty(jid)) {
            Bundle data = new Bundle();
            data.putString("contactId", jid);
            data.putString("msgType", message.getType());
            ((HomeScreenActivity) getHostActivity()).showContactDetails(data);
        }
    }

    private void openContactProfile(MessageBean msg) {
        String msgType = msg.getType();
        String jid;
        // In rooms and room ads, the participant is preferred over the sender. A participant
        // nickname that marks a guest adds a guest display name built from the message's guest
        // first and last names.
        if (msgType.equalsIgnoreCase("groupchat") || msgType.equalsIgnoreCase("groupchatad")) {
            if (TextUtils.isEmpty(msg.getParticipant())) {
                jid = msg.getFrom();
            } else {
                jid = msg.getParticipant();
            }
        } else {
            jid = msg.getFrom();
        }
        if (!TextUtils.isEmpty(jid)) {
            Bundle data = new Bundle();
            data.putString("msgType", message.getType());
            data.putString("contactId", jid);
            if (msgType.equalsIgnoreCase("groupchat") || msgType.equalsIgnoreCase("groupchatad")) {
                MUCParticipant mucParticipant = new MUCParticipant();
                mucParticipant.setNickname(msg.getParticipant());
                if (mucParticipant.isGuest()) {
                    data.putString("guestDisplayName",
                            IrisUtils.composeSortedName(msg.getGuestFirst(), msg.getGuestLast()));
                }
            }
            ((HomeScreenActivity) getHostActivity()).showContactDetails(data);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void startReply() {
        // Starts a private reply: an empty outbound chat message to the broadcast sender. Its
        // window id is resolved before the host opens it.
        MessageBean msg = new MessageBean();
        msg.setBody("");
        msg.setFrom(HttpManager.getInstance().getCurrentJid());
        msg.setTo(message.getFrom());
        msg.setType("chat");
        msg.setLang(IrisUtils.getLanguageCode());
        msg.setCreatedTs(System.currentTimeMillis());
        msg.setIsSender(true);
        MessageHistoryManager.getInstance().resolveWindowId(msg);
        ((HomeScreenActivity) getActivity()).openMessage(msg);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes above 65536 are reduced modulo 65536, so 66770 becomes 1234; 65536 itself is left
        // unchanged.
        if (requestCode > 65536) {
            requestCode = requestCode % 65536;
        }

        // Voice results are used only for request code 1234 with RESULT_OK; an empty list leaves
        // the input as it is.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() > 0) {
                // The first entry of the result list is used, as it is the most likely match.
                String recognizedMessage = matches.get(0);
                messageInput.setText(recognizedMessage);
            } else if (matches != null) {
                matches.clear();
            }
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Camera: after 300 ms, the image at the camera path is sent directly, without a
                // preview.
                case 1200:
                    // Captured image

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Uri cameraImageUri = Uri.fromFile(new File(ImageCropper.getCameraPath()));
                            sendAttachment(cameraImageUri, null);
                        }
                    }, 300);
                    break;
                // Gallery results arrive as a "uris" list, or else as the single data URI.
                case 9162:
                case 9163:
                    if (data != null) {

                        List<Uri> uriList = data.getParcelableArrayListExtra("uris");
                        if (uriList == null) {
                            final Uri uri = data.getData();
                            if (uri != null) {
                                uriList = new ArrayList<>();
                                uriList.add(uri);
                            }
                        }

                        if (uriList != null) {
                            for (final Uri outputUri : uriList) {
                                if (outputUri != null) {
                                    try {
                                        // Code 9163 takes a persistable read grant, so the URI
                                        // stays readable later, for example when a retry reparses
                                        // the stored location.
                                        if (requestCode == 9163) {
                                            ContentResolver cr = getContext().getContentResolver();
                                            cr.takePersistableUriPermission(outputUri,
                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        }
                                        // Each URI opens its own preview after 300 ms; a failure
                                        // for one URI is logged and the rest continue.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                openAttachmentPreview(outputUri.toString(), null);
                                            }
                                        }, 300);

                                    } catch (Exception e) {
                                        AppLogger.logException(TAG, e.getMessage(), e);
                                    }
                                }
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }


    public static String getMimeType(String url) {
        String type = null;
        // The type comes from the lowercased extension, so ".../Photo.PNG" gives "image/png"; an
        // unknown extension gives null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

        }
        return type;
    }

    public void openAttachmentPreview(final String attachmentUri, String msgId) {
        if (!TextUtils.isEmpty(attachmentUri)) {
            // Files that checkUploadSize rejects never reach the preview.
            if (!IrisUtils.checkUploadSize(getActivity(), Uri.parse(attachmentUri))) {
                AppLogger.logDebug(TAG, "Launching Attachment Preview Fragment");
                final AttachmentPreviewFragment attachmentPreviewFragment = new AttachmentPreviewFragment();
                Bundle b = new Bundle();
                b.putString("attachment_image_path", attachmentUri);
                attachmentPreviewFragment.setArguments(b);
                attachmentPreviewFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // On dismiss, the attachment is sent unless isCancelled() reports true.
                        if (!attachmentPreviewFragment.isCancelled()) {
                            sendAttachment(Uri.parse(attachmentUri), null);
                        }
                    }
                });

                // Shown through the host's fragment delegate with the child fragment manager;
                // without a host, nothing is shown.
                BaseFragmentActivity baseFragmentActivity = getHostActivity();
                if (baseFragmentActivity != null) {
                    baseFragmentActivity.getFragmentDelegate().showDialog(attachmentPreviewFragment,
                            getChildFragmentManager(), AttachmentPreviewFragment.TAG);
                }
            }
        }
    }

    public void openParticipants() {
        AppLogger.logDebug(TAG, "Launching Participants Fragment");
        final ParticipantsDialogFragment participantsFragment = new ParticipantsDialogFragment();
        Bundle bundle = new Bundle();
        // The participants dialog gets the chat address as its room id; dismissing it hides any
        // progress still showing.
        bundle.putString("roomId", jid);
        participantsFragment.setArguments(bundle);
        participantsFragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                IrisUtils.hideProgress();
            }
        });

        BaseFragmentActivity baseFragmentActivity = getHostActivity();
        if (baseFragmentActivity != null) {
            baseFragmentActivity.getFragmentDelegate().showDialog(participantsFragment,
                    getChildFragmentManager(), ParticipantsDialogFragment.TAG);
        }
    }

    private void startChatWith(String jid) {
        // Same shape as startReply, but for any address; resolveWindowId picks the conversation
        // before the host opens it.
        MessageBean msg = new MessageBean();
        msg.setBody("");
        msg.setFrom(HttpManager.getInstance().getCurrentJid());
        msg.setTo(jid);
        msg.setType("chat");
        msg.setLang(IrisUtils.getLanguageCode());
        msg.setCreatedTs(System.currentTimeMillis());
        msg.setIsSender(true);
        MessageHistoryManager.getInstance().resolveWindowId(msg);
        ((HomeScreenActivity) getActivity()).openMessage(msg);
    }

    public void autoJoinRoom() {
        // Simulates a join tap only when updateRoomState left the join panel visible.
        if (joinRoomParent.getVisibility() == View.VISIBLE) {
            joinRoomButton.callOnClick();
        }
    }

    private String getRoomPlatform() {
        String roomPlatform = null;
        // The vCard's platform is used only when rooms are enabled; an empty or missing value
        // defaults to "ucone".
        if (IrisUtils.isMyRoomEnabled()) {
            VCardBean vCardBean = getVCardBean();
            if (vCardBean != null) {
                roomPlatform = vCardBean.getPlatformSelection();
            }
        }
        if (TextUtils.isEmpty(roomPlatform)) {
            roomPlatform = "ucone";
        }
        return roomPlatform;
    }

    private VCardBean getVCardBean() {
        VCardBean vCardBean = null;
        String jid;
        // The room owner is chosen as elsewhere. The signed-in user's own vCard is fetched only
        // when an IrisUtils cross-launch flag is on. The vCard key is the resolved imp id, else
        // the user id; no contact gives null.
        if ("groupchat".equalsIgnoreCase(message.getType())) {
            if (message.isSender()) {
                jid = message.getTo();
            } else {
                jid = message.getFrom();
            }
        } else {
            jid = message.getContactId();
        }
        boolean isUserJid = false;
        if (!TextUtils.isEmpty(jid) && jid.equalsIgnoreCase(HttpManager.getInstance().getCurrentJid())) {
            isUserJid = true;
        }
        if (!isUserJid || IrisUtils.isWebexCrossLaunchEnabled()) {
            Contact contact = ContactsManager.getInstance().getContactByImpId(jid);
            if (contact != null) {
                String id = null;
                if (!TextUtils.isEmpty(contact.getResolvedImpId())) {
                    id = contact.getResolvedImpId();
                } else {
                    id = contact.getUserId();
                }
                if (!TextUtils.isEmpty(id)) {
                    vCardBean = ContactsManager.getInstance().getVCard(id);
                }
            }
        }
        return vCardBean;
    }

    private void setJoinRoomVisibility(int visibility) {
        // With rooms disabled, the join panel stays hidden whatever visibility is requested.
        if (IrisUtils.isMyRoomEnabled()) {
            joinRoomParent.setVisibility(visibility);
        } else {
            joinRoomParent.setVisibility(View.GONE);
        }
    }

    /**
     * Reacts to change URIs from the message history and MUC managers by branching on the URI and
     * then reloading the conversation.
     */
    class ChatContentObserver extends ContentObserver {
        public ChatContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            super.onChange(selfChange, uri);

            final Activity activity = getActivity();
            if (activity != null) {
                if (uri != null) {
                    // Participant list updates only refresh the group names, once the views exist,
                    // and skip the reload.
                    if (uri.toString().equalsIgnoreCase(getString(R.string.mucparticipantlistupdate))) {
                        if (groupDivider != null) {
                            updateGroupNames(message);
                        }
                        return;
                    }

                    // Message updates play the receive sound only while IrisUtils.isAvailable is
                    // set and the fragment is visible. The flag is cleared after every change
                    // other than a participant update.
                    if (IrisUtils.isAvailable && !isHidden()) {
                        if (uri.toString().startsWith(getString(R.string.messageupdate))) {
                            IrisUtils.playNotificationSound(R.raw.receive_sound);
                        }
                    }
                    // Contact changes: URIs whose first path segment is the contacts-update string
                    // rebind only when their contactId query matches the other party. Other URIs
                    // that start with that string always rebind, and the vCard-update URI
                    // refreshes the menu.
                    List<String> params = uri.getPathSegments();
                    if (params == null || params.size() <= 0 || !params.get(0).equalsIgnoreCase(getString(R.string.contactsupdate))) {
                        if (uri.toString().startsWith(getString(R.string.contactsupdate))) {
                            if (message != null) {
                                ((MessageDetailsFragment) getParentFragment()).bindMessage(message);
                            }
                        } else if (uri.toString().equals(getString(R.string.vcardupdate))) {
                            refreshOptionsMenu();
                        }
                    } else {
                        String contactId = uri.getQueryParameter("contactId");
                        if (message != null) {
                            String contactIdentifier = IrisUtils.isOutboundMessage(message) ? message.getTo() : message.getFrom();
                            if (contactId.equalsIgnoreCase(contactIdentifier)) {
                                if (getParentFragment() != null && getParentFragment() instanceof MessageDetailsFragment) {
                                    ((MessageDetailsFragment) getParentFragment()).bindMessage(message);
                                }
                            }
                        }
                    }
                }

                IrisUtils.isAvailable = false;

                // After 500 ms the loader is forced to reload, if the loader manager is reachable;
                // room list updates also refresh the room state.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        LoaderManager lm = null;
                        try {
                            lm = getLoaderManager();
                        } catch (Exception e) {
                            AppLogger.logException(TAG, e.getMessage(), e);
                        }

                        if (lm != null) {
                            Loader<Object> loader = lm.getLoader(9002);
                            if (loader != null) {
                                loader.forceLoad();
                            }
                        }

                        if (uri != null && uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                            updateRoomState();
                        }
                    }
                }, 500);
            }
        }
    }
}
