/*
 * Holds the state of one request on either side: peer, handler, tunnel, payload copy, chunk round,
 * and the message queue its tunnel reads.
 */
package xpod.longtooth;

import java.util.concurrent.LinkedBlockingQueue;

final class Connection {
  int id;
  int code;
  int kind;
  Peer peer;
  ServiceHandler handler;
  LongToothTunnel tunnel;
  byte[] payload;
  LongToothAttachment attachment;
  int status;
  long startTime;
  ChunkBuffer chunks;
  LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<>();
}
