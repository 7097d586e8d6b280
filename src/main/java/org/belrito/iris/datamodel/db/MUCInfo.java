/*
 * Adapts MUCBaseInfo, a group-chat room event record, into a ChatItem that can appear in a chat
 * list. Both constructors pass every argument straight to the base class. The class adds a
 * timestamp taken from the creation time, a fixed view type, and a check of whether the
 * participant is the signed-in user.
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import com.belrito.android.umslibrary.model.MUCBaseInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;

import java.io.Serializable;

import org.belrito.iris.interfaces.ChatItem;
import org.belrito.iris.core.XsiSessionManager;

public class MUCInfo extends MUCBaseInfo implements Serializable, ChatItem {
    public MUCInfo(String roomJid) {
        super(roomJid);
    }

    /**
     * Forwards all nineteen values to the base constructor in the same order, so the parameter
     * order must match MUCBaseInfo's.
     */
    public MUCInfo(String roomJid,
                   Integer mucInfoType,
                   String participantNick,
                   String firstName,
                   String lastName,
                   String role,
                   String phoneId,
                   String action,
                   String pnId,
                   String guestJID,
                   Long timeout,
                   String iqId,
                   String inviterJid,
                   String participant,
                   Long createdTs,
                   String status,
                   int errorCode,
                   String errorType,
                   String mucKey) {
        super(roomJid,
              mucInfoType,
              participantNick,
              firstName,
              lastName,
              role,
              phoneId,
              action,
              pnId,
              guestJID,
              timeout,
              iqId,
              inviterJid,
              participant,
              createdTs,
              status,
              errorCode,
              errorType,
              mucKey);
        
        
    }

    @Override
    public long getTimeStamp() {
        // The item's time is its creation timestamp.
        return this.getCreatedTs();
    }

    @Override
    public int getViewType() {
        // This fixed constant is different from MessageBean's 8192.
        return 4096;
    }
    
    // Checks whether the participant is the current user itself
    public boolean isParticiantSelf() {
        // Reads the current profile on every call and returns false when the profile is null or
        // the nick is empty. The match ignores case, so a nick "Alice@x" matches impId "alice@x".
        UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();
        return !TextUtils.isEmpty(getParticipantNick())
                && userProfileData != null
                && getParticipantNick().equalsIgnoreCase(userProfileData.getImpId());
    }
}
