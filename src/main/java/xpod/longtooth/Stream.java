/*
 * Holds one stream's writer buffer of total × 1376 bytes, its current and next rounds, and the
 * lock that the tunnel holds while writing or closing. The tunnel waits on the notEmpty condition
 * for room or for the reader to pull.
 */
package xpod.longtooth;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class Stream {
  int id;
  int direction;
  ReentrantLock lock = new ReentrantLock();
  Condition notEmpty = lock.newCondition();
  volatile boolean closed;
  int status;
  long lastActive;
  int sequence;
  volatile int remaining;
  byte[] buffer;
  ChunkBuffer current;
  ChunkBuffer next;

  Stream(int id, int direction, int total) {
    this.id = id;
    this.direction = direction;
    buffer = new byte[total * 1376];
    current = new ChunkBuffer(total);
    next = new ChunkBuffer(total);
  }
}
