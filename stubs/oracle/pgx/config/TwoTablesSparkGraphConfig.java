// Stand-in for PGX, which is not served: the config of a graph kept in a vertex and an edge table in Spark.
package oracle.pgx.config;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.types.IdType;

public class TwoTablesSparkGraphConfig extends AbstractSparkGraphConfig {

  /**
   * The settings that have a default value.
   */
  public enum Field {
    NODES_KEY_COLUMN("id"),
    EDGES_KEY_COLUMN("id"),
    FROM_NID_COLUMN("srcId"),
    TO_NID_COLUMN("dstId"),
    NODES_LABEL_COLUMN("label"),
    EDGES_LABEL_COLUMN("label");

    private final Object defaultVal;

    Field(Object defaultVal) {
      this.defaultVal = defaultVal;
    }

    public Object getDefaultVal() {
      return defaultVal;
    }
  }

  private final IdType vertexIdType;
  private final boolean loadVertexLabels;
  private final boolean loadEdgeLabel;
  private final boolean loadEdgeKeys;
  private final List<GraphPropertyConfig> vertexProps;
  private final List<GraphPropertyConfig> edgeProps;
  private final int numSparkNodeWorkers;
  private final int numSparkEdgeWorkers;
  private final boolean skipNodes;
  private final boolean skipEdges;

  TwoTablesSparkGraphConfig(TwoTablesSparkGraphConfigBuilder builder) {
    vertexIdType = builder.vertexIdType;
    loadVertexLabels = builder.loadVertexLabels;
    loadEdgeLabel = builder.loadEdgeLabel;
    loadEdgeKeys = builder.createEdgeIdMapping;
    vertexProps = new ArrayList<>(builder.vertexProps);
    edgeProps = new ArrayList<>(builder.edgeProps);
    numSparkNodeWorkers = builder.numSparkNodeWorkers;
    numSparkEdgeWorkers = builder.numSparkEdgeWorkers;
    skipNodes = builder.skipNodes;
    skipEdges = builder.skipEdges;
  }

  @Override
  public IdType getVertexIdType() {
    return vertexIdType;
  }

  /**
   * @return false: vertices from Spark have no key besides their id
   */
  @Override
  public boolean isLoadVertexKeys() {
    return false;
  }

  @Override
  public boolean isVertexLabelsLoadingEnabled() {
    return loadVertexLabels;
  }

  @Override
  public List<GraphPropertyConfig> getVertexProps() {
    return vertexProps;
  }

  @Override
  public boolean isLoadEdgeKeys() {
    return loadEdgeKeys;
  }

  @Override
  public boolean isEdgeLabelLoadingEnabled() {
    return loadEdgeLabel;
  }

  @Override
  public List<GraphPropertyConfig> getEdgeProps() {
    return edgeProps;
  }

  public int getNumSparkNodeWorkers() {
    return numSparkNodeWorkers;
  }

  public int getNumSparkEdgeWorkers() {
    return numSparkEdgeWorkers;
  }

  public boolean isSkipNodes() {
    return skipNodes;
  }

  public boolean isSkipEdges() {
    return skipEdges;
  }
}
