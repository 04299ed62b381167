/*
 * Streams one Spark partition's rows to a set of listening endpoints and returns how many rows
 * were sent. For each DataListener, apply opens a PgxConnection, sends the table scheme and
 * flushes. readTable then converts each row with the subclass's getTuple and deals the tuples
 * round-robin across the connections. Each connection then gets an end-of-table marker with a
 * random id that the peer must echo back. The connections list is instance state that apply fills,
 * and apply's finally block closes every connection in it, whether apply succeeds or fails.
 */
package oracle.pgx.spark.transformers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.util.function.SerializableBiFunction;
import oracle.pgx.spark.connection.PgxConnection;
import oracle.pgx.spark.table.GraphTableEot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads dataframe rows and implements the
 * {@link oracle.pgx.common.util.function.SerializableBiFunction} interface
 *
 * @param <RowType> input type
 */
public abstract class TableReadMapPartition<RowType>
    implements SerializableBiFunction<Integer, Iterator<RowType>, Iterator<Integer>> {
  protected static final Logger LOG = LoggerFactory.getLogger(TableReadMapPartition.class);

  private static final Random RANDOM = new Random();
  protected GraphTableScheme tableScheme;
  /**
   * One entry per endpoint; it must be set, through the constructor or setDescriptors, before
   * apply iterates over it.
   */
  protected ArrayList<DataListener> portDescriptors;
  /**
   * Filled by apply in the same order as portDescriptors, so readTable can pick an element with
   * the same round-robin index.
   */
  protected ArrayList<PgxConnection> connections;

  public TableReadMapPartition(GraphTableScheme tableScheme) {
    this(null, tableScheme);
  }

  public TableReadMapPartition(ArrayList<DataListener> portDescriptors,
                               GraphTableScheme tableScheme) {
    this.tableScheme = tableScheme;
    this.portDescriptors = portDescriptors;
    connections = new ArrayList<>();
  }

  public void setDescriptors(ArrayList<DataListener> portDescriptors) {
    this.portDescriptors = portDescriptors;
  }

  @Override
  public Iterator<Integer> apply(Integer index, Iterator<RowType> rows) {
    try {
      LOG.info("Started Spark task: " + index + ", descriptor" + portDescriptors);
      for (DataListener portDescriptor : portDescriptors) {
        LOG.info("Try to connect to: " + portDescriptor);
        PgxConnection connection = new PgxConnection(portDescriptor);
        connection.connect();

        connections.add(connection);
        connection.writeScheme(tableScheme);
        connection.flush();

        LOG.info("Table scheme: " + tableScheme);
      }
      LOG.info("all connections have made: " + connections.size());
      // readTable wraps the row count in a one-element iterator; next() unwraps it.
      int numRows = readTable(index, rows).next();
      LOG.info("data send done: " + connections.size() + ", " + numRows);
      for (PgxConnection connection : connections) {
        // The random id lets the check below confirm that the peer acknowledged this exact marker.
        GraphTableEot eot = new GraphTableEot(RANDOM.nextInt());
        connection.writeEot(eot);
        connection.flush();

        GraphTableEot retEOT = connection.readEot();
        if (eot.id != retEOT.id) {
          throw new PgxSparkRuntimeException("End-of-table error");
        }
      }
      LOG.info("closing connections: " + connections.size());

      return Collections.singletonList(numRows).iterator();
    } catch (Exception e) {
      // Any failure, including an end-of-table id mismatch, is rethrown as
      // PgxSparkRuntimeException with the original exception as its cause.
      throw new PgxSparkRuntimeException(e.getClass() + ": " + e.getMessage(), e);
    } finally {
      quietlyClose(connections);
    }
  }

  protected GraphTableScheme getTableScheme() {
    assert (tableScheme != null);
    return tableScheme;
  }

  protected abstract GraphTableTuple getTuple(RowType row);

  protected Iterator<Integer> readTable(Integer index, Iterator<RowType> rows) throws IOException {
    int numRow = 0;
    int targetConnection = 0;

    while (rows.hasNext()) {
      RowType row = rows.next();
      GraphTableTuple tuple = getTuple(row);
      PgxConnection connection = connections.get(targetConnection);
      connection.writeTuple(tuple);

      targetConnection += 1;
      // Cycles over the endpoints: with 3 descriptors, rows 0, 1, 2, 3 go to connections 0, 1, 2,
      // 0. The modulus is portDescriptors.size(), which matches connections.size() once apply's
      // setup loop has finished.
      targetConnection %= portDescriptors.size();

      numRow++;
    }

    return Collections.singletonList(numRow).iterator();
  }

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
        String errorMsg = e.getClass().getSimpleName() + ": " + e.getMessage();
        LOG.error(errorMsg, e);
      }
    }
  }
}
