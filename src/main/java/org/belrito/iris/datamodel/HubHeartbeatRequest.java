package org.belrito.iris.datamodel;

/**
 * The heartbeat the hub manager sends for the signed-in user.
 */
public class HubHeartbeatRequest extends HeartbeatRequest {
}
