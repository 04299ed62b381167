package oracle.pgx.spark.transformers;

import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.GraphTableTupleFactory;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.function.SerializableBiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides map functionality used for PGX.Spark loaders.
 * It transforms each row from RDD[{@link GraphTableTuple}] to a given type {@code RowType} according the provided schema.
 *
 * @param <TupleType> an input row type which is derived from {@link GraphTableTuple}
 * @param <RowType> an output row type which is a class with getters and setters according the java bean conventions
 */
public class TableConvertMapPartition<TupleType extends GraphTableTuple, RowType>
    implements SerializableBiFunction<Integer, Iterator<TupleType>, Iterator<RowType>> {
  private static final Logger LOG = LoggerFactory.getLogger(TableConvertMapPartition.class);

  private final Class<RowType> beanClass;
  private final GraphTableScheme scheme;
  /**
   * May be null. When set, its class must declare a method whose name contains "newInstance", or
   * apply fails.
   */
  private final Object rowFactory;

  public TableConvertMapPartition(Class<RowType> beanClass) {
    this(beanClass, null);
  }

  public TableConvertMapPartition(Class<RowType> beanClass, Object rowFactory) {
    try {
      this.beanClass = beanClass;
      // The scheme is derived once from the bean class. A bean that does not fit fails here as
      // PgxSparkRuntimeException.
      this.scheme = GraphTableScheme.extractScheme(beanClass);
      this.rowFactory = rowFactory;
    } catch (IllegalClassFormatException | NoSuchMethodException e) {
      throw new PgxSparkRuntimeException(e.getMessage(), e);
    }
  }

  @Override
  public Iterator<RowType> apply(Integer index, Iterator<TupleType> rows) {

    List<RowType> array = new ArrayList<>();
    try {
      /*
       * The label setter is optional and depends on the scheme, so it is taken out of the
       * extracted setters separately and the setters named like the label column are filtered out of "setMethods".
       */
      Method setLabel = null;
      // Setters are looked up inside apply on each partition, since Method is not Serializable and
      // could not travel with this function.
      Method[] setMethods = GraphTableScheme.extractSetFunctions(beanClass, scheme);
      if (scheme.getHasLabel()) {
        if (scheme.getTableType() == GraphTableScheme.Type.VERTEX_TABLE) {
          setLabel = setMethods[GraphTableTuple.VERTEX_LABEL_METHOD_INDEX];
        } else {
          // Where the edge label setter sits depends on whether keys are loaded.
          setLabel = setMethods[scheme.getLoadKey() ? GraphTableTuple.EDGE_LABEL_METHOD_INDEX : 2];
        }
        setMethods = Arrays.stream(setMethods)
                .filter(it -> it.getName() != scheme.getLabelColName())
                .toArray(Method[]::new);
      }

      Method newInstanceMethod  = null;
      if (rowFactory != null) {
        // The first declared method whose name matches is used. getDeclaredMethods returns methods
        // in no particular order.
        newInstanceMethod = Arrays.stream(rowFactory.getClass().getDeclaredMethods()).filter(m -> m.getName().contains("newInstance")).findFirst().get();
      }

      GraphTableTupleFactory tupleFactory = new GraphTableTupleFactory(newInstanceMethod, setLabel, setMethods);

      while (rows.hasNext()) {
        TupleType tuple = rows.next();

        // All rows of the partition are buffered before the iterator is returned.
        array.add(tupleFactory.getRow(tuple, beanClass, rowFactory, scheme));
      }
    } catch (Exception e) {
      // Any failure, even in a single row, aborts the whole partition after it is logged.
      LOG.error(e.getMessage(), e);
      throw new PgxSparkRuntimeException(ErrorMessages.getMessage("SPARK_LOADER_EXCEPTION_ON_TABLE_CONVERSION"), e);
    }

    return array.iterator();
  }
}
