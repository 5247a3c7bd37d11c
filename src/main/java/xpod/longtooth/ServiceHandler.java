/*
 * Named callback that receives a decoded service call with tunnel, peer host, code and payload.
 */
package xpod.longtooth;

interface ServiceHandler {
  String getName();
  
  void dispatch(LongToothTunnel tunnel, String peerHost, String serviceName, int errorCode, byte[] cargo, LongToothAttachment attachment);
}
