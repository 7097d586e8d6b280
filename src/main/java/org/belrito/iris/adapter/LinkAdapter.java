/*
 * Binds a list of LinkBean.Link items to RecyclerView rows inflated from link_childitem, each
 * showing a title label and a description. onCreateViewHolder inflates a row, and the holder looks
 * up both TextViews once; onBindViewHolder then fills them by position from the list given to the
 * constructor.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.LinkBean;
import com.ikusicloud.SmartParrot.R;

import java.util.List;

public class LinkAdapter extends RecyclerView.Adapter<LinkAdapter.LinkViewHolder>
{
	private Context context;
    private List<LinkBean.Link> links;
    private LayoutInflater inflater;

    /**
     * Keeps a reference to the caller's list rather than a copy, so changes made to that list
     * later appear in the rows once the adapter is notified.
     */
    public LinkAdapter(Context context, List<LinkBean.Link> supportLinkList)
    {
        this.context = context;
        this.links = supportLinkList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
    {
    	View labelStatusView = LayoutInflater.from(parent.getContext()).inflate(R.layout.link_childitem, parent, false);
    	LinkViewHolder labelStatusHolder = new LinkViewHolder(labelStatusView);
        return labelStatusHolder;
    }

	@Override
	public void onBindViewHolder(LinkViewHolder holder, int position) 
	{
        // position must lie between 0 and links.size() - 1, or get throws.
        LinkBean.Link link = links.get(position);
        String title = link.getTitle();
        String description = link.getDescription();

        // Views are shown when their text is present and hidden otherwise, so a recycled row
        // never keeps the previous link's text.
        if (!TextUtils.isEmpty(title)) 
        {
            holder.labelView.setText(title);
            holder.labelView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.labelView.setText("");
            holder.labelView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(description)) 
        {
            holder.descriptionView.setText(description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.descriptionView.setText("");
            holder.descriptionView.setVisibility(View.GONE);
        }
		
	}

    /**
     * Returns the link typed as Object, so callers must cast it to LinkBean.Link.
     */
    public Object getItem(int position) 
    {
        return links.get(position);
    }

    @Override
    public int getItemCount() 
    {
        return links.size();
    }

    /**
     * The id is just the row position, so row 3 gets id 3 whichever link it holds; the id follows
     * the slot, not the link.
     */
    @Override
    public long getItemId(int position) 
    {
        return position;
    }
    
    /**
     * Finds the label and description views once per inflated row, so binding a recycled row needs
     * no further lookups.
     */
    class LinkViewHolder extends RecyclerView.ViewHolder
    {
    	private TextView labelView;
    	private TextView descriptionView;
    	
    	public LinkViewHolder(View itemView) 
    	{
    		super(itemView);
    		labelView = (TextView)itemView.findViewById(R.id.label);
    		descriptionView = (TextView)itemView.findViewById(R.id.description);
    	}
    }
}
