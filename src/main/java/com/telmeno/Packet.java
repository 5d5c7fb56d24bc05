/*
 * Abstract base for scanner output that subclasses turn into bytes through toBytes.
 */
package com.telmeno;

/**
 * What a scanner hands to its PacketListener; toBytes is what the positioning engine reads.
 */
public abstract class Packet {

	public abstract byte[] toBytes();
}
