/*
 * Mutable record of a payload with its index, target, service and attachment.
 */
package xpod.longtooth;

final class PendingMessage {
  int index;
  byte[] payload;
  ChunkInfo target;
  String service;
  LongToothAttachment attachment;
}
