/*
 * Moves graph data between Spark RDDs and a remote PGX server in both directions, and derives the
 * two-table graph configuration that describes that data. Loading goes from bean classes, table
 * schemes or name/type field lists through buildConfig to a TwoTablesSparkGraphConfig. Each RDD is
 * then optionally validated, and readInternalAsync asks the server for data listeners, streams
 * vertex partitions and then edge partitions to them, and sends the read command. Storing runs the
 * reverse path: writeToJavaRddsInternalAsync gets listeners, starts one receiving Spark task per
 * configured worker and sends the store command; the received tuples can then become beans or
 * frames whose columns follow the scheme extracted from the config. mapVertexRdd and mapEdgeRdd
 * turn frame rows back into tuples by column position in that same order, and subclasses supply
 * the adapter and checkVersion, which the constructor calls last.
 */
package oracle.pgx.api;

import java.io.Serializable;
import java.lang.instrument.IllegalClassFormatException;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.api.internal.SparkAdapter;
import oracle.pgx.api.internal.SparkRddAdapter;
import oracle.pgx.api.internal.SparkRowAdapter;
import oracle.pgx.client.RemoteCoreImpl;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.TypeConverter;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.function.SerializableFunction;
import oracle.pgx.common.util.function.TriFunction;
import oracle.pgx.config.GraphConfigBuilder;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.TwoTablesDatastore;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfigBuilder;
import oracle.pgx.spark.transformers.TableConvertMapPartition;
import oracle.pgx.spark.transformers.TableReadAndSendGenericMapPartition;
import oracle.pgx.spark.transformers.TableReadAndSendMapPartition;
import oracle.pgx.spark.transformers.TableReadMapPartition;
import oracle.pgx.spark.transformers.TableReceiveAndWriteMapPartition;
import oracle.pgx.spark.validators.GenericTableValidator;
import oracle.pgx.spark.validators.TableTupleValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic over the Spark and SQL context types, so one implementation serves whichever Spark API
 * the SparkAdapter wraps; Spark work here goes through sparkAdapter or the SparkRddAdapter
 * wrappers rather than Spark classes directly.
 */
public abstract class PgxSparkContextBase<JavaSparkContextType, SQLContextType> {

  private static final Logger LOG = LoggerFactory.getLogger(PgxSparkContextBase.class);
  /**
   * Type names written into the exported column schemes; the scheme extractors use them for key,
   * label and LOCAL_DATE columns, while other properties take their PropertyType.toString() name.
   */
  private static final String INT_TYPENAME = "int";
  private static final String LONG_TYPENAME = "long";
  private static final String STRING_TYPENAME = "string";
  private static final String DATE_TYPENAME = "date";

  protected final SparkAdapter<JavaSparkContextType, SQLContextType> sparkAdapter;
  protected final JavaSparkContextType sparkContext;
  /**
   * Not final because it may be null at construction and is then created lazily from sparkContext
   * by getSparkSqlContext or by the frame converters.
   */
  protected SQLContextType sparkSqlContext;
  protected final PgxSession pgxSession;
  protected final RemoteCoreImpl core;
  /**
   * Accepted names for the special columns in field-list schemes; the candidates are lowercased
   * and compared with the trimmed, lowercased field name, so matching ignores case.
   */
  private final List<String> validVertexLabelColumnNames;
  private final List<String> validEdgeLabelColumnNames;
  private final List<String> validVertexIdColumnNames;
  private final List<String> validEdgeIdColumnNames;
  private final List<String> validSourceVertexIdColumnNames;
  private final List<String> validDestinationVertexIdColumnNames;
  /**
   * Set once in the constructor from the Spark context, before checkVersion runs.
   */
  protected String sparkVersion;

  /**
   * Creates a new PgxSparkContext using the given Spark and SQL contexts.
   *
   * @param sparkAdapter adapter for the Spark API in use
   * @param sc           {@code JavaSparkContext} to use
   * @param sqlContext   {@code SQLContext} to use
   * @param session      the PgxSession for this context; embedded instances are not supported
   */
  public PgxSparkContextBase(
      SparkAdapter<JavaSparkContextType, SQLContextType> sparkAdapter,
      JavaSparkContextType sc,
      SQLContextType sqlContext,
      PgxSession session
  ) {
    this.sparkAdapter = sparkAdapter;
    this.pgxSession = session;
    // The core is cast to RemoteCoreImpl because the streaming methods call createListeners and
    // storeGraphWithProperties on it; a core of another type fails here with ClassCastException,
    // before the embedded-mode check.
    this.core = (RemoteCoreImpl) session.getCore();
    this.sparkContext = sc;
    this.sparkSqlContext = sqlContext;
    // Only remote server instances are accepted; an embedded instance is rejected with
    // IllegalArgumentException after the fields above are already assigned.
    if (session.getServerInstance().isEmbeddedInstance()) {
      throw new IllegalArgumentException("EMBEDDED_MODE_NOT_SUPPORTED");
    }

    this.sparkVersion = sparkAdapter.extractSparkVersion(sc);

    // Each list holds a short alias plus the default column name from TableColumnNames, e.g.
    // "label" and the default vertex label column name.
    this.validVertexLabelColumnNames = Arrays.asList("label",
        TableColumnNames.getDefaultVertexLabelColName());
    this.validEdgeLabelColumnNames = Arrays.asList("label", TableColumnNames
        .getDefaultEdgeLabelColName());
    this.validVertexIdColumnNames = Arrays.asList("id",
        TableColumnNames.getDefaultVertexKeyColName());
    this.validEdgeIdColumnNames = Arrays.asList("id", TableColumnNames.getDefaultEdgeKeyColName());
    this.validSourceVertexIdColumnNames = Arrays.asList("srcid",
        TableColumnNames.getDefaultToVertexKeyColName());
    this.validDestinationVertexIdColumnNames = Arrays.asList("dstid",
        TableColumnNames.getDefaultFromVertexKeyColName());

    // Called last, so an implementation can read sparkVersion and every field set above; any
    // exception it throws aborts construction.
    checkVersion();
  }

  /**
   * Creates a new PgxSparkContext using the given SQL context; the Spark context is derived
   * from it.
   *
   * @param sparkAdapter adapter for the Spark API in use
   * @param sqlc         {@code SqlContext} to use
   * @param session      the PgxSession for this context; embedded instances are not supported
   */
  public PgxSparkContextBase(
      SparkAdapter<JavaSparkContextType, SQLContextType> sparkAdapter,
      SQLContextType sqlc,
      PgxSession session
  ) {
    // The adapter derives the Spark context from the SQL context before delegating, so the main
    // constructor receives both.
    this(sparkAdapter, sparkAdapter.createSparkContextFromSQLContext(sqlc), sqlc, session);
  }

