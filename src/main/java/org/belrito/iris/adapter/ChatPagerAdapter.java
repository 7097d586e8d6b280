package org.belrito.iris.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.belrito.android.log.AppLogger;

import org.belrito.iris.core.HubManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.HubFragment;
import org.belrito.iris.fragments.ToolbarFragment;

/**
 * Pager adapter that holds the ChatFragment and the HubFragment
 * for a contact/room
 */
public class ChatPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

    /**
     * ChatFragment instance
     */
    private ChatFragment chatFragment;
    /**
     * HubFragment instance
     */
    private HubFragment buddyFragment;
    /**
     * MessageBean instance
     */
    private MessageBean messageBean;
    /**
     * Context instance
     */
    private Context context;
    /**
     * Bundle instance
     */
    private Bundle bundle;
    /**
     * No of Fragments pager has
     */
    private int mode = 2;

    private static final String TAG = ChatPagerAdapter.class.getName();

    /**
     * Constructor
     * 
     * @param context
     *            The context
     * @param fm
     *            The FragmentManager
     * @param messageBean
     *            The MessageBean instance
     * @param b
     *            The Bundle instance
     */
    public ChatPagerAdapter(Context context, FragmentManager fm, MessageBean messageBean, Bundle b) {
        super(fm);
        this.messageBean = messageBean;
        this.context = context;
        this.bundle = b;
        // messageBean must not be null here, because its type is read straight away.
        String type = this.messageBean.getType();
        // Starts with only the chat page; the hub page is added only when the hub is enabled in
        // both config and user settings, and the type is "chat" in any letter case.
        mode = 1;
        if (HubManager.getInstance().isConfigUCOneHubEnabled() && HubManager.getInstance().isHubEnabled()) {
            if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("chat")) {
                mode = 2;
            }
        } else {
            AppLogger.logDebug(TAG, "Disabling hub feature due to config Setting : " + HubManager.getInstance().isConfigUCOneHubEnabled() + " User settings : " + HubManager.getInstance().isHubEnabled());
        }
    }

    /**
     * To hold fragments
     * 
     * @return The loaded fragment
     */
    @Override
    public Fragment getItem(int index) {
        ToolbarFragment frag;
        if (index == 0) {
            chatFragment = new ChatFragment();
            frag = chatFragment;

            Bundle args = new Bundle();
            args.putSerializable("messageBean", messageBean);
            args.putBundle("chatwindowBundle", bundle);
            args.putBoolean("pagingEnabled", true);
            chatFragment.setArguments(args);
        } else {
            buddyFragment = new HubFragment();
            frag = buddyFragment;
            Bundle b = new Bundle();

            // The hub page is opened in mode 31, keyed by the contact ID of this conversation.
            b.putInt("mode", 31);
            b.putString("buddyId", messageBean.getContactId());

            buddyFragment.setArguments(b);

        }
        return frag;
    }

    /**
     * Number of items present in pager
     */
    @Override
    public int getCount() {
        return mode;
    }

    /**
     * Always reports the item position as changed (-2)
     */
    @Override
    public int getItemPosition(Object object) {
        // This value makes the pager drop and rebuild every page whenever the data set changes.
        return -2;
    }

    /**
     * Only the first page (the chat) is passed on to the superclass
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Calls for the hub page are ignored, so that fragment is never passed on to the
        // superclass.
        if (position == 0) {
            super.destroyItem(container, position, object);
        }
    }

    public ChatFragment getChatFragment() {
        return this.chatFragment;
    }
}
