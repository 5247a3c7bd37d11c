/*
 * Forwards each packet straight to Transport.send with its priority, slice and address, and
 * ignores the queue argument.
 */
package xpod.longtooth;

import java.net.SocketAddress;

final class DefaultPacketSender implements PacketSender {
  @Override
  public final void send(PacketSender queue, int priority, byte[] packet, int packetOffset, int packetLength, SocketAddress address) {
    Transport.send(priority, packet, packetOffset, packetLength, address);
  }
}
