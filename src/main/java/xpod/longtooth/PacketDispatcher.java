/*
 * Decodes incoming packets by type and subtype and routes them: data chunks into per-connection
 * ChunkBuffers that are reassembled onto message queues, chunk maps into stream buffer refills and
 * resends, service requests into new connections run on their own threads, and control, routing
 * and probe packets into ConnectionRegistry calls. dispatch is the single entry point, and
 * receiveChunk, acknowledge and finishStream are its helpers. Every outgoing packet goes through
 * the shared DefaultPacketSender. Connections and streams are found by an int read at offset 14.
 * Stream buffers are swapped under stream.lock, while connection chunk state is updated without
 * taking a lock.
 */
package xpod.longtooth;

import java.net.SocketAddress;
import java.util.concurrent.LinkedBlockingQueue;

final class PacketDispatcher {
  /**
   * Shared sender for every packet this class emits; it forwards straight to Transport.
   */
  private static DefaultPacketSender sender = new DefaultPacketSender();
  
  /**
   * Runs a connection's service handler off the dispatch thread. Kind 0 passes no attachment, kind
   * 1 passes the connection's attachment, and any other kind calls nothing.
   */
  static final class ServiceTask implements Runnable {
    private Connection connection;
    
    ServiceTask(Connection connection) {
      this.connection = connection;
    }
    
    @Override
    public final void run() {
      ServiceHandler handler = connection.handler;
      String serviceName = handler.getName();
      // The peer host string handed to the handler is derived from the peer's route.
      String peerHost = ByteUtils.describe(connection.peer.route);
      int code = connection.code;
      
      if (connection.kind == 0) {
        handler.dispatch(connection.tunnel, peerHost, serviceName, code, connection.payload, null);
      } else if (connection.kind == 1) {
        handler.dispatch(connection.tunnel, peerHost, serviceName, code, connection.payload, connection.attachment);
      }
      
      // Only a zero code ends the connection here: status 100 and a fresh start time are set
      // before it is removed from the registry. A nonzero code leaves it registered.
      if (code == 0) {
        connection.status = 100;
        connection.startTime = ByteUtils.now();
        
        ConnectionRegistry.removeConnection(connection.id);
      }
    }
  }
  
  /**
   * Handles the reply to a request made on a kind 1 connection; null or kind 0 connections are
   * ignored. It acks with a 21-byte type 4 subtype -2 packet, stores the payload and chunk count,
   * asks for round 0 chunks, then runs the handler on a new thread.
   */
  private static void acknowledge(Connection connection, byte[] packet, int length, SocketAddress sender) {
    if ((connection != null) && (connection.kind == 1)) {
      Peer peer = connection.peer;
    
      PacketDispatcher.sender.send(null, 0, PacketFactory.build(21, peer.nodeId, ConnectionRegistry.localNodeId(), connection.id, (byte) 4, (byte) -2, (byte) 1), 0, 21, sender);
      
      // The payload follows a 30-byte header, and byte 25 holds the chunk count; for example, a
      // 100-byte packet gives dataLength 70.
      int dataLength = length - 30;
      int total = packet[25] & 0xFF;
      
      ConnectionRegistry.updateChunks(connection, packet, 30, dataLength, total);
      
      // The count is an unsigned byte, so only 0 and 255 skip the all-ones chunk map.
      if ((total > 0) && (total < 255)) {
        byte[] bmap = new byte[total];
        
        for (int i = 0; i < total; i++) {
          bmap[i] = 1;
        }
        
        PacketFactory.sendChunks(null, PacketDispatcher.sender, peer.nodeId, ConnectionRegistry.localNodeId(), connection.id, 0, bmap, total, sender);
      }
      
      // Reply handlers run on threads named "#101", and incoming request handlers run on threads
      // named "#100".
      new Thread(new ServiceTask(connection), "#101").start();
    }
  }
  
  /**
   * Called for type 4 subtype -1 or -2 with code 1. Under the stream lock it refreshes lastActive.
   * A direction 0 stream is removed from the registry, closed and set to status 100, while any
   * other direction only gets status 7.
   */
  private static void finishStream(Stream stream) {
    stream.lock.lock();
    
    stream.lastActive = ByteUtils.now();
    
    if (stream.direction == 0) {
      ConnectionRegistry.removeStream(stream.id);
      
      stream.closed = true;
      stream.status = 100;
    } else {
      stream.status = 7;
    }
    
    stream.lock.unlock();
  }
  
