/*
 * Tests the packet byte layout and chunk reassembly through the static PacketFactory, ByteUtils,
 * ConnectionRegistry and PacketDispatcher. The first test writes header fields and a route, then
 * reads each back at its fixed offset. The second registers a peer and connection 77, dispatches
 * chunk packets out of order, and checks what lands on that connection's queue. It removes the
 * connection at the end because the registry is shared.
 */
package xpod.longtooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.Arrays;
import org.junit.Test;

public class PacketDispatcherTest {
  private static final InetSocketAddress SENDER = new InetSocketAddress("127.0.0.1", 9);

  @Test
  public void headerNodeIdAndRouteSurviveTheWire() {
    NodeId dst = new NodeId();
    dst.high = 0xABCD;
    dst.low = -5;
    NodeId src = new NodeId();
    src.high = 1;
    // 70000 does not fit in 16 bits, so this checks that the full int value survives.
    src.low = 70000;
    ChunkInfo route = ByteUtils.parse("65000.2.3.70000");

    byte[] packet = PacketFactory.build(33, dst, src, 123456, (byte) 127, (byte) -2, (byte) 1);
    ByteUtils.writeChunkInfo(route, packet, 21);

    // Bytes 0 and 1 hold the first build argument as a big-endian 16-bit value, so 33 becomes 0x00
    // then 0x21.
    assertEquals(33, ((packet[0] & 0xFF) << 8) | (packet[1] & 0xFF));
    assertEquals(0xABCD, ByteUtils.readNodeId(packet, 2).high);
    assertEquals(-5, ByteUtils.readNodeId(packet, 2).low);
    assertEquals(1, ByteUtils.readNodeId(packet, 8).high);
    assertEquals(70000, ByteUtils.readNodeId(packet, 8).low);
    assertEquals(123456, ByteUtils.readInt(packet, 14));
    assertArrayEquals(new byte[] {127, -2, 1}, Arrays.copyOfRange(packet, 18, 21));
    assertEquals("65000.2.3.70000", ByteUtils.describe(ByteUtils.readChunkInfo(packet, 21)));
  }

  @Test
  public void chunksOfARoundAreJoinedInOrderThenTheEnd() throws Exception {
    Peer peer = ConnectionRegistry.addPeer(ByteUtils.parse("1.0.0.21"), 0, 0, SENDER);
    Connection connection = ConnectionRegistry.createConnection(77, 77, 77, 0, peer, null, new byte[0], 0, 0, 3, null);
    byte[] full = new byte[1376];
    Arrays.fill(full, (byte) 'a');

    dispatch(chunk(0, 1, "def".getBytes()));
    // Round 1 arrives while round 0 is still incomplete, and the assertions expect this text never
    // to reach the queue.
    dispatch(chunk(1, 0, "ignored: a later round".getBytes()));
    // With the 24-byte chunk header, this makes a 1400-byte packet.
    dispatch(chunk(0, 0, full));
    byte[] empty = PacketFactory.build(25, new NodeId(), new NodeId(), 77, (byte) 8, (byte) -2, (byte) 0);
    ByteUtils.writeInt(0, empty, 20);
    empty[24] = 2;
    dispatch(empty);
    dispatch(chunk(1, 0, "xyz".getBytes()));
    dispatch(chunk(1, 1, new byte[0]));

    // Index 0 comes before index 1 even though index 1 was dispatched first.
    assertEquals(new String(full) + "def", new String(connection.queue.take().data));
    assertEquals("xyz", new String(connection.queue.take().data));
    // The final entry has length -1 and is queued after both rounds.
    assertEquals(-1, connection.queue.take().length);
    assertEquals(0, connection.queue.size());
    // The registry is static, so connection 77 must be removed or it would stay visible to other
    // tests.
    ConnectionRegistry.removeConnection(77);
  }

  private static byte[] chunk(int round, int index, byte[] data) {
    byte[] packet = PacketFactory.build(24 + data.length, new NodeId(), new NodeId(), 77, (byte) 6, (byte) 0, (byte) 0);
    // The round int fills bytes 19 to 22, overwriting the two trailing header bytes that were
    // built as 0.
    ByteUtils.writeInt(round, packet, 19);
    packet[23] = (byte) index;
    ByteUtils.copy(packet, 24, data, 0, data.length);
    return packet;
  }

  private static void dispatch(byte[] packet) {
    PacketDispatcher.dispatch(packet[18], packet[19], packet[20], packet, packet.length, SENDER);
  }
}
