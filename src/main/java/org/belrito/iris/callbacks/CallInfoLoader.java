/*
 * Resolves a caller's name for the calling module. Given a number, it strips separators and skips
 * numbers the UC configuration already knows. For other numbers it searches contacts and passes
 * the display, first and last name of the first result to the listener. If the search finds
 * nothing, the listener is still called, with null names. An empty number, a known number or a
 * search error produces no listener call.
 */
package org.belrito.iris.callbacks;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.callfunctions.CallInfoSubscriber;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

public class CallInfoLoader implements CallInfoSubscriber {
    @Override
    public void subscribe(String number, CallInfoUpdateListener callInfoUpdateListener) {
        AppLogger.logDebug("CallInfoLoader", "phone number " + number);
        String numberToSearch = number;
        // Separators are stripped only from numbers recognised as global phone numbers, as in
        // displayAvatar, so "+1 555-0100" is searched as "+15550100".
        if(PhoneNumberUtils.isGlobalPhoneNumber(number))
        {
            numberToSearch = PhoneNumberUtils.stripSeparators(number);
        }

        if(!TextUtils.isEmpty(numberToSearch)){
            CallController callController =(CallController) CallingModuleManager.getInstance().getCallController();
            // Numbers the UC configuration already knows are not looked up, and the listener is
            // never called for them.
            boolean result = callController.getUCConfiguration().isKnownNumber(numberToSearch);

            if (result == false)
            {
                CallingModuleManager.getInstance().searchContactInfo(numberToSearch, new com.belrito.android.xsilibrary.contact.ContactCallback() {
                    @Override
                    public void onContactsLoaded(ArrayList<com.belrito.android.xsilibrary.contact.Contact> searchResult, String searchString) {
                        String firstName = null;
                        String lastName = null;
                        String displayName = null;
                        if (searchResult != null && searchResult.size() > 0) {
                            com.belrito.android.xsilibrary.contact.Contact info = searchResult.get(0);
                            if (info != null) {
                                displayName = info.getDisplayName();
                                firstName = info.getFirstName();
                                lastName = info.getLastName();
                            } else {
                                AppLogger.logDebug("CallInfoLoader", "contact Info is null for number : " + searchString);
                            }
                        } else {
                            AppLogger.logDebug("CallInfoLoader", "Unable to find Contact Info for search string : " + searchString);
                        }

                        AppLogger.logDebug("CallInfoLoader", "DisplayName: "+ displayName +" FirstName : "+ firstName +" LastName: " + lastName);

                        // Called even when all three names are null, so the listener hears back
                        // whenever a search returns results or an empty list.
                        callInfoUpdateListener.onCallInfoUpdated(displayName, firstName, lastName);
                    }

                    @Override
                    public void onContactsLoadedWithPayload(ArrayList<com.belrito.android.xsilibrary.contact.Contact> contactSearchResults, String searchString, DirectoryType directoryType, int total) {

                    }

                    // On a search error the listener is never notified.
                    @Override
                    public void onError(XsiException xsiException) {

                    }
                }, true);
            }
        }
    }
}
