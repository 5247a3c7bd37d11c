/*
 * Holds a single id, which is logged with a peer announcement event.
 */
package xpod.longtooth;

final class ChunkRequest {
  int id;
}
