package xpod.longtooth;

import java.util.concurrent.TimeUnit;

/** Reads what the peer sends on a request and writes the answer back. */
public final class LongToothTunnel {
  private final Connection connection;
  private final int streamId;
  private final int peerStream;
  private Message message;

  LongToothTunnel(Connection connection, int streamId, int peerStream) {
    this.connection = connection;
    this.streamId = streamId;
    this.peerStream = peerStream;
  }

  /** Blocks for the peer's data; returns the count read, or -1 at the end. */
  public int read(byte[] data, int offset, int length) throws InterruptedException {
    if (message == null) {
      message = connection.queue.take();
    }

    if (message.length == -1) {
      return -1;
    }

    int count = Math.min(length, message.length);
    ByteUtils.copy(data, offset, message.data, message.offset, count);
    message.offset += count;
    message.length -= count;

    if (message.length == 0) {
      message = null;
    }

    return count;
  }

  /** Adds to the stream, waiting while its round is full; returns once the reader has taken the data. */
  public void write(byte[] data, int offset, int length) throws InterruptedException {
    Stream stream = ConnectionRegistry.findStream(streamId);

    if (stream == null) {
      return;
    }

    stream.lock.lock();

    try {
      while ((stream.status != 100) && ((length > 0) || (stream.remaining > 0))) {
        int count = Math.min(stream.buffer.length - stream.remaining, length);

        if (count > 0) {
          ByteUtils.copy(stream.buffer, stream.remaining, data, offset, count);
          stream.remaining += count;
          offset += count;
          length -= count;
          send(streamId, (byte) 2);
        } else {
          await(stream);
        }
      }
    } finally {
      stream.lock.unlock();
    }
  }

  /** Ends our stream once the reader has taken its end (and so pulled the round after it), and drops the peer's stream. */
  public void close() throws InterruptedException {
    Stream stream = ConnectionRegistry.findStream(streamId);

    if (stream != null) {
      stream.lock.lock();

      try {
        if (!stream.closed) {
          stream.closed = true;
          int end = stream.sequence;
          send(streamId, (byte) 2);

          // The end round can be served before the reader is done with the one before and be dropped there.
          while ((stream.sequence <= end + 1) && (stream.status != 100)) {
            await(stream);
          }
        }
      } finally {
        stream.lock.unlock();
      }
    }

    send(peerStream, (byte) 1);
  }

  // A pull can cross our 8/2: tell the reader again each time a short wait runs out.
  private void await(Stream stream) throws InterruptedException {
    if (!stream.notEmpty.await(20, TimeUnit.MILLISECONDS)) {
      send(streamId, (byte) 2);
    }
  }

  private void send(int id, byte subType) {
    Peer peer = connection.peer;
    Transport.send(0, PacketFactory.build(21, peer.nodeId, ConnectionRegistry.localNodeId(), id, (byte) 8, subType, (byte) 0), 0, 21, peer.address);
  }
}
