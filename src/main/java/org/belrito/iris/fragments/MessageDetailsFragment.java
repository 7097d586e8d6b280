/*
 * Shows one message conversation as a view pager with a toolbar header whose title, subtitle and
 * presence icon depend on the message type. onViewCreated calls initViews, which reads the
 * fragment arguments, builds the pager and calls bindMessage to fill the header. For one-to-one
 * chats, bindMessage starts a presence lookup whose Retrofit callbacks land in onResponse or
 * onFailure and end in showPresence. The message field and the toolbar views are shared state set
 * in initViews, so the presence, pager and rebinding methods assume onViewCreated has already run.
 * Leaving the screen marks unread messages read in onStop, and onDestroy resets the host
 * activity's home button.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.ChatPagerAdapter;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.HubManager;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.customviews.CirclePageIndicator;
import org.belrito.iris.datamodel.TabEvent;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is its own page-change listener and its own presence callback: loadPresence passes
 * this instance to fetchPresence, so the server answer returns through onResponse or onFailure.
 */
public class MessageDetailsFragment extends ToolbarFragment implements ViewPager.OnPageChangeListener, Callback<PresenceInfoResponse> {

    public static final String LOG_TAG = MessageDetailsFragment.class.getSimpleName();

    /**
     * Created in initViews; setCurrentPage, getCurrentPage and refreshPagerContent throw
     * NullPointerException if called before that.
     */
    private ChatPagerAdapter pagerAdapter;
    private ViewPager pager;
    private View rootView;
    private CirclePageIndicator pageIndicator;
    /**
     * Replaced on every bindMessage call, and read later by refreshContactInfo, onStop,
     * buildChatDataJson and refreshPresenceOnLaunch.
     */
    private MessageBean message;
    /**
     * Toolbar views taken from the ToolbarFragment getters in initViews; bindMessage and the
     * presence methods switch their visibility.
     */
    private TextView titleView2;
    private TextView subtitleView2;
    private TextView footerView;
    private View presenceView2;
    private Toolbar toolbar;
    /**
     * Built lazily on the first setNavigation call and reused after that, so the host gets the
     * same listener instance each time.
     */
    private android.view.View.OnClickListener navigationClickListener2;
    /**
     * Last presence value seen; set by loadPresence and by a non-empty onResponse, but left
     * unchanged by onFailure.
     */
    private PresenceBean presence;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // A fragmentId argument of 2009 selects the split messaging layout, and in that mode the
        // fragment adds no options menu. getArguments must not be null here.
        boolean isMessaging = data.getInt("fragmentId", -1) == 2009;
        setHasOptionsMenu(!isMessaging);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_message_details, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first because it sets message and the header views that
        // refreshContactInfo and the header code read.
        initViews(view);
        setupContent();
        setupHeader();
        refreshContactInfo();
    }

    /**
     * Builds the toolbar, pager and optional page indicator from the arguments, then binds the
     * message to the header.
     */
    public void initViews(View root) {
        Bundle bundle = getArguments();
        boolean isMessaging = bundle.getInt("fragmentId", -1) == 2009;
        Bundle lToolBundle = new Bundle();
        // Asks for a messaging toolbar, with the split flag following the same fragmentId test as
        // onCreate.
        lToolBundle.putSerializable("target", DeploymentModel.TargetType.MESSAGING);
        lToolBundle.putBoolean("split", isMessaging);
        // Defaults to 0 when the argument is missing, so the pager then stays on page 0.
        int launchMode = bundle.getInt("launch_mode");
        toolbar = configureToolbar(lToolBundle);
        toolbar.setNavigationContentDescription(getString(R.string.ctd_back));
        titleView2 = getTitleView();
        subtitleView2 = getSubtitleView();
        presenceView2 = getPresenceView();
        footerView = getCancelView();
        // Unread count, subtitle and footer start hidden; bindMessage shows the subtitle again for
        // the types that use it.
        getUnreadCountView().setVisibility(View.GONE);
        subtitleView2.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        if (titleView2 != null) {
            titleView2.setText("");
            titleView2.setVisibility(View.VISIBLE);
        }
        pager = (ViewPager)root.findViewById(R.id.pager);
        // The adapter gets both the message and the whole argument bundle, so its pages can read
        // the same arguments.
        message = (MessageBean)bundle.getSerializable("message");
        pagerAdapter = new ChatPagerAdapter(getActivity(), getChildFragmentManager(), message, bundle);
        // Keeps the page next to the current one alive, so switching between the two pages keeps
        // their state.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
        pager.addOnPageChangeListener(this);
        // Must come after the views above are assigned, since bindMessage writes into titleView2,
        // subtitleView2 and presenceView2.
        bindMessage(message);
        ((HomeScreenActivity)getActivity()).adjustTitleSize(getSubtitleView(), getTitleView());

        // The indicator is shown only when the hub is allowed by both the configuration and the
        // user setting; otherwise both flags are logged for diagnosis.
        if (HubManager.getInstance().isConfigUCOneHubEnabled() && HubManager.getInstance().isHubEnabled()) {
            String type = message.getType();
            if (type.equalsIgnoreCase("chat")) {
                pageIndicator = (CirclePageIndicator)root.findViewById(R.id.pager_indicator);
                pageIndicator.setVisibility(View.VISIBLE);
                pageIndicator.setFillColor(Branding.resolveColor(getContext(), R.color.PrimaryBackground));
                pageIndicator.setViewPager(this.pager);
            }
            // This only has an effect when an indicator was assigned. For example, a message typed
            // chat with custom type SMS first gets the indicator above, then has it hidden again
            // and the pager disabled.
            if (("SMS".equalsIgnoreCase(type) || "SMS".equalsIgnoreCase(message.getCustomType())) && pageIndicator != null) {
                pageIndicator.setVisibility(View.GONE);
                // Also disable the pager.
                pager.setEnabled(false);
            }
        } else {
            AppLogger.logDebug(LOG_TAG,
                           "Disabling hub feature due to config Setting : " + HubManager.getInstance().isConfigUCOneHubEnabled() + " User settings : " + HubManager.getInstance().isHubEnabled());
        }

        // Launch mode 1 is used directly as the page index. The switch is posted so it runs after
        // the pager has attached its adapter and laid out.
        if (launchMode == 1) {
            final int finalLaunchMode = launchMode;
            pager.post(new Runnable() {

                @Override
                public void run() {
                    pager.setCurrentItem(finalLaunchMode);

                }
            });
        }
    }

    /**
     * Returns the toolbar configured in initViews, or null before the view exists.
     */
    public Toolbar getToolbar2() {
        return toolbar;
    }

    /**
     * Called from onViewCreated after setupContent; has no body here.
     */
    public void setupHeader() {

    }

    /**
     * Called from onViewCreated between initViews and setupHeader; has no body here.
     */
    public void setupContent() {

    }

    /**
     * When MyRoom is enabled, finds the conversation's contact with the same id rules as
     * bindMessage and asks HttpManager to fetch its vCard. It prefers the resolved IMP id over the
     * user id, and does nothing when the contact is unknown or both ids are empty.
     */
    public void refreshContactInfo() {
        if (IrisUtils.isMyRoomEnabled() && message != null) {
            String contactId = null;
            String type = message.getType();
            if ("groupchat".equalsIgnoreCase(type)) {
                if (message.isSender()) {
                    contactId = message.getTo();
                } else {
                    contactId = message.getFrom();
                }
            } else {
                contactId = message.getContactId();
            }
            Contact contact = ContactsManager.getInstance().getContactByImpId(contactId);
            if(contact != null){
                String jid = null;
                if(!TextUtils.isEmpty(contact.getResolvedImpId())){
                    jid = contact.getResolvedImpId();
                }else{
                    jid = contact.getUserId();
                }
                if (!TextUtils.isEmpty(jid)) {
                    HttpManager.getInstance().fetchVCard(jid);
                }
            }
        }
    }

    /**
     * Inflates the main menu into the toolbar and runs onPrepareOptionsMenu so item states are set
     * before display. In tablet landscape it passes no navigation icon; otherwise it passes a
     * tinted back arrow. The fragment argument must be a SplitViewFragment or the cast fails.
     */
    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener) {
        fragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        ((SplitViewFragment)fragment)
                .setNavigation(IrisUtils.isTabletLandscape() ? null
                        : IrisUtils.getTintedDrawable(R.drawable.action_top_nav_arrow, R.color.ContentBackground),
                               null, true);
    }

    /**
     * Sends toolbar menu clicks through onOptionsItemSelected, so the toolbar and the options menu
     * share one handler.
     */
    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * The parameters are ignored. The back listener clears the selection in the messages list, if
     * that fragment is present, and then pops this fragment. The icon id -1 is passed in tablet
     * landscape.
     */
    @Override
    protected void setNavigation(boolean hasMenuItems, int iconId, android.view.View.OnClickListener listener) {
        if(navigationClickListener2 == null){
            navigationClickListener2 = new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MessagesFragment messagesFragment = (MessagesFragment)getActivity().getSupportFragmentManager()
                            .findFragmentByTag(MessagesFragment.TAG);
                    if (messagesFragment != null) {
                        messagesFragment.clearSelection(true);
                    }
                    ((HomeScreenActivity)getActivity()).popFragment(false);
                }
            };
        }
        if (IrisUtils.isTabletLandscape()) {
            ((HomeScreenActivity)getActivity()).configureHomeButton(true, navigationClickListener2, -1);
        } else {
            ((HomeScreenActivity)getActivity()).configureHomeButton(true, navigationClickListener2, R.drawable.action_top_nav_arrow);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ignore
    }

    /**
     * When the window still has unread messages, its read state is updated to 2. Windows with no
     * unread messages are left untouched.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (message != null) {
            int unread = MessageHistoryManager.getInstance()
                    .getUnreadCount(message.getWindowId());
            if (message != null && unread > 0) {
                MessageHistoryManager.getInstance()
                        .updateReadState(message.getWindowId(), 2);

            }
        }
    }


    @Override
    public void onPageSelected(int position) {
        // Page 1 gets chat context and a hidden keyboard. The adapter is asked for the existing
        // page-1 item, and only a HubFragment receives the JSON from buildChatDataJson, which is
        // null for non-chat messages.
        if (position == 1) {
            Object fragment = pagerAdapter.instantiateItem(pager, position);
            if (fragment instanceof HubFragment) {
                String contextualData = buildChatDataJson();
                ((HubFragment)fragment).loadContextualPage(contextualData, false);
            }
            // getCurrentFocus can return null when nothing has focus; the resulting exception is
            // caught and logged so the page change still completes.
            try {
                InputMethodManager input = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                                      .getWindowToken(),
                                              0);
            } catch (Exception e) {
                AppLogger.logException(LOG_TAG, e.getMessage(), e);
            }

        }

        // In tablet landscape the visible indicator's bottom margin follows the page: the message
        // margin for page 0 and the hub margin for any other page. The cast assumes the indicator
        // sits in a RelativeLayout.
        if (IrisUtils.isTabletLandscape() && pageIndicator != null && pageIndicator.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pageIndicator.getLayoutParams();
            params.setMargins(0, 0, 0, (int)getResources().getDimension(position == 0 ? R.dimen.msg_pager_indicator_margin : R.dimen.hub_pager_indicator_margin));
            pageIndicator.setLayoutParams(params);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Returns JSON only for messages of type chat, and null for every other type. Contacts missing
     * from ContactsManager are created from the raw id, so TabEvent always receives both the user
     * and the buddy before Gson serializes it.
     */
    public String buildChatDataJson() {
        String jsonData = null;
        if (message.getType().equalsIgnoreCase("chat")) {
            TabEvent data = null;
            Contact ownContact = ContactsManager.getInstance().getContactByImpId(HttpManager.getInstance().getCurrentJid());
            Contact buddyContact = ContactsManager.getInstance().getContactByImpId(message.getContactId());
            if (ownContact == null) {
                ownContact = ContactsManager.getInstance().createContactFromId(HttpManager.getInstance().getCurrentJid());
            }
            if (buddyContact == null) {
                buddyContact = ContactsManager.getInstance().createContactFromId(message.getContactId());
            }

            data = TabEvent.create(ownContact, buddyContact);
            Gson gson = new GsonBuilder().create();
            jsonData = gson.toJson(data);
        }
        return jsonData;
    }

    /**
     * Stores the message and chooses the header by type: a fixed label for group alias and ad-hoc
     * group chat, broadcast labels or the sender for broadcasts and alerts, a room label for group
     * chat, the SMS address, or the contact name with presence for anything else. An empty type
     * stores the message but leaves the header unchanged.
     */
    public void bindMessage(MessageBean detail) {
        String contactId = null;
        String name = "";
        String subTitleStr = null;
        Contact contact = null;
        String type = detail.getType();
        // Stored first so that a later loadPresence or reloadMessage works on this message.
        message = detail;
        if (!TextUtils.isEmpty(type)) {
            // For group chat the id is the room: the recipient when this user sent the message,
            // otherwise the sender.
            if ("groupchat".equalsIgnoreCase(type)) {
                if (detail.isSender()) {
                    contactId = detail.getTo();
                } else {
                    contactId = detail.getFrom();
                }

            } else {
                contactId = detail.getContactId();
            }
            if (!TextUtils.isEmpty(contactId)) {
                ContactsManager mContactManager = ContactsManager.getInstance();
                contact = mContactManager.getContactByImpId(contactId);
            }
            if (contact != null) {
                name = IrisUtils.getDisplayNameForDbContact(contact);
                if (contact.getContactDetail() != null) {
                    subTitleStr = contact.getContactDetail().getTitle();
                }
            }
            // Falls back to the raw contact id when no contact was found or its display name is
            // empty.
            if (TextUtils.isEmpty(name)) {
                name = detail.getContactId();
            }

            // Both are reset before the type branches, so only the branch taken decides what is
            // visible.
            subtitleView2.setVisibility(View.GONE);
            presenceView2.setVisibility(View.GONE);
            if (type.equalsIgnoreCase("groupalias")) {
                titleView2.setText(getString(R.string.group_messaging));
            } else if (detail.getType()
                    .equalsIgnoreCase("groupchatad")) {
                titleView2.setText(getString(R.string.group_chat));
            } else if (detail.getType()
                    .equalsIgnoreCase("groupbroadcast")
                    || detail.getType()
                            .equalsIgnoreCase("groupalert")) {
                // For outbound broadcasts, the title is the company broadcast label when the
                // recipient is the current user, otherwise the plain broadcast label. The subtitle
                // then says with-reply for groupbroadcast and one-way for groupalert.
                if (IrisUtils.isOutboundMessage(detail)) {
                    if (IrisUtils.isCurrentUser(detail.getTo())) {
                        titleView2.setText(getString(R.string.company_broadcast));
                    } else {
                        titleView2.setText(getString(R.string.broadcast));
                    }
                    subtitleView2.setVisibility(View.VISIBLE);
                    if (detail != null && detail.getType()
                            .equalsIgnoreCase("groupbroadcast")) {
                        subtitleView2.setText(R.string.broadcast_with_reply);
                    } else {
                        subtitleView2.setText(R.string.broadcast_one_way_message);
                    }
                } else {
                    // For inbound broadcasts, the title is the sender's name, with the contact's
                    // job title as subtitle when one exists.
                    titleView2.setText(name);
                    if (!TextUtils.isEmpty(subTitleStr)) {
                        subtitleView2.setText(subTitleStr);
                        subtitleView2.setVisibility(View.VISIBLE);
                    }
                }
            } else if ("groupchat".equalsIgnoreCase(type)) {
                // The current user's own room is matched by comparing ids case-insensitively. For
                // example, a room id equal to the current JID shows my_room, and any other id
                // shows others_room filled with the resolved name.
                if (!TextUtils.isEmpty(contactId) && contactId.equalsIgnoreCase(HttpManager.getInstance()
                        .getCurrentJid())) {
                    titleView2.setText(getString(R.string.my_room));
                } else {
                    titleView2.setText(String.format(getString(R.string.others_room), name));
                }
            } else if ("SMS".equalsIgnoreCase(type) || "SMS".equalsIgnoreCase(detail.getCustomType())) {
                presenceView2.setVisibility(View.GONE);
                if (IrisUtils.isOutboundMessage(detail)) {
                    contactId = detail.getTo();
                } else {
                    contactId = detail.getFrom();
                }

                // The peer is the recipient for outbound messages and the sender for inbound ones,
                // with the SMS domain string removed so only the address part remains as the
                // title.
                contactId = contactId.replace(IrisUtils.getSmsDomain3(), "");
                titleView2.setText(contactId);
                subtitleView2.setVisibility(View.VISIBLE);
                subtitleView2.setText(getString(R.string.sms_message));
            } else {
                titleView2.setText(name);
                // Shows the pending state at once, so the header is not blank while loadPresence
                // waits for the server.
                setPresenceStatus(PresenceBean.PresenceState.PRESENCE_PENDING);
                loadPresence(detail);

            }

        }
    }

    /**
     * Looks up presence for the other party: the recipient for outbound messages, the sender for
     * inbound ones. Whatever fetchPresence returns right away is shown at once, and the callback
     * may replace it later.
     */
    private void loadPresence(MessageBean detail) {
        String contactId = null;
        PresenceManager presanceManager = PresenceManager.getInstance();
        if (IrisUtils.isOutboundMessage(detail)) {
            contactId = detail.getTo();
        } else {
            contactId = detail.getFrom();
        }

        presence = presanceManager.fetchPresence(contactId, this);
        showPresence(presence);
    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        // Only the first user in the response is used. A null body or an empty user list is shown
        // as null, which showPresence displays as offline.
        PresenceInfoResponse presenceInfoResponse = response.body();
        PresenceBean presenceData = null;
        if (presenceInfoResponse != null && presenceInfoResponse.getUsers() != null && presenceInfoResponse.getUsers()
                .size() > 0) {
            presenceData = (PresenceBean)((ArrayList)presenceInfoResponse.getUsers())
                    .get(0);
            presence = presenceData;
            showPresence(presence);
        } else {
            presenceData = null;
            showPresence(presenceData);
        }
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
        // A failed request is shown like an empty response, which means offline when presence is
        // enabled and the device is online.
        showPresence((PresenceBean)null);

    }

    private void showPresence(final PresenceBean presenceBean) {
        // Callbacks can arrive after the fragment is detached, and then the views must not be
        // touched.
        if (!isAdded()) {
            return;
        }
        // Posted to the UI thread because callers include the Retrofit callbacks and the worker
        // thread in refreshPresenceOnLaunch.
        runOnUi(new Runnable() {

            @Override
            public void run() {
                try {
                    // Presence appears only when the feature is enabled and the network is
                    // connected. A bean with an empty show value falls back to offline, and in
                    // every other case both views are hidden.
                    if (IrisUtils.isPresenceEnabled() && NetworkStatus.getInstance()
                            .isConnected(getActivity())) {
                        if (presenceBean != null && !TextUtils.isEmpty(presenceBean.getShowValue())) {
                            presenceView2.setVisibility(View.VISIBLE);
                            subtitleView2.setVisibility(View.VISIBLE);
                            PresenceManager.getInstance()
                                    .setPresenceText(subtitleView2, presenceBean, true);
                            PresenceManager.getInstance()
                                    .setPresenceIcon(presenceView2, presenceBean, 1);
                        } else {
                            //Show Default State as :Offline
                            setPresenceStatus(PresenceBean.PresenceState.PRESENCE_OFFLINE);
                        }
                    } else {
                        presenceView2.setVisibility(View.GONE);
                        subtitleView2.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    AppLogger.logException(LOG_TAG, e.getMessage(), e);
                }
            }

        });
    }

    /**
     * Shows a fixed state by wrapping its label in a new PresenceBean. It uses normal weight text,
     * while showPresence passes bold for real results. With no network both views are hidden and
     * the state is not shown.
     */
    private void setPresenceStatus(PresenceBean.PresenceState presenceType) {
        String desc;
        boolean bold = false;
        if (!NetworkStatus.getInstance()
                .isConnected(getActivity())) {
            presenceView2.setVisibility(View.GONE);
            subtitleView2.setVisibility(View.GONE);
        } else {
            subtitleView2.setVisibility(View.VISIBLE);
            presenceView2.setVisibility(View.VISIBLE);

            desc = PresenceManager.getInstance()
                    .getPresenceLabel(presenceType);

            PresenceBean presenceBean = new PresenceBean(desc);
            PresenceManager.getInstance()
                    .setPresenceText(subtitleView2, presenceBean, bold);
            PresenceManager.getInstance()
                    .setPresenceIcon(presenceView2, presenceBean, 1);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the host's home button and its listener so it no longer calls back into this
        // destroyed fragment.
        super.onDestroy();
        ((HomeScreenActivity)getActivity()).configureHomeButton(false, (android.view.View.OnClickListener)null, -1);
    }

    /**
     * Reloads presence only for chat and group chat messages, on a new thread. showPresence moves
     * the view updates back onto the UI thread.
     */
    public void refreshPresenceOnLaunch() {
        if (message != null) {
            String type = message.getType();
            if (!TextUtils.isEmpty(type) && ("groupchat".equalsIgnoreCase(type) || "chat".equalsIgnoreCase(type))) {
                AppLogger.logDebug(LOG_TAG, "Update presence on launch from call fragment");
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        loadPresence(message);
                    }
                }).start();

            }
        }
    }

    public MessageBean getMessage() {
        return message;
    }

    public void refreshPagerContent() {
        // The room is joined only if the chat page has already been created.
        if (pagerAdapter.getChatFragment() != null) {
            pagerAdapter.getChatFragment()
                    .autoJoinRoom();
        }

    }

    public void setCurrentPage(int page) {
        // Passes the page straight to the pager, so the onPageSelected work runs just as it does
        // for a swipe.
        pager.setCurrentItem(page);
    }

    public int getCurrentPage() {
        return pager.getCurrentItem();
    }

    /**
     * Binds the stored message again, so the header shows the current contact name, title and a
     * fresh presence lookup.
     */
    public void reloadMessage() {
        if (message != null) {
            bindMessage(message);
        }
    }
}
