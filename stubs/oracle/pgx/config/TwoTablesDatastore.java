// Stand-in for PGX, which is not served: where the two tables of a graph are kept.
package oracle.pgx.config;

public enum TwoTablesDatastore {
  SPARK
}
