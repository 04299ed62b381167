/*
 * Turns each row of an arbitrary bean type into a GraphTableTuple for the inherited
 * TableReadMapPartition logic. Getters matching the table scheme are found by reflection on the
 * first row and cached in a tuple factory that later rows reuse.
 */
package oracle.pgx.spark.transformers;

import java.lang.reflect.Method;
import java.util.ArrayList;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.GraphTableTupleFactory;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.util.ErrorMessages;

public class TableReadAndSendGenericMapPartition<RowType> extends TableReadMapPartition<RowType> {

  private Class<RowType> beanClass;
  private GraphTableTupleFactory tupleFactory = null;

  public TableReadAndSendGenericMapPartition(GraphTableScheme tableScheme, Class<RowType> beanClass) {
    this(null, tableScheme, beanClass);
  }

  public TableReadAndSendGenericMapPartition(ArrayList<DataListener> portDescriptors,
      GraphTableScheme tableScheme, Class<RowType> beanClass) {
    super(portDescriptors, tableScheme);
    this.beanClass = beanClass;
  }

  @Override
  protected GraphTableTuple getTuple(RowType row) {
    try {
      // Building the factory lazily keeps the reflective lookup out of the constructor and runs it
      // only once per instance, on the first row.
      if (tupleFactory == null) {
        Method[] getMethods = GraphTableScheme.extractGetFunctions(beanClass, tableScheme);
        tupleFactory = new GraphTableTupleFactory(getMethods);
      }
      return tupleFactory.getTuple(row, tableScheme);
    } catch (Exception e) {
      // Any failure, whether in the getter lookup or in reading a row, is rethrown unchecked with
      // the original exception as its cause.
      throw new PgxSparkRuntimeException(ErrorMessages.getMessage("SPARK_LOADER_EXCEPTION_ON_TUPLE_READ"), e);
    }
  }
}
