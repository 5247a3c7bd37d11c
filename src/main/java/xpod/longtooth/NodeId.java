/*
 * A node id: high travels as an unsigned short, low as an int.
 */
package xpod.longtooth;

final class NodeId {
  int high;
  int low;
}