  /**
   * Stores one chunk of the connection's current round and, once the round is complete,
   * reassembles it into a Message on connection.queue. A length of -1 marks an empty slot, so a
   * second copy of a filled slot is dropped. Chunks with another round id or an index at or past
   * total are also dropped.
   */
  private static void receiveChunk(Connection connection, int id, int index, byte[] packet, int length, SocketAddress sender) {
    ChunkBuffer buffer = connection.chunks;
    
    if ((buffer == null) || (buffer.id != id) || (index >= buffer.total) || (buffer.lengths[index] != -1)) return;
    
    // The sender's ids arrive as local at 2 and peer at 8, and are swapped back when the map is
    // returned below.
    NodeId localId = ByteUtils.readNodeId(packet, 2);
    NodeId peerId = ByteUtils.readNodeId(packet, 8);
    
    int realLength = 0;
    
    // A length of 0 comes from the empty-chunk packet and records a zero-length slot. A packet
    // holding only its 24-byte header marks index as the last chunk by setting expected to index +
    // 1.
    if (length > 0) {
      realLength = length - 24;
      
      if (realLength > 0) {
        ByteUtils.copy(buffer.chunks[index], 0, packet, 24, realLength);
      } else {
        buffer.expected = index + 1;
      }
    }
    
    // Zero-length slots still count as received but add nothing to sum.
    buffer.lengths[index] = realLength;
    buffer.sum += realLength;
    
    int total = buffer.total;
    LinkedBlockingQueue<Message> queue = connection.queue; 
    
    // On the first chunk of a round, the next round (id + 1) is requested early with every slot
    // set, but only while fewer than 4 messages wait unread on the queue.
    if ((buffer.received == 0) && (queue.size() < 4)) {
      byte[] bmap = new byte[total];
      
      for (int i = 0; i < total; i++) {
        bmap[i] = 1;
      }
      
      PacketFactory.sendChunks(null, PacketDispatcher.sender, peerId, localId, connection.id, buffer.id + 1, bmap, total, sender);
    }

    buffer.received++;
    
    // The round ends early once an end marker has set expected and that many chunks have arrived.
    // Example: total 8 and a marker at index 2 set expected to 3, so three received chunks deliver
    // slots 0 to 2. Data, if any, is followed by a termination Message with null data and length
    // -1.
    if (buffer.received == buffer.expected) {
      if (buffer.sum > 0) {
        // Prepare message
        int offset = 0;
        
        Message message = new Message();
        
        message.address = sender;
        message.length = buffer.sum;
        message.offset = 0;
        message.data = new byte[buffer.sum];
        
        // Concatenates slots 0 to received-1 in index order and resets each to -1 so the next
        // round can refill them.
        for (int i = 0; i < buffer.received; i++) {
          realLength = buffer.lengths[i];
          
          if (realLength > 0) {
            byte[] chunk = buffer.chunks[i];
            
            ByteUtils.copy(message.data, offset, chunk, 0, realLength);
            
            offset += realLength;
          }
          
          buffer.lengths[i] = -1;
        }
        
        // Enqueue message
        connection.queue.add(message);
      }
      
      // Termination message
      Message term = new Message();
      term.data = null;
      term.length = -1;
      connection.queue.add(term);
      
      // Advances to the next round; lengths were already reset in the copy loop.
      buffer.id += 1;
      buffer.received = 0;
      buffer.sum = 0;
    } else if (buffer.received == total) {
      // Prepare message
      int offset = 0;
      
      // A full round of total chunks with no end marker delivers its data without a termination
      // message, and the round id still advances.
      Message message = new Message();
      
      message.address = sender;
      message.length = buffer.sum;
      message.offset = 0;
      message.data = new byte[buffer.sum];
      
      for (int i = 0; i < buffer.received; i++) {
        realLength = buffer.lengths[i];
        
        if (realLength > 0) {
          byte[] chunk = buffer.chunks[i];
          
          ByteUtils.copy(message.data, offset, chunk, 0, realLength);
          
          offset += realLength;
        }
        
        buffer.lengths[i] = -1;
      }
      
      // Enqueue message
      connection.queue.add(message);
      
      buffer.id += 1;
      buffer.received = 0;
      buffer.sum = 0;
    }
  }
  
