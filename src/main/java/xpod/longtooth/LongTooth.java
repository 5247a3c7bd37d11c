package xpod.longtooth;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.ThreadLocalRandom;

/** Starts this peer, adds its services and requests those of other peers. */
public final class LongTooth {
  /** Starts with our route (such as 1.0.0.7) on a UDP port (0 for any); returns the port bound. */
  public static int start(String route, int port) throws SocketException {
    ChunkInfo local = ByteUtils.parse(route);
    ConnectionRegistry.route = local;
    ConnectionRegistry.nodeId.high = local.id;
    ConnectionRegistry.nodeId.low = local.expected;
    return Transport.start(port);
  }

  public static void addService(String name, LongToothServiceRequestHandler handler) {
    ConnectionRegistry.services.put(name, new RequestServiceHandler(name, handler));
  }

  /** Requests a service of the peer with that route at host:port; the handler gets the answer and the attachment. */
  public static void request(String route, String host, int port, String service, byte[] payload, LongToothAttachment attachment,
      LongToothServiceResponseHandler handler) {
    PendingMessage message = new PendingMessage();
    message.index = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
    message.target = ByteUtils.parse(route);
    message.service = service;
    message.payload = payload;
    message.attachment = attachment;
    ConnectionRegistry.request(message, new InetSocketAddress(host, port), new ResponseServiceHandler(service, handler));
  }
}
