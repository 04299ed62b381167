package oracle.pgx.spark.validators;

import java.lang.reflect.Method;

import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.GraphTableTupleFactory;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.function.SerializableFunction;

/**
 * A validator that returns {@code true} for table rows that are null or whose tuple fails the
 * validity check of the table scheme. This class uses reflection to convert table rows to tuples
 * and then validate the resultant tuples.
 *
 * @param <RowType> input type
 */
public class GenericTableValidator<RowType> implements SerializableFunction<RowType, Boolean> {
  private GraphTableScheme tableScheme;
  private Class<RowType> beanClass;
  private GraphTableTupleFactory tupleFactory;

  public GenericTableValidator(GraphTableScheme tableScheme, Class<RowType> beanClass) {
    this.tableScheme = tableScheme;
    this.beanClass = beanClass;
  }

  @Override
  public Boolean apply(RowType row) {
    try {
      if (tupleFactory == null) {
        Method[] getMethods = GraphTableScheme.extractGetFunctions(beanClass, tableScheme);
        this.tupleFactory = new GraphTableTupleFactory(getMethods);
      }

      if (row == null) {
        return true;
      } else { // Non-null row
        GraphTableTuple rowTuple = tupleFactory.getTuple(row, tableScheme);
        if (rowTuple.isTupleValid(tableScheme.getHasLabel(), tableScheme.getLoadKey())) {
          return false;
        }
      }
    } catch (Exception e) {
      throw new PgxSparkRuntimeException(
          ErrorMessages.getMessage("SPARK_LOADER_EXCEPTION_ON_TUPLE_READ"), e);
    }

    return true;
  }
}
