// Stand-in for PGX, which is not served: what a graph config for Spark says of its tables.
package oracle.pgx.config;

import java.util.List;

import oracle.pgx.common.types.IdType;

public abstract class AbstractSparkGraphConfig {

  public abstract IdType getVertexIdType();

  public abstract boolean isLoadVertexKeys();

  public abstract boolean isVertexLabelsLoadingEnabled();

  public abstract List<GraphPropertyConfig> getVertexProps();

  public abstract boolean isLoadEdgeKeys();

  public abstract boolean isEdgeLabelLoadingEnabled();

  public abstract List<GraphPropertyConfig> getEdgeProps();
}
