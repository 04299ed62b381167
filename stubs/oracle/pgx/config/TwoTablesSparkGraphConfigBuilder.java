// Stand-in for PGX, which is not served: builds a TwoTablesSparkGraphConfig.
package oracle.pgx.config;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

public class TwoTablesSparkGraphConfigBuilder {

  IdType vertexIdType = IdType.LONG;
  boolean loadVertexLabels;
  boolean loadEdgeLabel;
  boolean createEdgeIdMapping;
  final List<GraphPropertyConfig> vertexProps = new ArrayList<>();
  final List<GraphPropertyConfig> edgeProps = new ArrayList<>();
  int numSparkNodeWorkers = 1;
  int numSparkEdgeWorkers = 1;
  boolean skipNodes;
  boolean skipEdges;

  public TwoTablesSparkGraphConfigBuilder setVertexIdType(IdType vertexIdType) {
    this.vertexIdType = vertexIdType;
    return this;
  }

  /**
   * @param datastore where the tables are; Spark is the only one of these configs
   * @return this builder
   */
  public TwoTablesSparkGraphConfigBuilder setDatastore(TwoTablesDatastore datastore) {
    // The datastore argument is ignored in this stub and never reaches the built config, unlike
    // PGX, whose builder records it in the config.
    return this;
  }

  public TwoTablesSparkGraphConfigBuilder setLoadVertexLabels(boolean loadVertexLabels) {
    this.loadVertexLabels = loadVertexLabels;
    return this;
  }

  public TwoTablesSparkGraphConfigBuilder setLoadEdgeLabel(boolean loadEdgeLabel) {
    this.loadEdgeLabel = loadEdgeLabel;
    return this;
  }

  public TwoTablesSparkGraphConfigBuilder setCreateEdgeIdMapping(boolean createEdgeIdMapping) {
    this.createEdgeIdMapping = createEdgeIdMapping;
    return this;
  }

  public TwoTablesSparkGraphConfigBuilder addVertexProperty(String name, PropertyType type) {
    vertexProps.add(new GraphPropertyConfig(name, type));
    return this;
  }

  public TwoTablesSparkGraphConfigBuilder addNodeProperty(String name, PropertyType type) {
    return addVertexProperty(name, type);
  }

  public TwoTablesSparkGraphConfigBuilder addEdgeProperty(String name, PropertyType type) {
    edgeProps.add(new GraphPropertyConfig(name, type));
    return this;
  }

  public TwoTablesSparkGraphConfigBuilder setNumSparkNodeWorkers(int numSparkNodeWorkers) {
    this.numSparkNodeWorkers = numSparkNodeWorkers;
    return this;
  }

  public TwoTablesSparkGraphConfigBuilder setNumSparkEdgeWorkers(int numSparkEdgeWorkers) {
    this.numSparkEdgeWorkers = numSparkEdgeWorkers;
    return this;
  }

  public TwoTablesSparkGraphConfigBuilder setSkipNodes(boolean skipNodes) {
    this.skipNodes = skipNodes;
    return this;
  }

  public TwoTablesSparkGraphConfigBuilder setSkipEdges(boolean skipEdges) {
    this.skipEdges = skipEdges;
    return this;
  }

  public TwoTablesSparkGraphConfig build() {
    return new TwoTablesSparkGraphConfig(this);
  }
}
