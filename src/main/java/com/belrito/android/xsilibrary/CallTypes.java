package com.belrito.android.xsilibrary;

/**
 * Maps the app's feature codes (200 to 222, see core.CallSettings2) to the BroadWorks service
 * names listed under user/services and to the resource name used in the service URL and as the
 * root tag of the service's XML document.
 */
public class CallTypes {

    /**
     * Columns: feature code, service name as listed by the server, resource name (null when no
     * service URL is built for it). Code 216 appears three times, so every Call Center level maps
     * to one code.
     */
    private static final Object[][] SERVICES = {
            {200, "Do Not Disturb", "DoNotDisturb"},
            {201, "Call Forwarding Always", "CallForwardingAlways"},
            {202, "Call Forwarding No Answer", "CallForwardingNoAnswer"},
            {203, "Call Forwarding Busy", "CallForwardingBusy"},
            {204, "Call Forwarding Not Reachable", "CallForwardingNotReachable"},
            {205, "Remote Office", "RemoteOffice"},
            {206, "Calling Line ID Delivery Blocking", "CallingLineIDDeliveryBlocking"},
            {207, "BroadWorks Anywhere", "BroadWorksAnywhere"},
            {208, "BroadWorks Mobility", "BroadWorksMobility"},
            {210, "Client License 19", null},
            {211, "Simultaneous Ring Personal", null},
            {212, "Call Waiting", null},
            {213, "Sequential Ring", null},
            {214, "Voice Messaging User", null},
            {215, "Third-Party Voice Mail Support", null},
            {216, "Call Center - Basic", null},
            {216, "Call Center - Standard", null},
            {216, "Call Center - Premium", null},
            {217, "Basic Call Logs", null},
            {218, "Enhanced Call Logs", null},
            {219, "Call Recording", null},
            {222, "Personal Assistant", null},
    };

    /**
     * @return the feature code of a service name from the services list, or null if the app does
     *         not use that service
     */
    public static Integer getServiceCode(String serviceName) {
        for (Object[] service : SERVICES) {
            // Case-insensitive match on the name column; a null serviceName matches no row and
            // gives null.
            if (((String) service[1]).equalsIgnoreCase(serviceName)) {
                return (Integer) service[0];
            }
        }
        return null;
    }

    /**
     * @return the last path segment of the service URL for a feature code
     */
    public static String toServiceName(int type) {
        for (Object[] service : SERVICES) {
            // Rows without a resource name are skipped, so codes 210 to 222 give "" rather than a
            // name.
            if ((Integer) service[0] == type && service[2] != null) {
                return (String) service[2];
            }
        }
        // Unknown codes also give an empty string, never null.
        return "";
    }

    /**
     * @return the root tag of the service's response document
     */
    public static String getServiceTag(int type) {
        // Same as the resource name; for example 201 gives "CallForwardingAlways".
        return toServiceName(type);
    }

    /**
     * @return the root tag of the service's request document
     */
    public static String getTagForType(int type) {
        // Same as the resource name; for example 203 gives "CallForwardingBusy".
        return toServiceName(type);
    }
}
