/*
 * Orders MUC participants alphabetically by lower-cased name: first name then last name when
 * IrisUtils.sortByFirstName is set, otherwise last name then first name. An empty name part is
 * replaced by IrisUtils.getParticipantName, which is compared as returned, without lower-casing.
 * Any exception inside compareParticipants is logged, and the pair is then treated as equal (0).
 */
package org.belrito.iris.util;

import android.text.TextUtils;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.MUCParticipant;

import java.util.Comparator;

public class MucParticipantComparator implements Comparator {
	@Override
	public int compare(Object o1, Object o2) {
		return compareParticipants((MUCParticipant) o1, (MUCParticipant) o2);
	}
	
	public int compareParticipants(MUCParticipant ch1, MUCParticipant ch2) {

		try {
			String lfname = null;
			String rfname = null;
			String lsname = null;
			String rsname = null;

			if (ch1 != null) {
				lfname = ch1.getFirstName();
				lsname = ch1.getLastName();
				if(!TextUtils.isEmpty(lfname))
				 lfname = lfname.toLowerCase();
                if(!TextUtils.isEmpty(lsname))
				 lsname = lsname.toLowerCase();
			}

			if (ch2 != null) {
				rfname = ch2.getFirstName();
				rsname = ch2.getLastName();
				if(!TextUtils.isEmpty(rfname))
				 rfname = rfname.toLowerCase();
				 if(!TextUtils.isEmpty(rsname))
				 rsname = rsname.toLowerCase();
			}

			int retValue = 0;

			// Example with first-name sorting: "Ann Lee" against "ann Kim" ties on "ann", then
			// "lee" compared with "kim" is positive, so Kim sorts first.
			if (IrisUtils.sortByFirstName) {

				if(TextUtils.isEmpty(lfname))
				{
				 lfname=IrisUtils.getParticipantName(ch1);
				}
				if(TextUtils.isEmpty(rfname))
				{
				rfname=IrisUtils.getParticipantName(ch2);
				}	

				retValue = lfname.compareTo(rfname);

				if (retValue == 0) {

					if(TextUtils.isEmpty(lsname))
					{
					  lsname = IrisUtils.getParticipantName(ch1);
					}
					if(TextUtils.isEmpty(rsname))
					{
						rsname = IrisUtils.getParticipantName(ch2);
					}	
					retValue = lsname.compareTo(rsname);
				}

			} else {  

				if(TextUtils.isEmpty(lsname))
				{
				 lsname=IrisUtils.getParticipantName(ch1);
				}
				if(TextUtils.isEmpty(rsname))
				{
				rsname=IrisUtils.getParticipantName(ch2);
				}	
				retValue = lsname.compareTo(rsname);

				if (retValue == 0) {

					if(TextUtils.isEmpty(lfname))
					{
					  lfname = IrisUtils.getParticipantName(ch1);
					}
					if(TextUtils.isEmpty(rfname))
					{
						rfname = IrisUtils.getParticipantName(ch2);
					}	
					retValue = lfname.compareTo(rfname);
				}
			}

			return retValue;
		} catch (Exception e) {
            AppLogger.logException("MucParticipantComparator", e.getMessage(), e);
		}

		return 0;
	}
}
