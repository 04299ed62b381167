// Stand-in for PGX, which is not served: a session on the stand-in PGX server.
package oracle.pgx.api;

import oracle.pgx.client.RemoteCoreImpl;
import oracle.pgx.config.TwoTablesSparkGraphConfig;

public class PgxSession {

  private final String id;
  private final ServerInstance serverInstance;
  private final RemoteCoreImpl core;

  PgxSession(String id, ServerInstance serverInstance, RemoteCoreImpl core) {
    this.id = id;
    this.serverInstance = serverInstance;
    this.core = core;
  }

  public String getId() {
    return id;
  }

  public ServerInstance getServerInstance() {
    return serverInstance;
  }

  public RemoteCoreImpl getCore() {
    return core;
  }

  /**
   * @param config the config that the listeners of this load were created with
   * @param name the name of the graph
   * @return the graph, once every Spark partition has streamed its rows to the listeners
   */
  public PgxFuture<PgxGraph> readGraphWithPropertiesAsync(TwoTablesSparkGraphConfig config, String name) {
    return core.readGraph(config, name);
  }
}
