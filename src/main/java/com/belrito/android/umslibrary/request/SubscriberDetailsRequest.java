/*
 * Holds a set of user ids and an includeMyroom flag. The one-argument constructor sets the flag to
 * true, and the two-argument one takes it as given; the set is stored as passed, not copied.
 */
package com.belrito.android.umslibrary.request;

import java.util.Set;

public class SubscriberDetailsRequest {
    
    private Set<String> bwuserids;
    
    private boolean includeMyroom;
    
    public SubscriberDetailsRequest(Set<String> bwuserids){
        this.bwuserids = bwuserids;
        includeMyroom = true;
    }
    
    public SubscriberDetailsRequest(Set<String> bwuserids,boolean includeMyroom){
        this.bwuserids = bwuserids;
        this.includeMyroom = includeMyroom;
    }

}
