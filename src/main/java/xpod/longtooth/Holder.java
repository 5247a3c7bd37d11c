/*
 * Mutable pair of an int type tag and an untyped value.
 */
package xpod.longtooth;

final class Holder {
  int type;
  Object value;
}
