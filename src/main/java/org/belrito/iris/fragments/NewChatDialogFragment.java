/*
 * Runs the dialog in which the user starts a new conversation. Recipients are picked as tokens in
 * a directory-backed completion field, or typed as a phone number in the SMS variant. The user
 * then writes a text or picks a camera or gallery attachment, and the result is sent as a
 * MessageBean. The integer chatType from the arguments chooses the title, the hints, the visible
 * fields and the message type that sendMessage puts on the bean. onViewCreated reads the arguments
 * and bindViews wires every listener, after which several text watchers and token callbacks share
 * the job of toggling sendButton. A text goes straight to HttpManager; a picked attachment first
 * passes through AttachmentPreviewFragment, then goes through AttachmentUploadManager, after which
 * the conversation opens in HomeScreenActivity and this dialog dismisses itself.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.speech.RecognizerIntent;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.ikusicloud.SmartParrot.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.belrito.iris.activity.BaseFragmentActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.attachments.AttachmentManager;
import org.belrito.iris.attachments.AttachmentUploadManager;
import org.belrito.iris.attachments.AttachmentUploadRequest;
import org.belrito.iris.callback.CallLogCallback;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.FeatureFlags;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.crop.ImageCropper;
import org.belrito.iris.customviews.ContactsCompletionView;
import org.belrito.iris.customviews.DirectorySearchView;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.customviews.TokenCompleteTextView;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.emoticon.Emoticons;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.ServiceConfig;

/**
 * The fragment is itself the listener for most of its views, so all of these land on methods of
 * this class: recipient text changes, menu and view clicks, touches on the suggestion views,
 * sliding-layer events, token add and remove events, and the search callbacks of the suggestion
 * helper.
 */
