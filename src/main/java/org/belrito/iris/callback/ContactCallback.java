/*
 * Declares the calls a client receives when its list of voicemail entries is reset, or when one
 * entry is added, removed, changed or moved.
 */
package org.belrito.iris.callback;

import org.belrito.iris.adapter.VoicemailAdapter;

/**
 * A callback passing changes of entries to the client.
 */
public interface ContactCallback {
	
	public void onReset();
	
	public void onEntryAdded (VoicemailAdapter.VoicemailViewHolder entry);
	
	public void onEntryRemoved(VoicemailAdapter.VoicemailViewHolder entry);
	
	public void onEntryChanged (VoicemailAdapter.VoicemailViewHolder entry);
	
	public void onEntryMoved (VoicemailAdapter.VoicemailViewHolder entry);

}
