/*
 * Adapts a response callback to ServiceHandler. getName returns the name given at construction,
 * and dispatch forwards every argument, attachment included, to handleServiceResponse.
 */
package xpod.longtooth;

final class ResponseServiceHandler implements ServiceHandler {
  private String name;
  private LongToothServiceResponseHandler handler;

  ResponseServiceHandler(String name, LongToothServiceResponseHandler handler) {
    this.name = name;
    this.handler = handler;
  }

  @Override
  public final String getName() {
    return name;
  }
  
  @Override
  public final void dispatch(LongToothTunnel tunnel, String peerHost, String serviceName, int errorCode, byte[] cargo, LongToothAttachment attachment) {
    handler.handleServiceResponse(tunnel, peerHost, serviceName, errorCode, cargo, attachment);
  }
}
