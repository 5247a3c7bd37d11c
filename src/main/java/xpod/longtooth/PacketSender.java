/*
 * Single-method contract for sending a packet slice at a priority to an address.
 */
package xpod.longtooth;

import java.net.SocketAddress;

interface PacketSender {
  void send(PacketSender queue, int priority, byte[] packet, int packetOffset, int packetLength, SocketAddress address);
}
