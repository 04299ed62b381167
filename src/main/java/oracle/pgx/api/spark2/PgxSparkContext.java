/*
 * Bridges Spark 2 data and a PGX session in both directions. Reading: bean RDDs, bean Datasets and
 * Row frames are wrapped in adapters and passed to the inherited loaders. Row frames first have
 * their schemas turned into PGX field lists and a two-table config, and their rows are mapped into
 * vertex and edge tuple RDDs. Writing: the inherited writers return tuple or bean RDD adapters,
 * which are unwrapped into JavaRDDs or turned into Datasets or DataFrames. Each blocking method
 * calls its async twin and waits on get(). The SQL context held by the base class is created
 * lazily by the Row-frame reader when the context was built from a JavaSparkContext.
 */
package oracle.pgx.api.spark2;

import java.io.Serializable;
import java.lang.instrument.IllegalClassFormatException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.GraphEdgeTableTuple;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphVertexTableTuple;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.PgxSparkContextBase;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.api.internal.SparkRddAdapter;
import oracle.pgx.api.spark2.internal.Spark2Adapter;
import oracle.pgx.api.spark2.internal.Spark2RddAdapter;
import oracle.pgx.api.spark2.internal.Spark2RowAdapter;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.function.SerializableFunction;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfigBuilder;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.BooleanType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DateType;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.FloatType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.LongType;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.types.TimestampType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds the generic base class to the Spark 2 Java API: JavaSparkContext as the core context and
 * SQLContext as the SQL context.
 */
public class PgxSparkContext extends PgxSparkContextBase<JavaSparkContext, SQLContext> {

    private static final Logger LOG = LoggerFactory.getLogger(PgxSparkContext.class);

    @Override
    protected void checkVersion() {
       // Only the first character of the version string is checked, so "2.4.8" passes and "3.1.0"
       // throws a VERSION_MISMATCH_SPARK error naming the expected "2.x.x".
       if (sparkVersion.charAt(0) != '2') {
            throw new PgxSparkRuntimeException(ErrorMessages.getMessage(
                    "VERSION_MISMATCH_SPARK", sparkVersion, "2.x.x"));
        }
    }

    public PgxSparkContext(JavaSparkContext sc, PgxSession session) {
        // The SQL context argument is null here; readAsync(Dataset<Row>, Dataset<Row>, String)
        // fills it in from sparkContext when it is still null.
        super(new Spark2Adapter(), sc, null, session);
    }

