/*
 * Adapts a request callback to ServiceHandler. getName returns the name given at construction, and
 * dispatch forwards tunnel, host, service, code and cargo, leaving out the attachment.
 */
package xpod.longtooth;

final class RequestServiceHandler implements ServiceHandler {
  private String name;
  private LongToothServiceRequestHandler handler;
  
  RequestServiceHandler(String name, LongToothServiceRequestHandler handler) {
    this.name = name;
    this.handler = handler;
  }
  
  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final void dispatch(LongToothTunnel tunnel, String peerHost, String serviceName, int errorCode, byte[] cargo, LongToothAttachment attachment) {
    handler.handleServiceRequest(tunnel, peerHost, serviceName, errorCode, cargo);
  }
}
