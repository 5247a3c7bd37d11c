/*
 * Runs one LongTooth peer over loopback and drives it from a plain DatagramSocket that builds and
 * checks raw packets byte by byte. The tests cover serving a request with a multi-round answer,
 * making a request and reading its answer, failure events, sending a buffer slice, ping checksums,
 * and peer notices. All tests share the one started peer and its static registry, so each test
 * uses its own ids or routes. receive skips packets that do not match, and sync waits until
 * everything sent before it has been dispatched.
 */
package xpod.longtooth;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;

// The started peer has route 1.0.0.7; the test's socket plays the peer 1.0.0.9.
public class LongToothTest {
  private static DatagramSocket socket;
  /**
   * The address of the started LongTooth peer; self is the test socket's own address.
   */
  private static InetSocketAddress peer;
  private static InetSocketAddress self;

  @BeforeClass
  public static void start() throws Exception {
    peer = new InetSocketAddress("127.0.0.1", LongTooth.start("1.0.0.7", 0));
    socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
    // The 5 s timeout makes a missing packet fail the test instead of hanging it.
    socket.setSoTimeout(5000);
    self = new InetSocketAddress("127.0.0.1", socket.getLocalPort());
  }

  @Test
  public void servesARequestAndStreamsTheAnswer() throws Exception {
    BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    byte[] answer = new byte[ConnectionRegistry.CHUNKS * 1376 + 624]; // a full round, then one short chunk
    // The value changes every 7 bytes, so a lost, doubled or reordered chunk fails
    // assertArrayEquals.
    for (int i = 0; i < answer.length; i++) {
      answer[i] = (byte) (i / 7);
    }
    LongTooth.addService("svc", (tunnel, peerHost, serviceName, errorCode, cargo) -> {
      calls.add(peerHost + " " + serviceName + " " + errorCode + " " + new String(cargo));
      try {
        tunnel.write(answer, 0, answer.length);
        tunnel.close();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });

    send(request(41, "svc", "ping"));
    // The peer first sends a 4/-1 for id 41, then the 4/2 bind, whose byte 25 is the round size
    // set by bindService.
    receive(41, 4, -1);
    assertEquals(ConnectionRegistry.CHUNKS, receive(41, 4, 2)[25]);
    // The handler sees the requester's route as peerHost, error 0, and the request payload as
    // cargo.
    assertEquals("1.0.0.9 svc 0 ping", calls.poll(5, SECONDS));
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    int round = 0;
    byte[] chunk = fetch(41, round);
    // Each chunk packet is a 24-byte header plus data, so a full chunk is 1376 + 24 = 1400 bytes.
    while (chunk.length > 24) { // until the end chunk
      got.write(chunk, 24, chunk.length - 24);
      // A full chunk that is not the last of its round is followed by the next chunk of that
      // round; otherwise the next round is pulled. For 22640 bytes, round 0 holds 16 full chunks,
      // round 1 holds one chunk of 624 bytes (648 in all), and round 2 holds the 24-byte end
      // chunk, so round ends at 2.
      chunk = ((chunk.length == 1400) && (chunk[23] + 1 < ConnectionRegistry.CHUNKS)) ? receive(41, 6, 0) : fetch(41, ++round);
    }
    assertArrayEquals(answer, got.toByteArray());
    assertEquals(2, round);
    receive(41, 8, 2); // the end round can reach a reader that is not done with the one before: told again until pulled past
    // Plays the requester's close, an 8/1 on stream 41, after which the peer drops stream and
    // connection 41.
    send(packet(21, 41, 8, 1, 0));
    await(() -> (ConnectionRegistry.findStream(41) == null) && (ConnectionRegistry.findConnection(41) == null));

    send(request(42, "nope", ""));
    // For an unknown service the peer answers 127/4 with the service name from byte 21.
    assertEquals("nope", new String(receive(42, 127, 4), 21, 4));
  }

  @Test
  public void requestsAServiceAndReadsTheAnswer() throws Exception {
    LongToothAttachment attachment = new LongToothAttachment() { };
    BlockingQueue<String> results = new LinkedBlockingQueue<>();
    LongTooth.request("1.0.0.9", "127.0.0.1", socket.getLocalPort(), "svc", "hi".getBytes(), attachment,
        (tunnel, peerHost, serviceName, errorCode, cargo, given) -> {
          try {
            byte[] buffer = new byte[8];
            int count = tunnel.read(buffer, 0, 8);
            results.add(peerHost + " " + serviceName + " " + errorCode + " " + new String(buffer, 0, count) + " " + tunnel.read(buffer, 0, 8) + " " + (given == attachment));
            tunnel.close();
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        });

    // The request id is random, so any 4/1 is taken and its id is read from byte 14.
    byte[] request = receive(0, 4, 1);
    int id = ByteUtils.readInt(request, 14);
    assertEquals(id, ByteUtils.readInt(request, 45));
    assertEquals("1.0.0.9 1.0.0.7", ByteUtils.describe(ByteUtils.readChunkInfo(request, 21)) + " " + ByteUtils.describe(ByteUtils.readChunkInfo(request, 33)));
    assertEquals("svc", new String(request, 55, request[54]));
    // The payload starts at 59 + 3 = 62 for the three-byte name "svc".
    assertEquals("hi", new String(request, 62, request.length - 62));

    // Plays the serving side: a 4/-1, then a 4/2 bind whose byte 25 sets the round size to 2.
    send(packet(21, id, 4, -1, 1));
    byte[] bind = packet(30, id, 4, 2, 1);
    bind[25] = 2;
    send(bind);
    receive(id, 4, -2);
    // The peer answers the bind with a 4/-2 and then pulls round 0 with a type 7 map.
    assertEquals(0, ByteUtils.readInt(receive(id, 7, 0), 19));
    send(chunk(id, 0, "abc"));
    // An empty chunk is the end of the stream, so the reader gets 3 bytes "abc" and then -1.
    send(chunk(id, 1, ""));
    assertEquals("1.0.0.9 svc 0 abc -1 true", results.poll(5, SECONDS));
    // The response tunnel's close sends an 8/1 on the request id.
    receive(id, 8, 1);
    send(packet(21, id, 8, 1, 0));
    // Our own 8/1 stands for the serving side's close; both entries for the id must then go.
    await(() -> (ConnectionRegistry.findStream(id) == null) && (ConnectionRegistry.findConnection(id) == null));
  }

  @Test
  public void failureEventsEndThePendingRequestOnce() throws Exception {
    for (int code : new int[] {262145, 163844}) {
      LongToothAttachment attachment = new LongToothAttachment() { };
      BlockingQueue<String> results = new LinkedBlockingQueue<>();
      LongTooth.request("1.0.0.9", "127.0.0.1", socket.getLocalPort(), "svc", new byte[0], attachment,
          (tunnel, peerHost, serviceName, errorCode, cargo, given) -> results.add(errorCode + " " + (given == attachment)));
      int id = ByteUtils.readInt(receive(0, 4, 1), 14);
      byte[] event = packet(24, id, 127, 4, 1); // service not found
      if (code == 163844) { // delivery of our 4/1 failed
        event = packet(23, id, 127, 3, 0);
        event[21] = 4;
        event[22] = 1;
      }

      send(event);
      // The event is sent twice; the handler must still run once, as postEvent removes the
      // connection before starting it.
      send(event);
      assertEquals(code + " true", results.poll(5, SECONDS));
      assertNull(ConnectionRegistry.findConnection(id));
      assertNull(ConnectionRegistry.findStream(id));
      // sync makes sure the second event has been dispatched, so the empty poll proves no second
      // call.
      sync();
      assertNull(results.poll(100, MILLISECONDS));
    }
  }

  @Test
  public void sendsTheGivenSliceOfABuffer() throws Exception {
    byte[] buffer = new byte[29];
    // The 21-byte packet sits at offset 8 of a 29-byte buffer; the datagram must carry exactly
    // that slice.
    ByteUtils.copy(buffer, 8, packet(21, 61, 5, 0, 0), 0, 21);
    new DefaultPacketSender().send(null, 0, buffer, 8, 21, self);
    assertArrayEquals(packet(21, 61, 5, 0, 0), receive(61, 5, 0));
  }

  @Test
  public void pingsAndPongsCountOnlyWithTheirChecksum() throws Exception {
    send(ping(2, 51, "1.0.0.7", 1));
    // The ping with a checksum off by 1 gets no pong; the first pong received must be for 52.
    send(ping(2, 52, "1.0.0.7", 0));
    byte[] pong = receive(0, 9, -2);
    assertEquals(52, ByteUtils.readInt(pong, 14));
    assertArrayEquals(Arrays.copyOfRange(ping(-2, 52, "1.0.0.7", 0), 21, 33), Arrays.copyOfRange(pong, 21, 33));

    Peer known = ConnectionRegistry.addPeer(ByteUtils.parse("1.0.0.11"), 0, 0, null);
    known.retries = 3;
    send(ping(-2, 11, "1.0.0.11", 1));
    sync();
    assertEquals(0, known.phase);
    send(ping(-2, 11, "1.0.0.11", 0));
    // The correct pong moves it to phase 2, clears retries and records the sender's address.
    await(() -> known.phase == 2);
    assertEquals(0, known.retries);
    assertEquals(self, known.address);
  }

  @Test
  public void peerNoticesReachThePeers() throws Exception {
    ConnectionRegistry.addPeer(ByteUtils.parse("1.0.0.12"), 0, 0, self);
    NodeId source = new NodeId();
    source.high = 3;
    source.low = 4;
    byte[] info = PacketFactory.build(33, new NodeId(), source, 0, (byte) 2, (byte) -2, (byte) 1);
    ByteUtils.writeChunkInfo(ByteUtils.parse("1.0.0.12"), info, 21);
    send(info);
    byte[] hello = packet(36, 0, 9, 4, 1);
    ByteUtils.writeChunkInfo(ByteUtils.parse("1.0.0.13"), hello, 21);
    ByteUtils.copy(hello, 33, "bob".getBytes(), 0, 3);
    send(hello);
    sync();

    Peer peer = ConnectionRegistry.findPeer(12);
    assertEquals(2, peer.state);
    assertEquals(3, peer.nodeId.high);
    assertEquals(4, peer.nodeId.low);
    assertEquals(self, peer.address);
    assertNotNull(ConnectionRegistry.findPeer(13));

    byte[] down = packet(33, 0, 127, 2, 0);
    ByteUtils.writeChunkInfo(ByteUtils.parse("1.0.0.12"), down, 21);
    send(down);
    // A 1/-1 with key 12 at byte 21 and id 5 at 25 changes peer 12's route id to 5.
    byte[] move = packet(29, 0, 1, -1, 2);
    ByteUtils.writeInt(12, move, 21);
    ByteUtils.writeInt(5, move, 25);
    send(move);
    sync();
    assertEquals(-1, peer.state);
    assertEquals(5, peer.route.id);
  }

  /**
   * Header only, with both node ids zero; the rest of the packet stays zero.
   */
  private static byte[] packet(int length, int id, int type, int subType, int errorCode) {
    return PacketFactory.build(length, new NodeId(), new NodeId(), id, (byte) type, (byte) subType, (byte) errorCode);
  }

  // A 4/1 of the peer 1.0.0.9 for a service of ours, with an empty request stream.
  private static byte[] request(int id, String name, String payload) {
    // Same layout as ConnectionRegistry.request with the two routes swapped; byte 53, the round
    // size, stays 0.
    byte[] packet = packet(59 + name.length() + payload.length(), id, 4, 1, 1);
    ByteUtils.writeChunkInfo(ByteUtils.parse("1.0.0.7"), packet, 21);
    ByteUtils.writeChunkInfo(ByteUtils.parse("1.0.0.9"), packet, 33);
    ByteUtils.writeInt(id, packet, 45);
    packet[54] = (byte) name.length();
    ByteUtils.copy(packet, 55, name.getBytes(), 0, name.length());
    ByteUtils.copy(packet, 59 + name.length(), payload.getBytes(), 0, payload.length());
    return packet;
  }

  private static byte[] pull(int id, int round) {
    byte[] packet = packet(23 + ConnectionRegistry.CHUNKS, id, 7, 0, 0);
    ByteUtils.writeInt(round, packet, 19);
    // Sets every one of the 16 map bytes to 1, asking for every chunk of the round.
    Arrays.fill(packet, 23, packet.length, (byte) 1);
    return packet;
  }

  // The first chunk of that round: pulled again on each 8/2, since the writer tells of new data with 8/2 and a pull can cross it.
  private static byte[] fetch(int id, int round) throws Exception {
    send(pull(id, round));
    // At most 100 packets are examined; chunks of other rounds are skipped, and each 8/2 triggers
    // a new pull.
    for (int i = 0; i < 100; i++) {
      byte[] packet = receive(id, 0, 0);
      if (packet[18] != 6) {
        send(pull(id, round));
      } else if (ByteUtils.readInt(packet, 19) == round) {
        return packet;
      }
    }
    throw new AssertionError("round " + round + " never came");
  }

  private static byte[] chunk(int id, int index, String data) {
    byte[] packet = packet(24 + data.length(), id, 6, 0, 0);
    // Always round 0, the only round the reading test needs.
    ByteUtils.writeInt(0, packet, 19);
    packet[23] = (byte) index;
    ByteUtils.copy(packet, 24, data.getBytes(), 0, data.length());
    return packet;
  }

  // A ping (2) or pong (-2) whose checksum is off by `error`.
  private static byte[] ping(int subType, int id, String route, int error) {
    byte[] hash = new byte[20];
    ByteUtils.writeLong(1234567890123L, hash, 0);
    ByteUtils.writeChunkInfo(ByteUtils.parse(route), hash, 8);
    byte[] packet = packet(33, id, 9, subType, 0);
    ByteUtils.writeLong(1234567890123L, packet, 21);
    // With error 0 this is the checksum sendAck computes over the same long and route.
    ByteUtils.writeInt(ByteUtils.checksum(hash, 0, 20) + error, packet, 29);
    return packet;
  }

  private static void send(byte[] packet) throws Exception {
    socket.send(new DatagramPacket(packet, packet.length, peer));
  }

  // The next packet for `id` (0: any) of that type and subType (chunks and maps: any; type 0: a chunk or an 8/2).
  private static byte[] receive(int id, int type, int subType) throws Exception {
    // Gives up after 5 s of non-matching packets; each receive is also bounded by the socket
    // timeout.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
      DatagramPacket datagram = new DatagramPacket(new byte[2048], 2048);
      socket.receive(datagram);
      byte[] packet = Arrays.copyOf(datagram.getData(), datagram.getLength());
      boolean chunk = (packet[18] == 6) || (packet[18] == 7);
      // Byte 18 is the type, 19 the subtype and 14 to 17 the id, as PacketFactory.build writes
      // them.
      boolean match = (type == 0) ? ((packet[18] == 6) || ((packet[18] == 8) && (packet[19] == 2))) : ((packet[18] == type) && (chunk || (packet[19] == subType)));
      if (match && ((id == 0) || (ByteUtils.readInt(packet, 14) == id))) {
        return packet;
      }
    }
    throw new AssertionError("no such packet");
  }

  // Everything sent before has been dispatched once the peer answers a ping sent after it.
  private static void sync() throws Exception {
    // Id 99 keeps this pong apart from the pings that tests check.
    send(ping(2, 99, "1.0.0.7", 0));
    receive(99, 9, -2);
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 500 times at 10 ms, about 5 s, then checks once more so a timeout fails the
    // test.
    for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }
}