    public PgxSparkContext(SQLContext sqlc, PgxSession session) {
        super(new Spark2Adapter(), sqlc, session);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <T> SparkRddAdapter<T> wrap(JavaRDD<T> javaRdd) {
        // A null RDD stays null instead of becoming an adapter around null, so callers can leave
        // out the vertex or the edge side and the inherited code sees it as absent.
        return javaRdd == null ? null : new Spark2RddAdapter(javaRdd);
    }

    private static Spark2RowAdapter wrap(Row row) {
        // Called inside the Spark map lambdas of the frame converters, so one adapter is created
        // for each row when Spark evaluates the mapped RDD.
        return new Spark2RowAdapter(row);
    }

    public <V, E> PgxFuture<PgxGraph> readAsync(Class<V> vertexBeanClass, JavaRDD<V> vertexRdd,
                                                Class<E> edgeBeanClass, JavaRDD<E> edgeRdd, String name)
            throws IllegalClassFormatException, NoSuchMethodException {
        // Bean RDDs are wrapped and handed to the inherited bean loader, which receives the bean
        // classes alongside the adapters.
        return readAsync(vertexBeanClass, wrap(vertexRdd), edgeBeanClass, wrap(edgeRdd), name);
    }

    public <V, E> PgxGraph read(Class<V> vertexBeanClass, JavaRDD<V> vertexRdd,
                                Class<E> edgeBeanClass, JavaRDD<E> edgeRdd, String name)
            throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {
        return read(vertexBeanClass, wrap(vertexRdd), edgeBeanClass, wrap(edgeRdd), name);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <V, E> PgxGraph read(Class<V> vertexBeanClass, Dataset<V> vertexDataset,
                                Class<E> edgeBeanClass, Dataset<E> edgeDataset, String name)
            throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {
        // Blocks until loading finishes; a failure inside the future surfaces as
        // ExecutionException.
        return readAsync(vertexBeanClass, vertexDataset, edgeBeanClass, edgeDataset, name).get();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <V, E> PgxFuture<PgxGraph> readAsync(Class<V> vertexBeanClass, Dataset<V> vertexDataset,
                                              Class<E> edgeBeanClass, Dataset<E> edgeDataset, String name) throws IllegalClassFormatException, NoSuchMethodException {
        // Calls rdd() on both Datasets, so neither may be null on this path, unlike the Row-frame
        // reader, which accepts one null side.
        return readAsync(vertexBeanClass, vertexDataset.rdd().toJavaRDD(), edgeBeanClass, edgeDataset.rdd().toJavaRDD(), name);
    }

    // the frames are converted to tuple RDDs before being handed to readInternalAsync
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PgxFuture<PgxGraph> readAsync(Dataset<Row> vertexDataset, Dataset<Row> edgeDataset, String name)
            throws ExecutionException, InterruptedException {
        // Lazily creates the SQL context from the core Spark context, which is the case after the
        // JavaSparkContext constructor stored null for it.
        if (sparkSqlContext == null) {
            sparkSqlContext = new SQLContext(sparkContext);
        }
        // Building the config first rejects the case where both frames are null and fixes the
        // field order that the tuple mapping below follows.
        TwoTablesSparkGraphConfig config = buildConfig(vertexDataset, edgeDataset).build();
        // Each frame is converted only if present; a null side is passed on as a null adapter
        // through wrap.
        JavaRDD<GraphVertexTableTuple> vertexRdd = vertexDataset == null ? null : convertFrameToVertexRdd(config, vertexDataset);
        JavaRDD<GraphEdgeTableTuple> edgeRdd = edgeDataset == null ? null : convertFrameToEdgeRdd(config, edgeDataset);
        return readInternalAsync(config, wrap(vertexRdd), wrap(edgeRdd), name);
    }

    @Deprecated
    public PgxFuture<PgxGraph> readAsync(GraphTableScheme vScheme,
                                                JavaRDD<GraphVertexTableTuple> vertexRdd,
                                                GraphTableScheme eScheme,
                                                JavaRDD<GraphEdgeTableTuple> edgeRdd,
                                                String name) {
        // The legacy scheme-based path only wraps the tuple RDDs and delegates; the schemes go to
        // the base class unchanged.
        return readAsync(vScheme, wrap(vertexRdd),
                eScheme, wrap(edgeRdd),
                name);
    }

    @Deprecated
    public PgxGraph read(GraphTableScheme vScheme,
                         JavaRDD<GraphVertexTableTuple> vertexRdd,
                         GraphTableScheme eScheme,
                         JavaRDD<GraphEdgeTableTuple> edgeRdd,
                         String name) throws InterruptedException, ExecutionException {
        // Blocking form of the deprecated scheme-based reader.
        return readAsync(vScheme, vertexRdd, eScheme, edgeRdd, name).get();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <V, E> PgxFuture<Pair<JavaRDD<V>, JavaRDD<E>>> writeToJavaRddsAsync(Class<V> vertexBeanClass, Class<E> edgeBeanClass, String name)
            throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {
        // The inherited writer produces a pair of RDD adapters; unwrap turns it into a pair of
        // plain JavaRDDs once the future completes.
        return writeToJavaRddsAsyncBase(vertexBeanClass, edgeBeanClass, name)
                .thenApply(PgxSparkContext::unwrap);
    }

    private static <V, E> Pair<JavaRDD<V>, JavaRDD<E>> unwrap(Pair<SparkRddAdapter<V>, SparkRddAdapter<E>> pair) {
        // Takes the JavaRDD out of each adapter with get(), keeping the order: vertices first,
        // edges second.
        return new Pair<>(
                pair.getFirst().get(),
                pair.getSecond().get());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <V, E> Pair<JavaRDD<V>, JavaRDD<E>> writeToJavaRdds(Class<V> vertexBeanClass, Class<E> edgeBeanClass, String name)
            throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {
        // Blocks on the bean-class writer and returns the two RDDs in vertex-then-edge order.
        return writeToJavaRddsAsync(vertexBeanClass, edgeBeanClass, name).get();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <V, E> PgxFuture<Pair<JavaRDD<V>, JavaRDD<E>>> writeToJavaRddsAsync(Class<V> vertexBeanClass, Object vRowFactory, Class<E> edgeBeanClass, Object eRowFactory, String name)
            throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {
        // Same as the two-class variant, but each side also receives a row factory object that the
        // inherited writer uses when building beans.
        return writeToJavaRddsAsyncBase(vertexBeanClass, vRowFactory, edgeBeanClass, eRowFactory, name)
                .thenApply(PgxSparkContext::unwrap);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <V, E> Pair<JavaRDD<V>, JavaRDD<E>> writeToJavaRdds(Class<V> vertexBeanClass, Object vRowFactory, Class<E> edgeBeanClass, Object eRowFactory, String name)
            throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {
        return writeToJavaRddsAsync(vertexBeanClass, vRowFactory, edgeBeanClass, eRowFactory, name).get();
    }

    public Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>> writeToJavaRdds(TwoTablesSparkGraphConfig config, String name)
            throws ExecutionException, InterruptedException {
        // Uses the synchronous base writer directly, so no future is involved; the result holds
        // raw vertex and edge tuple RDDs laid out by the given config.
        return unwrap(writeToJavaRddsBase(config, name));
    }


    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <V, E> PgxFuture<Pair<Dataset<V>, Dataset<E>>> writeToDatasetsAsync(Class<V> vertexBeanClass, Class<E> edgeBeanClass, String name)
            throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {
        // Encoders.bean derives the Dataset columns from each bean class's properties; both
        // Datasets are created on the shared SQL context after the RDD future completes.
        return writeToJavaRddsAsync(vertexBeanClass, edgeBeanClass, name).thenApply(rddPair -> new Pair<>(
                getSparkSqlContext().createDataset(rddPair.getFirst().rdd(), Encoders.bean(vertexBeanClass)),
                getSparkSqlContext().createDataset(rddPair.getSecond().rdd(), Encoders.bean(edgeBeanClass))));
    }

    @SuppressWarnings("all")
    public PgxFuture<Pair<Dataset<Row>, Dataset<Row>>> writeToDataframesAsync(StructType vStruct, StructType eStruct, String name)
            throws ExecutionException, InterruptedException {
        // The config fields come from the StructType columns; for example, fields id LongType and
        // name StringType give [(id, LONG), (name, STRING)]. Any unsupported column type throws
        // here, before the graph is read out.
        TwoTablesSparkGraphConfig config = buildConfig(extractFields(vStruct), extractFields(eStruct)).build();
        // The internal writer yields tuple adapters; each is turned into a Row frame, with
        // RowFactory::create building a Row from each Object[] of values.
        return writeToJavaRddsInternalAsync(config, name)
                .thenApply(rddPair -> new Pair<>(
                        convertVertexRddToDatasetRow(config, rddPair.getFirst(), RowFactory::create),
                        convertEdgeRddToDatasetRow(config, rddPair.getSecond(), RowFactory::create)));
    }

    @SuppressWarnings("all")
    public PgxFuture<Pair<Dataset<Row>, Dataset<Row>>> writeToDataframesAsync(GraphTableScheme vStruct, GraphTableScheme eStruct, String name)
            throws ExecutionException, InterruptedException {
        // Same flow as the StructType variant, except the config is built straight from the given
        // table schemes with no type mapping step.
        TwoTablesSparkGraphConfig config = buildConfig(vStruct, eStruct).build();

        return writeToJavaRddsInternalAsync(config, name)
                .thenApply(rddPair -> new Pair<>(
                        convertVertexRddToDatasetRow(config, rddPair.getFirst(), RowFactory::create),
                        convertEdgeRddToDatasetRow(config, rddPair.getSecond(), RowFactory::create)));
    }

    JavaRDD<GraphVertexTableTuple> convertFrameToVertexRdd(TwoTablesSparkGraphConfig config, Dataset<Row> dataFrame) {
        // The rows are wrapped lazily through a Spark map, and the inherited mapVertexRdd turns
        // them into vertex tuples following the config. The final get() takes the JavaRDD back out
        // of the adapter.
        return mapVertexRdd(config, wrap(dataFrame.javaRDD().map(row -> wrap(row)))).get();
    }

    JavaRDD<GraphEdgeTableTuple> convertFrameToEdgeRdd(TwoTablesSparkGraphConfig config, Dataset<Row> dataFrame) {
        // Edge counterpart of convertFrameToVertexRdd; it uses the same row wrapping and the edge
        // mapping from the base class.
        return mapEdgeRdd(config, wrap(dataFrame.javaRDD().map(row -> wrap(row)))).get();
    }

    public PgxGraph read(Dataset<Row> vertexDataset, Dataset<Row> edgeDataset, String name) throws InterruptedException, ExecutionException {
        // Blocking form of the Row-frame reader.
        return readAsync(vertexDataset, edgeDataset, name).get();
    }

    public Pair<Dataset<Row>, Dataset<Row>> writeToDataframes(StructType vStruct, StructType eStruct, String name)
            throws ExecutionException, InterruptedException {
        // Blocking form of the StructType-based frame writer.
        return writeToDataframesAsync(vStruct, eStruct, name).get();
    }

    private Dataset<Row> convertVertexRddToDatasetRow(TwoTablesSparkGraphConfig config, SparkRddAdapter<GraphVertexTableTuple> vertexRdd, SerializableFunction<Object[], Row> rowFactory) {
        // createDataFrame is passed as the builder that the base class calls with the SQL context,
        // the row RDD and the column scheme.
        return convertVertexRddToFrame(config, vertexRdd, rowFactory, PgxSparkContext::createDataFrame);
    }

    private Dataset<Row> convertEdgeRddToDatasetRow(TwoTablesSparkGraphConfig config, SparkRddAdapter<GraphEdgeTableTuple> edgeRdd, SerializableFunction<Object[], Row> rowFactory) {
        // Edge counterpart; it uses the same frame builder as the vertex side.
        return convertEdgeRddToFrame(config, edgeRdd, rowFactory, PgxSparkContext::createDataFrame);
    }

    private TwoTablesSparkGraphConfigBuilder buildConfig(Dataset<Row> vertexDataset, Dataset<Row> edgeDataset) {
        // Either side may be null, but not both; otherwise there would be nothing to describe or
        // load.
        if (vertexDataset == null && edgeDataset == null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("SPARK_LOADER_BOTH_VERTEX_AND_EDGE_DATASETS_CANNOT_BE_NULL"));
        }
        // Each side is handled on its own, so a missing frame gives a null adapter here and a null
        // field list below.
        SparkRddAdapter<Row> vRDD = wrap(vertexDataset == null ? null : vertexDataset.toJavaRDD());
        SparkRddAdapter<Row> eRDD = wrap(edgeDataset == null ? null : edgeDataset.toJavaRDD());

        List<Pair<String, PropertyType>> vFields = extractFields(vertexDataset == null ? null : vertexDataset.schema());
        List<Pair<String, PropertyType>> eFields = extractFields(edgeDataset == null ? null : edgeDataset.schema());

        // The inherited builder combines the row adapters and field lists into the two-table
        // config builder.
        return getTwoTablesSparkGraphConfigBuilder(vRDD, eRDD, vFields, eFields);
    }

    private static List<Pair<String, PropertyType>> extractFields(StructType schema) {
        // Null is returned instead of an empty list, which keeps an absent table apart from one
        // with zero columns.
        if (schema == null) {
            return null;
        } else {
            List<Pair<String, PropertyType>> fields = new ArrayList<>();
            StructField[] structFields = schema.fields();
            // Guards against a null field array; such a schema gives an empty list.
            if (structFields != null) {
                for (StructField field : structFields) {
                    // Field order follows the StructType order, and each Spark type is translated
                    // by getPropertyTypeFromDataType.
                    fields.add(new Pair<>(field.name(), getPropertyTypeFromDataType(field.dataType())));
                }
            }
            return fields;
        }
    }

    /**
     * Only eight Spark SQL types are accepted. DateType becomes LOCAL_DATE and TimestampType
     * becomes TIMESTAMP. Others, such as an array column, throw UNSUPPORTED_PROPERTY_TYPE with the
     * type's simpleString, for example "array<string>".
     */
    private static PropertyType getPropertyTypeFromDataType(DataType dataType) {
        if (dataType instanceof BooleanType) {
            return PropertyType.BOOLEAN;
        } else if (dataType instanceof IntegerType) {
            return PropertyType.INTEGER;
        } else if (dataType instanceof LongType) {
            return PropertyType.LONG;
        } else if (dataType instanceof FloatType) {
            return PropertyType.FLOAT;
        } else if (dataType instanceof DoubleType) {
            return PropertyType.DOUBLE;
        } else if (dataType instanceof StringType) {
            return PropertyType.STRING;
        } else if (dataType instanceof DateType) {
            return PropertyType.LOCAL_DATE;
        } else if (dataType instanceof TimestampType) {
            return PropertyType.TIMESTAMP;
        } else {
            throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE", dataType.simpleString()));
        }
    }

    public static Dataset<Row> createDataFrame(SQLContext sqlContext, SparkRddAdapter<Row> rowRdd, List<Pair<String, String>> scheme) {
        // Starts with no columns, so a null scheme yields a zero-column frame.
        StructType sparkScheme = new StructType();

        if (scheme != null) {
            for (Pair<String, String> field : scheme) {
                // StructType.add returns a new StructType, so the result must be reassigned. The
                // second element is a type name parsed by Spark, for example ("id", "long").
                sparkScheme = sparkScheme.add(field.getFirst(), field.getSecond());
            }
        }

        // The rows must match the built schema in count and type per column; Spark checks this
        // only when the frame is evaluated, not at creation.
        return sqlContext.createDataFrame((JavaRDD<Row>) rowRdd.get(), sparkScheme);
    }
}
