/*
 * A slice of data for a tunnel to read; length -1 ends it.
 */
package xpod.longtooth;

import java.net.SocketAddress;

final class Message {
  SocketAddress address;
  byte[] data;
  int offset;
  int length;
}
