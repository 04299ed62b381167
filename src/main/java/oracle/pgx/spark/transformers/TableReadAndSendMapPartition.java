package oracle.pgx.spark.transformers;

import java.util.ArrayList;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;

/**
 * Simple pass through map function, used when tuples already
 * subclasses of GraphTableTuple
 *
 * We use this class for processing {@link GraphTableTuple}s
 * but to override its method we don't need to extract column/label methods.
 * So basically this class is a proxy only. The
 * {@link TableReadAndSendGenericMapPartition} should be used in particular Java bean scenario.
 */
public final class TableReadAndSendMapPartition<RowType extends GraphTableTuple> extends TableReadMapPartition<RowType> {

  public TableReadAndSendMapPartition(GraphTableScheme tableScheme) {
    super(tableScheme);
  }

  public TableReadAndSendMapPartition(ArrayList<DataListener> portDescriptors,
      GraphTableScheme tableScheme) {
    super(portDescriptors,tableScheme);
  }

  @Override
  protected GraphTableTuple getTuple(RowType row) {
    return row;
  }
}
