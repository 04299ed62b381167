/*
 * Drives PgxSparkContext loading from Spark into a PGX graph for each input form: data frames,
 * bean RDDs and Datasets, and tuple RDDs with explicit schemes. Where the API allows, each load is
 * followed by writing the graph back and comparing the result with the input. Failure cases check
 * the error keys for null ids, null labels and missing inputs through assertFailsWith. Lower-level
 * tests call the partition function and a serialized PgxConnection directly against listeners the
 * session creates, then complete the load with readGraphWithPropertiesAsync. Every test shares the
 * one Spark context and PgxSparkContext from SparkTestSupport and loads under its own graph name.
 */
package oracle.pgx.api.spark2;

import static oracle.pgx.api.spark2.SparkTestSupport.PGX;
import static oracle.pgx.api.spark2.SparkTestSupport.SC;
import static oracle.pgx.api.spark2.SparkTestSupport.SQL;
import static oracle.pgx.api.spark2.SparkTestSupport.assertFailsWith;
import static oracle.pgx.api.spark2.SparkTestSupport.describe;
import static oracle.pgx.api.spark2.SparkTestSupport.sorted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphEdgeTableTuple;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTupleFactory;
import oracle.pgx.api.GraphVertexTableTuple;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.api.spark2.SparkTestSupport.Knows;
import oracle.pgx.api.spark2.SparkTestSupport.Likes;
import oracle.pgx.api.spark2.SparkTestSupport.Person;
import oracle.pgx.api.spark2.internal.Spark2RddAdapter;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphConfigBuilder;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.spark.connection.PgxConnection;
import oracle.pgx.spark.table.GraphTableEot;
import oracle.pgx.spark.transformers.TableConvertFromStringMapPartition;
import oracle.pgx.spark.transformers.TableReadAndSendMapPartition;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.Test;

@SuppressWarnings("deprecation")
public class PgxSparkContextReadTest {

  /**
   * Columns are id, label, then the properties. The same schema is passed to writeToDataframes, so
   * the rows written back can be compared with VERTEX_ROWS value for value.
   */
  private static final StructType VERTEX_SCHEMA = new StructType()
      .add("id", DataTypes.LongType).add("label", DataTypes.StringType).add("age", DataTypes.IntegerType)
      .add("score", DataTypes.DoubleType).add("name", DataTypes.StringType).add("birthday", DataTypes.DateType)
      .add("joined", DataTypes.TimestampType);
  /**
   * Three vertices with two labels. Alice's timestamp carries milliseconds, so the round trip also
   * checks fractional seconds.
   */
  private static final List<Row> VERTEX_ROWS = Arrays.asList(
      RowFactory.create(1L, "person", 30, 0.5, "Alice", Date.valueOf("1990-04-01"),
          Timestamp.valueOf("2020-01-02 03:04:05.678")),
      RowFactory.create(2L, "person", 41, 1.5, "Bob", Date.valueOf("1985-12-24"),
          Timestamp.valueOf("2021-06-30 23:59:59")),
      RowFactory.create(3L, "robot", 2, -3.0, "R2", Date.valueOf("2001-07-15"),
          Timestamp.valueOf("1999-12-31 00:00:00")));
  /**
   * Edge columns lead with the edge key, then the source and destination ids. Both edges point at
   * vertices in VERTEX_ROWS.
   */
  private static final StructType EDGE_SCHEMA = new StructType()
      .add("id", DataTypes.LongType).add("srcid", DataTypes.LongType).add("dstid", DataTypes.LongType)
      .add("label", DataTypes.StringType).add("weight", DataTypes.DoubleType);
  private static final List<Row> EDGE_ROWS = Arrays.asList(
      RowFactory.create(10L, 1L, 2L, "knows", 0.25), RowFactory.create(11L, 2L, 3L, "owns", 1.0));

  /**
   * The same three vertices as VERTEX_ROWS, in bean form.
   */
  private static final List<Person> PEOPLE = Arrays.asList(
      new Person(1, "person", "Alice", 30), new Person(2, "person", "Bob", 41), new Person(3, "robot", "R2", 2));

