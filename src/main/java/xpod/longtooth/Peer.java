/*
 * Mutable per-peer state: node id, route, socket address, state codes and timing.
 */
package xpod.longtooth;

import java.net.SocketAddress;

final class Peer {
  NodeId nodeId = new NodeId();
  
  ChunkInfo route;
  
  SocketAddress address;
  
  int state;
  
  long timestamp;
  
  int phase;
  
  long lastSeen;
  
  int retries;
}
