/*
 * Holds a broadcast chat row: it reuses the shared chat item views and adds a broadcast icon and
 * message text, forcing both visible on creation. Both views must exist in the layout, because
 * they are dereferenced at once.
 */
package org.belrito.iris.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

public class BroadcastChatHolder extends ChatItemHolder
{
    private ImageView broadcastIcon;
    private TextView messageText;

    public BroadcastChatHolder(View itemView, int chatType)
    {
        super(itemView, chatType);
        broadcastIcon = (ImageView) itemView.findViewById(R.id.chatBroadcast);
        broadcastIcon.setVisibility(View.VISIBLE);
        messageText = (TextView) itemView.findViewById(R.id.chatMessage);
        messageText.setVisibility(View.VISIBLE);
    }


    public TextView getMessageText()
    {
        return messageText;
    }

    public ImageView getBroadcastIcon()
    {
        return broadcastIcon;
    }

}
