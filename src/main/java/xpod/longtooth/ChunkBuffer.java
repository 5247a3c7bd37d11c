/*
 * Holds one round of total chunk slots of 1376 bytes each, with a length per slot that starts at
 * -1.
 */
package xpod.longtooth;

import java.util.Arrays;

final class ChunkBuffer {
  int id;
  int total;
  byte[][] chunks;
  int[] lengths;
  int received;
  int expected;
  int sum;

  ChunkBuffer(int total) {
    this.total = total;
    chunks = new byte[total][1376];
    lengths = new int[total];
    Arrays.fill(lengths, -1);
  }
}
