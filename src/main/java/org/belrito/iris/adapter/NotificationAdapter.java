/*
 * Shows Notification2 items as RecyclerView rows, each with a message, a time, an icon and the
 * actions clear, more/less, retry or update, and view. Every action view shares the click listener
 * passed to the constructor and carries the notification id as its tag, so the listener can tell
 * which notification was tapped. Messages longer than two lines collapse to two lines behind a
 * more/less toggle. The line count is measured once after layout and cached on the bean, and
 * expanded rows are kept as positions in expandedPositions. toggleExpanded changes only that list,
 * so a row shows the change the next time it is bound.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.TimeFormatter;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>
{
    private Context context;
    private ArrayList<Notification2> notifications;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    /**
     * Holds row positions, not notification ids, so an entry refers to whichever notification is
     * at that index when the row is bound.
     */
    private ArrayList<Integer> expandedPositions = new ArrayList<Integer>();
	
    /**
     * notifications may be null, in which case getItemCount reports zero rows; the one listener
     * serves every action view in every row.
     */
    public NotificationAdapter(Context context, ArrayList<Notification2> notifications, View.OnClickListener listener)
    {
        this.context = context;
        this.notifications = notifications;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = listener;
    }
    
    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
    	View notificationView = inflater.inflate(R.layout.notifications_item, parent, false);
        NotificationViewHolder viewHolder = new NotificationViewHolder(notificationView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final NotificationViewHolder viewHolder, final int position)
	{
        final Notification2 bean = notifications.get(position);
		// Each bind first resets the row to its default state, with the full message and every
		// action except view shown, because a recycled holder still carries the previous row's
		// settings; the id checks further down then narrow it.
		Drawable moreIcon = IrisUtils.getTintedDrawableCompat(R.drawable.view_more, R.color.HighlightBackground);
		viewHolder.getMoreView().setCompoundDrawablesWithIntrinsicBounds(null, null, moreIcon, null);
        IrisUtils.tintImageView(viewHolder.getIconView(), R.color.AppNotification);
        viewHolder.getMessageView().setText(bean.getMessage());
        // Undoes any earlier setLines from updateMoreLess so the text takes its natural height;
        // the posted measurement then counts every line of the message rather than a collapsed
        // two.
        viewHolder.getMessageView().setMinLines(0);
        viewHolder.getMessageView().setMaxLines(Integer.MAX_VALUE);
        viewHolder.getMoreView().setVisibility(View.VISIBLE);
        viewHolder.getClearView().setVisibility(View.VISIBLE);
        viewHolder.getRetryView().setVisibility(View.VISIBLE);
        viewHolder.getViewButton().setVisibility(View.GONE);
        
        // -1 means the message has not been measured yet.
        if(bean.getTotalLines() != -1)
        {
        	updateMoreLess(viewHolder, position);
        }
        else
        {
	        // The line count is only known after the text has been laid out
	        viewHolder.getMessageView().post(new Runnable() 
	        {
	        	@Override
	        	public void run() 
	        	{
	        		// The bean is read again here because the runnable runs after layout; the -1
	        		// check repeats because an earlier posted run for the same position may
	        		// already have stored the count, so only the first measurement is kept.
	        		Notification2 bean = notifications.get(position);
	        		
	        		if(bean.getTotalLines() == -1)
	        		{
	        			int lineCount = viewHolder.getMessageView().getLineCount();
	            		bean.setTotalLines(lineCount);
	        		}
	        		
	        		updateMoreLess(viewHolder, position);
	        	}
	        });
        }
        
        // Every action view is tagged with the same id so the shared listener can look up the
        // notification whichever view was clicked.
        viewHolder.getIconView().setTag(bean.getId());
        viewHolder.getTimeView().setText(TimeFormatter.formatTime(bean.getTime()));
        viewHolder.getClearView().setOnClickListener(clickListener);
        viewHolder.getClearView().setTag(bean.getId());
        viewHolder.getMoreView().setTag(bean.getId());
        viewHolder.getViewButton().setTag(bean.getId());
        viewHolder.getMoreView().setOnClickListener(clickListener);
        viewHolder.getRetryView().setOnClickListener(clickListener);
        viewHolder.getViewButton().setOnClickListener(clickListener);
        
        // Notification 1008 offers an update instead of a retry
        if(bean.getId() == 1008)
        {
        	viewHolder.getRetryView().setText(R.string.update);
        }
        else
        {
        	viewHolder.getRetryView().setText(R.string.retry);
        }
        
        viewHolder.getRetryView().setTag(bean.getId());
        
        // Notification 1012 only offers the view action
        if(bean.getId() == 1012)
        {
        	viewHolder.getViewButton().setVisibility(View.VISIBLE);
        	viewHolder.getMoreView().setVisibility(View.GONE);
        	viewHolder.getClearView().setVisibility(View.GONE);
        	viewHolder.getRetryView().setVisibility(View.GONE);
        }
        
        // Notification 1018 offers no actions
        if(bean.getId() == 1018)
        {
        	viewHolder.getClearView().setVisibility(View.GONE);
        	viewHolder.getRetryView().setVisibility(View.GONE);
        	viewHolder.getMoreView().setVisibility(View.GONE);
        }
	}

    /**
     * Ids are positions, so an id follows the row slot rather than the notification.
     */
    @Override
	public long getItemId(int position) 
	{
		return position;
	}
    
    @Override
    public int getItemCount()
    {
    	// Reports zero when no list was given instead of failing.
    	int retVal = 0;
    	
    	if(notifications != null)
    	{
    		retVal = notifications.size();
    	}
    	
    	return retVal;
    }
    
    private void updateMoreLess(NotificationViewHolder viewHolder, int position)
    {
    	Notification2 bean = notifications.get(position);
    	int lineCount = bean.getTotalLines();
    	// The toggle stays hidden unless the message has more than two lines; with two or fewer
    	// the message keeps the natural height set during bind.
    	viewHolder.getMoreView().setVisibility(View.GONE);
    	
    	// With a count of 5, for example, an expanded row shows all 5 lines with "less", and a
    	// collapsed row shows 2 lines with "more".
    	if(lineCount > 2)
        {
        	viewHolder.getMoreView().setVisibility(View.VISIBLE);
        	
        	if(expandedPositions.contains(position))
        	{
        		Drawable lessIcon = IrisUtils.getTintedDrawableCompat(R.drawable.view_less, R.color.HighlightBackground);
        		viewHolder.getMoreView().setCompoundDrawablesWithIntrinsicBounds(null, null, lessIcon, null);
        		viewHolder.getMoreView().setText(R.string.less);
        		viewHolder.getMessageView().setLines(bean.getTotalLines());
        	}
        	else
        	{
        		Drawable moreIcon = IrisUtils.getTintedDrawableCompat(R.drawable.view_more, R.color.HighlightBackground);
        		viewHolder.getMoreView().setCompoundDrawablesWithIntrinsicBounds(null, null, moreIcon, null);
        		viewHolder.getMoreView().setText(R.string.more);
        		viewHolder.getMessageView().setLines(2);
        	}
        }
    }
    
    /**
     * idx is a row position; calling this again with the same value reverts the change.
     */
    public void toggleExpanded(int idx)
    {
    	if (expandedPositions == null) 
    	{
    		expandedPositions = new ArrayList<Integer>();
    	}
    	
    	int index = expandedPositions.indexOf(idx);
    	
    	if(index != -1)
    	{
    		// index is the slot returned by indexOf, and remove(int) removes by slot, so the entry
    		// holding idx is dropped rather than whatever sits at slot idx.
    		expandedPositions.remove(index);
    	}
    	else
    	{
    		expandedPositions.add(idx);
    	}
    }
    
    /**
     * Finds the seven row views once per inflated row and exposes them through getters for
     * binding.
     */
    class NotificationViewHolder extends RecyclerView.ViewHolder
	{
    	private ImageView iconView;
    	private TextView messageView;
    	private TextView timeView;
    	private TextView clearView;
    	private TextView moreView;
    	private TextView retryView;
    	private TextView viewButton;
    	
		public NotificationViewHolder(View itemView) 
		{
			super(itemView);
			iconView = (ImageView) itemView.findViewById(R.id.notificationIcon);
			messageView = (TextView) itemView.findViewById(R.id.notification);
			timeView = (TextView) itemView.findViewById(R.id.notificationTime);
			clearView = (TextView) itemView.findViewById(R.id.clear);
			moreView = (TextView) itemView.findViewById(R.id.more);
            retryView = (TextView) itemView.findViewById(R.id.retry);
            viewButton = (TextView) itemView.findViewById(R.id.view);			
		}
		
		public TextView getTimeView()
		{
			return timeView;
		}

		public TextView getClearView()
		{
			return clearView;
		}

		public TextView getMoreView()
		{
			return moreView;
		}

		public TextView getRetryView()
		{
			return retryView;
		}

		public ImageView getIconView() 
		{
			return iconView;
		}

		public TextView getMessageView() 
		{
			return messageView;
		}
		
		public TextView getViewButton() 
		{
			return viewButton;
		}
	}
}
