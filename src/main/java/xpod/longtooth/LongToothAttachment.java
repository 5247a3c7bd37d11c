package xpod.longtooth;

/** The caller's own object, handed back to its response handler. */
public interface LongToothAttachment {
}
