/*
 * Checks writing a stored PGX graph back to Spark in several forms: data frames shaped by a
 * StructType or a GraphTableScheme, bean RDDs and Datasets, and tuple RDDs shaped by a config.
 * loadGraph loads one graph named "stored" before all tests, and the tests only read it. One test
 * runs TableReceiveAndWriteMapPartition against a local socket that plays the server side and
 * sends a malformed stream, to check that the task fails. Member and MemberFactory cover beans
 * without a public no-argument constructor.
 */
package oracle.pgx.api.spark2;

import static oracle.pgx.api.spark2.SparkTestSupport.PGX;
import static oracle.pgx.api.spark2.SparkTestSupport.SQL;
import static oracle.pgx.api.spark2.SparkTestSupport.assertFailsWith;
import static oracle.pgx.api.spark2.SparkTestSupport.describe;
import static oracle.pgx.api.spark2.SparkTestSupport.sorted;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphEdgeTableTuple;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphVertexTableTuple;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.internal.SparkRddAdapter;
import oracle.pgx.api.spark2.SparkTestSupport.Knows;
import oracle.pgx.api.spark2.SparkTestSupport.Person;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphConfigBuilder;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.spark.transformers.TableReceiveAndWriteMapPartition;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.BeforeClass;
import org.junit.Test;

public class PgxSparkContextWriteTest {

  /**
   * Edge columns here are named srcId and dstId, unlike the lower-case names in the read test.
   */
  private static final StructType VERTEX_SCHEMA = new StructType()
      .add("id", DataTypes.LongType).add("label", DataTypes.StringType).add("name", DataTypes.StringType)
      .add("age", DataTypes.IntegerType).add("birthday", DataTypes.DateType).add("joined", DataTypes.TimestampType);
  private static final StructType EDGE_SCHEMA = new StructType()
      .add("id", DataTypes.LongType).add("srcId", DataTypes.LongType).add("dstId", DataTypes.LongType)
      .add("label", DataTypes.StringType).add("weight", DataTypes.DoubleType);

  @BeforeClass
  public static void loadGraph() throws Exception {
    PGX.read(SQL.createDataFrame(Arrays.asList(
        RowFactory.create(1L, "person", "Alice", 30, Date.valueOf("1990-04-01"), Timestamp.valueOf("2020-01-02 03:04:05")),
        RowFactory.create(2L, "person", "Bob", 41, Date.valueOf("1985-12-24"), Timestamp.valueOf("2021-06-30 23:59:59")),
        RowFactory.create(3L, "robot", "R2", 2, Date.valueOf("2001-07-15"), Timestamp.valueOf("1999-12-31 00:00:00"))),
        VERTEX_SCHEMA), SQL.createDataFrame(Arrays.asList(
        RowFactory.create(10L, 1L, 2L, "knows", 0.25), RowFactory.create(11L, 2L, 3L, "owns", 1.0)), EDGE_SCHEMA),
        "stored");
  }