  /**
   * Entry point for a decoded packet. packetType, subType and errorCode select a branch, length is
   * the count of valid bytes, and sender is where replies go. Unmatched combinations do nothing.
   */
  static void dispatch(int packetType, int subType, int errorCode, byte[] packet, int length, SocketAddress sender) {
    // Logs a timestamp, a tag, the length, the type and the subtype for every packet.
    ConnectionRegistry.log(String.format("%d %s %d %d %d", ByteUtils.now(), "lt_decode", length, packetType, subType));
    
    // Type 6 is a data chunk: connection id at 14, round id at 19, unsigned chunk index at 23,
    // data from 24.
    if (packetType == 6) {
      int targetId = ByteUtils.readInt(packet, 14);
      
      Connection connection = ConnectionRegistry.findConnection(targetId);
      
      if (connection != null) {
        int id = ByteUtils.readInt(packet, 19);
        int index = packet[23] & 0xFF;
        
        receiveChunk(connection, id, index, packet, length, sender);
      }
      
      return;
    } else if (packetType == 7) {
      // Type 7 is a chunk map for a direction 1 stream: round id at 19 and one flag byte per slot
      // from offset 23.
      int targetId = ByteUtils.readInt(packet, 14);
      Stream stream = ConnectionRegistry.findStream(targetId);

      if ((stream != null) && (stream.direction == 1)) {
        int id = ByteUtils.readInt(packet, 19);
        ChunkBuffer buffer = null;
        
        // A map for the round not yet built (id equals sequence) swaps the two buffers. The old
        // current becomes stream.next and is refilled for this round. Maps naming the round held
        // in next or current resend from that buffer unchanged.
        if (id == stream.sequence) {
          // While no bytes remain and the stream is still open, nothing is filled and the map gets
          // no reply.
          if ((stream.remaining > 0) || stream.closed) {
            stream.lock.lock();

            ChunkBuffer currentBuffer = stream.current;
            ChunkBuffer nextBuffer = stream.next;
            stream.current = nextBuffer;
            stream.next = currentBuffer;
            
            currentBuffer.sum = 0;
            currentBuffer.id = id;
            stream.sequence += 1;
            
            int offset = 0;
            
            // Example: remaining 3000 over 4 slots gives lengths 1376, 1376 and 248, then 0, or -1
            // if the stream is closed; remaining then drops by 3000.
            for (int i = 0; i < currentBuffer.total; i++) {
              int chunkSize = stream.remaining - offset;
              
              if (chunkSize <= 0) {
                if (stream.closed) {
                  chunkSize = -1;
                }
              } else {
                if (chunkSize > 1376) {
                  chunkSize = 1376;
                }
                
                ByteUtils.copy(currentBuffer.chunks[i], 0, stream.buffer, offset, chunkSize);
                offset += chunkSize;
              }
              
              currentBuffer.lengths[i] = chunkSize;
            }
            
            stream.remaining -= offset;
            
            // Signalled while the lock is still held, as Condition requires, waking a thread
            // waiting for the refill.
            stream.notEmpty.signal();
            stream.lock.unlock();
            
            buffer = currentBuffer;
          }
        } else if (id == stream.next.id) {
          buffer = stream.next;
        } else if (id == stream.current.id) {
          buffer = stream.current;
        }
        
        if (buffer != null) {
          NodeId localId = ByteUtils.readNodeId(packet, 2);
          NodeId peerId = ByteUtils.readNodeId(packet, 8);
          
          // Sends only slots flagged 1 in the map. Data slots go as chunks, zero slots as a
          // 25-byte type 8 subtype -2 packet with the round id at 20 and the index at 24, and the
          // first -1 slot as a data-less chunk that ends the loop.
          for (int i = 0; i < buffer.total; i++) {
            if (packet[23 + i] == 1) {
              int chunkSize = buffer.lengths[i];
              
              if (chunkSize > 0) {
                PacketFactory.sendChunk(null, PacketDispatcher.sender, peerId, localId, stream.id, id, i, buffer.chunks[i], buffer.lengths[i], sender);
              } else if (chunkSize == 0) {
                byte[] emptyChunk = PacketFactory.build(25, peerId, localId, stream.id, (byte) 8, (byte) -2, (byte) 0);
                ByteUtils.writeInt(id, emptyChunk, 20);
                emptyChunk[24] = (byte) i;
                
                PacketDispatcher.sender.send(null, 3, emptyChunk, 0, 25, sender);
              } else if (chunkSize == -1) {
                PacketFactory.sendChunk(null, PacketDispatcher.sender, peerId, localId, stream.id, id, i, null, 0, sender);
                break;
              }
            }
          }
        }
      }
      
      return;
    } else if (packetType == 10) {
      // Queues the bytes after a 20-byte header as one Message. A packet of 20 bytes or less
      // queues length -1, the same end marker receiveChunk uses.
      if (subType == 1) {
        int targetId = ByteUtils.readInt(packet, 14);
        Connection connection = ConnectionRegistry.findConnection(targetId);
        
        if (connection != null) {
          Message message = new Message();
          
          message.address = sender;
          message.offset = 0;
          
          if (length > 20) {
            message.length = length - 20;
            message.data = new byte[message.length];
            ByteUtils.copy(message.data, 0, packet, 20, message.length);
          } else {
            message.length = -1;
          }
          
          connection.queue.add(message);
        }
        
        return;
      }
    } else if (packetType == 8) {
      // Empty-chunk packet built by the stream branch above: passing length 0 makes receiveChunk
      // record a zero-length slot without ending the round.
      if (subType == -2) {
        int targetId = ByteUtils.readInt(packet, 14);
        Connection connection = ConnectionRegistry.findConnection(targetId);
        
        if (connection != null) {
          int id = ByteUtils.readInt(packet, 20);
          int index = packet[24] & 0xFF;
          
          receiveChunk(connection, id, index, packet, 0, sender);
        }
        
        return;
      } else if (subType == 2) {
        int targetId = ByteUtils.readInt(packet, 14);
        Connection connection = ConnectionRegistry.findConnection(targetId);
        
        if (connection != null) {
          Peer peer = connection.peer;
          
          ChunkBuffer chunks = connection.chunks;
          
          byte[] mask = new byte[connection.chunks.total];
          
          for (int i = 0; i < mask.length; i++) {
            if (chunks.lengths[i] == -1) {
              mask[i] = 1;
            } else {
              mask[i] = 0;
            }
          }
          
          PacketFactory.sendChunks(null, PacketDispatcher.sender, peer.nodeId, ConnectionRegistry.localNodeId(), connection.id, chunks.id, mask, mask.length, sender);
        }
        
        return;
      } else if (subType == 1) {
        int targetId = ByteUtils.readInt(packet, 14);
        Stream stream = ConnectionRegistry.findStream(targetId);
        
        if (stream != null) {
          ConnectionRegistry.removeStream(targetId);
          
          stream.lock.lock();
          stream.closed = true;
          stream.lastActive = ByteUtils.now();
          stream.status = 100;
          stream.lock.unlock();
        }
        
        return;
      } else if (subType == -1) {
        return;
      }
    } else if (packetType == 5) {
      // Nothing to do for this packet type
      return;
    } else if (packetType == 4) {
      // Incoming service request. It needs the flag byte at 20 set to 1. Route is at 33, stream id
      // at 45, chunk count at 53, name length at 54 and name from 55, followed by 4 bytes and then
      // the data.
      if (subType == 1) {
        if (errorCode == 1) {
          ChunkInfo route = ByteUtils.readChunkInfo(packet, 33);
          NodeId localId = ByteUtils.readNodeId(packet, 2);
          NodeId peerId = ByteUtils.readNodeId(packet, 8);
          int targetId = ByteUtils.readInt(packet, 14);
          int streamId = ByteUtils.readInt(packet, 45);
         
          if (packet[20] == 1) {             
            int sLength = packet[54] & 0xFF;
            int offset = 33 + 22;
            // Example: name length 5 and packet length 100 give dataLength 100 - 60 - 4 = 36, with
            // the data starting at 64.
            int dataLength = length - (offset + sLength) - 4;
            int totalChunks = packet[53] & 0xFF;
            
            if (dataLength < 0) {
              return;
            }
            
            // Decoded with the platform default charset.
            String serviceName = new String(packet, offset, sLength);
            
            ServiceHandler serviceHandler = ConnectionRegistry.findServiceHandler(serviceName);
            
            if (serviceHandler != null) {
              // A target id that is already registered gets no reply and no new connection.
              Connection connection = ConnectionRegistry.findConnection(targetId);
              
              if (connection == null) {
                // Send ACK
                PacketDispatcher.sender.send(null, 0, PacketFactory.build(21, peerId, localId, targetId, (byte) 4, (byte) -1, (byte) 1), 0, 21, sender);
 
                // Create peer
                Peer peer = ConnectionRegistry.addPeer(route, peerId.high, peerId.low, sender);
                
                // Create connection
                Connection newConnection = ConnectionRegistry.createConnection(targetId, targetId, streamId, 0, peer, serviceHandler, packet, offset + sLength + 4, dataLength, totalChunks, null);
                ConnectionRegistry.bindService(streamId, targetId, 1, peer, serviceHandler.getName());
                
                // Send chunk map
                if ((totalChunks > 0) && (totalChunks < 255)) {
                  byte[] bmap = new byte[totalChunks];
                  
                  for (int i = 0; i < totalChunks; i++) {
                    bmap[i] = 1;
                  }
                  
                  PacketFactory.sendChunks(null, PacketDispatcher.sender, peerId, localId, targetId, 0, bmap, totalChunks, sender);
                }
                
                new Thread(new ServiceTask(newConnection), "#100").start();
              }
              
              return;
            } else {
              // Unknown service: replies with a type 127 subtype 4 packet of a 21-byte header plus
              // the name, so a 5-byte name gives 26 bytes. The receiving side turns that packet
              // into an event.
              int totalBytes = sLength + 21;
              
              byte[] data = serviceName.getBytes();
              byte[] response = PacketFactory.build(totalBytes, peerId, localId, streamId, (byte) 127, (byte) 4, (byte) 1);
              
              ByteUtils.copy(response, 21, data, 0, sLength);
              
              PacketDispatcher.sender.send(null, 0, response, 0, totalBytes, sender);
            }
          }
        
          return;
        }
      } else if (subType == -1) {
        // Subtypes -1 and -2 with code 1 both finish the stream through the same helper.
        if (errorCode == 1) {
          int targetId = ByteUtils.readInt(packet, 14);
          
          Stream stream = ConnectionRegistry.findStream(targetId);
          
          if (stream != null) {
            finishStream(stream);
          }
          
          return;
        }
      } else if (subType == 2) {
        // Reply to a request made on a local connection; acknowledge does the rest.
        if (errorCode == 1) {
          int targetId = ByteUtils.readInt(packet, 14);
          Connection connection = ConnectionRegistry.findConnection(targetId);
          
          if (connection != null) {
            acknowledge(connection, packet, length, sender);
          }
          
          return;
        }
      } else if (subType == -2) {
        if (errorCode == 1) {
          int targetId = ByteUtils.readInt(packet, 14);
          Stream stream = ConnectionRegistry.findStream(targetId);
          
          if (stream != null) {
            finishStream(stream);
          }
          
          return;
        }
      }
    } else if (packetType == 1) {
      if (subType == -1) {
        if (errorCode == 2) {
          // Route update: the peer key is at 21 and the id at 25.
          int peerKey = ByteUtils.readInt(packet, 21);
          int id = ByteUtils.readInt(packet, 25);
          
          ConnectionRegistry.updateRoute(peerKey, id);
          
          return;
        }
      } else if (subType == -2) {
        if (errorCode == 2) {
          Body body = new Body();
          
          // The body covers everything after the 21-byte header.
          Body.init(body);
          Body.fill(body, packet, 21, length - 21);
          
          ConnectionRegistry.queueBody(body);
          
          return;
        }
      }
    } else if (packetType == 2) {
      if (subType == -1) {
        if (errorCode == 2) {
          Body body = new Body();
          
          Body.init(body);
          Body.fill(body, packet, 21, length - 21);
          
          ConnectionRegistry.deliverBody(body);
          
          return;
        }
      } else if (subType == -2) {
        if (errorCode == 1) {
          // Registers a peer from the route at 21 with a zero id, then sets its node id from
          // offset 8, a fresh timestamp and state 2.
          ChunkInfo route = ByteUtils.readChunkInfo(packet, 21);
          NodeId peerId = ByteUtils.readNodeId(packet, 8);
          Peer peer = ConnectionRegistry.addPeer(route, 0, 0, null);
          
          peer.nodeId = peerId;
          peer.timestamp = ByteUtils.now();
          peer.state = 2;
          
          return;
        }
      } else if (subType == -3) {
        if (errorCode == 1) {
          // Code 1 on subtype -3 resets the transport.
          Transport.reset();
          
          return;
        }
      }
    } else if (packetType == 127) {
      if (subType == 2) {
        ChunkInfo route = ByteUtils.readChunkInfo(packet, 21);
        // The peer is looked up by the route's expected field and marked state -1.
        Peer peer = ConnectionRegistry.findPeer(route.expected);
        
        if (peer != null) {
          peer.state = -1;
        }
        
        return;
      } else if (subType == 3) {
        // Failure notice: the failed packet's type is at 21 and its subtype at 22, and only type 4
        // posts an event. Subtype 1 uses the id at 14 as the source and its negation as the
        // target, subtype 2 the reverse, and any other subtype posts both as 0.
        int failedType = packet[21] & 0xFF;
        int failedSubType = packet[22] & 0xFF;
        
        if (failedType == 4) {
          int targetId = 0;
          int sourceId = 0;
          
          if (failedSubType == 1) {
            sourceId = ByteUtils.readInt(packet, 14);
            targetId = -sourceId;
          } else if (failedSubType == 2) {
            targetId = ByteUtils.readInt(packet, 14);
            sourceId = -targetId;
          }
          
          ConnectionRegistry.postEvent(sourceId, targetId, 163844);
        }
        
        return;
      } else if (subType == 4) {
        // Posts the negated id as the source and the id as the target, matching the
        // unknown-service reply built above.
        int targetId = ByteUtils.readInt(packet, 14);
        
        ConnectionRegistry.postEvent(-targetId, targetId, 262145);
      }
      
      return;
    } else if (packetType == 9) {
      if (subType == 2) {
        // Checks a probe by building 20 bytes from the node id at 21 followed by the local route
        // at offset 8. It checksums them and sends an ack only if the result equals the int at 29.
        long nodeId = ByteUtils.readLong(packet, 21);
        byte[] shortHash = new byte[20];
        ByteUtils.writeLong(nodeId, shortHash, 0);
        ByteUtils.writeChunkInfo(ConnectionRegistry.localRoute(), shortHash, 8);
        
        int hash = ByteUtils.checksum(shortHash, 0, 20);
        int receivedHash = ByteUtils.readInt(packet, 29);
        
        if (hash == receivedHash) {
          int targetId = ByteUtils.readInt(packet, 14);
          
          PacketFactory.sendAck(null, PacketDispatcher.sender, ConnectionRegistry.localRoute(), nodeId, targetId, (byte) -2, sender);
        }
        
        return;
      } else if (subType == -2) {
        int targetId = ByteUtils.readInt(packet, 14);
        // Performs the same check against this peer's stored route. On a match, the peer gets
        // phase 2, zero retries, a fresh lastSeen and the sender as its address.
        Peer peer = ConnectionRegistry.findPeer(targetId);
        
        if (peer != null) {
          long nodeId = ByteUtils.readLong(packet, 21);
          byte[] shortHash = new byte[20];
          ByteUtils.writeLong(nodeId, shortHash, 0);
          ByteUtils.writeChunkInfo(peer.route, shortHash, 8);
          
          int hash = ByteUtils.checksum(shortHash, 0, 20);
          int receivedHash = ByteUtils.readInt(packet, 29);
          
          if (hash == receivedHash) {
            peer.lastSeen = ByteUtils.now();
            peer.phase = 2;
            peer.retries = 0;
            peer.address = sender;
          }
        }
        
        return;
      } else if (subType == 4) {
        // Needs at least 33 bytes: route at 21, request id at 14, and bytes 33 to the end as a
        // name. A route already known posts nothing.
        if ((errorCode == 1) && (length >= 33)) {
          ChunkInfo route = ByteUtils.readChunkInfo(packet, 21);
          
          if (ConnectionRegistry.hasPeer(route)) {
            // Do nothing, peer already has an entry 
          } else {
            ChunkRequest request = new ChunkRequest();
            
            request.id = ByteUtils.readInt(packet, 14);
            
            byte[] name = new byte[length - 33];
            ByteUtils.copy(name, 0, packet, 33, name.length);
            
            ConnectionRegistry.postEvent(163845, request, route, name);
          }
        }
      }
    }
    
  }
}
