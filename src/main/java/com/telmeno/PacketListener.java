/*
 * Receives enable-state changes and each delivered Packet.
 */
package com.telmeno;

public interface PacketListener {

    void onEnabledChanged(final boolean enabled);
	
	void onPacket(final Packet packet);
}
