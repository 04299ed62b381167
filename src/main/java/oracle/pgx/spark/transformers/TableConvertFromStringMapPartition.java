package oracle.pgx.spark.transformers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.api.GraphEdgeTableTuple;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.GraphVertexTableTuple;
import oracle.pgx.common.util.function.SerializableBiFunction;

/**
 * This class provides map functionality for PGX.Spark loaders.
 * It transforms each comma separated string row from RDD[String] to a GraphTable row type according the provided schema.
 *
 * @param <TupleType> an output row type which is derived from {@link GraphTableTuple}
 */
public class TableConvertFromStringMapPartition<TupleType extends GraphTableTuple>
    implements SerializableBiFunction<Integer, Iterator<String>, Iterator<TupleType>> {

  private final GraphTableScheme scheme;
  private final GraphTableScheme.Type type;

  public TableConvertFromStringMapPartition(GraphTableScheme scheme) {
    this.scheme = scheme;
    this.type = scheme.getTableType();
  }

  @Override
  public Iterator<TupleType> apply(Integer index, Iterator<String> rows) {

    // The whole partition is converted into a list before returning, so memory grows with
    // partition size.
    List<GraphTableTuple> array = new ArrayList<>();
    while (rows.hasNext()) {
      GraphTableTuple tuple;
      // Any table type other than VERTEX_TABLE yields an edge tuple.
      if (type == GraphTableScheme.Type.VERTEX_TABLE) {
        tuple = new GraphVertexTableTuple();
      } else {
        tuple = new GraphEdgeTableTuple();
      }
      // Limit -1 keeps trailing empty fields, so "a,b," gives three columns and the column count
      // stays aligned with the scheme. Quoting is not handled.
      String[] columns = rows.next().split(",", -1);
      tuple.set(columns, scheme);
      array.add(tuple);
    }

    // This cast is unchecked. TupleType must match the scheme's table type.
    return (Iterator<TupleType>) (Iterator) array.iterator();
  }
}
