/*
 * Provides the Spark partition function that connects to each listed data listener, reads the
 * table scheme and then hands the partition's row indices to a subclass to write. `apply` fills
 * `connections` and `tableScheme` before calling `writeTable`, and closes every opened connection
 * afterwards whether or not writing succeeded. Any failure is logged and rethrown as
 * `PgxSparkRuntimeException`.
 */
package oracle.pgx.spark.transformers;

import java.util.ArrayList;
import java.util.Iterator;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.function.SerializableBiFunction;
import oracle.pgx.spark.connection.PgxConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes graph table tuples to the output formatted by {@code GraphTableScheme}
 *
 * @param <RowType> output type
 */
abstract class TableWriteMapPartition<RowType extends GraphTableTuple>
    implements SerializableBiFunction<Integer, Iterator<Integer>, Iterator<RowType>> {
  private static final Logger LOG = LoggerFactory.getLogger(TableWriteMapPartition.class);
  /**
   * Overwritten for each connection, so after the loop it holds the scheme read from the last
   * descriptor.
   */
  protected GraphTableScheme tableScheme;
  protected ArrayList<DataListener> portDescriptors;
  /**
   * Filled in `apply` and closed in its `finally` block.
   */
  protected ArrayList<PgxConnection> connections;

  public TableWriteMapPartition(ArrayList<DataListener> portDescriptors) {
    this.portDescriptors = portDescriptors;
    this.connections = new ArrayList<>();
  }

  @Override
  public Iterator<RowType> apply(Integer index, Iterator<Integer> rows) {
    try {
      LOG.info("Started Spark task: " + index + ", descriptor" + portDescriptors);
      for (DataListener portDescriptor : portDescriptors) {
        LOG.info("Try to connect to: " + portDescriptor);
        PgxConnection connection = new PgxConnection(portDescriptor);
        // A failed connect is rethrown with the descriptor in its message, and the outer catch
        // then wraps it again.
        try {
          connection.connect();
        } catch (Exception e) {
          LOG.error(e.getMessage(), e);
          throw new PgxSparkRuntimeException(
              ErrorMessages.getMessage("SPARK_LOADER_CANNOT_CONNECT_TO_PGX", portDescriptor), e);
        }
        connections.add(connection);
        tableScheme = connection.readScheme();
      }

      LOG.info("Start writing");
      Iterator<RowType> ret = writeTable(index, rows);
      LOG.info("Done writing");
      return ret;
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      throw new PgxSparkRuntimeException(
          ErrorMessages.getMessage("SPARK_LOADER_EXCEPTION_ON_TUPLE_WRITE"), e);
    } finally {
      // Runs on success and on failure, so connections opened before a later connect failure are
      // still closed.
      quietlyClose(connections);
    }
  }

  /**
   * Called only after `tableScheme` and `connections` have been populated by `apply`.
   */
  protected abstract Iterator<RowType> writeTable(Integer index, Iterator<Integer> rows);

  /**
   * Closes the given connections, logging any failure instead of throwing it.
   * @param connections the connections to close.
   */
  private static void quietlyClose(Iterable<PgxConnection> connections) {
    if (connections == null) {
      return;
    }

    for (PgxConnection connection : connections) {
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Exception e) {
        // Built from the class name because `getMessage()` may be null.
        String errorMsg = e.getClass().getSimpleName() + ": " + e.getMessage();
        LOG.error(errorMsg, e);
      }
    }
  }
}
