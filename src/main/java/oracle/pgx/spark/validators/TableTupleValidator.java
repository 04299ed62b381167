package oracle.pgx.spark.validators;

import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.function.SerializableFunction;

/**
 * Returns {@code true} for tuples that are null or fail the validity check of the table scheme.
 *
 * @param <RowType> input type
 */
public class TableTupleValidator<RowType extends GraphTableTuple>
    implements SerializableFunction<RowType, Boolean> {
  private GraphTableScheme tableScheme;

  public TableTupleValidator(GraphTableScheme tableScheme) {
    this.tableScheme = tableScheme;
  }

  @Override
  public Boolean apply(RowType row) {
    try {
      if (row == null) {
        return true;
      } else {
        if (row.isTupleValid(tableScheme.getHasLabel(), tableScheme.getLoadKey())) {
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
