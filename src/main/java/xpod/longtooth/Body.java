/*
 * Holds a packet body as its own byte copy; init makes it empty.
 */
package xpod.longtooth;

final class Body {
  byte[] data;

  static void init(Body body) {
    body.data = new byte[0];
  }

  static void fill(Body body, byte[] packet, int offset, int length) {
    body.data = new byte[length];
    ByteUtils.copy(body.data, 0, packet, offset, length);
  }
}
