/*
 * Builds a local Spark context and a PGX session, turns three person rows and two "knows" rows
 * into vertex and edge DataFrames, and loads them into PGX as a graph named "example". It prints
 * the graph's vertex and edge counts, then asks PGX to write the graph named "example" back out as
 * two DataFrames using the same two schemas. Each output frame is shown sorted by its key column.
 * The Spark context is created first because PgxSparkContext and SQLContext both wrap it, and it
 * is stopped only after both frames are shown.
 */
package oracle.pgx.example;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;

import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.api.spark2.PgxSparkContext;
import oracle.pgx.common.Pair;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

/**
 * Loads a small graph from two DataFrames into PGX (the stand-in server of stubs/) and stores it
 * back into two DataFrames.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // local[2] runs Spark in this process with two worker threads; the UI is off and the driver
    // host and bind address are set to localhost, so the driver stays on the loopback interface.
    JavaSparkContext sc = new JavaSparkContext(
        new SparkConf().setMaster("local[2]").setAppName("PGX.Spark example").set("spark.ui.enabled", "false")
            .set("spark.driver.host", "localhost").set("spark.driver.bindAddress", "localhost"));
    sc.setLogLevel("WARN");
    PgxSession session = new ServerInstance(false).createSession("example");
    PgxSparkContext pgxContext = new PgxSparkContext(sc, session);
    SQLContext sqlContext = new SQLContext(sc);

    StructType vertexSchema = new StructType()
        .add("id", DataTypes.LongType)
        .add("label", DataTypes.StringType)
        .add("name", DataTypes.StringType)
        .add("birthday", DataTypes.DateType);
    Dataset<Row> vertices = sqlContext.createDataFrame(Arrays.asList(
        RowFactory.create(1L, "person", "Alice", Date.valueOf("1990-04-01")),
        RowFactory.create(2L, "person", "Bob", Date.valueOf("1985-12-24")),
        RowFactory.create(3L, "person", "Carol", Date.valueOf("2001-07-15"))), vertexSchema);

    StructType edgeSchema = new StructType()
        .add("srcId", DataTypes.LongType)
        .add("dstId", DataTypes.LongType)
        .add("label", DataTypes.StringType)
        .add("weight", DataTypes.DoubleType)
        .add("since", DataTypes.TimestampType);
    // Each srcId and dstId refers to a vertex id above, so Alice knows Bob (weight 0.5) and Bob
    // knows Carol (weight 1.5).
    Dataset<Row> edges = sqlContext.createDataFrame(Arrays.asList(
        RowFactory.create(1L, 2L, "knows", 0.5, Timestamp.valueOf("2015-03-01 10:00:00")),
        RowFactory.create(2L, 3L, "knows", 1.5, Timestamp.valueOf("2019-09-30 18:30:00"))), edgeSchema);

    PgxGraph graph = pgxContext.read(vertices, edges, "example");
    System.out.println("Loaded graph '" + graph.getName() + "': " + graph.getNumVertices() + " vertices, "
        + graph.getNumEdges() + " edges");

    // The schemas passed here are the input schemas, so the output frames are asked for with the
    // same columns as the frames that were loaded.
    Pair<Dataset<Row>, Dataset<Row>> frames = pgxContext.writeToDataframes(vertexSchema, edgeSchema, "example");
    // orderBy makes the printed order repeatable, since Spark does not otherwise fix the row order
    // of a DataFrame.
    frames.getFirst().orderBy("id").show();
    frames.getSecond().orderBy("srcId").show();
    sc.stop();
  }
}
