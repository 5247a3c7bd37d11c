import java.io.ByteArrayOutputStream;
import xpod.longtooth.LongTooth;

// Serves `echo` (answers with the payload it got), or requests it of another running copy and prints the answer.
//   java -cp target/classes example/Echo.java serve ROUTE PORT
//   java -cp target/classes example/Echo.java request ROUTE PORT PEER_ROUTE PEER_HOST PEER_PORT TEXT
public class Echo {
  public static void main(String[] args) throws Exception {
    LongTooth.start(args[1], Integer.parseInt(args[2]));

    if (args[0].equals("serve")) {
      LongTooth.addService("echo", (tunnel, peerHost, serviceName, errorCode, cargo) -> {
        try {
          tunnel.write(cargo, 0, cargo.length);
          tunnel.close();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      });
      return;
    }

    LongTooth.request(args[3], args[4], Integer.parseInt(args[5]), "echo", args[6].getBytes(), null, (tunnel, peerHost, serviceName, errorCode, cargo, attachment) -> {
      try {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];

        for (int count; (errorCode == 0) && ((count = tunnel.read(buffer, 0, buffer.length)) != -1);) {
          answer.write(buffer, 0, count);
        }

        tunnel.close();
        System.out.println(errorCode == 0 ? answer.toString() : "error " + errorCode);
        Thread.sleep(200); // lets the close reach the serving peer
        System.exit(errorCode == 0 ? 0 : 1);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
  }
}
