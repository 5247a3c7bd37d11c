/*
 * Keeps this peer's shared state in static concurrent maps: connections and streams by int id,
 * services by name, and peers by route. It also holds our route and node id, which LongTooth.start
 * sets. request builds the stream, connection and peer for an outgoing call and sends its 4/1
 * packet. bindService makes the serving stream and answers with a 4/2. postEvent ends a pending
 * requester connection and runs its handler on a new thread. Peers are keyed by the expected field
 * of their route, so two routes with the same expected value share one Peer.
 */
package xpod.longtooth;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

final class ConnectionRegistry {
  // Chunks per round of the streams that this peer writes.
  static final int CHUNKS = 16;

  static final Map<Integer, Connection> connections = new ConcurrentHashMap<>();
  static final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
  static final Map<String, ServiceHandler> services = new ConcurrentHashMap<>();
  static final Map<Integer, Peer> peers = new ConcurrentHashMap<>();
  /**
   * queueBody adds at the back and deliverBody at the front, so a delivered body comes before
   * queued ones.
   */
  static final ConcurrentLinkedDeque<Body> bodies = new ConcurrentLinkedDeque<>();
  /**
   * Replaced as a whole by LongTooth.start; until then it is a blank ChunkInfo.
   */
  static ChunkInfo route = new ChunkInfo();
  static NodeId nodeId = new NodeId();

  static void log(String message) {
    System.err.println(message);
  }

  static ChunkInfo localRoute() {
    return route;
  }

  static NodeId localNodeId() {
    return nodeId;
  }

  static Connection findConnection(int id) {
    return connections.get(id);
  }

  // peerStream is the id of the peer's stream that this connection reads; streamId that of our stream that its tunnel writes.
  static Connection createConnection(int id, int peerStream, int streamId, int kind, Peer peer, ServiceHandler handler, byte[] data, int offset, int length,
      int total, LongToothAttachment attachment) {
    Connection connection = new Connection();
    connection.id = id;
    connection.kind = kind;
    connection.peer = peer;
    connection.handler = handler;
    connection.attachment = attachment;
    connection.startTime = ByteUtils.now();
    // The tunnel writes stream streamId and sends its close to peerStream; request passes the
    // request id for both.
    connection.tunnel = new LongToothTunnel(connection, streamId, peerStream);
    // The payload is copied, so later changes to the caller's array do not reach it. A total of 0
    // gives a round with no slots.
    updateChunks(connection, data, offset, length, total);
    // Added to the map only after every field is set, so a lookup by id never sees a half-built
    // connection.
    connections.put(id, connection);
    return connection;
  }

  static void removeConnection(int id) {
    connections.remove(id);
  }

  static void updateChunks(Connection connection, byte[] data, int offset, int length, int total) {
    connection.payload = new byte[length];
    ByteUtils.copy(connection.payload, 0, data, offset, length);
    connection.chunks = new ChunkBuffer(total);
  }

  static Stream findStream(int id) {
    return streams.get(id);
  }

  static void removeStream(int id) {
    streams.remove(id);
  }

  // Makes the serving side's stream and tells the requester of it (4/2).
  static void bindService(int streamId, int targetId, int direction, Peer peer, String name) {
    // Any stream already under streamId is replaced.
    streams.put(streamId, new Stream(streamId, direction, CHUNKS));

    // The 21-byte header holds the length, destination and source node ids, targetId at 14, and
    // then type, subtype and error code at 18 to 20. Byte 25 carries the round size.
    byte[] packet = PacketFactory.build(30, peer.nodeId, nodeId, targetId, (byte) 4, (byte) 2, (byte) 1);
    packet[25] = CHUNKS;
    Transport.send(0, packet, 0, packet.length, peer.address);
    log(String.format("%d %s %s %d", ByteUtils.now(), "lt_bind", name, streamId));
  }

  static ServiceHandler findServiceHandler(String name) {
    return services.get(name);
  }

