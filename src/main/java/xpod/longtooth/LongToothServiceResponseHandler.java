/*
 * Callback for LongTooth.request; gets the answer's tunnel, an error code and the caller's
 * attachment.
 */
package xpod.longtooth;

public interface LongToothServiceResponseHandler {
  void handleServiceResponse(LongToothTunnel tunnel, String peerHost, String serviceName, int errorCode, byte[] cargo, LongToothAttachment attachment);
}
