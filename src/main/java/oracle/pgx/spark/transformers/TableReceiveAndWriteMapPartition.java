/*
 * Drains tuples from every open connection into a list, reading one tuple at a time from each
 * connection in turn. A connection that reaches end of stream is removed and closed, and a read
 * timeout moves on to the next connection. Any other failure aborts with an exception. Reading
 * stops when no connections remain, and the collected tuples become the partition's output.
 */
package oracle.pgx.spark.transformers;

import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.util.ErrorMessages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives {@code GraphTableTuple}s from the network and converts them to rows to be written back to the Dataframe
 *
 * @param <RowType> output type
 */
public final class TableReceiveAndWriteMapPartition<RowType extends GraphTableTuple>
    extends TableWriteMapPartition<RowType> {
  private static final Logger LOG = LoggerFactory.getLogger(TableWriteMapPartition.class);
  /**
   * Index of the connection to read next.
   */
  private int curReadCursor = 0;

  public TableReceiveAndWriteMapPartition(ArrayList<DataListener> portDescriptors) {
    super(portDescriptors);
  }

  @Override
  protected Iterator<RowType> writeTable(Integer index, Iterator<Integer> rows) {

    List<RowType> retList = new ArrayList<>();
    while (connections.size() > 0) {
      try {
        GraphTableTuple tuple = connections.get(curReadCursor).readTuple();
        retList.add((RowType) tuple);
        curReadCursor = (curReadCursor + 1) % connections.size();
      } catch (EOFException eof) {
        // Removing the connection at the cursor shifts the next one into its slot, so the cursor
        // only needs to wrap: with 3 connections and cursor 2, 2 remain and the cursor becomes 0.
        connections.remove(curReadCursor).quietlyClose();
        if (connections.size() != 0) {
          curReadCursor %= connections.size();
        } else {
          break;
        }
      } catch (SocketTimeoutException te) {
        // A timeout keeps the connection so it is retried on a later pass.
        curReadCursor = (curReadCursor + 1) % connections.size();
        continue;
      } catch (Exception t) {
        LOG.error(t.getMessage(), t);
        throw new PgxSparkRuntimeException(ErrorMessages.getMessage("SPARK_LOADER_EXCEPTION_ON_TUPLE_WRITE"), t);
      }
    }

    return retList.iterator();
  }
}
