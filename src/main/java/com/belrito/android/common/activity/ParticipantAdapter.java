/*
 * Shows conference participants as rows with a label and a number, reusing a row view when the
 * list passes one back. When a participant's label equals its number, the label row shows the user
 * part of that number. The number row always shows the user part of the number. Both child views
 * are looked up again on every bind.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.ParticipantData;
import com.belrito.android.helper.AppUtils;
import com.ikusicloud.SmartParrot.R;

import java.util.List;

/**
 * Adapter for conference participants.
 *
 */
public class ParticipantAdapter extends ArrayAdapter<ParticipantData> {
	
	private List<ParticipantData> participants;
	/**
	 * Obtained once from the constructor's context and reused to inflate every row.
	 */
	private LayoutInflater inflater;
	
	public ParticipantAdapter(Context context, List<ParticipantData> participants) {
		super(context, R.layout.conference_participant_item, participants);
		this.participants = participants;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against parent with attachToRoot false, so layout params come from the list
			// while the list itself attaches the row.
			convertView = inflater.inflate(R.layout.conference_participant_item, parent, false);
		}
		ParticipantData entity = participants.get(position);
		
		/*label name */
		TextView nameView = (TextView) convertView.findViewById(R.id.label);
		String nameText = entity.getLabel();
		// Example: if the label and the number are the same string, both rows end up showing
		// getUserPart of that string.
		if (entity.getNumber().equals(nameText)) {
			//use the number if no name label is set
			nameText = AppUtils.getUserPart(nameText);
		}
		nameView.setText(nameText);
		
		/*label number */
		TextView numberView = (TextView) convertView.findViewById(R.id.number);
		String numberText = entity.getNumber();
		numberView.setText(AppUtils.getUserPart(numberText));
		
		return convertView;
	}

}
