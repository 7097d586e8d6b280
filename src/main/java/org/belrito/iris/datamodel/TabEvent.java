/*
 * Builds a Gson-mapped "tabOpened" event that describes the logged-in user and a buddy. create
 * reads the logged-in user name from global preferences, fills in the type and subtype, and uses
 * the buddy's resolved IMP id as the context id. It then converts each db Contact into a
 * ContactProfile through buildProfile. ContactProfile and Address2 are plain nested holders whose
 * annotated names become the JSON keys, so addr is an object nested inside each profile.
 */
package org.belrito.iris.datamodel;

import com.google.gson.annotations.SerializedName;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.util.PreferenceUtil;

public class TabEvent {
    @SerializedName("type")
    private String type;
    @SerializedName("subtype")
    private String subtype;
    @SerializedName("bwId")
    private String bwId;
    @SerializedName("contextId")
    private String contextId;
    @SerializedName("user_profile")
    private ContactProfile userProfile;
    @SerializedName("buddy_profile")
    private ContactProfile buddyProfile;

    public void setType(String type) {
        this.type = type;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public void setBwId(String bwId) {
        this.bwId = bwId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public void setUserProfile(ContactProfile userProfile) {
        this.userProfile = userProfile;
    }

    public void setBuddyProfile(ContactProfile buddyProfile) {
        this.buddyProfile = buddyProfile;
    }

    /**
     * Both arguments must be non-null, because buddy is dereferenced here and both go through
     * buildProfile. bwId comes from the global "uName" preference and is null when that preference
     * is missing. The buddy's resolved IMP id is used twice: as the event's contextId and as the
     * buddy profile's jid.
     */
    public static TabEvent create(Contact ownProfile, Contact buddy) {
        final String loggedInUserName = PreferenceUtil.getGlobalString("uName", null);
        TabEvent data = new TabEvent();
        data.setBwId(loggedInUserName);
        data.setType("tab");
        data.setSubtype("tabOpened");
        data.setContextId(buddy.getResolvedImpId());
        data.setUserProfile(buildProfile(ownProfile));
        data.setBuddyProfile(buildProfile(buddy));
        return data;
    }

    /**
     * An Address2 is always attached. When the contact has no address, its fields stay null;
     * otherwise street, city, country, postal code and state are copied one by one. Avatar is
     * always set to an empty string rather than taken from the contact.
     */
    private static ContactProfile buildProfile(final Contact contact) {
        ContactProfile hubProfile = new ContactProfile();
        Address2 addr = new Address2();
        if (contact.getAddress() != null) {
            addr.setStreet(contact.getAddress().getStreet());
            addr.setCity(contact.getAddress().getCity());
            addr.setCountry(contact.getAddress().getCountry());
            addr.setPostal(contact.getAddress().getPostalCode());
            addr.setState(contact.getAddress().getState());
        }
        hubProfile.setAddr(addr);
        hubProfile.setEmail(contact.getEmailId());
        hubProfile.setJid(contact.getResolvedImpId());
        hubProfile.setName(contact.getFullName());
        hubProfile.setPhone(contact.getPrimaryNumber());
        hubProfile.setAvatar("");
        return hubProfile;
    }

    /**
     * The profile shape written for both user_profile and buddy_profile. It has setters only, so
     * its values reach other code through Gson.
     */
    public static class ContactProfile {
        @SerializedName("jid")
        private String jid;
        @SerializedName("name")
        private String name;
        @SerializedName("addr")
        private Address2 addr;
        @SerializedName("email")
        private String email;
        @SerializedName("phone")
        private String phone;
        @SerializedName("avatar")
        private String avatar;

        public void setJid(String jid) {
            this.jid = jid;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setAddr(Address2 addr) {
            this.addr = addr;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }

    /**
     * The keys are the lower-case street, city, state, country and postal; buildProfile maps the
     * contact's postal code onto postal.
     */
    public static class Address2 {
        @SerializedName("street")
        private String street;
        @SerializedName("city")
        private String city;
        @SerializedName("state")
        private String state;
        @SerializedName("country")
        private String country;
        @SerializedName("postal")
        private String postal;

        public void setStreet(String street) {
            this.street = street;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setState(String state) {
            this.state = state;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setPostal(String postal) {
            this.postal = postal;
        }
    }
}
