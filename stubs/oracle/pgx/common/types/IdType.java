// Stand-in for PGX, which is not served: the types of a vertex id.
package oracle.pgx.common.types;

public enum IdType {
  INTEGER, LONG, STRING
}
