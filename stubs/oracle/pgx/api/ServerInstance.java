// Stand-in for PGX, which is not served: a PGX server, here run in the same JVM, that holds graphs by name.
package oracle.pgx.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pgx.client.RemoteCoreImpl;

public class ServerInstance {

  private final boolean embedded;
  private final Map<String, PgxGraph> graphs = new ConcurrentHashMap<>();
  private final RemoteCoreImpl core = new RemoteCoreImpl(this);

  /**
   * @param embedded whether this stands for a PGX embedded in the application, which the
   *                 connector refuses, rather than a server that it reaches over the network
   */
  public ServerInstance(boolean embedded) {
    this.embedded = embedded;
  }

  public boolean isEmbeddedInstance() {
    return embedded;
  }

  public PgxSession createSession(String name) {
    return new PgxSession(name + "-" + UUID.randomUUID(), this, core);
  }

  /**
   * @return the graphs of this server by name
   */
  public Map<String, PgxGraph> getGraphs() {
    return graphs;
  }
}
