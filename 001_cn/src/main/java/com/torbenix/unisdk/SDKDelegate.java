/*
 * The single channel through which vendors pass their events back to the host.
 */
package com.torbenix.unisdk;

/**
 * Receives the events of the vendors: the vendor's name, the event's name, its JSON and any bytes.
 */
public interface SDKDelegate {
    void onEvent(String vendor, String event, String json, byte[] data);
}
