/*
 * Reads and writes packet fields at fixed offsets in big-endian order, the default byte order of
 * ByteBuffer. It also moves a route between its 12-byte form (two unsigned shorts, then two ints)
 * and dotted text, and supplies the clock and a CRC32 checksum.
 */
package xpod.longtooth;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

final class ByteUtils {
  static long now() {
    return System.currentTimeMillis();
  }

  static int readInt(byte[] packet, int offset) {
    return ByteBuffer.wrap(packet).getInt(offset);
  }

  static void writeInt(int value, byte[] packet, int offset) {
    ByteBuffer.wrap(packet).putInt(offset, value);
  }

  static long readLong(byte[] packet, int offset) {
    return ByteBuffer.wrap(packet).getLong(offset);
  }

  static void writeLong(long value, byte[] packet, int offset) {
    ByteBuffer.wrap(packet).putLong(offset, value);
  }

  static NodeId readNodeId(byte[] packet, int offset) {
    NodeId nodeId = new NodeId();
    // A node id takes 6 bytes, an unsigned short then an int; the mask makes a stored 0xFFFF read
    // back as 65535, not -1.
    nodeId.high = ByteBuffer.wrap(packet).getShort(offset) & 0xFFFF;
    nodeId.low = readInt(packet, offset + 2);
    return nodeId;
  }

  static ChunkInfo readChunkInfo(byte[] packet, int offset) {
    // The wrap sets the position to offset and the limit to offset + 12, so the relative gets read
    // the 12 route bytes in order.
    ByteBuffer buffer = ByteBuffer.wrap(packet, offset, 12);
    ChunkInfo route = new ChunkInfo();
    route.id = buffer.getShort() & 0xFFFF;
    route.total = buffer.getShort() & 0xFFFF;
    route.received = buffer.getInt();
    route.expected = buffer.getInt();
    return route;
  }

  static void writeChunkInfo(ChunkInfo route, byte[] packet, int offset) {
    // Only the low 16 bits of id and total fit, so an id of 70000 is stored as 4464.
    ByteBuffer.wrap(packet, offset, 12).putShort((short) route.id).putShort((short) route.total).putInt(route.received).putInt(route.expected);
  }

  static void copy(byte[] dst, int dstOffset, byte[] src, int srcOffset, int length) {
    System.arraycopy(src, srcOffset, dst, dstOffset, length);
  }

  static int checksum(byte[] data, int offset, int length) {
    CRC32 crc = new CRC32();
    crc.update(data, offset, length);
    // The unsigned 32-bit CRC is narrowed to int, so values of 2^31 or more come out negative,
    // though writeInt stores the same four bytes either way.
    return (int) crc.getValue();
  }

  static String describe(ChunkInfo route) {
    return route.id + "." + route.total + "." + route.received + "." + route.expected;
  }

  static ChunkInfo parse(String text) {
    String[] parts = text.split("\\.");
    ChunkInfo route = new ChunkInfo();
    route.id = Integer.parseInt(parts[0]);
    route.total = Integer.parseInt(parts[1]);
    route.received = Integer.parseInt(parts[2]);
    route.expected = Integer.parseInt(parts[3]);
    return route;
  }
}