  @Test
  public void readsDataFramesAndStoresThemBack() throws Exception {
    // readAsync returns a future; get blocks until the load has finished.
    PgxGraph graph = PGX.readAsync(SQL.createDataFrame(VERTEX_ROWS, VERTEX_SCHEMA),
        SQL.createDataFrame(EDGE_ROWS, EDGE_SCHEMA), "frames").get();
    assertEquals("frames", graph.getName());
    assertEquals(3, graph.getNumVertices());
    assertEquals(2, graph.getNumEdges());

    // The graph is found again by its name, "frames". Rows come back in no fixed order, so both
    // sides are sorted before comparing.
    Pair<Dataset<Row>, Dataset<Row>> frames = PGX.writeToDataframes(VERTEX_SCHEMA, EDGE_SCHEMA, "frames");
    assertEquals(sorted(VERTEX_ROWS), sorted(frames.getFirst().collectAsList()));
    assertEquals(sorted(EDGE_ROWS), sorted(frames.getSecond().collectAsList()));
  }

  @Test
  public void readsAVertexFrameWithoutEdges() throws Exception {
    // A null edge frame is accepted when a vertex frame is given; the graph then has no edges.
    PgxGraph graph = PGX.read(SQL.createDataFrame(VERTEX_ROWS, VERTEX_SCHEMA), null, "vertex frame");
    assertEquals(3, graph.getNumVertices());
    assertEquals(0, graph.getNumEdges());
  }

  @Test
  public void badFramesAreReported() {
    // Each bad frame holds a single row whose offending column is null.
    List<Row> nullId = Collections.singletonList(RowFactory.create(null, "person", 1, 1.0, "x", null, null));
    assertFailsWith("SPARK_LOADER_NULL_VERTEX_ID_FOUND",
        () -> PGX.read(SQL.createDataFrame(nullId, VERTEX_SCHEMA), null, "bad"));
    List<Row> nullLabel = Collections.singletonList(RowFactory.create(4L, null, 1, 1.0, "x", null, null));
    assertFailsWith("SPARK_LOADER_NULL_VERTEX_LABEL_FOUND",
        () -> PGX.read(SQL.createDataFrame(nullLabel, VERTEX_SCHEMA), null, "bad"));
    // Passing null for both frames is refused with its own key.
    assertFailsWith("SPARK_LOADER_BOTH_VERTEX_AND_EDGE_DATASETS_CANNOT_BE_NULL", () -> PGX.read(null, null, "bad"));
  }

  @Test
  public void readsBeansAndStoresThemBack() throws Exception {
    List<Knows> knows = Arrays.asList(new Knows(10, 1, 2, "knows", 0.25), new Knows(11, 2, 3, "owns", 1.0));
    // The vertex RDD is split into two partitions, so vertices arrive from more than one
    // partition. The edges use the default partitioning.
    PgxGraph graph = PGX.read(Person.class, SC.parallelize(PEOPLE, 2), Knows.class, SC.parallelize(knows), "beans");
    assertEquals(3, graph.getNumVertices());
    assertEquals(2, graph.getNumEdges());

    // The bean classes decide the columns written back. sorted compares beans by their toString
    // text.
    Pair<JavaRDD<Person>, JavaRDD<Knows>> rdds = PGX.writeToJavaRdds(Person.class, Knows.class, "beans");
    assertEquals(sorted(PEOPLE), sorted(rdds.getFirst().collect()));
    assertEquals(sorted(knows), sorted(rdds.getSecond().collect()));
  }

  @Test
  public void readsEdgeBeansWithALabelAndNoKey() throws Exception {
    // Likes has no edge key. The second timestamp's half second checks that fractional seconds
    // survive the round trip.
    List<Likes> likes = Arrays.asList(new Likes(1, 2, "likes", Timestamp.valueOf("2019-05-06 07:08:09")),
        new Likes(3, 1, "dislikes", Timestamp.valueOf("2000-01-01 00:00:00.5")));
    // Here the beans arrive as Datasets with bean encoders rather than as RDDs.
    PgxGraph graph = PGX.read(Person.class, SQL.createDataset(PEOPLE, Encoders.bean(Person.class)),
        Likes.class, SQL.createDataset(likes, Encoders.bean(Likes.class)), "likes");
    assertEquals(2, graph.getNumEdges());

    assertEquals(sorted(likes), sorted(PGX.writeToJavaRdds(Person.class, Likes.class, "likes").getSecond().collect()));
  }

  @Test
  public void readsVertexBeansWithoutEdges() throws Exception {
    // The cast picks the overload that takes an edge bean class. A null edge class and a null RDD
    // give a graph with no edges.
    PgxGraph graph = PGX.read(Person.class, SC.parallelize(PEOPLE), (Class<Knows>) null, null, "people only");
    assertEquals(3, graph.getNumVertices());
    assertEquals(0, graph.getNumEdges());
  }

