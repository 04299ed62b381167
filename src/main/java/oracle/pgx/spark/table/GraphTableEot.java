/*
 * Serializable wrapper carrying one public, mutable int id.
 */
package oracle.pgx.spark.table;

import java.io.Serializable;

public class GraphTableEot implements Serializable {
  public static final long serialVersionUID = -687991492884005033L;

  public int id;

  public GraphTableEot(int id) {
    this.id = id;
  }
}
