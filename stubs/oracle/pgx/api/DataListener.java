// Stand-in for PGX, which is not served: the address and port where PGX listens for a table's data.
package oracle.pgx.api;

import java.io.Serializable;
import java.net.InetAddress;

public class DataListener implements Serializable {

  private final InetAddress address;
  private final int port;

  public DataListener(InetAddress address, int port) {
    this.address = address;
    this.port = port;
  }

  public InetAddress getAddress() {
    return address;
  }

  public int getPort() {
    return port;
  }

  @Override
  public String toString() {
    return address.getHostAddress() + ":" + port;
  }
}