  @Test
  public void writesDataFramesWithDefaultColumnsAndTheTypesAsked() throws Exception {
    // Only some columns are requested; the edge subset leaves out the key.
    StructType vertexSubset = new StructType()
        .add("id", DataTypes.LongType).add("label", DataTypes.StringType).add("name", DataTypes.StringType);
    StructType edgeSubset = new StructType()
        .add("srcid", DataTypes.LongType).add("dstid", DataTypes.LongType).add("weight", DataTypes.DoubleType);
    Pair<Dataset<Row>, Dataset<Row>> frames = PGX.writeToDataframes(vertexSubset, edgeSubset, "stored");
    assertEquals("struct<id:bigint,label:string,name:string>", frames.getFirst().schema().simpleString());
    assertEquals(Arrays.asList(RowFactory.create(1L, "person", "Alice"), RowFactory.create(2L, "person", "Bob"),
        RowFactory.create(3L, "robot", "R2")), sorted(frames.getFirst().collectAsList()));
    // The written names are srcId and dstId even though the subset spelled them srcid and dstid,
    // so these two names do not come from the StructType.
    assertEquals("struct<srcId:bigint,dstId:bigint,weight:double>", frames.getSecond().schema().simpleString());
    assertEquals(Arrays.asList(RowFactory.create(1L, 2L, 0.25), RowFactory.create(2L, 3L, 1.0)),
        sorted(frames.getSecond().collectAsList()));

    // The scheme lists the properties in a different order from the stored columns. The frame
    // follows the scheme's order, with id first and no label column because hasLabel is unset.
    GraphTableScheme vertexScheme = new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, IdType.LONG);
    vertexScheme.addPropertyScheme("birthday", PropertyType.LOCAL_DATE)
        .addPropertyScheme("joined", PropertyType.TIMESTAMP).addPropertyScheme("age", PropertyType.INTEGER);
    // The edge scheme has a label but no properties and no key flag, which gives three columns.
    GraphTableScheme edgeScheme = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, IdType.LONG);
    edgeScheme.setHasLabel(true);
    frames = PGX.writeToDataframesAsync(vertexScheme, edgeScheme, "stored").get();
    assertEquals("struct<id:bigint,birthday:date,joined:timestamp,age:int>", frames.getFirst().schema().simpleString());
    assertEquals(RowFactory.create(3L, Date.valueOf("2001-07-15"), Timestamp.valueOf("1999-12-31 00:00:00"), 2),
        sorted(frames.getFirst().collectAsList()).get(2));
    assertEquals("struct<srcId:bigint,dstId:bigint,label:string>", frames.getSecond().schema().simpleString());
    assertEquals(Arrays.asList(RowFactory.create(1L, 2L, "knows"), RowFactory.create(2L, 3L, "owns")),
        sorted(frames.getSecond().collectAsList()));
  }

  @Test
  public void storingAnUnknownGraphFails() throws Exception {
    // The async call itself does not throw. The missing graph surfaces as a failure of get, which
    // waits at most two minutes.
    PgxFuture<Pair<Dataset<Row>, Dataset<Row>>> frames =
        PGX.writeToDataframesAsync(VERTEX_SCHEMA, EDGE_SCHEMA, "no such graph");
    assertFailsWith("GRAPH_NOT_FOUND: no such graph", () -> frames.get(2, TimeUnit.MINUTES));
  }

  @Test
  public void anInputErrorWhileReceivingFailsTheTask() throws Exception {
    // Port 0 picks a free port. Backlog 1 and the loopback address limit the socket to a single
    // local connection.
    try (ServerSocket pgx = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Thread sender = new Thread(() -> {
        try (Socket socket = pgx.accept()) {
          // The object output stream is created and flushed first so its header goes out. Opening
          // the input stream then blocks until the task's header arrives. If both sides opened
          // input first, each would wait on the other.
          ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
          out.flush();
          new ObjectInputStream(socket.getInputStream());
          // Sends a bare vertex scheme as an int length followed by writeUTF text, ahead of the
          // bad header.
          String scheme = new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, IdType.LONG).toString();
          out.writeInt(scheme.length());
          out.writeUTF(scheme);
          out.writeLong(0L); // neither a tuple nor the end of the table
          out.flush();
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      });
      sender.start();
      ArrayList<DataListener> listeners =
          new ArrayList<>(Collections.singletonList(new DataListener(pgx.getInetAddress(), pgx.getLocalPort())));
      // The task connects, reads the scheme and fails on header 0, and the error message must name
      // that header.
      assertFailsWith("unexpected tuple header: 0",
          () -> new TableReceiveAndWriteMapPartition<>(listeners).apply(0, Collections.emptyIterator()));
      // join waits for the sender thread to finish before the server socket is closed.
      sender.join();
    }
  }

  @Test
  public void writesBeansThroughRowFactoriesAndAsDatasets() throws Exception {
    // MemberFactory supplies the Member instances. No factory is given for Knows, which has a
    // public no-argument constructor.
    Pair<JavaRDD<Member>, JavaRDD<Knows>> rdds =
        PGX.writeToJavaRdds(Member.class, new MemberFactory(), Knows.class, null, "stored");
    assertEquals(Arrays.asList("1 person Alice 30", "2 person Bob 41", "3 robot R2 2"),
        sorted(rdds.getFirst().collect()));
    // sorted turns beans into their toString text, so the expected values are strings.
    assertEquals(Arrays.asList("10 1->2 knows 0.25", "11 2->3 owns 1.0"), sorted(rdds.getSecond().collect()));

    Pair<Dataset<Person>, Dataset<Knows>> datasets = PGX.writeToDatasetsAsync(Person.class, Knows.class, "stored").get();
    assertEquals(Arrays.asList("1 person Alice 30", "2 person Bob 41", "3 robot R2 2"),
        sorted(datasets.getFirst().collectAsList()));
    assertEquals(Arrays.asList("10 1->2 knows 0.25", "11 2->3 owns 1.0"), sorted(datasets.getSecond().collectAsList()));
  }

  @Test
  public void beansWithoutDefaultConstructorNeedARowFactory() throws Exception {
    // The error shows only when collect runs the job, not when writeToJavaRdds returns.
    JavaRDD<Member> members = PGX.writeToJavaRdds(Member.class, Knows.class, "stored").getFirst();
    assertFailsWith("SPARK_LOADER_NO_DEFAULT_CONSTRUCTOR_DEFINED", members::collect);
  }

  @Test
  public void writesTupleRddsWithWhatTheConfigNames() throws Exception {
    // The config names age as the only vertex property. It sets edge labels but not vertex labels,
    // and gives edges no properties.
    TwoTablesSparkGraphConfig config = GraphConfigBuilder.forTwoTablesSpark().setVertexIdType(IdType.LONG)
        .addVertexProperty("age", PropertyType.INTEGER).setLoadEdgeLabel(true).build();
    Pair<SparkRddAdapter<GraphVertexTableTuple>, SparkRddAdapter<GraphEdgeTableTuple>> rdds =
        PGX.writeToJavaRddsAsync(config, "stored").get();
    // Vertex labels print as null, and so do the edge property lists. get is generic in its
    // result, so the JavaRDD type is stated explicitly.
    assertEquals(Arrays.asList("1 null [30]", "2 null [41]", "3 null [2]"),
        describe(rdds.getFirst().<JavaRDD<GraphVertexTableTuple>>get().collect()));
    assertEquals(Arrays.asList("1->2 knows null", "2->3 owns null"),
        describe(rdds.getSecond().<JavaRDD<GraphEdgeTableTuple>>get().collect()));
  }

  /** A vertex bean without a default constructor. */
  public static class Member implements Serializable {
    private long id;
    private String label;
    private String name;
    private int age;

    /**
     * The only constructor is package-private and takes an id, so code that needs a public
     * no-argument constructor cannot create a Member.
     */
    Member(long id) {
      this.id = id;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }

    @Override
    public String toString() {
      return id + " " + label + " " + name + " " + age;
    }
  }

  /**
   * The -1 id is overwritten: the written members carry ids 1 to 3, as the bean test checks.
   */
  public static class MemberFactory implements Serializable {
    public Member newInstanceMember() {
      return new Member(-1);
    }
  }
}
