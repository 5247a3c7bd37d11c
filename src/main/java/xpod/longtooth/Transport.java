/*
 * Owns the UDP socket. start binds it and starts two endless loops: one receives each datagram
 * into a fresh 64 KiB array and hands it to PacketDispatcher with the type, subtype and error
 * bytes at 18 to 20; the other sends queued packets lowest key first. Either loop logs an
 * exception and keeps going. send only queues a packet, so it returns without waiting on the
 * socket; reset drops every packet not yet sent.
 */
package xpod.longtooth;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

final class Transport {
  // Keyed by priority, then by the order of sending.
  private static final PriorityBlockingQueue<Map.Entry<Long, DatagramPacket>> queue = new PriorityBlockingQueue<>(64, Map.Entry.comparingByKey());
  private static final AtomicLong order = new AtomicLong();
  private static DatagramSocket socket;

  static int start(int port) throws SocketException {
    socket = new DatagramSocket(port);
    new Thread(Transport::receive, "lt_receive").start();
    new Thread(Transport::transmit, "lt_send").start();
    return socket.getLocalPort();
  }

  static void send(int priority, byte[] packet, int offset, int length, SocketAddress address) {
    // The key is priority × 2^40 plus a running counter. Packets of one priority go out in the
    // order they were sent, and priority 0 packets, keyed below 2^40, all go before priority 1
    // ones.
    queue.add(Map.entry(((long) priority << 40) + order.getAndIncrement(), new DatagramPacket(packet, offset, length, address)));
  }

  static void reset() {
    queue.clear();
  }

  private static void receive() {
    while (true) {
      // A new array per datagram, since the array itself goes to the dispatcher.
      byte[] packet = new byte[65536];
      DatagramPacket datagram = new DatagramPacket(packet, packet.length);

      try {
        socket.receive(datagram);
        // Bytes past the received length are still zero, so a packet shorter than 21 bytes reads
        // zeros for its type, subtype or error.
        PacketDispatcher.dispatch(packet[18], packet[19], packet[20], packet, datagram.getLength(), datagram.getSocketAddress());
      } catch (Exception e) {
        ConnectionRegistry.log(e.toString());
      }
    }
  }

  private static void transmit() {
    while (true) {
      try {
        socket.send(queue.take().getValue());
      } catch (Exception e) {
        ConnectionRegistry.log(e.toString());
      }
    }
  }
}
