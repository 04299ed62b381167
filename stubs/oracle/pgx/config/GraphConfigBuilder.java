// Stand-in for PGX, which is not served: where graph config builders start.
package oracle.pgx.config;

public final class GraphConfigBuilder {

  private GraphConfigBuilder() {
  }

  public static TwoTablesSparkGraphConfigBuilder forTwoTablesSpark() {
    return new TwoTablesSparkGraphConfigBuilder();
  }
}
