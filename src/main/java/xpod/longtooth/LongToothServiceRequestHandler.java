/*
 * Callback for a service added with LongTooth.addService; it answers through the tunnel.
 */
package xpod.longtooth;

public interface LongToothServiceRequestHandler {
  void handleServiceRequest(LongToothTunnel tunnel, String peerHost, String serviceName, int errorCode, byte[] cargo);
}
