/*
 * Supplies the default column names for vertex keys, edge keys, edge endpoints and labels. Each
 * name is the default of the matching TwoTablesSparkGraphConfig field, cast to String.
 */
package oracle.pgx.api;

import oracle.pgx.config.TwoTablesSparkGraphConfig;

class TableColumnNames {
  final static String getDefaultVertexKeyColName() {
      return (String) TwoTablesSparkGraphConfig.Field.NODES_KEY_COLUMN.getDefaultVal();
    }

  final static String getDefaultEdgeKeyColName() {
      return (String) TwoTablesSparkGraphConfig.Field.EDGES_KEY_COLUMN.getDefaultVal();
    }

  /**
   * The cast throws ClassCastException if the field default is not a String.
   */
  final static String getDefaultToVertexKeyColName() {
      return (String)TwoTablesSparkGraphConfig.Field.TO_NID_COLUMN.getDefaultVal();
    }

  final static String getDefaultFromVertexKeyColName() {
      return (String)TwoTablesSparkGraphConfig.Field.FROM_NID_COLUMN.getDefaultVal();
    }

  final static String getDefaultVertexLabelColName() {
      return (String)TwoTablesSparkGraphConfig.Field.NODES_LABEL_COLUMN.getDefaultVal();
    }

  final static String getDefaultEdgeLabelColName() {
      return (String)TwoTablesSparkGraphConfig.Field.EDGES_LABEL_COLUMN.getDefaultVal();
    }
}
