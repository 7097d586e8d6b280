/*
 * Serves as the base RecyclerView holder for chat rows: it looks up the common row views once at
 * construction and exposes them through getters for subclasses and the adapter to fill. The chat
 * type is stored as given and read back through getChatType.
 */
package org.belrito.iris.chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.util.IrisUtils;

/**
 * A holder class for all chat items
 */
public class ChatItemHolder extends RecyclerView.ViewHolder
{
    private TextView timestampGap;
    private TextView timestamp;
    private View divider;
    private TextView senderName;
    private View messageRoot;
    private ImageView errorImage;
    private ImageView chatProfile;
    private int chatType;
    private View balloonRoot;

    public ChatItemHolder(View itemView,int chatType)
    {
        super(itemView);
        this.chatType = chatType;
        // findViewById gives null for ids missing from a row's layout, so any of these getters can
        // return null for row types that lack that view.
        chatProfile = (ImageView) itemView.findViewById(R.id.chatProfile);
        timestamp = (TextView) itemView.findViewById(R.id.timestamp);
        timestampGap = (TextView) itemView.findViewById(R.id.timestampgap);
        divider = itemView.findViewById(R.id.chatItemDivider);
        senderName = (TextView) itemView.findViewById(R.id.senderName);
        // AttachmentChatHolder.bind reads an Integer balloon drawable tag from this view and then
        // clears its background.
        messageRoot = itemView.findViewById(R.id.chatMessageRoot);
        balloonRoot = itemView.findViewById(R.id.baloonRootItem);
        errorImage = (ImageView) itemView.findViewById(R.id.msgSendErrorImg);
        // The send-error image is tinted red here, so the tint is already in place before any bind
        // toggles its visibility.
        IrisUtils.tintImageView(errorImage, R.color.SymbolicRed);
    }

    public TextView getTimestampGap()
    {
        return timestampGap;
    }

    public TextView getTimestamp()
    {
        return timestamp;
    }

    public View getDivider()
    {
        return divider;
    }

    public TextView getSenderName()
    {
        return senderName;
    }
    public View getMessageRoot()
    {
        return messageRoot;
    }

    public ImageView getErrorImage()
    {
        return errorImage;
    }

    public ImageView getChatProfile()
    {
        return chatProfile;
    }

    public int getChatType(){
        return chatType;
    }
}
