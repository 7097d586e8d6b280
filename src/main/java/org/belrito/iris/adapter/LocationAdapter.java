/*
 * Shows a list of ListEntry items in a RecyclerView, using each entry's type value directly as the
 * view type that picks a layout and holder. onCreateViewHolder maps types to three holder classes
 * (header, location row, publish-switch row), and onBindViewHolder fills them, reading the shared
 * PresenceManager location status on every bind to decide checked state, text colors and whether a
 * row can be swiped. Row taps and delete-button taps both go to the one click listener passed in,
 * with the ListEntry stored as the view's tag, while the publish switch reports to the
 * checked-change listener. onItemAction answers per position whether the entry's type is 2, -1, 1,
 * 6 or 4.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import java.util.List;

import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.datamodel.ListEntry;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

 /**
  * RecyclerView adapter that displays the list of locations.
  */
 public class LocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
 implements ItemActionListener
 {
     /**
      * Held by reference, not copied, so changes the caller makes to this list show up on the next
      * bind once the adapter is notified.
      */
     private List<ListEntry> locations;
     private LayoutInflater inflater;
     private Context context;
     private View.OnClickListener itemClickListener;
 	/**
 	 * Read by each PublishViewHolder when it is constructed, so it has to be assigned before any
 	 * type 4 row is created; the constructor does this.
 	 */
 	private CompoundButton.OnCheckedChangeListener checkedChangeListener;
     
     /**
      * Used for types 0 and 7 and also for the type 5 separator, so every one of those layouts
      * needs a TextView with id label, since the constructor sets its color.
      */
     public class LocationHeaderViewHolder extends RecyclerView.ViewHolder {
         
         private TextView labelView;
 
         public LocationHeaderViewHolder(View itemView) {
             super(itemView);
             labelView = (TextView) itemView.findViewById(R.id.label);
             // Reads the outer adapter's context field, which is possible because this holder is a
             // non-static inner class.
             labelView.setTextColor(Branding.resolveColor(context, R.color.TertiaryContentText));
         }
     }
 
     /**
      * Holder for the location row types -1, 1, 2, 3 and 6; the layout must contain all six views
      * looked up below.
      */
     public class LocationViewHolder extends RecyclerView.ViewHolder {
         
         private TextView titleView;
         private TextView subtitleView;
         private TextView statusView;
         private CheckBox checkBox;
         private SwipeLayout swipeLayout;
         private Button deleteButton;
 
         public LocationViewHolder(View itemView) {
             super(itemView);
             
             titleView = (TextView) itemView.findViewById(R.id.title);
             subtitleView = (TextView) itemView.findViewById(R.id.subTitle);
             statusView = (TextView) itemView.findViewById(R.id.status);
             checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
             swipeLayout = (SwipeLayout) itemView.findViewById(R.id.recyclerview_swipe);
             deleteButton = (Button) itemView.findViewById(R.id.swipeDelete);
            
             Drawable d= IrisUtils.getTintedDrawableCompat(R.drawable.checkbox_selector,R.color.PrimaryBackground);
             checkBox.setButtonDrawable(d);
         }
     }
     
     public class PublishViewHolder extends RecyclerView.ViewHolder {
         private TextView titleView;
         private TextView subtitleView;
         private TextView timestampView;
         private SwitchCompat publishSwitch;
 
         public PublishViewHolder(View view) {
             super(view);
             
             titleView = (TextView) view.findViewById(R.id.title);
             subtitleView = (TextView) view.findViewById(R.id.subTitle);
             timestampView = (TextView) view.findViewById(R.id.timestamp);
             publishSwitch = (SwitchCompat) view.findViewById(R.id.publishLocationSwitch);  
             // The listener is attached once here and stays attached; setChecked in
             // onBindViewHolder therefore also reaches this listener whenever it changes the
             // switch state.
             publishSwitch.setOnCheckedChangeListener(checkedChangeListener);
             Branding.tintSwitch(publishSwitch, Branding.resolveColor(view.getContext(), R.color.PrimaryButton));
         }
     }
     
     /**
      * Constructs LocationAdapter.
      * 
      * @param context context
      * @param locationList List of available location entries.
      * @param onClickListener Listener for the item clicks.
      * @param changeListener Listener for the publish location switch.
      */
     public LocationAdapter(Context context, List<ListEntry> locationList,
     		View.OnClickListener onClickListener, CompoundButton.OnCheckedChangeListener changeListener) {
     	
     	this.context = context;
 
     	// Fetched once and reused by onCreateViewHolder for every layout.
     	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     	itemClickListener = onClickListener;
 	   	checkedChangeListener = changeListener;
 
     	locations = locationList;
 
     }
     
     /**
      * @see ItemActionListener#onItemAction(android.view.View, int)
      */
     @Override
     public boolean onItemAction(View view, int position) {
 
         // Returns true only for types 2, -1, 1, 6 and 4; types 0, 3, 5, 7 and any other value
         // give false. For example, an entry of type 3 gives false. The position must be inside
         // the list, or get throws IndexOutOfBoundsException.
         ListEntry locationInfo = this.locations.get(position);
         return locationInfo.getType() == 2
                 || locationInfo.getType() == -1 
                 || locationInfo.getType() == 1
                 || locationInfo.getType() == 6
                 || locationInfo.getType() == 4;
     }
     
     @Override
  	public int getItemViewType(int location) {
     	// Every entry's type must be one of the values handled in onCreateViewHolder, since no
     	// holder is built for any other value.
     	return locations.get(location).getType();
  	}
 
     @Override
     public int getItemCount() {
     	return locations.size();
     }
 
     // View types: 0 and 7 are headers, 4 the publish switch, 5 a separator, the others location rows
     @Override
     public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         RecyclerView.ViewHolder holder = null;
     	View view;
     	
     	switch (viewType) {
     	
     	case 0:
     	case 7:
     		// Types 0 and 7 share the header holder and differ only in the layout inflated.
     		if (viewType == 0) {
     			view = inflater.inflate(R.layout.location_header, parent, false);
     		} else {
     			view = inflater.inflate(R.layout.location_service_header, parent, false);
     		}
     		holder = new LocationHeaderViewHolder(view);
     		break;
     		
     	case -1:
     	case 1:
     	case 2:
     	case 3:
     	case 6:
     		view = inflater.inflate(R.layout.location_with_label, parent, false);
         	// The shared listener can tell rows apart only through the ListEntry that
         	// onBindViewHolder puts in the view's tag.
         	view.setOnClickListener(itemClickListener);
     		holder = new LocationViewHolder(view);
     		break;
     		
     	case 4:
     	    holder = new PublishViewHolder(inflater.inflate(R.layout.publish_location, parent, false));
     	    break;
     	    
     	case 5:
             holder = new LocationHeaderViewHolder(inflater.inflate(R.layout.location_separator, parent, false));
             break;
     	}
 
     	return holder;
     }
     
     /**
      * When enabled, the color comes from Branding for the given resource id, with -1 replaced by
      * PrimaryContentText; when not enabled, every view gets DimmedText. The view must be a
      * TextView, which the publish SwitchCompat also is by inheritance.
      */
     private void applyTextColor(View view, ListEntry locationInfo, boolean enabled, int color) {
         
         if (enabled) {
              
             // -1 lets an entry with no color of its own fall back to the default; for example an
             // entry color of -1 with enabled true resolves PrimaryContentText.
             if (color == -1) {
                 color = R.color.PrimaryContentText;
             }
             
             ((TextView) view).setTextColor(Branding.resolveColor(context, color));
             
         } else {
             
             ((TextView) view).setTextColor(ContextCompat.getColor(context, R.color.DimmedText));
         }
     }
 
     @Override
     public void onBindViewHolder(RecyclerView.ViewHolder holderTemp, int position) {
     	
     	ListEntry locationInfo = this.locations.get(position);
             
         int type = locationInfo.getType();
     	
     	switch (type) {
     	case 0:
     	case 7:
     	    LocationHeaderViewHolder holder = (LocationHeaderViewHolder) holderTemp;
     		CharSequence title = locationInfo.getTitle();
     		holder.labelView.setText(title);
     		
     		// Spannable titles may contain links, so make them clickable
     		if (title instanceof SpannableString) {
     		    holder.labelView.setMovementMethod(LinkMovementMethod.getInstance());
     		}
     		break;
     	
     	case 4:
     	    PublishViewHolder pholder = (PublishViewHolder) holderTemp;
            pholder.titleView.setText(locationInfo.getTitle());
            pholder.subtitleView.setText(locationInfo.getDisplayText());
            
            pholder.timestampView.setText(locationInfo.getLocationText());
 
            // The switch reflects the global location status rather than the entry, so it is
            // checked only when that status is AUTOMATIC_LOCATION; whether it can be toggled comes
            // from the entry.
            boolean isAutomaticLocationStatus = PresenceManager.getInstance().getLocationStatus()
                 == PresenceManager.LocationStatus.AUTOMATIC_LOCATION;
            
            pholder.publishSwitch.setChecked(isAutomaticLocationStatus);
            pholder.publishSwitch.setEnabled(locationInfo.isEnabled());
             
            // With the status not automatic, all four views of this row get DimmedText.
            applyTextColor(pholder.titleView, locationInfo, isAutomaticLocationStatus, R.color.PrimaryContentText);
            applyTextColor(pholder.subtitleView, locationInfo, isAutomaticLocationStatus, R.color.TertiaryContentText);
            applyTextColor(pholder.timestampView, locationInfo, isAutomaticLocationStatus, R.color.TertiaryContentText);
            applyTextColor(pholder.publishSwitch, locationInfo, isAutomaticLocationStatus, R.color.TertiaryContentText);
     	    break;
     		
     	case -1:
     	case 1:
     	case 2:
     	case 3:
     	case 6:
     	    LocationViewHolder viewHolder = (LocationViewHolder) holderTemp;
     		viewHolder.titleView.setText(locationInfo.getTitle());
     		// Subtitle and status are hidden when empty instead of left alone, so a recycled
     		// holder never keeps text from the row it showed before.
     		if (!TextUtils.isEmpty(locationInfo.getDisplayText())) {
     		    viewHolder.subtitleView.setVisibility(View.VISIBLE);
     		    viewHolder.subtitleView.setText(locationInfo.getDisplayText());
     		} else {
     		    viewHolder.subtitleView.setVisibility(View.GONE);
     		}
     			
     		if (!TextUtils.isEmpty(locationInfo.getStatus())) {
     		    viewHolder.statusView.setVisibility(View.VISIBLE);
     		    viewHolder.statusView.setText(locationInfo.getStatus());
     		} else {
     		    viewHolder.statusView.setVisibility(View.GONE);
     		}
     		
     		viewHolder.titleView.setText(locationInfo.getTitle());
     		
     		// The flag is true when the status is anything other than AUTOMATIC_LOCATION and is
     		// passed as the enabled argument: with automatic status it is false and the texts turn
     		// DimmedText, otherwise they take their normal colors.
     		boolean inactive = PresenceManager.getInstance().getLocationStatus() != PresenceManager.LocationStatus.AUTOMATIC_LOCATION;
     		// The title uses the entry's own color, with -1 meaning the default content color.
     		applyTextColor(viewHolder.titleView, locationInfo, inactive, locationInfo.getColor());
     		applyTextColor(viewHolder.subtitleView, locationInfo, inactive, R.color.TertiaryContentText);
     		applyTextColor(viewHolder.statusView, locationInfo, inactive, R.color.TertiaryContentText);
 
     		// Hidden first and then shown only for types 6 and 3, or type -1 when selected, so
     		// recycled holders are reset; for example type -1 unselected stays hidden, type -1
     		// selected shows a checked box.
     		viewHolder.checkBox.setVisibility(View.GONE);
     		if (type == 6
     		        || type == 3
     		        || (type == -1 && locationInfo.isSelected())) {
     		    viewHolder.checkBox.setChecked(locationInfo.isSelected());
     		    viewHolder.checkBox.setVisibility(View.VISIBLE);
     		}
     		// The row view carries the entry so the shared click listener can find which row was
     		// tapped.
     		viewHolder.itemView.setTag(locationInfo);
     		// Only type 6 rows can be swiped to reveal the delete button.
     		if (type == 6) {
     		    viewHolder.swipeLayout.setSwipeEnabled(true);
             } else {
                 viewHolder.swipeLayout.setSwipeEnabled(false);
             }
     		// The delete button carries the same entry tag and goes to the same listener, so that
     		// listener must tell the button from the row by the view it receives.
     		viewHolder.deleteButton.setTag(locationInfo);
     		viewHolder.deleteButton.setOnClickListener(itemClickListener);
     		
     		 // Runs after the type check, so with automatic location no row can be swiped, type 6
     		 // included.
     		 if (PresenceManager.getInstance().isLocationStatus(PresenceManager.LocationStatus.AUTOMATIC_LOCATION)){
                     viewHolder.swipeLayout.setSwipeEnabled(false);
     		 }
     		 
     		break;
     		
     	default:
     		break;
     	}
     }
 
     @Override
     public long getItemId(int location) {
     	// The id is just the position, so it changes when entries move.
     	return location;
     }
 
 }
