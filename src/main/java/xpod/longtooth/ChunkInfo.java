/*
 * Mutable holder of four ints; the dispatcher looks peers up by its expected field.
 */
package xpod.longtooth;

final class ChunkInfo {
  int id;
  int total;
  int received;
  int expected;
}
