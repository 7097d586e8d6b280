/*
 * Holds a row showing a room's join and leave message, which the MUC manager builds as HTML and
 * which is rendered into one text view.
 */
package org.belrito.iris.chat;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.core.MUCManager;
import org.belrito.iris.datamodel.db.MUCInfo;

/**
 * Room information item holder
 */
public class RoomInfoHolder extends RecyclerView.ViewHolder
{
    private TextView roomInfoView;

    public RoomInfoHolder(View itemView)
    {
        super(itemView);
        roomInfoView = (TextView) itemView.findViewById(R.id.roomInfoView);
    }

    public void setRoomInfo(MUCInfo info)
    {
        // API 24 and later use the flag-taking fromHtml in compact mode. Older versions fall back
        // to the single-argument form.
        if (Build.VERSION.SDK_INT >= 24)
        {
            roomInfoView.setText(Html.fromHtml(MUCManager.getInstance().buildJoinLeaveMessage(info), Html.FROM_HTML_MODE_COMPACT));
        }
        else
        {
            roomInfoView.setText(Html.fromHtml(MUCManager.getInstance().buildJoinLeaveMessage(info)));
        }
    }
}