public class NewChatDialogFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener, TextWatcher,
        MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener, SlidingLayer.Listener,
        TokenCompleteTextView.TokenListener, CallLogCallback {
    public static final String TAG = NewChatDialogFragment.class.getSimpleName();
    private ContactsCompletionView recipientsView;
    private DirectorySearchView<AutoCompleteTextView> suggestionHelper;
    private EditText messageInput;
    private EditText smsToInput;
    private TextView sendButton;
    private ProgressBar progressBar2;

    private ListView chatListView;
    /**
     * Recipients handed in through the "members" argument, already in the directory contact type.
     * bindViews turns each one into a token, and nothing reads the list after that.
     */
    private ArrayList<com.belrito.android.xsilibrary.contact.Contact> contactList = new ArrayList<com.belrito.android.xsilibrary.contact.Contact>();
    private CheckBox newMessageCheckBox, newBroadcastCheckBox, broadcastAllCheckBox;
    /**
     * True only when the IM_SERVICE_ENABLED user preference (default true) and ServiceConfig both
     * allow IM. While it is false, nothing in this class enables the send button.
     */
    private boolean imEnabled;
    private SlidingLayer slidingLayer;
    private ImageView gradientView;
    private ImageView backButton;
    private TextView titleView3;
    private ImageView broadcastIcon;
    private ImageView sendMediaButton;
    private boolean fromFab;
    /**
     * Chooses the form, and bindViews and sendMessage branch on it. 2 is the default and uses the
     * new_chat title; 4 uses the new_broadcast title; 8 uses the broadcast_all title and addresses
     * the user's domain; 16 shows the SMS number field instead of the token field.
     */
    private int chatType;
    private View repliesView;
    private SwitchCompat broadcastSwitch;
    private CheckedChangeListener checkedListener;
    /**
     * Optional text from the "shared_text" argument. bindViews writes it into the message field,
     * and a null there leaves the field empty.
     */
    private String sharedText;
    private View rootView;
    private Toolbar toolbar;

    /**
     * Runs on every layout pass of the root view, but only in landscape does it re-check whether
     * the soft keyboard covers the screen so that the toolbar can be hidden. It is registered in
     * createContentView and removed in onDestroyView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int orientation = getResources().getConfiguration().orientation;
            AppLogger.logDebug(TAG, "orientation  " + orientation);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                checkKeyboardVisibility();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets get a titled dialog in the chat-window theme and phones a frameless one. The
        // soft-input and toolbar handling elsewhere in this class runs only on phones.
        if (getResources().getBoolean(R.bool.isTablet)) {
            setStyle(STYLE_NO_TITLE, R.style.ChatWindowDialogTheme);
        } else {
            setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        }
    }

    /**
     * Inflates the layout without a parent and attaches the layout listener. It brands and
     * installs the toolbar and turns off cancel-on-outside-touch, so the dialog closes only
     * through the back or cancel controls or after a send.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_chat, null, false);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        toolbar = (Toolbar) rootView.findViewById(R.id.content_tool_bar);
        toolbar.setBackgroundColor(Branding.resolveColor(getContext(), R.color.PrimaryBackground));
        toolbar.setVisibility(View.VISIBLE);
        setToolbar(toolbar);
        getDialog().setCanceledOnTouchOutside(false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments take priority. The saved state is read only when no arguments were set.
        if (bundle == null) {
            bundle = savedInstanceState;
        }
        if (bundle != null) {
            fromFab = bundle.getBoolean(getString(R.string.from_fab), false);
            // A missing "chat_type" falls back to 2, the new_chat form.
            chatType = bundle.getInt("chat_type", 2);
            sharedText = bundle.getString("shared_text");
            // The list may hold database Contact objects, which ContactsManager converts, or
            // objects already in the directory contact type, which are copied into a new list.
            // Only the first element's class decides which. A null or empty list leaves
            // contactList empty.
            List<?> groupMembers = (List<?>) bundle.getSerializable("members");
            if (groupMembers != null && groupMembers.size() > 0) {
                if (groupMembers.get(0) instanceof Contact) {
                    contactList = ContactsManager.getInstance().convertContactsToInfos((List<Contact>) groupMembers);
                } else {
                    contactList = new ArrayList(groupMembers);
                }
            }
        }

        // On phones, landscape pans the window over the keyboard and portrait resizes it.
        // onConfigurationChanged repeats this choice on later rotations.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
            } else {
                getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
        // This must be computed before bindViews, because bindViews ends by writing sharedText
        // into the message field. That fires the message watcher, which reads imEnabled.
        imEnabled = PreferenceUtil.getUserBoolean("IM_SERVICE_ENABLED", true) && ServiceConfig.getInstance().isImEnabled();
        // chatType and contactList must already be set here, because bindViews uses them to
        // prefill tokens and to set up the per-type views. The three setup hooks after it are
        // empty.
        bindViews(view);
        setupContent();
        setupState();
        setupOptions();

    }

    /**
     * Finds and styles every view, installs the listeners, prefills the recipients and then
     * adjusts titles, hints and visibility for chatType. The token, search, click and touch
     * listeners set here all call back into this fragment.
     */
    @SuppressWarnings("unchecked")
    public void bindViews(View view) {
        titleView3 = (TextView) view.findViewById(R.id.toolbar_title);
        backButton = (ImageView) view.findViewById(R.id.back);
        backButton.setImageDrawable(IrisUtils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.ContentBackground));
        backButton.setOnClickListener(this);

        recipientsView = (ContactsCompletionView) view.findViewById(R.id.to);
        recipientsView.setDropDownBackgroundResource(R.color.ContentBackground);
        smsToInput = (EditText) view.findViewById(R.id.smsTo);
        chatListView = (ListView) view.findViewById(R.id.chat_listView);
        chatListView.setBackgroundColor(Branding.resolveColor(getAppContext(), R.color.ChatBackground));
        // Allow duplicates ? probably not.
        recipientsView.setAllowDuplicates(false);
        // The recipient text is split on commas. onTextChanged and afterTextChanged rely on this
        // when they take the part after the last comma as the current query.
        MultiAutoCompleteTextView.CommaTokenizer tokenizer = new MultiAutoCompleteTextView.CommaTokenizer();
        recipientsView.setTokenizer(tokenizer);
        recipientsView.setTokenListener(this);
        recipientsView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        recipientsView.setTokenSelectable(false);

        // Load contact list if needed
        if (contactList != null && contactList.size() > 0) {
            // Each prefilled member becomes a token. Focus is cleared afterwards so the recipient
            // field is not left focused when the dialog opens.
            for (com.belrito.android.xsilibrary.contact.Contact info : contactList) {
                recipientsView.addObject(info);
            }
            recipientsView.clearFocus();
        }
        // Added only after the prefill loop, so text edits made by addObject above do not reach
        // onTextChanged and do not start a directory search.
        recipientsView.addTextChangedListener(this);
        // The helper drives the suggestion dropdown for recipientsView. Its search callbacks and
        // clicks come back to this fragment, item clicks are left unset, and touches hide the
        // keyboard through onTouch.
        suggestionHelper = new DirectorySearchView<AutoCompleteTextView>(getAppContext(), recipientsView, 3);
        suggestionHelper.setSearchListener(this);
        suggestionHelper.setOnClickListener(this);
        suggestionHelper.setOnItemClickListener(null);
        suggestionHelper.setOnTouchListener(this);
        suggestionHelper.attach(this, view);

        sendButton = (TextView) view.findViewById(R.id.sendMessage);
        sendButton.setOnClickListener(this);
        // Send starts disabled. Only the message watcher below, afterTextChanged and
        // onTokenRemoved can enable it, and each of them requires imEnabled.
        sendButton.setEnabled(false);

        messageInput = (EditText) view.findViewById(R.id.messageComposeEdtText);
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // One watcher is shared by the message field and the SMS number field. Send is enabled
        // when the message is non-empty, imEnabled holds, and either the recipient field has text
        // or, for chat type 16, the number field has text. Example: type 16, number "555", message
        // "hi" enables send; clearing the number disables it again.
        TextWatcher messageWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = messageInput.getText().toString();

                if (!TextUtils.isEmpty(text)
                        && (!TextUtils.isEmpty(recipientsView.getText())
                        || (chatType == 16 && !TextUtils.isEmpty(smsToInput.getText())))
                        && imEnabled) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        };
        messageInput.addTextChangedListener(messageWatcher);
        smsToInput.addTextChangedListener(messageWatcher);
        // The message field gets focus by default. The type 8 branch below asks for it again after
        // adding its domain token.
        messageInput.requestFocus();

        progressBar2 = (ProgressBar) view.findViewById(R.id.spinner);

        slidingLayer = (SlidingLayer) view.findViewById(R.id.slidingLayer);
        slidingLayer.setStickTo(-4);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) slidingLayer.getLayoutParams();
        // Full width, with the height taken from the pick_avatar_layer_height dimension.
        rlp.width = LayoutParams.MATCH_PARENT;
        rlp.height = getResources().getDimensionPixelSize(R.dimen.pick_avatar_layer_height);
        slidingLayer.setLayoutParams(rlp);

        newMessageCheckBox = (CheckBox) view.findViewById(R.id.new_message);
        Drawable checkboxDrawable = IrisUtils.getTintedDrawableCompat(R.drawable.checkbox_selector, R.color.PrimaryBackground);
        newMessageCheckBox.setButtonDrawable(checkboxDrawable);
        newBroadcastCheckBox = (CheckBox) view.findViewById(R.id.new_broadcast);
        broadcastAllCheckBox = (CheckBox) view.findViewById(R.id.broadcast_all);
        broadcastIcon = (ImageView) view.findViewById(R.id.broadcast);
        gradientView = (ImageView) view.findViewById(R.id.gradient);
        repliesView = view.findViewById(R.id.repliesView);
        // The media picker is wired up only when attachments are available and the form is not the
        // SMS one. Otherwise sendMediaButton stays null, so any code that touches it must check
        // for null.
        if (FeatureFlags.getInstance().isAttachmentsAvailable() && chatType != 16) {
            sendMediaButton = (ImageView) view.findViewById(R.id.sendMedia);
            IrisUtils.tintImageView(sendMediaButton, R.color.PrimaryBackground);
            view.findViewById(R.id.sendMediaLayout).setOnClickListener(this);
            sendMediaButton.requestFocus();
            sendMediaButton.setOnClickListener(this);
            view.findViewById(R.id.sendMediaLayout).setVisibility(View.VISIBLE);

        }

        broadcastSwitch = (SwitchCompat) view.findViewById(R.id.slideswitch);
        Branding.tintSwitch(broadcastSwitch, Branding.resolveColor(getContext(), R.color.PrimaryButton));
        // The switch starts off. sendMessage reads it only for chat types 4 and 8, choosing
        // groupbroadcast when it is on and groupalert when it is off.
        broadcastSwitch.setChecked(false);
        checkedListener = new CheckedChangeListener();
        broadcastSwitch.setOnCheckedChangeListener(checkedListener);
        IrisUtils.tintImageView(broadcastIcon, R.color.DimmedText);

        // Types 2 and 4 hide the replies view, and type 2 also hides the broadcast icon. Type 8
        // pre-adds one token whose impId is the user's domain, so sendMessage finds a recipient
        // object. Type 16 hides the token field and shows the number field in its place.
        switch (chatType) {
            case 2:
                titleView3.setText(R.string.new_chat);
                messageInput.setHint(getString(R.string.chat_hint));
                broadcastIcon.setVisibility(View.GONE);
                repliesView.setVisibility(View.GONE);
                break;
            case 4:
                titleView3.setText(R.string.new_broadcast);
                messageInput.setHint(getString(R.string.broadcast_hint));
                broadcastIcon.setVisibility(View.VISIBLE);
                repliesView.setVisibility(View.GONE);
                break;
            case 8:
                com.belrito.android.xsilibrary.contact.Contact contactInfo = new com.belrito.android.xsilibrary.contact.Contact();
                contactInfo.setImpId(IrisUtils.getDomainFromUser());
                recipientsView.addObject(contactInfo);
                titleView3.setText(R.string.broadcast_all);
                messageInput.setHint(getString(R.string.broadcast_hint));
                broadcastIcon.setVisibility(View.VISIBLE);
                repliesView.setVisibility(View.GONE);
                recipientsView.clearFocus();
                messageInput.requestFocus();
                break;
            case 16:
                titleView3.setText(R.string.new_sms_message);
                if (sendMediaButton != null)
                    sendMediaButton.setVisibility(View.GONE);
                messageInput.setHint(R.string.new_sms_message_hint);
                recipientsView.setInputType(InputType.TYPE_CLASS_PHONE);
                recipientsView.setVisibility(View.GONE);
                smsToInput.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // Written last, after the watcher is attached, so shared text already counts toward
        // enabling the send button.
        messageInput.setText(sharedText);
        // Only when IrisUtils.isArcDevice() holds does a key listener click send on key code 66
        // while send is enabled. Other keys, or 66 while send is disabled, are left unhandled, and
        // the editor action listener comes from IrisUtils.
        if (IrisUtils.isArcDevice()) {
            messageInput.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter pressed
                    boolean handled = false;
                    if (sendButton.isEnabled()) {
                        if (keyCode == 66) {
                            sendButton.performClick();
                            handled = true;
                        }
                    }
                    return handled;
                }
            });

            messageInput.setOnEditorActionListener(IrisUtils.createEditorActionListener(messageInput));
        }

    }

    /**
     * Empty hook. onViewCreated calls it after bindViews, followed by setupState and setupOptions.
     */
    public void setupContent() {

    }

    /**
     * Builds the media-source menu from user_profile_menu and hides its clear item. Every
     * remaining item goes to onMenuItemClick, which opens the camera or the gallery. The menu is
     * reached from the sendMedia click path through IrisUtils.openContextMenu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        menu.setHeaderTitle(getString(R.string.send_media));
        inflater.inflate(R.menu.user_profile_menu, menu);
        MenuItem clear = menu.findItem(R.id.clear);
        clear.setVisible(false);
        int itemCount = menu.size();
        for (int i = 0; i < itemCount; i++) {
            MenuItem item = menu.getItem(i);
            item.setOnMenuItemClickListener(this);

        }

    }

    public void setupState() {

    }

    public void setupOptions() {

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.cancel:
                dismiss();
                break;
            case R.id.toolbar_title:
                toggleSlidingLayer();
                break;
            // There is no break: a tap on the surrounding layout is redirected to the inner
            // sendMedia icon and falls through, so the context menu is anchored on the icon in
            // both cases.
            case R.id.sendMediaLayout:
                v = v.findViewById(R.id.sendMedia);
            case R.id.sendMedia:
                AppLogger.logDebug(TAG, "Onclick of Camera Icon");
                // With no recipient tokens the tap is ignored. A picked attachment would otherwise
                // reach sendMessage without recipients and be dropped as empty.
                if (recipientsView.getObjects().size() > 0) {
                    IrisUtils.openContextMenu(this, v);
                }
                break;
            case R.id.voiceCommandMsg:
                AppLogger.logDebug(TAG, "Onclick of Voice Icon");
                Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));
                speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
                // Request code 1234 is matched in onActivityResult, where the first recognized
                // phrase replaces the message text.
                startActivityForResult(speechIntent, 1234);
                break;
            case R.id.sendMessage:
                // Chat type 8 needs confirmation in an alert that names the user's domain. Only
                // the positive button sends; any other choice leaves the dialog open with the
                // draft intact.
                if (chatType == 8) {
                    IrisUtils.showAlertDialog(getActivity(), getString(R.string.broadcast_all),
                            String.format(getString(R.string.broadcast_all_body), IrisUtils.getDomainFromUser()),
                            getString(R.string.send), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        sendTextMessage();
                                    }
                                }
                            });
                } else {
                    sendTextMessage();
                }
                break;
            case R.id.back:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * A text-only send: the null attachment makes sendMessage take the HttpManager path.
     */
    private void sendTextMessage() {
        sendMessage(null);
    }

    /**
     * Builds one MessageBean from the current form and sends it, or shows the group-limit dialog,
     * or only logs. It is shared by text sends (null Uri), camera results and accepted previews.
     */
    private void sendMessage(Uri attachmentUri) {
        // Because && binds tighter than ||, this passes in two cases. The first is non-blank text
        // or an attachment together with at least one recipient token. The second is a non-blank
        // SMS number field.
        if (((messageInput.getText() != null && messageInput.getText().toString().trim().length() > 0)
                || attachmentUri != null)
                && recipientsView.getObjects() != null
                && recipientsView.getObjects().size() > 0 ||
                smsToInput.getText().toString().trim().length() > 0) {

            // For types 2 and 4 the sender is counted as a member as well, so the check is tokens
            // > limit − 1. With a limit of 10, nine tokens pass (ten members with the sender) and
            // ten tokens bring up the limit dialog. Types 8 and 16 skip this check.
            if (!((chatType == 2 || chatType == 4)
                    && recipientsView.getObjects().size() > (maxGroupSize() - 1))) {
                MessageBean messageBean = new MessageBean();
                // The raw text is stored first. Emoticon replacement below, and the attachment
                // placeholder for attachments, overwrite it later.
                messageBean.setBody(messageInput.getText().toString());
                messageBean.setFrom(HttpManager.getInstance().getCurrentJid());
                List<String> allowedUserList = new ArrayList<String>();
                // The users allowed to see an upload: always the sender, plus the recipients added
                // below. The list is only passed on when an attachment is uploaded.
                allowedUserList.add(HttpManager.getInstance().getCurrentJid());

                // A single token in chat type 2 makes a one-to-one chat. Without an impId, the
                // display name becomes the address and the contact is left out of allowedUserList.
                if (recipientsView.getObjects().size() == 1 && chatType == 2) {
                    messageBean.setType("chat");
                    com.belrito.android.xsilibrary.contact.Contact tempContactInfo = recipientsView.getObjects().get(0);
                    if (TextUtils.isEmpty(tempContactInfo.getImpId())) {
                        messageBean.setTo(IrisUtils.getDisplayNameForContact(tempContactInfo));
                    } else {
                        messageBean.setTo(tempContactInfo.getImpId());
                        allowedUserList.add(tempContactInfo.getImpId());
                    }
                } else if (chatType == 16) {
                    // An SMS is addressed to the trimmed number, and a blank number leaves To
                    // unset. No members or allowed users are added.
                    messageBean.setType("SMS");
                    String number = smsToInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(number)) {
                        messageBean.setTo(number);
                    }
                } else if (!(chatType == 4 || chatType == 8)) {
                    // Group
                    messageBean.setType("groupalias");
                    // Any type other than 4 and 8 reaches this branch, for example type 2 with two
                    // or more tokens, and becomes a group alias. Its member list starts with the
                    // sender's own JID, followed by each token's impId, or its display name when
                    // the impId is empty.
                    ArrayList<JID> members = new ArrayList<JID>();
                    members.add(new JID(HttpManager.getInstance().getCurrentJid()));
                    for (com.belrito.android.xsilibrary.contact.Contact info : recipientsView.getObjects()) {
                        JID jid;
                        if (TextUtils.isEmpty(info.getImpId())) {
                            jid = new JID(IrisUtils.getDisplayNameForContact(info));
                        } else {
                            jid = new JID(info.getImpId());
                        }
                        members.add(jid);
                        allowedUserList.add(jid.getJid());
                    }
                    messageBean.setMembers(members);
                } else {
                    // Broadcast One or more users
                    ArrayList<JID> members = new ArrayList<JID>();
                    members.add(new JID(HttpManager.getInstance().getCurrentJid()));
                    for (com.belrito.android.xsilibrary.contact.Contact info : recipientsView.getObjects()) {
                        JID jid;
                        if (TextUtils.isEmpty(info.getImpId())) {
                            jid = new JID(IrisUtils.getDisplayNameForContact(info));
                        } else {
                            jid = new JID(info.getImpId());
                        }
                        members.add(jid);
                        allowedUserList.add(jid.getJid());
                    }
                    messageBean.setMembers(members);
                    // The members were built exactly as for the group alias. Only the type
                    // differs, and the reply switch chooses it.
                    if (broadcastSwitch.isChecked()) {
                        messageBean.setType("groupbroadcast");
                    } else {
                        messageBean.setType("groupalert");
                    }
                }

                // Fields common to every type: the language, the emoticon-replaced body, a fresh
                // random UUID as the message id and the current time. The bean is marked as sent
                // by this user.
                messageBean.setLang(IrisUtils.getLanguageCode());
                messageBean.setBody(Emoticons.replaceEmoticons(messageBean.getBody()));
                messageBean.setMsgId(UUID.randomUUID().toString());
                messageBean.setCreatedTs(System.currentTimeMillis());
                messageBean.setIsSender(true);
                // Type 8 overrides the recipient with the user's domain and also records it as the
                // message domain.
                if (chatType == 8) {
                    messageBean.setDomain(IrisUtils.getDomainFromUser());
                    messageBean.setTo(IrisUtils.getDomainFromUser());
                }
                // resolveWindowId is called once To, type and members are final. contactId is set
                // to the current JID only after it.
                MessageHistoryManager.getInstance().resolveWindowId(messageBean);
                messageBean.setContactId(HttpManager.getInstance().getCurrentJid());

                SendMessageRequest sendMsgReq = new SendMessageRequest();
                sendMsgReq.setMessage(messageBean);
                // Analytics is recorded before either send path runs, using the final type and
                // members.
                recordSentMessage(messageBean);

                if (attachmentUri != null) {
                    String mimeType = null;
                    String filePath = null;
                    // For content: URIs the title is the DISPLAY_NAME of the first row and the
                    // MIME type comes from the resolver, with the cursor closed in finally even
                    // when the query or the read throws. For other URIs the title is the last path
                    // segment and AttachmentUploadRequest infers the MIME type.
                    if (attachmentUri.toString().startsWith("content:")) {
                        Cursor cursor = null;
                        try {
                            ContentResolver contentResolver = getActivity().getContentResolver();
                            cursor = contentResolver.query(attachmentUri, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                filePath = cursor.getString(cursor.getColumnIndex(Media.DISPLAY_NAME));
                            }
                            mimeType = contentResolver.getType(attachmentUri);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    } else {
                        filePath = attachmentUri.getLastPathSegment();
                        mimeType = AttachmentUploadRequest
                                .getMimeTypeFromUri(attachmentUri);
                    }

                    // The bean's body is replaced by the attachment placeholder, so typed text
                    // does not stay in the body of an attachment message.
                    messageBean.setBody(AttachmentManager.attachmentIcon);

                    AttachmentBean attachment = new AttachmentBean();
                    attachment.setTitle(filePath);

                    String attachmentId = UUID.randomUUID().toString();
                    // The attachment starts in the upload-in-progress state. It is linked to the
                    // message by msgId and carries its own random id.
                    attachment.setState(AttachmentManager.TransferState.STATE_UPLOAD_INPROGRESS.ordinal());
                    attachment.setMsgId(messageBean.getMsgId());
                    attachment.setAttachmentId(attachmentId);
                    String strAttachmentUri = attachmentUri.toString();
                    if (strAttachmentUri != null && strAttachmentUri.startsWith("file://")) {
                        strAttachmentUri = strAttachmentUri.substring("file://".length());
                    }
                    attachment.setFileLocation(strAttachmentUri);
                    // When a thumbnail can be made, it supplies the base64 preview and the aspect
                    // ratio. A null result leaves both unset.
                    AttachmentManager.Thumbnail thumbnailOptions = AttachmentUploadManager.getInstance().createThumbnail(attachmentUri);
                    if (thumbnailOptions != null) {
                        attachment.setThumbnail(thumbnailOptions.getBase64Data());
                        attachment.setImageRatio(thumbnailOptions.getAspectRatio());
                    }

                    List<AttachmentBean> attachmentBeanList = new ArrayList<AttachmentBean>();
                    attachmentBeanList.add(attachment);
                    // With an attachment, only the upload manager receives the request, not
                    // HttpManager. Both paths then open the new conversation through a cast to
                    // HomeScreenActivity, so the host activity must be one.
                    AttachmentUploadManager.getInstance().upload(attachment, sendMsgReq, filePath, attachmentUri, allowedUserList, mimeType);
                    ((HomeScreenActivity) getActivity()).openMessage(messageBean);
                } else {
                    HttpManager.getInstance().sendMessage(sendMsgReq);
                    ((HomeScreenActivity) getActivity()).openMessage(messageBean);
                }

                // Dismissal happens only after a send. The limit dialog and the empty case keep
                // the draft open.
                dismiss();
            } else {
                ((BaseFragmentActivity) getActivity()).createDialog(getString(R.string.max_limit_group_title),
                        String.format(getString(R.string.max_limit_group_body), String.valueOf(maxGroupSize())));
            }
        } else {
            // Nothing is sent and the dialog stays open.
            AppLogger.logDebug(TAG, "Empty chat messages are ignored.");
        }
    }

    /**
     * Reports the message type and the member count to Analytics. One-to-one chats and SMS have no
     * member list, so Integer.MIN_VALUE is reported as their count.
     */
    private void recordSentMessage(MessageBean bean) {
        String msgType = bean.getType();
        int memberCount = (bean.getMembers() != null) ? bean.getMembers().size() : Integer.MIN_VALUE;
        Analytics.getInstance().trackMessageSent(msgType, memberCount);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * In every form except SMS, this searches the directory for the text after the last comma, or
     * runs an empty search. Example: "Ann, bo" splits into ["Ann", " bo"], so the query is "bo"
     * and the spinner shows. "Ann," ends with a comma, so the query is "" and no spinner is shown.
     * onFinished or onCleared hides the spinner again.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (chatType != 16) {
            String mQueryStr = "";
            if (s != null && !s.toString().trim().endsWith(",")) {

                String[] last = s.toString().trim().split(",");
                AppLogger.logDebug(TAG, "Query String  onTextChanged::" + last[last.length - 1]);
                if (last[last.length - 1].trim().length() >= 1) {
                    progressBar2.setVisibility(View.VISIBLE);
                    mQueryStr = last[last.length - 1].trim();
                }
            }
            searchContacts(mQueryStr);
        }
    }

    /**
     * Enables send when the recipient field and the message both have text and imEnabled holds,
     * and disables it otherwise. The dropdown is dismissed while the whole text is under 2
     * characters, or when it has a comma and the part after the last comma trims to under 2
     * characters, as in "Ann, b".
     */
    @Override
    public void afterTextChanged(Editable s) {

        if (!TextUtils.isEmpty(s)
                && !TextUtils.isEmpty(messageInput.getText())
                && imEnabled) {
            sendButton.setEnabled(true);

            if (s.length() < 2) {
                recipientsView.dismissDropDown();
            } else {
                if (s.toString().contains(",")) {
                    String[] last = s.toString().trim().split(",");
                    if (last.length > 0) {
                        if (last[last.length - 1].trim().length() < 2) {
                            recipientsView.dismissDropDown();
                        }
                    }
                }
            }
        } else {
            sendButton.setEnabled(false);
        }
    }

    /**
     * Every recipient edit outside the SMS form ends up here, including the empty queries that
     * follow a comma.
     */
    private void searchContacts(String query) {
        suggestionHelper.search(query, 5);
    }

    /**
     * Attached to broadcastSwitch but reacts to nothing. The switch's state matters only when
     * sendMessage reads it at send time.
     */
    public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        }

    }

    /**
     * Treats the three checkboxes as one exclusive choice. Checking one unchecks the other two,
     * sets the title, hint and broadcast icon, then clicks the title view, which onClick maps to
     * toggleSlidingLayer. Unchecking does nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {
            case R.id.new_message:
                if (isChecked) {
                    // The chat and broadcast choices clear the recipient text when it equals the
                    // domain (ignoring case) that the broadcast-all choice writes into it.
                    if (recipientsView.getText().toString().equalsIgnoreCase(IrisUtils.getDomainFromUser()))  {
                        recipientsView.setText("");
                    }
                    newBroadcastCheckBox.setChecked(false);
                    broadcastAllCheckBox.setChecked(false);
                    titleView3.setText(R.string.new_chat);
                    messageInput.setHint(getString(R.string.chat_hint));
                    broadcastIcon.setVisibility(View.GONE);

                    titleView3.performClick();
                }
                break;
            case R.id.new_broadcast:
                if (isChecked) {
                    if (recipientsView.getText().toString().equalsIgnoreCase(IrisUtils.getDomainFromUser()))  {
                        recipientsView.setText("");
                    }
                    newMessageCheckBox.setChecked(false);
                    broadcastAllCheckBox.setChecked(false);
                    titleView3.setText(R.string.new_broadcast);
                    messageInput.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);

                    titleView3.performClick();
                }
                break;
            case R.id.broadcast_all:
                if (isChecked) {
                    recipientsView.setText(IrisUtils.getDomainFromUser());
                    newMessageCheckBox.setChecked(false);
                    newBroadcastCheckBox.setChecked(false);
                    titleView3.setText(R.string.broadcast_all);
                    messageInput.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);

                    titleView3.performClick();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Hides the soft keyboard using the recipient field's window token. It runs on touches of the
     * suggestion views and when the view is destroyed.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getAppContext()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(recipientsView.getApplicationWindowToken(), 0);
    }

    /**
     * Phones only. Landscape switches to pan mode and re-checks whether the keyboard covers the
     * screen. Portrait switches to resize mode and shows the toolbar again, undoing any hide done
     * by checkKeyboardVisibility.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
                checkKeyboardVisibility();
            } else {
                getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                if (!getResources().getBoolean(R.bool.isTablet)) {
                    setToolbarVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {

        // Both steps run while the views still exist and before the superclass tears the view
        // down. The layout listener removed here is the one added in createContentView.
        hideKeyboard();
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        // Detaches the helper that bindViews attached, with a null check in case bindViews never
        // ran.
        if (suggestionHelper != null) {
            suggestionHelper.detach();
        }
        super.onDestroy();
    }

    /**
     * Opens or closes the sliding layer with animation and keeps the gradient overlay visible
     * exactly while the layer is open. On close the gradient is hidden first; on open it is shown
     * after the open call.
     */
    private void toggleSlidingLayer() {
        if (slidingLayer.isOpened()) {

            gradientView.setVisibility(View.GONE);
            slidingLayer.closeLayer(true);
        } else {
            slidingLayer.openLayer(true);
            gradientView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the only token is the user's own contact (impId compared ignoring case), send is disabled
     * and the method returns. Otherwise, a token whose impId ContactsManager does not know is
     * cached from the matching directory search result, so later lookups by that impId find it.
     */
    @Override
    public void onTokenAdded(Object token) {
        if (token != null && token instanceof com.belrito.android.xsilibrary.contact.Contact) {
            com.belrito.android.xsilibrary.contact.Contact info = (com.belrito.android.xsilibrary.contact.Contact) token;
            if (recipientsView.getObjects().size() == 1) {
                Activity activity = getActivity();
                if (activity != null) {
                    com.belrito.android.xsilibrary.contact.Contact mContactInfo = ContactsManager.getInstance().getOwnContactInfo();
                    if (mContactInfo != null && mContactInfo.getImpId() != null) {
                        if (info != null && mContactInfo.getImpId().equalsIgnoreCase(info.getImpId())) {

                            if (sendButton != null) {
                                sendButton.setEnabled(false);
                                return;
                            }
                        }
                    }
                }
            }

            if (info != null && ContactsManager.getInstance().getContact(info.getImpId()) == null) {
                if (suggestionHelper != null && suggestionHelper.getContactResults() != null) {
                    for (com.belrito.android.xsilibrary.contact.Contact contactInfo : suggestionHelper.getContactResults()) {
                        if (contactInfo != null && !TextUtils.isEmpty(contactInfo.getImpId())
                                && contactInfo.getImpId().equals(info.getImpId())) {
                            ContactsManager.getInstance().cacheContact(ContactsManager.getInstance().convertInfoToContact(contactInfo), info.getImpId());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onTokenRemoved(Object token) {
        // Reverses the self-token rule. Send is enabled again when all four hold: the last token
        // has just been removed, send was disabled, the removed token was the user's own contact,
        // and imEnabled is true.
        if (recipientsView.getObjects().size() == 0 && !sendButton.isEnabled()) {
            if (token instanceof com.belrito.android.xsilibrary.contact.Contact) {
                com.belrito.android.xsilibrary.contact.Contact info = (com.belrito.android.xsilibrary.contact.Contact) token;
                Activity activity = getActivity();
                if (activity != null && imEnabled) {
                    com.belrito.android.xsilibrary.contact.Contact mOwnContactInfo = ContactsManager.getInstance().getOwnContactInfo();
                    if (mOwnContactInfo != null && mOwnContactInfo.getImpId() != null) {
                        if (info != null && mOwnContactInfo.getImpId().equalsIgnoreCase(info.getImpId())) {

                            if (sendButton != null) {
                                sendButton.setEnabled(true);
                            }

                        }
                    }
                }
            }

        }
    }

    /**
     * SlidingLayer callbacks that show and hide the gradient overlay, matching what
     * toggleSlidingLayer does.
     */
    @Override
    public void showGradient() {
        gradientView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideGradient() {
        gradientView.setVisibility(View.GONE);
    }

    @Override
    public void onSlidingStarted() {

    }

    @Override
    public void onSlidingStopped() {

    }

    /**
     * The limit comes from the max_limit__group_messaging integer resource and counts the sender.
     * An attached activity is required.
     */
    private int maxGroupSize() {
        return getActivity().getResources().getInteger(R.integer.max_limit__group_messaging);
    }

    /**
     * Both the finished and the cleared search callbacks hide the spinner that onTextChanged
     * showed.
     */
    @Override
    public void onFinished() {
        progressBar2.setVisibility(View.GONE);
    }

    @Override
    public void onCleared() {
        progressBar2.setVisibility(View.GONE);
    }

    @Override
    public void onItemsAdded(ArrayList<com.belrito.android.xsilibrary.contact.Contact> searchResult) {
        // Not required
    }

    @Override
    public void onItemAdded(com.belrito.android.xsilibrary.contact.Contact contactInfo) {

    }

    /**
     * The camera and gallery entries start ImageCropper, and its results arrive in
     * onActivityResult. The return value is whatever the superclass options handler reports for
     * the item.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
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
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the keyboard at the start of any touch on the suggestion views. It returns false so
     * the touch still reaches them.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hideKeyboard();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request codes above 65536 are reduced modulo 65536 before matching, so 66770 becomes
        // 1234.
        if (requestCode > 65536) {
            requestCode = requestCode % 65536;
        }

        // The speech result is handled on its own, before the switch below, which has no case for
        // 1234.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() > 0) {
                // The first match is used, because recognizers put the best match first.
                messageInput.setText(matches.get(0));
            } else if (matches != null) {
                matches.clear();
            }
        }

        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {

                    // Code 1200 takes the photo at ImageCropper.getCameraPath() and sends it at
                    // once, with no preview.
                    case 1200:
                        Uri uri = Uri.fromFile(new File(ImageCropper.getCameraPath()));
                        sendMessage(uri);
                        break;
                    // Codes 9162 and 9163 share one path. Each Uri from the "uris" list, or else
                    // the single data Uri, is shown in a preview, and only 9163 first takes a
                    // persistable read grant. A failure on one Uri is logged and the loop moves on
                    // to the next.
                    case 9162:
                    case 9163:
                        if (intent != null) {
                            List<Uri> outputUriList = intent.getParcelableArrayListExtra("uris");
                            if (outputUriList == null) {
                                Uri uri1 = intent.getData();
                                if (uri1 != null) {
                                    outputUriList = new ArrayList<Uri>();
                                    outputUriList.add(uri1);
                                }
                            }
                            if (outputUriList != null) {
                                for (final Uri outputUri : outputUriList) {
                                    if (outputUri != null) {
                                        try {
                                            if (requestCode == 9163) {
                                                getContext().getContentResolver().takePersistableUriPermission(outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            }
                                            runOnUi(new Runnable() {
                                                @Override
                                                public void run() {
                                                    openAttachmentPreview(outputUri.toString());
                                                }
                                            });
                                        } catch (Exception e) {
                                            AppLogger.logException(TAG, e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Opens a preview dialog for the Uri unless the Uri is empty or IrisUtils.checkUploadSize
     * returns true for it. If the preview closes without being cancelled, the same Uri is sent
     * through sendMessage; if it is cancelled, the Uri is dropped.
     */
    public void openAttachmentPreview(final String attachmentUri) {
        if (!TextUtils.isEmpty(attachmentUri) && !IrisUtils.checkUploadSize(getActivity(), Uri.parse(attachmentUri))) {
            AppLogger.logDebug(TAG, "Launching Attachment Preview Fragment");
            final AttachmentPreviewFragment attachmentPreviewFragment = new AttachmentPreviewFragment();

            Bundle attachmentArgs = new Bundle();
            attachmentArgs.putString("attachment_image_path", attachmentUri);

            attachmentPreviewFragment.setArguments(attachmentArgs);
            attachmentPreviewFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (!attachmentPreviewFragment.isCancelled()) {
                        sendMessage(Uri.parse(attachmentUri));
                    }
                }
            });

            // Shown through the host activity's fragment delegate with this fragment's child
            // manager. With no host activity, nothing is shown.
            BaseFragmentActivity activity = getHostActivity();
            if (activity != null) {
                activity.getFragmentDelegate().showDialog(attachmentPreviewFragment,
                        getChildFragmentManager(), AttachmentPreviewFragment.TAG);
            }
        }
    }
    
    /**
     * Phones only. Compares the root view's height with the visible window frame, and a gap above
     * 100 pixels counts as an open keyboard. Example: a root 1080 high with a frame from 0 to 600
     * gives a gap of 480, so the keyboard counts as open. The toolbar is hidden only while the
     * keyboard is open and the recipient field has focus, and shown otherwise.
     */
    private void checkKeyboardVisibility() {
        if (!getResources().getBoolean(R.bool.isTablet)) {
            if (toolbar != null) {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                boolean lIsKeyboardOpened = false;
                if (heightDiff > 100) {
                    lIsKeyboardOpened = true;
                }
                if (lIsKeyboardOpened && recipientsView.isFocused()) {
                    setToolbarVisibility(View.GONE);
                } else {
                    setToolbarVisibility(View.VISIBLE);
                }
            }
        }
    }
}