  static Peer addPeer(ChunkInfo route, int high, int low, SocketAddress address) {
    // computeIfAbsent reuses the Peer with the same expected field, so later calls overwrite its
    // route and node id in place.
    Peer peer = peers.computeIfAbsent(route.expected, key -> new Peer());
    peer.route = route;
    peer.nodeId.high = high;
    peer.nodeId.low = low;

    // A null address keeps the address already known for the peer.
    if (address != null) {
      peer.address = address;
    }

    return peer;
  }

  static Peer findPeer(int key) {
    return peers.get(key);
  }

  static boolean hasPeer(ChunkInfo route) {
    return peers.containsKey(route.expected);
  }

  static void updateRoute(int key, int id) {
    Peer peer = findPeer(key);

    if (peer != null) {
      // The id is changed inside the route object that was passed to addPeer, so anyone still
      // holding that object sees the new id too.
      peer.route.id = id;
    }
  }

  static void queueBody(Body body) {
    bodies.addLast(body);
    log(String.format("%d %s %d", ByteUtils.now(), "lt_queue_body", body.data.length));
  }

  static void deliverBody(Body body) {
    bodies.addFirst(body);
    log(String.format("%d %s %d", ByteUtils.now(), "lt_deliver_body", body.data.length));
  }

  // An event about request X (one of the two ids is X, the other -X) ends the requester's connection X with that code.
  static void postEvent(int sourceId, int targetId, int code) {
    log(String.format("%d %s %d %d %d", ByteUtils.now(), "lt_event", sourceId, targetId, code));

    // For request X, the ids are X and -X. Request ids run from 1 to Integer.MAX_VALUE - 1, so max
    // picks X; for example, -41 and 41 give 41.
    Connection connection = findConnection(Math.max(sourceId, targetId));

    // Only kind 1, a requester's connection, is ended. Removing it before the handler thread
    // starts means an identical second event finds nothing, so the handler runs once.
    if ((connection != null) && (connection.kind == 1)) {
      connection.code = code;
      removeConnection(connection.id);
      removeStream(connection.id);
      new Thread(new PacketDispatcher.ServiceTask(connection), "#102").start();
    }
  }

  // A peer we did not hold announced itself: it gets an entry.
  static void postEvent(int code, ChunkRequest request, ChunkInfo route, byte[] name) {
    // The peer is keyed by route.expected; a null address keeps any address already held.
    addPeer(route, 0, 0, null);
    log(String.format("%d %s %d %d %s %s", ByteUtils.now(), "lt_event", code, request.id, ByteUtils.describe(route), new String(name)));
  }

  // Makes the peer, stream X (the request body, closed at once) and connection X (the response), and sends the 4/1.
  static void request(PendingMessage message, SocketAddress address, ServiceHandler handler) {
    int id = message.index;
    // The address stored on the peer here is where later tunnel packets for this request go.
    Peer peer = addPeer(message.target, 0, 0, address);
    Stream stream = new Stream(id, 1, CHUNKS);
    // The request body travels inside the 4/1 itself, so its stream starts closed and the tunnel's
    // close skips its wait for this stream.
    stream.closed = true;
    streams.put(id, stream);
    // A total of 0 gives an empty round.
    createConnection(id, id, id, 1, peer, handler, message.payload, 0, message.payload.length, 0, message.attachment);

    byte[] name = message.service.getBytes();
    // After the header come the target route at 21, our route at 33, the id again at 45, the round
    // size at 53, the name length at 54, and the name from 55. The payload starts at 59 + name
    // length, so "svc" puts it at 62. Bytes 49 to 52 and the four bytes after the name stay zero.
    byte[] packet = PacketFactory.build(59 + name.length + message.payload.length, peer.nodeId, nodeId, id, (byte) 4, (byte) 1, (byte) 1);
    ByteUtils.writeChunkInfo(message.target, packet, 21);
    ByteUtils.writeChunkInfo(route, packet, 33);
    ByteUtils.writeInt(id, packet, 45);
    packet[53] = CHUNKS;
    packet[54] = (byte) name.length;
    ByteUtils.copy(packet, 55, name, 0, name.length);
    ByteUtils.copy(packet, 59 + name.length, message.payload, 0, message.payload.length);
    Transport.send(0, packet, 0, packet.length, address);
  }
}
