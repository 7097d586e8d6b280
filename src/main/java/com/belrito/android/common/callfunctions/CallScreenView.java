package com.belrito.android.common.callfunctions;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

/**
 * Interface for providing a view for the call screen that shows information and
 * functions available for the current call
 */
public interface CallScreenView {

	/**
	 * Sets the title field 
	 * @param title 
	 */
	public void setTitle(String title);
	
	/**
	 * Sets the number field to 
	 * @param number
	 */
	public void setNumber(String number);
	
	/**
	 * Gets the number field displayed
	 * @return number displayed
	 */
	public String getNumber();
	
	/**
	 * Gets the remote party
	 * @return String remote party
	 */
	public String getRemoteParty();
	
	/**
	 * Gets the call id
	 * @return string call id
	 */
	public String getCallId();
	
	/**
	 * Gets the call status
	 * @return int that represents the call status
	 */
	public int getCallState();
	
	/**
	 * gets the session id
	 * @return String session id
	 */
	public String getSessionId();
	
	/**
	 * gets the call type
	 * @return string call type
	 */
	public String getCallType();
	
	/**
	 * gets the local user 
	 * @return string local user
	 */
	public String getLabel();
	
	/**
	 * determines whether or not call is held
	 * @return boolean
	 */
	public boolean isHeld();
	
	/**
	 * determines if currently muted
	 * @return boolean
	 */
	public boolean isMuted();
	
	/**
	 * determines if the call screen is active
	 * @return boolean
	 */
	public boolean isActive();
	
	/**
	 * determines if the call screen is visible
	 * @return boolean
	 */
	public boolean isVisible();
	
	/**
	 * determines if the call is currently outgoing
	 * @return boolean
	 */
	public boolean isOutgoing();
	
	/**
	 * Method used to update the user interface
	 */
	public void refreshUi();
	
	/**
	 * Shows the controls
	 */
	public void showControls();
	

	/**
	 * Sets the subtitle field 
	 * @param text
	 */
	public void setSubtitle(String text);
	
	/**
	 * Gets the current context
	 * @return context
	 */
	public Context getContext();
	
	
	/**
	 * Starts the call detail activity for this call
	 * @param masterCall
	 * @param activity 
	 */
	public void openCallDetails(CallSnapshot masterCall, Activity activity);
	
	/**
	 * Attaches the activity to this call screen
	 * @param activity
	 */
	public void attachActivity(Activity activity);
	
	/**
	 * Dettaches the activity from being a listener
	 * @param activity
	 */
	public void detachActivity(Activity activity);
	
	/**
	 * Hides the control view
	 */
	public void hideControls();

	/**
	 * Show the message in the view if it supports it, do nothing otherwise
	 * 
	 * @param message
	 *            the message to display
	 */
	public void showMessage(String message);


	/**
	 * Load the avatar into the specified image view
	 * 
	 * @param ctx
	 *            the context
	 * @param imageView
	 *            the image view to show the avatar in
	 * @param size
	 *            the size as real pixels to be used for the longest side of the
	 *            final bitmap
	 */
	 void loadAvatar(Context ctx, ImageView imageView, int size);
	 
	 /**
		 * Get the tag to be used for this call screen
		 */
		String getTag();

		/**
		 * Get the display name of the far party, if any
		 * 
		 * @return the display name, null or empty string if none exists
		 */
		String getDisplayName();
		
		/**
		 * Get the company name of the far party, if any
		 * 
		 * @return the company name, null or empty string if none exists
		 */
		String getCompanyName();
		
		/**
		 * Gets the number that was dialed for this call.
		 */
		String getDialedNumber();
		
		/**
		 * Gets the number to show for the far party once resolved.
		 */
		String getStatus();
}
