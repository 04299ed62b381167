// Stand-in for PGX, which is not served: a graph on the stand-in server, kept as the tuples that were loaded.
package oracle.pgx.api;

import java.util.List;
import java.util.Map;

public class PgxGraph {

  private final String name;
  private final Map<GraphTableScheme.Type, GraphTableScheme> schemes;
  private final Map<GraphTableScheme.Type, List<GraphTableTuple>> tuples;

  /**
   * @param name the name of the graph
   * @param schemes the scheme that came with each table (none for a table that had no connection)
   * @param tuples the tuples of each table
   */
  public PgxGraph(String name, Map<GraphTableScheme.Type, GraphTableScheme> schemes,
      Map<GraphTableScheme.Type, List<GraphTableTuple>> tuples) {
    this.name = name;
    this.schemes = schemes;
    this.tuples = tuples;
  }

  public String getName() {
    return name;
  }

  public long getNumVertices() {
    return tuples.get(GraphTableScheme.Type.VERTEX_TABLE).size();
  }

  public long getNumEdges() {
    return tuples.get(GraphTableScheme.Type.EDGE_TABLE).size();
  }

  public GraphTableScheme getScheme(GraphTableScheme.Type type) {
    return schemes.get(type);
  }

  public List<GraphTableTuple> getTuples(GraphTableScheme.Type type) {
    return tuples.get(type);
  }
}