  /**
   * Creates the SQL context from the Spark context on first use when none was given, then keeps
   * returning that same instance.
   */
  public SQLContextType getSparkSqlContext() {
    if (sparkSqlContext == null) {
      sparkSqlContext = sparkAdapter.createSqlContextFromSparkContext(sparkContext);
    }
    return sparkSqlContext;
  }

  public String getSparkVersion() {
    return sparkVersion;
  }

  public PgxSession getPgxSession() {
    return pgxSession;
  }

  public JavaSparkContextType getSparkContext() {
    return sparkContext;
  }

  /**
   * Builds the config only to derive vertex and edge table schemes from the bean classes, then
   * validates each non-null RDD against its scheme; returns true or throws, never false.
   */
  private <V, E> boolean validateRdds(Class<V> vertexBeanClass,
                                      SparkRddAdapter<V> vertexRdd,
                                      Class<E> edgeBeanClass,
                                      SparkRddAdapter<E> edgeRdd)
      throws IllegalClassFormatException, NoSuchMethodException {

    TwoTablesSparkGraphConfig graphConfig = (TwoTablesSparkGraphConfig)
        buildConfig(vertexBeanClass, vertexRdd, edgeBeanClass, edgeRdd).build();

    GraphTableScheme vertexTableScheme =
        new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, graphConfig);
    GraphTableScheme edgeTableScheme =
        new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, graphConfig);

    // A null RDD is skipped, so vertex-only or edge-only loads pass; the first RDD that fails
    // throws.
    return (vertexRdd == null || validateRdd(vertexTableScheme, vertexBeanClass, vertexRdd))
        && (edgeRdd == null || validateRdd(edgeTableScheme, edgeBeanClass, edgeRdd));
  }

  /**
   * Runs one Spark job: the validator keeps the rows it flags, so any kept row makes the count
   * nonzero and raises PgxSparkRuntimeException, while an empty RDD passes.
   */
  private <V> boolean validateRdd(GraphTableScheme tableScheme,
                                  Class<V> beanClass,
                                  SparkRddAdapter<V> rdd) {

    GenericTableValidator<V> rddValidator =
        new GenericTableValidator<>(tableScheme, beanClass);
    boolean allOk = rdd.filter(rddValidator).count() == 0;
    if (!allOk) {
      throw new PgxSparkRuntimeException(ErrorMessages.getMessage(
          "SPARK_LOADER_FAILED_RDD_VALIDATION_UNKNOWN_REASON"));
    }

    return true;
  }

  /**
   * Same shape as validateRdds for RDDs that already hold table tuples: a null RDD is skipped and
   * the first failing RDD throws.
   */
  private <V extends GraphVertexTableTuple, E extends GraphEdgeTableTuple> boolean
      validateTupleRdds(GraphTableScheme vertexTableScheme,
                        SparkRddAdapter<V> vertexRdd,
                        GraphTableScheme edgeTableScheme,
                        SparkRddAdapter<E> edgeRdd) {

    return (vertexRdd == null || validateTupleRdd(vertexTableScheme, vertexRdd))
        && (edgeRdd == null || validateTupleRdd(edgeTableScheme, edgeRdd));
  }

  /**
   * Counts the rows the TableTupleValidator flags in one Spark job; zero flagged rows returns
   * true, any flagged row throws.
   */
  private <V extends GraphTableTuple> boolean
      validateTupleRdd(GraphTableScheme tableScheme, SparkRddAdapter<V> rdd) {

    TableTupleValidator<V> rddValidator = new TableTupleValidator<>(tableScheme);
    boolean allOk = rdd.filter(rddValidator).count() == 0;
    if (!allOk) {
      throw new PgxSparkRuntimeException(ErrorMessages.getMessage(
          "SPARK_LOADER_FAILED_RDD_VALIDATION_UNKNOWN_REASON"));
    }

    return true;
  }

  /**
   * Validates both RDDs, one Spark job per non-null RDD, before building the config again and
   * starting the load; validation failures throw synchronously rather than through the returned
   * future.
   */
  protected <V, E> PgxFuture<PgxGraph> readAsync(Class<V> vertexBeanClass,
      SparkRddAdapter<V> vertexRdd,
      Class<E> edgeBeanClass,
      SparkRddAdapter<E> edgeRdd, String graphName) throws IllegalClassFormatException,
      NoSuchMethodException {

    validateRdds(vertexBeanClass, vertexRdd, edgeBeanClass, edgeRdd);

    return readInternalAsync(
        vertexBeanClass, vertexRdd,
        edgeBeanClass, edgeRdd,
        buildConfig(vertexBeanClass, vertexRdd,
            edgeBeanClass, edgeRdd).build(), graphName);
  }

  /**
   * Blocking form of readAsync; a failure during streaming or loading surfaces as
   * ExecutionException from get.
   */
  protected <V, E> PgxGraph read(Class<V> vertexBeanClass,
      SparkRddAdapter<V> vertexRdd,
      Class<E> edgeBeanClass,
      SparkRddAdapter<E> edgeRdd, String graphName)
      throws ExecutionException, InterruptedException, IllegalClassFormatException,
      NoSuchMethodException {

    return readAsync(vertexBeanClass, vertexRdd, edgeBeanClass, edgeRdd, graphName).get();
  }

  @Deprecated
  protected PgxFuture<PgxGraph> readAsync(GraphTableScheme vScheme,
                                          SparkRddAdapter<GraphVertexTableTuple> vertexRdd,
                                          GraphTableScheme eScheme,
                                          SparkRddAdapter<GraphEdgeTableTuple> edgeRdd,
                                          String graphName) {

    // This buildConfig checks that each scheme comes with data and vice versa, and takes the
    // worker counts from the RDD partition counts.
    TwoTablesSparkGraphConfig config = buildConfig(vScheme,
        vertexRdd, eScheme, edgeRdd).build();

    return readInternalAsync(config, vertexRdd, edgeRdd, graphName);
  }

  protected PgxFuture<PgxGraph> readInternalAsync(TwoTablesSparkGraphConfig graphConfig,
      SparkRddAdapter<GraphVertexTableTuple> vertexRdd,
      SparkRddAdapter<GraphEdgeTableTuple> edgeRdd,
      String graphName) {

    // Setup TableReadAndSendMapPartitions
    GraphTableScheme vertexTableScheme =
            new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, graphConfig);
    GraphTableScheme edgeTableScheme =
            new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, graphConfig);
    // Validation runs before any listener is created, so invalid tuples throw here without
    // contacting the server.
    validateTupleRdds(vertexTableScheme, vertexRdd, edgeTableScheme, edgeRdd);

    // One partition function per table; each receives its listener descriptors only later, inside
    // the core readInternalAsync overload.
    TableReadAndSendMapPartition<GraphVertexTableTuple> vFunction =
        vertexTableScheme == null
            ? null
            : new TableReadAndSendMapPartition<>(vertexTableScheme);
    TableReadAndSendMapPartition<GraphEdgeTableTuple> eFunction =
        edgeTableScheme == null
            ? null
            : new TableReadAndSendMapPartition<>(edgeTableScheme);

    return readInternalAsync(graphConfig, vertexRdd, edgeRdd, graphName, vFunction, eFunction);
  }

  /**
   * Bean-class variant: builds generic partition functions that read bean fields using the table
   * scheme; a null bean class leaves its function null, so it must come with a null RDD.
   */
  protected <V, E> PgxFuture<PgxGraph> readInternalAsync(Class<V> vertexBeanClass,
      SparkRddAdapter<V> vertexRdd,
      Class<E> edgeBeanClass,
      SparkRddAdapter<E> edgeRdd,
      TwoTablesSparkGraphConfig graphConfig,
      String graphName) {

    // Setup TableReadAndSendMapPartitions
    GraphTableScheme vertexTableScheme =
        new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, graphConfig);
    GraphTableScheme edgeTableScheme =
        new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, graphConfig);

    TableReadAndSendGenericMapPartition<V> vFunction =
        vertexBeanClass == null
            ? null
            : new TableReadAndSendGenericMapPartition<>(vertexTableScheme, vertexBeanClass);
    TableReadAndSendGenericMapPartition<E> eFunction =
        edgeBeanClass == null
            ? null
            : new TableReadAndSendGenericMapPartition<>(edgeTableScheme, edgeBeanClass);

    return readInternalAsync(graphConfig, vertexRdd, edgeRdd, graphName, vFunction, eFunction);
  }

  /**
   * Core load pipeline: the server first creates listeners for the config, the vertex partitions
   * are streamed on the core's executor, the edge partitions only after the vertex stage
   * completes, and the read command goes out as soon as listeners exist. The returned future
   * completes with the graph once edge streaming and the read have both finished.
   */
  protected <V, E> PgxFuture<PgxGraph> readInternalAsync(TwoTablesSparkGraphConfig graphConfig,
      SparkRddAdapter<V> vertexRdd,
      SparkRddAdapter<E> edgeRdd,
      String graphName,
      TableReadMapPartition<V> vFunction,
      TableReadMapPartition<E> eFunction) {

    // Start PGX server processing
    PgxFuture<Pair<List<DataListener>, List<DataListener>>> listenersPromise =
        core.createListeners(getPgxSession().getId(), graphConfig, true);

    // Stream vertices
    final ExecutorService executorService = core.getContext().getExecutorService();

    // mapPartitionsWithIndex is lazy, so count() is what launches the Spark job that pushes each
    // partition to the listeners; the counted value is discarded.
    PgxFuture<Pair<List<DataListener>, List<DataListener>>> verticesPromise =
        listenersPromise.thenApplyAsync(listeners -> {
          LOG.debug("vertex listeners: {}", listeners.getFirst());
          List<DataListener> vListeners = listeners.getFirst();
          // Streaming is skipped when the RDD is null or the server returned no vertex listeners;
          // the listeners are then passed on unchanged for the edge stage.
          if (vertexRdd != null && vListeners != null && vListeners.size() > 0) {
            // the descriptors are only known once PGX has created the listeners
            vFunction.setDescriptors(new ArrayList<>(vListeners));
            vertexRdd.mapPartitionsWithIndex(vFunction, true).count();
          }
          return listeners;
        }, executorService);

    // Stream edges
    PgxFuture<Long> edgesPromise = verticesPromise.thenApplyAsync(listeners -> {
      LOG.debug("edge listeners: {}", listeners.getSecond());
      List<DataListener> eListeners = listeners.getSecond();
      // Stays 0 when no edges are streamed; the value is only used to signal completion.
      long count = 0;
      if (edgeRdd != null && eListeners != null && eListeners.size() > 0) {
        // the descriptors are only known once PGX has created the listeners
        eFunction.setDescriptors(new ArrayList<>(eListeners));
        count = edgeRdd.mapPartitionsWithIndex(eFunction, true).count();
      }
      return count;
    }, executorService);

    // Send the read command once the listeners exist
    PgxFuture<PgxGraph> readPromise = listenersPromise.thenCompose((arg) -> {
      LOG.debug("Graph read command sent");
      return getPgxSession().readGraphWithPropertiesAsync(graphConfig, graphName);
    });

    // a failure to stream the vertices or the edges fails the read with its cause
    return edgesPromise.thenCompose(count -> readPromise);
  }

  /**
   * Stores the named graph and converts the received tuple RDDs into RDDs of the given bean
   * classes; the config comes from the bean classes alone, so it sets no worker counts here.
   */
  protected <V, E> PgxFuture<Pair<SparkRddAdapter<V>, SparkRddAdapter<E>>>
      writeToJavaRddsAsyncBase(Class<V> vertexBeanClass, Class<E> edgeBeanClass,
                               String graphName)
      throws ExecutionException, InterruptedException, IllegalClassFormatException,
      NoSuchMethodException {

    final TwoTablesSparkGraphConfig config =
        buildConfig(vertexBeanClass,
            edgeBeanClass).build();

    PgxFuture<Pair<SparkRddAdapter<GraphVertexTableTuple>, SparkRddAdapter<GraphEdgeTableTuple>>>
        writePromise = writeToJavaRddsInternalAsync(config, graphName);

    return writePromise.thenApply((rddPair) -> {

      // The bean conversion is a lazy transformation over the cached tuple RDD, so later actions
      // re-run only this conversion, not the transfer from the server.
      SparkRddAdapter<V> vertexRdd = rddPair.getFirst()
          .mapPartitionsWithIndex(new TableConvertMapPartition<>(vertexBeanClass), true);

      SparkRddAdapter<E> edgeRdd = rddPair.getSecond()
          .mapPartitionsWithIndex(new TableConvertMapPartition<>(edgeBeanClass), true);

      return new Pair<>(vertexRdd, edgeRdd);
    });
  }

  /**
   * Same as the overload above but passes a per-table row factory, typed as Object, to each
   * TableConvertMapPartition.
   */
  protected <V, E> PgxFuture<Pair<SparkRddAdapter<V>, SparkRddAdapter<E>>>
      writeToJavaRddsAsyncBase(Class<V> vertexBeanClass, Object vRowFactory,
                               Class<E> edgeBeanClass, Object eRowFactory,
                               String graphName)
      throws ExecutionException, InterruptedException, IllegalClassFormatException,
      NoSuchMethodException {

    final TwoTablesSparkGraphConfig config =
        buildConfig(vertexBeanClass,
            edgeBeanClass).build();

    PgxFuture<Pair<SparkRddAdapter<GraphVertexTableTuple>, SparkRddAdapter<GraphEdgeTableTuple>>>
        writePromise = writeToJavaRddsInternalAsync(config, graphName);

    return writePromise.thenApply((rddPair) -> {

      SparkRddAdapter<V> vertexRdd = rddPair.getFirst()
          .mapPartitionsWithIndex(
              new TableConvertMapPartition<>(vertexBeanClass,
                  vRowFactory), true);

      SparkRddAdapter<E> edgeRdd = rddPair.getSecond()
          .mapPartitionsWithIndex(
              new TableConvertMapPartition<>(edgeBeanClass,
                  eRowFactory), true);

      return new Pair<>(vertexRdd, edgeRdd);
    });
  }

  /**
   * Blocking form that returns the raw tuple RDDs; failures of the store or of the receiving jobs
   * surface through get as ExecutionException.
   */
  protected Pair<SparkRddAdapter<GraphVertexTableTuple>, SparkRddAdapter<GraphEdgeTableTuple>>
      writeToJavaRddsBase(TwoTablesSparkGraphConfig graphConfig, String graphName)
      throws ExecutionException, InterruptedException {

    return writeToJavaRddsInternalAsync(graphConfig, graphName).get();
  }

  /**
   * Entry point for a caller that already has a config; returns tuple RDDs with no bean
   * conversion.
   */
  public PgxFuture<Pair<SparkRddAdapter<GraphVertexTableTuple>, SparkRddAdapter<GraphEdgeTableTuple>>>
      writeToJavaRddsAsync(TwoTablesSparkGraphConfig graphConfig,
                           String graphName)
      throws ExecutionException, InterruptedException {

    return writeToJavaRddsInternalAsync(graphConfig, graphName);
  }

  /**
   * Store pipeline: both receiving stages and the store command hang off listenersPromise alone,
   * so the vertex and edge receiving jobs and the server's store run concurrently. The result
   * pairs the two cached RDDs once the store and both stages have completed.
   */
  protected PgxFuture<Pair<SparkRddAdapter<GraphVertexTableTuple>, SparkRddAdapter<GraphEdgeTableTuple>>>
      writeToJavaRddsInternalAsync(TwoTablesSparkGraphConfig graphConfig, String graphName)
      throws ExecutionException, InterruptedException {

    // Start PGX server processing
    PgxFuture<Pair<List<DataListener>, List<DataListener>>> listenersPromise =
        core.createListeners(getPgxSession().getId(), graphConfig, false);

    // Stream out vertices
    final ExecutorService executorService = core.getContext().getExecutorService();

    PgxFuture<SparkRddAdapter<GraphVertexTableTuple>>
        verticesPromise = listenersPromise.thenApplyAsync(listeners -> {
      LOG.debug("vertex listeners: {}", listeners.getFirst());
      // Builds indices 0..n-1 for n node workers; e.g. 3 workers give [0, 1, 2] split into 3
      // partitions, so one receiving task runs per worker.
      List<Integer> vList = new ArrayList<>(graphConfig.getNumSparkNodeWorkers());
      for (int i = 0; i < graphConfig.getNumSparkNodeWorkers(); i++) {
        vList.add(i);
      }
      final SparkRddAdapter<Integer>
          baseVertexRdd =
          sparkAdapter.parallelize(getSparkContext(), vList,
              graphConfig.getNumSparkNodeWorkers());

      // Each task gets its own copy of the vertex listener list; what a partition fetches is
      // decided inside TableReceiveAndWriteMapPartition.
      final SparkRddAdapter<GraphVertexTableTuple> vertexRdd =
          baseVertexRdd.mapPartitionsWithIndex(
              new TableReceiveAndWriteMapPartition<>(new ArrayList<>(listeners.getFirst())),
              true);
      // Cache before count: the count runs the receiving job once and keeps its output, so later
      // actions on the returned RDD read the cached partitions where Spark still holds them
      // instead of recomputing, which would receive again.
      vertexRdd.cache();
      vertexRdd.count(); // force computation; the count itself is not needed

      return vertexRdd;
    }, executorService);

    // Stream out edges
    PgxFuture<SparkRddAdapter<GraphEdgeTableTuple>>
        edgesPromise = listenersPromise.thenApplyAsync(listeners -> {
          LOG.debug("edge listeners: {}", listeners.getSecond());
          // Same one-index-per-partition layout as for vertices, sized by the edge worker count.
          List<Integer> eList = new ArrayList<>(graphConfig.getNumSparkEdgeWorkers());
          for (int i = 0; i < graphConfig.getNumSparkEdgeWorkers(); i++) {
            eList.add(i);
          }

          final SparkRddAdapter<Integer>
              baseEdgeRdd                    =
              sparkAdapter.parallelize(getSparkContext(), eList,
                  graphConfig.getNumSparkEdgeWorkers());

          final SparkRddAdapter<GraphEdgeTableTuple> edgeRdd =
              baseEdgeRdd.mapPartitionsWithIndex(
                  new TableReceiveAndWriteMapPartition<>(new ArrayList<>(listeners.getSecond())),
                  true);

          edgeRdd.cache();
          edgeRdd.count(); // force computation; the count itself is not needed
          return edgeRdd;
        }, executorService);

    // Send the store command once the listeners exist
    PgxFuture<?> storePromise = listenersPromise.thenCompose((arg) -> {
      LOG.debug("Graph store command sent");
      return core.storeGraphWithProperties(getPgxSession().getId(), graphName, graphConfig, true);
    });

    // a store that PGX fails or rejects fails the write with its cause, even while the tasks wait for data
    return storePromise.thenCompose(stored -> verticesPromise.thenCombine(edgesPromise,
        (vertexRddArg, edgeRddArg) -> new Pair<>(vertexRddArg, edgeRddArg)));
  }

  /**
   * Config for pre-built table tuples. The first check, read with && binding tighter than ||,
   * rejects both schemes being null or both RDDs being null; the next four require each scheme to
   * come with its RDD and each RDD with its scheme, e.g. a vertex scheme with a null vertexRdd
   * throws the schema-but-no-data error.
   */
  protected TwoTablesSparkGraphConfigBuilder
      buildConfig(GraphTableScheme vScheme, SparkRddAdapter<GraphVertexTableTuple> vertexRdd,
          GraphTableScheme eScheme, SparkRddAdapter<GraphEdgeTableTuple> edgeRdd) {

    if ((vScheme == null && eScheme == null) || vertexRdd == null && edgeRdd == null) {
      throw new PgxSparkRuntimeException("SPARK_LOADER_BOTH_VERTEX_AND_EDGE_RDDS_CANNOT_BE_NULL");
    }

    if (vScheme != null && vertexRdd == null) {
      throw new PgxSparkRuntimeException("SPARK_LOADER_PROVIDED_VERTEX_SCHEMA_BUT_NO_DATA");
    }

    if (vScheme == null && vertexRdd != null) {
      throw new PgxSparkRuntimeException("SPARK_LOADER_PROVIDED_VERTEX_DATA_BUT_NO_SCHEMA");
    }

    if (eScheme != null && edgeRdd == null) {
      throw new PgxSparkRuntimeException("SPARK_LOADER_PROVIDED_EDGE_SCHEMA_BUT_NO_DATA");
    }

    if (eScheme == null && edgeRdd != null) {
      throw new PgxSparkRuntimeException("SPARK_LOADER_PROVIDED_EDGE_DATA_BUT_NO_SCHEMA");
    }

    // Worker counts equal the RDD partition counts, 0 for an absent table; e.g. 8 vertex
    // partitions and no edge RDD give 8 node workers and 0 edge workers.
    final Pair<Integer, Integer> numWorkers = adjustNumWorkers(vertexRdd, edgeRdd);
    final int numVPartitions = numWorkers.getFirst();
    final int numEPartitions = numWorkers.getSecond();

    TwoTablesSparkGraphConfigBuilder builder = buildConfig(vScheme, eScheme);
    builder.setNumSparkNodeWorkers(numVPartitions).setNumSparkEdgeWorkers(numEPartitions);

    return builder;
  }

  /**
   * Derives table schemes from the bean classes with GraphTableScheme.extractScheme, which can
   * throw the declared reflection exceptions; a null class means that table is skipped, but both
   * may not be null.
   */
  protected <V, E> TwoTablesSparkGraphConfigBuilder buildConfig(Class<V> vertexBeanClass,
                                                                Class<E> edgeBeanClass)
      throws IllegalClassFormatException, NoSuchMethodException {

    if (vertexBeanClass == null && edgeBeanClass == null) {
      throw new PgxSparkRuntimeException("SPARK_LOADER_BOTH_VERTEX_AND_EDGE_RDDS_CANNOT_BE_NULL");
    }

    GraphTableScheme vScheme = vertexBeanClass == null ? null : GraphTableScheme.extractScheme(vertexBeanClass);
    GraphTableScheme eScheme = edgeBeanClass == null ? null : GraphTableScheme.extractScheme(edgeBeanClass);

    return buildConfig(vScheme, eScheme);
  }

  /**
   * Merges up to two table schemes into one config builder: the vertex id type comes from
   * whichever scheme is present and must agree when both are, skip flags mark absent tables, and
   * properties, label loading and edge-key mapping are copied from each present scheme.
   */
  protected TwoTablesSparkGraphConfigBuilder
      buildConfig(GraphTableScheme vScheme, GraphTableScheme eScheme) {

    // Check if vertex and edge schemas are valid
    if (vScheme == null && eScheme == null) {
      throw new PgxSparkRuntimeException("SPARK_LOADER_BOTH_VERTEX_AND_EDGE_RDDS_CANNOT_BE_NULL");
    }

    // Check to make sure they are compatible
    final IdType vertexIdType;
    // E.g. a vertex scheme with LONG ids and an edge scheme with STRING ids throw the mismatch
    // error.
    if (vScheme != null && eScheme != null) {
      if (vScheme.getVertexIdType() != eScheme.getVertexIdType()) {
        throw new PgxSparkRuntimeException("SPARK_LOADER_VERTEX_ID_IN_VERTEX_AND_EDGE_TABLE_MISMATCH");
      } else {
        vertexIdType = vScheme.getVertexIdType();
      }
    } else if (vScheme != null) {
      vertexIdType = vScheme.getVertexIdType();
    } else { // vScheme == null
      // Non-null here, because the check above rejected both schemes being null.
      vertexIdType = eScheme.getVertexIdType();
    }

    // Worker counts are not set here; callers that have RDDs set them afterwards from partition
    // counts.
    TwoTablesSparkGraphConfigBuilder builder = GraphConfigBuilder.forTwoTablesSpark()
        .setVertexIdType(vertexIdType)
        .setDatastore(TwoTablesDatastore.SPARK)
        .setSkipNodes(vScheme == null)
        .setSkipEdges(eScheme == null);

    if (vScheme != null) {
      vScheme.getPropertySchemes().forEach(x -> builder.addVertexProperty(x.getName(), x.getType()));
      builder.setLoadVertexLabels(vScheme.getHasLabel());
    }

    if (eScheme != null) {
      eScheme.getPropertySchemes().forEach(x -> builder.addEdgeProperty(x.getName(), x.getType()));
      builder.setLoadEdgeLabel(eScheme.getHasLabel());
      builder.setCreateEdgeIdMapping(eScheme.getLoadKey());
    }

    return builder;
  }

  /**
   * Lowercases each candidate but not columnName, so the caller passes the name already trimmed
   * and lowercased, as buildConfig does.
   */
  private static boolean anyColumnMatch(List<String> candidates, String columnName) {
    return candidates.stream().anyMatch(it -> it.toLowerCase().equals(columnName));
  }

  /**
   * Returns a builder for creating a {@link TwoTablesSparkGraphConfig vertex-centric
   * graph configuration for two-tables graphs} for Spark on the basis of the provided vertex and
   * edge schemes.
   *
   * @param vScheme the {@link List} of {@link Pair} of {@link String} and {@link PropertyType}
   * giving the vertex properties (names and type)
   * @param eScheme the {@link List} of {@link Pair} of {@link String} and {@link PropertyType}
   * giving the edge properties (names and type)
   * @return an instance of {@link TwoTablesSparkGraphConfigBuilder} initialized accordingly
   */
  protected TwoTablesSparkGraphConfigBuilder buildConfig(List<Pair<String, PropertyType>> vScheme,
                                                         List<Pair<String, PropertyType>> eScheme) {
    // Check if vertex and edge schemas are valid
    if (vScheme == null && eScheme == null) {
      throw new PgxSparkRuntimeException("SPARK_LOADER_BOTH_VERTEX_AND_EDGE_SCHEMAS_CANNOT_BE_NULL");
    }

    TwoTablesSparkGraphConfigBuilder
        builder =
        GraphConfigBuilder.forTwoTablesSpark().setDatastore(TwoTablesDatastore.SPARK);

    // Classifies each vertex field by name: an id column sets the id type, a label column turns
    // label loading on, and anything else becomes a vertex property. The id type found here is
    // kept for checking the edge endpoint columns below; it stays null when no vertex field is an
    // id column.
    IdType vertexIdType = null;
    if (vScheme != null) {
      for (Pair<String, PropertyType> field : vScheme) {
        String fieldName = field.getFirst();
        PropertyType type = field.getSecond();
        String loweredColName = fieldName.trim().toLowerCase();
        if (anyColumnMatch(validVertexIdColumnNames, loweredColName)) {
          vertexIdType = TypeConverter.getIdTypeForPropertyType(type);
          builder.setVertexIdType(vertexIdType);
        } else if (anyColumnMatch(validVertexLabelColumnNames, loweredColName)) {
          builder.setLoadVertexLabels(true);
        } else {
          // Property names keep their original spelling; only the matching uses the trimmed,
          // lowercased form.
          builder.addNodeProperty(fieldName, type);
        }
      }
    }

    if (eScheme != null) {
      for (Pair<String, PropertyType> field : eScheme) {
        String fieldName = field.getFirst();
        PropertyType type = field.getSecond();
        String loweredColName = fieldName.trim().toLowerCase();
        // For edge fields, an id column enables edge-id mapping, a source or destination column
        // fixes the vertex id type, a label column enables edge labels, and others become edge
        // properties; id and label columns are never added as properties.
        if (anyColumnMatch(validEdgeIdColumnNames, loweredColName)) {
          builder.setCreateEdgeIdMapping(true);
        } else if (anyColumnMatch(validSourceVertexIdColumnNames, loweredColName)
            || anyColumnMatch(validDestinationVertexIdColumnNames, loweredColName)) {
          IdType idType = TypeConverter.getIdTypeForPropertyType(type);
          // Endpoint types must agree with the vertex id type and with each other; e.g. if the
          // vertex id field and the edge srcid field map to different IdTypes, this throws the
          // mismatch error.
          if (vertexIdType != null && vertexIdType != idType) {
            throw new PgxSparkRuntimeException("SPARK_LOADER_VERTEX_ID_IN_VERTEX_AND_EDGE_TABLE_MISMATCH");
          }
          vertexIdType = idType;
          builder.setVertexIdType(idType);
        } else if (anyColumnMatch(validEdgeLabelColumnNames, loweredColName)) {
          builder.setLoadEdgeLabel(true);
        } else {
          builder.addEdgeProperty(fieldName, type);
        }
      }
    }

    // Skip flags follow which field lists were given, so a null list yields a config that skips
    // that table.
    builder.setSkipNodes(vScheme == null).setSkipEdges(eScheme == null);
    return builder;
  }

  /**
   * Bean-class variant: worker counts come from the RDD partition counts, everything else from the
   * schemes of the bean classes.
   */
  protected <V, E> TwoTablesSparkGraphConfigBuilder buildConfig(Class<V> vertexBeanClass,
      SparkRddAdapter<V> vertexRdd,
      Class<E> edgeBeanClass,
      SparkRddAdapter<E> edgeRdd)
      throws IllegalClassFormatException, NoSuchMethodException {

    final Pair<Integer, Integer>
        numWorkers =
        adjustNumWorkers(vertexRdd, edgeRdd);
    TwoTablesSparkGraphConfigBuilder
        builder =
        buildConfig(vertexBeanClass, edgeBeanClass);

    builder.setNumSparkNodeWorkers(numWorkers.getFirst()).setNumSparkEdgeWorkers(
        numWorkers.getSecond());

    return builder;
  }

  /**
   * Field-list variant used with row RDDs; the skip flags are set again from RDD nullness,
   * overriding those buildConfig derived from the field lists, so a table with fields but no RDD
   * is skipped.
   */
  protected <RowType> TwoTablesSparkGraphConfigBuilder getTwoTablesSparkGraphConfigBuilder(
      SparkRddAdapter<RowType> vRDD, SparkRddAdapter<RowType> eRDD,
      List<Pair<String, PropertyType>> vFields, List<Pair<String, PropertyType>> eFields) {
    Pair<Integer, Integer> numWorkers = adjustNumWorkers(vRDD, eRDD);
    final int numVPartitions = numWorkers.getFirst();
    final int numEPartitions = numWorkers.getSecond();

    TwoTablesSparkGraphConfigBuilder builder = buildConfig(vFields, eFields);

    builder.setNumSparkNodeWorkers(numVPartitions).setNumSparkEdgeWorkers(numEPartitions)
        .setSkipNodes(vRDD == null).setSkipEdges(eRDD == null);

    return builder;
  }

  /**
   * Uses each RDD's partition count unchanged as its worker count; the default parallelism is only
   * logged beside the total, e.g. "Cores: 16, Partitions: 12" for 8 vertex and 4 edge partitions.
   */
  protected Pair<Integer, Integer> adjustNumWorkers(SparkRddAdapter<?> vertexRdd,
                                                    SparkRddAdapter<?> edgeRdd) {
    int numVPartitions = vertexRdd == null ? 0 : vertexRdd.getNumPartitions();
    int numEPartitions = edgeRdd == null ? 0 : edgeRdd.getNumPartitions();
    LOG.info("Cores: {}, Partitions: {}", sparkAdapter.defaultParallelism(getSparkContext()),
        numVPartitions + numEPartitions);
    return new Pair<>(numVPartitions, numEPartitions);
  }

  /**
   * Builds the ordered column list for a vertex frame: key column first, typed from the vertex id
   * type, then the label column if enabled, then one column per vertex property.
   * convertVertexRddToFrame fills rows in this order and mapVertexRdd reads rows in it.
   */
  protected List<Pair<String, String>>
      extractVertexSchemeFromGraphConfig(TwoTablesSparkGraphConfig config) {
    boolean enableLabel = config.isVertexLabelsLoadingEnabled();

    List<Pair<String, String>> scheme = new ArrayList<>();

    // Only INTEGER, LONG and STRING keys can be exported; any other id type throws
    // UNSUPPORTED_KEY_TYPE.
    switch (config.getVertexIdType()) {
      case INTEGER:
        scheme.add(new Pair<>(
            TableColumnNames.getDefaultVertexKeyColName(), INT_TYPENAME));
        break;
      case LONG:
        scheme.add(new Pair<>(
            TableColumnNames.getDefaultVertexKeyColName(), LONG_TYPENAME));
        break;
      case STRING:
        scheme.add(new Pair<>(
            TableColumnNames.getDefaultVertexKeyColName(), STRING_TYPENAME));
        break;
      default:
        throw new PgxSparkRuntimeException(ErrorMessages
            .getMessage("UNSUPPORTED_KEY_TYPE", config.getVertexIdType()));
    }

    // function call to add label and props to schema
    addLabelAndPropertiesToSchema(enableLabel, scheme,
        TableColumnNames.getDefaultVertexLabelColName(),
        config.getVertexProps());

    return scheme;
  }

  /**
   * Edge frame column order: edge key, always long, if keys are loaded; from-vertex and to-vertex
   * columns of the vertex id type; label if enabled; then edge properties. E.g. keys on, STRING
   * ids, labels on and 2 properties give 6 columns.
   */
  protected List<Pair<String, String>>
      extractEdgeSchemeFromGraphConfig(TwoTablesSparkGraphConfig config) {
    boolean enableKey = config.isLoadEdgeKeys();
    boolean enableLabel = config.isEdgeLabelLoadingEnabled();

    List<Pair<String, String>> scheme = new ArrayList<>();

    // Edge key
    if (enableKey) {
      scheme.add(new Pair<>(
          TableColumnNames.getDefaultEdgeKeyColName(), LONG_TYPENAME));
    }

    // add the from and to vertex columns with the vertex key type
    switch (config.getVertexIdType()) {
      case INTEGER:
        scheme.add(new Pair<>(
            TableColumnNames.getDefaultFromVertexKeyColName(), INT_TYPENAME));
        scheme.add(new Pair<>(
            TableColumnNames.getDefaultToVertexKeyColName(), INT_TYPENAME));
        break;
      case LONG:
        scheme.add(new Pair<>(
            TableColumnNames.getDefaultFromVertexKeyColName(), LONG_TYPENAME));
        scheme.add(new Pair<>(
            TableColumnNames.getDefaultToVertexKeyColName(), LONG_TYPENAME));
        break;
      case STRING:
        scheme.add(new Pair<>(
            TableColumnNames.getDefaultFromVertexKeyColName(), STRING_TYPENAME));
        scheme.add(new Pair<>(
            TableColumnNames.getDefaultToVertexKeyColName(), STRING_TYPENAME));
        break;
      default:
        throw new PgxSparkRuntimeException(ErrorMessages
            .getMessage("UNSUPPORTED_KEY_TYPE", config.getVertexIdType()));
    }

    // function call to add label and props to schema
    addLabelAndPropertiesToSchema(enableLabel, scheme,
        TableColumnNames.getDefaultEdgeLabelColName(),
        config.getEdgeProps());

    return scheme;
  }

  /**
   * Appends the optional string label column and then each property in the iteration order of
   * props; LOCAL_DATE maps to "date", and any other type to its toString() name.
   */
  private static void addLabelAndPropertiesToSchema(boolean enableLabel,
                                                    List<Pair<String, String>> scheme,
                                                    String labelColumnName,
                                                    Collection<GraphPropertyConfig> props) {
    // add label
    if (enableLabel) {
      scheme.add(new Pair<>(labelColumnName, STRING_TYPENAME));
    }

    // add properties
    for (GraphPropertyConfig prop : props) {
      if (prop.getType().equals(PropertyType.LOCAL_DATE)) {
        scheme.add(new Pair<>(prop.getName(), DATE_TYPENAME));
      } else {
        scheme.add(new Pair<>(prop.getName(), prop.getType().toString()));
      }
    }
  }

  /**
   * Turns vertex tuples into frame rows shaped as [id, label if enabled, properties...], matching
   * extractVertexSchemeFromGraphConfig; rowFactory builds each row and frameCreator receives the
   * row RDD with the scheme. The tuple-to-row map is a lazy RDD transformation.
   */
  protected <F, RowType> F convertVertexRddToFrame(TwoTablesSparkGraphConfig config,
                                                   SparkRddAdapter<GraphVertexTableTuple>
                                                       vertexRdd,
                                                   SerializableFunction<Object[], RowType>
                                                       rowFactory,
                                                   TriFunction<SQLContextType,
                                                       SparkRddAdapter<RowType>,
                                                       List<Pair<String, String>>,
                                                       F>
                                                       frameCreator) {
    // Same lazy creation as getSparkSqlContext; frameCreator receives the context through that
    // getter below.
    if (sparkSqlContext == null) {
      sparkSqlContext = sparkAdapter.createSqlContextFromSparkContext(sparkContext);
    }
    boolean enableLabel = config.isVertexLabelsLoadingEnabled();

    // convert data into DataFrame rows
    // transform remote RDD to spark RDD of rows

    // get schema for export
    List<Pair<String, String>> scheme = extractVertexSchemeFromGraphConfig(config);

    SparkRddAdapter<RowType>
        rowRdd =
        vertexRdd.map(tuple -> {
          // Capacity covers the id plus the properties; a label, if present, just grows the list.
          List<Object> args = new ArrayList<>(tuple.getNumProperties() + 1);
          args.add(tuple.getId());
          fillSparkTableTuple(enableLabel, tuple, args);
          // Passing a new Object[0] lets toArray allocate an array of the exact size.
          return rowFactory.apply(args.toArray(new Object[0]));
        });

    return frameCreator.apply(getSparkSqlContext(), rowRdd, scheme);
  }

  protected <F, RowType> F convertEdgeRddToFrame(TwoTablesSparkGraphConfig config,
                                                 SparkRddAdapter<GraphEdgeTableTuple> edgeRdd,
                                                 SerializableFunction<Object[], RowType> rowFactory,
                                                 TriFunction<SQLContextType,
                                                     SparkRddAdapter<RowType>,
                                                     List<Pair<String, String>>,
                                                     F>
                                                     frameCreator) {
    if (sparkSqlContext == null) {
      sparkSqlContext = sparkAdapter.createSqlContextFromSparkContext(sparkContext);
    }
    boolean enableKey = config.isLoadEdgeKeys();
    boolean enableLabel = config.isEdgeLabelLoadingEnabled();

    // get schema for export
    List<Pair<String, String>> scheme = extractEdgeSchemeFromGraphConfig(config);

    // compute the number of columns that will be in the final graph
    int numFinalCols = scheme.size();

    // convert data into DataFrame rows for output
    // transform remote RDD to spark RDD of rows
    SparkRddAdapter<RowType>
        rowRdd =
        edgeRdd.map(tuple -> {
          // Sized from the scheme computed on the driver, so each row list matches the final
          // column count; numFinalCols is captured by the lambda and shipped with it.
          List<Object> args = new ArrayList<>(numFinalCols);
          // add edge key
          if (enableKey) {
            // Edge key first when enabled, matching the scheme order; srcId then fills the
            // from-vertex column and dstId the to-vertex column.
            args.add(tuple.getKey());
          }
          // add src and dst id
          args.add(tuple.getSrcId());
          args.add(tuple.getDstId());

          fillSparkTableTuple(enableLabel, tuple, args);

          return rowFactory.apply(args.toArray(new Object[0]));
        });

    return frameCreator.apply(getSparkSqlContext(), rowRdd, scheme);
  }

  /**
   * Appends the label (if enabled) and the properties of a tuple, converting LocalDateTime
   * values to Timestamp and LocalDate values to Date.
   *
   * @param enableLabel if the tuple has label
   * @param tuple       tuple value
   * @param args        array of properties. They are all appended to this list
   */
  static void fillSparkTableTuple(boolean enableLabel, GraphTableTuple tuple, List<Object> args) {
    // add label
    if (enableLabel) {
      // Label goes before the properties, matching the label column placed ahead of the property
      // columns in the schemes.
      args.add(tuple.getLabel());
    }

    // LocalDateTime and LocalDate entries are replaced by java.sql Timestamp and Date in the list
    // returned by getProperties, then the whole list is appended; a null list adds no property
    // values.
    List<Serializable> properties = tuple.getProperties();
    if (properties != null) {
      for (int i = 0; i < properties.size(); i++) {
        if (properties.get(i) instanceof LocalDateTime) {
          properties.set(i, Timestamp.valueOf((LocalDateTime) properties.get(i)));
        } else if (properties.get(i) instanceof LocalDate) {
          properties.set(i, Date.valueOf((LocalDate) properties.get(i)));
        }
      }
      args.addAll(properties);
    }
  }

  /**
   * Returns its argument so it can wrap a value inline; message is an ErrorMessages key, not
   * literal text.
   */
  private static <T> T throwIfNull(T o, String message) {
    if (o == null) {
      throw new PgxSparkRuntimeException(ErrorMessages
          .getMessage(message));
    }
    return o;
  }

  /**
   * Reverse of convertVertexRddToFrame: reads each row by position, with the key at column 0 typed
   * by the vertex id type, then label and properties through fillTableTuple. It runs lazily on the
   * executors, so a null key or label throws PgxSparkRuntimeException only when an action
   * evaluates the RDD.
   */
  protected SparkRddAdapter<GraphVertexTableTuple> mapVertexRdd(
      TwoTablesSparkGraphConfig config,
      SparkRddAdapter<SparkRowAdapter> javaRddOfDataFrame) {

    boolean enableLabel = config.isVertexLabelsLoadingEnabled();
    IdType keyType = config.getVertexIdType();
    List<GraphPropertyConfig> propertyConfigs = config.getVertexProps();

    return javaRddOfDataFrame
        .map(row ->
        {
          int colIdx = 0;
          GraphVertexTableTuple tuple = new GraphVertexTableTuple();

          //add vertex key
          switch (keyType) {
            case INTEGER:
              Integer v = row.getInt(colIdx++);
              tuple.setId(throwIfNull(v, "SPARK_LOADER_NULL_VERTEX_ID_FOUND"));
              break;
            case LONG:
              Long vL = row.getLong(colIdx++);
              tuple.setId(throwIfNull(vL, "SPARK_LOADER_NULL_VERTEX_ID_FOUND"));
              break;
            case STRING:
              String vS = row.getString(colIdx++);
              tuple.setId(throwIfNull(vS, "SPARK_LOADER_NULL_VERTEX_ID_FOUND"));
              break;
            default:
              throw new PgxSparkRuntimeException(ErrorMessages
                  .getMessage("UNSUPPORTED_KEY_TYPE", keyType));
          }

          fillTableTuple("SPARK_LOADER_NULL_VERTEX_LABEL_FOUND", enableLabel, propertyConfigs, row,
              colIdx, tuple);

          return tuple;
        });
  }

  /**
   * Reverse of convertEdgeRddToFrame with the same column order; e.g. keys on, LONG ids and a
   * label give the key at 0, source at 1, destination at 2, label at 3 and properties from 4.
   */
  protected SparkRddAdapter<GraphEdgeTableTuple> mapEdgeRdd(
      TwoTablesSparkGraphConfig config,
      SparkRddAdapter<SparkRowAdapter> javaRddOfDataFrame) {

    boolean enableKey = config.isLoadEdgeKeys();
    boolean enableLabel = config.isEdgeLabelLoadingEnabled();
    IdType keyType = config.getVertexIdType();
    List<GraphPropertyConfig> propertyConfigs = config.getEdgeProps();

    return javaRddOfDataFrame
        .map(row ->
        {
          int colIdx = 0;
          GraphEdgeTableTuple tuple = new GraphEdgeTableTuple();

          // add edge key
          if (enableKey) {
            // The edge key is read as long whatever the vertex id type, matching the long key
            // column in the edge scheme.
            Long edgeKey = row.getLong(colIdx++);
            tuple.setKey(throwIfNull(edgeKey, "SPARK_LOADER_NULL_EDGE_ID_FOUND"));
          }

          //add vertex keys
          switch (keyType) {
            // Both endpoints are read before either null check, and arguments evaluate left to
            // right, so a row missing both reports the source first.
            case INTEGER:
              Integer src = row.getInt(colIdx++);
              Integer dst = row.getInt(colIdx++);
              tuple.setId(
                  throwIfNull(src, "SPARK_LOADER_NULL_SOURCE_VERTEX_ID_FOUND"),
                  throwIfNull(dst, "SPARK_LOADER_NULL_DESTINATION_VERTEX_ID_FOUND")
              );
              break;
            case LONG:
              Long srcL = row.getLong(colIdx++);
              Long dstL = row.getLong(colIdx++);
              tuple.setId(
                  throwIfNull(srcL, "SPARK_LOADER_NULL_SOURCE_VERTEX_ID_FOUND"),
                  throwIfNull(dstL, "SPARK_LOADER_NULL_DESTINATION_VERTEX_ID_FOUND")
              );
              break;
            case STRING:
              String srcS = row.getString(colIdx++);
              String dstS = row.getString(colIdx++);
              tuple.setId(
                  throwIfNull(srcS, "SPARK_LOADER_NULL_SOURCE_VERTEX_ID_FOUND"),
                  throwIfNull(dstS, "SPARK_LOADER_NULL_DESTINATION_VERTEX_ID_FOUND")
              );
              break;
            default:
              throw new PgxSparkRuntimeException(ErrorMessages
                  .getMessage("UNSUPPORTED_KEY_TYPE", keyType));
          }

          fillTableTuple("SPARK_LOADER_NULL_EDGE_LABEL_FOUND", enableLabel, propertyConfigs, row,
              colIdx, tuple);

          return tuple;
        });
  }

  /**
   * colIdx is a local copy, so advancing it past the label does not affect the caller. Properties
   * are the remaining cells, and cell i maps to propertyConfigs[i - colIdx]; e.g. with the label
   * at 1, the cell at 2 uses config 0. Timestamp and Date cells become LocalDateTime and LocalDate
   * with the TIMESTAMP and LOCAL_DATE types whatever the configured type; other cells take the
   * configured type.
   */
  private static void fillTableTuple(String nullLabelMessage,
                                     boolean enableLabel,
                                     List<GraphPropertyConfig> propertyConfigs,
                                     SparkRowAdapter row,
                                     int colIdx,
                                     GraphTableTuple tuple) {
    // add label
    if (enableLabel) {
      String label = row.getString(colIdx++);
      tuple.setLabel(throwIfNull(label, nullLabelMessage));
    }

    // add columns
    final int numberOfColumns = row.length(); // colIdx indexes on the original row
    for (int i = colIdx; i < numberOfColumns; i++) {
      if (row.get(i) instanceof Timestamp) {
        tuple.addProperty(PropertyType.TIMESTAMP, ((Timestamp) row.get(i))
            .toLocalDateTime());
      } else if (row.get(i) instanceof Date) {
        tuple.addProperty(PropertyType.LOCAL_DATE, ((Date) row.get(i))
            .toLocalDate());
      } else {
        tuple.addProperty(propertyConfigs.get(i - colIdx).getType(), row.get(i));
      }
    }
  }

  /**
   * Subclass hook invoked as the last step of construction, after sparkVersion and the column-name
   * lists are set.
   */
  protected abstract void checkVersion();
}