  @Test
  public void badBeansAreReported() {
    // On this bean path a null label fails under a different key from the data-frame path's
    // SPARK_LOADER_NULL_VERTEX_LABEL_FOUND.
    List<Person> unlabelled = Collections.singletonList(new Person(4, null, "Nobody", 0));
    assertFailsWith("SPARK_LOADER_NULL_LABEL_FOUND",
        () -> PGX.read(Person.class, SC.parallelize(unlabelled), (Class<Knows>) null, null, "bad"));
    assertFailsWith("SPARK_LOADER_BOTH_VERTEX_AND_EDGE_RDDS_CANNOT_BE_NULL",
        () -> PGX.read((Class<Person>) null, (JavaRDD<Person>) null, (Class<Knows>) null, null, "bad"));
  }

  @Test
  public void readsTuplesParsedFromTextAndBuiltInCode() throws Exception {
    // Vertex text lines follow this scheme: id, label, then name and born.
    GraphTableScheme vertexScheme = new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, IdType.LONG);
    vertexScheme.setHasLabel(true);
    vertexScheme.addPropertyScheme("name", PropertyType.STRING).addPropertyScheme("born", PropertyType.LOCAL_DATE);
    // Spark2RddAdapter wraps the RDD of lines. TableConvertFromStringMapPartition parses each line
    // of a partition into a vertex tuple using vertexScheme, and get unwraps the resulting
    // JavaRDD.
    JavaRDD<GraphVertexTableTuple> vertices =
        new Spark2RddAdapter<>(SC.parallelize(Arrays.asList("1,person,Alice,1990-04-01", "2,person,Bob,1985-12-24"), 2))
            .mapPartitionsWithIndex(new TableConvertFromStringMapPartition<GraphVertexTableTuple>(vertexScheme), true)
            .get();
    GraphTableScheme edgeScheme = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, IdType.LONG);
    edgeScheme.setHasLabel(true);
    edgeScheme.addPropertyScheme("weight", PropertyType.DOUBLE);
    // The edge is built in code with no key, which matches edgeScheme leaving the key flag unset.
    GraphEdgeTableTuple edge = new GraphEdgeTableTuple();
    edge.setId(1L, 2L);
    edge.setLabel("knows");
    edge.addProperty(0.5);

    PgxGraph graph = PGX.read(vertexScheme, vertices, edgeScheme, SC.parallelize(Collections.singletonList(edge)), "tuples");
    assertEquals(2, graph.getNumVertices());
    assertEquals(1, graph.getNumEdges());

    // Writing tuples back uses a config that names the same id type, label flags and properties as
    // the schemes the graph was loaded with.
    TwoTablesSparkGraphConfig config = GraphConfigBuilder.forTwoTablesSpark().setVertexIdType(IdType.LONG)
        .setLoadVertexLabels(true).addVertexProperty("name", PropertyType.STRING)
        .addVertexProperty("born", PropertyType.LOCAL_DATE)
        .setLoadEdgeLabel(true).addEdgeProperty("weight", PropertyType.DOUBLE).build();
    Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>> rdds = PGX.writeToJavaRdds(config, "tuples");
    // describe sorts its output, so the order of vertices in the RDD does not matter. The
    // LocalDate prints in ISO form.
    assertEquals(Arrays.asList("1 person [Alice, 1990-04-01]", "2 person [Bob, 1985-12-24]"),
        describe(rdds.getFirst().collect()));
    assertEquals(Collections.singletonList("1->2 knows [0.5]"), describe(rdds.getSecond().collect()));
  }

  @Test
  public void badTuplesAreReported() {
    // Both schemes are bare: no label and no properties.
    GraphTableScheme vertexScheme = new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, IdType.LONG);
    GraphTableScheme edgeScheme = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, IdType.LONG);
    GraphEdgeTableTuple edge = new GraphEdgeTableTuple();
    edge.setId(1L, 2L);
    // A vertex scheme with null vertex data is refused even though edge data is present.
    assertFailsWith("SPARK_LOADER_PROVIDED_VERTEX_SCHEMA_BUT_NO_DATA",
        () -> PGX.read(vertexScheme, null, edgeScheme, SC.parallelize(Collections.singletonList(edge)), "bad"));
    // A tuple from the default constructor has no id set.
    List<GraphVertexTableTuple> noId = Collections.singletonList(new GraphVertexTableTuple());
    assertFailsWith("SPARK_LOADER_NULL_VERTEX_ID_FOUND",
        () -> PGX.read(vertexScheme, SC.parallelize(noId), null, null, "bad"));
    // A vertex with an id but a BigDecimal property, a value type the load rejects.
    GraphVertexTableTuple priced = new GraphVertexTableTuple();
    priced.setId(5L);
    priced.addProperty(new BigDecimal("2.50"));
    assertFailsWith("UNSUPPORTED_SOLUTION_TYPE",
        () -> PGX.read(vertexScheme, SC.parallelize(Collections.singletonList(priced)), null, null, "bad"));
  }

  @Test
  public void aLoadPartitionAnswersItsRowCount() throws Exception {
    // Edges are skipped, so the load below completes from vertex data sent through the listeners
    // alone.
    TwoTablesSparkGraphConfig config =
        GraphConfigBuilder.forTwoTablesSpark().setVertexIdType(IdType.LONG).setSkipEdges(true).build();
    GraphVertexTableTuple vertex = new GraphVertexTableTuple();
    vertex.setId(1L);
    PgxSession session = PGX.getPgxSession();
    // The first element of the returned pair is the listener list that the partition function
    // sends to.
    List<DataListener> listeners = session.getCore().createListeners(session.getId(), config, true).get().getFirst();

    // The partition function sends the scheme and every tuple of partition 0, then yields a single
    // count. The same vertex sent twice counts as two rows.
    Iterator<Integer> count = new TableReadAndSendMapPartition<GraphVertexTableTuple>(new ArrayList<>(listeners),
        new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, config)).apply(0, Arrays.asList(vertex, vertex).iterator());
    assertEquals(2, (int) count.next());
    // Both sends of vertex id 1 end up as two vertices in the loaded graph, so this path does not
    // merge duplicate ids.
    assertEquals(2, session.readGraphWithPropertiesAsync(config, "counted").get().getNumVertices());
  }

  @Test
  public void beanFactoriesAndConnectionsWorkAfterBeingSerialized() throws Exception {
    // extractScheme derives the scheme from the Person bean, and extractGetFunctions derives the
    // getters that fill each of its columns.
    GraphTableScheme personScheme = GraphTableScheme.extractScheme(Person.class);
    GraphTableTupleFactory factory = new GraphTableTupleFactory(GraphTableScheme.extractGetFunctions(Person.class, personScheme));
    // The factory is cloned through Java serialization, as Spark does when shipping functions to
    // executors. The clone must build the same tuple as the original.
    assertEquals(describe(Collections.singletonList(factory.getTuple(PEOPLE.get(0), personScheme))),
        describe(Collections.singletonList(SerializationUtils.clone(factory).getTuple(PEOPLE.get(0), personScheme))));

    TwoTablesSparkGraphConfig config =
        GraphConfigBuilder.forTwoTablesSpark().setVertexIdType(IdType.LONG).setSkipEdges(true).build();
    PgxSession session = PGX.getPgxSession();
    // Takes the first listener from the first list.
    DataListener listener = session.getCore().createListeners(session.getId(), config, true).get().getFirst().get(0);
    GraphVertexTableTuple vertex = new GraphVertexTableTuple();
    vertex.setId(1L);
    // The connection is serialized and deserialized before connect, so it connects from its stored
    // listener alone. try-with-resources closes it at the end.
    try (PgxConnection connection = SerializationUtils.clone(new PgxConnection(listener))) {
      connection.connect();
      // Protocol order: the scheme, then tuples, then an end-of-table marker. flush sends them all
      // before the code waits for the reply.
      connection.writeScheme(new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, config));
      connection.writeTuple(vertex);
      connection.writeEot(new GraphTableEot(7));
      connection.flush();
      // The other side answers with an end-of-table marker that carries the same id, 7.
      assertEquals(7, connection.readEot().id);
    }
    // One vertex was sent, so the graph read afterwards has one vertex.
    assertEquals(1, session.readGraphWithPropertiesAsync(config, "shipped").get().getNumVertices());
  }

  @Test
  public void embeddedServersAreRefused() {
    // A ServerInstance built with true is refused by the constructor; SparkTestSupport builds its
    // instance with false.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> new PgxSparkContext(SC, new ServerInstance(true).createSession("embedded")));
    assertEquals("EMBEDDED_MODE_NOT_SUPPORTED", e.getMessage());
  }
}
