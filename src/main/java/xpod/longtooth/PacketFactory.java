package xpod.longtooth;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

final class PacketFactory {
  static byte[] build(int length, NodeId dst, NodeId src, int id, byte type, byte subType, byte errorCode) {
    byte[] packet = new byte[length];
    ByteBuffer.wrap(packet).putShort((short) length).putShort((short) dst.high).putInt(dst.low).putShort((short) src.high).putInt(src.low)
        .putInt(id).put(type).put(subType).put(errorCode);
    return packet;
  }

  // Type 7: the reader's map of the chunks of round `round` that the writer of stream `id` is to send.
  static void sendChunks(PacketSender queue, PacketSender sender, NodeId dst, NodeId src, int id, int round, byte[] map, int count, SocketAddress address) {
    byte[] packet = build(23 + count, dst, src, id, (byte) 7, (byte) 0, (byte) 0);
    ByteUtils.writeInt(round, packet, 19);
    ByteUtils.copy(packet, 23, map, 0, count);
    sender.send(queue, 0, packet, 0, packet.length, address);
  }

  // Type 6: one chunk of stream `id`; null data is the end of the stream.
  static void sendChunk(PacketSender queue, PacketSender sender, NodeId dst, NodeId src, int id, int round, int index, byte[] data, int length, SocketAddress address) {
    byte[] packet = build(24 + length, dst, src, id, (byte) 6, (byte) 0, (byte) 0);
    ByteUtils.writeInt(round, packet, 19);
    packet[23] = (byte) index;

    if (data != null) {
      ByteUtils.copy(packet, 24, data, 0, length);
    }

    sender.send(queue, 0, packet, 0, packet.length, address);
  }

  // Type 9 pong: the ping's long, then the checksum of that long followed by our route.
  static void sendAck(PacketSender queue, PacketSender sender, ChunkInfo route, long value, int id, byte subType, SocketAddress address) {
    byte[] hash = new byte[20];
    ByteUtils.writeLong(value, hash, 0);
    ByteUtils.writeChunkInfo(route, hash, 8);

    byte[] packet = build(33, new NodeId(), ConnectionRegistry.localNodeId(), id, (byte) 9, subType, (byte) 0);
    ByteUtils.writeLong(value, packet, 21);
    ByteUtils.writeInt(ByteUtils.checksum(hash, 0, 20), packet, 29);
    sender.send(queue, 0, packet, 0, packet.length, address);
  }
}
