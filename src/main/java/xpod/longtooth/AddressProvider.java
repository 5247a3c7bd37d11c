/*
 * Supplies a list of network addresses and a settable host name, with start and stop.
 */
package xpod.longtooth;

import java.net.InetAddress;
import java.util.List;

interface AddressProvider {
  List<InetAddress> getAddresses();
  
  String getHostName();
  
  void setHostName(String hostName);
  
  void start();
  
  void stop();
}
